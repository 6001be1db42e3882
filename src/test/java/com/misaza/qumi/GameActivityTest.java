/*
 * Robolectric tests of gameActivity, the offer-wall screen that openWall reaches from the game's
 * points dialog. They check the wallboard URL the web view loads, the registered package receiver,
 * how back keys walk the page stack or close the screen, and the failure text shown when the
 * connect call got no answer. They also cover how the WebViewClient keeps own-host links and sends
 * others to the browser, the display-ad mode, and the self-update flow: version dialog, download
 * to the apk file, installer intent and the five-day postponement. Assertions read the static
 * gameActivity.webView, which holds the last wall built.
 */
package com.misaza.qumi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.file.Files;

import offerwall.StartApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class GameActivityTest extends AppTestBase {
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	static String text(gameActivity wall) {
		// Assumes the wall's content view holds a ViewGroup whose first child is a TextView, the
		// layout shown for a failure; any other layout throws ClassCastException.
		ViewGroup window = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) window.getChildAt(0)).getText().toString();
	}

	@Test
	public void theWallLoadsTheOfferPageAndHandlesKeys() throws Exception {
		gameActivity wall = openWall();
		String url = shadowOf(gameActivity.webView).getLastLoadedUrl();
		// The query starts with the app_code from the config and ends with an empty
		// publisher_user_id.
		assertTrue(url.startsWith("http://exp.qumi.com/api/sdk/wallboard?app_code=YOUR_QUMI_APP_ID&"));
		assertTrue(url.endsWith("&publisher_user_id="));
		assertEquals(View.VISIBLE, wall.progressBar.getVisibility());
		assertNotNull(wallboard().getClass().getMethod("dispatch", String.class, String.class)
				.getAnnotation(JavascriptInterface.class));
		// The wall registers a receiver for package-added broadcasts while it is being set up.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"))));

		shadowOf(gameActivity.webView).setCanGoBack(true);
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// Trace: the first back calls goBack; with currentPage 2 the second back calls goBack
		// again and drops it to 1, giving two goBack calls; the third back, at page 1, finishes
		// even though canGoBack is still true.
		wall.currentPage = 2;
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertEquals(2, shadowOf(gameActivity.webView).getGoBackInvocations());
		assertEquals(1, wall.currentPage);
		assertFalse(wall.isFinishing());
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(wall.isFinishing());

		Robolectric.buildActivity(gameActivity.class, wall.getIntent()).setup().destroy();
		// A second wall is built and destroyed, yet exactly one receiver remains, the first
		// wall's, so destroy removes only the receiver that wall registered.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
				new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x"))).size());
		Robolectric.buildActivity(gameActivity.class).setup(); // an intent with no extras
	}

	@Test
	public void theWallShowsTheFailureWhenTheConnectCallFailed() throws Exception {
		// With the server stopped before the relaunch, the connect call fails, so the wall shows
		// the failure text instead of the offer page.
		server.stop();
		launch();
		gameActivity wall = openWall();
		assertEquals("连接失败,请检查网络或返回重试", text(wall));
		// A key other than back is ignored on the failure screen.
		wall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(wall.isFinishing());
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(wall.isFinishing());
	}

	@Test
	public void theWebViewClientKeepsOwnLinksAndOpensOthersInTheBrowser() {
		gameActivity wall = openWall();
		WebViewClient client = shadowOf(gameActivity.webView).getWebViewClient();
		// A link on the wall's own host is loaded in the web view and starts no activity.
		client.shouldOverrideUrlLoading(gameActivity.webView, "http://exp.qumi.com/api/sdk/offer?id=1");
		assertEquals("http://exp.qumi.com/api/sdk/offer?id=1", shadowOf(gameActivity.webView).getLastLoadedUrl());
		assertTrue(started().isEmpty());
		client.shouldOverrideUrlLoading(gameActivity.webView, "http://example.org/app");
		Intent browser = started().get(0);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/app", browser.getDataString());
		assertFalse(wall.isFinishing());

		// onPageStarted shows the progress bar; onPageFinished hides it and sets currentPage to 2.
		client.onPageStarted(gameActivity.webView, "http://exp.qumi.com/", null);
		assertEquals(View.VISIBLE, wall.progressBar.getVisibility());
		client.onPageFinished(gameActivity.webView, "http://exp.qumi.com/");
		assertEquals(View.GONE, wall.progressBar.getVisibility());
		assertEquals(2, wall.currentPage);
		// A load error replaces the page with the failure text wrapped in asterisks.
		client.onReceivedError(gameActivity.webView, -2, "", "http://exp.qumi.com/");
		assertEquals("***连接失败,请检查网络或返回重试***", text(wall));
	}

	@Test
	public void aDisplayAdClosesWhenItOpensTheBrowser() {
		Intent ad = new Intent(RuntimeEnvironment.getApplication(), gameActivity.class)
				.putExtra("DISPLAY_AD_URL", "http://exp.qumi.com/ad 1");
		gameActivity wall = Robolectric.buildActivity(gameActivity.class, ad).setup().get();
		// The space in the ad URL is sent encoded as %20.
		assertEquals("http://exp.qumi.com/ad%201", shadowOf(gameActivity.webView).getLastLoadedUrl());
		shadowOf(gameActivity.webView).getWebViewClient().shouldOverrideUrlLoading(gameActivity.webView, "http://example.org/");
		// Unlike the wall, which stays open at the browser link above, a display ad finishes once
		// it sends a link to the browser.
		assertTrue(wall.isFinishing());
	}

	@Test
	public void anUpdateIsDownloadedAndInstalled() throws Exception {
		byte[] bytes = "new version".getBytes();
		// The connect reply carries the update only after the relaunch, and the version dialog
		// appears once the wall has opened and settled.
		server.setUpdate("Game2", server.serve("/update.apk", bytes));
		launch();
		openWall();
		StartApp.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用Game2有新版本", shadowOf(dialog).getTitle().toString());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.settle();
		// The downloaded file holds exactly the bytes the server served, and the installer is
		// opened on that file.
		assertArrayEquals(bytes, Files.readAllBytes(apk("Game2").toPath()));
		Intent installer = started().get(0);
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue(installer.getDataString().endsWith("/qumi/Game2.apk"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// an error page from the server is not installed, and the progress dialog goes
		server.setUpdate("Game4", server.serve("/update.apk", bytes).replace("update", "gone"));
		launch();
		openWall();
		StartApp.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.settle();
		assertFalse(apk("Game4").exists());
		assertTrue(started().isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void laterPostponesTheUpdateForFiveDays() throws Exception {
		server.setUpdate("Game3", server.serve("/update.apk", new byte[1]));
		launch();
		Intent wall = openWall().getIntent();
		StartApp.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StartApp.settle();

		Robolectric.buildActivity(gameActivity.class, wall).setup();
		StartApp.settle();
		// Within five days of pressing the negative button, opening the wall again shows no new
		// dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// 432060000 ms is five days (432000000) plus one minute, so the postponement stored under
		// the app name in qumiVerCheck has expired and the dialog shows again.
		new PrefsStore(app, "qumiVerCheck").putLong("Game3", System.currentTimeMillis() - 432060000L);
		Robolectric.buildActivity(gameActivity.class, wall).setup();
		StartApp.settle();
		assertEquals("应用Game3有新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
