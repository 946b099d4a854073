/*
 * The theme modes shared by the Skazka apps. A stored or restored themeMode is used only when it
 * names one of them; anything else falls back to "system" at the caller.
 */
package com.talnotia.skazka.android.theme;

import java.util.Set;

public final class SkazkaThemeCore {
    private static final Set<String> MODES = Set.of("system", "light", "dark", "oled");

    private SkazkaThemeCore() {}

    public static boolean validMode(String mode) {
        return mode != null && MODES.contains(mode);
    }
}
