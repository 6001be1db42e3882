/*
 * Timer task that, on each run, asks the owning PackageReceiverTest whether the ad's package is
 * running. When it is, the task marks the ad as active in the offer-wall page. It also starts an
 * ActivatedCountAnnounceTask thread with the stored count, at most once per ten seconds per ad.
 * The time of the last send is kept under "<adId>acttime" in the "qumiactan" preferences.
 */
package com.misaza.qumi;

import android.util.Log;

import java.util.TimerTask;

public final class ActivationCheckTask extends TimerTask {
    final PackageReceiverTest owner;
    String adSubject;
    String adId;
    private boolean done;
    private int activePoint;
    private String packageName;

    public ActivationCheckTask(PackageReceiverTest owner, String packageName, String adId, int activePoint, String adSubject) {
        this.owner = owner;
        this.packageName = packageName;
        this.adId = adId;
        this.done = false;
        this.activePoint = activePoint;
        this.adSubject = adSubject;
    }

    @Override
    public final void run() {
        DebugLog.log("激活检查", "进行激活检查");
        if (!this.done) {
            if (this.owner.isAppRunning(this.packageName)) {
                DebugLog.log("激活检查", "激活检查结果:已经激活");
                DebugLog.debug("激活检查", "扫描线程最终检查到激活,发送通知");
                PrefsStore store = new PrefsStore(this.owner.activity, "qumiactan");
                if (gameActivity.webView != null) {
                    // The page update happens on every positive check, even when the server report
                    // below is throttled.
                    gameActivity.loadUrlOnUiThread("javascript:updateState(" + this.adId + ", 1)");
                    DebugLog.log("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态" + this.adId);
                }
                int actCount = store.getInt(this.adId + "actcount");
                long preTime = store.getLong(this.adId + "acttime");
                DebugLog.log("actcount", "actcount = " + actCount);
                DebugLog.log("acttime", "acttime = " + preTime);
                DebugLog.log("时间差", "间隔 = " + (System.currentTimeMillis() - preTime));
                // 距上次发送激活通知至少10秒才再次发送
                if (System.currentTimeMillis() - preTime >= 10000L) {
                    DebugLog.log("安装后扫描到激活", "发送通知");
                    // The time is saved before the thread starts, so the throttle holds even if
                    // that report fails. For example, a send at t=0 blocks a run at 9000 ms but
                    // allows one at 10000 ms.
                    new PrefsStore(this.owner.activity, "qumiactan").putLong(this.adId + "acttime", System.currentTimeMillis());
                    new Thread(new ActivatedCountAnnounceTask(this, actCount)).start();
                } else {
                    Log.i("激活", "距离上次激活发送时间小于10秒");
                }
            } else {
                DebugLog.log("激活检查", "扫描线程激活检查结果:尚未激活");
            }
        }
    }
}
