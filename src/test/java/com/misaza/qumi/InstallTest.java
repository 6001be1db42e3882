package com.misaza.qumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import offerwall.StartApp;

import org.junit.Test;

public class InstallTest extends AppTestBase {

	static void assertCancelled(Timer timer) {
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 1000));
	}

	static void running(gameActivity wall, Intent launch) {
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
		check.run();
		assertTrue(asked("/api/sdk/wallboard/stat/installed").isEmpty());

		install("com.offer.j");
		check.run();
		check.run();
		assertEquals(1, asked("/api/sdk/wallboard/stat/installed").size());
		assertTrue(asked("/api/sdk/wallboard/stat/installed").get(0).contains("&ad_id=31&ad_subject=com.offer.j&"));
		assertEquals("javascript:updateState(31, 1)", shadowOf(gameActivity.webView).getLastLoadedUrl());
		assertEquals(30, QuMiOfConnect.getQumiConnectInstance().showpoints());
		assertCancelled(timer);
	}

	@Test
	public void apkInstallCheckerReportsTheInstallOnceAndAwardsItsPoints() throws Exception {
		gameActivity wall = openWall();
		server.setReward("32", 20);
		Timer timer = new Timer();
		TimerTask check = new ApkInstallChecker(wall, "com.offer.k", "32", 3, timer);
		install("com.offer.k");
		check.run();
		check.run();
		assertEquals(1, asked("/api/sdk/wallboard/stat/installed").size());
		assertEquals(20, QuMiOfConnect.getQumiConnectInstance().showpoints());
		assertCancelled(timer);
	}

	@Test
	public void anInstalledOfferThatRunsIsReportedActivated() throws Exception {
		gameActivity wall = openWall();
		started();
		server.setReward("33", 40);
		new PrefsStore(wall, "qumiads").putString("com.offer.l", offer(33, "GameL", "com.offer.l", "", 1));
		Intent launch = install("com.offer.l");
		running(wall, launch);

		wall.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.offer.l")));
		StartApp.settle();
		assertEquals(launch.getComponent(), started().get(0).getComponent());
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
		assertNotNull(wall.timer);
		assertTrue(asked("/api/sdk/wallboard/stat/actived").isEmpty());

		running(wall, launch);
		new ActivationCheckTask(new PackageReceiverTest(wall), "com.offer.m", "34", 2, "GameM").run();
		StartApp.settle();
		assertTrue(asked("/api/sdk/wallboard/stat/actived").get(0).contains("&ad_id=34&ad_subject=GameM&actived_count=0"));
		assertCancelled(wall.timer);
	}
}
