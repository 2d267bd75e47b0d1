/*
 * Checks that a boot broadcast starts the monitor service only when the automatic-startup
 * preference is set. Each test sends the boot broadcast, runs the main looper so the receiver is
 * called, and reads the next service start that Robolectric recorded.
 */
package ms.salt.cpumonitormini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Intent bootAndNextStartedService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so without this idle the receiver would not
		// have run and no start would be recorded even when ticked.
		shadowOf(Looper.getMainLooper()).idle();
		// Gives null when nothing was started, which the unticked case relies on.
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheMonitorWhenTicked() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mbAutomaticStartup", true).commit();

		assertEquals(CPUMonitorMiniService.class.getName(), bootAndNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootDoesNothingWhenUnticked() {
		// No preference is written here, so the check sees the key as absent.
		assertNull(bootAndNextStartedService());
	}
}
