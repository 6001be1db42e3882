// Start: launches the app as Android would, with Robolectric standing in for the device and the
// offer-wall stand-in for its server, then prints what the screen shows.
// Run it with: mvn -q test -Dtest=StartApp
package offerwall;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.melbetor.gamesds4.activity.KKActivity;
import com.misaza.qumi.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Lets the app's background threads end and the work they post to the main thread run, as a device would in time. */
	public static void settle() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		boolean busy;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
					thread.join(1000);
					busy = true;
				}
			}
		} while (busy && System.currentTimeMillis() < deadline);
	}

	@Test
	public void start() throws Exception {
		OfferWallServer server = OfferWallServer.start();
		Robolectric.buildActivity(KKActivity.class).setup();
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(shadowOf(dialog).getTitle());
		System.out.println(shadowOf(dialog).getMessage());
		System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		System.out.println("connected: " + SdkConfig.connected);
		System.out.println("the server saw: " + server.requests());
		server.stop();
	}
}
