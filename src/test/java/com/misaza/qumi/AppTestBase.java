/*
 * Shared Robolectric fixture for the app's tests. Before each test it starts a new
 * OfferWallServer, clears the static update flag, launches KKActivity and lets its background work
 * finish; after each test it stops the server. Subclasses reach the wall through openWall, which
 * clicks the points dialog and builds gameActivity from the intent that click started. They then
 * read results through started (intents started so far), asked (requests for one path) and
 * wallboard (the web view's JavaScript interface). offer, apk and install build the inputs and
 * expected paths those tests use.
 */
package com.misaza.qumi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.melbetor.gamesds4.activity.KKActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import offerwall.OfferWallServer;
import offerwall.StartApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the offer-wall stand-in and launches the game, as the app starts on a device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	OfferWallServer server;
	KKActivity app;

	@Before
	public void launchGame() throws Exception {
		server = OfferWallServer.start();
		QuMiOfConnectCore.updateAvailable = false; // static fields outlive a test
		launch();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	void launch() throws InterruptedException {
		app = Robolectric.buildActivity(KKActivity.class).setup().get();
		// Waits for the app's background threads, such as the connect call, and runs the work they
		// post to the main looper, so the points dialog exists before a test reads it.
		StartApp.settle();
	}

	/** Presses the points dialog's button and opens the screen that it starts. */
	gameActivity openWall() {
		// The latest dialog must be the points dialog; if a later dialog was shown, this clicks
		// that one instead.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// get(0) takes the oldest queued intent, so any activity started before this click and not
		// yet drained would be built here instead of the wall.
		return Robolectric.buildActivity(gameActivity.class, started().get(0)).setup().get();
	}

	/** The activities started since the last call, oldest first. */
	static List<Intent> started() {
		List<Intent> intents = new ArrayList<>();
		// getNextStartedActivity removes each intent it returns and gives null when the queue is
		// empty, so a second call with nothing new returns an empty list.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			intents.add(i);
		}
		return intents;
	}

	/** The requests the server saw for this path. */
	List<String> asked(String path) {
		List<String> found = new ArrayList<>();
		for (String request : server.requests()) {
			// The server records every request as path plus "?" plus query, so every request for
			// the path matches, even one with no query, while longer paths that only start with it
			// do not.
			if (request.startsWith(path + "?")) {
				found.add(request);
			}
		}
		return found;
	}

	static WallBoardJavaScriptInterfaceNow wallboard() {
		// Throws ClassCastException if the object registered as "wallboard" is of another type,
		// and NullPointerException if none is registered.
		return (WallBoardJavaScriptInterfaceNow) shadowOf(gameActivity.webView).getJavascriptInterface("wallboard");
	}

	/** An offer as the wall page hands it to dispatch("download", ...). */
	static String offer(int adId, String appName, String packageName, String downloadUrl, int pageLevel)
			throws Exception {
		// Fixed values: point 5, an install step worth 3 and one activation step worth 2.
		return new JSONObject().put("download_url", downloadUrl).put("app_name", appName)
				.put("package_name", packageName).put("ad_id", adId).put("point", 5).put("page_level", pageLevel)
				.put("steps_point", new JSONObject().put("install", 3).put("active", new JSONArray().put(2)))
				.toString();
	}

	static File apk(String appName) {
		// Downloads are keyed by app name, not package name, so two offers with one app name share
		// a file.
		return new File(Environment.getExternalStorageDirectory(), "qumi/" + appName + ".apk");
	}

	/** Installs an app with a launcher activity and returns its launch intent. */
	static Intent install(String packageName) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(pm).installPackage(info);
		// getLaunchIntentForPackage finds only an activity with a MAIN action and LAUNCHER
		// category filter, so the package, the activity and the filter are all needed, or it
		// returns null.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
		return pm.getLaunchIntentForPackage(packageName);
	}
}
