/*
 * Decides which chapters of a followed series count as new and which may be fetched automatically.
 * Chapters are identified by canonical URL and grouped by translation branch. They are ordered by
 * volume, then number, and only when both belong to the same work. additions finds chapters that
 * appeared since a previous listing. backlog lists pending chapters between the read position and
 * a base chapter, and automaticAllowed checks one target against the same two anchors, which
 * anchor resolves from the series' chapter list.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterAutoPolicy {
  /**
   * An empty string means the URL could not be canonicalized, and callers skip such chapters.
   */
  static String identity(JSONObject chapter) {
    try {
      return UrlPolicy.chapterUrl(chapter.optString("url"));
    } catch (Exception error) {
      return "";
    }
  }

  /**
   * The branch comes from the URL on MangaLib sites and from the translationBranch field
   * elsewhere; any failure gives "!invalid".
   */
  static String branch(JSONObject chapter) {
    try {
      return MangaLibUrls.site(chapter.optString("url"))
          ? MangaLibUrls.branch(chapter.optString("url"))
          : chapter.optString("translationBranch");
    } catch (Exception error) {
      return "!invalid";
    }
  }

  /**
   * Returns null when either side is missing, the works differ or cannot be derived, or either
   * chapter lacks a number. Volume decides first, so volume 2 chapter 1 sorts after volume 1
   * chapter 40.
   */
  static Integer compare(JSONObject left, JSONObject right) {
    if (left == null || right == null) return null;
    try {
      if (!SyncPolicy.work(left.optString("url")).equals(SyncPolicy.work(right.optString("url")))) return null;
    } catch (Exception error) {
      return null;
    }
    ChapterNewsModel.Row first = new ChapterNewsModel.Row(left);
    ChapterNewsModel.Row second = new ChapterNewsModel.Row(right);
    if (first.number == null || second.number == null) return null;
    int volume = first.volume.compareTo(second.volume);
    return volume == 0 ? first.number.compareTo(second.number) : volume;
  }

  /**
   * Prefers the listed chapter whose read-order key matches. Otherwise it builds a bare object
   * holding only the canonical URL, and returns null for an empty key or a URL that fails
   * canonicalizing.
   */
  static JSONObject anchor(JSONArray chapters, String rawUrl) {
    String key = ReadOrder.key(rawUrl);
    if (key.isEmpty()) return null;
    if (chapters != null) {
      for (int i = 0; i < chapters.length(); i++) {
        JSONObject item = chapters.optJSONObject(i);
        if (item != null && key.equals(ReadOrder.key(item.optString("url")))) return item;
      }
    }
    try {
      return new JSONObject().put("url", UrlPolicy.chapterUrl(rawUrl));
    } catch (Exception error) {
      return null;
    }
  }

  static JSONArray additions(JSONArray previous, JSONArray current) {
    JSONArray result = new JSONArray();
    // With no previous listing the result is empty, so a first load reports no additions.
    if (previous == null || previous.length() == 0 || current == null) return result;
    Set<String> known = new HashSet<>();
    Map<String, JSONObject> firstByBranch = new HashMap<>();
    for (int index = 0; index < previous.length(); index++) {
      JSONObject item = previous.optJSONObject(index);
      if (item == null) continue;
      String id = identity(item);
      if (id.isEmpty()) continue;
      known.add(id);
      String itemBranch = branch(item);
      JSONObject first = firstByBranch.get(itemBranch);
      Integer relation = compare(item, first);
      // compare against a missing first returns null, so the first item seen in a branch is stored
      // through the first == null test.
      if (first == null || (relation != null && relation < 0)) firstByBranch.put(itemBranch, item);
    }
    for (int index = 0; index < current.length(); index++) {
      JSONObject item = current.optJSONObject(index);
      if (item == null) continue;
      String id = identity(item);
      // A branch absent from previous has no earliest chapter, so compare gives null and its
      // chapters are never reported. Example: previous holds chapters 5 to 10 of branch A; a new
      // chapter 11 is reported, but chapter 3 is not, because it sorts before 5.
      Integer relation = compare(item, firstByBranch.get(branch(item)));
      // known.add also drops repeats within current.
      if (!id.isEmpty() && relation != null && relation >= 0 && known.add(id)) result.put(item);
    }
    return result;
  }

  static JSONArray backlog(JSONObject series, String baseUrl, Set<String> ownedKeys,
                           JSONArray incoming, Set<String> rejected) {
    // rejected must not be null, though ownedKeys may be.
    JSONArray chapters = series.optJSONArray("chapters");
    JSONObject base = anchor(chapters, baseUrl);
    JSONObject readThrough = anchor(chapters, series.optString("readThrough"));
    Set<String> keys = ownedKeys == null ? Collections.emptySet() : ownedKeys;
    Set<String> inserted = new HashSet<>();
    Map<String, JSONObject> all = new LinkedHashMap<>();
    if (chapters != null) {
      for (int index = 0; index < chapters.length(); index++) {
        JSONObject item = chapters.optJSONObject(index);
        if (item != null && !identity(item).isEmpty()) all.put(identity(item), item);
      }
    }
    // Incoming chapters only fill identities the series lacks, but every one is marked as
    // inserted.
    if (incoming != null) {
      for (int index = 0; index < incoming.length(); index++) {
        JSONObject item = incoming.optJSONObject(index);
        if (item == null || identity(item).isEmpty()) continue;
        inserted.add(identity(item));
        all.putIfAbsent(identity(item), item);
      }
    }
    List<JSONObject> result = new ArrayList<>();
    Set<String> emitted = new HashSet<>();
    // The base chapter's branch wins, then the read-through chapter's branch; an empty string
    // disables branch filtering.
    String selectedBranch = base != null ? branch(base)
        : readThrough != null ? branch(readThrough) : "";
    for (JSONObject item : all.values()) {
      String id = identity(item);
      String key = ReadOrder.key(item.optString("url"));
      Integer afterBase = compare(item, base);
      Integer afterReadThrough = compare(item, readThrough);
      try {
        if (!SyncPolicy.work(series.optString("url")).equals(SyncPolicy.work(item.optString("url")))) continue;
      } catch (Exception ignored) {
        continue;
      }
      // Skips other branches, owned chapters, anything at or before read-through, anything before
      // base, and rejected or repeated ids. A chapter that cannot be placed after either anchor is
      // kept only if it arrived in incoming.
      if ((!selectedBranch.isEmpty() && !selectedBranch.equals(branch(item)))
          || keys.contains(key)
          || (afterReadThrough != null && afterReadThrough <= 0)
          || (afterBase != null && afterBase < 0)
          || (!((afterBase != null && afterBase >= 0)
              || (afterReadThrough != null && afterReadThrough > 0))
          && !inserted.contains(id))
          || rejected.contains(id)
          || !emitted.add(id)) continue;
      result.add(item);
    }
    // Chapters that cannot be compared fall back to ordering by identity text.
    result.sort((left, right) -> {
      Integer value = compare(left, right);
      return value == null ? identity(left).compareTo(identity(right)) : value;
    });
    JSONArray projected = new JSONArray();
    for (JSONObject item : result) projected.put(item);
    return projected;
  }

  /**
   * A target is allowed only when it is not owned, is at or after base, and is strictly after
   * read-through; a null comparison does not block it. Example: with read-through at chapter 10,
   * chapter 10 is refused and chapter 11 allowed.
   */
  static boolean automaticAllowed(JSONObject series, String targetUrl, String baseUrl, Set<String> ownedKeys) {
    String key = ReadOrder.key(targetUrl);
    // && binds tighter than ||, so a null ownedKeys set passes this check.
    if (key.isEmpty() || ownedKeys != null && ownedKeys.contains(key)) return false;
    JSONObject target;
    try {
      // The target carries only its URL, so comparisons rest on what ChapterNewsModel.Row can read
      // from that field alone.
      target = new JSONObject().put("url", targetUrl);
    } catch (Exception error) {
      return false;
    }
    JSONArray chapters = series.optJSONArray("chapters");
    JSONObject base = anchor(chapters, baseUrl);
    JSONObject readThrough = anchor(chapters, series.optString("readThrough"));
    Integer afterBase = compare(target, base);
    Integer afterReadThrough = compare(target, readThrough);
    return (afterBase == null || afterBase >= 0)
        && (afterReadThrough == null || afterReadThrough > 0);
  }

  private ChapterAutoPolicy() {}
}
