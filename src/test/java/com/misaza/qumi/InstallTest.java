/*
 * Tests the checks that follow an offer download. InstallCheckTask and ApkInstallChecker, run on a
 * thread as their Timer would, must keep retrying while the server is down, then report the
 * installed package to stat/installed exactly once, credit the points the server returns and
 * cancel their Timer. A package-added broadcast must launch an offer that is running and report it
 * activated, or keep a timer checking with ActivationCheckTask until it runs. Web view updates are
 * expected to be posted to the main looper, which the tests idle or settle before asserting.
 */
package com.misaza.qumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import offerwall.OfferWallServer;
import offerwall.StartApp;

import org.junit.Test;

public class InstallTest extends AppTestBase {

	/**
	 * Timer.schedule throws IllegalStateException once the timer is cancelled, which is how
	 * cancellation is detected; the test task is set 60 seconds away so it never runs in a test.
	 */
	static boolean cancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 60000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/** Runs a check as its timer does, on a thread of its own, and waits for it. */
	static void runOnTimerThread(TimerTask check) throws InterruptedException {
		// A plain thread keeps the check off the main looper, so any web view work it posts stays
		// queued until the test runs the looper.
		Thread timer = new Thread(check);
		timer.start();
		timer.join();
	}

	/** Restarts the server, runs the check twice and expects one install report, its points and the timer stopped. */
	void isReportedOnceWhenTheServerIsBack(TimerTask check, Timer timer, String adId, String packageName, int points)
			throws Exception {
		// The new server takes a new port and resets the proxy properties, and the stopped
		// server's requests are not counted, so the count below covers only calls made after the
		// restart.
		server = OfferWallServer.start();
		server.setReward(adId, points);
		runOnTimerThread(check);
		// The second run must neither report again nor add points.
		runOnTimerThread(check);
		assertEquals(1, asked("/api/sdk/wallboard/stat/installed").size());
		assertTrue(asked("/api/sdk/wallboard/stat/installed").get(0).contains("&ad_id=" + adId + "&ad_subject=" + packageName + "&"));
		assertEquals(points, QuMiOfConnect.getQumiConnectInstance().showpoints());
		assertTrue(cancelled(timer));
	}

	static void running(gameActivity wall, Intent launch) {
		// Makes the launch intent the base intent of the only recent task; the activation tests
		// use this to make the offer count as running.
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = launch;
		shadowOf((ActivityManager) wall.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(List.of(task));
	}

	@Test
	public void installCheckReportsTheInstallOnceAndAwardsItsPoints() throws Exception {
		gameActivity wall = openWall();
		server.setReward("31", 30);
		Timer timer = new Timer();
		TimerTask check = new InstallCheckTask(wall, "com.offer.j", "31", 3, timer);
		// Before the package is installed, a run sends no report.
		check.run();
		assertTrue(asked("/api/sdk/wallboard/stat/installed").isEmpty());

		install("com.offer.j");
		String page = shadowOf(gameActivity.webView).getLastLoadedUrl();
		server.stop(); // the report gets no answer: the check goes on
		runOnTimerThread(check);
		assertEquals(page, shadowOf(gameActivity.webView).getLastLoadedUrl()); // the web view is left to the main thread
		shadowOf(Looper.getMainLooper()).idle();
		// State 1 is what the wall shows for an installed offer.
		assertEquals("javascript:updateState(31, 1)", shadowOf(gameActivity.webView).getLastLoadedUrl());
		assertFalse(cancelled(timer));

		isReportedOnceWhenTheServerIsBack(check, timer, "31", "com.offer.j", 30);
	}

	@Test
	public void apkInstallCheckerReportsTheInstallOnceAndAwardsItsPoints() throws Exception {
		gameActivity wall = openWall();
		Timer timer = new Timer();
		TimerTask check = new ApkInstallChecker(wall, "com.offer.k", "32", 3, timer);
		install("com.offer.k");
		// The checker must still report and award points when no web view exists.
		gameActivity.webView = null; // the wall has been closed
		server.stop();
		runOnTimerThread(check);
		assertFalse(cancelled(timer));

		// The server returns 20 points for ad 32.
		isReportedOnceWhenTheServerIsBack(check, timer, "32", "com.offer.k", 20);
	}

	@Test
	public void anInstalledOfferThatRunsIsReportedActivated() throws Exception {
		gameActivity wall = openWall();
		// Drains the intent that opened the wall, so get(0) below is the offer's launch.
		started();
		server.setReward("33", 40);
		// The receiver finds the offer by package name in the qumiads prefs, where the download
		// flow stores it.
		new PrefsStore(wall, "qumiads").putString("com.offer.l", offer(33, "GameL", "com.offer.l", "", 1));
		Intent launch = install("com.offer.l");
		running(wall, launch);

		wall.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.offer.l")));
		StartApp.settle();
		assertEquals(launch.getComponent(), started().get(0).getComponent());
		// A running offer is launched and reported with active_count=0, and the server's 40 points
		// are credited.
		assertTrue(asked("/api/sdk/wallboard/stat/actived").get(0).contains("&ad_id=33&ad_subject=GameL&active_count=0"));
		assertEquals(40, QuMiOfConnect.getQumiConnectInstance().showpoints());
	}

	@Test
	public void anInstalledOfferThatDoesNotRunYetIsCheckedUntilItRuns() throws Exception {
		gameActivity wall = openWall();
		new PrefsStore(wall, "qumiads").putString("com.offer.m", offer(34, "GameM", "com.offer.m", "", 1));
		Intent launch = install("com.offer.m");
		wall.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.offer.m")));
		StartApp.settle();
		// The offer is not running yet, so a timer is started instead of a report.
		assertNotNull(wall.timer);
		assertTrue(asked("/api/sdk/wallboard/stat/actived").isEmpty());

		running(wall, launch);
		runOnTimerThread(new ActivationCheckTask(new PackageReceiverTest(wall), "com.offer.m", "34", 2, "GameM"));
		assertFalse(shadowOf(gameActivity.webView).getLastLoadedUrl().contains("updateState")); // left to the main thread
		StartApp.settle();
		assertEquals("javascript:updateState(34, 1)", shadowOf(gameActivity.webView).getLastLoadedUrl());
		// This path reports the count under the parameter actived_count.
		assertTrue(asked("/api/sdk/wallboard/stat/actived").get(0).contains("&ad_id=34&ad_subject=GameM&actived_count=0"));
		// Once the activation is reported, the wall's timer is cancelled.
		assertTrue(cancelled(wall.timer));
	}
}
