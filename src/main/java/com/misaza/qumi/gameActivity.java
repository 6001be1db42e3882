/*
 * Hosts the offer wall: it builds the page URL from intent extras, shows it in a WebView with the
 * "wallboard" JavaScript bridge, and keeps the install receiver registered for its lifetime. The
 * static webView is shared with the bridge, the receiver and background tasks, which use it to
 * flip button states. timer, handler and the toast runnables are fields those helpers reach
 * through their activity reference. currentPage steers the back key, and without network only a
 * message is shown and no WebView is created.
 */
package com.misaza.qumi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;

public class gameActivity extends Activity {
	/**
	 * Created in onCreate only on the connected path, and cleared in onDestroy by the activity
	 * that created it.
	 */
	static WebView webView = null;
	private String url = null;
	/**
	 * Read by onKeyDown: 1 finishes the activity, 2 steps back and becomes 1, and any other value
	 * just steps the WebView back.
	 */
	int currentPage = 0;
	private String clientPackage = "";
	private PackageReceiverTest packageReceiver;
	private String urlParams = "";
	private String userId = "";
	final String tag = "QMOffers";
	boolean useDisplayAd = false;
	final String webViewTag = "zhangsan" + "qmoffers" + "webview";
	ProgressBar progressBar;
	QuMiEarnPointsNotify earnPointsNotifier;
	/**
	 * Shared with PackageReceiverTest, which cancels it once activation is seen and assigns a new
	 * Timer when polling starts.
	 */
	Timer timer;
	/**
	 * Constructed with the activity on the main thread, so runnables that the bridge posts here
	 * run on the UI thread.
	 */
	Handler handler = new Handler();
	final Runnable updateRunnable = new UpdateTask(this);
	final Runnable downloadStartedRunnable = new DownloadStartedToast(this);
	final Runnable downloadInProgressRunnable = new DownloadInProgressToast(this);
	final Runnable alreadyInstalledRunnable = new AlreadyInstalledToast(this);

	// 计时器和下载线程经主线程调用 WebView，更新页面中的应用按钮状态
	static void loadUrlOnUiThread(final String url) {
		// WebView calls must run on the main thread, so the load is posted to the main looper. The
		// null check happens when the runnable executes, so a view cleared by onDestroy in the
		// meantime is skipped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					webView.loadUrl(url);
				}
			}
		});
	}

	// 提示应用有新版本，确定后下载更新
	void showUpdateDialog(String appName, String downloadUrl) {
		DebugLog.info("1111111", "=========================");
		DebugLog.debug("downFrUrl", appName);
		DebugLog.debug("downFrUrl", downloadUrl);
		DebugLog.info("1111111", "=========================");
		// With a null URL no dialog is shown at all.
		if (downloadUrl != null) {
			new AlertDialog.Builder(this).setTitle("应用" + appName + "有新版本")
					.setMessage("点确定更新:" + appName + "!")
					.setPositiveButton("确定", new DownloadClickListener(this, downloadUrl, appName))
					.setNegativeButton("稍后提醒", new DownloadCancelListener(this, appName)).create().show();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Two modes: DISPLAY_AD_URL is loaded as given; otherwise URL_PARAMS is used with
		// publisher_user_id appended. userId is always empty here, so that parameter is blank. A
		// missing URL_PARAMS becomes the text "null" through string concatenation. With no extras
		// at all, url stays null.
		Bundle e = this.getIntent().getExtras();
		if (e != null) {

			if (e.getString("DISPLAY_AD_URL") != null) {
				useDisplayAd = true;
				url = e.getString("DISPLAY_AD_URL");
			} else {
				useDisplayAd = false;
				urlParams = e.getString("URL_PARAMS");
				urlParams += "&publisher_user_id=" + userId;
				DebugLog.info(tag, "urlParams: [" + urlParams + "]");
				url = "http://exp.qumi.com/api/sdk/wallboard?" + urlParams;
			}

		} else {
			DebugLog.debug(tag, "qumi offers data initialization fail.");
		}

		if (url != null) {
			// Only spaces are escaped; for example, "a b" becomes "a%20b". Other characters pass
			// through unchanged.
			url = url.replaceAll(" ", "%20");
		}

		clientPackage = QuMiOfConnectCore.getPackageName();
		DebugLog.debug(tag, "clientPackage: [" + clientPackage + "]");
		DebugLog.debug(tag, "clientPackage: [" + clientPackage + "]");
		DebugLog.debug(tag, "clientPackage: [" + clientPackage + "]");

		// requestWindowFeature must come before setContentView, which both branches below call.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Registered on both network paths and unregistered in onDestroy. The "package" scheme is
		// needed because ACTION_PACKAGE_ADDED broadcasts carry package: data, and the receiver
		// strips that prefix.
		packageReceiver = new PackageReceiverTest(gameActivity.this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		registerReceiver(packageReceiver, filter);

		/********************************** 检查网络的情况start ************************************/

		if (SdkConfig.connected) { // 有网络
			DebugLog.info("net", "right");

			RelativeLayout window = new RelativeLayout(this);

			webView = new WebView(this);
			webView.setWebViewClient(new OfferWebViewClient(this));
			webView.setWebChromeClient(new WebChromeClient());
			webView.setVerticalScrollBarEnabled(false);

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			// Uses a cached copy whenever one exists, even if stale, and goes to the network
			// otherwise.
			settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

			progressBar = new ProgressBar(gameActivity.this, null, android.R.attr.progressBarStyleLarge);
			progressBar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams layoutParamsWC = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsWC.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressBar.setLayoutParams(layoutParamsWC);

			window.addView(webView, RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			window.addView(progressBar);
			setContentView(window);

			earnPointsNotifier = QuMiOffers.earnPointsNotifier;
			// The page reaches dispatch as wallboard.dispatch(action, params).
			webView.addJavascriptInterface(new WallBoardJavaScriptInterfaceNow(gameActivity.this), "wallboard");

			/***************** 检查updateapp的版本start ****************/
			if (QuMiOfConnectCore.updateAvailable) {
				DebugLog.info("adview", "versionUpdate=true");
				PrefsStore store = new PrefsStore(gameActivity.this, "qumiVerCheck");
				// Last reminder time is stored per update app name. 432000000 ms is 5 days, so a
				// stamp 6 days old (518400000 ms) starts DelayedPostTask.
				long time = store.getLong("" + QuMiOfConnectCore.updateAppName);
				DebugLog.info("1", "==================");
				DebugLog.debug("时间", "检查到的上次保存时间为:" + time);
				DebugLog.debug("时间", "当前系统时间为:" + System.currentTimeMillis());
				DebugLog.debug("时间差", "时间差为:" + (System.currentTimeMillis() - time) + "毫秒");
				DebugLog.info("1", "==================");
				DebugLog.info("1", "==================");
				DebugLog.info("1", "==================");
				SharedPreferences fPrefs = this.getSharedPreferences("qumiVerCheck",
						Context.MODE_PRIVATE);
				DebugLog.info("test", "updateAppName ========" + QuMiOfConnectCore.updateAppName);

				// total is only logged; the decision below uses time from PrefsStore.
				long total = fPrefs.getLong("" + QuMiOfConnectCore.updateAppName, Integer.MAX_VALUE);

				DebugLog.info("total1", "total1 = " + total);

				DebugLog.info("1", "==================");
				DebugLog.info("1", "==================");
				DebugLog.info("1", "==================");

				if (System.currentTimeMillis() - time > 432000000)
				{
					new Thread(new DelayedPostTask(gameActivity.this)).start();

				}

			} else {
				DebugLog.info("adview", "versionUpdate=false");
			}
			/***************** 检查updateapp的版本end ****************/

			webView.loadUrl(url);
			DebugLog.info(tag, "Opening URL = [" + url + "]");

		} else { // 无网络
			DebugLog.info("net", "error");
			// Set to 1 so the back key finishes at once, since there is no WebView to step back
			// in.
			currentPage = 1;
			RelativeLayout window = new RelativeLayout(this);
			TextView textView2 = new TextView(this);
			textView2.setText("连接失败,请检查网络或返回重试");
			RelativeLayout.LayoutParams layoutParamsWC = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParamsWC.addRule(RelativeLayout.CENTER_IN_PARENT);
			window.addView(textView2, layoutParamsWC);
			window.setBackgroundColor(Color.WHITE);
			setContentView(window);
		}

		/********************************** 检查网络的情况end ************************************/

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		DebugLog.info("will", "now destroy");
		unregisterReceiver(packageReceiver);
		// The view is destroyed only if this activity created it, so tearing down an older
		// instance does not destroy the view that a newer instance placed in the static field.
		if (webView != null && webView.getContext() == this) {
			webView.destroy();
			webView = null;
		}
		DebugLog.info("will", "now destroy");
	}

	/**
	 * Treats the back key as back navigation; other keys are handled as usual.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}

		if (currentPage == 1) {
			DebugLog.info("page", "currentPage = " + currentPage);
			this.finish();

		} else if (currentPage == 2) {
			DebugLog.info("page", "currentPage = " + currentPage);
			currentPage = 1;
			webView.goBack();

		} else {
			DebugLog.info("error", "there might be some errors, currentPage = " + currentPage);
			webView.goBack();

		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
