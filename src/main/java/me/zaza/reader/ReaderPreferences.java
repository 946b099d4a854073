/*
 * Reads and writes reader switches for one work: a value is taken from the work's
 * readerPreferences object in LocalState, stored under work:<id>, and if it is absent or of the
 * wrong type the app-wide SharedPreferences value is used. Writers accept only a fixed set of
 * boolean keys and a numeric tap profile, change that nested object and store the whole entry back
 * under LocalState.LOCK.
 */
package me.zaza.reader;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Reader preferences stored per work, falling back to app settings. */
final class ReaderPreferences {
  private ReaderPreferences() {}

  /**
   * An exception from the URL lookup leaves an empty id; getters then read the entry keyed by bare
   * work:, while both put methods throw.
   */
  static String work(JSONObject entry) {
    // Falls back to deriving the work from the entry's URL.
    String workId = entry.optString("work");
    if (workId.isEmpty()) workId = entry.optString("workId");
    if (workId.isEmpty()) {
      try {
        workId = SyncPolicy.work(entry.optString("url"));
      } catch (Exception ignored) {
      }
    }
    return workId;
  }

  static boolean get(Context context, JSONObject entry, String key, boolean fallback) {
    JSONObject state = new LocalState(context).get("work:" + work(entry));
    JSONObject syncedReaderPreferences = state.optJSONObject("readerPreferences");
    // Only a real JSON boolean wins; a stored string such as "true" falls through to the app
    // setting.
    return syncedReaderPreferences != null && syncedReaderPreferences.opt(key) instanceof Boolean
        ? syncedReaderPreferences.optBoolean(key)
        : AppSettings.prefs(context).getBoolean(key, fallback);
  }

  static int number(Context context, JSONObject entry, String key, int fallback) {
    JSONObject state = new LocalState(context).get("work:" + work(entry));
    JSONObject syncedReaderPreferences = state.optJSONObject("readerPreferences");
    // Any JSON number is accepted and narrowed by optInt, so 2.0 reads as 2.
    return syncedReaderPreferences != null && syncedReaderPreferences.opt(key) instanceof Number
        ? syncedReaderPreferences.optInt(key, fallback)
        : AppSettings.prefs(context).getInt(key, fallback);
  }

  static void putNumber(Context context, JSONObject entry, String key, int value) {
    // Only readerTapProfile with values 0 to 3 can be written.
    if (!"readerTapProfile".equals(key) || value < 0 || value > 3) {
      throw new IllegalArgumentException("Unknown reader profile");
    }
    String workId = work(entry);
    if (workId.isEmpty()) throw new IllegalArgumentException("Missing work identity");
    // The read-modify-write of the entry holds LOCK, so two writers that both take it cannot
    // overwrite each other's keys.
    synchronized (LocalState.LOCK) {
      try {
        LocalState state = new LocalState(context);
        String storageKey = "work:" + workId;
        JSONObject saved = state.get(storageKey);
        saved.put("url", workId);
        JSONObject reader = saved.optJSONObject("readerPreferences");
        if (reader == null) reader = new JSONObject();
        reader.put(key, value);
        saved.put("readerPreferences", reader);
        state.put(storageKey, saved);
      } catch (JSONException error) {
        // JSON failures surface as an unchecked IllegalStateException.
        throw new IllegalStateException(error);
      }
    }
  }

  /**
   * Same storage steps as putNumber, for boolean keys.
   */
  static void put(Context context, JSONObject entry, String key, boolean value) {
    // Only known preference keys are accepted.
    if (!Arrays.asList(
            "pagedReader",
            "readerRtl",
            "readerFitScreen",
            "readerCropEdges",
            "readerHqOnZoom",
            "readerSplitWide",
            "readerPageGaps",
            "readerVolumeInvert")
        .contains(key)) {
      throw new IllegalArgumentException("Unknown reader preference");
    }
    String workId = work(entry);
    if (workId.isEmpty()) throw new IllegalArgumentException("Missing work identity");
    synchronized (LocalState.LOCK) {
      try {
        LocalState state = new LocalState(context);
        String storageKey = "work:" + workId;
        JSONObject saved = state.get(storageKey);
        saved.put("url", workId);
        JSONObject reader = saved.optJSONObject("readerPreferences");
        if (reader == null) reader = new JSONObject();
        reader.put(key, value);
        saved.put("readerPreferences", reader);
        state.put(storageKey, saved);
      } catch (JSONException error) {
        throw new IllegalStateException(error);
      }
    }
  }
}
