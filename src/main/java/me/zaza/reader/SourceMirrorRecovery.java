/*
 * Moves download queue entries that failed on an untrusted redirect onto a mirror host once a
 * source registry revision lists that host as trusted. pending marks an entry with the redirect
 * host and its chapter key and schedules the registry job. applyRegistry runs with a fresh
 * registry list: it first re-probes entries that carry only the old error text, then retries
 * entries whose pending host is now trusted. Every state change happens under LocalState.LOCK,
 * nested inside the SourceRegistry class lock, and each step rechecks the registry revision and
 * deadline so that a stale run changes nothing.
 */
package me.zaza.reader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SourceMirrorRecovery {
    private SourceMirrorRecovery() {
    }

    /**
     * Any parse failure becomes an empty string, which every caller treats as having no usable
     * chapter key and stops on.
     */
    private static String chapterKey(String path) {
        try {
            return ZazaSource.chapterKey(path);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Records that entry id failed because its chapter redirected to a host the registry does not
     * list yet. It does nothing unless the host passes safeHost and the entry still has a url. The
     * entry must also not be paused, done or cancelled, its url must yield a chapter key, it must
     * be a trusted chapter, and the redirect must point at the same chapter identity as the
     * current url.
     */
    static void pending(LocalState state, String id, SourceHttp.UntrustedRedirect redirect) {
        if (!SourceRegistry.safeHost(redirect.host) || redirect.chapterKey.isEmpty()) return;
        synchronized (LocalState.LOCK) {
            JSONObject item = state.get(id);
            if (!item.has("url")
                    || Arrays.asList("paused", "done", "cancelled").contains(item.optString("state"))) {
                return;
            }
            String current = item.optString("url");
            String currentKey = chapterKey(current);
            if (currentKey.isEmpty()
                    || !ReadMangaChapterLocator.trustedChapter(item)
                    || !ReadMangaChapterLocator.identity(current).equals(redirect.chapterKey)) {
                return;
            }
            // The entry is moved to error first, and if the queue refuses that transition no
            // pending marker is written.
            if (!DownloadQueueState.transition(
                    state, id, "error", redirect.getMessage())) {
                return;
            }
            try {
                JSONObject updated = state.get(id);
                // The stored key is the ZazaSource key of the current url, which applyRegistry
                // later compares with the key of the url at that time.
                updated.put("sourcePendingHost", redirect.host)
                        .put("sourcePendingChapterKey", currentKey)
                        .put("errorKind", "source_registry_pending");
                // Removing retryAt keeps a timed retry from competing with the retry driven by the
                // registry.
                updated.remove("retryAt");
                state.put(id, updated);
            } catch (JSONException e) {
                throw new IllegalStateException("source_pending_storage", e);
            }
        }
        // Requests the registry job so that applyRegistry can later resolve the marker.
        SourceRegistryJob.schedule(state.context, true);
    }

    /**
     * Removes only the two pending markers; state, error and errorKind are left as they are, and
     * an entry without a pending host is not rewritten.
     */
    static void clearPending(LocalState state, String id) {
        synchronized (LocalState.LOCK) {
            JSONObject item = state.get(id);
            if (!item.has("sourcePendingHost")) return;
            item.remove("sourcePendingHost");
            item.remove("sourcePendingChapterKey");
            state.put(id, item);
        }
    }

    /**
     * Matches entries in error or retry that have no pending host but whose error text contains
     * the fixed notice checked here. Such entries have no stored host, so they can only be
     * recovered by probing the chapter again.
     */
    static boolean legacyPending(JSONObject item) {
        return Arrays.asList("error", "retry").contains(item.optString("state"))
                && !item.has("sourcePendingHost")
                && item.optString("error").contains("Новый адрес отправлен в Skazka на проверку");
    }

    /**
     * Fetches and parses the chapter over the network outside any lock, then, under both locks,
     * verifies that nothing changed in the meantime. A redirect failure turns the entry into a
     * proper pending marker, and any other failure is reported through sourceAction. A clean parse
     * issues a retry and records the applied revision and the active host. Returns true only in
     * that last case.
     */
    private static boolean recoverLegacy(
            Context context,
            LocalState state,
            String id,
            long revision,
            long registryDeadline
    ) throws Exception {
        JSONObject snapshot = state.get(id);
        if (!legacyPending(snapshot)) return false;
        SourceManifest manifest = SourceAdapters.forUrl(snapshot.optString("url"));
        // Only entries whose url maps to the zazaza manifest, whose source connection is enabled
        // and for which downloading is currently allowed are probed.
        if (manifest == null
                || !"zazaza".equals(manifest.id)
                || !SourceConnections.urlEnabled(context, snapshot.optString("url"))
                || !DownloadNetwork.allowed(context)) {
            return false;
        }
        String path = snapshot.optString("url");
        String key = chapterKey(path);
        if (key.isEmpty()) return false;
        // The failure is kept rather than rethrown, so the decision waits until the locks are held
        // and the entry has been rechecked.
        Exception probeFailure = null;
        try {
            ReaderSourcePages.parse(ReadMangaChapterSession.chapterText(
                            context, path, InstalledVersion.sourceUserAgent(context)),
                    path,
                    manifest.chapterExtractionJson());
        } catch (Exception exception) {
            probeFailure = exception;
        }
        synchronized (SourceRegistry.class) {
            synchronized (LocalState.LOCK) {
                JSONObject current = state.get(id);
                if (!legacyPending(current)) return false;
                // The probe ran without a lock, so the url may have been edited, the registry
                // replaced or the time budget used up; any of these makes the probe result stale.
                if (!key.equals(chapterKey(current.optString("url")))
                        || revision != SourceRegistry.revision()
                        || System.currentTimeMillis() >= registryDeadline) {
                    return false;
                }
                if (probeFailure instanceof SourceHttp.UntrustedRedirect) {
                    // pending takes LocalState.LOCK again, which works because Java monitors are
                    // reentrant.
                    pending(state, id, (SourceHttp.UntrustedRedirect) probeFailure);
                    return false;
                }
                if (probeFailure != null) {
                    DownloadQueueState.sourceAction(
                            state, id, probeFailure, "download_list");
                    return false;
                }
                if (!DownloadQueueState.applyCommand(
                        state, Collections.singleton(id), "retry").contains(id)) {
                    return false;
                }
                JSONObject updated = state.get(id);
                updated.put("sourceMirrorAppliedRevision", revision)
                        .put("sourceMirrorAppliedHost", SourceRegistry.host(
                                SourceRegistry.activeBase()));
                state.put(id, updated);
                return true;
            }
        }
    }

    /**
     * Rejects the run when revision or changedAt is not positive, when changedAt lies more than
     * 300000 ms (five minutes) ahead of the clock, when the deadline has already passed, or when
     * revision is no longer current. Otherwise it collects trusted zazaza hosts and reports
     * trusted and candidate hosts. It then scans queue: and autoqueue: entries and wakes the queue
     * for each prefix that had a recovery.
     */
    static void applyRegistry(
            Context context,
            JSONArray domains,
            long revision,
            long changedAt,
            long registryDeadline
    ) throws Exception {
        long now = System.currentTimeMillis();
        if (revision <= 0
                || changedAt <= 0
                || changedAt > now + 300_000
                || registryDeadline <= now
                || revision != SourceRegistry.revision()) return;
        // A LinkedHashSet drops duplicate hosts that come from repeated registry rows.
        Set<String> hosts = new LinkedHashSet<>();
        for (int i = 0; i < domains.length(); i++) {
            JSONObject item = domains.optJSONObject(i);
            if (item == null) continue;
            SourceEndpoint endpoint = SourceEndpoint.fromJson(item);
            if (!"zazaza".equals(endpoint.sourceId)
                    || !SourceRegistry.safeHost(endpoint.host)) {
                continue;
            }
            if (endpoint.trusted()) {
                hosts.add(endpoint.host);
                SourceCandidateReporter.registryStatus(
                        context, endpoint.host, revision, changedAt, true);
            } else if (endpoint.status == SourceEndpoint.Status.CANDIDATE) {
                SourceCandidateReporter.registryStatus(
                        context, endpoint.host, revision, changedAt, false);
            }
        }
        // With no trusted host nothing can be released, so no queue state is loaded.
        if (hosts.isEmpty()) return;
        LocalState state = new LocalState(context);
        boolean queue = false;
        boolean auto = false;
        for (String prefix : new String[]{"queue:", "autoqueue:"}) {
            List<String> recoverable = new ArrayList<>();
            // Ids are collected first and processed afterwards, so the writes made by
            // recoverLegacy never happen during forEach iteration.
            state.forEach(prefix, (id, item) -> {
                if (legacyPending(item)) recoverable.add(id);
            });
            // The counter is reset for each prefix. For example, with seven legacy entries under
            // queue:, four are probed, the fifth triggers a reschedule and the loop stops;
            // autoqueue: then gets its own four probes.
            int probes = 0;
            for (String id : recoverable) {
                // At most four network probes per run; the rest waits for a rescheduled job.
                if (probes++ >= 4) {
                    SourceRegistryJob.schedule(context, true);
                    break;
                }
                if (recoverLegacy(context, state, id, revision, registryDeadline)) {
                    queue |= prefix.equals("queue:");
                    auto |= prefix.equals("autoqueue:");
                }
            }
            // This scan runs after legacy recovery, so an entry that recoverLegacy just turned
            // into a pending marker for a now-trusted host is retried in the same run.
            List<String> pendingIds = new ArrayList<>();
            state.forEach(prefix, (id, item) -> {
                if (hosts.contains(item.optString("sourcePendingHost"))) {
                    pendingIds.add(id);
                }
            });
            for (String id : pendingIds) {
                synchronized (SourceRegistry.class) {
                    synchronized (LocalState.LOCK) {
                        // The check is repeated for each entry because the revision can change
                        // between entries. break ends only this prefix's list, and the next prefix
                        // meets the same check.
                        if (revision != SourceRegistry.revision()
                                || System.currentTimeMillis() >= registryDeadline) {
                            break;
                        }
                        JSONObject item = state.get(id);
                        String host = item.optString("sourcePendingHost");
                        String itemState = item.optString("state");
                        // The entry is re-read under the lock because it may have been retried,
                        // cleared or edited since the scan.
                        if (!hosts.contains(host)
                                || !Arrays.asList("error", "retry").contains(itemState)) {
                            continue;
                        }
                        SourceManifest manifest = SourceAdapters.forUrl(item.optString("url"));
                        if (manifest == null || !"zazaza".equals(manifest.id)) continue;
                        String expected = item.optString("sourcePendingChapterKey");
                        String current = chapterKey(item.optString("url"));
                        // When the url no longer yields the stored key, the redirect no longer
                        // applies. The marker is dropped and the entry is left in error as
                        // source_identity_changed without retryAt, so it is not retried
                        // automatically.
                        if (expected.isEmpty() || current.isEmpty() || !expected.equals(current)) {
                            clearPending(state, id);
                            JSONObject updated = state.get(id);
                            updated.put("state", "error")
                                    .put("errorKind", "source_identity_changed")
                                    .put("error", "Издание, глава или перевод изменились. "
                                            + "Исходные файлы сохранены.");
                            updated.remove("retryAt");
                            state.put(id, updated);
                            continue;
                        }
                        // Markers are removed only after the retry is accepted; if the queue
                        // refuses it, the pending host stays so that a later run can try again.
                        if (!DownloadQueueState.applyCommand(
                                state, Collections.singleton(id), "retry").contains(id)) continue;
                        JSONObject updated = state.get(id);
                        updated.remove("sourcePendingHost");
                        updated.remove("sourcePendingChapterKey");
                        updated.put("sourceMirrorAppliedRevision", revision)
                                .put("sourceMirrorAppliedHost", host);
                        state.put(id, updated);
                        queue |= prefix.equals("queue:");
                        auto |= prefix.equals("autoqueue:");
                    }
                }
            }
        }
        // Nothing is woken while the shared paused preference is set; recovered entries stay in
        // retry.
        if ((queue || auto) && !ChapterUpdates.prefs(context).getBoolean("paused", false)) {
            DownloadQueue.wake(context, queue, auto, "source-registry");
        }
    }
}
