/*
 * Deletes downloaded chapters that lie before a work's cleanup position. The position is the
 * furthest of the reading position, the readThrough mark and completed chapters. preview builds a
 * Plan from LocalState history and ChapterStore summaries and snapshots
 * LocalState.READING_REVISION and the private-source bindings. remove then deletes selected
 * candidates, rechecking unchanged before and after each deletion so any change interrupts it. run
 * does this automatically and schedule triggers it through a debounced main-looper Handler. manual
 * applies a plan the user reviewed against a freshly built one.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class ReadingRetention {
    static final class Plan {
        final List<JSONObject> candidates = new ArrayList<>();
        /**
         * Maps source id to the binding string from sourceBinding at preview time. Insertion order
         * is kept; comparison is by map equality.
         */
        final Map<String, String> sourceBindings = new LinkedHashMap<>();
        final long revision;
        final String account;
        final String user;
        final int keepRecent;
        long approximateBytes;
        int uncertainWorks;
        /**
         * Set when the reading revision or source bindings changed while the plan was built. Stale
         * plans are never executed.
         */
        boolean stale;

        Plan(long revision, String account, String user, int keepRecent) {
            this.revision = revision;
            this.account = account;
            this.user = user;
            this.keepRecent = keepRecent;
        }
        int count() {return candidates.size();}
    }

    static final class Result {
        int removed;
        int failed;
        int skipped;
        long approximateBytes;
        int unknownExternal;
        boolean interrupted;
    }

    static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Only the latest scheduled runnable is kept, so repeated schedule calls replace each other
     * and only the last delay takes effect.
     */
    static Runnable pending;

    static boolean enabled(Context context) {
        // Retention runs when the setting is on (default true) or when shared offline library
        // participation is on, even with the setting off.
        return AppSettings.prefs(context).getBoolean("autoDeleteRead", true)
                || SharedOfflineLibrary.participating(context);
    }

    static void foreground(Context context) {schedule(context, 15_000);}

    static void schedule(Context context) {schedule(context, 3_000);}

    static synchronized void schedule(Context context, long delay) {
        Context app = context.getApplicationContext();
        if (!enabled(app)) return;
        if (pending != null) HANDLER.removeCallbacks(pending);
        // The handler only posts onto StorageUi.EXEC, so run itself executes off the main looper.
        pending = () -> StorageUi.EXEC.execute(() -> run(app));
        HANDLER.postDelayed(pending, delay);
    }

    static SourceAccounts.Adapter privateAdapter(String workUrl) {
        var adapter = SourceAccounts.get(SourceLinkData.source(workUrl));
        return adapter == null || !adapter.privateApi() ? null : adapter;
    }

    static JSONObject progressState(LocalState state, String account, String workUrl) {
        try {
            return privateAdapter(workUrl) == null ? state.sync(account, workUrl)
                    : LibraryUi.progressState(state.context, state, workUrl);
        } catch (Exception ignored) {
            // A failure to read progress yields a marker that uncertain treats as uncertain, so
            // the work is left alone.
            return new JSONObject(Collections.singletonMap("retentionUncertain", true));
        }
    }

    static boolean uncertain(String work, JSONObject progress) {
        if (progress.optBoolean("retentionUncertain")) return true;
        if (privateAdapter(work) == null) return SyncPlan.hasConflict(progress);
        if (progress.optBoolean("conflict")) return true;
        // Private sources check the local side when the position is dirty and the remote side
        // otherwise. A missing or empty clean remote means nothing conflicts. A missing side
        // object, or a position that does not parse to this work, is uncertain.
        String source = progress.optBoolean("dirtyPosition") ? "local" : "remote";
        if (!progress.optBoolean("dirtyPosition") && !progress.has(source)) return false;
        var side = progress.optJSONObject(source);
        if (side == null) return true;
        String stored = side.optString("position");
        if (!progress.optBoolean("dirtyPosition") && stored.isEmpty()) return false;
        var point = ReadOrder.point(stored);
        return point == null || !work.equals(point.work);
    }

    static String sourceBinding(Context context, String source) {
        var adapter = SourceAccounts.get(source);
        if (adapter == null || !adapter.privateApi()) return "unavailable";
        var selected = SourcePackageManager.current(source);
        // Joins partition, session generation, connection revision and selected package hash. Any
        // change to these makes sourcesUnchanged fail. Non-private sources always give
        // "unavailable".
        return adapter.partition(context) + "|" + adapter.sessionGeneration(context)
                + "|" + SourceConnections.revision(context, source)
                + "|" + (selected == null ? "" : selected.sha256);
    }

    static boolean sourcesUnchanged(Context context, Plan plan) {
        for (var saved : plan.sourceBindings.entrySet()) {
            if (!saved.getValue().equals(sourceBinding(context, saved.getKey()))) return false;
        }
        return true;
    }

    static String position(LocalState state, String account, String work) {
        if (uncertain(work, progressState(state, account, work))) return "";
        JSONObject latest = null;
        for (var chapter : state.all("history:")) {
            if (work.equals(chapter.optString("work"))
                    && (latest == null || chapter.optLong("readAt") > latest.optLong("readAt"))) {
                latest = chapter;
            }
        }
        return position(state, account, work, latest, SharedOfflineLibrary.user(state.context));
    }

    static String position(LocalState state, String account, String work,
            JSONObject latest, String user) {
        JSONObject progress = progressState(state, account, work);
        if (uncertain(work, progress)) return "";
        if (privateAdapter(work) != null) return LibraryUi.progressPosition(state.context,
                state, work, progress, latest);
        // The local anchor is used only when progress is dirty. With no anchor, the newest history
        // chapter is used as "url#page=N".
        String anchor = progress.optString(progress.optBoolean("dirty") ? "local" : "remote");
        if (anchor.isEmpty() && latest != null) {
            anchor = latest.optString("url") + "#page=" + latest.optInt("page");
        }
        var cloud = state.get("cloud:position:" + work);
        // A cloud position wins only for the same non-empty user and a readAt newer than the
        // newest local chapter. For example, local 100 and cloud 150 pick the cloud position,
        // while cloud 90 keeps the anchor.
        return !user.isEmpty() && user.equals(cloud.optString("userId"))
            && cloud.optLong("readAt") > (latest == null ? 0 : latest.optLong("readAt"))
            ? cloud.optString("position", anchor) : anchor;
    }

    static String cleanupPosition(LocalState state, String account, String work) {
        List<JSONObject> chapters = new ArrayList<>();
        JSONObject latest = null;
        for (var chapter : state.all("history:")) {
            if (work.equals(chapter.optString("work"))) {
                chapters.add(chapter);
                if (latest == null || chapter.optLong("readAt") > latest.optLong("readAt")) {
                    latest = chapter;
                }
            }
        }
        return cleanupPosition(state, account, work, chapters, latest,
                SharedOfflineLibrary.user(state.context));
    }

    static String cleanupPosition(LocalState state, String account, String work,
            List<JSONObject> chapters, JSONObject latest, String user) {
        if (uncertain(work, progressState(state, account, work))) return "";
        String result = position(state, account, work, latest, user);
        String readThrough = state.get("work:" + work).optString("readThrough");
        var mark = ReadOrder.point(readThrough);
        // The readThrough mark counts only if it belongs to this work, and it replaces the result
        // only when it lies further along.
        if (mark != null && work.equals(mark.work)
                && (result.isEmpty() || ReadOrder.before(result, readThrough))) {
            result = readThrough;
        }
        // Every completed chapter of this work can push the cleanup point forward to its own url.
        // The result is the furthest point known.
        for (var chapter : chapters) {
            if (!chapter.optBoolean("complete")) continue;
            String url = chapter.optString("url");
            var point = ReadOrder.point(url);
            if (point != null && work.equals(point.work)
                    && (result.isEmpty() || ReadOrder.before(result, url))) result = url;
        }
        return result;
    }

    static Plan preview(Context context) {
        var state = new LocalState(context);
        var store = new ChapterStore(context);
        String account = new SessionStore(context).account();
        String user = SharedOfflineLibrary.user(context);
        long revision = LocalState.READING_REVISION.get();
        var plan = new Plan(revision, account, user,
                SharedOfflineLibrary.keep(context));
        Map<String, List<JSONObject>> historyWorks = new HashMap<>();
        Map<String, List<JSONObject>> downloaded = new LinkedHashMap<>();
        Map<String, JSONObject> latestWorks = new HashMap<>();
        for (var chapter : state.all("history:")) {
            String work = chapter.optString("work");
            historyWorks.computeIfAbsent(work, ignored -> new ArrayList<>()).add(chapter);
            var current = latestWorks.get(work);
            if (current == null || chapter.optLong("readAt") > current.optLong("readAt"))
                latestWorks.put(work, chapter);
        }
        for (var chapter : store.summaries()) {
            // Local archive imports are never candidates. Urls that SyncPolicy rejects with
            // IllegalArgumentException are dropped.
            if (ArchiveImport.isLocal(chapter)) continue;
            try {
                downloaded.computeIfAbsent(SyncPolicy.work(
                        chapter.optString("url")), ignored -> new ArrayList<>()).add(chapter);
            } catch (IllegalArgumentException ignored) {}
        }
        // The revision is checked again after scanning, so history written during the scan marks
        // the plan stale before anything is chosen.
        if (revision != LocalState.READING_REVISION.get()) {
            plan.stale = true;
            return plan;
        }
        for (var entry : downloaded.entrySet()) {
            String work = entry.getKey();
            var history = historyWorks.getOrDefault(work, Collections.emptyList());
            var adapter = privateAdapter(work);
            if (adapter != null) plan.sourceBindings.computeIfAbsent(adapter.id(),
                    source -> sourceBinding(context, source));
            String cleanup = cleanupPosition(state, account, work, history,
                    latestWorks.get(work), user);
            String remote = position(state, account, work, latestWorks.get(work), user);
            // A work without a certain cleanup point contributes no candidates; it is only
            // counted.
            if (cleanup.isEmpty()) {plan.uncertainWorks++; continue;}
            // The cleanup point counts as confirmed when it equals readThrough or a completed
            // history chapter.
            boolean hasCleanup = ReadOrder.key(cleanup).equals(
                    ReadOrder.key(state.get("work:" + work).optString("readThrough")));
            List<JSONObject> beforeCleanup = new ArrayList<>();
            boolean cleanupStored = false;
            for (var chapter : entry.getValue()) {
                String url = chapter.optString("url");
                if (ReadOrder.key(cleanup).equals(ReadOrder.key(url))) {
                    cleanupStored = true;
                }
                if (ReadOrder.before(url, cleanup)) beforeCleanup.add(chapter);
            }
            for (var chapter : history) {
                if (ReadOrder.key(cleanup).equals(ReadOrder.key(chapter.optString("url")))
                        && chapter.optBoolean("complete")) hasCleanup = true;
            }
            // Sorts newest first: a pair where left precedes right returns 1, so chapters closest
            // to the cleanup point come first.
            beforeCleanup.sort((left, right) -> ReadOrder.before(left.optString("url"),
                    right.optString("url")) ? 1 : ReadOrder.before(right.optString("url"),
                            left.optString("url")) ? -1 : 0);
            // Keeps keepRecent-1 nearest earlier chapters, and at least one unless the cleanup
            // chapter is both confirmed and downloaded. For example, keepRecent 3 keeps two;
            // keepRecent 1 with an unconfirmed cleanup keeps one.
            int floor = Math.max(plan.keepRecent - 1, hasCleanup && cleanupStored ? 0 : 1);
            Set<String> keep = new HashSet<>();
            // The chapter at the current reading position is always kept, even if it lies before
            // the cleanup point.
            if (!remote.isEmpty()) keep.add(ReadOrder.key(remote));
            for (int i = 0; i < Math.min(floor, beforeCleanup.size()); i++) {
                keep.add(ReadOrder.key(beforeCleanup.get(i).optString("url")));
            }
            for (var chapter : beforeCleanup) {
                if (keep.contains(ReadOrder.key(chapter.optString("url")))) continue;
                plan.candidates.add(chapter);
                // Negative byte sizes are counted as zero.
                plan.approximateBytes += Math.max(0, chapter.optLong("bytes"));
            }
        }
        plan.stale = revision != LocalState.READING_REVISION.get() || !sourcesUnchanged(
                context, plan);
        return plan;
    }

    static boolean unchanged(Context context, Plan plan, boolean automatic) {
        // Automatic runs also stop when retention has been disabled since the plan was made.
        return (!automatic || enabled(context))
                && plan.revision == LocalState.READING_REVISION.get()
                && plan.keepRecent == SharedOfflineLibrary.keep(context)
                && plan.account.equals(new SessionStore(context).account())
                && plan.user.equals(SharedOfflineLibrary.user(context))
                && sourcesUnchanged(context, plan);
    }

    private static Result remove(Context context, Plan plan,
            Set<String> selected, boolean automatic) {
        var result = new Result();
        if (plan.stale || !unchanged(context, plan, automatic)) {
            result.interrupted = true;
            return result;
        }
        var store = new ChapterStore(context);
        for (var chapter : plan.candidates) {
            String id = chapter.optString("id");
            if (!selected.contains(id)) continue;
            if (!unchanged(context, plan, automatic)) {
                result.interrupted = true;
                break;
            }
            // Only ids of 64 lowercase hex characters are deleted; others are skipped.
            if (!id.matches("[a-f0-9]{64}")) {result.skipped++; continue;}
            synchronized (NativeReader.ACTIVE_LOCK) {
                // Chapters open in NativeReader are skipped; the check is made under the reader's
                // lock.
                if (NativeReader.activeIds.contains(id)) {result.skipped++; continue;}
            }
            // The store rechecks unchanged inside the deletion. Status 1 is removed, 2 is failed,
            // and any other status is skipped.
            var outcome = store.deleteIf(id,
                    () -> unchanged(context, plan, automatic));
            if (outcome.status == 1) {
                result.removed++;
                result.approximateBytes += outcome.bytes;
                result.unknownExternal += outcome.unknownExternal;
            } else if (outcome.status == 2)
                result.failed++;
            else result.skipped++;
            if (!unchanged(context, plan, automatic)) {
                result.interrupted = true;
                break;
            }
        }
        return result;
    }

    static Result manual(Context context, Plan reviewed) {
        var result = new Result();
        if (reviewed == null || reviewed.stale) {
            result.interrupted = true;
            return result;
        }
        // The reviewed plan is not executed itself. Its ids are applied to a fresh preview, so
        // only chapters that are still candidates can be deleted.
        var current = preview(context);
        if (current.stale || !reviewed.account.equals(current.account)
                || !reviewed.user.equals(current.user)
                || !reviewed.sourceBindings.equals(current.sourceBindings)) {
            result.interrupted = true;
            return result;
        }
        Set<String> selected = new HashSet<>();
        for (var chapter : reviewed.candidates) selected.add(chapter.optString("id"));
        result = remove(context, current, selected, false);
        // Reviewed ids that are no longer candidates count as skipped. For example, 5 reviewed
        // with 2 removed, 1 failed and 0 skipped adds 2 skipped.
        result.skipped += Math.max(0, reviewed.count() - result.removed - result.failed
            - result.skipped);
        if (result.interrupted && enabled(context)) schedule(context, 5_000);
        return result;
    }

    static void run(Context context) {
        if (!enabled(context)) return;
        boolean failed = false;
        // Up to two passes; a stale preview simply uses up a pass.
        for (int pass = 0; pass < 2; pass++) {
            var plan = preview(context);
            if (plan.stale) continue;
            Set<String> selected = new HashSet<>();
            for (var chapter : plan.candidates) selected.add(chapter.optString("id"));
            var result = remove(context, plan, selected, true);
            failed = result.failed > 0;
            if (!result.interrupted && !failed) return;
        }
        // Retries after 60 s when the last pass had failed deletions, and after 5 s otherwise,
        // including when every pass was stale.
        schedule(context, failed ? 60_000 : 5_000);
    }
}
