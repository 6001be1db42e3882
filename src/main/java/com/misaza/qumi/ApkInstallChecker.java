/*
 * Runs as a repeating timer task that watches whether one advertised app is installed and, once it
 * is, reports the install to the offer wall server. Each tick asks the package manager, pushes an
 * updateState call to the wall page, then reads a per-ad flag from the "qumiinsan" preferences:
 * absent means report now, "1" means already reported. A success reply writes that flag, may award
 * points through the notifier captured at construction, and cancels the Timer. Any failure leaves
 * the flag unset, so the next tick retries.
 */
package com.misaza.qumi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class ApkInstallChecker extends TimerTask {

	private boolean cancelled;
	private String packageName;
	private String adId;
	private int installPoint;
	private Timer timer;
	private Context context;
	private QuMiEarnPointsNotify notifier;

	public ApkInstallChecker(Context context, String packageName, String adId,
			int installPoint, Timer timer) {
		this.packageName = packageName;
		this.adId = adId;
		this.installPoint = installPoint;
		this.cancelled = false;
		this.timer = timer;
		this.context = context;
		// Copies the listener reference once, so a notifier set on QuMiOffers later is not seen by
		// this task; null here means awards are only logged.
		this.notifier = QuMiOffers.earnPointsNotifier;
	}

	private boolean isPackageInstalled(String packageName) {

		boolean isInstalled = false;
		PackageInfo packageInfo = null;
		try {
			// Flags 0 asks for no extra package details; a missing package raises
			// NameNotFoundException, which is mapped to not installed.
			packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}
		if (null == packageInfo) {
			DebugLog.info("InstallApkCheckacheckExists", "安装检查结果:没有安装"
					+ packageName);
			isInstalled = false;

		} else {
			DebugLog.info("InstallApkCheckacheckExists", "安装检查结果:已经安装"
					+ packageName);
			isInstalled = true;

		}
		return isInstalled;
	}

	@Override
	public final void run() {

		if (!cancelled) {
			DebugLog.info("InstallApkChecka安装检查",
					"InstallApkChecka即将进行安装检查");
			if (isPackageInstalled(packageName)) {
				DebugLog.error("1111", "111111");
				// Runs on every tick where the package is present, including ticks after the
				// report, until the timer is cancelled.
				gameActivity.loadUrlOnUiThread("javascript:updateState(" + adId
						+ ", 1)");
				DebugLog.error("1111", "111111");
				PrefsStore prefsSource = new PrefsStore(context,
						"qumiinsan");
				String anins = prefsSource.getString(adId + "anins");
				if (anins == null) {
					DebugLog.error("InstallApkChecka",
							"equal 安装检查字符串检查  null");
					DebugLog.info("安装检查finalcheckannounce",
							"即将进行通知");
					try {
						String installCheckUrl = QuMiOfConnectCore.buildUrlParams();
						installCheckUrl += "&ad_id=" + adId
								+ "&ad_subject=" + packageName + "&";
						String result = HttpHelper
								.httpGet(
										"http://exp.offerwall.example/api/sdk/wallboard/stat/installed?",
										installCheckUrl);

						DebugLog.info("安装检查线程检查",
								"通知url= http://exp.offerwall.example/api/sdk/wallboard/stat/installed?"
										+ installCheckUrl);
						DebugLog.info("安装检查线程检查", "通知返回的结果result = "
								+ result);

						if (result == null) {
							Log.i("安装通知", "通知失败或者无返回");
						} else {
							// The reply's data field is read as a string and parsed a second time.
							// return_point and point are read before state is checked, so a reply
							// without them throws, lands in the catch and counts as a failed
							// report.
							JSONObject jobjResult = new JSONObject(
									result);

							String resultStatus = jobjResult
									.getString("state");

							JSONObject parseObjectData = new JSONObject(
									jobjResult.getString("data"));

							String returnPoint = parseObjectData
									.getString("return_point");
							int point = parseObjectData.getInt("point");

							if (resultStatus
									.equalsIgnoreCase("success")) {
								DebugLog.error("InstallApkCheckaqumi发送安装通知",
										"InstallApkCheckafffff安装通知 成功  最终检查1");
								new PrefsStore(context, "qumiinsan").putString(adId + "anins",
										"1");// 发送安装通知,状态改为1表示以后不能再发
								// 判断是否需要积分奖励
								if (returnPoint
										.equalsIgnoreCase("true")) {
									if (notifier != null) {
										Log.i("积分奖励",
												"安装成功积分奖: "
														+ point);
										// 安装成功积分奖励
										notifier.earnedQuMiPoints(point);
									} else {
										Log.i("QuMiEarnPointsNotify",
												"++++++++++++++++QuMiEarnPointsNotify is null++++++++++++++++");
									}
								} else {
									Log.i("安装积分奖励iaca", "无需奖励 ");
								}

							} else if (resultStatus
									.equalsIgnoreCase("error")) {

								Log.i("发送安装通知", "安装通知 失败 ");

							}

						}
					} catch (Exception e) {
						DebugLog.info("qumi发送安装通知",
								"ffffff安装通知 发送 失败3 ");

					}
					// 安装通知成功后才停止检查，失败时下次再通知
					if (timer != null && "1".equals(prefsSource.getString(adId + "anins"))) {
						timer.cancel();
					}
				} else if (anins.equalsIgnoreCase("1")) {
					Log.i("qumi安", "安装 通知已经发送过");
					// 如果已经发送过安装通知，后面不在发送，杀死计时器。不需要再通知杀死计时器
					if (timer != null) {
						timer.cancel();
					}
				}

			}
		}
	}
}
