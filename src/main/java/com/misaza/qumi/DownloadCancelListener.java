package com.misaza.qumi;

import android.content.DialogInterface;

final class DownloadCancelListener implements DialogInterface.OnClickListener {
    final gameActivity activity;
    private final String downloadUrl;

    DownloadCancelListener(gameActivity activity, String downloadUrl) {
        this.activity = activity;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        DebugLog.log("downFrUrl", "cancel =" + this.downloadUrl);
        DebugLog.log("curDate", "当前时间秒数 = " + System.currentTimeMillis());
        new PrefsStore(this.activity, "qumiVerCheck").putLong(this.downloadUrl, System.currentTimeMillis());
        DebugLog.log("版本检查", "用户取消下载");
    }
}
