/*
 * Handles declining a download in a dialog. It records the current time in milliseconds in the
 * "qumiVerCheck" preferences, keyed by app name.
 */
package com.misaza.qumi;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnClickListener {
    final gameActivity activity;
    private final String appName;

    DownloadCancelListener(gameActivity activity, String appName) {
        this.activity = activity;
        this.appName = appName;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        DebugLog.log("downFrUrl", "cancel =" + this.appName);
        DebugLog.log("curDate", "当前时间秒数 = " + System.currentTimeMillis());
        // Each app name keeps one value, so a later cancel overwrites the earlier time.
        new PrefsStore(this.activity, "qumiVerCheck").putLong(this.appName, System.currentTimeMillis());
        DebugLog.log("版本检查", "用户取消下载");
    }
}
