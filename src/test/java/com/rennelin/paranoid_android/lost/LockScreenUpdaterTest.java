/*
 * Checks that LockScreenUpdater turns the keyguard off while it is open. It must turn the keyguard
 * back on and finish itself when its window loses focus or when the screen-on broadcast arrives.
 */
package com.rennelin.paranoid_android.lost;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockScreenUpdaterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the enabled flag through the shadow of a new lock; the assertions rely on it matching
     * the lock the activity changed.
     */
    private boolean keyguardEnabled() {
        return shadowOf(app.getSystemService(KeyguardManager.class).newKeyguardLock("test")).isEnabled();
    }

    @Test
    public void keyguardDisabledWhileOpenAndBackOnFocusLossOrScreenOn() {
        LockScreenUpdater updater = Robolectric.buildActivity(LockScreenUpdater.class).setup().get();
        assertFalse(keyguardEnabled());
        updater.onWindowFocusChanged(false);
        assertTrue(keyguardEnabled());
        assertTrue(updater.isFinishing());

        updater = Robolectric.buildActivity(LockScreenUpdater.class).setup().get();
        assertFalse(keyguardEnabled());
        // Screen-on is broadcast while the second instance is open; it must re-enable the keyguard
        // and finish, as the focus loss did.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keyguardEnabled());
        assertTrue(updater.isFinishing());
    }
}
