/*
 * Pulls a book's reading position from the remote bookmark service in the background, stores it as
 * local progress, and then redraws the book's details. fetch() checks its preconditions on the
 * caller's thread: background work is enabled, the URL is enabled, a session exists and the book
 * has syncMeta. Calls are throttled through the shared attempts map, and the local revision is
 * recorded as a snapshot. The worker then reads the bookmark, rechecks everything under
 * LocalState.LOCK before it writes, and posts a UI refresh back to the handler.
 */
package me.zaza.reader;

import android.app.Activity;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class ProgressRefresh {
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Keyed by sync key plus session generation, so a new session is not throttled by old
     * attempts. Entries are never removed.
     */
    static final ConcurrentHashMap<String, Long> attempts = new ConcurrentHashMap<>();

    static void fetch(MainActivity activity, String url) {
        if (!AppSettings.background(activity)
                || !SourceConnections.urlEnabled(activity, url)) return;
        SessionStore store = new SessionStore(activity);
        SessionStore.Session session = store.get();
        if (session == null) return;
        LocalState state = new LocalState(activity);
        JSONObject book = state.get("work:" + url);
        JSONObject sync = book.optJSONObject("syncMeta");
        if (sync == null) return;
        String key = state.syncKey(session.account, url);
        // At most one attempt per sync key and session generation each minute.
        long now = System.currentTimeMillis();
        String attemptKey = key + ":" + session.generation;
        // The first call gets null back and goes ahead. A call 30000 ms later gets the earlier
        // time and returns; one 60000 ms or more later overwrites the time and goes ahead.
        Long last = attempts.putIfAbsent(attemptKey, now);
        if (last != null) {
            if (now - last < 60_000L) return;
            attempts.put(attemptKey, now);
        }
        // If activity.openGeneration has changed by the time the work finishes, the details
        // refresh is skipped.
        long origin = activity.openGeneration;
        // Capture the local revision so a change made during the network call
        // is not overwritten by the fetched value.
        long startedRevision = state.get(key).optLong("revision");
        EXEC.execute(() -> {
            try {
                // The user agent comes from the "userAgent" preference and falls back to
                // InstalledVersion.sourceUserAgent.
                String position = BookmarkImportPolicy.position(new BookmarkApi(session.token,
                        activity.getSharedPreferences("reader-settings", Activity.MODE_PRIVATE)
                                .getString("userAgent",
                                        InstalledVersion.sourceUserAgent(activity)))
                        .read(sync), url);
                // An empty position means there is nothing to import: nothing is written and no
                // refresh is posted.
                if (position.isEmpty()) return;
                synchronized (LocalState.LOCK) {
                    // Recheck and write under the lock.
                    if (!SourceConnections.urlEnabled(activity, url)
                            || !store.current(session)
                            || state.get(key).optLong("revision") != startedRevision) return;
                    // The state is read again inside the lock so that the merge starts from the
                    // latest stored progress.
                    JSONObject current = state.get(key);
                    state.put(key, BookmarkImportPolicy.progress(
                            current, position, session.account, url));
                }
                activity.handler.post(() -> {
                    if (!activity.isDestroyed() && activity.openGeneration == origin) {
                        activity.library.details(url);
                    }
                });
            } catch (Exception ignored) {
                // Background refresh failures are ignored.
            }
        });
    }
}
