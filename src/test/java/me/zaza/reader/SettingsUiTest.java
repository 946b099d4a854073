/*
 * Builds MainActivity under a Russian 360x640dp configuration and drives SettingsUi directly,
 * finding its views by tag through tagged. One test checks that the home search filters section
 * rows for a Russian or an English query and how back navigation unwinds from a section, depending
 * on where it was opened. The other flips switches in four sections and reads back where each
 * value was written.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings home, its search, the back routes of its sections and where their switches write. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
public class SettingsUiTest {
    MainActivity activity;

    @Before
    public void start() {
        // A fresh activity per test, so content and nativeBack belong to the activity this test
        // created.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    View tagged(Object tag) {
        return activity.content.findViewWithTag(tag);
    }

    @Test
    public void homeSearchFiltersSectionsAndSectionsReturnWhereTheyWereOpened() {
        // A one-element array lets the lambda record that the exit callback ran, since a captured
        // local must be effectively final.
        boolean[] left = {false};
        SettingsUi settings = new SettingsUi(activity, () -> left[0] = true);
        settings.show();
        EditText search = (EditText) tagged("hub:settings-search");
        // The notifications section matches both a Russian and an English query while reading is
        // hidden with GONE; clearing the query brings reading back.
        search.setText("тихие часы");
        assertEquals(View.VISIBLE, tagged("hub:settings-section:notifications").getVisibility());
        assertEquals(View.GONE, tagged("hub:settings-section:reading").getVisibility());
        search.setText("quiet hours");
        assertEquals(View.VISIBLE, tagged("hub:settings-section:notifications").getVisibility());
        search.setText("");
        assertEquals(View.VISIBLE, tagged("hub:settings-section:reading").getVisibility());

        // A section opened from the home goes back to the home, and the home to its caller.
        settings.storage();
        // The first back from storage lands on the home, found by its root tag; the second leaves
        // settings and runs the callback.
        activity.nativeBack.run();
        assertNotNull(tagged("hub:settings-root"));
        activity.nativeBack.run();
        assertTrue(left[0]);
        // A section opened directly by another screen goes back to that screen.
        boolean[] caller = {false};
        // Opened straight into downloads with no home in between, a single back runs the caller's
        // callback.
        new SettingsUi(activity, () -> caller[0] = true).downloads();
        activity.nativeBack.run();
        assertTrue(caller[0]);
    }

    @Test
    public void switchesWriteTheirKeysAndReachTheirOwners() {
        SharedPreferences prefs = AppSettings.prefs(activity);
        new SettingsUi(activity).downloads();
        tagged("autoNewChapters").performClick();
        assertTrue(prefs.getBoolean("autoNewChapters", false));
        new SettingsUi(activity).storage();
        Switch cleanup = (Switch) tagged("autoDeleteRead");
        // autoDeleteRead starts checked, so one click must store false; the default of true passed
        // to getBoolean makes a missing key fail the check.
        assertTrue(cleanup.isChecked());
        cleanup.performClick();
        assertFalse(prefs.getBoolean("autoDeleteRead", true));
        new SettingsUi(activity).service();
        // This switch is tagged with SkazkaReporter.EXTENDED and is read back through
        // SkazkaReporter.extended rather than from prefs.
        tagged(SkazkaReporter.EXTENDED).performClick();
        assertTrue(SkazkaReporter.extended(activity));
        new SettingsUi(activity).notifications();
        tagged("hub:notify-sound").performClick();
        // Defaulting to true means only a stored false passes, so the click must have written the
        // key.
        assertFalse(prefs.getBoolean("notificationSound", true));
    }
}
