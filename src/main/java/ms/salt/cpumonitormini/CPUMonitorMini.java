/*
 * Builds the control screen in code and drives the monitor service from it. onCreate lays out a
 * start/stop button, an interval label and seek bar, an automatic-startup checkbox and help text,
 * restores the saved interval and checkbox state, then starts and binds the service. The button,
 * label and seek bar stay disabled until the binding connects, and at that point the current
 * interval is pushed to the service. User changes are committed to the default shared preferences
 * under mnInterval, mbAutomaticStartup and mbStarted, which the service and boot receiver read
 * back, and a new interval is also sent through the binder while it is connected.
 */
package ms.salt.cpumonitormini;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.admob.android.ads.AdView;

public class CPUMonitorMini extends Activity {
	Button mButton;
	SeekBar mSeekBar;
	TextView mTextViewCPUUsage;
	TextView mTextViewInterval;
	/**
	 * Seek bar positions 0..INTERVAL_COUNT map to INTERVAL_START + INTERVAL_UNIT * position
	 * milliseconds, i.e. 500 to 3000 ms; the default 1500 ms is position (1500 - 500) / 250 = 4.
	 */
	static final int DEFAULT_INTERVAL = 1500;
	static final int INTERVAL_COUNT = 10;
	static final int INTERVAL_START = 500;
	static final int INTERVAL_UNIT = 250;

	/**
	 * Last interval chosen or restored; handed to the service when the binding connects.
	 */
	private int mnInterval = DEFAULT_INTERVAL;
	
	private ICPUMonitorMiniService mICPUMonitorMiniService = null;
	/**
	 * True from bindService until unbindService, so unbinding happens once even if both the Stop
	 * button and onDestroy reach it.
	 */
	private boolean mbBound = false;
	
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected( ComponentName className, IBinder boundService ) {
        	// Yields the Stub itself when the service runs in this process, otherwise a Proxy.
        	mICPUMonitorMiniService = ICPUMonitorMiniService.Stub.asInterface(boundService);
			try {
				if (mICPUMonitorMiniService != null) {
					mICPUMonitorMiniService.setInterval(mnInterval);
				}
			} catch (RemoteException e) {
			}
        	// Controls are enabled only once a service reference exists.
        	if (mSeekBar != null) {
        		mSeekBar.setEnabled(true);
        		mTextViewInterval.setEnabled(true);
        		mButton.setEnabled(true);
        	}
        }
        public void onServiceDisconnected( ComponentName className ) {
        	// Only the reference is cleared; mbBound stays true, so unbindService still releases
        	// the binding later.
        	mICPUMonitorMiniService = null;
        }
    };
	
	/**
	 * Example: 1750 shows "Update interval : 1750 [msec]".
	 */
	private void updateTextViewInterval(int nInterval) {
		StringBuilder sb = new StringBuilder();
		sb.append("Update interval : ");
		sb.append(nInterval);
		sb.append(" [msec]");
		mTextViewInterval.setText(sb.toString());
	}

	/**
	 * mbStarted is committed before starting, so the service's onCreate sees the running state,
	 * including when its alarm restarts it.
	 */
	private void startService() {
		// Store start state
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("mbStarted", true);
		e.commit();
		
		// Start service
		Intent intent = new Intent(getApplicationContext(), CPUMonitorMiniService.class);
        // Started as well as bound, so the service keeps running after the activity unbinds in
        // onDestroy.
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        mbBound = true;
		
		// The button label doubles as the running state that the click handler reads.
		mButton.setText("Stop");
	}
	
	/**
	 * Unbinds while bound, also before the service connects or after onServiceDisconnected cleared
	 * the reference. The button stays enabled and shows "Start" so the service can be started
	 * again.
	 */
	private void unbindService() {
		if (mbBound) {
			CPUMonitorMini.this.unbindService(mServiceConnection);
			mbBound = false;
			mICPUMonitorMiniService = null;
			if (mSeekBar != null) {
				mSeekBar.setEnabled(false);
			}
			if (mTextViewInterval != null) {
				mTextViewInterval.setEnabled(false);
			}
			if (mButton != null) {
				mButton.setText("Start");
			}
		}
	}
	
	/**
	 * Reverses startService: records mbStarted false so a later restart of the service, such as by
	 * its repeating alarm, stops itself at once, then stops the service and unbinds.
	 */
	private void stopService() {
		// Store stop state
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("mbStarted", false);
		e.commit();

		// Stop service
		Intent intent = new Intent(getApplicationContext(), CPUMonitorMiniService.class);
		// The one-argument Context method, not this class's no-argument stopService.
		stopService(intent);

		unbindService();
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	ScrollView sv = new ScrollView(this);
    	setContentView(sv);
        
        LinearLayout llTop = new LinearLayout(this);
        llTop.setOrientation(LinearLayout.VERTICAL);
        sv.addView(llTop);
        
        mTextViewCPUUsage = new TextView(this);
        llTop.addView(mTextViewCPUUsage);
        
        // Make start button
        mButton = new Button(this);
        mButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 5f));
        // Labelled "Stop" because onCreate ends by starting the service; disabled until the
        // binding connects.
        mButton.setText("Stop");
		mButton.setEnabled(false);
        mButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (CPUMonitorMini.this) {
					// The label, not a field, picks the action: "Stop" means the service is
					// running.
					if (mButton.getText().equals("Stop")) {
						stopService();
					} else {
						startService();
					}
				}
			}
		});
        
        // Layout
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // One margin set is shared by the button, the interval label and the checkbox.
        lp.setMargins(32, 24, 32, 0);
        llTop.addView(mButton, lp);

        mTextViewInterval = new TextView(this);
        mTextViewInterval.setGravity(Gravity.CENTER);
        mTextViewInterval.setEnabled(false);
        // Layout
        llTop.addView(mTextViewInterval, lp);

        // Make seek bar
        mSeekBar = new SeekBar(this);
        mSeekBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 5f));
        mSeekBar.setEnabled(false);
        // Gives INTERVAL_COUNT + 1 = 11 positions.
        mSeekBar.setMax(INTERVAL_COUNT);
        mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example: progress 3 gives 500 + 250 * 3 = 1250 ms.
				int n = INTERVAL_START + INTERVAL_UNIT * progress;
				mnInterval = n;
				updateTextViewInterval(n);
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor e = sp.edit();
				e.putInt("mnInterval", n);
				// Committed so the service's onCreate picks up the value after a restart.
				e.commit();
				try {
					// Null before the binding connects and after unbinding; then the value is only
					// saved.
					if (mICPUMonitorMiniService != null) {
						mICPUMonitorMiniService.setInterval(mnInterval);
					}
				} catch (RemoteException e1) {
				}
			}
		});

        LinearLayout.LayoutParams lpNoSpace = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lpNoSpace.setMargins(32, 0, 32, 0);
        // Layout
        llTop.addView(mSeekBar, lpNoSpace);

        CheckBox checkBox = new CheckBox(this);
    	checkBox.setText("Automatic startup after boot");
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor e = sp.edit();
				// Read by BootCompletedReceiver on the next broadcast.
				e.putBoolean("mbAutomaticStartup", isChecked);
				e.commit();
			}
		});

        llTop.addView(checkBox, lp);

        TextView tvHelp = new TextView(this);
        tvHelp.setText("\nCPUMonitorMini shows the CPU usage in status bar.\n");
        tvHelp.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        llTop.addView(tvHelp);
    	
    	// AdMob
        if (!Const.ENABLE_LOG) {
        	AdView adView = new AdView(this);
        	adView.setVisibility(View.VISIBLE);
        	adView.requestFreshAd();
            adView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            llTop.addView(adView);
        }

        TextView tvCPUMonitorMicro = new TextView(this);
        tvCPUMonitorMicro.setText(Html.fromHtml("<br>Please try <a href=\"market://search?q=pname:ms.salt.cpumonitormicro\"><b>CPUMonitorMicro</b></a> to have more detailed and more graphical graph.\n\n"));
        // LinkMovementMethod makes the link in the HTML text clickable.
        tvCPUMonitorMicro.setMovementMethod(LinkMovementMethod.getInstance());
        tvCPUMonitorMicro.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        llTop.addView(tvCPUMonitorMicro);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int nInterval = sp.getInt("mnInterval", DEFAULT_INTERVAL);
        boolean bAutomaticStartup = sp.getBoolean("mbAutomaticStartup", false);
        
        int n;
    	mnInterval = nInterval;
		updateTextViewInterval(nInterval);
        // Reverse of the seek bar formula, clamped to 0..INTERVAL_COUNT; a stored 1600 gives 1100
        // / 250 = 4 by integer division, a stored 100 gives -400 / 250 = -1, clamped to 0. If the
        // position changes, setProgress fires onProgressChanged, which stores the snapped value,
        // so 1600 becomes 1500.
        n = (nInterval - INTERVAL_START) / INTERVAL_UNIT;
        if (n < 0) {
        	n = 0;
        }
        if (n > INTERVAL_COUNT) {
        	n = INTERVAL_COUNT;
        }
		mSeekBar.setProgress(n);
		
		checkBox.setChecked(bAutomaticStartup);
		
        // Each launch of the screen starts the service and sets mbStarted true, even after an
        // earlier Stop.
        startService();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only unbinds; the started service keeps running.
		unbindService();
	}
}
