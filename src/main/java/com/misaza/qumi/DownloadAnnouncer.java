/*
 * Sends a one-way "downloaded" report for one app, adding ad_id and ad_subject to the shared
 * request parameters; the reply is only logged and a null result is not retried.
 */
package com.misaza.qumi;

final class DownloadAnnouncer implements Runnable {

	final DownloadThread owner;
	private final String appId;
	private final String appName;

	DownloadAnnouncer(DownloadThread owner, String appId, String appName) {
		this.owner = owner;
		this.appId = appId;
		this.appName = appName;
	}

	@Override
	public void run() {

		DebugLog.log("announce downloaded", "starting downloaded announce...");
		String urlParams = QuMiOfConnectCore.buildUrlParams();
		String partParams = "&ad_id=" + appId
				+ "&ad_subject=" + appName + "&";
		// appName goes into the query as is; httpGet only turns spaces into %20.
		urlParams = urlParams + partParams;
		String result = HttpHelper.httpGet(
				"http://exp.qumi.com/api/sdk/wallboard/stat/downloaded?",
				urlParams);
		DebugLog.log("announce downloaded", "request url = http://exp.qumi.com/api/sdk/wallboard/stat/downloaded?" + urlParams);
		DebugLog.log("announce downloaded", "result = " + result);
	}
}
