/*
 * Brings a page image address from a source page into the form the URL policy and the
 * downloaders check: surrounding spaces are trimmed, a scheme-relative "//host/..." or a plain
 * http address becomes https, and a fragment is dropped. The query is kept as written, and any
 * other address comes back as given, so the policy still refuses it.
 */
package me.zaza.reader;

final class SourcePageUrl {
    private SourcePageUrl() {
    }

    static String prepare(String url) {
        if (url == null) return "";
        String value = url.trim();
        if (value.startsWith("//")) value = "https:" + value;
        else if (value.regionMatches(true, 0, "http://", 0, 7)) value = "https://" + value.substring(7);
        int fragment = value.indexOf('#');
        return fragment < 0 ? value : value.substring(0, fragment);
    }
}
