/*
 * Builds the Russian display strings for chapters and saved reading positions. Volume and number
 * come from ReadOrder.point on the chapter URL, and the page comes from a "page=N" fragment. When
 * the URL yields neither, the chapter title or a generic text is used instead.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.net.URI;

import org.json.JSONObject;

final class ChapterTitle {
    static String label(JSONObject chapter) {
        // The title with its whitespace collapsed is used only when the URL does not give both a
        // volume and a number; a null chapter yields "Глава".
        String number = chapter == null ? "" : chapter.optString("title")
                .replaceAll("\\s+", " ").trim();
        ReadOrder.Point order = ReadOrder.point(chapter == null ? "" : chapter.optString("url"));
        if (order != null && order.volume != null && order.number != null) {
            return "Том " + order.volume.stripTrailingZeros().toPlainString()
                    + " · глава " + order.number.stripTrailingZeros().toPlainString();
        }
        return number.isEmpty() ? "Глава" : number;
    }
    static String compactLabel(JSONObject chapter) {
        ReadOrder.Point order = ReadOrder.point(chapter == null ? "" : chapter.optString("url"));
        if (order != null && order.volume != null && order.number != null
                && order.volume.compareTo(BigDecimal.ONE) == 0) {
            return "Глава " + order.number.stripTrailingZeros().toPlainString();
        }
        return label(chapter);
    }
    static String position(String url) {
        try {
            ReadOrder.Point order = ReadOrder.point(url);
            if (order == null) return "Позиция сохранена";
            String fragment = URI.create(url).getFragment();
            boolean hasPage = fragment != null && fragment.matches("page=[0-9]{1,9}");
            // The fragment holds a zero-based page and is shown plus one, e.g. "#page=4" displays
            // page 5. With no fragment, a URL that gives volume and number shows page 1.
            long page = hasPage ? Long.parseLong(fragment.substring(5)) : 0L;
            if (order.volume != null && order.number != null) {
                return "Том " + order.volume.stripTrailingZeros().toPlainString()
                        + " · глава " + order.number.stripTrailingZeros().toPlainString()
                        + " · стр. " + (page + 1L);
            }
            return hasPage ? ("Позиция сохранена · стр. " + (page + 1L)) : "Позиция сохранена";
        } catch (Exception error) { return "Позиция сохранена"; }
    }
    static int pageIndex(String url) {
        try {
            // Returns the zero-based page, or -1 when ReadOrder rejects the URL, the fragment is
            // missing or malformed, or parsing fails; nine digits always fit an int.
            if (ReadOrder.point(url) == null) return -1;
            String fragment = URI.create(url).getFragment();
            return fragment != null && fragment.matches("page=[0-9]{1,9}")
                    ? Integer.parseInt(fragment.substring(5)) : -1;
        } catch (Exception error) { return -1; }
    }
    private ChapterTitle() {}
}
