/*
 * Groups requests to link library works that look like the same title on different sources, then
 * does the matching on one background daemon thread. kick records one pending job per database
 * scope and schedules drain a second later. drain takes a snapshot of the pending maps under the
 * PENDING lock and clears them, seeds progress for works named since the last pass, and calls run
 * for each scope. run indexes eligible works by name, keeps only pairs where each side is the
 * other's unique candidate on its source, checks them by identity or a curated catalog binding
 * plus numbering, and confirms each link under LocalState.LOCK. The throttle maps are keyed by
 * scope and packageChanged clears them.
 */
package me.zaza.reader;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceWorkMatcher {
    /**
     * With a single thread, drain passes never overlap, so run calls for all scopes are
     * serialized; being a daemon, the thread does not keep the process alive.
     */
    static final ScheduledExecutorService EXEC =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "source-correspondence");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * CONTEXTS, PENDING, CHANGED_WORKS and queued are only touched while synchronized on PENDING.
     * They are keyed by scope, so each database has at most one waiting job.
     */
    static final Map<String, Context> CONTEXTS = new LinkedHashMap<>();
    static final Map<String, String> PENDING = new LinkedHashMap<>();
    static final Map<String, Set<String>> CHANGED_WORKS = new LinkedHashMap<>();
    /**
     * FULL_AT holds the time of the last full pass, keyed by the bare scope. FETCH_AT holds the
     * time of the last candidate refresh, keyed "scope|owner|candidateUrl".
     */
    static final Map<String, Long> FULL_AT = new ConcurrentHashMap<>();
    static final Map<String, Long> FETCH_AT = new ConcurrentHashMap<>();
    /**
     * True from the moment a drain is scheduled until a drain finishes with nothing pending, so
     * repeated kicks schedule only one drain.
     */
    static boolean queued;

    /**
     * Keyed "scope|owner|focusUrl". The value is the focus work's updatedAt joined with its
     * position variant, and an unchanged value lets a focused pass skip matching.
     */
    static final Map<String, String> FOCUS_VERSION =
            new ConcurrentHashMap<>();

    /**
     * The absolute database path serves as the scope key. The composite keys start with it
     * followed by "|", which lets packageChanged remove one scope's entries by prefix.
     */
    static String scope(Context context) {
        return context.getDatabasePath("reader-state-v2.db").getAbsolutePath();
    }

    /**
     * A non-empty focusUrl asks for a focused pass on that work, and an empty one asks for a full
     * pass. The application context is stored, so a short-lived context is not held.
     */
    static void kick(Context context, String focusUrl) {
        Context app = context.getApplicationContext();
        if (!SkazkaFeatureUi.allowed(app, "Общие закладки разных источников"))
            return;
        SourceWorkDiscovery.kick(app, focusUrl);
        synchronized (PENDING) {
            String key = scope(app);
            CONTEXTS.put(key, app);
            String old = PENDING.get(key);
            // Differing focus requests for the same scope collapse into a full pass ("").
            PENDING.put(key, old == null || old.equals(focusUrl) ? focusUrl : "");
            // Focus URLs are kept even after the job has collapsed to a full pass, so that drain
            // can still seed their progress if run returns early.
            if (!focusUrl.isEmpty())
                CHANGED_WORKS.computeIfAbsent(key, ignored -> new LinkedHashSet<>())
                        .add(focusUrl);
            if (!queued) {
                queued = true;
                EXEC.schedule(SourceWorkMatcher::drain, 1, TimeUnit.SECONDS);
            }
        }
    }

    static void drain() {
        Map<String, String> jobs;
        Map<String, Context> contexts;
        Map<String, Set<String>> changedWorks;
        synchronized (PENDING) {
            // The maps are copied and cleared under the lock, so kicks that arrive during the slow
            // run calls build up a fresh batch for the next drain.
            jobs = new LinkedHashMap<>(PENDING);
            contexts = new LinkedHashMap<>(CONTEXTS);
            changedWorks = new LinkedHashMap<>(CHANGED_WORKS);
            PENDING.clear();
            CHANGED_WORKS.clear();
        }
        try {
            for (Map.Entry<String, String> job : jobs.entrySet()) {
                // Each scope is handled in its own try, so an exception in one scope is swallowed
                // and does not stop the others.
                try {
                    Context context = contexts.get(job.getKey());
                    // For a full job, changed works that already have links get their progress
                    // seeded here, because run skips a full pass that comes within 60 seconds of
                    // the last one.
                    if (job.getValue().isEmpty()) {
                        LocalState ledger = new LocalState(context);
                        List<JSONObject> changed = new ArrayList<>();
                        for (String url : changedWorks.getOrDefault(job.getKey(), Collections.emptySet())) {
                            JSONObject work = ledger.get("work:" + url);
                            if (eligible(work) && SourceWorkLinks.links(context, work).length() > 0)
                                changed.add(SourceWorkMatch.compact(work));
                        }
                        SourceLinkedProgress.seed(context, changed);
                    }
                    run(context, job.getValue());
                } catch (Exception ignored) {
                }
            }
        } finally {
            synchronized (PENDING) {
                // If kicks arrived while run was working, another drain is scheduled; otherwise
                // queued is cleared so the next kick schedules a new one.
                if (PENDING.isEmpty()) {
                    queued = false;
                } else {
                    EXEC.schedule(SourceWorkMatcher::drain, 1, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Drops the full-pass, focus-version and fetch throttles for this scope, then forces a full
     * pass. FULL_AT is keyed by the bare prefix, so it is removed directly rather than by the "|"
     * match.
     */
    static void packageChanged(Context context) {
        DownloadReadGuard.invalidate();
        String prefix = scope(context);
        synchronized (PENDING) {
            FULL_AT.remove(prefix);
            FOCUS_VERSION.keySet().removeIf(key -> key.startsWith(prefix + "|"));
            FETCH_AT.keySet().removeIf(key -> key.startsWith(prefix + "|"));
        }
        kick(context, "");
    }

    /**
     * Only works that are library members, not hidden from the library, and whose URL
     * SourceLinkData.work accepts take part in matching or linking.
     */
    static boolean eligible(JSONObject work) {
        return work.optBoolean("libraryMember")
                && !work.optBoolean("hiddenFromLibrary")
                && SourceLinkData.work(work.optString("url"));
    }

    /**
     * Looks up the cached global catalog entry by first's URL only. It is true when that entry is
     * found, uses protocol 1, has a canonical id that GlobalWorkCatalog.uuid accepts, and its
     * bindings list both URLs. For this reason callers try both argument orders.
     */
    static boolean curated(Context context, JSONObject first, JSONObject second) {
        JSONObject global = GlobalWorkCatalog.cached(context, first.optString("url"));
        if (!global.optBoolean("found") || global.optInt("protocol") != 1
                || !GlobalWorkCatalog.uuid(global.optString("canonicalWorkId"))) {
            return false;
        }
        boolean firstBound = false;
        boolean secondBound = false;
        JSONArray rows = global.optJSONArray("bindings");
        // A missing bindings array ends the loop at once, so the result is false.
        for (int index = 0; rows != null && index < rows.length(); index++) {
            JSONObject binding = rows.optJSONObject(index);
            if (binding == null) {
                continue;
            }
            firstBound |= first.optString("url").equals(binding.optString("url"));
            secondBound |= second.optString("url").equals(binding.optString("url"));
        }
        return firstBound && secondBound;
    }

    /**
     * Gathers works that share any name key with work, leaving out work itself and any work from
     * the same source. Keying the result by URL removes a candidate reached through several names,
     * and insertion order keeps the order in which candidates were first found.
     */
    static List<JSONObject> candidates(JSONObject work,
                                       Map<String, List<JSONObject>> index) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        for (String key : SourceWorkMatch.names(work)) {
            for (JSONObject candidate : index.getOrDefault(key, Collections.emptyList())) {
                if (!work.optString("url").equals(candidate.optString("url"))
                        && !SourceLinkData.source(work.optString("url")).equals(
                        SourceLinkData.source(candidate.optString("url"))))
                    result.put(candidate.optString("url"), candidate);
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Used to demand a unique candidate per source. For example, two candidates from source S
     * return 2, and a pair involving S is skipped as ambiguous.
     */
    static int countSource(List<JSONObject> candidates, String source) {
        int count = 0;
        for (JSONObject item : candidates) {
            if (source.equals(SourceLinkData.source(item.optString("url")))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns "" when no account adapter is registered for the work's source. Callers treat "" as
     * having no reading position.
     */
    static String currentPosition(Context context, JSONObject work) {
        SourceAccounts.Adapter adapter = SourceAccounts.get(
                SourceLinkData.source(work.optString("url")));
        return adapter == null ? "" : SourceLinkedProgress.farthest(
                context, adapter, work.optString("url"));
    }

    static void run(Context context, String focusUrl) throws Exception {
        if (context == null || !SkazkaFeatureUi.allowed(
                context, "Общие закладки разных источников")) {
            return;
        }
        LinkedBookmarks.repairMissingMembers(context);
        String owner = SourceWorkLinks.owner(context);
        String versionKey = scope(context);
        long now = System.currentTimeMillis();
        boolean full = focusUrl.isEmpty();
        // A full pass within 60 s of the previous one only reconciles. For example, a previous
        // pass at t=0 and a request at t=40 000 ms give 40 000 < 60 000, so it is skipped. FULL_AT
        // is stored before matching, so a pass that throws still counts.
        if (full && now - FULL_AT.getOrDefault(versionKey, 0L) < 60_000L) {
            SourceLinkedProgress.reconcile(context);
            return;
        }
        if (full) {
            FULL_AT.put(versionKey, now);
        }
        LocalState ledger = new LocalState(context);
        List<JSONObject> libraryWorks = new ArrayList<>();
        if (!full) {
            JSONObject focus = ledger.get("work:" + focusUrl);
            if (!eligible(focus)) {
                return;
            }
            // A focus work that is already linked gets no new matching: the focus and its linked
            // works are seeded, then reconciled.
            if (focus.has("sourceLinks")) {
                libraryWorks.add(focus);
                JSONArray existingLinks = SourceWorkLinks.links(context, focus);
                for (int index = 0; index < existingLinks.length(); index++) {
                    libraryWorks.add(ledger.get("work:"
                            + existingLinks.optJSONObject(index).optString("work")));
                }
                SourceLinkedProgress.seed(context, libraryWorks);
                SourceLinkedProgress.reconcile(context);
                return;
            }
            String cacheKey = versionKey + "|" + owner + "|"
                    + focusUrl;
            String sourceVersion = focus.optLong("updatedAt") + "|"
                    + SourceLinkData.variant(currentPosition(context, focus));
            // Map.put returns the previous value, so one call both records the new version and
            // shows whether it is unchanged. The first call returns null and goes on to match.
            if (sourceVersion.equals(FOCUS_VERSION.put(cacheKey, sourceVersion))) {
                SourceLinkedProgress.reconcile(context);
                return;
            }
        }
        // Both pass types scan every eligible work, because candidates for a focus can come from
        // any source. The index holds compact copies.
        ledger.forEach("work:", (url, work) -> {
            if (eligible(work)) {
                libraryWorks.add(SourceWorkMatch.compact(work));
            }
        });
        Map<String, List<JSONObject>> index = new ConcurrentHashMap<>();
        for (JSONObject work : libraryWorks) {
            for (String name : SourceWorkMatch.names(work)) {
                index.computeIfAbsent(name, ignored -> new ArrayList<>()).add(work);
            }
        }
        if (!full) {
            JSONObject focus = ledger.get("work:" + focusUrl);
            if (eligible(focus)) {
                if (!focus.has("sourceLinks")) {
                    // Refresh at most two unique, incomplete candidates, each no more than once per 15 minutes.
                    int requests = 0;
                    for (JSONObject candidate : candidates(focus, index)) {
                        if (requests >= 2 || candidate.optBoolean("chapterListComplete")
                                || candidate.has("sourceLinks"))
                            continue;
                        String candidateUrl = candidate.optString("url");
                        String source = SourceLinkData.source(candidateUrl);
                        String fetchKey = versionKey + "|" + owner + "|" + candidateUrl;
                        // A candidate is refreshed only if it is the sole candidate from its
                        // source, has not been fetched for this scope and owner in the last 900
                        // 000 ms, and its source connection is enabled.
                        if (countSource(candidates(focus, index), source) != 1
                                || now - FETCH_AT.getOrDefault(fetchKey, 0L) < 900_000L
                                || !SourceConnections.urlEnabled(context, candidateUrl))
                            continue;
                        // The fetch time is recorded before the refresh, so a refresh that fails
                        // still waits the full 15 minutes before it is tried again.
                        FETCH_AT.put(fetchKey, now);
                        requests++;
                        try {
                            WorkDetailsLoader.refresh(context, candidateUrl);
                        } catch (Exception ignored) {
                        }
                    }
                    // After any refresh, the work list and index are rebuilt from the ledger, so
                    // the refreshed details take part in matching below.
                    if (requests > 0) {
                        libraryWorks.clear();
                        index.clear();
                        ledger.forEach("work:", (url, work) -> {
                            if (eligible(work)) libraryWorks.add(SourceWorkMatch.compact(work));
                        });
                        for (JSONObject work : libraryWorks) {
                            for (String name : SourceWorkMatch.names(work)) {
                                index.computeIfAbsent(name, ignored -> new ArrayList<>()).add(work);
                            }
                        }
                    }
                }
            }
        }
        // examined skips a pair id already checked in this run. linkedInRun collects URLs linked
        // now, because the compact copies in libraryWorks lack the new sourceLinks.
        Set<String> examined = new HashSet<>();
        Set<String> linkedInRun = new HashSet<>();
        // In a full pass every unlinked work acts as first; in a focused pass only the focus work
        // does.
        for (JSONObject first : libraryWorks) {
            if (full || focusUrl.equals(first.optString("url"))) {
                if (first.has("sourceLinks")) {
                    continue;
                }
                List<JSONObject> firstCandidates = candidates(first, index);
                for (JSONObject second : firstCandidates) {
                    String firstUrl = first.optString("url");
                    String secondUrl = second.optString("url");
                    String key = LinkedBookmarkData.id(firstUrl, secondUrl);
                    // Matching must be unique both ways: second must be first's only candidate
                    // from second's source, and first must be second's only candidate from first's
                    // source.
                    if (!SourceMatchingRules.allowed(first, second)
                            || second.has("sourceLinks")
                            || !examined.add(key)
                            || countSource(firstCandidates, SourceLinkData.source(secondUrl)) != 1
                            || countSource(candidates(second, index), SourceLinkData.source(firstUrl)) != 1) {
                        continue;
                    }
                    if (!SourceWorkMatch.identity(first, second)
                            && !curated(context, first, second)
                            && !curated(context, second, first)) {
                        continue;
                    }
                    JSONObject firstBookmark = ledger.get("work:" + firstUrl);
                    JSONObject secondBookmark = ledger.get("work:" + secondUrl);
                    // Variants are computed once, outside the lock, from the current reading
                    // position. The locked re-check reuses them against the freshly read
                    // bookmarks.
                    String firstVariant = SourceWorkMatch.variant(
                            firstBookmark, currentPosition(context, first));
                    String secondVariant = SourceWorkMatch.variant(
                            secondBookmark, currentPosition(context, second));
                    if (!SourceWorkMatch.numbering(firstBookmark, firstVariant,
                            secondBookmark, secondVariant)) {
                        continue;
                    }
                    synchronized (LocalState.LOCK) {
                        // Re-check everything against fresh state under the lock before linking.
                        firstBookmark = ledger.get("work:" + firstUrl);
                        secondBookmark = ledger.get("work:" + secondUrl);
                        // The owner check drops the link if the account changed while this run was
                        // working.
                        if (!owner.equals(SourceWorkLinks.owner(context))
                                || !SkazkaFeatureUi.allowed(context,
                                "Общие закладки разных источников")
                                || !eligible(firstBookmark)
                                || !eligible(secondBookmark)
                                || !SourceConnections.urlEnabled(
                                context, firstUrl)
                                || !SourceConnections.urlEnabled(
                                context, secondUrl)
                                || firstBookmark.has("sourceLinks")
                                || secondBookmark.has("sourceLinks")
                                || !SourceMatchingRules.allowed(
                                firstBookmark, secondBookmark)
                                || (!SourceWorkMatch.identity(firstBookmark,
                                secondBookmark)
                                && !curated(context, firstBookmark, secondBookmark)
                                && !curated(context, secondBookmark, firstBookmark))
                                || !SourceWorkMatch.numbering(firstBookmark, firstVariant,
                                secondBookmark, secondVariant)) {
                            continue;
                        }
                        // After linking, the works' categories are reconciled. If only one side is
                        // in the standard category named by the literal and has a position, that
                        // side's category is applied to both. When both qualify, first's category
                        // wins.
                        SourceWorkLinks.confirm(context, firstUrl, secondUrl, true,
                                firstVariant, secondVariant);
                        linkedInRun.add(firstUrl);
                        linkedInRun.add(secondUrl);
                        String firstCategory = first.optString("category");
                        String secondCategory = second.optString("category");
                        if (!firstCategory.equals(secondCategory)) {
                            boolean firstReading = "Читаю".equals(
                                    LinkedBookmarkData.standardCategory(firstCategory))
                                    && !currentPosition(context, first).isEmpty();
                            boolean secondReading = "Читаю".equals(
                                    LinkedBookmarkData.standardCategory(secondCategory))
                                    && !currentPosition(context, second).isEmpty();
                            if (firstReading || secondReading) {
                                LinkedBookmarks.choose(context, firstUrl, secondUrl,
                                        firstReading ? firstCategory : secondCategory);
                            }
                        }
                    }
                }
            }
        }
        // Works linked earlier or in this run are re-read from the ledger. Only those whose saved
        // state now has links are seeded.
        List<JSONObject> linkedFacets = new ArrayList<>();
        for (JSONObject work : libraryWorks) {
            if (work.has("sourceLinks")
                    || linkedInRun.contains(work.optString("url"))) {
                JSONObject saved = ledger.get(
                        "work:" + work.optString("url"));
                if (SourceWorkLinks.links(context, saved).length() > 0) {
                    linkedFacets.add(SourceWorkMatch.compact(saved));
                }
            }
        }
        if (!linkedFacets.isEmpty()) {
            SourceLinkedProgress.seed(context, linkedFacets);
        }
        // Reconcile runs at the end of every pass that gets this far, even when nothing was
        // linked.
        SourceLinkedProgress.reconcile(context);
    }

    private SourceWorkMatcher() {
    }
}
