/*
 * Keeps the keyguard off only briefly while this blank, untitled activity shows, then puts it back
 * and closes the activity. onCreate disables the keyguard, listens for the screen turning on, and
 * builds a Handler that runs disable or re-enable requests on the main thread. Its one-space
 * TextView schedules a re-enable 3000 ms after each draw. The SCREEN_ON broadcast, loss of focus,
 * onStop and that delayed message all go through doReenableKeyguard, which undoes everything and
 * finishes the activity.
 */
package com.rennelin.paranoid_android.lost;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

/**
 * LockScreenUpdater is a hidden empty activity that opens to disable the
 * keyguard, and closes as soon as the keyguard is re-enabled. This "empty"
 * activity should be invisible to the user.
 */
public class LockScreenUpdater extends Activity {
    private static final String TAG = "Info.LockScreenUpdater";
    private static final boolean DEBUG = false;

    protected static final int MSG_DISABLE_KEYGUARD = 1;
    protected static final int MSG_REENABLE_KEYGUARD = 2;

    private KeyguardManager mKeyguardManager;
    private KeyguardManager.KeyguardLock mKeyguardLock;
    private BroadcastReceiver mReceiver;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        // The keyguard is disabled before the receiver and Handler exist, so this call must stay
        // direct rather than going through disableKeyguard.
        doDisableKeyguard();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mReceiver = new ScreenOnReceiver();
        registerReceiver(mReceiver, filter);

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_DISABLE_KEYGUARD:
                        doDisableKeyguard();
                        break;

                    case MSG_REENABLE_KEYGUARD:
                        doReenableKeyguard();
                        break;
                }
            }
        };

        // This must come before setContentView, or the window may reject the no-title request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView tv = new TextView(this) {
            @Override
            public void draw(Canvas canvas) {
                super.draw(canvas);
                // Every redraw queues another delayed message, but only the first re-enable finds
                // state to undo.
                reenableKeyguardDelayed();
            }
        };

        tv.setText(" ");
        setContentView(tv);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // If the user presses the back button, or any other event causes the
        // activity to lose focus, re-enable the keyguard.
        if (!hasFocus) {
            doReenableKeyguard();
        }
    }

    @Override
    protected void onStop() {
        doReenableKeyguard();
        super.onStop();
    }

    /**
     * Depends on mHandler, which exists only once onCreate has run.
     */
    protected void disableKeyguard() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DISABLE_KEYGUARD));
    }

    protected void doDisableKeyguard() {
        // The null check stops a repeated call from creating and disabling a second lock that
        // would never be re-enabled.
        if (mKeyguardLock == null) {
            mKeyguardLock = mKeyguardManager.newKeyguardLock(TAG);
            mKeyguardLock.disableKeyguard();
        }
    }

    /**
     * Sends a message to re-enable the keyguard in 3 seconds.
     */
    protected void reenableKeyguardDelayed() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_REENABLE_KEYGUARD), 3000);
    }

    protected void doReenableKeyguard() {
        // Clearing each field after undoing it lets every trigger call this method repeatedly with
        // each step done once.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mKeyguardLock != null) {
            // The field is cleared before reenableKeyguard is called, so a nested or later call
            // skips this block.
            KeyguardManager.KeyguardLock keyguardLock = mKeyguardLock;
            mKeyguardLock = null;
            keyguardLock.reenableKeyguard();
        }

        if (!isFinishing()) {
            finish();
        }
    }

    class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            doReenableKeyguard();
        }
    }
}
