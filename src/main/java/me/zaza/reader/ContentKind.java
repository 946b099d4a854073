/*
 * The one kind of content a page, chapter or source carries. Records store it by enum name;
 * parse reads a stored name in any case and with surrounding spaces, and anything else, null
 * included, gives UNKNOWN instead of failing.
 */
package me.zaza.reader;

import java.util.Locale;

/** Вид контента. */
public enum ContentKind {
    TEXT, IMAGE, MIXED, VIDEO, AUDIO, UNKNOWN;

    public static ContentKind parse(String value) {
        if (value == null) return UNKNOWN;
        try {
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return UNKNOWN;
        }
    }
}
