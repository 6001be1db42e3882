/*
 * Sends the same activation report as ActivatedAnnounceTask, but is started by an
 * ActivationCheckTask. It reads the ad id and subject from that task and reaches the activity
 * through owner.owner. The count goes out under the key "actived_count". On "success" it stores
 * count + 1 in the same "qumiactan" key, pays any reward through the activity's notifier and, as
 * in the other task, always ends by cancelling the activity's timer.
 */
package com.misaza.qumi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class ActivatedCountAnnounceTask implements Runnable {
    final ActivationCheckTask owner;
    /**
     * This is the stored activation count that ActivationCheckTask read just before starting this
     * thread.
     */
    private final int count;

    ActivatedCountAnnounceTask(ActivationCheckTask owner, int count) {
        this.owner = owner;
        this.count = count;
    }

    @Override
    public final void run() {
        DebugLog.log("run", "start active announce");
        DebugLog.log("run", "mappid=" + this.owner.adId);
        DebugLog.log("announce actived", "starting actived announce...");
        String url = QuMiOfConnectCore.buildUrlParams();
        String str = url + "&ad_id=" + this.owner.adId + "&ad_subject=" + this.owner.adSubject + "&actived_count=" + this.count;
        String result = HttpHelper.httpGet("http://exp.zenwall.example/api/sdk/wallboard/stat/actived?", str);
        DebugLog.log("announce actived", "request url = http://exp.zenwall.example/api/sdk/wallboard/stat/actived?" + str);
        DebugLog.log("announce actived", "result = " + result);
        if (result == null) {
            Log.i("zenwall发送激活通知", "通知失败或无返回");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String state = jsonObject.getString("state");
                // The "data" value is a JSON string parsed a second time. Any missing field throws
                // into the catch, so no count is written and no reward is paid.
                JSONObject data = new JSONObject(jsonObject.getString("data"));
                String playReward = data.getString("return_point");
                int reward = data.getInt("point");
                if (state.equalsIgnoreCase("success")) {
                    Log.i("zenwall发送激活通知扫描", "激活通知 成 功 ");
                    // This writes the same per-ad key as ActivatedAnnounceTask, so both report
                    // paths advance one shared counter, for example 0, then 1, then 2.
                    new PrefsStore(this.owner.owner.activity, "qumiactan").putInt(this.owner.adId + "actcount", this.count + 1);
                    if (playReward.equalsIgnoreCase("true")) {
                        if (this.owner.owner.activity.earnPointsNotifier != null) {
                            Log.i("激活奖励", "激活成功奖励积分: " + reward);
                            this.owner.owner.activity.earnPointsNotifier.earnedQuMiPoints(reward);
                        } else {
                            Log.i("Notify", "e请联系技术客服+");
                        }
                    } else {
                        Log.i("激活积分奖励c", "无需奖励c ");
                    }
                } else if (state.equalsIgnoreCase("error")) {
                    Log.i("zw激活通知", "激活通知 失败 ");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Runs for every result, success or failure, so the scan stops after one attempt.
        if (this.owner.owner.activity.timer != null) {
            this.owner.owner.activity.timer.cancel();
        }
    }
}
