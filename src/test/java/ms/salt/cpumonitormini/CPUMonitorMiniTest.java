/*
 * Tests the main screen against a service served by ServiceHost. Preferences are written before
 * the activity is built, because opening reads them. The tests check the seek bar against the
 * interval, the start/stop button, the checkbox and the binding. The tests fit progress =
 * (interval − 500) / 250, clamped to 0..10: 2000 gives 6, 1000 gives 2 and 9999 gives 10, stored
 * back as 3000. Any service served is destroyed after each test so its sampler thread stops.
 */
package ms.salt.cpumonitormini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CPUMonitorMiniTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Set only by tests that call ServiceHost.serve; null otherwise, so destroyService skips it.
	 */
	private CPUMonitorMiniService service;

	@After
	public void destroyService() {
		if (service != null) {
			service.onDestroy();
		}
	}

	private CPUMonitorMini open() {
		// setup runs the activity through create, start and resume, so binding and preference
		// reads have happened before the checks.
		return Robolectric.buildActivity(CPUMonitorMini.class).setup().get();
	}

	private String startedService() {
		// Removes the intent from Robolectric's queue, so each call sees only starts not yet read.
		Intent intent = shadowApp.getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void openingRestoresSettingsStartsAndConnectsTheService() {
		// Served before the activity is built, because the binder is looked up when the screen
		// calls bindService.
		service = ServiceHost.serve();
		sp.edit().putInt("mnInterval", 2000).putBoolean("mbAutomaticStartup", true)
				.putBoolean("mbStarted", false).commit();
		ActivityController<CPUMonitorMini> controller = Robolectric.buildActivity(CPUMonitorMini.class).setup();
		CPUMonitorMini activity = controller.get();

		assertEquals(6, activity.mSeekBar.getProgress());
		assertEquals("Update interval : 2000 [msec]", activity.mTextViewInterval.getText().toString());
		assertTrue(ServiceHost.checkBox(activity).isChecked());
		// Opening must set mbStarted to true and start the service even though it was stored
		// false.
		assertTrue(sp.getBoolean("mbStarted", false));
		assertEquals(CPUMonitorMiniService.class.getName(), startedService());
		assertEquals("Stop", activity.mButton.getText().toString());
		assertTrue(activity.mButton.isEnabled() && activity.mSeekBar.isEnabled()
				&& activity.mTextViewInterval.isEnabled());
		// The restored interval must reach the sampler thread through the binder.
		assertEquals(2000, ServiceHost.samplerInterval(service));

		controller.destroy();
		// Closing the screen must unbind exactly once without stopping the service.
		assertEquals(1, shadowApp.getUnboundServiceConnections().size());
		assertEquals(null, shadowApp.getNextStoppedService());
	}

	@Test
	public void closingUnbindsAlsoAfterTheServiceDisconnected() {
		service = ServiceHost.serve();
		ActivityController<CPUMonitorMini> controller = Robolectric.buildActivity(CPUMonitorMini.class).setup();
		// Simulates the service dying while bound; closing must still unbind afterwards.
		shadowApp.getBoundServiceConnections().get(0)
				.onServiceDisconnected(new ComponentName(app, CPUMonitorMiniService.class));

		controller.destroy();
		assertEquals(1, shadowApp.getUnboundServiceConnections().size());
	}

	@Test
	public void controlsStayDisabledUntilTheServiceIsConnected() {
		// Makes bindService fail, so no connection ever arrives and the controls must stay
		// disabled.
		shadowApp.declareComponentUnbindable(new ComponentName(app, CPUMonitorMiniService.class));
		CPUMonitorMini activity = open();

		assertFalse(activity.mButton.isEnabled());
		assertFalse(activity.mSeekBar.isEnabled());
		assertFalse(activity.mTextViewInterval.isEnabled());
	}

	@Test
	public void savedIntervalIsClampedToTheSeekBar() {
		sp.edit().putInt("mnInterval", 9999).commit();
		assertEquals(10, open().mSeekBar.getProgress());
		// The clamped progress is written back, so the stored interval becomes 3000.
		assertEquals(3000, sp.getInt("mnInterval", 0));

		sp.edit().putInt("mnInterval", 100).commit();
		// A value below the range clamps to 0.
		assertEquals(0, open().mSeekBar.getProgress());
	}

	@Test
	public void stopAndStartButtonSwitchesTheService() {
		service = ServiceHost.serve();
		CPUMonitorMini activity = open();
		// Drains the start recorded by opening, so the check after the second click sees only the
		// start that the click caused.
		startedService();

		// Stopping writes mbStarted false, stops and unbinds the service and disables the interval
		// controls, while the button stays enabled as "Start".
		activity.mButton.performClick();
		assertFalse(sp.getBoolean("mbStarted", true));
		assertEquals(CPUMonitorMiniService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertEquals(1, shadowApp.getUnboundServiceConnections().size());
		assertEquals("Start", activity.mButton.getText().toString());
		assertTrue(activity.mButton.isEnabled());
		assertFalse(activity.mSeekBar.isEnabled());
		assertFalse(activity.mTextViewInterval.isEnabled());

		activity.mButton.performClick();
		// Runs the bind connection posted to the main looper, so the controls are enabled again
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sp.getBoolean("mbStarted", false));
		assertEquals(CPUMonitorMiniService.class.getName(), startedService());
		assertEquals("Stop", activity.mButton.getText().toString());
		assertTrue(activity.mSeekBar.isEnabled());
	}

	@Test
	public void seekBarSetsTheIntervalEverywhere() {
		service = ServiceHost.serve();
		CPUMonitorMini activity = open();

		// Progress 2 maps to 1000 ms, which must reach the label, the preferences and the service
		// alike.
		activity.mSeekBar.setProgress(2);

		assertEquals("Update interval : 1000 [msec]", activity.mTextViewInterval.getText().toString());
		assertEquals(1000, sp.getInt("mnInterval", 0));
		assertEquals(1000, ServiceHost.samplerInterval(service));
	}

	@Test
	public void checkboxCommitsAutomaticStartup() {
		CheckBox checkBox = ServiceHost.checkBox(open());

		// Each click must commit the new checkbox state to mbAutomaticStartup straight away.
		checkBox.performClick();
		assertTrue(sp.getBoolean("mbAutomaticStartup", false));
		checkBox.performClick();
		assertFalse(sp.getBoolean("mbAutomaticStartup", true));
	}
}
