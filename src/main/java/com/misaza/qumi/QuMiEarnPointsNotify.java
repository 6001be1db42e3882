/*
 * Callback that receives the points the server awarded for a reported install.
 */
package com.misaza.qumi;

public interface QuMiEarnPointsNotify
{
	void earnedQuMiPoints(int pointTotal);
}
