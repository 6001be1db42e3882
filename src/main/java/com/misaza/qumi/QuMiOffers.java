/*
 * Holds the user's point balance in the "qumiPointsPrefrences" file under "qumiOfferPoints", which
 * reads as 0 when absent, and opens the offer wall activity. All members are static and set by the
 * constructor, so a QuMiOffers must be built, as ConnectQuMi does, before any static call. Every
 * read and write goes straight to preferences, with no cached total.
 */
package com.misaza.qumi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class QuMiOffers {
	static Context context;
	public static QuMiEarnPointsNotify earnPointsNotifier;
	private static Marker pointsCallback;

	public QuMiOffers(Context mContext) {
		context = mContext;
		// The context must implement QuMiEarnPointsNotify, otherwise the cast throws
		// ClassCastException; ApkInstallChecker reads this listener to report awarded points.
		earnPointsNotifier = (QuMiEarnPointsNotify) mContext;
	}

	/**
	 * 增加积分
	 */
	public static int addPoints(int amount) {
		SharedPreferences pointsPrefrences = context
				.getSharedPreferences(
						"qumiPointsPrefrences",
						Context.MODE_PRIVATE);
		int pointsdata = pointsPrefrences.getInt(
				"qumiOfferPoints", 0);
		Log.i("awardPoints", "awardPoints当前积分:" + pointsdata);
		// A negative amount lowers the total with no floor, unlike spendPoints; commit writes
		// synchronously before the new total is returned.
		pointsdata = pointsdata + amount;
		Log.i("awardPoints", "获取后积分为：" + pointsdata);
		SharedPreferences.Editor editor = pointsPrefrences.edit();
		editor.putInt("qumiOfferPoints", pointsdata);
		editor.commit();
		Log.i("awardPoints", "后的积分:" + pointsdata);
		return pointsdata;
	}

	/**
	 * 显示积分
	 */
	public static int getPoints(Marker notifier) {
		// The callback is kept in a static field and replaces any earlier one; the balance read
		// matches getPointsWithoutNotify.
		pointsCallback = notifier;
		SharedPreferences pointsPrefrences = context
				.getSharedPreferences(
						"qumiPointsPrefrences",
						Context.MODE_PRIVATE);
		int points = pointsPrefrences.getInt(
				"qumiOfferPoints", 0);
		Log.i("total", "total = " + points);
		return points;

	}

	/**
	 * 显示Offers 
	 */
	public static void showWall() {
		DebugLog.info("zhangsan", "++++++++++start to show wall++++++++++++");
		Intent openWebIntent = new Intent(context,gameActivity.class);
		// NEW_TASK is needed because the stored context may not be an Activity; the URL parameters
		// are built fresh at each call.
		openWebIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		openWebIntent
				.putExtra("URL_PARAMS", QuMiOfConnectCore.buildUrlParams());
		context.startActivity(openWebIntent);
	}

	/**
	 * 获取积分(不通知)
	 */
	public static int getPointsWithoutNotify() {

		SharedPreferences pointsPrefrences = context
				.getSharedPreferences(
						"qumiPointsPrefrences",
						Context.MODE_PRIVATE);
		int points = pointsPrefrences.getInt(
				"qumiOfferPoints", 0);
		Log.i("total", "getpoints without notify.  total = " + points);
		return points;
	}

	/**
	 * 花费积分
	 */
	public static int spendPoints(int amount) {
		int newPoints = 0;
		SharedPreferences pointsPrefrences = context
				.getSharedPreferences(
						"qumiPointsPrefrences",
						Context.MODE_PRIVATE);
		int pointsdata = pointsPrefrences.getInt(
				"qumiOfferPoints", 0);
		Log.i("spendQmMiPoints", "当前积分:" + pointsdata);
		newPoints = pointsdata - amount;
		// Clamps at zero: a balance of 30 spending 50 stores and returns 0, so an overspend takes
		// all remaining points.
		if(newPoints < 0)//积分不够的时候为0
		{
			newPoints = 0;
		}
		Log.i("spendQmMiPoints", "新积分为 newPoint = " + newPoints);
		SharedPreferences.Editor editor = pointsPrefrences.edit();
		editor.putInt("qumiOfferPoints", newPoints);
		editor.commit();
		Log.i("spendQmMiPoints", "后的积分:" + newPoints);
		return newPoints;
	}

}
