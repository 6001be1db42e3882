/*
 * Public entry point: ConnectQuMi must run first to initialize the core metadata and the static
 * QuMiOffers state. The instance methods keep no state of their own and only delegate to static
 * QuMiOffers calls, which share one stored point total.
 */
package com.misaza.qumi;

import android.content.Context;

/**
 * QuMiConnect provides a few simple methods for integrating the QuMi SDK.
 *
 */
public final class QuMiOfConnect
{

	// Singleton instances
	private static QuMiOfConnect instance = null;
	private static QuMiOffers offers = null;

	// Constructor
	private QuMiOfConnect(Context context, String appID, String appSecretKey)
	{
		DebugLog.info("1", "private QuMiConnect");
		QuMiOfConnectCore.init(context, appID, appSecretKey);
	}

	/*
	 * 调用Qumi SDK
	 */
	public static void ConnectQuMi(Context context, String appID, String appSecretKey)
	{
		// Core init runs before QuMiOffers is built, so the request parameters exist before the
		// wall can be shown; calling again replaces both objects.
		instance = new QuMiOfConnect(context, appID, appSecretKey);
		offers = new QuMiOffers(context);

	}

	/*
	 * 返回QuMiConnect对象
	 */
	public static QuMiOfConnect getQumiConnectInstance()
	{
		DebugLog.info("1", "public static QuMiConnect getQumiConnectInstance");
		// Null until ConnectQuMi has run.
		return instance;
	}

	/*
	 * 返回offers对象
	 */
	public static QuMiOffers getQumiOffers()
	{
		DebugLog.info("1", "public static QuMiOffers getQumiOffers");
		return offers;
	}

	// awardPoints() method will return the total amount of points
	// that the virtual currency amount became after adding amount.
	public final int awardPoints(int amount)
	{
		DebugLog.info("QuMiConnect", "awardPoints");
		return QuMiOffers.addPoints(amount);
	}

	public final void showOffers()
	{
		DebugLog.info("QuMiConnect", "getQumiOffers");
		  QuMiOffers.showWall();
	}

	// showpoints() stores the given notifier and returns the current
	// point total of the user.
	public final int showpoints(Marker notifier)
	{
		DebugLog.info("QuMiConnect", "getPoints");
		// Registers the marker as the QuMiOffers points callback, then returns the stored total.
		return QuMiOffers.getPoints(notifier);
	}

	public final int showpoints()
	{
		DebugLog.info("QuMiConnect", "getPoints without notifier");
		return QuMiOffers.getPointsWithoutNotify();
	}
	
	// spendPoints() method will return the total amount of points
	// that the virtual currency amount became after subtracting amount.
	public final int spendPoints(int amount)
	{
		DebugLog.info("QuMiConnect", "awardPoints");
		// The result never drops below zero; see QuMiOffers.spendPoints.
		return QuMiOffers.spendPoints(amount);
	}

	
}
