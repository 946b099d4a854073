/*
 * Checks SkazkaWebSurface.openHttps on a bare Activity: an https address starts one ACTION_VIEW
 * intent in the BROWSABLE category that carries the EXTRA_SESSION extra. A plain http link, an
 * https address with user info, a custom scheme or an https address with no host each throw
 * IllegalArgumentException.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Only https pages leave the app, and they open as a browser tab over it. */
@RunWith(RobolectricTestRunner.class)
public class SkazkaWebSurfaceTest {
    @Test
    public void opensHttpsAsBrowserTabAndRefusesEverythingElse() {
        // A plain Activity is enough because only the intent it is asked to start is inspected.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SkazkaWebSurface.openHttps(activity, "https://help-desk.example/support/?category=support");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://help-desk.example/support/?category=support"), opened.getData());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(opened.getExtras().containsKey(SkazkaWebSurface.EXTRA_SESSION));
        for (String refused : new String[]{"http://t.me/channel", "https://user@t.me/channel",
                "skazkahub://auth/callback", "https:///path"}) {
            try {
                SkazkaWebSurface.openHttps(activity, Uri.parse(refused));
                fail(refused);
            } catch (IllegalArgumentException expected) {
                // Each refused address must throw before anything is started, so the queue of
                // started activities stays empty.
                assertNull(refused, shadowOf(activity).getNextStartedActivity());
            }
        }
    }
}
