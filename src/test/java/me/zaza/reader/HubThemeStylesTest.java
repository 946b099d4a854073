/*
 * Checks that views styled through HubTheme helpers are restyled by HubTheme.applyTree after the
 * mode or font scale changes. It also checks that nav lays out a tab's icon in two arrangements
 * and that Icon resolves named shapes. mode goes through HubTheme.select, so each test sets the
 * static mode it needs before building views.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Styles views keep: restyling a built tree, navigation tabs and named icons. */
@RunWith(RobolectricTestRunner.class)
public class HubThemeStylesTest {
    final Context context = RuntimeEnvironment.getApplication();

    void mode(String mode) {
        // The third argument is always false here, so only the mode changes between calls.
        HubTheme.select(context, mode, false);
    }

    @Test
    public void builtTreeFollowsModeAndFontScale() {
        mode("dark");
        LinearLayout root = new LinearLayout(context);
        TextView title = new TextView(context);
        HubTheme.text(title, 0xFFEDF2F2);
        HubTheme.linearTextSize(title, 14);
        HubTheme.lineBox(title, 1.5f);
        Button primary = new Button(context);
        HubTheme.button(primary, true);
        root.addView(title);
        root.addView(primary);
        // In dark mode the text keeps the colour it was given.
        assertEquals(0xFFEDF2F2, title.getCurrentTextColor());

        mode("light");
        // applyTree restyles views that were built before the switch to light mode: the title gets
        // 0xFF141C21, and the button text gets ThemeContrast's foreground for 0xFF1E6B5B.
        HubTheme.applyTree(root);
        assertEquals(0xFF141C21, title.getCurrentTextColor());
        assertEquals(ThemeContrast.foreground(0xFF1E6B5B), primary.getCurrentTextColor());
        // The button's fill resolves the new accent when it is next drawn.
        GradientDrawable fill = (GradientDrawable) ((RippleDrawable) primary.getBackground()).getDrawable(0);
        // The fill gets bounds and is drawn once, because its colour reflects the new accent only
        // after a draw.
        fill.setBounds(0, 0, 10, 10);
        fill.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(0xFF1E6B5B, fill.getColor().getDefaultColor());

        float density = context.getResources().getDisplayMetrics().density;
        RuntimeEnvironment.setFontScale(2f);
        HubTheme.applyTree(root);
        // Text size scales with both density and font scale: 14 times density times 2.
        assertEquals(14 * density * 2, title.getTextSize(), 0.01f);
        // lineBox 1.5 keeps the line height at the rounded product of the new text size and 1.5.
        assertEquals(Math.round(title.getTextSize() * 1.5f), title.getLineHeight());
    }

    @Test
    public void navigationTabsAndNamedIcons() {
        mode("dark");
        Button tab = new Button(context);
        // With true, false the icon sits above the text, and with false, true it moves to the
        // start with nothing above; the text colour differs between the two calls.
        HubTheme.nav(tab, "library", true, false);
        Drawable[] bar = tab.getCompoundDrawablesRelative();
        assertTrue(bar[1] instanceof HubTheme.Icon);
        assertEquals(0xFF9CDECB, tab.getCurrentTextColor());
        HubTheme.nav(tab, "library", false, true);
        Drawable[] rail = tab.getCompoundDrawablesRelative();
        assertTrue(rail[0] instanceof HubTheme.Icon);
        assertNull(rail[1]);
        assertEquals(0xFFA2B2BC, tab.getCurrentTextColor());

        int size = HubTheme.dp(context, 21);
        // Each name, including both "previous" and "prev", must resolve to a shape whose intrinsic
        // width is 21 dp.
        for (String name : new String[] {"previous", "prev", "downloads", "reader-exit", "copy"}) {
            HubTheme.Icon icon = new HubTheme.Icon(context, name, 0xFFEDF2F2);
            assertNotNull(name, icon.shape);
            assertEquals(size, icon.getIntrinsicWidth());
        }
        HubTheme.Icon unknown = new HubTheme.Icon(context, "unknown", 0xFFEDF2F2);
        // An unknown name leaves shape null, and drawing the icon must still not throw.
        assertNull(unknown.shape);
        unknown.setBounds(0, 0, size, size);
        unknown.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
    }
}
