/*
 * Shares the application from RuntimeEnvironment and its Robolectric shadows among four helpers.
 * serve registers a real service's binder for the screen to bind. samplerInterval and awaitTick
 * let tests observe that service. checkBox finds the screen's checkbox, which has no field on the
 * activity.
 */
package ms.salt.cpumonitormini;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the monitor service under Robolectric, which creates no services: it
 * creates the real service and hands its binder to the screen's bindService.
 */
final class ServiceHost {
	private ServiceHost() {
	}

	/** Call before the screen's onCreate: Robolectric looks the binder up when bindService is called. */
	static CPUMonitorMiniService serve() {
		Application app = RuntimeEnvironment.getApplication();
		// create starts the service's own setup before its binder is handed out.
		CPUMonitorMiniService service = Robolectric.buildService(CPUMonitorMiniService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, CPUMonitorMiniService.class), service.onBind(null));
		return service;
	}

	/** The sleep between the sampler's updates, in ms. */
	static int samplerInterval(CPUMonitorMiniService service) {
		// mCpuUsageThread is read directly, but mnInterval only by reflection, so renaming that
		// field breaks this at run time.
		return ReflectionHelpers.getField(service.mCpuUsageThread, "mnInterval");
	}

	/** Runs the sampler's posted updates until the status-bar notification differs from previous. */
	static Notification awaitTick(Notification previous) throws InterruptedException {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// 200 tries with 25 ms sleeps give the roughly 5 s limit named in the error.
		for (int i = 0; i < 200; i++) {
			// Runs updates that the sampler thread posted to the main looper; without it no
			// notification would be posted.
			shadowOf(Looper.getMainLooper()).idle();
			// The service posts under the id R.string.app_name.
			Notification n = shadowOf(nm).getNotification(R.string.app_name);
			// Compared by reference, so a repost counts only as a different Notification object.
			if (n != null && n != previous) {
				return n;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no status-bar update within 5 s");
	}

	static CheckBox checkBox(CPUMonitorMini activity) {
		// Only the direct children of the button's parent are searched, and the first CheckBox
		// wins; a checkbox nested deeper gives the AssertionError.
		ViewGroup top = (ViewGroup) activity.mButton.getParent();
		for (int i = 0; i < top.getChildCount(); i++) {
			if (top.getChildAt(i) instanceof CheckBox) {
				return (CheckBox) top.getChildAt(i);
			}
		}
		throw new AssertionError("no checkbox on the screen");
	}
}
