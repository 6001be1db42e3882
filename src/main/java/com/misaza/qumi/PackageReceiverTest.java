/*
 * Receives package-installed broadcasts for the offer wall activity and decides whether an
 * installed ad app should be reported as activated now or polled for later. On install it launches
 * the new app and reads the ad JSON that the wall board's download action stored under that
 * package name. From that JSON it takes ad_id, app_name and the first "active" step point. If
 * isAppRunning then finds the package among recent tasks, it flips the page button through
 * gameActivity.webView and starts ActivatedAnnounceTask, at most once per 10 seconds per ad id.
 * Otherwise it schedules ActivationCheckTask on the activity's shared timer.
 */
package com.misaza.qumi;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageReceiverTest extends BroadcastReceiver {
	/**
	 * Owning activity: it supplies the Context for system services and preferences, and its timer
	 * field is shared with this receiver.
	 */
	final gameActivity activity;

	public PackageReceiverTest(gameActivity a) {
		activity = a;
	}


	// 真实的运行状态检查,返回true则表示处于运行状态

	final boolean isAppRunning(String targetPackage) {
		// Scans up to 64 recent tasks and returns true at the first one whose base intent resolves
		// to an activity in targetPackage, compared ignoring case. Tasks whose intent resolves to
		// nothing are skipped. When getRecentTasks throws SecurityException, a toast is shown and
		// false is returned.
		boolean running = false;
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = activity.getPackageManager();
		try {
			List<RecentTaskInfo> recentTasks = am.getRecentTasks(64, 0);
			for (RecentTaskInfo taskInfo : recentTasks) {
				Intent baseIntent = taskInfo.baseIntent;
				ResolveInfo resolveInfo = pm.resolveActivity(baseIntent, 0);
				if (resolveInfo != null) {
					String packagename = resolveInfo.activityInfo.packageName;
					DebugLog.info("" + taskInfo.id, "packagename= " + packagename);
					DebugLog.info("abcde", "被检查的手机应用packagename =" + packagename);
					DebugLog.info("appNameRun", "目标应用名称 =" + targetPackage);

					if (packagename.equalsIgnoreCase(targetPackage)) {
						running = true;
						DebugLog.info("检查相等", "equal");
						break;

					} else {
						running = false;
						DebugLog.info("检查不等", "not equal");

					}
				}
			}

			return running;

		} catch (SecurityException e) {
			// 缺少权限时会出现该异常
			Log.i("SecurityException", "SecurityException,perhaps u have no permission");
			Toast.makeText(activity.getApplicationContext(), "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_SHORT)
					.show();

		}

		return running;

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName;
		String appName = null;
		int mactivePoint = 0;

		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// For this filter the data string has the form "package:<name>", so dropping the first
			// 8 characters (the length of "package:") leaves the bare package name. This relies on
			// the "package" data scheme that gameActivity adds to the filter.
			packageName = intent.getDataString().substring(8);// 新安装的应用包名
			DebugLog.info("PackageReceiverTest", "--------广播接收到被安装的包的路径:------packageName = intent.getDataString().substring(8) = "
					+ packageName);

			DebugLog.info("对包路径进行操作", "包路径为: " + packageName);
			DebugLog.info("将要解析广告信息", "包括被激活的广告id,应用名称等");
			// Null when the package has no launchable activity; in that case nothing is started.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);// 启动新安装的应用
			if (launchIntent != null) {
				context.startActivity(launchIntent);
			}

			// Record written by WallBoardJavaScriptInterfaceNow.dispatch under the package name. A
			// null result means no download action stored one, and the broadcast is ignored.
			String storedAd = new PrefsStore(activity, "qumiads").getString("" + packageName);
			DebugLog.info("读取字符串", "读取到的字符串为: " + storedAd);
			if (storedAd != null) {
				// If any field below fails to parse, mAppId stays 0, appName stays null and
				// mactivePoint stays 0, and the running check below still runs with those values.
				int mAppId = 0;

				try {
					JSONObject jb, jbpoint;
					jb = new JSONObject(storedAd);

					mAppId = jb.getInt("ad_id");
					appName = jb.getString("app_name");
					jbpoint = new JSONObject(jb.getString("steps_point"));
					DebugLog.debug("PackageReceiverTest", "jbpoint= " + jbpoint);
					JSONArray jarr = jbpoint.getJSONArray("active");
					DebugLog.info("jarr", "jarr = " + jarr);
					// getInt(0) throws for an empty "active" array, which lands in the catch with
					// mactivePoint left at 0.
					mactivePoint = jarr.getInt(0);
					DebugLog.info("jarr", "activePoint = " + mactivePoint);

					DebugLog.debug("PackageReceiverTest", "mactivePoint= " + mactivePoint);
					DebugLog.info("adidActive", "adidActive = " + mAppId);
					DebugLog.info("adNameActive", "adNameActive = " + appName);

				} catch (JSONException e) {
					Log.i("解析被安装的应用", "出现json错误");
				}

				DebugLog.info("被检查的app", packageName);
				if (isAppRunning(packageName)) {

					DebugLog.info("announceactived", "start to announceactived");

					PrefsStore actstore2 = new PrefsStore(activity, "qumiactan");
					// Keys in "qumiactan" are the ad id followed by a suffix; for example, ad 42
					// uses "42actcount" and "42acttime".
					int actcount = actstore2.getInt("" + mAppId + "actcount");
					long acttime = actstore2.getLong("" + mAppId + "acttime");// 有激活的进程，
																				// 距离激活通知服务器的时间（重复数据检测）
					DebugLog.info("actcount", "actcount = " + actcount);
					DebugLog.info("acttime", "acttime = " + acttime);
					DebugLog.info("时间差", "间隔 = " + (System.currentTimeMillis() - acttime));

					if (gameActivity.webView != null) {
						gameActivity.webView.loadUrl("javascript:updateState(" + mAppId + ", 1)");// 更新页面中的应用按钮状态
						DebugLog.info("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态" + mAppId);
					}
					// Throttle example: with acttime 1000 and now 8000, the gap is 7000 ms, so
					// nothing is sent. The new stamp is written before the thread starts, so a
					// repeat broadcast within 10 seconds is rejected even while the first
					// announcement is still in flight.
					if (System.currentTimeMillis() - acttime >= 10000)// 大于10秒
					{
						DebugLog.info("直接运行应用 激活发送", "距离上次激活发送时间大于10秒，发送激活通知");
						PrefsStore actstore = new PrefsStore(activity, "qumiactan");
						actstore.putLong("" + mAppId + "acttime", System.currentTimeMillis());

						new Thread(new ActivatedAnnounceTask(this, mAppId, appName, actcount)).start();

					} else {
						Log.i("直接运行应用 激活发送", "距离上次激活时间小于10秒");
					}
					// Stops any polling scheduled by an earlier broadcast once the app is seen in
					// recent tasks.
					if (activity.timer != null) {
						DebugLog.info("modify", "即将取消timer2");
						activity.timer.cancel();

					}

				} else {

					DebugLog.info("announceactived", "not actived no need to announceactived");
					// First check runs 5 seconds after install, then every 20 seconds. The task
					// receives this receiver, the package and ad id as strings, the active point
					// and the app name.
					activity.timer = new Timer();
					activity.timer.schedule(new ActivationCheckTask(this, "" + packageName, ""
							+ mAppId, mactivePoint, appName), 5000, 20000);
					// 5秒后每隔20秒检查一次是否激活，没激活持续检查，激活后发送服务器
				}

			} else {
				DebugLog.info("读不到参数", "安装的不是我们平台的应用");
			}

		}

	}
}
