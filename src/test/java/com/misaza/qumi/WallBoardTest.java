/*
 * Tests the wallboard JavaScript interface's dispatch commands as the wall page calls them. For a
 * new offer, download saves the APK, reports the click and the download, and opens the installer.
 * For an installed offer it launches it and reports activation at most once per 10 seconds. A
 * download that started less than 50 seconds ago is left alone, and a finished one opens the
 * installer. checkstate maps each offer to a state string, and backPage and backPage1 navigate or
 * close the wall. Download progress comes from the qumiAppStats prefs and the apk file that
 * partial creates.
 */
package com.misaza.qumi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import offerwall.StartApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WallBoardTest extends AppTestBase {

	/**
	 * Leaves an empty apk file and a start time startedAgo ms in the past under appName +
	 * "dStart"; it needs an open wall, because it takes the web view's context.
	 */
	static File partial(String appName, long startedAgo) throws Exception {
		File file = apk(appName);
		file.getParentFile().mkdirs();
		file.createNewFile();
		new PrefsStore(gameActivity.webView.getContext(), "qumiAppStats").putLong(appName + "dStart",
				System.currentTimeMillis() - startedAgo);
		return file;
	}

	@Test
	public void downloadSavesANewOfferAndReportsIt() throws Exception {
		gameActivity wall = openWall();
		started();
		byte[] bytes = "offer a".getBytes();
		String url = server.serve("/apps/a.apk", bytes);
		String offer = offer(11, "GameA", "com.offer.a", url, 1);
		wallboard().dispatch("download", offer);
		// The download runs on DownloadThread instances; joining them lets it finish before the
		// main looper runs what it posted.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof DownloadThread) {
				thread.join();
			}
		}
		assertFalse(shadowOf(gameActivity.webView).getLastLoadedUrl().contains("updateState")); // left to the main thread
		StartApp.settle();

		assertArrayEquals(bytes, Files.readAllBytes(apk("GameA").toPath()));
		assertEquals("已经开始下载", ShadowToast.getTextOfLatestToast());
		assertTrue(asked("/api/sdk/wallboard/stat/clicked").get(0).contains("&ad_id=11&"));
		assertTrue(asked("/api/sdk/wallboard/stat/downloaded").get(0).contains("&ad_id=11&ad_subject=GameA&"));
		// State 2 follows a finished download.
		assertEquals("javascript:updateState(11, 2)", shadowOf(gameActivity.webView).getLastLoadedUrl());
		assertTrue(started().get(0).getDataString().endsWith("/qumi/GameA.apk"));
		// The full offer JSON is kept under its package name for the later package-added
		// broadcast.
		assertEquals(offer, new PrefsStore(wall, "qumiads").getString("com.offer.a"));

		// an error page from the server is neither kept nor installed, and the offer can be tried again
		wallboard().dispatch("download", offer(15, "GameN", "com.offer.n", url.replace("a.apk", "gone.apk"), 2));
		StartApp.settle();
		assertFalse(apk("GameN").exists());
		assertTrue(started().isEmpty());
		assertEquals(1, asked("/api/sdk/wallboard/stat/downloaded").size());
	}

	@Test
	public void downloadLaunchesAnInstalledOfferAndReportsItsActivationOncePer10Seconds() throws Exception {
		gameActivity wall = openWall();
		started();
		Intent launch = install("com.offer.b");
		String offer = offer(12, "GameB", "com.offer.b", "http://exp.qumi.com/b.apk", 2);
		wallboard().dispatch("download", offer);
		StartApp.settle();
		assertEquals("该应用已经安装过", ShadowToast.getTextOfLatestToast());
		assertEquals(launch.getComponent(), started().get(0).getComponent());
		assertEquals("javascript:updateState(12, 1)", shadowOf(gameActivity.webView).getLastLoadedUrl());
		// An installed offer is launched, not downloaded, and its first activation report carries
		// active_count=0.
		assertTrue(asked("/api/sdk/wallboard/stat/actived").get(0).contains("&ad_id=12&ad_subject=GameB&active_count=0&"));

		wallboard().dispatch("download", offer);
		StartApp.settle();
		// A second dispatch right away sends no new report.
		assertEquals(1, asked("/api/sdk/wallboard/stat/actived").size());

		// The last report time, kept in qumiactan under ad id + "acttime", is moved 10000 ms back,
		// which allows the next report with active_count=1.
		new PrefsStore(wall, "qumiactan").putLong("12acttime", System.currentTimeMillis() - 10000);
		wallboard().dispatch("download", offer);
		StartApp.settle();
		assertTrue(asked("/api/sdk/wallboard/stat/actived").get(1).contains("&active_count=1&"));
		assertTrue(asked("/api/sdk/wallboard/stat/clicked").isEmpty());
	}

	@Test
	public void anUnfinishedDownloadIsLeftAloneFor50SecondsThenStartedAgain() throws Exception {
		openWall();
		String offer = offer(13, "GameC", "com.offer.c", server.serve("/apps/c.apk", new byte[] {1, 2}), 2);
		// Started 40 s ago, under 50 s: a toast and no request. The rerun at 51 s fetches again
		// and replaces the empty file with the 2 served bytes.
		partial("GameC", 40000);
		wallboard().dispatch("download", offer);
		StartApp.settle();
		assertEquals("该应用已经在下载中，不需重复下载", ShadowToast.getTextOfLatestToast());
		assertTrue(asked("/apps/c.apk").isEmpty());

		partial("GameC", 51000);
		wallboard().dispatch("download", offer);
		StartApp.settle();
		assertEquals(1, asked("/apps/c.apk").size());
		assertEquals(2, apk("GameC").length());
	}

	@Test
	public void aFinishedDownloadOpensTheInstaller() throws Exception {
		gameActivity wall = openWall();
		started();
		partial("GameD", 60000);
		// A finish time under appName + "dFinishTime" marks the download done, so the installer
		// opens without network use.
		new PrefsStore(wall, "qumiAppStats").putLong("GameDdFinishTime", System.currentTimeMillis());
		wallboard().dispatch("download", offer(14, "GameD", "com.offer.d", "http://exp.qumi.com/d.apk", 2));
		StartApp.settle();
		List<Intent> intents = started();
		assertEquals("application/vnd.android.package-archive", intents.get(0).getType());
		assertTrue(intents.get(0).getDataString().endsWith("/qumi/GameD.apk"));
		assertEquals(1, server.requests().size()); // the connect call alone: no download, no report
	}

	@Test
	public void checkstateTellsEachOfferState() throws Exception {
		gameActivity wall = openWall();
		install("com.offer.e");
		partial("GameG", 10000);
		partial("GameH", 60000);
		partial("GameI", 70000);
		new PrefsStore(wall, "qumiAppStats").putLong("GameIdFinishTime", System.currentTimeMillis());
		JSONObject offers = new JSONObject();
		String[][] cases = {{"21", "GameE", "com.offer.e"}, {"22", "GameF", "com.offer.f"},
				{"23", "GameG", "com.offer.g"}, {"24", "GameH", "com.offer.h"}, {"25", "GameI", "com.offer.i"}};
		for (String[] c : cases) {
			offers.put("k" + c[0], new JSONObject().put("ad_id", c[0]).put("app_name", c[1]).put("package_name", c[2]));
		}
		// The reply is keyed by each offer's ad_id, not by the outer "k" keys sent in.
		JSONObject states = new JSONObject(wallboard().dispatch("checkstate", offers.toString()));
		assertEquals("1", states.getJSONObject("21").getString("state"));
		assertEquals("0", states.getJSONObject("22").getString("state"));
		assertEquals("3", states.getJSONObject("23").getString("state"));
		assertEquals("0", states.getJSONObject("24").getString("state"));
		assertEquals("2", states.getJSONObject("25").getString("state"));
	}

	@Test
	public void backPageLeavesTheListAndReturnsFromAnOffer() {
		gameActivity wall = openWall();
		shadowOf(gameActivity.webView).setCanGoBack(true);
		// At the detail level it goes back in the web view and sets currentPage to 1; at the list
		// level it finishes the wall.
		wallboard().dispatch("backPage", "{\"page_level\":\"detail\"}");
		assertEquals(1, shadowOf(gameActivity.webView).getGoBackInvocations());
		assertEquals(1, wall.currentPage);
		assertFalse(wall.isFinishing());
		wallboard().dispatch("backPage", "{\"page_level\":\"list\"}");
		assertTrue(wall.isFinishing());
	}

	@Test
	public void backPage1ClosesTheWall() {
		gameActivity wall = openWall();
		// backPage1 closes the wall, with an empty object as its argument.
		wallboard().dispatch("backPage1", "{}");
		assertTrue(wall.isFinishing());
	}
}
