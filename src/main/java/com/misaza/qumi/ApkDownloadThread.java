/*
 * Downloads an APK over HTTP on its own thread into the "qumi" folder on external storage, naming
 * the file after apkName. When the copy ends, it cancels the owner's progress dialog and opens the
 * installer through DownloadClickListener.installApk. A non-200 status or any I/O failure also
 * cancels the dialog, but never opens the installer.
 */
package com.misaza.qumi;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ApkDownloadThread extends Thread {
    final DownloadClickListener owner;
    private final String downloadUrl;
    private final String apkName;

    ApkDownloadThread(DownloadClickListener owner, String downUrl, String apkName) {
        this.owner = owner;
        this.downloadUrl = downUrl;
        this.apkName = apkName;
    }

    @Override
    public final void run() {
        // 创建DefaultHttpClient对象
        HttpClient client = new DefaultHttpClient();
        // 创建一个GET请求
        HttpGet get = new HttpGet(this.downloadUrl);
        try {
            // 执行GET请求，获取HttpResponse对象
            HttpResponse response = client.execute(get);
            // 服务器返回错误页时不保存，按下载出错处理
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("下载服务器返回 " + response.getStatusLine());
            }
            // 获取服务器响应的实体内容
            HttpEntity entity = response.getEntity();
            entity.getContentLength();
            // 获取服务器响应的输入流。
            InputStream is = entity.getContent();
            FileOutputStream fileOutputStream = null;
            if (is != null) {
                File file = new File(Environment.getExternalStorageDirectory(), "/qumi/" + this.apkName + ".apk");
                // 保证目录存在
                if (!file.exists()) {
                    new File(Environment.getExternalStorageDirectory(),
                            "/qumi").mkdirs();
                }
                fileOutputStream = new FileOutputStream(file);

                // Copies in 1024-byte chunks until read returns -1. If each read fills the buffer,
                // a 2500-byte body is written as 1024, 1024 and 452 bytes.
                byte[] buf = new byte[1024];
                int ch = -1;
                while ((ch = is.read(buf)) != -1) {
                    fileOutputStream.write(buf, 0, ch);
                }
            }
            fileOutputStream.flush();
            fileOutputStream.close();

            // 发出安装apk包的界面
            this.owner.progressDialog.cancel();
            DownloadClickListener.installApk(this.owner);
        } catch (ClientProtocolException e) {
            // ClientProtocolException extends IOException, so this catch must come before the
            // IOException one.
            Log.e("下载出错", "服务器错误");
            this.owner.progressDialog.cancel();
        } catch (IOException e) {
            Log.e("下载出错", "下载出错");
            this.owner.progressDialog.cancel();
        }
    }
}
