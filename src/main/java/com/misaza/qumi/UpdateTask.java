/*
 * Reads the pending update's app name and download URL from QuMiOfConnectCore's static fields when
 * it runs, and passes them to the activity's showUpdateDialog. Both fields must therefore be set
 * before this task executes.
 */
package com.misaza.qumi;

final class UpdateTask implements Runnable {
    final gameActivity activity;

    UpdateTask(gameActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        DebugLog.log("now", "deal with update");
        DebugLog.debug("test", "" + QuMiOfConnectCore.updateAppName);
        DebugLog.debug("test", "" + QuMiOfConnectCore.updateDownloadUrl);
        this.activity.showUpdateDialog(QuMiOfConnectCore.updateAppName, QuMiOfConnectCore.updateDownloadUrl);
    }
}
