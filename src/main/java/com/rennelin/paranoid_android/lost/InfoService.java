/*
 * Keeps an owner information message visible in the system's next-alarm text setting
 * (`Settings.System.NEXT_ALARM_FORMATTED`) by writing it after any alarm text the system has put
 * there. The message comes from the default shared preferences under `InfoSetup.MESSAGE_KEY`. The
 * last alarm text seen persists under its own key, so the two can be recombined across service
 * restarts. Each start routes on the intent action, and the handler's messages rewrite the setting
 * and then stop the service. After an alarm change or boot, a settings observer and a screen
 * on/off receiver keep rewriting until the stop timer fires.
 */
package com.rennelin.paranoid_android.lost;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class InfoService extends Service {
    
    private static final String TAG = "Info.Service";
    private static final boolean DEBUG = false;
    
    /**
     * Handler codes: `DISPLAY_MESSAGE` rewrites the setting and stops unless an alarm-change
     * window is open; `STOP_SERVICE` rewrites and stops unconditionally.
     */
    private static final int DISPLAY_MESSAGE = 10;
    private static final int STOP_SERVICE = 20;
    
    /**
     * Milliseconds the service stays alive after an alarm change or boot; each new alarm change
     * restarts this window.
     */
    private static final int ALARM_CHANGING_TIMER = 30000;
    static final String ACTION_ALARM_CHANGED = "android.intent.action.ALARM_CHANGED";
    static final String ACTION_POWER_CONNECTED = "android.intent.action.POWER_CONNECTED";
    static final String ACTION_INFO_MESSAGE_CHANGED = "com.rennelin.paranoid_android.lost.INFO_MESSAGE_CHANGED";
	
	/**
	 * Preference key for the alarm text alone, without the info message appended.
	 */
	private static final String NEXT_ALARM = "nextAlarm";
	
	private String mInfoMessage;
	/**
	 * Reset to false whenever the setting no longer ends with the message; a screen-off start then
	 * launches the lock screen activity once.
	 */
	private boolean mMessageDisplayed = false;
	/**
	 * Set by an alarm change or boot, and cleared only when there is no message, so until the stop
	 * timer fires the service ignores ordinary stop requests.
	 */
	private boolean mAlarmChanging = false;
	private KeyguardManager mKeyguardManager;
	private SharedPreferences mPreferences;
	private ContentObserver mContentObserver;
	private InfoBroadcastReceiver mScreenOnOffReceiver;
	private String mNextAlarm;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setInfoMessage();
            if (msg.what == DISPLAY_MESSAGE) {
                // Inside the alarm-change window the service stays up; the delayed `STOP_SERVICE`
                // ends it.
                if (!mAlarmChanging) {
                    stopSelf();
                }
            } else if (msg.what == STOP_SERVICE) {
                stopSelf();
            }
        }
    };
	
	@Override
	public void onCreate() {
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mInfoMessage = mPreferences.getString(InfoSetup.MESSAGE_KEY, null);
		mNextAlarm = mPreferences.getString(NEXT_ALARM, null);
		mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// A sticky service restarted by the system gets a null intent.
		String action = intent != null ? intent.getAction() : null;
		
		if (mInfoMessage == null) {
		    stopSelf();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
		    if (!mMessageDisplayed) {
		        forceDisplayMessage();
		    }
		} else if (ACTION_ALARM_CHANGED.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			mAlarmChanging = true;
			// The observer doubles as a registration flag, so repeated alarm changes register
			// once, and `onDestroy` unregisters both under the same check.
			if (mContentObserver == null) {
				mContentObserver = new ContentObserver(mHandler) {
					@Override
					public void onChange(boolean selfChange) {
						setInfoMessage();
					}
				};
				// Descendant notifications are on, so any system setting change re-applies the
				// message; the service's own write then finds the message set and only updates the
				// flag, so it does not loop.
				getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mContentObserver);
				
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				mScreenOnOffReceiver = new InfoBroadcastReceiver();
				registerReceiver(mScreenOnOffReceiver, filter);
			}
			enqueueHandlerMessage(DISPLAY_MESSAGE, 0);
			// A nonzero delay replaces the pending stop, so a second alarm change 20 s in pushes
			// the stop to 30 s after that one.
			enqueueHandlerMessage(STOP_SERVICE, ALARM_CHANGING_TIMER);
		} else {
		    if (ACTION_INFO_MESSAGE_CHANGED.equals(action)) {
                mInfoMessage = mPreferences.getString(InfoSetup.MESSAGE_KEY, null);
		    }
	        // With no window open and the message already in place, there is nothing to do.
	        if (mAlarmChanging || !isMessageSet()) {
	            enqueueHandlerMessage(DISPLAY_MESSAGE, 0);
	        } else {
	            stopSelf();
	        }
		}
	}
	
	@Override
	public void onDestroy() {
	    if (mContentObserver != null) {
	        getContentResolver().unregisterContentObserver(mContentObserver);
	        unregisterReceiver(mScreenOnOffReceiver);
	    }
	}
	
	private void setInfoMessage() {
	    // Always force the info message to be displayed, even when we just wanted the Google alarm to be displayed.
	    String message = mInfoMessage;
	    if (message == null) {
	        mMessageDisplayed = true;
	        mAlarmChanging = false;
	    } else if (isMessageSet()) {
	        updateMessageDisplayedFlag();
	    } else {
	        mMessageDisplayed = false;
	        String displayedAlarm = getDisplayedMessage();
	        // A fresh alarm text is one without a newline that differs from the stored one; text
	        // with a newline is taken as earlier combined output and ignored. If the setting is
	        // null while an alarm is stored, both tests pass and the stored alarm is cleared.
	        if ((displayedAlarm == null || displayedAlarm.indexOf('\n') == -1) &&
	                ((mNextAlarm == null && displayedAlarm != null) ||
	                (mNextAlarm != null && !mNextAlarm.equals(displayedAlarm)))) {
				mNextAlarm = displayedAlarm;
	            SharedPreferences.Editor edit = mPreferences.edit();
				edit.putString(NEXT_ALARM, displayedAlarm);
				edit.commit();
			}
	        
			// Example: alarm "Mon 7:00" and message "Owner" are written as "Mon 7:00\n\nOwner";
			// with no alarm, just "Owner".
			if (mNextAlarm != null && mNextAlarm.length() > 0) {
	            message = String.format("%s\n\n%s", mNextAlarm, message);
			}
			Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, message);
			updateMessageDisplayedFlag();
		}
	}
	
	private void forceDisplayMessage() {
	    // Starts new activity (cheesy hack) to ensure the message will be displayed.
	    Intent keyguard_hack = new Intent(this, LockScreenUpdater.class);
	    keyguard_hack.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
	    startActivity(keyguard_hack);
	    mMessageDisplayed = true;
	}
	
	private boolean isScreenLocked() {
	    return mKeyguardManager.inKeyguardRestrictedInputMode();
	}
	
	private String getDisplayedMessage() {
	    return Settings.System.getString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);
	}
	
	/**
	 * Checks by suffix, since the setting may carry an alarm prefix, and resets the displayed flag
	 * as a side effect when the message is missing.
	 */
	private boolean isMessageSet() {
		String message = getDisplayedMessage();
		boolean messageSet;
		if (message != null && message.endsWith(mInfoMessage)) {
	        messageSet = true;
		} else {
		    messageSet = false;
            mMessageDisplayed = false;
		}
		return messageSet;
	}
	
	private void updateMessageDisplayedFlag() {
	    // The message counts as displayed once the screen is found outside the keyguard.
	    if (!mMessageDisplayed && !isScreenLocked()) {
	        mMessageDisplayed = true;
	    }
	}
    
    private void enqueueHandlerMessage(int what, int delay) {
        // Delayed messages replace any pending one of the same code; immediate ones are dropped if
        // one is already queued, so bursts collapse to one rewrite.
        if (delay != 0) {
            mHandler.removeMessages(what);
        } else if (mHandler.hasMessages(what)) {
            return;
        }
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what), delay);
    }

}
