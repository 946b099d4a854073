/*
 * Keeps the download queue as JSONObject rows in LocalState, with manual rows under "queue:" keys
 * and automatic rows under "autoqueue:" keys, each holding a url, a state string, retry counters
 * and the "created" or "detectedAt" timestamps that set its order. visitRows and rows read these
 * rows, stamp each with its storage key in "queueKey" and collapse duplicates. head, plan and
 * candidate turn rows into DownloadTask values for QueuePolicy and QueuePlanner and pick the row
 * to run next, one work track at a time. User commands, promotions and recovery passes rewrite
 * rows under LocalState.LOCK and then call wake to schedule ManualDownloadJob, ChapterAutoJob or
 * the foreground DownloadService; calls made on the main looper are handed to DownloadQueueIo
 * first.
 */
package me.zaza.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.talnotia.skazka.download.DownloadState;
import com.talnotia.skazka.download.DownloadTask;
import com.talnotia.skazka.download.QueuePlan;
import com.talnotia.skazka.download.QueuePlanner;
import com.talnotia.skazka.download.QueuePolicy;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DownloadQueue {
    /**
     * Converts the stored state through sharedState before asking QueuePolicy, so "manual" is
     * judged as SKIPPED and unrecognised text reaches the policy as null.
     */
    static boolean active(String state) {
        return QueuePolicy.isActive(sharedState(state));
    }

    static boolean pending(String state) {
        return QueuePolicy.isPending(sharedState(state));
    }

    /**
     * Uses plannedTask rather than the raw row, so a future "_sourceNotBefore" hold set by
     * scheduledRows makes a waiting row count as a delayed retry when eligibility is judged.
     */
    static boolean eligible(JSONObject item, long now) {
        return QueuePolicy.isEligible(plannedTask(item, now), now);
    }

    static long retryAt(int retries, long now) {
        return QueuePolicy.retryAt(retries, now);
    }

    /**
     * When UrlPolicy throws, the raw url is returned unchanged, so lookups still work on URLs it
     * cannot parse, but two spellings of such a URL will not compare equal.
     */
    static String canonical(String url) {
        try {
            return UrlPolicy.chapterUrl(url);
        } catch (Exception ignored) {
            return url;
        }
    }

    /**
     * Tries sources in a fixed order: the stored "work", then SyncPolicy.work on the url, then
     * "workId", then "sourceId:url". The later fallbacks run only when SyncPolicy.work throws; for
     * example no "work", an unparseable url "x" and sourceId "s1" give "s1:x".
     */
    static String workKey(JSONObject item) {
        if (item == null) return "";
        String work = item.optString("work").trim();
        if (!work.isEmpty()) return work;
        try {
            return SyncPolicy.work(item.optString("url"));
        } catch (Exception ignored) {}
        String stable = item.optString("workId").trim();
        if (!stable.isEmpty()) return stable;
        String source = item.optString("sourceId").trim();
        String url = item.optString("url").trim();
        return source.isEmpty() ? url : source + ":" + url;
    }

    /**
     * Prefers the ReadOrder key of the url; without one it builds "sourceId|id", taking
     * sourceContentId or else "id", or else the canonical url. The raw string is passed through
     * ChapterStore.id, and a failure there throws instead of returning a blank key that many rows
     * would share.
     */
    static String taskKey(JSONObject item) {
        if (item == null) return "";
        String order = ReadOrder.key(item.optString("url"));
        String sourceId = item.optString("sourceId").trim();
        String sourceContentId = item.optString("sourceContentId").trim();
        if (sourceContentId.isEmpty()) sourceContentId = item.optString("id").trim();
        String raw = order.isEmpty()
                ? sourceId + "|" + (sourceContentId.isEmpty() ? canonical(item.optString("url")) : sourceContentId)
                : order;
        try { return ChapterStore.id(raw); } catch (Exception e) { throw new IllegalStateException("Не удалось создать ключ загрузки", e); }
    }

    /**
     * The same item always yields the same automatic key, so enqueueing a chapter again overwrites
     * its earlier automatic row instead of adding a second one.
     */
    static String autoKey(JSONObject item) {
        return "autoqueue:" + taskKey(item);
    }

    /**
     * Text and mixed routes count as saved when ContentStore finds the stored contentId or the
     * executor finds an existing copy; every other route checks for chapter.json in the chapter
     * folder. Any exception is reported as not saved.
     */
    static boolean saved(Context context, JSONObject item) {
        try {
            ContentDownloadSpec spec = ContentDownloadSpec.fromQueue(item);
            if (spec.plan.route == ContentDownloadPlan.Route.TEXT_SOURCE
                    || spec.plan.route == ContentDownloadPlan.Route.MIXED_SOURCE) {
                String contentId = item.optString("contentId");
                if (!contentId.isEmpty() && new ContentStore(context).find(contentId) != null) return true;
                return ContentDownloadExecutors.findExisting(context, spec.plan) != null;
            }
            return new File(new ChapterStore(context)
                    .folder(ChapterStore.id(canonical(item.optString("url")))), "chapter.json").isFile();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Returns null when the spec can neither be downloaded now nor handled by an available
     * executor, and also on any exception, so callers only need a null check. The record starts as
     * "waiting" with an empty error and copies the work key so it groups with its work in head.
     */
    static JSONObject autoRecord(JSONObject item, long detectedAt) {
        try {
            ContentDownloadSpec spec = ContentDownloadSpec.fromItem(item);
            if (!spec.downloadableNow() && !ContentDownloadExecutors.available(spec.plan)) return null;
            JSONObject queued = spec.queueRecord(detectedAt)
                    .put("state", "waiting").put("error", "")
                    .put("detectedAt", detectedAt).put("downloadOrigin", "automatic");
            String sourceWork = workKey(item);
            if (!sourceWork.isEmpty()) queued.put("work", sourceWork);
            return queued;
        } catch (Exception e) { return null; }
    }

    /**
     * Enqueues only when automatic downloads are enabled, the read guard allows it, and the work
     * already has downloads according to ChapterUpdates. The row is stored before it is published
     * and before the job is scheduled, so the job finds it on its first run.
     */
    static boolean enqueueAuto(Context context, JSONObject item) {
        if (context == null || item == null
                || !AppSettings.prefs(context).getBoolean("autoNewChapters", false)
                || !DownloadReadGuard.automaticAllowed(context, item)) return false;
        String work = workKey(item);
        if (work.isEmpty() || !ChapterUpdates.hasDownloads(context, work)) return false;
        JSONObject record = autoRecord(item, System.currentTimeMillis());
        if (record == null) return false;
        new LocalState(context).put(autoKey(record), record);
        SharedOfflineLibrary.publish(context, new JSONArray().put(record));
        ChapterAutoJob.schedule(context);
        return true;
    }

    /**
     * Manual rows are visited before automatic ones, which lets uniqueRows keep the manual copy on
     * equal rank. Rows without a url or in the manual, cancelled or skipped state are hidden, and
     * an exception on one row skips only that row.
     */
    static void visitRows(Context context, Consumer<JSONObject> consumer) {
        LocalState state = new LocalState(context);
        for (String prefix : new String[]{"queue:", "autoqueue:"}) {
            state.forEach(prefix, (key, value) -> {
                JSONObject item = value;
                try {
                    if (!item.has("url") || Arrays.asList("manual", "cancelled", "skipped")
                            .contains(item.optString("state"))) return;
                    // Later code reads this field to find the storage key again; writers remove it
                    // before saving a row.
                    item.put("queueKey", key);
                    consumer.accept(item);
                } catch (Exception ignored) {}
            });
        }
    }

    /**
     * Returns one row per content, sorted by creation or detection time.
     */
    static List<JSONObject> rows(Context context) {
        List<JSONObject> rows = new ArrayList<>();
        visitRows(context, rows::add);
        return uniqueRows(rows);
    }

    /**
     * Keeps the highest-ranked row for each content key, falling back to the queueKey when there
     * is no content key. On equal rank the row seen first stays, so a manual row outranks its
     * automatic copy. For example an automatic "running" row (rank 4) replaces a manual "done" row
     * (rank 3). The final sort is stable and ascending by "created", or "detectedAt" when
     * "created" is missing.
     */
    static List<JSONObject> uniqueRows(Collection<JSONObject> input) {
        Map<String, JSONObject> selected = new LinkedHashMap<>();
        for (JSONObject item : input) {
            String key = LibraryUi.contentKey(item);
            if (key.isEmpty()) key = item.optString("queueKey");
            JSONObject current = selected.get(key);
            if (current == null || rank(item) > rank(current)) selected.put(key, item);
        }
        List<JSONObject> result = new ArrayList<>(selected.values());
        result.sort(Comparator.comparingLong(row -> row.optLong("created", row.optLong("detectedAt"))));
        return result;
    }

    /**
     * Prefers the catalog provider found from the url's work and falls back to the stored
     * "sourceId" when lookup fails or finds nothing.
     */
    static String sourceId(JSONObject item) {
        try {
            SourceCatalog.Provider source = SourceCatalog.forUrl(SyncPolicy.work(item.optString("url")));
            if (source != null) return source.id();
        } catch (Exception ignored) {}
        return item.optString("sourceId");
    }

    /**
     * Ranks rows for deduplication: running or verifying 4, done 3, other active states 2, the
     * rest 1.
     */
    static int rank(JSONObject item) {
        String state = item.optString("state");
        if ("running".equals(state) || "verifying".equals(state)) return 4;
        if ("done".equals(state)) return 3;
        return active(state) ? 2 : 1;
    }

    /**
     * Returns an empty JSONObject instead of null when no row matches, so callers can read fields
     * without a null check.
     */
    static JSONObject row(Context context, String url) {
        String canonical = canonical(url);
        for (JSONObject item : rows(context)) if (canonical.equals(canonical(item.optString("url")))) return item;
        return new JSONObject();
    }

    /**
     * Resets, at most once per row, the rows of one specific source that failed with the fixed
     * unconfirmed-data message and have no errorKind, quota reason or pending host. The
     * "sourceCdnRecovery" flag prevents a second automatic reset. Automatic rows are skipped while
     * automatic downloads are off or not allowed.
     */
    static void recoverCdnFailures(Context context) {
        LocalState state = new LocalState(context);
        boolean recovered = false;
        boolean scheduleAuto = false;
        for (JSONObject visible : rows(context)) {
            String visibleKey = visible.optString("queueKey");
            if (visibleKey.startsWith("autoqueue:")
                    && (!AppSettings.prefs(context).getBoolean("autoNewChapters", false)
                    || !DownloadReadGuard.automaticAllowed(context, visible))) continue;
            // The row is read again from storage under the lock, because the copy from rows() may
            // be stale by now and writing it back would lose concurrent changes.
            synchronized (LocalState.LOCK) {
                JSONObject current = state.get(visibleKey);
                SourceManifest source = SourceAdapters.forUrl(current.optString("url"));
                if (source == null || !"zazaza".equals(source.id)
                        || !SourceConnections.urlEnabled(context, current.optString("url"))
                        || !"error".equals(current.optString("state"))
                        || current.optInt("sourceCdnRecovery") >= 1
                        || !"Источник вернул неподтверждённые данные".equals(current.optString("error"))
                        || !current.optString("errorKind").isEmpty()
                        || current.has("quotaReason") || current.has("sourcePendingHost")) continue;
                // Zeroing both counters and removing retryAt makes the row eligible at once
                // instead of waiting out its old backoff.
                try {
                    current.put("state", "waiting").put("error", "").put("retry", 0)
                            .put("retries", 0).put("sourceCdnRecovery", 1)
                            .put("updatedAt", System.currentTimeMillis()).remove("retryAt");
                    state.put(visibleKey, current);
                } catch (JSONException e) {
                    throw new IllegalStateException("source_cdn_recovery", e);
                }
                recovered = true;
                scheduleAuto |= visibleKey.startsWith("autoqueue:");
            }
        }
        // Resumes the queue once after the loop rather than once per row.
        if (recovered) resumeVisible(context);
        if (scheduleAuto) ChapterAutoJob.schedule(context);
    }

    /**
     * Same one-shot reset as recoverCdnFailures, but for rows whose errorKind is
     * "source_confirmation", guarded by "sourceAgeRecovery". It also clears errorKind and
     * availabilityRetries so the row is not still classed as that failure. The automatic job is
     * scheduled only when an automatic row was reset.
     */
    static void recoverAgeFailures(Context context) {
        LocalState state = new LocalState(context);
        boolean recovered = false;
        boolean scheduleAuto = false;
        for (JSONObject visible : rows(context)) {
            String visibleKey = visible.optString("queueKey");
            boolean auto = visibleKey.startsWith("autoqueue:");
            if (auto && (!AppSettings.prefs(context).getBoolean("autoNewChapters", false)
                    || !DownloadReadGuard.automaticAllowed(context, visible))) continue;
            synchronized (LocalState.LOCK) {
                JSONObject current = state.get(visibleKey);
                SourceManifest source = SourceAdapters.forUrl(current.optString("url"));
                if (source == null || !"zazaza".equals(source.id)
                        || !SourceConnections.urlEnabled(context, current.optString("url"))
                        || !"error".equals(current.optString("state"))
                        || !"source_confirmation".equals(current.optString("errorKind"))
                        || current.optInt("sourceAgeRecovery") >= 1
                        || current.has("quotaReason") || current.has("sourcePendingHost")) continue;
                try {
                    current.put("state", "waiting").put("error", "").put("retry", 0)
                            .put("retries", 0).put("sourceAgeRecovery", 1)
                            .put("updatedAt", System.currentTimeMillis());
                    current.remove("retryAt");
                    current.remove("errorKind");
                    current.remove("availabilityRetries");
                    state.put(visibleKey, current);
                } catch (JSONException e) {
                    throw new IllegalStateException("source_age_recovery", e);
                }
                recovered = true;
                // Remembers whether any automatic row was reset, because resumeVisible only
                // handles manual work.
                scheduleAuto |= auto;
            }
        }
        if (recovered) resumeVisible(context);
        if (scheduleAuto) ChapterAutoJob.schedule(context);
    }

    /**
     * Recovery itself is done by DownloadQueueState; the filter accepts rows with a non-empty url
     * that is either not a site URL or belongs to an enabled source connection. Manual and
     * automatic work are woken only when something was recovered.
     */
    static void recoverTransientFailures(Context context) {
        if (DownloadQueueState.recoverTransientFailures(new LocalState(context),
                item -> {
                    String url = item.optString("url");
                    return !url.isEmpty() && (!UrlPolicy.site(url) || SourceConnections.urlEnabled(context, url));
                }, System.currentTimeMillis())) {
            resumeVisible(context);
            ChapterAutoJob.schedule(context);
        }
    }

    /**
     * Runs the three recovery passes, then a migration that runs once and is guarded by a
     * preference marker. The marker is written even when nothing matched, so the migration never
     * runs again. The early return inside the lock skips only the migration; the passes above have
     * already resumed work on their own.
     */
    static void recoverSourceFailures(Context context) {
        recoverTransientFailures(context);
        recoverAgeFailures(context);
        recoverCdnFailures(context);
        boolean repairedAny = false;
        synchronized (LocalState.LOCK) {
            SharedPreferences preferences = AppSettings.prefs(context);
            final String marker = "source-page-url-fix-20261003";
            if (preferences.getBoolean(marker, false)) return;
            LocalState state = new LocalState(context);
            Map<String, JSONObject> repaired = new LinkedHashMap<>();
            for (JSONObject item : rows(context)) {
                // Only error rows whose message starts with one of the two page-fetch failure
                // texts are repaired.
                if (!"error".equals(item.optString("state"))) continue;
                String error = item.optString("error");
                if (!error.startsWith("Сайт перенаправил на карточку произведения.")
                        && !error.startsWith("Не удалось получить страницы.")) continue;
                try {
                    // The queueKey stamp is taken off before the row is saved, so the storage key
                    // is not written into the stored row.
                    String key = item.optString("queueKey");
                    item.remove("queueKey");
                    item.put("state", "waiting").put("error", "").put("retry", 0)
                            .put("retries", 0).put("updatedAt", System.currentTimeMillis());
                    item.remove("retryAt");
                    item.remove("errorKind");
                    item.remove("availabilityRetries");
                    // Clears the stored access-denied owner as well, so scheduledRows will not
                    // mark the repaired row as admission-denied.
                    item.remove("quotaAccessDeniedOwner");
                    repaired.put(key, item);
                } catch (JSONException ignored) {}
            }
            if (!repaired.isEmpty()) {
                // All repaired rows are written in one batch while the lock is still held.
                state.batch(repaired);
                repairedAny = true;
            }
            AppSettings.prefs(context).edit().putBoolean(marker, true).apply();
        }
        if (repairedAny) resumeVisible(context);
    }

    /**
     * Looks only at raw manual "queue:" rows and stops at the first active one. The one-element
     * array lets the lambda set the flag; returning false from the callback ends the walk.
     */
    static boolean hasVisibleWork(Context context) {
        boolean[] found = {false};
        new LocalState(context).forEachWhile(new String[]{"queue:"},
                (__, item) -> {
                    if (active(item.optString("state"))) { found[0] = true; return false; }
                    return true;
                });
        return found[0];
    }

    /**
     * On the main thread the storage check runs on DownloadQueueIo and the start is posted back to
     * the main looper. The caller's context is held weakly so the pending task does not keep an
     * Activity alive, and nothing starts if that host is gone, finishing, destroyed, or a
     * MainActivity with the reader paused. Off the main thread it checks and starts directly.
     */
    static void resumeVisible(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Context appContext = context.getApplicationContext();
            WeakReference<Context> uiHost = new WeakReference<>(context);
            DownloadQueueIo.execute(() -> {
                if (!hasVisibleWork(appContext)) return;
                new Handler(Looper.getMainLooper()).post(() -> {
                    Context host = uiHost.get();
                    if (host == null || host instanceof Activity
                            && (((Activity) host).isFinishing()
                            || ((Activity) host).isDestroyed())) return;
                    if (host instanceof MainActivity && ((MainActivity) host).readerPaused) return;
                    startVisible(host);
                });
            });
            return;
        }
        if (hasVisibleWork(context)) startVisible(context);
    }

    /**
     * Wakes manual work only, never the automatic job.
     */
    private static void startVisible(Context context) {
        wake(context, true, false, "resume-visible");
    }

    /**
     * Removes only "done" rows whose canonical URL is not among the known chapters; unfinished
     * rows stay. An empty known list removes every done row.
     */
    static void prune(Context context, List<JSONObject> known) {
        Set<String> urls = new HashSet<>();
        for (JSONObject chapter : known) urls.add(canonical(chapter.optString("url")));
        LocalState state = new LocalState(context);
        Set<String> outdated = new LinkedHashSet<>();
        visitRows(context, item -> {
            if ("done".equals(item.optString("state"))
                    && !urls.contains(canonical(item.optString("url")))) {
                outdated.add(item.optString("queueKey"));
            }
        });
        state.removeAll(outdated);
    }

    /**
     * Matches done rows by the ChapterStore id of their canonical URL; a row whose id cannot be
     * computed is skipped.
     */
    static void deleted(Context context, String chapterId) {
        LocalState state = new LocalState(context);
        Set<String> keys = new LinkedHashSet<>();
        visitRows(context, item -> {
            try {
                if ("done".equals(item.optString("state"))
                        && ChapterStore.id(canonical(item.optString("url"))).equals(chapterId)) {
                    keys.add(item.optString("queueKey"));
                }
            } catch (Exception ignored) {}
        });
        state.removeAll(keys);
    }

    /**
     * Removes done rows that match the deleted content either by contentId or, when the deleted
     * record has a non-empty canonical URL, by URL.
     */
    static void deletedContent(Context context, JSONObject deleted) {
        if (deleted == null) return;
        String deletedId = deleted.optString("id");
        String deletedUrl = canonical(deleted.optString("url"));
        LocalState state = new LocalState(context);
        Set<String> keys = new LinkedHashSet<>();
        visitRows(context, item -> {
            if (!"done".equals(item.optString("state"))) return;
            if (deletedId.equals(item.optString("contentId"))
                    || (!deletedUrl.isEmpty()
                    && deletedUrl.equals(canonical(item.optString("url"))))) {
                keys.add(item.optString("queueKey"));
            }
        });
        state.removeAll(keys);
    }

    /**
     * Returns deduplicated rows with transient fields whose names start with "_":
     * "_sourceNotBefore" is the later of the per-URL throttle deadline and, when a hub owner
     * exists, the session deadline. Automatic rows are dropped while the automatic setting is off.
     */
    static List<JSONObject> scheduledRows(Context context) {
        List<JSONObject> rows = rows(context);
        boolean auto = AppSettings.prefs(context).getBoolean("autoNewChapters", false);
        if (!auto) rows.removeIf(item -> item.optString("queueKey").startsWith("autoqueue:"));
        java.util.Map<String, ?> throttle = DownloadThrottle.snapshot(context);
        String hubOwner = HubCommunityClient.owner(context);
        long session = hubOwner.isEmpty() ? 0L
                : DownloadThrottle.deadline(throttle, new SkazkaAccountStore(context).sessionBase());
        for (JSONObject item : rows) {
            try {
                item.put("_sourceNotBefore", Math.max(session,
                        DownloadThrottle.deadline(throttle, item.optString("url"))));
                String quotaReason = item.optString("quotaReason");
                // Because && binds tighter than ||, this reads as (daily quota paused by this
                // owner) or (owner non-empty and equal to the access-denied owner).
                boolean quotaOwner = "daily".equals(quotaReason)
                        && hubOwner.equals(item.optString("quotaPauseOwner"))
                        || !hubOwner.isEmpty() && hubOwner.equals(
                        item.optString("quotaAccessDeniedOwner"));
                // Only quota pauses get "_admissionDenied"; a plain user pause is left alone, and
                // head later puts admission-denied rows before everything but running rows.
                if (quotaOwner && "paused".equals(item.optString("state"))
                        && !userPaused(item)) item.put("_admissionDenied", true);
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        return rows;
    }

    /**
     * Anything not under the automatic prefix counts as manual, including a row with no queueKey.
     */
    static boolean manual(JSONObject item) {
        return item != null && !item.optString("queueKey").startsWith("autoqueue:");
    }

    /**
     * Treats a pause as the user's own only when it carries neither a quota reason nor an error
     * text, which is how system pauses are told apart.
     */
    static boolean userPaused(JSONObject item) {
        return "paused".equals(item.optString("state")) && !item.has("quotaReason")
                && item.optString("error").trim().isEmpty();
    }

    /**
     * Falls back to detectedAt, the field automatic records carry, when "created" is absent.
     */
    static long order(JSONObject item) {
        return item.optLong("created", item.optLong("detectedAt"));
    }

    static JSONObject head(List<JSONObject> rows) {
        return head(rows, System.currentTimeMillis());
    }

    /**
     * Picks, in order: the first running or verifying row; the first admission-denied row; then,
     * one work track at a time, the first eligible row that is not a retry, or the track's first
     * eligible retry row. If no track has an eligible row, it returns the row with the soonest
     * future retry, and failing that the first non-terminal row that the user did not pause.
     * Tracks are visited in the order of their earliest row.
     */
    static JSONObject head(List<JSONObject> rows, long now) {
        List<JSONObject> pending = new ArrayList<>();
        if (rows != null) for (JSONObject item : rows) {
            if (item != null) pending.add(item);
        }
        // The sharedId tie-break keeps the order deterministic when timestamps are equal.
        pending.sort(Comparator.comparingLong(DownloadQueue::order).thenComparing(DownloadQueue::sharedId));
        for (JSONObject item : pending) {
            String state = item.optString("state");
            if (Arrays.asList("running", "verifying").contains(state)) return item;
        }
        for (JSONObject item : pending) if (item.optBoolean("_admissionDenied")) return item;
        java.util.Map<String, List<JSONObject>> tracks = new LinkedHashMap<>();
        for (JSONObject item : pending) {
            String work = workKey(item);
            if (work.isEmpty()) work = sharedId(item);
            // Rows without a work key each get their own track, keyed by their sharedId.
            tracks.computeIfAbsent(work, __ -> new ArrayList<>()).add(item);
        }
        JSONObject soonestBackoff = null;
        long earliestBackoff = Long.MAX_VALUE;
        JSONObject parked = null;
        for (List<JSONObject> track : tracks.values()) {
            JSONObject firstBackoff = null;
            for (JSONObject item : track) {
                DownloadTask task = plannedTask(item, now);
                if (QueuePolicy.isEligible(task, now)) {
                    // Within a track a ready non-retry row wins at once. For example a track
                    // [eligible RETRY, eligible WAITING] returns the WAITING row, because the
                    // retry is only remembered as firstBackoff while the loop goes on.
                    if (task.state() != DownloadState.RETRY) return item;
                    if (firstBackoff == null) firstBackoff = item;
                }
                if (task.state() == DownloadState.RETRY && task.retryAt() > now
                        && task.retryAt() < earliestBackoff) {
                    earliestBackoff = task.retryAt();
                    soonestBackoff = item;
                }
                if (parked == null && !QueuePolicy.isTerminal(task.state()) && !userPaused(item)) {
                    parked = item;
                }
            }
            if (firstBackoff != null) return firstBackoff;
        }
        return soonestBackoff != null ? soonestBackoff : parked;
    }

    /**
     * Ignores inactive rows and wakes only the job that owns the row's prefix.
     */
    static void handoff(Context context, JSONObject item) {
        if (item == null || !active(item.optString("state"))) return;
        if (manual(item)) ManualDownloadJob.schedule(context);
        else ChapterAutoJob.schedule(context);
    }

    /**
     * While the head is running or verifying it returns an empty QueuePlan (null, 0, false) so
     * nothing else starts; otherwise it plans only the head task. QueuePlanner sees every row only
     * when head finds nothing.
     */
    static QueuePlan plan(List<JSONObject> rows, long now) {
        JSONObject current = head(rows, now);
        if (current != null) {
            String state = current.optString("state");
            if (Arrays.asList("running", "verifying").contains(state)) {
                return new QueuePlan(null, 0L, false);
            }
            return QueuePlanner.plan(Collections.singleton(plannedTask(current, now)), now);
        }
        List<DownloadTask> tasks = new ArrayList<>();
        if (rows != null) for (JSONObject item : rows) {
            if (item != null) tasks.add(plannedTask(item, now));
        }
        return QueuePlanner.plan(tasks, now);
    }

    /**
     * Matches by sharedId, the same id given to each DownloadTask, so the rows passed in must be
     * the ones the plan was built from.
     */
    static JSONObject candidate(List<JSONObject> rows, QueuePlan plan) {
        if (rows == null || plan == null || !plan.hasCandidate()) return null;
        String id = plan.candidate().id();
        for (JSONObject item : rows) {
            if (id.equals(sharedId(item))) return item;
        }
        return null;
    }

    /**
     * Maps "manual" to SKIPPED; other values are trimmed and upper-cased into enum names (for
     * example "retry" becomes RETRY), and unknown or null values give null.
     */
    private static DownloadState sharedState(String value) {
        if ("manual".equals(value)) return DownloadState.SKIPPED;
        try { return DownloadState.valueOf(value == null ? "" : value.trim().toUpperCase(Locale.ROOT)); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Uses the storage key when the row carries one and the url otherwise.
     */
    private static String sharedId(JSONObject item) {
        if (item == null) return "";
        String key = item.optString("queueKey").trim();
        return key.isEmpty() ? item.optString("url").trim() : key;
    }

    /**
     * A source hold in the future turns a WAITING, NETWORK or RETRY task into RETRY at the later
     * of the hold and its own retryAt, keeping retries and updatedAt. For example now=1000,
     * hold=5000, a waiting task with retryAt 0 becomes RETRY at 5000. Other states pass through
     * unchanged.
     */
    private static DownloadTask plannedTask(JSONObject item, long now) {
        DownloadTask task = sharedTask(item);
        long sourceHold = item == null ? 0L : item.optLong("_sourceNotBefore");
        if (sourceHold > now && Arrays.asList(DownloadState.WAITING,
                DownloadState.NETWORK, DownloadState.RETRY).contains(task.state())) {
            return task.withState(DownloadState.RETRY, task.retries(),
                    Math.max(sourceHold, task.retryAt()), task.updatedAt());
        }
        return task;
    }

    /**
     * An unknown state is planned as ERROR. The attempt count is the larger of "retry" and
     * "retries", since rows may carry either field.
     */
    private static DownloadTask sharedTask(JSONObject item) {
        DownloadState state = sharedState(item == null ? "" : item.optString("state"));
        if (state == null) state = DownloadState.ERROR;
        int attempts = item == null ? 0 : Math.max(item.optInt("retry"), item.optInt("retries"));
        return new DownloadTask(sharedId(item), state, attempts,
                item == null ? 0L : item.optLong("retryAt"),
                item == null ? 0L : item.optLong("updatedAt"));
    }

    /**
     * For manual work the job is always scheduled. The foreground service is told about the change
     * unless the queue is globally paused, but it is told anyway while it is already running. A
     * RuntimeException from starting it is dropped, which still leaves the scheduled job. The
     * automatic job is also scheduled for resume and retry commands.
     */
    static void wake(Context context, boolean manual, boolean auto, String action) {
        if (manual) {
            ManualDownloadJob.schedule(context);
            if (!ChapterUpdates.prefs(context).getBoolean("paused", false) || DownloadService.running) {
                try { context.startForegroundService(new Intent(context, DownloadService.class).setAction("queue-changed")); }
                catch (RuntimeException ignored) {}
            }
        }
        if (auto || action.equals("resume") || action.equals("retry")) ChapterAutoJob.schedule(context);
    }

    /**
     * An empty target means the whole queue: pause and resume also flip the global "paused" flag.
     * Otherwise only rows whose workKey equals target are affected; done and confirmed-unavailable
     * rows are never passed to the command. The keys that changed decide which jobs are woken.
     */
    static void control(Context context, String target, String action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Context appContext = context.getApplicationContext();
            DownloadQueueIo.execute(() -> control(appContext, target, action));
            return;
        }
        LocalState state = new LocalState(context);
        boolean manual = false, auto = false;
        synchronized (LocalState.LOCK) {
            if (action.equals("pause") && target.isEmpty()) {
                ChapterUpdates.prefs(context).edit().putBoolean("paused", true).apply();
            }
            if (action.equals("resume") && target.isEmpty()) {
                ChapterUpdates.prefs(context).edit().putBoolean("paused", false).apply();
            }
        }
        List<String> visibleKeys = new ArrayList<>();
        visitRows(context, item -> {
            if (!target.isEmpty() && !target.equals(workKey(item))) return;
            if ("done".equals(item.optString("state"))
                    || DownloadFailurePolicy.confirmedUnavailable(item)) return;
            String key = item.optString("queueKey");
            if (!key.isEmpty()) visibleKeys.add(key);
        });
        Set<String> changed;
        synchronized (LocalState.LOCK) {
            changed = DownloadQueueState.applyCommand(state, visibleKeys, action);
        }
        for (String key : changed) {
            manual |= key.startsWith("queue:");
            auto |= key.startsWith("autoqueue:");
        }
        // Resume and retry wake manual work whenever an active manual row exists, even if this
        // command changed none.
        if (action.equals("resume") || action.equals("retry")) manual |= hasVisibleWork(context);
        wake(context, manual, auto, action);
        // A global pause still schedules the automatic job.
        if (action.equals("pause") && target.isEmpty()) ChapterAutoJob.schedule(context);
    }

    /**
     * Applies the command to every unfinished row with the same canonical URL, so a manual row and
     * its automatic copy change together.
     */
    static void controlUrl(Context context, String url, String action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Context appContext = context.getApplicationContext();
            DownloadQueueIo.execute(() -> controlUrl(appContext, url, action));
            return;
        }
        String target = canonical(url);
        LocalState state = new LocalState(context);
        List<String> keys = new ArrayList<>();
        visitRows(context, item -> {
            if (target.equals(canonical(item.optString("url"))) && !"done".equals(item.optString("state"))) {
                String key = item.optString("queueKey");
                if (!key.isEmpty()) keys.add(key);
            }
        });
        boolean manual = false, auto = false;
        for (String key : DownloadQueueState.applyCommand(state, keys, action)) {
            manual |= key.startsWith("queue:");
            auto |= key.startsWith("autoqueue:");
        }
        wake(context, manual, auto, action);
    }

    /**
     * Only waiting rows that are not source-paused, have no quota reason and no future retryAt can
     * move forward. The final eligibility check runs through plannedTask, and a RuntimeException
     * there counts as not promotable.
     */
    static boolean canPrioritize(JSONObject item, long now) {
        if (item == null || !"waiting".equals(item.optString("state"))
                || item.optBoolean("sourcePaused") || !item.optString("quotaReason").isEmpty()
                || item.optLong("retryAt") > now) return false;
        try { return eligible(item, now); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * Moves every promotable row of one work ahead of all visible rows while keeping their order.
     * For frontier 100 (the smallest timestamp seen) and three rows, they get 97, 98 and 99. On
     * the main thread it runs on DownloadQueueIo, and a RuntimeException there is reported with a
     * toast.
     */
    static void promoteWork(Context context, String work) {
        if (work == null || work.trim().isEmpty()) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Context appContext = context.getApplicationContext();
            DownloadQueueIo.execute(() -> {
                try {
                    promoteWork(appContext, work);
                } catch (RuntimeException ignored) {
                    new Handler(Looper.getMainLooper())
                            .post(() -> android.widget.Toast.makeText(appContext,
                                    Localization.text(appContext, "Не удалось изменить приоритет"),
                                    android.widget.Toast.LENGTH_LONG).show());
                }
            });
            return;
        }
        String crossingWork = work.trim();
        LocalState state = new LocalState(context);
        long now = System.currentTimeMillis();
        List<Map.Entry<String, JSONObject>> rows = new ArrayList<>();
        long[] frontier = {now};
        boolean manual = false, auto = false;
        synchronized (LocalState.LOCK) {
            visitRows(context, item -> {
                // The frontier is taken over all visible rows, not only the promoted ones, so the
                // promoted rows go before everything else.
                frontier[0] = Math.min(frontier[0], item.optLong("created",
                        item.optLong("detectedAt", now)));
                if (!crossingWork.equals(workKey(item)) || !canPrioritize(item, now)) return;
                String key = item.optString("queueKey");
                if (key.isEmpty()) return;
                item.remove("queueKey");
                rows.add(new AbstractMap.SimpleImmutableEntry<>(key, item));
            });
            // Stops when nothing qualifies, or when subtracting the row count from the frontier
            // would pass Long.MIN_VALUE.
            if (rows.isEmpty() || frontier[0] < Long.MIN_VALUE + rows.size()) return;
            rows.sort(Comparator.comparingLong(entry -> entry.getValue().optLong(
                    "created", entry.getValue().optLong("detectedAt", now))));
            long next = frontier[0] - rows.size();
            Map<String, JSONObject> batch = new LinkedHashMap<>();
            for (Map.Entry<String, JSONObject> entry : rows) {
                JSONObject item = entry.getValue();
                // Writes "created" when the row already has it or is manual, since order reads
                // "created" first; automatic rows without it get "detectedAt".
                String field = item.has("created") || !entry.getKey().startsWith("autoqueue:")
                        ? "created" : "detectedAt";
                try {
                    item.put(field, next++).put("updatedAt", now);
                } catch (JSONException e) {
                    throw new IllegalStateException("queue_priority", e);
                }
                batch.put(entry.getKey(), item);
                manual |= entry.getKey().startsWith("queue:");
                auto |= entry.getKey().startsWith("autoqueue:");
            }
            state.batch(batch);
        }
        wake(context, manual, auto, "promote");
    }

    /**
     * Only the last matching unfinished row from rows() is promoted; it gets one less than the
     * smallest visible timestamp, and the field is chosen from the key prefix alone.
     */
    static void promote(Context context, String url) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Context appContext = context.getApplicationContext();
            DownloadQueueIo.execute(() -> promote(appContext, url));
            return;
        }
        String target = canonical(url);
        LocalState state = new LocalState(context);
        JSONObject selected = null;
        String selectedKey = "";
        long frontier = System.currentTimeMillis();
        synchronized (LocalState.LOCK) {
            for (JSONObject item : rows(context)) {
                frontier = Math.min(frontier, item.optLong("created", item.optLong(
                        "detectedAt", frontier)));
                if (target.equals(canonical(item.optString("url")))
                        && !"done".equals(item.optString("state"))) {
                    selected = item;
                    selectedKey = item.optString("queueKey");
                }
            }
            if (selected != null && !selectedKey.isEmpty()) try {
                selected.remove("queueKey");
                // Place the row just ahead of the earliest queued row.
                selected.put(selectedKey.startsWith("autoqueue:") ? "detectedAt" : "created",
                        frontier - 1).put("updatedAt", System.currentTimeMillis());
                state.put(selectedKey, selected);
            } catch (Exception ignored) {}
        }
        if (selected != null) wake(context, selectedKey.startsWith("queue:"),
                selectedKey.startsWith("autoqueue:"), "promote");
    }

    /**
     * Maps a state string to its display label; "waiting" and any unknown state show as queued.
     */
    static String status(String state) {
        switch (state) {
            case "running": return "Скачивается";
            case "verifying": return "Проверка";
            case "paused": return "Пауза";
            case "error": return "Ошибка";
            case "retry": return "Повтор";
            case "network": return "Ожидание сети";
            case "done": return "Готово";
            default: return "В очереди";
        }
    }

    /**
     * Picks one message by priority: the source review message for error or retry rows; a source
     * throttle that is still running while the queue is unpaused and the network is allowed; the
     * retry time; the quota wait; exhausted automatic attempts; the stored error; the global
     * pause; and finally the plain status label.
     */
    static String reason(Context context, JSONObject item) {
        String state = item.optString("state");
        String error = item.optString("error")
                .replace("Повтор назначен; очередь сохранена.", "Очередь сохранена.")
                .replace("A retry is scheduled; the queue is saved.", "The queue is saved.");
        String review = SourceCandidateReporter.reviewMessage(context, item);
        if (!review.isEmpty() && Arrays.asList("error", "retry").contains(state)) {
            return Localization.text(context, review);
        }
        // Read before the state checks below, but used only for waiting, network and retry rows.
        long sourceAvailableAt = DownloadThrottle.backoffUntil(context, item.optString("url"));
        if (Arrays.asList("waiting", "network", "retry").contains(state)
                && !ChapterUpdates.prefs(context).getBoolean("paused", false)
                && DownloadNetwork.allowed(context)
                && sourceAvailableAt > System.currentTimeMillis()) {
            return Localization.text(context, "Источник временно ограничил загрузку")
                    + " · " + Localization.text(context, "Следующая попытка: ")
                    + DateFormat.getTimeFormat(context).format(new Date(sourceAvailableAt));
        }
        if ("retry".equals(state) && item.optLong("retryAt") > 0)
            return Localization.text(context, "Следующая попытка: ")
                    + DateFormat.getDateFormat(context).format(new Date(item.optLong("retryAt")))
                    + " " + DateFormat.getTimeFormat(context).format(new Date(item.optLong("retryAt")))
                    + (error.isEmpty() ? "" : " · " + Localization.text(context, retryError(error)));
        if ("paused".equals(state) && item.has("quotaReason")) {
            long retry = item.optLong("quotaRetryAt");
            return Localization.text(context,
                    error.isEmpty() ? "Ожидание квоты" : error(error))
                    + (retry > 0 ? " · " + Localization.text(context, "Следующая проверка: ")
                    + DateFormat.getTimeFormat(context).format(new Date(retry)) : "");
        }
        // At least three attempts with no retryAt left means automatic retrying has stopped, so
        // the user is asked to retry by hand.
        if ("error".equals(state) && !DownloadFailurePolicy.confirmedUnavailable(item)
                && item.optLong("retryAt") == 0
                && Math.max(item.optInt("retries"), item.optInt("retry")) >= 3) {
            return Localization.text(context, error(error)) + " · "
                    + Localization.text(context, "Автоматические попытки исчерпаны. Повторите вручную.");
        }
        if (!error.isEmpty() && Arrays.asList("paused", "network", "error").contains(state)) return Localization.text(context, error(error));
        if ("waiting".equals(state) && ChapterUpdates.prefs(context).getBoolean("paused", false))
            return Localization.text(context, "Очередь приостановлена");
        return Localization.text(context, status(state));
    }

    /** Drops the manual-retry hint from an error shown next to a scheduled retry. */
    static String retryError(String value) {
        String normalized = error(value);
        return normalized.equals("Источник временно ограничил загрузку. Повторите вручную.")
                ? "Источник временно ограничил загрузку" : normalized;
    }

    /**
     * Every stored error shown to the user passes through this one conversion, so all the messages
     * above render the same text in the same way.
     */
    static String error(String value) {
        return HubSourceFailure.legacyMessage(value);
    }
}
