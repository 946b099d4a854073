/*
 * Decides whether reading positions and chapter records refer to the same content, using chapter
 * URLs, syncMeta identity and a SHA-256 fingerprint over page keys and sizes. fingerprint is the
 * shared test behind recoverContext, proof and valid. proof issues a timestamped match that valid
 * and cached accept for three minutes, and only while the station chapter still yields the same
 * fingerprint. Most checks answer null, false or an empty string on mismatch or parse failure.
 */
package me.zaza.reader;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncContentMatch {
  static final long PROOF_AGE_MS = 3L * 60L * 1000L;

  private SyncContentMatch() {}

  /**
   * Positions match when SyncPolicy.work agrees and the raw URI paths are identical; fragments are
   * ignored and any exception means no match.
   */
  static boolean sameChapter(String a, String b) {
    try {
      String ua = SyncPolicy.position(a);
      String ub = SyncPolicy.position(b);
      return SyncPolicy.work(ua).equals(SyncPolicy.work(ub))
          && URI.create(ua).getRawPath().equals(URI.create(ub).getRawPath());
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * A position without a fragment makes getRawFragment return null, and the resulting exception
   * yields false.
   */
  static boolean coordinates(String a, String b) {
    try {
      return sameChapter(a, b)
          && URI.create(SyncPolicy.position(a)).getRawFragment().equals(
              URI.create(SyncPolicy.position(b)).getRawFragment());
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * When the target's chapter URL equals the anchor's or the candidate's, the result is the
   * anchor's chapter URL with the target's fragment; otherwise, or on failure, the target returns
   * unchanged.
   */
  static String align(String target, String anchor, String candidate) {
    try {
      String path = UrlPolicy.chapterUrl(target);
      if (!path.equals(UrlPolicy.chapterUrl(anchor))
          && !path.equals(UrlPolicy.chapterUrl(candidate))) return target;
      return UrlPolicy.chapterUrl(anchor) + "#"
          + URI.create(SyncPolicy.position(target)).getRawFragment();
    } catch (Exception e) {
      return target;
    }
  }

  static String fingerprint(JSONObject chapter) {
    try {
      JSONArray pages = chapter.optJSONArray("pages");
      // Without a pages array, a stored fingerprint is trusted only if it is 64 lowercase hex
      // characters and the saved page count lies in 1..1000.
      if (pages == null) {
        int count = SyncChapterRecord.imageCount(chapter);
        String value = chapter.optString("sourcePageFingerprint");
        return count > 0 && count <= 1000
            && value.matches("[a-f0-9]{64}") ? value : "";
      }
      if (pages.length() < 1 || pages.length() > 1000) return "";
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < pages.length(); i++) {
        JSONObject page = pages.getJSONObject(i);
        String key = page.optString("sourceKey");
        // Source dimensions win over display ones; a page lacking both reads 0 and voids the whole
        // fingerprint.
        int width = page.optInt("sourceWidth", page.optInt("width"));
        int height = page.optInt("sourceHeight", page.optInt("height"));
        if (!key.matches("[a-f0-9]{64}") || width < 1 || height < 1) return "";
        // Each page adds index:key:width:height; so reordering pages changes the digest, e.g. page
        // 0 at 800 by 1200 adds "0:<key>:800:1200;".
        builder.append(i).append(':').append(key).append(':').append(width).append(':')
            .append(height).append(';');
      }
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(
          builder.toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      // Masking with 255 turns each signed byte into two lowercase hex digits, giving the 64
      // characters the stored-fingerprint check accepts.
      for (byte value : digest) out.append(String.format(Locale.ROOT, "%02x", value & 255));
      return out.toString();
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Builds a chapter context for a local position from a complete record when work, chapter URL,
   * page bounds, tracker identity and any existing station chapter all agree; null on the first
   * disagreement.
   */
  static JSONObject recoverContext(JSONObject station, String local, JSONObject record,
      JSONObject tracker) throws JSONException {
    if (station == null || record == null || tracker == null || !record.optBoolean("complete")) {
      return null;
    }
    String path;
    try {
      path = UrlPolicy.chapterUrl(local);
      if (!station.optString("work").equals(SyncPolicy.work(local))) return null;
      if (!path.equals(UrlPolicy.chapterUrl(record.optString("url")))) return null;
    } catch (IllegalArgumentException e) {
      return null;
    }
    int count = SyncChapterRecord.imageCount(record);
    String print = fingerprint(record);
    if (count < 1 || count > 1000 || print.isEmpty()) return null;
    int page;
    try {
      // The first five fragment characters are skipped and the rest parsed as the page index; a
      // non-numeric rest throws NumberFormatException, an IllegalArgumentException, so null is
      // returned.
      page = Integer.parseInt(URI.create(SyncPolicy.position(local)).getRawFragment().substring(5));
    } catch (IllegalArgumentException e) {
      return null;
    }
    // Indexes are zero-based, so with 20 images index 19 is the last accepted.
    if (page >= count) return null;
    JSONObject meta = record.optJSONObject("syncMeta");
    GroupleSources.Site source = GroupleSources.forUrl(path);
    // The tracker needs a positive externalId equal to the record's; a missing tracker siteId or
    // type counts as the URL's site and MANGA, while the record's must be present.
    if (meta == null || source == null || tracker.optLong("externalId") < 1
        || tracker.optLong("externalId") != meta.optLong("externalId")
        || !source.siteId.equals(tracker.optString("siteId", source.siteId))
        || !source.siteId.equals(meta.optString("siteId"))
        || !"MANGA".equals(tracker.optString("type", "MANGA"))
        || !"MANGA".equals(meta.optString("type"))) return null;
    for (String k : new String[] {
        "vol", "num"
    }) {
      Object value = meta.opt(k);
      if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())
          || ((Number) value).doubleValue() < 0) return null;
    }
    JSONObject chapter = station.optJSONObject("chapter");
    if (chapter != null) {
      if (chapter.optBoolean("chapterCheckpoint")) return null;
      try {
        if (!path.equals(UrlPolicy.chapterUrl(chapter.optString("url")))) return null;
      } catch (IllegalArgumentException e) {
        return null;
      }
      // Counts are compared only when the station chapter records one, and a station chapter
      // without a fingerprint accepts the record's.
      if ((chapter.has("pages") || chapter.has("sourcePageCount"))
          && SyncChapterRecord.imageCount(chapter) != count) return null;
      String old = fingerprint(chapter);
      if (!old.isEmpty() && !old.equals(print)) return null;
      JSONObject oldMeta = chapter.optJSONObject("syncMeta");
      if (oldMeta != null) {
        for (String k : new String[] {
            "externalId", "siteId", "type", "vol", "num"
        })
          if (oldMeta.has(k)) {
            if ("vol".equals(k) || "num".equals(k)) {
              Object oldValue = oldMeta.opt(k);
              if (!(oldValue instanceof Number) || Double.compare(
                  ((Number) oldValue).doubleValue(), meta.getDouble(k)) != 0) return null;
            } else if (!oldMeta.optString(k).equals(meta.optString(k))) return null;
          }
      }
    }
    // Station fields take precedence, but page count, fingerprint and a copy of the record's
    // syncMeta always come from the record.
    JSONObject out = chapter == null ? SyncChapterRecord.compact(record)
        : new JSONObject(SyncChapterRecord.compact(chapter).toString());
    return out.put("sourcePageCount", count).put("sourcePageFingerprint", print)
        .put("syncMeta", new JSONObject(meta.toString()));
  }

  /**
   * Issues a proof only when both positions share a chapter, station chapter and complete record
   * share a non-empty fingerprint, and both indexes fall below the image count; parse failures
   * propagate.
   */
  static JSONObject proof(JSONObject station, String local, String remote, JSONObject record)
      throws Exception {
    JSONObject chapter = station.optJSONObject("chapter");
    if (chapter == null || !sameChapter(local, remote)
        || !UrlPolicy.chapterUrl(chapter.optString("url"))
            .equals(UrlPolicy.chapterUrl(local))) return null;
    if (record == null || !record.optBoolean("complete")
        || !UrlPolicy.chapterUrl(record.optString("url"))
            .equals(UrlPolicy.chapterUrl(remote))) return null;
    String print = fingerprint(chapter);
    if (print.isEmpty() || !print.equals(fingerprint(record))) return null;
    int a = Integer.parseInt(
        URI.create(SyncPolicy.position(local)).getRawFragment().substring(5));
    int b = Integer.parseInt(URI.create(SyncPolicy.position(remote))
        .getRawFragment().substring(5));
    if (a >= SyncChapterRecord.imageCount(chapter)
        || b >= SyncChapterRecord.imageCount(chapter)) return null;
    return new JSONObject().put("local", local).put("remote", remote)
        .put("fingerprint", print).put("verifiedAt", System.currentTimeMillis());
  }

  static boolean valid(JSONObject station, JSONObject proof, String local,
      String remote) {
    if (proof == null || !sameChapter(local, remote)) return false;
    // A future verifiedAt gives a negative age and is rejected, as is anything older than 180000
    // ms; a missing verifiedAt reads as 0 and is far too old.
    long age = System.currentTimeMillis() - proof.optLong("verifiedAt");
    if (age < 0 || age > PROOF_AGE_MS) return false;
    try {
      if (!UrlPolicy.chapterUrl(local).equals(UrlPolicy.chapterUrl(proof.optString("local")))
          || !UrlPolicy.chapterUrl(remote)
              .equals(UrlPolicy.chapterUrl(proof.optString("remote")))) return false;
    } catch (Exception e) {
      return false;
    }
    JSONObject chapter = station.optJSONObject("chapter");
    if (chapter == null) return false;
    try {
      if (!UrlPolicy.chapterUrl(chapter.optString("url"))
          .equals(UrlPolicy.chapterUrl(local))) return false;
    } catch (Exception e) {
      return false;
    }
    try {
      int count = SyncChapterRecord.imageCount(chapter);
      if (Integer.parseInt(
          URI.create(SyncPolicy.position(local)).getRawFragment().substring(5)) >= count
          || Integer.parseInt(URI.create(SyncPolicy.position(remote))
              .getRawFragment().substring(5)) >= count) return false;
    } catch (Exception e) {
      return false;
    }
    String print = fingerprint(chapter);
    // The fingerprint is recomputed from the current station chapter, so changed pages invalidate
    // an earlier proof.
    return !print.isEmpty() && print.equals(proof.optString("fingerprint"));
  }

  /**
   * The entry acts as both station and proof holder, and the remote position must match its stored
   * local position down to the fragment.
   */
  static boolean cached(JSONObject entry, String remote) {
    return coordinates(entry.optString("local"), remote)
        && valid(entry, entry.optJSONObject("contentMatch"), entry.optString("local"),
            remote);
  }
}
