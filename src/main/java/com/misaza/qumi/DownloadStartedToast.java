package com.misaza.qumi;

import android.widget.Toast;

/**
 * Shows a short toast saying the download has started. Being a toast, it must run on a Looper
 * thread such as the UI thread.
 */
final class DownloadStartedToast implements Runnable {
    final gameActivity activity;

    DownloadStartedToast(gameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity.getApplicationContext(), "已经开始下载", Toast.LENGTH_SHORT).show();
    }
}
