/*
 * Starts the monitor service when a broadcast arrives, but only if the saved mbAutomaticStartup
 * preference is true; it defaults to false, so nothing starts until the activity's checkbox sets
 * it.
 */
package ms.salt.cpumonitormini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean bAutomaticStartup = sp.getBoolean("mbAutomaticStartup", false);

		if (bAutomaticStartup) {
			Intent i = new Intent(context, CPUMonitorMiniService.class);
			context.startService(i);
		}
	}
}
