/*
 * Shared ReaderHost that answers the reader's requests from app-wide preferences, per-work
 * preferences, Hub theme colors, localization and offline storage. Flags in PER_WORK and the tap
 * profile number are resolved per work when a work is given; all other keys read global
 * preferences. Color roles are first mapped to Hub palette values, which HubTheme then resolves.
 */
package me.zaza.reader;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** Reader host backed by Hub preferences, theme, localization and offline storage. */
final class HubReaderHost implements ReaderHost {
  static final HubReaderHost INSTANCE = new HubReaderHost();

  private HubReaderHost() {}

  /**
   * Only these boolean keys can differ per work; any other flag key always reads the global
   * preference, even when a work is passed.
   */
  private static final List<String> PER_WORK =
      Arrays.asList(
          "pagedReader", "readerRtl", "readerFitScreen", "readerCropEdges",
          "readerHqOnZoom", "readerSplitWide", "readerPageGaps",
          "readerVolumeInvert");

  @Override public boolean flag(Context context, JSONObject work, String key, boolean fallback) {
    if (work != null && PER_WORK.contains(key)) return ReaderPreferences.get(context, work, key, fallback);
    return AppSettings.prefs(context).getBoolean(key, fallback);
  }

  @Override public int number(Context context, String key, int fallback) {
    return AppSettings.prefs(context).getInt(key, fallback);
  }

  /**
   * readerTapProfile is the only number stored per work; all other keys fall back to the global
   * lookup.
   */
  @Override public int number(Context context, JSONObject work, String key, int fallback) {
    return work != null && "readerTapProfile".equals(key)
        ? ReaderPreferences.number(context, work, key, fallback)
        : number(context, key, fallback);
  }

  /**
   * SURFACE and PLACEHOLDER share a value, as do BORDER and SCROLL_TRACK; any role not listed gets
   * the default value.
   */
  static int themeRole(ColorRole role) {
    switch (role) {
      case SURFACE:
      case PLACEHOLDER: return 0xff19232b;
      case TEXT: return 0xffedf2f2;
      case ACCENT: return 0xff9cdecb;
      case MUTED: return 0xffa2b2bc;
      case BORDER:
      case SCROLL_TRACK: return 0xff2c3b45;
      case ERROR: return 0x01000003;
      default: return 0xff10171c;
    }
  }

  @Override public int color(ColorRole role) { return HubTheme.color(themeRole(role)); }
  @Override public void background(View view, ColorRole role) { HubTheme.background(view, themeRole(role)); }
  @Override public void textColor(TextView text, ColorRole role) { HubTheme.text(text, themeRole(role)); }
  @Override public void linkColor(TextView text, ColorRole role) { HubTheme.link(text, themeRole(role)); }
  @Override public String text(Context context, String text) { return Localization.text(context, text); }

  /**
   * Creates a new page-file reader on every call.
   */
  @Override public ReaderHost.PageFiles openPages(Context context, JSONObject work, File directory) {
    return new HubReaderPages(context, work, directory);
  }

  /**
   * Both the folder lookup and the presence check are keyed by the item's id.
   */
  @Override public File mixedFolder(Context context, JSONObject item) {
    return new MixedContentStore(context).folder(item.optString("id"));
  }

  @Override public boolean hasMixed(Context context, JSONObject item) {
    return new MixedContentStore(context).find(item.optString("id")) != null;
  }
}
