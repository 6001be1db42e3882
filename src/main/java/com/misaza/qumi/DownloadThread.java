/*
 * Downloads an APK to external storage, tracks progress in the "qumiAppStats" preferences and
 * hands the file to the system installer. The value under the app name is 1 when the download
 * starts, 2 once the file is written, and 0 after any protocol or IO failure. Start and finish
 * times are kept under appName+"dStart" and appName+"dFinishTime". After writing, it tells the web
 * page the new state, starts a DownloadAnnouncer thread and launches the install intent. It then
 * either reports the install at once if the package already exists, or schedules InstallCheckTask
 * on the shared timer.
 */
package com.misaza.qumi;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class DownloadThread extends Thread {

	final WallBoardJavaScriptInterfaceNow bridge;
	private final String appName;
	private final String downloadUrl;
	private final String packageName;
	private final String appId;
	private final int installPoint;
	/**
	 * Passed on to InstallCheckTask so the repeating check can cancel it; cancelled here when the
	 * package is found at once.
	 */
	private final Timer timer;

	DownloadThread(WallBoardJavaScriptInterfaceNow bridge,
			String appName, String downloadUrl, String packageName,
			String appId, int installPoint, Timer timer) {
		this.bridge = bridge;
		this.appName = appName;
		this.downloadUrl = downloadUrl;
		this.packageName = packageName;
		this.appId = appId;
		this.installPoint = installPoint;
		this.timer = timer;
	}

	@SuppressWarnings("resource")
	@Override
	public void run() {


		// Posted to the activity's handler so the started callback runs on that handler's thread
		// while this thread blocks on the network.
		bridge.activity.handler.post(bridge.activity.downloadStartedRunnable);
		PrefsStore ps = new PrefsStore(bridge.activity, "qumiAppStats");

		// The "" + appName concatenation always yields a string key; a null appName would be
		// stored under "null".
		ps.putInt("" + appName, 1);//下载开始 1
		ps.putLong(appName+"dStart", System.currentTimeMillis());//保存下载开始时间
		DebugLog.log("appname2开始下载", "mappNamed " + appName + " = "+ 1);

		/*
		 * 创建一个新客户端
		 */
		HttpClient client = new DefaultHttpClient();
		/*
		 * 获取请求
		 */
		HttpGet httpget = new HttpGet(downloadUrl);


		try{
			/*
			 * 现在发起请求
			 */
			HttpResponse response = client.execute(httpget);  
			//服务器返回错误页时不保存，按下载失败处理
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("下载服务器返回 " + response.getStatusLine());
			}

			/*
			 *为HttpResponse获取一个entity
			 */
			HttpEntity entity = response.getEntity();
			entity.getContentLength();
			//根据entity获取InputStream
			InputStream is = entity.getContent();
			FileOutputStream fos=null ;




			if(is != null)
			{
				//判断是否获取到Entity，如果有就存储到手机


				File file = new File(Environment.getExternalStorageDirectory(),"/qumi/"+appName+".apk");
				// The parent folder is created only when the file is missing; an existing file of
				// the same name is truncated and overwritten by the stream below.
				if(!file.exists())
				{
					//创建文件目录的父级目录
					File fileFol = new File(Environment.getExternalStorageDirectory(),"/qumi");
					fileFol.mkdirs();
				}

				fos = new FileOutputStream(file);


				byte[] buffer=new byte[1024]; 
				int len=0;

				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while((len = is.read(buffer)) != -1)
				{
					fos.write(buffer,0,len );
				}



			}

			fos.flush();
			fos.close();
			//保存下载完成时间
			PrefsStore ps2=new PrefsStore(bridge.activity, "qumiAppStats");
			ps2.putLong(appName+"dFinishTime", System.currentTimeMillis());

			DebugLog.log("WallBoardJavaScriptInterfaceNow", "download finished start to announce");
			DebugLog.log("zhangsan", "mAppId onDownSucc= " + appId);
			DebugLog.log("zhangsan", "appName2 onDownSucc= " + appName);
			DebugLog.log("zhangsan", "--------------开始发送下载完成通知----------------");
			//下载完成保存状态为2
			ps = new PrefsStore(bridge.activity, "qumiAppStats");
			ps.putInt("" + appName, 2);
			DebugLog.log("appName2下载完成", "appName2:"+ appName +"=2");
			// The page is told only when a web view exists; updateState(appId, 2) marks the app as
			// downloaded but not installed.
			if (gameActivity.webView != null) {

				DebugLog.error("1111", "222222发送状态2:已下载未安装");
				gameActivity.loadUrlOnUiThread("javascript:updateState(" + appId+ ", 2)");
				DebugLog.error("1111", "222222发送状态2:已下载未安装");

			}

			Thread downloaded = new Thread(new DownloadAnnouncer(this, appId, appName));
			downloaded.start();


			DebugLog.log("openApk", "将要打开进行安装");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"/qumi/"+appName+".apk")),"application/vnd.android.package-archive");  
			bridge.activity.startActivity(intent);

			DebugLog.log("临时", "mappNamed = " + appName);
			DebugLog.log("临时", "mPackagenamed =" + packageName);
			if (bridge.checkExists(packageName, appId)) {
				DebugLog.log("announceInstalledT", "start to announceInstalledT");

				PrefsStore ps4 = new PrefsStore(bridge.activity, "qumiinsan");
				// A null value means no install report has been sent yet, so announceInstalledT
				// runs with installPoint. "1" means it was already sent. Any other value sends
				// nothing.
				String an = ps4.getString(appId+"anins");
				if (gameActivity.webView != null) {
					gameActivity.loadUrlOnUiThread("javascript:updateState(" + appId + ", 1)");
					DebugLog.log("即将通知服务器更改状态", "直接打开通知服务器更改应用按钮状态" + appId);
				}
				if(an==null){
					DebugLog.log("equal", "equal 安装检查字符串检查  null");
					bridge.announceInstalledT(installPoint);
				}else if(an.equalsIgnoreCase("1")){
					DebugLog.log("equal", "equal 安装检查字符串检查 通知已经发送过");
				}

				DebugLog.log("zhangsan", "即将取消timer3");
				// No polling is needed once the package is present; cancel also drops any tasks
				// already scheduled on this timer.
				timer.cancel();

			} else {//应用未安装，定时检查安装状态
				DebugLog.log("announceInstalledT", "not exist no need to announceInstalledT");
				DebugLog.log("临时断电", "临时断点");
				//五秒后开始执行timerTask,之后每20秒重新执行
				timer.schedule(new InstallCheckTask(bridge.activity, packageName, appId, installPoint,
						timer), 5000, 20000);
				DebugLog.log("临时断电", "临时断点");
			}

		}
		catch(ClientProtocolException e){
			Log.i("ClientProtocolException", "下载服务器ClientProtocolException");
			// The store opened at the start is reused, so the failure state overwrites the 1 under
			// the same key.
			ps.putInt("" + appName, 0);//下载失败 0
			new File(Environment.getExternalStorageDirectory(),"/qumi/"+appName+".apk").delete();//删除未下载完的文件，以便重新下载
		}
		catch(IOException e){
			Log.i("IOException", "IOException");
			ps.putInt("" + appName, 0);//下载失败 0
			new File(Environment.getExternalStorageDirectory(),"/qumi/"+appName+".apk").delete();//删除未下载完的文件，以便重新下载
		} 

	}
}
