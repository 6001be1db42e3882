/*
 * Timer task that polls the PackageManager for the ad's package. Once the package is installed, it
 * marks the ad in the offer-wall page. If the "<adId>anins" marker in the "qumiinsan" preferences
 * is not yet "1", it also reports the install to the server. A "success" reply stores "1", pays
 * any reward through the activity's notifier, and lets the task cancel the timer. A failed report
 * leaves the marker unset, so the next timer run reports again. A run that finds the marker
 * already "1" only cancels the timer.
 */
package com.misaza.qumi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public final class InstallCheckTask extends TimerTask {
    final gameActivity activity;
    private String adId;
    private int installPoint;
    private boolean done;
    private String packageName;
    private Timer timer;

    public InstallCheckTask(gameActivity activity, String packageName, String adId, int installPoint, Timer timer) {
        this.activity = activity;
        this.packageName = packageName;
        this.adId = adId;
        this.installPoint = installPoint;
        this.done = false;
        this.timer = timer;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed. The empty
     * catch leaves packageInfo null, and the result is false.
     */
    private boolean isInstalled(String checkedPackage) {
        boolean installed = false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.activity.getPackageManager().getPackageInfo(checkedPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        if (packageInfo == null) {
            DebugLog.log("checkExists", "安装检查结果:没有安装" + checkedPackage);
        } else {
            DebugLog.log("checkExists", "安装检查结果:已经安装" + checkedPackage);
            installed = true;
        }
        return installed;
    }

    @Override
    public final void run() {
        if (!this.done) {
            DebugLog.log("安装检查", "即将进行安装检查");
            if (isInstalled(this.packageName)) {
                // The page is marked on every run that finds the package, whether or not a report
                // is sent.
                if (gameActivity.webView != null) {
                    DebugLog.debug("1111", "111111");
                    gameActivity.loadUrlOnUiThread("javascript:updateState(" + this.adId + ", 1)");
                    DebugLog.debug("1111", "111111");
                }
                PrefsStore installSharedPrefsStore = new PrefsStore(this.activity, "qumiinsan");
                String anins = installSharedPrefsStore.getString(this.adId + "anins");
                // A null marker means no install report has succeeded yet for this ad.
                if (anins == null) {
                    DebugLog.log("equal", "equal 安装检查字符串检查  null");
                    try {
                        String commParams = QuMiOfConnectCore.buildUrlParams();
                        // The package name is sent as ad_subject, and the trailing "&" ends the
                        // query.
                        String reportParams = commParams + "&ad_id=" + this.adId + "&ad_subject=" + this.packageName + "&";
                        String str = HttpHelper.httpGet("http://exp.zenwall.example/api/sdk/wallboard/stat/installed?", reportParams);
                        DebugLog.log("安装通知", "安装通知result = " + str);
                        if (str == null) {
                            DebugLog.log("zenwall发送安装通知", "fffff通知失败或者无返回");
                        } else {
                            // The reply must contain "state" and a "data" string that is itself
                            // JSON with "return_point" and "point". A missing field throws into
                            // the catch below, so the marker stays unset.
                            JSONObject jsonObject = new JSONObject(str);
                            String state = jsonObject.getString("state");
                            JSONObject data = new JSONObject(jsonObject.getString("data"));
                            String playReward = data.getString("return_point");
                            int reward = data.getInt("point");
                            if (state.equalsIgnoreCase("success")) {
                                DebugLog.debug("zenwall发送安装通知", "fffff安装通知 成功  最终检查1");
                                // The marker is written only on "success", and it is what stops
                                // both later reports and the timer.
                                new PrefsStore(this.activity, "qumiinsan").putString(this.adId + "anins", "1");
                                if (playReward.equalsIgnoreCase("true")) {
                                    if (this.activity.earnPointsNotifier != null) {
                                        DebugLog.log("积分奖励", "安装成功积分奖: " + reward);
                                        this.activity.earnPointsNotifier.earnedQuMiPoints(reward);
                                    } else {
                                        DebugLog.log("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++++++++++++");
                                    }
                                } else {
                                    Log.i("安装积分奖励final", "无需奖励 ");
                                }
                            } else if (state.equalsIgnoreCase("error")) {
                                DebugLog.log("zenwall发送安装通知", "ffffff安装通知 失败2 ");
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.log("zenwall发送安装通知", "ffffff安装通知 发送 失败3 ");
                    }
                    // 安装通知成功后才停止检查，失败时下次再通知
                    if (this.timer != null && "1".equals(installSharedPrefsStore.getString(this.adId + "anins"))) {
                        this.timer.cancel();
                    }
                } else if (anins.equalsIgnoreCase("1")) {
                    DebugLog.log("equal", "equal 安装检查字符串检查 通知已经发送过");
                    if (this.timer != null) {
                        this.timer.cancel();
                    }
                }
            }
        }
    }
}
