/*
 * Serves as the bridge the wall board page calls through JavaScript, with dispatch as the single
 * entry point that switches on an action string. "download" parses an ad's JSON and caches it
 * under the package name for PackageReceiverTest. It then launches the app if installed, downloads
 * the APK if it is missing or stale, or opens a finished APK for install and polls until the
 * package appears. "checkstate" returns a per-ad state map to the page, and the two back actions
 * finish the activity or step the WebView back. The ad fields hold the most recently dispatched ad
 * and are read by the announce and install helpers.
 */
package com.misaza.qumi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.Iterator;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallBoardJavaScriptInterfaceNow {
	final gameActivity activity; 
	
	final String tag;
	
	ProgressDialog progressDialog;
	/**
	 * appName, adId, packageName and the point fields are overwritten on every download action and
	 * are not otherwise reset after construction.
	 */
	String appName = "";
	String adId = "";
	private int point = 0;
	private String packageName = "";
	private int installPoint = 0;
	private int activePoint = 0;
	
	

    protected WallBoardJavaScriptInterfaceNow(gameActivity a){
        activity = a;
        tag = "WallBoardJavaScriptInterfaceNow";
        progressDialog = null;
        appName = "";
        adId = "";
        point = 0;
        packageName = "";
        installPoint = 0;
        activePoint = 0;
    }
    /**
     * Sends the activation announcement on a new thread through ActiveAnnouncer, passing the
     * activation count read from "qumiactan".
     */
    private void anAppAct(int activeCount){

        new Thread(new ActiveAnnouncer(this,activeCount)).start();
    }
    /**
     * Blocking network call that runs on the caller's thread; dispatch calls it from the
     * JavaScript bridge thread. The query is the common parameters plus ad_id and ad_subject
     * (appName), ending in '&'. Any missing field, unparsable response or network failure is
     * caught and only logged.
     */
    final void announceInstalledT(int installPoint) {// 获取积分奖励
	
		try {
			String p = QuMiOfConnectCore.buildUrlParams();
			StringBuilder fb2 = new StringBuilder(p);
			fb2.append("&ad_id=");
			fb2.append(adId);
			fb2.append("&ad_subject=");
			fb2.append(appName);
			fb2.append("&");
			p = fb2.toString();
			String result = HttpHelper.httpGet("http://exp.qumi.com/api/sdk/wallboard/stat/installed?", p);
			DebugLog.info("安装检查首次检查", "通知url= http://exp.qumi.com/api/sdk/wallboard/stat/installed?" + p);
			DebugLog.info("安装检查首次检查", "通知返回的结果result = " + result);

			if (result == null) {
				DebugLog.info("qumi发送安装通知", "通知失败或者无返回");
				return;
			} else {
				// 解析result
				String state;
				String retu;
				int point;
				JSONObject jbt;
				JSONObject jbd;
				jbt = new JSONObject(result);
				state = jbt.getString("state");
				// org.json's getString returns the text of a nested object too, so parsing it
				// again works whether "data" arrives as a string or as an object.
				jbd = new JSONObject(jbt.getString("data"));
				retu = jbd.getString("return_point");
				point = jbd.getInt("point");

				// All response fields are read before state is checked, so a response lacking
				// data.point or return_point throws before either branch runs.
				if (state.equalsIgnoreCase("success")) {// 成功
					DebugLog.debug("qumi发送安装通知", "安装通知 成功 ");
					// Setting adId+"anins" to "1" is what dispatch checks before announcing an
					// install, so a successful announcement is never repeated for that ad.
					PrefsStore instatuestemp = new PrefsStore(activity, "qumiinsan");// 安装通知
					instatuestemp.putString(adId + "anins", "1");// 1代表通知过
																// 通知成功
																// 记录到本地文件
					PrefsStore instatuestemp1 = new PrefsStore(activity, "qumiinsan");
					instatuestemp1.putString(adId + "anins", "1");

					// Points are credited only when return_point is "true" and a notifier is
					// registered. The amount comes from the server response.
					if (retu.equalsIgnoreCase("true")) {
						if (activity.earnPointsNotifier !=null) {
							DebugLog.info("安装成功积分奖励", "安装成功奖励积分: " + point);
							activity.earnPointsNotifier.earnedQuMiPoints(point);// 奖励积分
						}
						else {
							DebugLog.info("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
						}
					} else {
						Log.i("安装积分奖励", "无需奖励 ");

					}
				} else if (state.equalsIgnoreCase("error")) {// 不成功
					DebugLog.info("qumi发送安装通知", "安装通知 失败 ");

				}

			}

		} catch (Exception e) {
			Log.i("qumi", "通知安装时出现错误");
		}

	}

	/**
	 * Reports the app as installed whenever PackageManager knows the package. In that case, if a
	 * WebView exists, the button for adids is set to state 1. The script call is posted through
	 * loadUrlOnUiThread because this method is reached from the JavaScript bridge thread. adids is
	 * spliced into the script unquoted, so it must be numeric text such as "42".
	 */
	final boolean checkExists(String app_package, String adids) {
		PackageInfo packageInfo = null;
		boolean isExists = false;

		try {
			packageInfo = activity.getPackageManager().getPackageInfo(app_package, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
		}

		if (packageInfo == null) {
			DebugLog.info("checkExists", "安装检查结果:没有安装" + app_package);
		} else {
			if (gameActivity.webView != null) {
				gameActivity.loadUrlOnUiThread("javascript:updateState(" + adids + ", 1)");// 更新页面中的应用按钮状态
				DebugLog.info("即将通知服务器更改状态", "通知服务器更改应用按钮状态");
				DebugLog.debug("checkExists", "安装检查结果:已经安装" + app_package);
			}
			isExists = true;
		}

		return isExists;
	}

	/**
	 * Hands the download to DownloadThread along with a fresh Timer that the thread receives for
	 * its own use.
	 */
	private void downFile(String url, String mAppid, String appname, int point, String packagen, int installpoint,
			int activepo) {// 处理下载开始

		Timer timer = new Timer();

		DebugLog.info("", "---------------------------");
		DebugLog.info("zhangsan", "murld = " + url);
		DebugLog.info("zhangsan", "mAppIdd = " + mAppid);
		DebugLog.info("zhangsan", "mappNamed = " + appname);
		DebugLog.info("zhangsan", "mpointd = " + point);
		DebugLog.info("zhangsan", "mPackagenamed = " + packagen);
		DebugLog.info("", "---------------------------");

		new DownloadThread(this, appname, url, packagen, mAppid, installpoint, timer).start();

	}

	/**
	 * Path is <external storage>/qumi/<appname>.apk, keyed by app name rather than package name.
	 * openApk builds the same path from the appName field, so both must agree for an install to
	 * find the file.
	 */
	private boolean fileexist(String filename) {
		File myFile = new File(Environment.getExternalStorageDirectory(), "/qumi/" + filename
				+ ".apk");
		return myFile.exists();

	}

	private void openApk() {

		DebugLog.info("openApk", "将要打开进行安装");
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Uses the appName field, so it relies on dispatch having just set it for the current ad.
		i.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/qumi/" + appName + ".apk")),
				"application/vnd.android.package-archive");
		activity.startActivity(i);
	}

	private void runApp(String appPackage) {
		// Returns null when the package has no launchable activity; nothing is started then.
		Intent m = activity.getPackageManager().getLaunchIntentForPackage(appPackage);// 启动已安装的应用
		if (m != null) {
			activity.startActivity(m);
		}
	}

	/**
	 * Returns a JSON string only for "checkstate"; every other action, and any JSON error, returns
	 * null. String.valueOf turns a null action into "null", so a null action falls to the final
	 * branch instead of throwing.
	 */
	@JavascriptInterface
	public String dispatch(String action, String params) {

		DebugLog.info("WallBoardJavaScriptInterfaceNow", "-------------action judge process-------------");
		DebugLog.info("JS:" + action, "Params:" + params);
		DebugLog.info(tag, "action=" + action);
		DebugLog.info("WallBoardJavaScriptInterfaceNow", "-------------action judge process-------------");
		if (String.valueOf(action).equalsIgnoreCase("download")) {// 后台返回字段名称
			DebugLog.info(tag, "======================download=============== ");

			DebugLog.info(tag, "======================download=============== ");
			DebugLog.info(tag, "action= " + action);
			DebugLog.info(tag, "params " + params);
			DebugLog.info(tag, "======================download=============== ");
			DebugLog.info(tag, "======================download=============== ");
			JSONObject jb, jbpoint;

			try {
				jb = new JSONObject(params);
				// steps_point must hold an integer "install" and an "active" array. optInt(0)
				// yields 0 for an empty array rather than throwing.
				jbpoint = new JSONObject(jb.getString("steps_point"));
				DebugLog.debug(tag, "jb= " + jb);
				DebugLog.debug(tag, "jbpoint= " + jbpoint);
				String downUrl = jb.getString("download_url");
				appName = jb.getString("app_name");
				packageName = jb.getString("package_name");
				adId = jb.getString("ad_id");
				point = jb.getInt("point");
				installPoint = jbpoint.getInt("install");
				JSONArray jarr = jbpoint.getJSONArray("active");
				DebugLog.info("jarr", "jarr = " + jarr);
				activePoint = jarr.optInt(0);
				DebugLog.info("jarr", "activePoint = " + activePoint);

				int pagelevel;// 当前页面的级别

				// Only a first-level page triggers the click announcement; a missing page_level
				// throws into the catch before anything is cached.
				pagelevel = jb.getInt("page_level");
				DebugLog.info("pageLev", "pageLev = " + pagelevel);

				if (pagelevel == 1) {
					DebugLog.info("first page", "announce to server");
					new Thread(new ClickAnnounceTask(this)).start();
				} else {
					DebugLog.info("inner page", "no need to announce to server");
				}

				PrefsStore adstore = new PrefsStore(activity, "qumiads");
				// Written before any download, install or launch, so PackageReceiverTest can find
				// the ad when the install broadcast arrives.
				adstore.putString("" + packageName, params);

				DebugLog.info("下载参数", "--------------------------------------");
				DebugLog.info("point", "point = " + point);
				DebugLog.info("mPackage_name", "package_name = " + packageName);
				DebugLog.info("appName2", "app_name = " + appName);
				DebugLog.info("mAppId", "ad_id = " + adId);
				DebugLog.info(tag, "downUrl= " + downUrl);
				DebugLog.info("下载参数", "--------------------------------------");

				/******************************** 首先检查安装情况 开始 ****************************************************************/

				int installState;// 安装启动状态 1.没安装过
									// 3.可以直接启动

				DebugLog.info("mPackage_name", "下载前，检查是否已经安装，被检查的包 mPackage_name = " + packageName);
				// installState becomes 3 when the package is present and 1 otherwise; no other
				// value is produced.
				boolean installed = checkExists(packageName, adId);
				DebugLog.info("checkExistbeD", "下载前，检查是否已经安装检查结果 = " + installed);

				if (installed) {
					installState = 3;
					DebugLog.info("安装检查", "安装过");
				} else {
					installState = 1;
					DebugLog.info("安装检查", "没安装过");
				}

				if (installState == 1) {// 没安装过

					DebugLog.info("1111", "没安装过");

					// Not installed: with no APK on disk a fresh download starts. With a file
					// present, the timestamps in "qumiAppStats" decide between redownloading, the
					// in-progress toast and opening the installer.
					if (!fileexist(appName)) {// 文件不存在
						DebugLog.info("文件存在检查", "文件不存在，重新下载");
						downFile(
								downUrl,
								adId,
								appName,
								point,
								packageName,
								installPoint,
								activePoint);

					} else {// 文件存在

						DebugLog.info("文件存在检查", "文件存在，进行判断");

						PrefsStore apstats = new PrefsStore(activity, "qumiAppStats");
						long tem = apstats.getLong(appName + "dFinishTime");
						long tem1 = apstats.getLong(appName + "dStart");
						DebugLog.info("上次下载完成时间为", "app:"
								+ appName + "的上次下载完成时间为 " + tem);

						// This is the branch the code logs as a download that never finished. A
						// start more than 50 seconds ago counts as abandoned and restarts; for
						// example, a start at 0 with now at 60000 gives 60000. A newer start only
						// shows the in-progress toast.
						if (tem == 1111111111) {
							DebugLog.info("下载未完成过", "下载未完成过");
							if (System.currentTimeMillis() - tem1 > 50000) {
								DebugLog.info("超过时间", "上次开始下载时间距离现在超过50秒，即将重新下载");

								DebugLog.info("当前系统时间", "当前系统时间 = " + System.currentTimeMillis());

								DebugLog.info("上次下载开始时间", "上次下载开始时间 =" + tem1);
								DebugLog.info("时间差", "时间差为: " + (System.currentTimeMillis() - tem1));

								downFile(
										downUrl,
										adId,
										appName,
										point,
										packageName,
										installPoint,
										activePoint);
							} else {

								// Posted through the activity's handler so the toast runs on the
								// main thread rather than the bridge thread.
								activity.handler.post(activity.downloadInProgressRunnable);
							}
						} else {

							Timer timer2;// 作为安装检查用
							timer2 = new Timer();

							DebugLog.info("openApk", "openApk将要打开进行安装");
							// openApk only opens the system installer. The checkExists right after
							// it succeeds only if the package was already present; otherwise
							// ApkInstallChecker polls 5 seconds later and then every 20 seconds,
							// and receives timer2 so it can stop itself.
							openApk();
							DebugLog.info("临时", "mappNamed = " + appName);
							DebugLog.info("临时", "mPackagenamed =" + packageName);
							if (checkExists(packageName, adId)) {// 已经安装

								DebugLog.info("announceInstalledT", "start to announceInstalledT");
								if (gameActivity.webView != null) {
									gameActivity.webView.loadUrl("javascript:updateState("
											+ adId + ", 1)");// 更新页面中的应用按钮状态
									DebugLog.info("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态" + adId);
								}

								PrefsStore installstatus_check2 = new PrefsStore(activity,
										"qumiinsan");
								String returnflag2 = installstatus_check2.getString("" + adId
										+ "anins");// 1代表通知过，通知成功 记录到本地文件

								// Null means no successful install announcement is recorded for
								// this ad, and "1" means one is. Any other value sends nothing.
								if (returnflag2 == null) {// 没有安装通知记录，通知安装通知
									DebugLog.info("equal", "equal 安装检查字符串检查 " + " null");
									announceInstalledT(installPoint);

								} else if (returnflag2.equalsIgnoreCase("1")) {// 有安装通知记录，不通知安装通知
									DebugLog.info("equal", "equal 安装检查字符串检查 " + " 通知已经发送过");
								}

								DebugLog.info("zhangsan", "即将取消timer4");

								timer2.cancel();

							} else {// 还未安装

								DebugLog.info("announceInstalledT", "not exist no need to announceInstalledT");
								timer2.schedule(new ApkInstallChecker(activity,
										"" + packageName, adId, installPoint, timer2), 5000,
										20000);
								// 5秒后每隔20秒检查一次是否安装
							}

						}

					}

				} else {// 安装过

					DebugLog.info("3333", "安装过");
					activity.handler.post(activity.alreadyInstalledRunnable);
					DebugLog.info("3333", "即将打开app:"
							+ packageName);
					runApp(packageName);
					PrefsStore actstore2 = new PrefsStore(activity, "qumiactan");

					int actcount = actstore2.getInt("" + adId + "actcount");
					long acttime = actstore2.getLong("" + adId + "acttime");
					DebugLog.info("actcount", "actcount = " + actcount);
					DebugLog.info("acttime", "acttime = " + acttime);
					DebugLog.info("时间差", "间隔 = " + (System.currentTimeMillis() - acttime));

					if (gameActivity.webView != null) {
						gameActivity.webView.loadUrl("javascript:updateState(" + adId
								+ ", 1)");// 更新页面中的应用按钮状态
						DebugLog.info("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态" + adId);
					}
					// Same 10-second throttle as in PackageReceiverTest, on the same "qumiactan"
					// keys, so launching from the page and the install broadcast share one limit
					// per ad. The stamp is written before the announcement starts.
					if (System.currentTimeMillis() - acttime >= 10000)// 大于10秒
					{
						DebugLog.info("直接运行应用 激活发送", "距离上次激活发送时间大于10秒，发送激活通知");
						PrefsStore actstore = new PrefsStore(activity, "qumiactan");
						actstore.putLong("" + adId + "acttime", System.currentTimeMillis());
						anAppAct(actcount);

					} else {
						Log.i("激活", "时间小于10秒");

					}

				}

			} catch (JSONException e) {
				Log.i("download解析", "json错误");
			}

		} else if (String.valueOf(action).equalsIgnoreCase("backPage1")) {
			DebugLog.debug("JS:" + action, "Params:" + params);
			DebugLog.info("JS:" + action, "Params:" + params);
			DebugLog.info("", "");
			// Finishes immediately without reading params.
			activity.finish();

		} else if (String.valueOf(action).equalsIgnoreCase("checkstate")) {

			// params is an object whose values are ad JSON entries. Each entry gets a state and is
			// stored under its ad id: "1" when installed, "0" with no APK or a stale unfinished
			// download, "3" for an unfinished download started within 50 seconds, "2" when the
			// file exists and has a finish time. A repeated ad id overwrites the earlier entry.
			// Any JSON error aborts the whole map and null is returned.
			JSONObject jnull = new JSONObject();
			JSONObject jb;
			try {

				JSONObject resultt = new JSONObject(params);
				Iterator<String> iterator = resultt.keys();
				while (iterator.hasNext()) {
					String optKeystr = iterator.next();
					jb = new JSONObject(resultt.getString(optKeystr));
					String packn = (String) jb.get("package_name");
					String adidd = "" + jb.get("ad_id");
					String appni = (String) jb.get("app_name");

					PackageInfo packageInfo = null;

					try {
						packageInfo = activity.getPackageManager().getPackageInfo(packn, 0);
					} catch (PackageManager.NameNotFoundException e) {
						packageInfo = null;
					}

					if (packageInfo != null) {
						jb.put("state", "1");
						jnull.put(adidd, jb);
					} else {

						if (!fileexist(appni))// 文件不存在
						{

							jb.put("state", "0");
							jnull.put(adidd, jb);
						} else// 文件存在
						{

							PrefsStore apstats = new PrefsStore(activity, "qumiAppStats");
							long tem = apstats.getLong(appni + "dFinishTime");
							long tem1 = apstats.getLong(appni + "dStart");

							if (tem == 1111111111) {
								if (System.currentTimeMillis() - tem1 > 50000) {
									jb.put("state", "0");
									jnull.put(adidd, jb);
								} else {
									jb.put("state", "3");
									jnull.put(adidd, jb);
								}
							} else {
								jb.put("state", "2");
								jnull.put(adidd, jb);
							}
						}
					}

				}

				return jnull.toString();

			} catch (JSONException e) {
				Log.i("趣米状态检查初始化", "解析出现json错误");
			}

		} else if (String.valueOf(action).equalsIgnoreCase("backPage")) {

			DebugLog.info("JS:" + action, "Params:" + params);

			JSONObject jb;
			try {
				jb = new JSONObject(params);
				DebugLog.debug(tag, "jb= " + jb);

				// "list" finishes the activity with currentPage 0. Any other level sets
				// currentPage 1 and steps the WebView back.
				String lev = jb.getString("page_level");
				DebugLog.info("pagelevel", "pagelevel =" + lev);

				if (String.valueOf(lev).equalsIgnoreCase("list")) {
					DebugLog.info("list", "return to app");
					activity.currentPage = 0;
					activity.finish();

				} else {
					DebugLog.info("view", "return to list");
					activity.currentPage = 1;
					gameActivity.webView.goBack();

				}

			} catch (JSONException e) {
				Log.i("qumi返回", "解析json错误");
			}

		} else {

			DebugLog.info(tag, "action= other action");
		}
		return null;

	}

}
