package com.rennelin.paranoid_android.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfoSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final String header = app.getString(R.string.default_message_header);

    static void assertServiceNotified(Application app, String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(action, started.getAction());
        assertEquals(InfoService.class.getName(), started.getComponent().getClassName());
    }

    private InfoSetup open() {
        return Robolectric.buildActivity(InfoSetup.class).setup().get();
    }

    private EditTextPreference text(InfoSetup setup, String key) {
        return (EditTextPreference) setup.findPreference(key);
    }

    @Test
    public void firstOpenShowsHintAndNotifiesService() {
        InfoSetup setup = open();
        assertEquals(app.getString(R.string.hint_group), setup.findPreference("preview_group").getTitle());
        assertEquals(app.getString(R.string.hint), setup.findPreference("message_preview").getTitle());
        assertEquals(header, text(setup, "text_before").getText());
        assertFalse(text(setup, "text_before").isEnabled());
        assertFalse(text(setup, "text_after").isEnabled());
        assertServiceNotified(app, InfoService.ACTION_INFO_MESSAGE_CHANGED);
    }

    @Test
    public void buildWarningNoFinishesYesNotifiesService() {
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "ERE27");
        InfoSetup declined = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertServiceNotified(app, InfoService.ACTION_INFO_MESSAGE_CHANGED);
    }

    @Test
    public void textMessageIsStoredPreviewedAndSentToService() {
        InfoSetup setup = open();
        shadowOf(app).clearStartedServices();
        ((ListPreference) setup.findPreference("text_source")).setValue("Text");
        text(setup, "text_message").setText(" Call 555-0100 ");
        text(setup, "text_after").setText("Thanks");
        assertEquals(header + "\nCall 555-0100\nThanks", prefs.getString(InfoSetup.MESSAGE_KEY, null));
        assertEquals(prefs.getString(InfoSetup.MESSAGE_KEY, null), setup.findPreference("message_preview").getTitle());
        assertServiceNotified(app, InfoService.ACTION_INFO_MESSAGE_CHANGED);

        text(setup, "text_before").setText("");
        assertEquals("Call 555-0100\nThanks", prefs.getString(InfoSetup.MESSAGE_KEY, null));
    }
}
