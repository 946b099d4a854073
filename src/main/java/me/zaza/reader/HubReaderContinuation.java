/*
 * Connects the reader's chapter-continuation logic to the main activity, its library, preferences,
 * download queue and handler. The next chapter is chosen in one of two ways: when ReadOrder can
 * compare the current URL, the chapter with the nearest greater URL in the work's list is picked;
 * otherwise the entry after the current one in the work's saved chapter array is picked.
 * Scheduling uses the activity handler, and the clock is elapsed realtime.
 */
package me.zaza.reader;

import android.net.Uri;
import android.os.SystemClock;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Continuation host backed by the main activity. */
final class HubReaderContinuation implements ReaderContinuation.Host {
  private final MainActivity activity;

  HubReaderContinuation(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * A session counts only while it is the activity's current reader surface and nothing is
   * destroyed, finishing, paused or restoring; unavailable() uses this so the end screen appears
   * only for the live session.
   */
  @Override public boolean isActive(ReaderSession session) {
    return !activity.isDestroyed() && !activity.isFinishing()
        && !activity.readerPaused && activity.readerSurface == session
        && activity.activeChapter != null && !activity.restoring
        && !activity.readerSurface.isRestoring();
  }

  @Override public boolean automaticEnabled() {
    return AppSettings.prefs(activity).getBoolean("autoNextChapter", true);
  }

  @Override public JSONObject next(ReaderSession session) {
    String current = activity.activeChapter.optString("url");
    String work = activity.workOf(activity.activeChapter);
    // A non-null self-comparison means ReadOrder understands this URL, so ordering by URL is used;
    // otherwise list position is used.
    if (ReadOrder.compare(current, current) != null) return next(activity.library.chapterList(work), current);
    JSONArray visible = new LocalState(activity).get("work:" + work).optJSONArray("chapters");
    return orderedNext(visible, current);
  }

  @Override public JSONObject local(String url) { return activity.library.find(url); }

  @Override public JSONObject queue(String url) { return DownloadQueue.row(activity, url); }

  @Override public boolean online() { return SyncStatus.online(activity); }

  @Override public boolean downloadAllowed() { return DownloadNetwork.allowed(activity); }

  @Override public boolean downloadable(JSONObject chapter) {
    try {
      ContentDownloadSpec spec = ContentDownloadSpec.fromItem(chapter);
      return spec.downloadableNow() || ContentDownloadExecutors.available(spec.plan);
    } catch (RuntimeException error) { return false; }
  }

  @Override public void enqueue(JSONObject chapter) { activity.enqueue(new JSONArray().put(chapter)); }

  @Override public void open(JSONObject chapter) { activity.openOffline(chapter, true); }

  @Override public void status(String key) {
    String text = Localization.text(activity, key);
    if (!text.contentEquals(activity.status.getText())) activity.status.setText(text);
  }

  @Override public void unavailable(ReaderSession session) {
    if (isActive(session)) ReaderEndUi.show(activity, session);
  }

  /**
   * Elapsed realtime keeps counting during deep sleep, so delays measured with it include time the
   * device was asleep.
   */
  @Override public long uptimeMillis() { return SystemClock.elapsedRealtime(); }

  @Override public void schedule(Runnable task, long delayMillis) {
    activity.handler.postDelayed(task, delayMillis);
  }

  @Override public void unschedule(Runnable task) { activity.handler.removeCallbacks(task); }

  /**
   * Returns the first entry with a URL after the one whose canonical URL matches current, or null
   * if there is no match or the match is last. Entries without a URL are skipped. For example,
   * with chapters a, b, c and current b, the result is c.
   */
  static JSONObject orderedNext(JSONArray chapters, String current) {
    if (chapters == null || current == null || current.isEmpty()) return null;
    String key = DownloadQueue.canonical(current);
    boolean found = false;
    for (int index = 0; index < chapters.length(); index++) {
      JSONObject chapter = chapters.optJSONObject(index);
      if (chapter == null || chapter.optString("url").isEmpty()) continue;
      String chapterKey = DownloadQueue.canonical(chapter.optString("url"));
      if (chapterKey.equals(key)) found = true;
      else if (found) return chapter;
    }
    return null;
  }

  /**
   * Keeps the smallest URL that ReadOrder ranks after current. A candidate equal in order to the
   * current best replaces it only if its encoded query matches current's. Incomparable URLs are
   * skipped, and an empty list gives null.
   */
  static JSONObject next(List<JSONObject> chapters, String current) {
    JSONObject best = null;
    String query = Uri.parse(current).getEncodedQuery();
    for (JSONObject candidate : chapters) {
      String url = candidate.optString("url");
      Integer comparison = ReadOrder.compare(url, current);
      if (comparison == null || comparison <= 0) continue;
      if (best == null) { best = candidate; continue; }
      comparison = ReadOrder.compare(url, best.optString("url"));
      if (comparison != null && (comparison < 0 || comparison == 0
          && query != null && query.equals(Uri.parse(url).getEncodedQuery()))) best = candidate;
    }
    return best;
  }
}
