/*
 * Reports a click on one ad to the stat server on a background thread, sending the shared
 * parameters plus ad_id. The reply is only logged, so a null or failed reply changes no state.
 */
package com.misaza.qumi;

final class ClickAnnounceTask implements Runnable {
    final WallBoardJavaScriptInterfaceNow owner;

    ClickAnnounceTask(WallBoardJavaScriptInterfaceNow owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        DebugLog.log("click", "start active click");
        String url = QuMiOfConnectCore.buildUrlParams();
        String str = url + "&ad_id=" + this.owner.adId + "&";
        String result = HttpHelper.httpGet("http://exp.zenwall.example/api/sdk/wallboard/stat/clicked?", str);
        DebugLog.log("click", "request url = http://exp.zenwall.example/api/sdk/wallboard/stat/clicked?" + str);
        DebugLog.log("click", "result = " + result);
    }
}
