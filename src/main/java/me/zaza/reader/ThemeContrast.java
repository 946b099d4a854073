/*
 * Computes relative luminance and contrast ratios of packed RGB colors using the standard sRGB
 * weighting, and adjusts a foreground color until it meets a required ratio. Alpha bits are
 * ignored when measuring, and every color ensure builds has full alpha.
 */
package me.zaza.reader;

final class ThemeContrast {
    private ThemeContrast() {
    }

    static double component(int color) {
        double value = color / 255d;
        // Linearizes one 0–255 sRGB channel; values up to 0.04045 use the linear segment, larger
        // ones use the 2.4 power curve.
        return value <= 0.04045d ? value / 12.92d : Math.pow((value + 0.055d) / 1.055d, 2.4d);
    }

    static double luminance(int color) {
        return component(color >> 16 & 255) * 0.2126d
                + component(color >> 8 & 255) * 0.7152d
                + component(color & 255) * 0.0722d;
    }

    static double ratio(int first, int second) {
        double a = luminance(first) + 0.05d;
        double b = luminance(second) + 0.05d;
        // The ratio is symmetric and ranges from 1 to 21; black against white gives 1.05 / 0.05 =
        // 21.
        return Math.max(a, b) / Math.min(a, b);
    }

    static int foreground(int background) {
        return ratio(0xff000000, background) >= ratio(0xffffffff, background)
                ? 0xff000000 : 0xffffffff;
    }

    static int ensure(int foreground, int background, double required) {
        if (ratio(foreground, background) >= required) return foreground;
        int replacement = foreground(background);
        // Blends each RGB channel toward black or white in 1% steps and returns the first mix that
        // passes, so the color changes as little as this search allows.
        for (int percent = 1; percent <= 100; percent++) {
            int mixed = 0xff000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int base = foreground >> shift & 255;
                int target = replacement >> shift & 255;
                mixed |= (base + (target - base) * percent / 100) << shift;
            }
            if (ratio(mixed, background) >= required) return mixed;
        }
        // The 100% mix equals replacement, so this line is reached only when even pure black or
        // white fails the required ratio.
        return replacement;
    }
}
