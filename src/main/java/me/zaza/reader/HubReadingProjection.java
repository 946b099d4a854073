/*
 * Derives library reading progress for one work from its JSON chapter list: how many chapters are
 * known, how many count as read, and where reading should continue. ChapterScan walks the chapters
 * once and gives each one a ReadOrder point and a key. A key is marked done when the caller listed
 * it, when its point orders before the current position, or when it is at or before the stored
 * readThrough point. completedKeys returns only that done set. summarize turns the scan into count
 * fields on the item and picks the earliest unread chapter after the current one as the continue
 * position.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubReadingProjection {
    final static class ChapterScan {
        /**
         * Keys of every chapter that gave a non-empty key, in list order; repeated keys collapse,
         * so chapterCount counts distinct keys.
         */
        final Set<String> known = new LinkedHashSet<>();
        /**
         * Starts as a copy of the explicit set, or empty when that set is null, so additions here
         * never change the caller's set.
         */
        final Set<String> done;
        final ReadOrder.Point current;
        /**
         * True only when libraryReadingIndex is 2 and the stored recipe equals the recipe
         * recomputed from the target url; only then are the chapters' readingKey fields used.
         */
        final boolean indexed;
        /**
         * Runs parallel to the chapters array; a slot stays null for a non-object entry or a
         * chapter without a point, and summarize reuses the slots by index.
         */
        final ReadOrder.Point[] points;

        ChapterScan(JSONObject target, String current, Set<String> explicit,
                         Function<JSONObject, String> keys) {
            done = new HashSet<>(explicit == null
                    ? Collections.emptySet() : explicit);
            this.current = ReadOrder.point(current);
            indexed = target.optInt("libraryReadingIndex") == 2
                    && ReadOrder.recipe(target.optString("url")).equals(
                            target.optString("libraryReadingRecipe"));
            JSONArray chapters = target.optJSONArray("chapters");
            points = new ReadOrder.Point[chapters == null ? 0 : chapters.length()];
            String readThrough = target.optString("readThrough");
            ReadOrder.Point through = ReadOrder.point(readThrough);
            // Empty when readThrough yields no point, which turns off the key-equality branch
            // below.
            String throughKey = through == null ? "" : through.key;
            // A work without a chapter list, such as an imported archive, counts its readThrough
            // chapter as read.
            if (points.length == 0 && !throughKey.isEmpty()) done.add(throughKey);
            for (int i = 0; i < points.length; i++) {
                JSONObject chapter = chapters.optJSONObject(i);
                if (chapter == null) continue;
                ReadOrder.Point point = indexedPoint(target, chapter, indexed);
                points[i] = point;
                // Chapters without a point fall back to the caller's key function.
                String key = point == null ? keys.apply(chapter) : point.key;
                if (!key.isEmpty()) {
                    known.add(key);
                    // A chapter ordered before the current point counts as read even when the
                    // explicit set does not list it.
                    if (point != null && point.before(this.current)) done.add(key);
                    // A non-empty readThrough marks as read both the chapter whose key equals its
                    // key and every chapter ordered before its point.
                    if (!readThrough.isEmpty()
                            && ((!throughKey.isEmpty() && key.equals(throughKey))
                            || point != null && point.before(through))) done.add(key);
                }
            }
        }
    }

    /**
     * With indexing off, or when the chapter lacks readingKey, the point comes from the chapter
     * url. Otherwise it is built from readingKey, the chapter's readingWork (falling back to
     * libraryReadingWork, then the target url), and an optional volume and number parsed as
     * BigDecimal. Any parse or lookup failure, such as a readingVolume of "x", falls back to the
     * url point, so one bad chapter never stops the scan.
     */
    static ReadOrder.Point indexedPoint(JSONObject target, JSONObject chapter,
            boolean indexed) {
        if (!indexed || !chapter.has("readingKey")) {
            return ReadOrder.point(chapter.optString("url"));
        }
        try {
            String work = chapter.optString("readingWork");
            if (work.isEmpty()) {
                work = target.optString("libraryReadingWork", target.optString("url"));
            }
            return new ReadOrder.Point(chapter.getString("readingKey"), work,
                    chapter.has("readingVolume") ? new BigDecimal(chapter.getString("readingVolume")) : null,
                    chapter.has("readingNumber") ? new BigDecimal(chapter.getString("readingNumber")) : null);
        } catch (Exception ignored) {
            return ReadOrder.point(chapter.optString("url"));
        }
    }

    static Set<String> completedKeys(JSONObject target, String current,
                                     Set<String> explicit, Function<JSONObject, String> keys) {
        ChapterScan scan = new ChapterScan(target, current, explicit, keys);
        return scan.done;
    }

    /**
     * Returns item unchanged when target is null; otherwise it writes the fields into item and
     * returns that same object. An exception part way through ends the writing quietly, so fields
     * already written stay in place.
     */
    static JSONObject summarize(JSONObject target, JSONObject item, String url,
                                         Set<String> explicit, int loaded,
                                         Function<JSONObject, String> keys) {
        if (target == null) return item;
        try {
            ChapterScan scan = new ChapterScan(target, url, explicit, keys);
            Set<String> known = scan.known;
            Set<String> done = scan.done;
            JSONArray chapters = target.optJSONArray("chapters");
            ReadOrder.Point current = scan.current;
            if (chapters != null) item.put("chapterCount", known.size());
            // published is the larger of the known count and loaded when nothing is known or the
            // list is flagged incomplete (the flag defaults to complete); otherwise it is the
            // known count. Example: 10 known keys, chapterListComplete false and loaded 14 give
            // 14.
            int published = known.isEmpty() || !target.optBoolean("chapterListComplete", true)
                    ? Math.max(known.size(), Math.max(0, loaded)) : known.size();
            // With known keys, only done keys found in the list are counted, so explicit keys for
            // unlisted chapters are ignored; with none known, done's size is used, capped by
            // published.
            int read = known.isEmpty() ? Math.min(published, done.size())
                    : (int) known.stream().filter(done::contains).count();
            // With no chapter keys, an unfinished current position keeps at least one chapter
            // unread: published 5 and a done size of 5 give read 4.
            if (known.isEmpty() && current != null && !done.contains(current.key)) {
                read = Math.min(read, Math.max(0, published - 1));
            }
            // Clamping to 0..published keeps the unread count written below from going negative.
            read = Math.max(0, Math.min(published, read));
            item.put("libraryKnownCount", published)
                .put("libraryReadCount", read)
                .put("libraryUnreadCount", Math.max(0, published - read));
            String next = "";
            String position = url == null ? "" : url;
            // A next chapter is searched for only when the current chapter itself is done;
            // otherwise the continue position stays the current url.
            if (current != null && done.contains(current.key) && chapters != null) {
                String currentQuery = URI.create(url).getRawQuery();
                ReadOrder.Point best = null;
                for (int i = 0; i < chapters.length(); i++) {
                    JSONObject chapter = chapters.optJSONObject(i);
                    if (chapter == null) continue;
                    ReadOrder.Point point = scan.points[i];
                    // A candidate needs a point, must be unread and must come after the current
                    // point.
                    if (point == null || done.contains(point.key) || !current.before(point)) continue;
                    String chapterUrl = chapter.optString("url");
                    // A candidate that ties best on volume and number replaces it when its url
                    // query equals the current url's query, so among equal chapter numbers the one
                    // sharing the current query wins.
                    boolean alternate = best != null
                            && point.volume.compareTo(best.volume) == 0
                            && point.number.compareTo(best.number) == 0
                            && Objects.equals(URI.create(chapterUrl).getRawQuery(), currentQuery);
                    if (best == null || point.before(best) || alternate) {
                        best = point;
                        next = chapterUrl;
                    }
                }
                // The chosen chapter's url gets #page=0 added, so reading continues from its first
                // page.
                if (!next.isEmpty()) position = next + "#page=0";
            }
            item.put("libraryContinuePosition", position);
        } catch (Exception ignored) {
        }
        return item;
    }
}
