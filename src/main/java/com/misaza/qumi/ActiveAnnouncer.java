/*
 * Reports an app activation to the server on a background thread and acts on the JSON reply. It
 * appends ad_id, ad_subject and active_count to the shared request parameters. On a "success"
 * state it stores activeCount + 1 as the new count and, when return_point is "true", passes point
 * to the activity's earn-points listener. A null reply or unparsable JSON is only logged.
 */
package com.misaza.qumi;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class ActiveAnnouncer implements Runnable {

	final WallBoardJavaScriptInterfaceNow bridge;
	private final int activeCount;

	ActiveAnnouncer(WallBoardJavaScriptInterfaceNow bridge, int activeCount) {
		this.bridge = bridge;
		this.activeCount = activeCount;
	}

	@Override
	public void run() {
		DebugLog.log("anAppAct", "start active announce");
		DebugLog.log("anAppAct", "starting actived announce...");
		String urlParams = QuMiOfConnectCore.buildUrlParams();
		String partParams = "&ad_id=" + bridge.adId + "&ad_subject=" + bridge.appName
				+ "&active_count=" + activeCount + "&";
		urlParams = urlParams + partParams;
		String result =HttpHelper.httpGet("http://exp.qumi.com/api/sdk/wallboard/stat/actived?", urlParams);
		DebugLog.log("anAppAct", "request url = http://exp.qumi.com/api/sdk/wallboard/stat/actived?" + urlParams);
		DebugLog.log("anAppAct", "result = " + result);
		// httpGet returns null on any exception, so a failed request stores nothing and the count
		// stays as it was.
		if (result == null) {
			DebugLog.log("qumi直接打开发送激活通知", "通知失败或者无返回");
		} else {
			try {
				JSONObject obj = new JSONObject(result);
				// All four fields are read before state is compared, so a reply without data,
				// return_point or point goes to the JSONException branch whatever its state.
				String state = obj.getString("state");
				JSONObject dataob = new JSONObject(obj.getString("data"));
				String returnPoint = dataob.getString("return_point");
				int point = dataob.getInt("point");
				if (state.equalsIgnoreCase("success")) {//通知奖励成功
					DebugLog.error("qumi发送激活通知", "激活通知 成功 ");
					PrefsStore ps = new PrefsStore(bridge.activity, "qumiactan");
					// The key is adId + "actcount" in the "qumiactan" store; for example, ad 17
					// with activeCount 2 writes 3 under "17actcount".
					ps.putInt(bridge.adId + "actcount", 
							activeCount + 1);
					if (returnPoint.equalsIgnoreCase("true")) {//奖励积分
						if (bridge.activity.earnPointsNotifier != null) {
							Log.i("激活成功积分奖励", "激活成功奖励积分");
							bridge.activity.earnPointsNotifier.earnedQuMiPoints(point);
						} else {
							Log.i("赚取积分", "赚取积分出问题了，请联系技术客服");
						}
					} else {
						Log.i("激积分奖励", "重复的奖励，无需奖励积分");
					}

				} else if (state.equalsIgnoreCase("error")) {//通知奖励失败
					Log.i("qumi激活通知", "激活通知 失败 ");
				}
			} catch (JSONException e) {
				Log.i("qm激活通知", "json错误的");
			}
		}

	}
}
