/*
 * Runs the connect request off the UI thread and records the outcome in SdkConfig.connected.
 */
package com.misaza.qumi;

import android.util.Log;

final class ConnectTask implements Runnable {
	
	final QuMiOfConnectCore core;
	
	ConnectTask(QuMiOfConnectCore core) {
		this.core = core;
	}

	@Override
	public void run() {
		
		DebugLog.log("QuMiConnect", "starting connect call..."); 
		String urlParam = QuMiOfConnectCore.buildUrlParams();
		String result = HttpHelper.httpGet("http://exp.qumi.com/api/sdk/connect?", urlParam);
		DebugLog.log("message", "http://exp.qumi.com/api/sdk/connect?" + urlParam);
		DebugLog.log("连接返回", "result ="+ result);
		if (result != null) {
			// A reply that parseUpdateInfo rejects leaves connected unchanged, so it keeps its
			// earlier value; only a null reply sets it false.
			if (QuMiOfConnectCore.parseUpdateInfo(result)) {
				//是成功返回 数据
				Log.i("qumi","成功连接到趣米.");
				SdkConfig.connected = true;
			} 
		} else {
			//连接失败
			Log.i("qumi","连接趣米失败.");
			SdkConfig.connected = false;
		}
	}
}
