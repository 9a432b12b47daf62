/*
 * Checks InfoSetup, the settings screen that builds the message InfoService shows, with
 * ContactsProvider registered before each case. Cases open the screen with open, then change
 * preferences or answer the contact picker through pick. They then compare the stored message, the
 * preview row's title and the service starts the screen asked for. Expected messages are lines
 * joined by newlines: the header, then either the typed text and closing text or the contact's
 * name and checked details.
 */
package com.rennelin.paranoid_android.lost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.Contacts.People;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfoSetupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Default header that InfoSetup puts as the message's first line; the expected messages below
     * start with it.
     */
    private final String header = app.getString(R.string.default_message_header);
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Pops the next started-service intent and checks its action and that it targets InfoService;
     * InfoServiceTest uses it too. If nothing was started, getNextStartedService gives null and
     * the check fails on it.
     */
    static void assertServiceNotified(Application app, String action) {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(action, started.getAction());
        assertEquals(InfoService.class.getName(), started.getComponent().getClassName());
    }

    @Before
    public void registerContacts() {
        // Registers the provider under the "contacts" authority before each case, so People URIs
        // resolve and the inserts below land in its database.
        Robolectric.buildContentProvider(ContactsProvider.class).create("contacts");
    }

    /**
     * Takes alternating column names and values and stores each value as a String, so row("type",
     * 2) puts "2". An odd count of arguments throws ArrayIndexOutOfBoundsException at the last
     * name.
     */
    private static ContentValues row(Object... columnsAndValues) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return row;
    }

    /** Clicks the contact screen in the main list and answers the picker it opens. */
    private void pick(InfoSetup setup, int resultCode, Uri person) {
        ListView list = setup.getListView();
        // Finds the contact screen's position in the root list by identity and clicks it there;
        // the loop does not stop at the match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == setup.findPreference("contact_screen")) {
                list.performItemClick(null, i, 0);
            }
        }
        // The click must have started a pick on People.CONTENT_URI. The result carries the given
        // person URI whatever the result code, so a cancelled pick still holds a URI that
        // InfoSetup must ignore.
        IntentForResult picker = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(People.CONTENT_URI, picker.intent.getData());
        shadowOf(setup).receiveResult(picker.intent, resultCode, new Intent().setData(person));
    }

    private InfoSetup open() {
        // setup() drives create, start, postCreate, resume and visible, so preferences are bound
        // and any start-up service request has been made.
        return Robolectric.buildActivity(InfoSetup.class).setup().get();
    }

    private EditTextPreference text(InfoSetup setup, String key) {
        return (EditTextPreference) setup.findPreference(key);
    }

    @Test
    public void firstOpenShowsHintAndNotifiesService() {
        InfoSetup setup = open();
        // With nothing stored, the preview group and row show the hint strings and text_before
        // holds the default header; both text fields start disabled.
        assertEquals(app.getString(R.string.hint_group), setup.findPreference("preview_group").getTitle());
        assertEquals(app.getString(R.string.hint), setup.findPreference("message_preview").getTitle());
        assertEquals(header, text(setup, "text_before").getText());
        assertFalse(text(setup, "text_before").isEnabled());
        assertFalse(text(setup, "text_after").isEnabled());
        assertServiceNotified(app, InfoService.ACTION_INFO_MESSAGE_CHANGED);
    }

    @Test
    public void buildWarningNoFinishesYesNotifiesService() {
        // Sets Build.DISPLAY to a value for which InfoSetup opens a warning dialog on start.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", "ERE27");
        InfoSetup declined = open();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining finishes the screen without any service start.
        assertTrue(declined.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        // A new screen shows the dialog again; accepting leads to the usual message-changed start.
        open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertServiceNotified(app, InfoService.ACTION_INFO_MESSAGE_CHANGED);
    }

    @Test
    public void textMessageIsStoredPreviewedAndSentToService() {
        InfoSetup setup = open();
        // Drops the start made by open, so the next assertServiceNotified sees the one caused by
        // the edits.
        shadowOf(app).clearStartedServices();
        ((ListPreference) setup.findPreference("text_source")).setValue("Text");
        text(setup, "text_message").setText(" Call 555-0100 ");
        text(setup, "text_after").setText("Thanks");
        // Typed text is trimmed and the lines joined: the header, then "Call 555-0100" from " Call
        // 555-0100 ", then "Thanks".
        assertEquals(header + "\nCall 555-0100\nThanks", prefs.getString(InfoSetup.MESSAGE_KEY, null));
        assertEquals(prefs.getString(InfoSetup.MESSAGE_KEY, null), setup.findPreference("message_preview").getTitle());
        assertServiceNotified(app, InfoService.ACTION_INFO_MESSAGE_CHANGED);

        // An empty text_before drops the header line entirely, rather than leaving an empty first
        // line.
        text(setup, "text_before").setText("");
        assertEquals("Call 555-0100\nThanks", prefs.getString(InfoSetup.MESSAGE_KEY, null));
    }

    @Test
    public void pickedContactsCheckedDetailsMakeTheMessage() {
        // Ann gets two phones and two contact methods. isprimary is 0 then 1 for the phones and 1
        // then 0 for the methods, so the primary phone is the one inserted second.
        Uri ann = resolver.insert(People.CONTENT_URI, row("display_name", "Ann"));
        Uri phones = Uri.withAppendedPath(ann, "phones");
        Uri methods = Uri.withAppendedPath(ann, "contact_methods");
        resolver.insert(phones, row("number", "555-0199", "type", People.Phones.TYPE_HOME, "isprimary", 0));
        resolver.insert(phones, row("number", "555-0100", "type", People.Phones.TYPE_MOBILE, "isprimary", 1));
        resolver.insert(methods, row("kind", Contacts.KIND_EMAIL, "data", "ann@example.com",
                "type", Contacts.ContactMethods.TYPE_HOME, "isprimary", 1));
        resolver.insert(methods, row("kind", Contacts.KIND_IM, "data", "ann.im", "aux_data", "pre:5", "isprimary", 0));

        InfoSetup setup = open();
        pick(setup, Activity.RESULT_OK, ann);
        PreferenceCategory details = (PreferenceCategory) setup.findPreference("contact_methods_group");
        // Expected rows: phones first, the primary one ahead of the one inserted earlier, then the
        // email, then the IM entry. Only rows from primary entries start checked, matching
        // isprimary 1,0,1,0 in that order.
        assertEquals(4, details.getPreferenceCount());
        String[] titles = {"555-0100", "555-0199", "ann@example.com", "ann.im"};
        String[] summaries = {app.getString(R.string.contact_method_phone, "Mobile"),
                app.getString(R.string.contact_method_phone, "Home"),
                app.getString(R.string.contact_method_email, "Home"),
                app.getString(R.string.contact_method_im, "Google Talk")};
        boolean[] checked = {true, false, true, false};
        for (int i = 0; i < titles.length; i++) {
            CheckBoxPreference detail = (CheckBoxPreference) details.getPreference(i);
            assertEquals(titles[i], detail.getTitle());
            assertEquals(summaries[i], detail.getSummary());
            assertEquals(checked[i], detail.isChecked());
        }
        // The message holds the header, the name and the checked details in row order; the contact
        // key holds the person URI that insert returned.
        assertEquals(header + "\nAnn\n555-0100\nann@example.com", prefs.getString(InfoSetup.MESSAGE_KEY, null));
        assertEquals(ann.toString(), prefs.getString("contact", null));

        ((CheckBoxPreference) details.getPreference(3)).setChecked(true);
        String message = header + "\nAnn\n555-0100\nann@example.com\nann.im";
        assertEquals(message, prefs.getString(InfoSetup.MESSAGE_KEY, null));

        // A fresh screen restores the contact title and the preview from what was stored.
        InfoSetup reopened = open();
        assertEquals("Ann", reopened.findPreference("contact").getTitle());
        assertEquals(message, reopened.findPreference("message_preview").getTitle());
    }

    @Test
    public void cancelledPickChangesNothingAndContactWithoutDetailsSaysSo() {
        Uri bob = resolver.insert(People.CONTENT_URI, row("display_name", "Bob"));
        InfoSetup setup = open();
        // A cancelled pick stores neither contact nor message, even though the result carries
        // Bob's URI.
        pick(setup, Activity.RESULT_CANCELED, bob);
        assertNull(prefs.getString("contact", null));
        assertNull(prefs.getString(InfoSetup.MESSAGE_KEY, null));

        // Bob has no phones or methods, so the group holds one no_contact_method row and the
        // message is just the header and the name.
        pick(setup, Activity.RESULT_OK, bob);
        PreferenceCategory details = (PreferenceCategory) setup.findPreference("contact_methods_group");
        assertEquals(1, details.getPreferenceCount());
        assertEquals(app.getString(R.string.no_contact_method), details.getPreference(0).getTitle());
        assertEquals(header + "\nBob", prefs.getString(InfoSetup.MESSAGE_KEY, null));
    }

    @Test
    public void reopensAfterSwitchingBackToContactWithNoneStored() {
        // Switches to Text and types a message, then switches back to Contact without picking
        // anyone and tears the screen down.
        ActivityController<InfoSetup> screen = Robolectric.buildActivity(InfoSetup.class).setup();
        ListPreference source = (ListPreference) screen.get().findPreference("text_source");
        source.setValue("Text");
        text(screen.get(), "text_message").setText("Call 555-0100");
        source.setValue("Contact");
        screen.pause().stop().destroy();

        InfoSetup reopened = open();
        // The reopened preview must match whatever message is stored; the case pins no particular
        // value.
        assertEquals(prefs.getString(InfoSetup.MESSAGE_KEY, null), reopened.findPreference("message_preview").getTitle());
    }

    @Test
    public void reopensWithStoredContactWhenContactsCannotBeRead() {
        // Stores a contact and a message, then resets the shadow resolver, which drops the
        // provider registered in registerContacts, so the person URI no longer resolves.
        prefs.edit().putString("contact", "content://contacts/people/1")
                .putString(InfoSetup.MESSAGE_KEY, header + "\nAnn").commit();
        ShadowContentResolver.reset();
        // The screen must stay open and leave the stored message as it was.
        assertFalse(open().isFinishing());
        assertEquals(header + "\nAnn", prefs.getString(InfoSetup.MESSAGE_KEY, null));
    }
}
