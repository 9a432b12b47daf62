package com.rennelin.paranoid_android.lost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, standing in for the phone: registers the contacts stand-in, opens the app's launcher
 * activity the way the home screen does, prints the setup screen as a user reads it, hands each
 * service start the app asked for to the service as the system would, and prints the lock-screen
 * line. Robolectric is the host; not named like a test, so `mvn test` leaves it out.
 * Run with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(ContactsProvider.class).create("contacts");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
        main.setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.name).asSubclass(Activity.class), main).setup().get();

        System.out.println("== " + activity.getTitle() + " ==");
        ListAdapter rows = ((PreferenceActivity) activity).getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference row = (Preference) rows.getItem(i);
            if (row instanceof PreferenceCategory) {
                System.out.println("[" + row.getTitle() + "]");
                continue;
            }
            System.out.println("  " + row.getTitle() + (row.getSummary() == null ? "" : " | " + row.getSummary())
                    + (row.isEnabled() ? "" : " (disabled)"));
        }

        Intent start;
        for (int id = 1; (start = shadowOf(app).getNextStartedService()) != null; id++) {
            Class<? extends Service> service =
                    Class.forName(start.getComponent().getClassName()).asSubclass(Service.class);
            // Each start builds a new service instance. The system would instead deliver later
            // starts to the service already running, calling onCreate only once.
            Robolectric.buildService(service, start).create().startCommand(0, id);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Lock screen: "
                + Settings.System.getString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED));
    }
}
