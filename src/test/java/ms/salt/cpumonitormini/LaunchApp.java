/*
 * Builds the screen from the launch intent after ServiceHost has served the service, so
 * bindService gets a live binder. Each of five ticks waits for a fresh status-bar notification and
 * prints one line of screen state and one of status-bar state. The service is destroyed at the end
 * so its sampler thread stops.
 */
package ms.salt.cpumonitormini;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app the way Android does, with Robolectric as the host. It launches the
 * manifest's launcher activity, creates the service that the screen starts and binds, lets the
 * monitor run a few intervals and prints the screen and the status bar after each. Run by the
 * README's start command; the name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The package manager takes the launch intent from the manifest's launcher entry; the
		// assert fails fast if it names another activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(CPUMonitorMini.class.getName(), launch.getComponent().getClassName());

		// Must run before the activity is built, because the screen binds in onCreate.
		CPUMonitorMiniService service = ServiceHost.serve();
		CPUMonitorMini screen = Robolectric.buildActivity(CPUMonitorMini.class, launch).setup().get();
		CheckBox checkBox = ServiceHost.checkBox(screen);
		Notification notification = null;
		for (int tick = 1; tick <= 5; tick++) {
			// Passing the last notification makes each tick wait for a newer update, so the five
			// printed states differ.
			notification = ServiceHost.awaitTick(notification);
			System.out.println("tick " + tick + "\n  screen: [" + screen.mButton.getText()
					+ (screen.mButton.isEnabled() ? "] enabled" : "] disabled") + " | "
					+ screen.mTextViewInterval.getText() + " | ["
					+ (checkBox.isChecked() ? "x" : " ") + "] "
					+ checkBox.getText()
					+ "\n  status bar: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
					+ app.getResources().getResourceEntryName(notification.icon));
		}
		// Only the service is destroyed; the activity is left as it is.
		service.onDestroy();
	}
}
