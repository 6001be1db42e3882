/*
 * Handles accepting a download in a dialog. It shows a spinner progress dialog, then starts
 * ApkDownloadThread with the URL and APK name. That thread cancels the dialog and calls installApk
 * when it finishes, so the dialog field must be set before the thread starts, as onClick does.
 */
package com.misaza.qumi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;

import java.io.File;

final class DownloadClickListener implements DialogInterface.OnClickListener {
    final gameActivity activity;
    final String apkName;
    private final String downloadUrl;
    ProgressDialog progressDialog;

    DownloadClickListener(gameActivity activity, String downloadUrl, String apkName) {
        this.activity = activity;
        this.downloadUrl = downloadUrl;
        this.apkName = apkName;
    }

    // 打开已下载apk的安装界面
    static void installApk(DownloadClickListener listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "/qumi/" + listener.apkName + ".apk")),
                "application/vnd.android.package-archive");
        listener.activity.startActivity(intent);
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setTitle("正在下载");
        this.progressDialog.setMessage("请稍候...");
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A null Message means this button only dismisses the dialog, and the download thread
        // keeps running.
        this.progressDialog.setButton("点击隐藏下载窗口", (Message) null);
        this.progressDialog.show();
        new ApkDownloadThread(this, this.downloadUrl, this.apkName).start();
    }
}
