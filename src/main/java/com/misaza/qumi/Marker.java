/*
 * Declares no members, so implementing it adds no methods.
 */
package com.misaza.qumi;

public interface Marker {
	
}
