/*
 * Tests KKActivity, the game screen. It runs fullscreen with a LinearLayout, calls
 * /api/sdk/connect at launch and shows a dialog with the current points and a button that opens
 * gameActivity with the connect parameters. The back key on that dialog, or any key on the game,
 * closes it. The points tests check that QuMiOfConnect's total adds awards, subtracts spends
 * without going below zero, and carries over to the dialog after a relaunch.
 */
package com.misaza.qumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class KKActivityTest extends AppTestBase {

	@Test
	public void startConnectsAndShowsThePointsDialogThatBackCloses() {
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0) instanceof LinearLayout);
		assertTrue(asked("/api/sdk/connect").get(0).contains("app_code=YOUR_QUMI_APP_ID&"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前金币是：0", shadowOf(dialog).getTitle().toString());
		assertEquals("首次运行需69金币激活游戏《KK游戏》永久免费", shadowOf(dialog).getMessage().toString());
		assertEquals("免费获取金币", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		// Back on the dialog both dismisses it and finishes the game activity.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		assertTrue(app.isFinishing());
	}

	@Test
	public void anyKeyClosesTheGame() {
		app.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(app.isFinishing());
	}

	@Test
	public void theButtonOpensTheOfferWall() {
		gameActivity wall = openWall();
		Intent intent = wall.getIntent();
		assertEquals(gameActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("URL_PARAMS").startsWith("app_code=YOUR_QUMI_APP_ID&"));
	}

	@Test
	public void pointsAddUpAndLast() throws Exception {
		QuMiOfConnect qumi = QuMiOfConnect.getQumiConnectInstance();
		// Trace: 0 + 10 = 10, then 10 - 3 = 7, and the nullable overload of showpoints reads the
		// same 7.
		assertEquals(10, qumi.awardPoints(10));
		assertEquals(7, qumi.spendPoints(3));
		assertEquals(7, qumi.showpoints(null));
		// The activity's callback adds to the same instance: 7 + 60 = 67.
		app.earnedQuMiPoints(60);
		assertEquals(67, qumi.showpoints());

		launch();
		assertEquals("当前金币是：67", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void spendingMoreThanTheTotalLeavesZero() {
		QuMiOfConnect qumi = QuMiOfConnect.getQumiConnectInstance();
		qumi.awardPoints(5);
		// 5 - 8 is clamped to 0, not a negative total.
		assertEquals(0, qumi.spendPoints(8));
		assertEquals(0, qumi.showpoints());
	}
}
