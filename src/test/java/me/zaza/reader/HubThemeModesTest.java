/*
 * Checks the theme that follows a saved appearance. choose saves themeMode, accent and
 * themeDynamicColor in HubAppearanceStore, passes the stored appearance to
 * HubAppearanceSync.applyTheme and then initialises HubTheme. The tests then read HubTheme's
 * static dark and oled flags, the colour HubTheme.color returns for a given input, and the
 * application night mode recorded by Robolectric's UiModeManager shadow. Because HubTheme is
 * static, every assertion depends on the choose call before it.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The theme a saved appearance selects: palette per mode, system night mode, accent and roles. */
@RunWith(RobolectricTestRunner.class)
public class HubThemeModesTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** The path MainActivity.applyAppearance takes after the profile editor saved a choice. */
    void choose(String mode, String accent, boolean dynamic) throws Exception {
        HubAppearanceStore store = new HubAppearanceStore(context);
        // The current appearance is read and the three keys are set on it before the whole
        // document is saved back under "appearance".
        store.save("appearance", store.appearance().put("themeMode", mode).put("accent", accent)
                .put("themeDynamicColor", dynamic));
        HubAppearanceSync.applyTheme(context, store.appearance());
        HubTheme.initialize(context);
    }

    int nightMode() {
        // Read through the shadow, this is the night mode the app last requested, not the
        // configuration's night flag.
        return shadowOf(context.getSystemService(UiModeManager.class)).getApplicationNightMode();
    }

    @Test
    public void chosenModeSetsPaletteAndSystemNightMode() throws Exception {
        choose("light", "skazka", false);
        assertFalse(HubTheme.dark);
        // In light mode the input 0xFF10171C becomes 0xFFF4F6F7 and 0xFFEDF2F2 becomes 0xFF141C21.
        assertEquals(0xFFF4F6F7, HubTheme.color(0xFF10171C));
        assertEquals(0xFF141C21, HubTheme.color(0xFFEDF2F2));
        assertEquals(UiModeManager.MODE_NIGHT_NO, nightMode());

        choose("dark", "skazka", false);
        assertTrue(HubTheme.dark);
        assertFalse(HubTheme.oled);
        // Dark returns 0xFF10171C unchanged, while oled below maps the same input to 0xFF000000
        // and still keeps 0xFFEDF2F2.
        assertEquals(0xFF10171C, HubTheme.color(0xFF10171C));
        assertEquals(UiModeManager.MODE_NIGHT_YES, nightMode());

        choose("oled", "skazka", false);
        assertTrue(HubTheme.dark && HubTheme.oled);
        assertEquals(0xFF000000, HubTheme.color(0xFF10171C));
        assertEquals(0xFFEDF2F2, HubTheme.color(0xFFEDF2F2));
        assertEquals(UiModeManager.MODE_NIGHT_YES, nightMode());

        // "system" follows the configuration's night flag.
        RuntimeEnvironment.setQualifiers("+night");
        // With the configuration set to night, "system" makes HubTheme dark but not oled and
        // requests MODE_NIGHT_AUTO.
        choose("system", "skazka", false);
        assertTrue(HubTheme.dark);
        assertFalse(HubTheme.oled);
        assertEquals(UiModeManager.MODE_NIGHT_AUTO, nightMode());
        // Nothing is saved again: only re-initialising under the new configuration turns dark off,
        // so "system" is resolved again at each initialise.
        RuntimeEnvironment.setQualifiers("+notnight");
        HubTheme.initialize(context);
        assertFalse(HubTheme.dark);
        // Colours outside the palette, such as the profile card's scrim, are kept.
        assertEquals(0x99000000, HubTheme.color(0x99000000));
    }

    @Test
    public void accentFollowsChoiceAndRolesStayReadable() throws Exception {
        choose("dark", "violet", false);
        // Violet in dark mode maps 0xFF9CDECB to 0xFFC8B6FF and 0xFF243E3A to 0xFF332B4D.
        assertEquals(0xFFC8B6FF, HubTheme.color(0xFF9CDECB));
        assertEquals(0xFF332B4D, HubTheme.color(0xFF243E3A));
        // The colour resolved for 0x01000001 must reach a contrast ratio of at least 4.5 against
        // the resolved accent.
        assertTrue(ThemeContrast.ratio(HubTheme.color(0x01000001), HubTheme.color(0xFF9CDECB)) >= 4.5);

        choose("light", "gold", false);
        assertEquals(0xFF7D5F00, HubTheme.color(0xFF9CDECB));
        // Gold in light mode gets the same 4.5 check, and 0x01000003 is checked against the colour
        // resolved for 0xFF10171C.
        assertTrue(ThemeContrast.ratio(HubTheme.color(0x01000001), HubTheme.color(0xFF9CDECB)) >= 4.5);
        assertTrue(ThemeContrast.ratio(HubTheme.color(0x01000003), HubTheme.color(0xFF10171C)) >= 4.5);

        // An unknown accent falls back to Skazka; dynamic colour takes the system accent.
        choose("dark", "pink", false);
        // With the unknown accent the result equals the input, as with the default accent.
        assertEquals(0xFF9CDECB, HubTheme.color(0xFF9CDECB));
        choose("dark", "skazka", true);
        // Dynamic colour replaces the accent with the platform's system_accent1_200 resource
        // colour.
        assertEquals(context.getColor(android.R.color.system_accent1_200),
                HubTheme.color(0xFF9CDECB));
    }
}
