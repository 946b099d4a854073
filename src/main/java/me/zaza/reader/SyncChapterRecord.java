/*
 * Summarises chapter JSON records for sync and copies identity data from a matching record into a
 * local chapter only after strict checks. The counting helpers prefer live arrays and fall back to
 * saved counts. compact reduces a chapter to identity keys plus counts and a page fingerprint, and
 * recover and recoverMetadata return a compacted, enriched copy. Any failed check returns the
 * input object itself.
 */
package me.zaza.reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncChapterRecord {
  private SyncChapterRecord() {}

  /**
   * Accepts only Integer or Long values. Doubles, strings, missing keys, negatives and values of
   * Integer.MAX_VALUE or more all give -1, so 12L gives 12 while 12.0 gives -1.
   */
  static int savedCount(JSONObject o, String key) {
    Object v = o.opt(key);
    if (!(v instanceof Integer) && !(v instanceof Long)) return -1;
    long n = ((Number) v).longValue();
    return n < 0 || n >= Integer.MAX_VALUE ? -1 : (int) n;
  }

  /**
   * A pages array wins over the saved sourcePageCount even when it is empty; with neither, the -1
   * is clamped to 0.
   */
  static int imageCount(JSONObject o) {
    JSONArray pages = o.optJSONArray("pages");
    if (pages != null) return pages.length();
    return Math.max(0, savedCount(o, "sourcePageCount"));
  }

  static int textCount(JSONObject o) {
    int count;
    JSONArray paragraphs = o.optJSONArray("syncParagraphs");
    if (paragraphs != null) count = paragraphs.length();
    else count = savedCount(o, "sourceParagraphCount");
    // The result is one above the paragraph count, so 3 paragraphs give 4, while no usable count
    // gives 0.
    return count < 0 ? 0 : count + 1;
  }

  /**
   * Only a station without a page fingerprint is changed. It gains the record's fingerprint when
   * both share a chapter URL, an image count between 1 and 1000, and equal externalId, siteId and
   * type; the copy drops pages and other unlisted keys.
   */
  static JSONObject recover(JSONObject station, JSONObject record)
      throws JSONException {
    if (station == null || record == null || !SyncContentMatch
        .fingerprint(station).isEmpty()) {
      return station;
    }
    try {
      if (!UrlPolicy.chapterUrl(station.optString("url")).equals(
          UrlPolicy.chapterUrl(record.optString("url")))) return station;
    } catch (IllegalArgumentException e) {
      return station;
    }
    int count = imageCount(station);
    if (count < 1 || count > 1000 || count != imageCount(record)) return station;
    JSONObject meta = station.optJSONObject("syncMeta");
    JSONObject remote = record.optJSONObject("syncMeta");
    if (meta == null || remote == null
        || meta.optLong("externalId") != remote.optLong("externalId")
        || !meta.optString("siteId").equals(remote.optString("siteId"))
        || !meta.optString("type").equals(remote.optString("type"))) {
      return station;
    }
    String fingerprint = SyncContentMatch.fingerprint(record);
    return fingerprint.isEmpty() ? station
        : compact(station).put("sourcePageFingerprint", fingerprint);
  }

  /**
   * Checkpoint chapters never need metadata; others do when syncMeta is missing or lacks vol or
   * num.
   */
  static boolean needsMetadata(JSONObject c) {
    if (c == null || c.optBoolean("chapterCheckpoint")) return false;
    JSONObject meta = c.optJSONObject("syncMeta");
    return meta == null || !meta.has("vol") || !meta.has("num");
  }

  // Fills only missing vol/num coordinates from a record of the same chapter.
  static JSONObject recoverMetadata(JSONObject local, JSONObject record, JSONObject preferred)
      throws JSONException {
    if (!needsMetadata(local) || record == null) return local;
    try {
      if (!UrlPolicy.chapterUrl(local.optString("url")).equals(
          UrlPolicy.chapterUrl(record.optString("url")))) return local;
    } catch (IllegalArgumentException e) {
      return local;
    }
    int count = imageCount(local);
    if (count < 1 || count > 1000 || count != imageCount(record)) return local;

    JSONObject oldMeta = local.optJSONObject("syncMeta");
    JSONObject newMeta = record.optJSONObject("syncMeta");
    // A given preferred meta replaces the local one for the identity checks, while oldMeta still
    // decides which values are kept.
    JSONObject freshMeta = preferred == null ? oldMeta : preferred;
    if (newMeta == null || freshMeta == null
        || freshMeta.optLong("externalId") < 1
        || freshMeta.optLong("externalId") != newMeta.optLong("externalId")
        || !"MANGA".equals(newMeta.optString("type"))
        || !"MANGA".equals(freshMeta.optString("type", "MANGA"))) return local;
    // The site resolved from the local URL must match the record's siteId and freshMeta's, where a
    // missing siteId in freshMeta counts as matching.
    GroupleSources.Site source =
        GroupleSources.forUrl(local.optString("url"));
    if (source == null || !source.siteId.equals(newMeta.optString("siteId"))
        || !source.siteId.equals(freshMeta.optString("siteId", source.siteId))) {
      return local;
    }

    if (oldMeta != null) for (String k : new String[] {
        "externalId", "siteId", "type"
    })
      if (oldMeta.has(k) && !oldMeta.optString(k).equals(newMeta.optString(k))) {
        return local;
      }

    for (String k : new String[] {
        "vol", "num"
    }) {
      Object value = newMeta.opt(k);
      // Both coordinates must be finite non-negative numbers in the record, and a value already
      // stored locally must compare equal: 3 against 3.0 passes, 3 against 4 rejects the update.
      if (!(value instanceof Number)
          || !Double.isFinite(((Number) value).doubleValue())
          || ((Number) value).doubleValue() < 0) return local;
      if (oldMeta != null && oldMeta.has(k)) {
        Object old = oldMeta.opt(k);
        if (!(old instanceof Number) || Double.compare(
            ((Number) old).doubleValue(), ((Number) value).doubleValue()) != 0) {
          return local;
        }
      }
    }

    String oldPrint = SyncContentMatch.fingerprint(local);
    String newPrint = SyncContentMatch.fingerprint(record);
    // An empty local fingerprint accepts any record fingerprint; a non-empty one must match
    // exactly.
    if (!oldPrint.isEmpty() && !oldPrint.equals(newPrint)) return local;
    JSONObject updated = compact(local);
    // Without local meta only the three identity keys come from the record; otherwise the local
    // meta is deep-copied through its string form, so existing coordinates stay and only missing
    // ones are filled.
    JSONObject meta = oldMeta == null ? new JSONObject(newMeta, new String[] {
        "externalId", "siteId", "type"
    }) : new JSONObject(oldMeta.toString());
    for (String k : new String[] {
        "vol", "num"
    }) {
      if (!meta.has(k)) meta.put(k, newMeta.get(k));
    }
    return updated.put("syncMeta", meta);
  }

  static JSONObject compact(JSONObject chapter) throws JSONException {
    JSONObject out = new JSONObject();
    for (String k : new String[] {
        "url", "sourceId", "sourceContentId", "sourceExternalId",
        "translationBranch", "volume", "number", "syncMeta",
        "chapterCheckpoint", "sourceLinkedFrom", "sourceLinkProof",
        "sourceChapterNumberMatch", "sourceChapterMatch"
    }) {
      if (chapter.has(k)) out.put(k, chapter.get(k));
    }
    int pages = imageCount(chapter);
    // sourcePageCount is written only when backed by a pages array or a valid saved count, so a
    // chapter with neither gains no count of 0.
    if (chapter.has("pages") || savedCount(chapter, "sourcePageCount") >= 0) {
      out.put("sourcePageCount", pages);
    }
    String fingerprint = SyncContentMatch.fingerprint(chapter);
    if (!fingerprint.isEmpty()) out.put("sourcePageFingerprint", fingerprint);
    JSONArray paragraphs = chapter.optJSONArray("syncParagraphs");
    int text =
        paragraphs != null ? paragraphs.length() : savedCount(chapter, "sourceParagraphCount");
    if (text >= 0) out.put("sourceParagraphCount", text);
    return out;
  }
}
