package com.misaza.qumi;

import android.widget.Toast;

/**
 * Shows a short toast saying the app is already downloading. Being a toast, it must run on a
 * Looper thread such as the UI thread.
 */
final class DownloadInProgressToast implements Runnable {
    final gameActivity activity;

    DownloadInProgressToast(gameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity.getApplicationContext(), "该应用已经在下载中，不需重复下载", Toast.LENGTH_SHORT).show();
    }
}
