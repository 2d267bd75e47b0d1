/*
 * Runs in the background and shows the current CPU usage as an ongoing status-bar notification.
 * onCreate reads the saved interval and mbStarted flag; if monitoring was stopped it cancels its
 * restart alarm and stops itself, otherwise it starts a CpuUsageThread and schedules a repeating
 * three-minute alarm that sends a start request to this service. The thread posts a sampling task
 * to the main-thread Handler once per interval, and each task calls the native getCpuUsage and
 * picks the notification icon from the last four samples. The bound binder only forwards new
 * intervals to the thread.
 */
package ms.salt.cpumonitormini;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class CPUMonitorMiniService extends Service {
	static final boolean DEBUG_MODE = false;

	static {
		// Loads the native library that provides getCpuUsage; it runs when the class loads, before
		// any call.
		System.loadLibrary("cpumonitormini");
	}
	
	static final int DEFAULT_INTERVAL = 1500;

	private NotificationManager mNotificationManager;
	final Handler mHandler = new Handler();

	CpuUsageThread mCpuUsageThread = null;

	class CpuUsageThread extends Thread {
		private boolean mbAbort = false;
		/**
		 * The last four samples, oldest first, all 0 at start.
		 */
		private int[] mnCpuUsage = new int[4];
		/**
		 * Flips on every update, alternating between two text forms.
		 */
		private boolean mbIndicator;
		private int mnInterval = DEFAULT_INTERVAL;

		public void abort() {
			mbAbort = true;
		}

		public void setInterval(int nInterval) {
			mnInterval = nInterval;
		}
		
		@Override
		public void run() {
			while (!mbAbort) {
				// The sampling and notification run on the thread that created mHandler, the
				// service's main thread, while this thread only posts and sleeps.
				mHandler.post(new Runnable() {
					public void run() {
						int nCpuUsage = getCpuUsage();
						
						mnCpuUsage[0] = mnCpuUsage[1];
						mnCpuUsage[1] = mnCpuUsage[2];
						mnCpuUsage[2] = mnCpuUsage[3];
						mnCpuUsage[3] = nCpuUsage;
						int nIconNum = R.drawable.icon0000;
						// Each sample is bucketed by / 20 into 0..5 (100% gives 5), and the four
						// buckets form a base-6 number added to icon0000, so the icon ids are
						// treated as 6^4 = 1296 consecutive values; samples 10, 30, 50, 100 give
						// ((0 * 6 + 1) * 6 + 2) * 6 + 5 = 53.
						nIconNum += (((mnCpuUsage[0] / 20) * 6 + mnCpuUsage[1] / 20) * 6 + mnCpuUsage[2] / 20) * 6
								+ mnCpuUsage[3] / 20;
						
						Notification notification = new Notification(nIconNum, null, System.currentTimeMillis());

						PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), CPUMonitorMini.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
						StringBuilder sb = new StringBuilder();
						mbIndicator = !mbIndicator;
						if (mbIndicator) {
							// Single-digit values get extra spaces before the number.
							if (nCpuUsage < 10) {
								sb.append("CPU Usage :   ");
							} else {
								sb.append("CPU Usage : ");
							}
						} else {
							if (nCpuUsage < 10) {
								sb.append("CPU Usage     ");
							} else {
								sb.append("CPU Usage   ");
							}
						}
						sb.append(Integer.toString(nCpuUsage));
						sb.append("%");
						notification.setLatestEventInfo(getApplicationContext(), "CPUMonitorMini", sb.toString(), contentIntent);

						// Ongoing notification; removed when the service is destroyed.
						notification.flags = Notification.FLAG_ONGOING_EVENT;

						// Skips a task that was queued before abort, so it does not re-show the
						// notification that onDestroy cancelled.
						if (!mbAbort) {
							try {
								// The fixed app_name id makes each update replace the same
								// notification.
								mNotificationManager.notify(R.string.app_name, notification);
							} catch (Exception e) {
							}
						}
					}
				});
				try {
					// The interval is read again on each pass, so a new setInterval takes effect
					// after the current sleep.
					sleep(mnInterval);
				} catch (InterruptedException e) {
				}
				if (mbAbort) {
					break;
				}
			}
		}
	}

	// IBinder(AIDL) ///////////////////////////////////////////////////////////////////////////// {
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// Local service interface
	private final ICPUMonitorMiniService.Stub mBinder = new ICPUMonitorMiniService.Stub() {
		public void setInterval(int nInterval) throws RemoteException {
			// The thread is null when onCreate took the stop branch; then the call is ignored.
			if (mCpuUsageThread != null) {
				mCpuUsageThread.setInterval(nInterval);
			}
		}
	};
	// } local service interface //

	// Service //
	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Read saved parameters
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int nInterval = sp.getInt("mnInterval", DEFAULT_INTERVAL);
		// Defaults to true, so a first run with no saved state keeps monitoring.
		boolean bStarted = sp.getBoolean("mbStarted", true);

		// Stop myself if not started
		if (!bStarted) {
			// Built the same way as the alarm intent below (same request code and intent), so
			// cancel removes that repeating alarm.
			PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), CPUMonitorMiniService.class), 0);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			stopSelf();
		} else {
			// Create thread instance if null
			if (mCpuUsageThread == null) {
				mCpuUsageThread = new CpuUsageThread();
			}

			// Set parameters
			mCpuUsageThread.setInterval(nInterval);

			// Start thread
			mCpuUsageThread.start();

			if (!DEBUG_MODE) {
				// Send delayed alarm to restart
				PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, new Intent(getApplicationContext(), CPUMonitorMiniService.class), 0);
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				final long MINUTES3 = 1000 * 60 * 3;
				long lFirstTime = SystemClock.elapsedRealtime() + MINUTES3;
				// ELAPSED_REALTIME does not wake the device; each firing starts the service,
				// creating it again if it is gone, so onCreate re-checks mbStarted.
				am.setRepeating(AlarmManager.ELAPSED_REALTIME, lFirstTime, MINUTES3, pi);
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCpuUsageThread != null) {
			// The thread exits after its current sleep.
			mCpuUsageThread.abort();
		}
		// Removes the ongoing notification.
		mNotificationManager.cancelAll();
	}
	
	// native
	public native int getCpuUsage();
}
