/*
 * Drives the real monitor service under Robolectric. The first test waits for two status-bar
 * updates with ServiceHost.awaitTick and checks their text, icon, flags, tap target and the
 * repeating alarm, then destroys the service and expects the notification gone. The second checks
 * that a service created with mbStarted false does nothing and stops itself. The third calls the
 * usage sampler directly around a busy loop.
 */
package ms.salt.cpumonitormini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CPUMonitorMiniServiceTest {
	/**
	 * Group 1 is the separator (" :" or two spaces), group 2 optional two-space padding and group
	 * 3 the one-to-three-digit percentage.
	 */
	private static final Pattern TEXT = Pattern.compile("CPU Usage( :|  ) (  )?(\\d{1,3})%");

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the system alarm manager, so the test can read back the alarms the service
	 * scheduled.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void monitorPostsTheCpuUsageToTheStatusBar() throws Exception {
		// A 500 ms interval lets two updates arrive well inside awaitTick's 5 s limit.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("mnInterval", 500).commit();
		ServiceController<CPUMonitorMiniService> controller = Robolectric.buildService(CPUMonitorMiniService.class).create();

		Notification first = ServiceHost.awaitTick(null);
		// Passing the first notification makes awaitTick wait for a newer one, so the two can be
		// compared.
		Notification second = ServiceHost.awaitTick(first);
		assertEquals("CPUMonitorMini", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Consecutive updates must use different separators, so each tick visibly changes the
		// text.
		assertNotEquals(separator(first), separator(second));
		int usage = usage(second);
		assertTrue(usage >= 0 && usage <= 100);
		String icon = app.getResources().getResourceEntryName(second.icon);
		assertTrue(icon, icon.matches("icon\\d{4}"));
		// iconNNNN counts the four samples' base-6 digits in decimal; the last digit is the newest.
		assertEquals(usage / 20, Integer.parseInt(icon.substring(4)) % 6);
		assertTrue((second.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Tapping the notification must open the main screen.
		assertEquals(CPUMonitorMini.class.getName(),
				shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		// The service keeps a repeating elapsed-realtime alarm every 180000 ms (three minutes).
		assertEquals(180000, alarm.getIntervalMs());

		controller.destroy();
		// Runs any work that destroy posted before the notification count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).size());
	}

	/**
	 * The first service is created and destroyed before mbStarted is written, so nothing that
	 * destroy stores can overwrite the false value the second create must see.
	 */
	@Test
	public void stoppedServiceCancelsItsAlarmAndStopsItself() {
		Robolectric.buildService(CPUMonitorMiniService.class).create().destroy();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mbStarted", false).commit();

		CPUMonitorMiniService service = Robolectric.buildService(CPUMonitorMiniService.class).create().get();

		// A stopped service must start no sampler thread, call stopSelf and leave no alarm.
		assertNull(service.mCpuUsageThread);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void samplerMeasuresBusyTimeWithinZeroToHundred() {
		// Built without create, so getCpuUsage is called with no sampler thread running.
		CPUMonitorMiniService service = Robolectric.buildService(CPUMonitorMiniService.class).get();
		// The first call sets the baseline the next call measures against.
		service.getCpuUsage();
		long end = System.currentTimeMillis() + 300;
		long spins = 0;
		while (System.currentTimeMillis() < end) {
			// Counting spins gives the loop a result to report in the failure message.
			spins++;
		}
		// After about 300 ms of busy spinning the usage must be above zero.
		int busy = service.getCpuUsage();
		assertTrue(spins + " spins gave " + busy, busy > 0 && busy <= 100);
		// Calls in quick succession measure almost no elapsed time, yet each must still stay in
		// 0..100.
		for (int i = 0; i < 100; i++) {
			int usage = service.getCpuUsage();
			assertTrue(String.valueOf(usage), usage >= 0 && usage <= 100);
		}
	}

	private static Matcher text(Notification n) {
		Matcher m = TEXT.matcher(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// Fails with the matcher's description when the text has another form, so separator and
		// usage never read groups of a failed match.
		assertTrue(m.toString(), m.matches());
		return m;
	}

	private static String separator(Notification n) {
		return text(n).group(1);
	}

	private static int usage(Notification n) {
		return Integer.parseInt(text(n).group(3));
	}
}
