/*
 * Decides whether a queued chapter may be downloaded automatically, based on the reader's progress
 * and history for the chapter's work. history summarises the history: records of one work and
 * caches the summary in a small access-ordered map keyed by scope and work. A cached summary is
 * valid only while LocalState.READING_REVISION is unchanged. automaticAllowed combines that
 * summary with the work's reset record and a sync-conflict check, and managed tells whether a task
 * came from automatic or account-driven queuing.
 */
package me.zaza.reader;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class DownloadReadGuard {
    /**
     * revision is the READING_REVISION value the summary was built at, and done holds the progress
     * keys of history entries marked complete.
     */
    static final class History {
        JSONObject latest;
        long revision;
        final Set<String> done = new HashSet<>();
    }

    /**
     * An access-ordered LinkedHashMap that evicts its least recently used entry once it holds more
     * than 16. All access goes through synchronized on CACHE.
     */
    static final Map<String, History> CACHE =
            new LinkedHashMap<String, History>(16, .75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, History> eldest) {
                    return size() > 16;
                }
            };

    static History history(Context context, LocalState state, String work) {
        String key = SourceWorkMatcher.scope(context) + "|" + work;
        // The revision is read before the scan. The result is cached only if the revision is still
        // the same afterwards, so a summary built during a concurrent history write is returned
        // but not cached.
        long revision = LocalState.READING_REVISION.get();
        synchronized (CACHE) {
            History cached = CACHE.get(key);
            if (cached != null && cached.revision == revision) return cached;
        }
        History next = new History();
        next.revision = revision;
        state.forEach("history:", (historyKey, value) -> {
            if (!work.equals(value.optString("work"))) return;
            // latest keeps the entry with the greatest readAt; on a tie the first one seen stays.
            if (next.latest == null
                    || value.optLong("readAt") > next.latest.optLong("readAt")) {
                next.latest = LibraryUi.compactHistory(value);
            }
            if (value.optBoolean("complete")) {
                String progressKey = LibraryUi.progressKey(value);
                if (!progressKey.isEmpty()) next.done.add(progressKey);
            }
        });
        if (revision == LocalState.READING_REVISION.get()) {
            synchronized (CACHE) {
                CACHE.put(key, next);
            }
        }
        return next;
    }

    static void invalidate() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /** Проверяет, можно ли автоматически скачать главу с учётом прогресса чтения. */
    static boolean automaticAllowed(Context context, JSONObject task) {
        // An empty work key or a sync conflict blocks automatic download. Sources whose adapter
        // uses a private API rely on the conflict flag in progress, and the rest use
        // SyncPlan.hasConflict.
        String chapterKey = task.optString("url");
        String work = DownloadQueue.workKey(task);
        if (work.isEmpty()) return false;
        LocalState state = new LocalState(context);
        JSONObject reset = state.get("work:" + work);
        JSONObject progress = LibraryUi.progressState(context, state, work);
        SourceAccounts.Adapter adapter = SourceAccounts.get(SourceLinkData.source(work));
        boolean conflict = adapter != null && adapter.privateApi()
                ? progress.optBoolean("conflict") : SyncPlan.hasConflict(progress);
        if (conflict) return false;
        History history = history(context, state, work);
        // When the url has no ReadOrder key, the chapter is allowed only if it has a sourceId and
        // a content key that is not among the completed ones.
        if (ReadOrder.key(chapterKey).isEmpty()) {
            String contentKey = LibraryUi.contentKey(task);
            return !task.optString("sourceId").isEmpty() && !contentKey.isEmpty()
                    && !history.done.contains(contentKey);
        }
        String reading = LibraryUi.progressPosition(context, state, work, progress, history.latest);
        return ChapterAutoPolicy.automaticAllowed(reset, chapterKey, reading, HubReadingProjection.completedKeys(reset,
                reading, history.done,
                next -> ReadOrder.key(next.optString("url"))));
    }

    /**
     * True for autoqueue: keys, or for a downloadOrigin of automatic or account.
     */
    static boolean managed(JSONObject task) {
        return task.optString("queueKey").startsWith("autoqueue:")
                || Arrays.asList("automatic", "account")
                .contains(task.optString("downloadOrigin"));
    }

    private DownloadReadGuard() {
    }
}
