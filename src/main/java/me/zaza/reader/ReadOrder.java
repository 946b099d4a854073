/*
 * Decides the reading order of chapter links and the keys that identify them. point turns a link
 * or a stored chapter record into a Point of work, volume and number. It tries source manifests
 * first, then Remanga and MangaLib URL forms, then a generic path shape. compare and before tell
 * whether one chapter comes before another, with null when the order cannot be known. key gives a
 * chapter key, and digest and recipe give a hash and a description of the reading rules used for a
 * link.
 */
package me.zaza.reader;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReadOrder {
    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters. Each byte becomes two
     * digits, high half first: byte 0xAB gives b = 171, 171 >>> 4 = 10 → 'a' and 171 & 15 = 11 →
     * 'b'.
     */
    static String digest(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            char[] out = new char[hash.length * 2];
            for (int i = 0; i < hash.length; i++) {
                int b = hash[i] & 255;
                out[i * 2] = "0123456789abcdef".charAt(b >>> 4);
                out[i * 2 + 1] = "0123456789abcdef".charAt(b & 15);
            }
            return new String(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Without a manifest, a fixed built-in marker. A manifest without ota contributes its id and
     * URL layout fields; one with ota contributes its id and the recipe hash it carries.
     */
    static String recipe(String link) {
        SourceManifest manifest = SourceAdapters.forUrl(link);
        return manifest == null
                ? "builtin-2"
                : manifest.ota == null
                ? manifest.id + "|" + manifest.canonicalBase + "|" + manifest.chapterSegments + "|"
                + manifest.volumePrefix
                : manifest.id + "|" + manifest.ota.readingRecipeSha256;
    }

    /**
     * A chapter position. volume and number stay null when the link gives no numeric position; key
     * identifies the chapter itself.
     */
    static final class Point {
        final String key;
        final String work;
        final BigDecimal volume;
        final BigDecimal number;

        Point(String key, String work, BigDecimal volume, BigDecimal number) {
            this.key = key;
            this.work = work;
            this.volume = volume;
            this.number = number;
        }

        /**
         * Strict order within one work: volume first, then number. Any missing part or a different
         * work gives false, which does not mean 'after'. BigDecimal compareTo ignores scale, so
         * 1.0 equals 1; e.g. vol 1 ch 10 is before vol 2 ch 1.
         */
        boolean before(Point other) {
            if (other == null || volume == null || number == null
                    || other.volume == null || other.number == null
                    || !work.equals(other.work)) return false;
            int order = volume.compareTo(other.volume);
            return order < 0 || order == 0 && number.compareTo(other.number) < 0;
        }
    }

    /**
     * Resolution order matters. The zazaza policy's readingPoint wins for any link it recognises.
     * A manifest that yields no point and is zazaza or has identity rules ends the search with
     * null instead of falling back to URL guessing. Any exception also yields null.
     */
    static Point point(String link) {
        try {
            SourceManifest policy = SourceAdapters.policy("zazaza");
            Point legacy = policy == null ? null : policy.readingPoint(link);
            if (legacy != null) return legacy;
            SourceManifest manifest = SourceAdapters.forUrl(link);
            if (manifest != null) {
                Point point = manifest.readingPoint(link);
                if (point != null) return point;
                if ("zazaza".equals(manifest.id)
                        || manifest.ota != null && manifest.ota.identityRules != null) return null;
            }
            // Remanga links give a key and work but no numbers; point(JSONObject) can fill the
            // numbers from a stored record.
            if (RemangaUrls.chapterUrl(link))
                return new Point(RemangaUrls.chapter(link),
                        RemangaUrls.work(link), null, null);
            if (MangaLibUrls.chapterUrl(link)) {
                // MangaLib volume and number come from parts[4] and parts[5] with their first
                // character dropped.
                String[] parts = MangaLibUrls.parts(link);
                return new Point(MangaLibUrls.chapter(link),
                        MangaLibUrls.work(link),
                        new BigDecimal(parts[4].substring(1)),
                        new BigDecimal(parts[5].substring(1)));
            }
            URI uri = URI.create(ArchiveImport.url(link.split("#")[0]) ? link : UrlPolicy.chapterUrl(link));
            String path = uri.getPath();
            int end = path.length();
            while (end > 0 && path.charAt(end - 1) == '/') end--;
            path = path.substring(0, end);
            String[] parts = path.split("/");
            if (parts.length < 2) return null;
            String work = uri.getScheme() + "://" + uri.getRawAuthority() + "/" + parts[1];
            BigDecimal volume = null;
            BigDecimal number = null;
            if (parts.length == 4 && parts[2].startsWith("vol")) {
                try {
                    volume = new BigDecimal(parts[2].substring(3));
                    number = new BigDecimal(parts[3]);
                } catch (NumberFormatException ignored) {
                }
            }
            return new Point(path, work, volume, number);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the URL-derived point when it already has both numbers. Otherwise only a Remanga
     * chapter record may supply them, and only after its content id, translation branch, external
     * id and work agree with the URL; anything else returns null.
     */
    static Point point(JSONObject record) {
        if (record == null) return null;
        Point point = point(record.optString("url"));
        if (point != null && (point.volume == null || point.number == null)) {
            if ("remanga".equals(record.optString("sourceId"))
                    && RemangaUrls.chapterUrl(record.optString("url"))) {
                try {
                    String key = RemangaUrls.chapter(record.getString("url"));
                    // sourceExternalId may be empty, but if present it must be a positive number
                    // of up to twelve digits, like translationBranch. A work field, if present,
                    // must match the URL's work.
                    if (!RemangaUrls.chapterId(key).equals(record.optString("sourceContentId"))
                            || !record.optString("translationBranch").matches("[1-9][0-9]{0,11}")
                            || !record.optString("sourceExternalId").isEmpty()
                            && !record.optString("sourceExternalId").matches("[1-9][0-9]{0,11}")
                            || !record.optString("work", point.work).equals(point.work)) return null;
                    String volume = record.optString("volume");
                    String number = record.optString("number");
                    // Volume allows up to five integer digits and number up to six, each with up
                    // to five decimals, e.g. 3 and 12.5.
                    return volume.matches("[0-9]{1,5}(?:\\.[0-9]{1,5})?")
                            && number.matches("[0-9]{1,6}(?:\\.[0-9]{1,5})?")
                            ? new Point(key, point.work, new BigDecimal(volume), new BigDecimal(number)) : null;
                } catch (Exception ignored) {
                    return null;
                }
            }
            return null;
        }
        return point;
    }

    /**
     * URL order is tried first. Only when it is unknown does this fall back to the Remanga records
     * in progress, which must belong to the same work as both links.
     */
    static Integer compare(JSONObject progress, String left, String right) {
        Integer url = compare(left, right);
        if (url != null) return url;
        try {
            if (!RemangaUrls.chapterUrl(left) || !RemangaUrls.chapterUrl(right)
                    || progress == null
                    || !progress.optString("url").equals(RemangaUrls.work(left))
                    || !RemangaUrls.work(left).equals(RemangaUrls.work(right))) return null;
            String leftChapter = RemangaUrls.chapter(left);
            String rightChapter = RemangaUrls.chapter(right);
            // The same chapter key counts as equal even without any records.
            if (leftChapter.equals(rightChapter)) return 0;
            JSONArray chapters = progress.optJSONArray("chapters");
            // The list is capped at 20000 entries. A chapter URL appearing twice makes the order
            // ambiguous and gives null, and so does a missing record, through point(null).
            if (chapters == null || chapters.length() > 20000) return null;
            JSONObject leftRecord = null;
            JSONObject rightRecord = null;
            for (int i = 0; i < chapters.length(); i++) {
                JSONObject chapter = chapters.optJSONObject(i);
                if (chapter == null) continue;
                String url2 = chapter.optString("url");
                if (leftChapter.equals(url2) && leftRecord == null) leftRecord = chapter;
                else if (leftChapter.equals(url2)) return null;
                if (rightChapter.equals(url2) && rightRecord == null) rightRecord = chapter;
                else if (rightChapter.equals(url2)) return null;
            }
            Point leftPoint = point(leftRecord);
            Point rightPoint = point(rightRecord);
            // Both records must resolve to numbered points on the same translation branch.
            if (leftPoint == null || rightPoint == null || leftPoint.volume == null
                    || rightPoint.volume == null
                    || !leftRecord.optString("translationBranch")
                    .equals(rightRecord.optString("translationBranch"))) return null;
            int order = leftPoint.volume.compareTo(rightPoint.volume);
            if (order != 0) return order;
            order = leftPoint.number.compareTo(rightPoint.number);
            // Equal positions under different chapter keys stay undecided (null) rather than 0.
            return order == 0 ? null : order;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Manifests with ota use their own readingPoint key when they carry identity rules or are not
     * zazaza, mangalib or remanga; an unresolved link then yields an empty key. Otherwise the
     * Remanga or MangaLib chapter key is used, else the chapter path without trailing slashes, or
     * an empty key on failure.
     */
    static String key(String link) {
        SourceManifest manifest = SourceAdapters.forUrl(link);
        if (manifest != null && manifest.ota != null && (manifest.ota.identityRules != null
                || !"zazaza".equals(manifest.id)
                && !"mangalib".equals(manifest.id)
                && !"remanga".equals(manifest.id))) {
            Point point = manifest.readingPoint(link);
            return point == null ? "" : point.key;
        }
        if (RemangaUrls.chapterUrl(link)) return RemangaUrls.chapter(link);
        if (MangaLibUrls.chapterUrl(link)) return MangaLibUrls.chapter(link);
        try {
            String path = URI.create(ArchiveImport.url(link.split("#")[0])
                    ? link : UrlPolicy.chapterUrl(link)).getPath();
            int end = path.length();
            while (end > 0 && path.charAt(end - 1) == '/') end--;
            return path.substring(0, end);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The source rules are chosen from first alone. Null means the order is unknown, including for
     * links of different works.
     */
    static Integer compare(String first, String second) {
        SourceManifest manifest = SourceAdapters.forUrl(first);
        if (manifest != null && manifest.ota != null && (manifest.ota.identityRules != null
                || !"zazaza".equals(manifest.id)
                && !"mangalib".equals(manifest.id)
                && !"remanga".equals(manifest.id))) {
            Point left = point(first);
            Point right = point(second);
            if (left == null || right == null || left.volume == null
                    || left.number == null
                    || right.volume == null || right.number == null
                    || !left.work.equals(right.work)) return null;
            // Unless the identity key mode is path (no rules count as url), both links must also
            // share a SourceLinkData.variant.
            if (!"path".equals(manifest.ota.identityRules == null
                    ? "url" : manifest.ota.identityRules.keyMode)
                    && !SourceLinkData.variant(first).equals(SourceLinkData.variant(second))) return null;
            int order = left.volume.compareTo(right.volume);
            return order == 0 ? left.number.compareTo(right.number) : order;
        }
        // Remanga links carry no numbers, so URL-only comparison gives null; compare(progress,
        // ...) can still order them from records.
        if (RemangaUrls.site(first) || RemangaUrls.site(second)) return null;
        if (MangaLibUrls.site(first) || MangaLibUrls.site(second)) return MangaLibUrls.compare(first, second);
        try {
            if (!SyncPolicy.work(first).equals(SyncPolicy.work(second))) return null;
            String[] parts = key(first).split("/");
            String[] next = key(second).split("/");
            // Generic keys must have the form /work/volN/number, e.g. /title/vol3/7 splits into
            // four parts. Volumes compare first, then numbers; non-numeric parts throw and give
            // null.
            if (parts.length != 4 || next.length != 4
                    || !parts[2].startsWith("vol") || !next[2].startsWith("vol")) return null;
            BigDecimal volume = new BigDecimal(parts[2].substring(3));
            int order = volume.compareTo(new BigDecimal(next[2].substring(3)));
            return order == 0 ? new BigDecimal(parts[3]).compareTo(new BigDecimal(next[3])) : order;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * An unknown order counts as not before.
     */
    static boolean before(String first, String second) {
        Integer order = compare(first, second);
        return order != null && order < 0;
    }
}
