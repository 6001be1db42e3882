/*
 * Shows a short toast saying the app is already installed. A toast needs a Looper thread, so this
 * must run on the UI thread.
 */
package com.misaza.qumi;

import android.widget.Toast;

final class AlreadyInstalledToast implements Runnable {
    final gameActivity activity;

    AlreadyInstalledToast(gameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity.getApplicationContext(), "该应用已经安装过", Toast.LENGTH_SHORT).show();
    }
}
