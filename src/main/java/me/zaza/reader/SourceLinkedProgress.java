/*
 * Carries reading progress between linked works on different sources. remember stores, for each
 * qualifying link from the work just read, a goal entry in LocalState keyed by owner and link
 * direction, holding the chapter reached and a copy of the link as proof; seed builds such goals
 * from history, restored backups and cloud positions. reconcile later walks the goals, maps each
 * source chapter to the target's matching chapter and writes it to the target source's account
 * only when that moves the target forward, optionally queueing catalog refreshes and retrying
 * once. farthest and compare pick the furthest of several positions through ReadOrder, where null
 * means the order is unknown.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceLinkedProgress {
    /**
     * For adapters with privateApi each side is a nested object whose "position" field holds the
     * URL, otherwise the side maps straight to a position string; a missing nested object gives an
     * empty string.
     */
    static String position(SourceAccounts.Adapter source, JSONObject progress, String side) {
        if (source.privateApi()) {
            JSONObject value = progress.optJSONObject(side);
            return value == null ? "" : value.optString("position");
        }
        return progress.optString(side);
    }

    static String farthest(SourceAccounts.Adapter source, JSONObject progress) {
        return farthest(source, progress, null);
    }

    /**
     * Scans local, remote and baseline in that order and replaces the result only when ReadOrder
     * ranks the candidate after it; a null diff keeps the earlier value. An empty result is always
     * replaced, so an empty local lets remote take over. E.g. local ch5, remote ch7, baseline ch6
     * gives ch7.
     */
    static String farthest(SourceAccounts.Adapter source, JSONObject progress, JSONObject targetWork) {
        String result = "";
        for (String side : new String[] { "local", "remote", "baseline" }) {
            String candidate = position(source, progress, side);
            Integer diff = ReadOrder.compare(targetWork, candidate, result);
            if (result.isEmpty() || diff != null && diff > 0) {
                result = candidate;
            }
        }
        return result;
    }

    /**
     * Starts from the adapter's own progress state, passing the stored work record to ReadOrder
     * for one specific source id. For adapters with private lists but no private API, the
     * site-sync remote position is also weighed, but only when the baseline is known, no conflict
     * is flagged and the normalised position belongs to this same work.
     */
    static String farthest(Context context, SourceAccounts.Adapter source, String targetWork) {
        JSONObject progress = source.progressState(context, targetWork);
        String result = farthest(source, progress, "remanga".equals(source.id())
            ? new LocalState(context).get("work:" + targetWork) : null);
        if (!source.privateLists() || source.privateApi()) return result;
        JSONObject state = SiteAccountSync.state(context, source.id(), targetWork);
        JSONObject remote = state.optJSONObject("remote");
        if (!state.optBoolean("baselineKnown") || state.optBoolean("conflict") || remote == null) return result;
        try {
            String remotePosition = SyncPolicy.position(remote.optString("position"));
            if (remotePosition.isEmpty() || !targetWork.equals(SyncPolicy.work(remotePosition))) return result;
            Integer diff = ReadOrder.compare(remotePosition, result);
            return result.isEmpty() || diff != null && diff > 0 ? remotePosition : result;
        } catch (Exception ignored) {
            return result;
        }
    }

    /**
     * Goal keys are prefix + owner + ":" + sourceWork + "->" + targetWork, so there is one goal
     * per owner and link direction, and iterating prefix(context) visits only the current owner's
     * goals.
     */
    static final String GOAL_PREFIX = "source-progress-goal:";
    static String prefix(Context context) {
        return GOAL_PREFIX + SourceWorkLinks.owner(context) + ":";
    }

    /**
     * Returns early when the feature check fails, while a forward is running (so writing to a
     * target does not create goals back), or when the URL does not parse as a work and chapter.
     */
    static void remember(Context context, String chapterUrl) {
        if (!SkazkaFeatureUi.allowed(context,
                "\u041e\u0431\u0449\u0438\u0435 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438 \u0440\u0430\u0437\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432")
                || SourceWorkLinks.FORWARDING.get()) return;
        LocalState state = new LocalState(context);
        String work, chapter;
        try {
            work = SyncPolicy.work(chapterUrl);
            chapter = UrlPolicy.chapterUrl(chapterUrl);
        } catch (Exception ignored) {
            return;
        }
        // Goal entries are read and written under LocalState.LOCK so they cannot interleave with
        // reconcile's guarded write.
        synchronized (LocalState.LOCK) {
            try {
                JSONObject workProgress = state.get("work:" + work);
                JSONArray links = SourceWorkLinks.links(context, workProgress);
                for (int index = 0; index < links.length(); index++) {
                    JSONObject link = links.getJSONObject(index);
                    // A link qualifies either when its numbering is confirmed and the chapter's
                    // variant equals its sourceVariant, or when SourceChapterData can match the
                    // chapter into the linked work.
                    if (!(link.optBoolean("numberingConfirmed")
                            && SourceLinkData.variant(chapter).equals(link.optString("sourceVariant")))
                            && SourceChapterData.match(chapter, link, workProgress,
                                state.get("work:" + link.optString("work"))) == null) continue;
                    String target = link.getString("work");
                    String key = prefix(context) + work + "->" + target;
                    JSONObject oldGoal = state.get(key);
                    // An existing goal is kept when it was built from the same proof and the new
                    // chapter is not after its "from"; a changed proof or a later chapter
                    // overwrites it. The target's partition is stored so reconcile can refuse to
                    // write into another partition.
                    Integer diff = ReadOrder.compare(workProgress, chapter, oldGoal.optString("from"));
                    if (LinkedBookmarkData.sameProof(link, oldGoal.optJSONObject("proof"))
                            && diff != null && diff <= 0) continue;
                    SourceAccounts.Adapter targetSource = SourceAccounts.get(SourceLinkData.source(target));
                    state.put(key, new JSONObject()
                        .put("owner", SourceWorkLinks.owner(context)).put("from", chapter)
                        .put("work", work).put("target", target)
                        .put("proof", new JSONObject(link.toString()))
                        .put("targetPartition", targetSource == null ? "" : targetSource.partition(context))
                        .put("changedAt", System.currentTimeMillis()));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The first pass keeps, per requested work URL, the farthest chapter seen in history entries,
     * caching work records in readWorks for compare. The second pass, for each work with links and
     * a known adapter, takes the farthest of adapter progress, that history chapter, the restored
     * backup and the cloud-sync position, skipping backups of another work, and records it through
     * remember.
     */
    static void seed(Context context, List<JSONObject> works) {
        if (works.isEmpty()) return;
        Set<String> urls = new HashSet<>();
        for (JSONObject work : works) urls.add(work.optString("url"));
        LocalState state = new LocalState(context);
        Map<String, String> farthestLocal = new HashMap<>();
        Map<String, JSONObject> readWorks = new HashMap<>();
        state.forEach("history:", (key, item) -> {
            String work = item.optString("work");
            if (!urls.contains(work)) return;
            String read = item.optString("url");
            Integer diff = compare(state, readWorks, read,
                farthestLocal.getOrDefault(work, ""));
            if (!read.isEmpty() && (farthestLocal.getOrDefault(work, "").isEmpty()
                    || diff != null && diff > 0)) farthestLocal.put(work, read);
        });
        for (JSONObject work : works) {
            String url = work.optString("url");
            SourceAccounts.Adapter source = SourceAccounts.get(SourceLinkData.source(url));
            if (source == null || SourceWorkLinks.links(context, work).length() == 0) continue;
            String farthest = farthest(context, source, url);
            String local = farthestLocal.getOrDefault(url, "");
            Integer farthestDiff = compare(state, readWorks, local, farthest);
            if (farthest.isEmpty() || farthestDiff != null && farthestDiff > 0) farthest = local;
            for (String backup : new String[] {
                BackupData.restoredPosition(state, url, null),
                SkazkaCloudSync.position(state, url, "", 0L)
            }) {
                try {
                    if (backup.isEmpty() || !url.equals(SyncPolicy.work(backup))) continue;
                    Integer diff = compare(state, readWorks, backup, farthest);
                    if (farthest.isEmpty() || diff != null && diff > 0) farthest = backup;
                } catch (Exception ignored) {
                }
            }
            if (!farthest.isEmpty()) remember(context, farthest);
        }
    }

    /**
     * Default entry point, with catalog fetching allowed on this first pass.
     */
    static void reconcile(Context context) {
        reconcile(context, true);
    }

    /**
     * Queues the work URL for a details refresh when its chapter list is incomplete or absent and
     * its connection is enabled; at most two URLs are queued per run, and each scope, owner and
     * URL at most once per 15 minutes (900000 ms), tracked in FETCH_AT.
     */
    static void missingCatalog(Context context, String owner, JSONObject work,
            Set<String> fetches) {
        String url = work.optString("url");
        if ((fetches.size() >= 2
                || work.optBoolean("chapterListComplete") && work.optJSONArray("chapters") != null)
                || !SourceConnections.urlEnabled(context, url)) return;
        String requestKey = SourceWorkMatcher.scope(context) + "|" + owner + "|" + url;
        if (System.currentTimeMillis() - SourceWorkMatcher.FETCH_AT.getOrDefault(requestKey, 0L)
                >= 15 * 60_000L) fetches.add(url);
    }

    static void reconcile(Context context, boolean allowCatalogFetch) {
        // Skipped while progress is being forwarded to a linked source.
        if (!SkazkaFeatureUi.allowed(context,
                "\u041e\u0431\u0449\u0438\u0435 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438 \u0440\u0430\u0437\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432")
                || SourceWorkLinks.FORWARDING.get()) return;
        LocalState state = new LocalState(context);
        String owner = SourceWorkLinks.owner(context);
        Set<String> fetches = new LinkedHashSet<>();
        Map<String, String> farthest = new HashMap<>();
        Map<String, JSONObject> works = new HashMap<>();
        // First pass records, per source work, the farthest "from" among all goals, so a target
        // that is itself the source of another goal has a locally read position.
        state.forEach(prefix(context), (key, progress) -> {
            String work = progress.optString("work");
            String position = progress.optString("from");
            Integer diff = compare(state, works, position, farthest.getOrDefault(work, ""));
            if (farthest.getOrDefault(work, "").isEmpty() || diff != null && diff > 0)
                farthest.put(work, position);
        });
        // Second pass drops a goal unless the owner is unchanged, both works are visible library
        // members, the stored proof still matches the current link, a reverse link exists with
        // swapped variants, and each side links to the other only once.
        state.forEach(prefix(context), (key, goal) -> {
            if (!owner.equals(SourceWorkLinks.owner(context))
                    || !owner.equals(goal.optString("owner"))) return;
            String source = goal.optString("work");
            String target = goal.optString("target");
            String from = goal.optString("from");
            JSONObject sourceWork = state.get("work:" + source);
            JSONObject targetWork = state.get("work:" + target);
            JSONObject proof = goal.optJSONObject("proof");
            JSONObject link = LinkedBookmarkData.link(SourceWorkLinks.links(context, sourceWork), target);
            JSONObject reverse = LinkedBookmarkData.link(SourceWorkLinks.links(context, targetWork), source);
            if (!sourceWork.optBoolean("libraryMember") || !targetWork.optBoolean("libraryMember")
                    || sourceWork.optBoolean("hiddenFromLibrary")
                    || targetWork.optBoolean("hiddenFromLibrary")
                    || !LinkedBookmarkData.sameProof(link, proof)
                    || reverse == null
                    || !link.optString("sourceVariant").equals(reverse.optString("targetVariant"))
                    || !link.optString("targetVariant").equals(reverse.optString("sourceVariant"))
                    || !LinkedBookmarkData.unique(SourceWorkLinks.links(context, sourceWork), target)
                    || !LinkedBookmarkData.unique(SourceWorkLinks.links(context, targetWork), source)) {
                return;
            }
            // The target's adapter must be able to write progress, be connected and enabled, and
            // its partition must equal the one recorded with the goal, if any.
            String accountSource = SourceLinkData.source(target);
            SourceAccounts.Adapter adapter = SourceAccounts.get(accountSource);
            if (adapter == null || !adapter.canWriteProgress() || !adapter.connected(context)
                        || !SourceAccounts.enabled(context, accountSource)) return;
                String partition = adapter.partition(context);
                String preparedFor = goal.optString("targetPartition");
                if (!preparedFor.isEmpty() && !preparedFor.equals(partition)) return;
                // Without a chapter correspondence the catalogs of both works may be queued for
                // refresh, and the goal waits for the retry pass.
                JSONObject correspondence = SourceWorkMatch.mapped(from, link, sourceWork, targetWork);
                if (correspondence == null) {
                    if (allowCatalogFetch) {
                        missingCatalog(context, owner, sourceWork, fetches);
                        missingCatalog(context, owner, targetWork, fetches);
                    }
                    return;
                }
                // The target's current position is the farther of its account progress and its
                // locally read goal position; the mapped chapter is written only if strictly
                // beyond it, compared by chapter numbers when both works share numbering. E.g.
                // target at 12: mapped 12 is skipped, mapped 13 is written.
                String beforePosition = farthest(context, adapter, target);
                String beforeRead = farthest.getOrDefault(target, "");
                Integer beforeDiff = ReadOrder.compare(targetWork, beforeRead, beforePosition);
                if (beforePosition.isEmpty() || beforeDiff != null && beforeDiff > 0)
                    beforePosition = beforeRead;
                Integer correspondenceDiff = SourceWorkMatch.sameNumbers(sourceWork, targetWork, link)
                    ? SourceWorkMatch.compareNumbers(correspondence.optString("url"), beforePosition)
                    : ReadOrder.compare(targetWork, correspondence.optString("url"), beforePosition);
                if (!beforePosition.isEmpty() && (correspondenceDiff == null || correspondenceDiff <= 0)) return;
                try {
                JSONObject corresponding = new JSONObject(correspondence.toString());
                ReadOrder.Point point = ReadOrder.point(corresponding);
                // Volume and number are required because they are copied into syncMeta as doubles;
                // without existing syncMeta only privateApi adapters are written.
                if (point == null || point.volume == null || point.number == null) return;
                JSONObject syncMeta = targetWork.optJSONObject("syncMeta");
                if (syncMeta == null && !adapter.privateApi()) return;
                corresponding.put("syncMeta", (syncMeta == null ? new JSONObject() : new JSONObject(syncMeta.toString()))
                    .put("vol", point.volume.doubleValue()).put("num", point.number.doubleValue()))
                    .put("chapterCheckpoint", true)
                    .put("sourceLinkedFrom", from).put("sourceLinkProof", new JSONObject(link.toString()));
                if (!correspondence.has("sourceChapterMatch")
                        && SourceWorkMatch.sameNumbers(sourceWork, targetWork, link))
                    corresponding.put("sourceChapterNumberMatch", true);
                // Checks repeat under the lock because owner, link or partition may have changed
                // since the unlocked checks; the partition is saved on the goal the first time it
                // is forwarded.
                synchronized (LocalState.LOCK) {
                    if (!owner.equals(SourceWorkLinks.owner(context))
                            || !LinkedBookmarkData.sameProof(link,
                                LinkedBookmarkData.link(SourceWorkLinks.links(
                                    context, state.get("work:" + source)), target))
                            || !partition.equals(adapter.partition(context))
                            || !SourceAccounts.enabled(context, accountSource)) return;
                    if (preparedFor.isEmpty()) state.put(key, goal.put("targetPartition", partition));
                    // FORWARDING makes remember and reconcile return early during the write, so
                    // the target's own progress update does not become new goals; finally clears
                    // it even when the write throws.
                    SourceWorkLinks.FORWARDING.set(true);
                    try {
                        adapter.progress(context, corresponding, 0);
                    } finally {
                        SourceWorkLinks.FORWARDING.set(false);
                    }
                }
            } catch (Exception ignored) {
                // A failure on one goal is reported under a fixed tag and the remaining goals are
                // still processed.
                SkazkaReporter.error(context, "bookmark_sync", new IOException(
                    "source_correspondence_failed"), "source_links");
            }
        });
        // Fetching stops once the owner changes or the feature is turned off; the timestamp is
        // stored before the refresh, so failed refreshes are throttled as well.
        boolean refreshed = false;
        for (String target : fetches) {
            if (!owner.equals(SourceWorkLinks.owner(context))
                    || !SkazkaFeatureUi.allowed(context,
                        "\u041e\u0431\u0449\u0438\u0435 \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0438 \u0440\u0430\u0437\u043d\u044b\u0445 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u043e\u0432")) break;
            String key = SourceWorkMatcher.scope(context) + "|" + owner + "|" + target;
            SourceWorkMatcher.FETCH_AT.put(key, System.currentTimeMillis());
            try {
                WorkDetailsLoader.refresh(context, target);
                refreshed = true;
            } catch (Exception ignored) {
            }
        }
        // A successful refresh triggers one more pass with fetching disabled, so recursion goes at
        // most one level deep.
        if (refreshed) reconcile(context, false);
    }

    private SourceLinkedProgress() {}

    /**
     * Tries a global ReadOrder comparison first; if that cannot decide and both URLs pass the
     * chapter-URL check, compares within the work record of the left URL, cached in works. Returns
     * null when the order stays unknown or parsing fails.
     */
    static Integer compare(LocalState state, Map<String, JSONObject> works,
            String left, String right) {
        Integer global = ReadOrder.compare(left, right);
        if (global != null) return global;
        try {
            if (!RemangaUrls.chapterUrl(left) || !RemangaUrls.chapterUrl(right)) return null;
            return ReadOrder.compare(works.computeIfAbsent(RemangaUrls.work(left),
                    work -> state.get("work:" + work)), left, right);
        } catch (Exception ignored) {
            return null;
        }
    }
}
