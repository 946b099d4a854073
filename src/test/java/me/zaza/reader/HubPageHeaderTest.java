/*
 * Builds MainActivity and opens a plain library screen, whose header is the first child of the
 * page header host. It checks that setBack toggles between back and profile. The more button opens
 * a seven-item popup until a screen action is registered, after which a tap runs that action
 * instead.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** The page header: back or profile by page kind, the overflow menu, and screen actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-w360dp-h640dp-xhdpi")
public class HubPageHeaderTest {
    @Test
    public void headerShowsBackOrProfileAndMoreOpensMenuUntilAScreenTakesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.library.screen("Тест", "");
        HubPageHeader header = activity.library.screenHeader;
        assertEquals(header, activity.pageHeaderHost.getChildAt(0));
        assertEquals(View.VISIBLE, header.back.getVisibility());
        assertEquals(View.GONE, header.profile.getVisibility());
        // A null back handler hides back and shows the profile button in its place.
        activity.library.setBack(null);
        assertEquals(View.GONE, header.back.getVisibility());
        assertEquals(View.VISIBLE, header.profile.getVisibility());

        header.more.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(7, menu.getMenu().size());
        boolean[] ran = {false};
        header.action("Действия", () -> ran[0] = true);
        // Once an action is set, more runs it, and the latest popup is still the one opened
        // earlier, so no new menu was shown.
        header.more.performClick();
        assertTrue(ran[0]);
        assertEquals(menu, ShadowPopupMenu.getLatestPopupMenu());
    }
}
