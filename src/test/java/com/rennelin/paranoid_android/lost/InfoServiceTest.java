/*
 * Checks how InfoService adds the stored message to the system next-alarm setting, and when it
 * stops itself. Each case seeds the default preferences and that setting through store, then
 * starts the service with an action through start. It then reads the setting back through
 * lockScreen. Cases cover an ordinary start, a restart with a null intent, an alarm rewrite during
 * the thirty-second watch, a screen-off while locked, and a boot broadcast.
 */
package com.rennelin.paranoid_android.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class InfoServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Creates the service and delivers one start command with start id 1, then idles the main
     * looper so work the service posted has run before the caller asserts.
     */
    private ServiceController<InfoService> start(String action) {
        ServiceController<InfoService> service =
                Robolectric.buildService(InfoService.class, new Intent(action)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * A null message makes putString remove the key, so the service finds no stored message;
     * commit writes synchronously before the service is started.
     */
    private void store(String message, String alarm) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(InfoSetup.MESSAGE_KEY, message).commit();
        Settings.System.putString(resolver, Settings.System.NEXT_ALARM_FORMATTED, alarm);
    }

    /**
     * Reads back the setting the service writes, the line shown as the next alarm.
     */
    private String lockScreen() {
        return Settings.System.getString(resolver, Settings.System.NEXT_ALARM_FORMATTED);
    }

    @Test
    public void storedMessageShowsBehindAlarmLineThenServiceStops() {
        store("Ann\n555-0100", "Mon 07:00");
        InfoService service = start(InfoService.ACTION_INFO_MESSAGE_CHANGED).get();
        // Expected text is the alarm line, an empty line, then the message: "Mon 07:00" + "\n\n" +
        // "Ann\n555-0100".
        assertEquals("Mon 07:00\n\nAnn\n555-0100", lockScreen());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void stickyRestartWithoutIntentShowsStoredMessage() {
        store("Ann", "Mon 07:00");
        InfoService service = Robolectric.buildService(InfoService.class).create().get();
        // Delivers a null intent, as the system does when it restarts a sticky service; the stored
        // message must still be added.
        service.onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mon 07:00\n\nAnn", lockScreen());
    }

    @Test
    public void noStoredMessageStopsWithoutWriting() {
        store(null, "Mon 07:00");
        InfoService service = start(InfoService.ACTION_INFO_MESSAGE_CHANGED).get();
        // With no message the setting is left exactly as stored.
        assertEquals("Mon 07:00", lockScreen());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmRewriteGetsMessageBackUntilThirtySecondsPass() {
        store("Ann", "Mon 07:00");
        InfoService service = start(InfoService.ACTION_ALARM_CHANGED).get();
        assertEquals("Mon 07:00\n\nAnn", lockScreen());
        // Rewrites the alarm line while the service still runs; after idling, the message must
        // follow the new line and the service must not have stopped yet.
        Settings.System.putString(resolver, Settings.System.NEXT_ALARM_FORMATTED, "Tue 08:00");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tue 08:00\n\nAnn", lockScreen());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Moving the looper clock on by thirty seconds ends the watch, after which the service has
        // stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void screenOffWhileLockedStartsLockScreenUpdater() {
        store("Ann", null);
        // Makes the keyguard report restricted input mode, so the phone counts as locked.
        shadowOf(app.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        ServiceController<InfoService> service = start(InfoService.ACTION_ALARM_CHANGED);
        // The screen-off broadcast must lead to a service start carrying ACTION_SCREEN_OFF. That
        // intent is delivered by hand as the second start command (start id 2), and the service
        // should then open LockScreenUpdater.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent screenOff = shadowOf(app).getNextStartedService();
        assertEquals(Intent.ACTION_SCREEN_OFF, screenOff.getAction());
        service.withIntent(screenOff).startCommand(0, 2);
        assertEquals(LockScreenUpdater.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bootCompletedStartsServiceThroughManifestReceiver() {
        // No service is started first, so the expected start comes from a receiver the manifest
        // declares, which passes the boot action on to InfoService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        InfoSetupTest.assertServiceNotified(app, Intent.ACTION_BOOT_COMPLETED);
    }
}
