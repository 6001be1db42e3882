/*
 * Reports one ad's activation to the stat server on a background thread, adding the ad id, subject
 * and activation count to the shared parameters from QuMiOfConnectCore. When the reply's state is
 * "success", it stores count + 1 under "<adId>actcount" in the "qumiactan" preferences. When the
 * reply's return_point is also "true", it passes the point value to the activity's earn-points
 * notifier. Whatever the outcome, it then cancels the activity's timer, which drops any tasks
 * still scheduled on that timer.
 */
package com.misaza.qumi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class ActivatedAnnounceTask implements Runnable {
    final PackageReceiverTest owner;
    private final int adId;
    private final String adSubject;
    /**
     * This is the count before this report; only a successful reply writes it back as one higher.
     */
    private final int activeCount;

    ActivatedAnnounceTask(PackageReceiverTest owner, int id, String subject, int actCount) {
        this.owner = owner;
        this.adId = id;
        this.adSubject = subject;
        this.activeCount = actCount;
    }

    @Override
    public final void run() {
        DebugLog.log("run", "start active announce");
        DebugLog.log("run", "mappid=" + this.adId);
        DebugLog.log("announce actived", "starting actived announce...");
        String commParams = QuMiOfConnectCore.buildUrlParams();
        String reportParams = commParams + "&ad_id=" + this.adId + "&ad_subject=" + this.adSubject + "&active_count=" + this.activeCount;
        String responseResult = HttpHelper.httpGet("http://exp.zenwall.example/api/sdk/wallboard/stat/actived?", reportParams);
        DebugLog.log("announce actived", "request url = http://exp.zenwall.example/api/sdk/wallboard/stat/actived?" + reportParams);
        DebugLog.log("announce actived", "result = " + responseResult);
        if (responseResult == null) {
            Log.i("zenwall激活通知", "通知失败或者无返回");
        } else {
            try {
                // The reply must hold "state" and a "data" field whose string value is itself JSON
                // with "return_point" and "point". A missing key or bad JSON throws JSONException
                // into the catch below, so nothing is stored and no points are paid.
                JSONObject jsonObject = new JSONObject(responseResult);
                String state = jsonObject.getString("state");
                JSONObject data = new JSONObject(jsonObject.getString("data"));
                String playReward = data.getString("return_point");
                int reward = data.getInt("point");
                if (state.equalsIgnoreCase("success")) {
                    DebugLog.debug("zenwall发送激活通知", "激活通知 成功 ");
                    // For example, a task built with actCount 2 stores 3, so the next report for
                    // this ad sends 3.
                    new PrefsStore(this.owner.activity, "qumiactan").putInt(this.adId + "actcount", this.activeCount + 1);
                    if (playReward.equalsIgnoreCase("true")) {
                        if (this.owner.activity.earnPointsNotifier != null) {
                            Log.i("激活成功积分奖励", "激活成功奖励积分: " + this.adId);
                            this.owner.activity.earnPointsNotifier.earnedQuMiPoints(reward);
                        } else {
                            DebugLog.log("QuMiEarnPointsNotify", "++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
                        }
                    } else {
                        Log.i("激活积分奖励", "无需奖励积分 ");
                    }
                } else if (state.equalsIgnoreCase("error")) {
                    Log.i("zenwall激活通知", "激活通知 失败 ");
                }
            } catch (JSONException e) {
                Log.i("激活通知时", "json错误");
            }
        }
        // This runs after every branch, including a null reply and parse errors, so a failed
        // report also stops the timer.
        if (this.owner.activity.timer != null) {
            this.owner.activity.timer.cancel();
        }
    }
}
