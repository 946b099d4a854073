/*
 * Finds in the background which library works have the same work on another source, and links
 * them. kick coalesces requests per scope into PENDING and schedules one drain on a single daemon
 * thread. drain snapshots the queue and calls run for each scope. run checks eligible works
 * against GlobalWorkCatalog, at most hourly per URL and 128 per batch, and keeps the proofs in the
 * "source-discovery" preferences keyed by owner and URL. It then calls load on at most two
 * candidates; load checks that connection state stays stable, and attach revalidates the proof and
 * writes the links inside a LocalState transaction. When run returns true, the scope is re-queued.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceWorkDiscovery {
    /**
     * One thread means drains never overlap, and as a daemon it does not keep the process alive.
     */
    static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread th = new Thread(r, "source-discovery");
        th.setDaemon(true);
        return th;
    });
    /**
     * CONTEXTS, PENDING and queued are read and written only while holding the PENDING monitor.
     */
    static final Map<String, Context> CONTEXTS = new LinkedHashMap<>();
    static final Map<String, String> PENDING = new LinkedHashMap<>();
    /**
     * True from the moment a drain is scheduled until a drain ends with nothing left pending.
     */
    static boolean queued;
    private SourceWorkDiscovery() {
    }

    static void kick(Context context, String currentUrl) {
        Context app = context.getApplicationContext();
        if (!SkazkaFeatureUi.allowed(app, "Общие закладки разных источников")) return;
        synchronized (PENDING) {
            String scope = SourceWorkMatcher.scope(app);
            CONTEXTS.put(scope, app);
            String previous = PENDING.get(scope);
            // Two different URLs for one scope merge into "", meaning there is no single URL to
            // put first: pending "a" followed by kick "b" stores "", while kick "a" again keeps
            // "a".
            PENDING.put(scope, previous == null || previous.equals(currentUrl) ? currentUrl : "");
            if (queued) return;
            queued = true;
            // Only the first kick schedules. The delay is 20 s for an empty URL and 2 s when a URL
            // is given.
            EXEC.schedule(SourceWorkDiscovery::drain, currentUrl.isEmpty() ? 20 : 2, TimeUnit.SECONDS);
        }
    }

    static void drain() {
        Map<String, String> pending;
        Map<String, Context> contexts;
        synchronized (PENDING) {
            // Snapshotting and clearing under the lock lets kicks that arrive during this round
            // queue up for the next one; CONTEXTS is not cleared.
            pending = new LinkedHashMap<>(PENDING);
            contexts = new LinkedHashMap<>(CONTEXTS);
            PENDING.clear();
        }
        try {
            for (Map.Entry<String, String> entry : pending.entrySet()) { try {
                // queued is still true here, so this re-kick only records the scope, and the
                // finally block then schedules another drain after 5 s.
                if (run(contexts.get(entry.getKey()), entry.getValue())) kick(contexts.get(entry.getKey()), "");
            } catch (Exception ignored) { } }
        } finally {
            synchronized (PENDING) {
                if (PENDING.isEmpty()) queued = false;
                else EXEC.schedule(SourceWorkDiscovery::drain, 5, TimeUnit.SECONDS);
            }
        }
    }

    static boolean eligible(Context context, JSONObject item) {
        // A work qualifies only if automatic matching applies, the matcher accepts it, it has no
        // sourceLinks yet and its URL's connection is enabled.
        return SourceMatchingRules.forWork(item).automatic
                && SourceWorkMatcher.eligible(item) && !item.has("sourceLinks")
                && SourceConnections.urlEnabled(context, item.optString("url"));
    }

    static boolean run(Context context, String currentUrl) throws Exception {
        if (context == null
                || !SkazkaFeatureUi.allowed(context, "Общие закладки разных источников")) return false;
        // The owner is captured once and compared again after every slow step, so results computed
        // for a previous owner are discarded.
        String owner = SourceWorkLinks.owner(context);
        LocalState state = new LocalState(context);
        long now = System.currentTimeMillis();
        SharedPreferences pref = context.getSharedPreferences("source-discovery", Context.MODE_PRIVATE);
        List<JSONObject> scan = new ArrayList<>();
        state.forEach("work:", (scopedKey, item) -> { if (eligible(context, item)) scan.add(SourceWorkMatch.compact(item)); });
        // Sort key: the current URL first (-2), then works in the "Читаю" category (-1), then the
        // rest, with ties broken by URL.
        scan.sort(Comparator.comparingInt((JSONObject item) -> currentUrl.equals(item.optString("url")) ? -2 : "Читаю".equals(item.optString("category")) ? -1 : 0).thenComparing(item -> item.optString("url")));
        List<String> check = new ArrayList<>();
        List<String> candidates = new ArrayList<>();
        for (JSONObject item : scan) {
            String url = item.optString("url");
            String key = owner + "|" + url;
            // A URL never checked (stored 0) or checked over an hour ago is re-checked. Otherwise
            // it becomes a candidate if a match is pending and its last attempt was at least 15
            // minutes ago.
            if (now - pref.getLong("checked|" + key, 0L) >= 60L * 60 * 1000) check.add(url);
            else if (pref.getBoolean("pending|" + key, false) && now - pref.getLong("attempt|" + key, 0L) >= 15L * 60 * 1000)
                candidates.add(url);
        }
        // Only the first 128 URLs are sent. If more were due, run returns true so the rest are
        // taken in a later round.
        boolean blocked = check.size() > 128;
        if (!check.isEmpty()) {
            JSONArray urls = new JSONArray();
            for (int i = 0; i < Math.min(128, check.size()); i++) urls.put(check.get(i));
            Map<String, JSONObject> found = GlobalWorkCatalog.fetchLinked(context, urls);
            if (!owner.equals(SourceWorkLinks.owner(context))) return false;
            SharedPreferences.Editor proofs = pref.edit();
            for (int i = 0; i < urls.length(); i++) {
                String url = urls.getString(i);
                String key = owner + "|" + url;
                boolean matched = found.containsKey(url);
                // Every URL sent is stamped as checked, so an unmatched URL waits an hour too, and
                // its pending flag mirrors whether the catalog matched it.
                proofs.putLong("checked|" + key, now).putBoolean("pending|" + key, matched);
                if (matched) {
                    proofs.putString("proof|" + key, found.get(url).toString());
                    // Fresh matches go after candidates that were already due, without duplicates.
                    if (!candidates.contains(url)) candidates.add(url);
                } else proofs.remove("proof|" + key);
            }
            proofs.commit();
        }
        int attempts = 0;
        for (String candidate : candidates) {
            // Owner and feature are checked again before each load, because earlier loads can take
            // long.
            if (!owner.equals(SourceWorkLinks.owner(context))
                    || !SkazkaFeatureUi.allowed(context, "Общие закладки разных источников")) return false;
            if (!eligible(context, state.get("work:" + candidate))) continue;
            // At most two loads per run; a third eligible candidate marks the scope for another
            // round.
            if (attempts >= 2) { blocked = true; break; }
            attempts++;
            // The attempt is recorded before loading, so a candidate that fails or throws waits 15
            // minutes before the next try.
            pref.edit().putLong("attempt|" + owner + "|" + candidate, now).commit();
            try { if (load(context, owner, candidate))
                pref.edit().putBoolean("pending|" + owner + "|" + candidate, false)
                        .remove("proof|" + owner + "|" + candidate).commit(); } catch (Exception ignored) { }
        }
        return blocked;
    }

    // Targets are returned only when the current URL is itself bound, one per other source that has a single binding.
    static List<String> targets(JSONObject proof, String currentUrl) {
        // Example: bindings with current (provider A), b1 (B), c1 and c2 (C) yield [b1]; C is
        // dropped for having two URLs, and other URLs from A are ignored.
        List<String> result = new ArrayList<>();
        Map<String, List<String>> groups = new LinkedHashMap<>();
        JSONArray bindings = proof.optJSONArray("bindings");
        boolean currentStable = false;
        if (proof.optBoolean("found") && bindings != null) for (int i = 0; i < bindings.length(); i++) {
            JSONObject binding = bindings.optJSONObject(i);
            if (binding == null) continue;
            String url = binding.optString("url");
            if (currentUrl.equals(url)) { currentStable = true; continue; }
            String provider = SourceLinkData.source(url);
            if (!provider.isEmpty() && !provider.equals(SourceLinkData.source(currentUrl)))
                groups.computeIfAbsent(provider, key -> new ArrayList<>()).add(url);
        }
        if (currentStable) for (List<String> urls : groups.values()) {
            if (urls.size() == 1) result.add(urls.get(0));
        }
        return result;
    }

    static boolean load(Context context, String owner, String currentUrl) throws Exception {
        LocalState state = new LocalState(context);
        if (!eligible(context, state.get("work:" + currentUrl))) return false;
        SharedPreferences pref = context.getSharedPreferences("source-discovery", Context.MODE_PRIVATE);
        // Without a stored proof, "{}" yields no targets, so attach then returns false.
        JSONObject proof = new JSONObject(pref.getString("proof|" + owner + "|" + currentUrl, "{}"));
        List<String> targets = new ArrayList<>();
        Map<String, Long> revisions = new HashMap<>();
        Map<String, String> partitions = new HashMap<>();
        for (String target : targets(proof, currentUrl)) {
            JSONObject candidate = state.get("work:" + target);
            if (candidate.optBoolean("hiddenFromLibrary") || candidate.has("sourceLinks")
                    || !SourceConnections.urlEnabled(context, target)) continue;
            String left = SourceLinkData.source(currentUrl);
            String right = SourceLinkData.source(target);
            // Revisions and partitions are captured before the slow chapter refreshes and compared
            // afterwards; a target is skipped if either side changed meanwhile.
            long leftRevision = SourceConnections.revision(context, left);
            long rightRevision = SourceConnections.revision(context, right);
            SourceAccounts.Adapter leftAdapter = SourceAccounts.get(left);
            SourceAccounts.Adapter rightAdapter = SourceAccounts.get(right);
            String leftPartition = leftAdapter == null ? "" : leftAdapter.partition(context);
            String rightPartition = rightAdapter == null ? "" : rightAdapter.partition(context);
            // attach requires complete chapter lists on both works, so incomplete ones are
            // refreshed first.
            if (!state.get("work:" + currentUrl).optBoolean("chapterListComplete")) WorkDetailsLoader.refresh(context, currentUrl);
            if (!candidate.optBoolean("chapterListComplete")) WorkDetailsLoader.refresh(context, target);
            if (!owner.equals(SourceWorkLinks.owner(context))
                    || leftRevision != SourceConnections.revision(context, left)
                    || rightRevision != SourceConnections.revision(context, right)
                    || !leftPartition.equals(leftAdapter == null ? "" : leftAdapter.partition(context))
                    || !rightPartition.equals(rightAdapter == null ? "" : rightAdapter.partition(context))) continue;
            revisions.put(left, leftRevision);
            revisions.put(right, rightRevision);
            partitions.put(left, leftPartition);
            partitions.put(right, rightPartition);
            targets.add(target);
        }
        // Under the lock, every recorded source is checked again; a single change aborts the whole
        // load. attach takes the same monitor again, which Java allows.
        synchronized (LocalState.LOCK) {
            for (String source : revisions.keySet()) {
                SourceAccounts.Adapter adapter = SourceAccounts.get(source);
                if (revisions.get(source) != SourceConnections.revision(context, source)
                        || !partitions.get(source).equals(adapter == null ? "" : adapter.partition(context)))
                    return false;
            }
            return attach(context, owner, currentUrl, targets, proof);
        }
    }

    static boolean attach(Context context, String owner, String url, String target, JSONObject proofData) throws Exception {
        return attach(context, owner, url, Collections.singletonList(target), proofData);
    }

    static boolean attach(Context context, String owner, String url, Collection<String> proposedTargets, JSONObject proofData) throws Exception {
        // The allowed targets are recomputed from the proof after GlobalWorkCatalog.validate, so a
        // proposed target outside it is ignored.
        List<String> allowed = targets(GlobalWorkCatalog.validate(proofData), url);
        LocalState state = new LocalState(context);
        Map<String, String[]> confirmed = new LinkedHashMap<>();
        synchronized (LocalState.LOCK) {
        JSONObject current = state.get("work:" + url);
        if (!owner.equals(SourceWorkLinks.owner(context))
                || !SkazkaFeatureUi.allowed(context, "Общие закладки разных источников")
                || !eligible(context, current)) return false;
        for (String target : proposedTargets) {
            JSONObject mirror = state.get("work:" + target);
            // A target must exist in state under its own URL, be visible, be unlinked and have an
            // enabled connection.
            if (!allowed.contains(target) || !target.equals(mirror.optString("url"))
                    || mirror.optBoolean("hiddenFromLibrary") || mirror.has("sourceLinks")
                    || !SourceConnections.urlEnabled(context, target)) continue;
            String mainVariant = SourceWorkMatch.variant(current, SourceWorkMatcher.currentPosition(context, current));
            String otherVariant = SourceWorkMatch.variant(mirror, SourceWorkMatcher.currentPosition(context, mirror));
            if (!SourceMatchingRules.allowed(current, mirror)
                    || !current.optBoolean("chapterListComplete")
                    || !mirror.optBoolean("chapterListComplete")) continue;
            // Holds the main variant, the other variant (null stored as "") and whether
            // SourceWorkMatch.numbering agrees ("confirmed") or not.
            confirmed.put(target, new String[]{
                mainVariant == null ? "" : mainVariant, otherVariant == null ? "" : otherVariant,
                SourceWorkMatch.numbering(current, mainVariant, mirror, otherVariant)
                    ? "confirmed" : "unconfirmed"
            });
        }
        if (confirmed.isEmpty()) return false;
        state.transaction(() -> {
            for (Map.Entry<String, String[]> entry : confirmed.entrySet()) {
                String target = entry.getKey();
                JSONObject mirror = state.get("work:" + target);
                // A mirror that is not in the library yet is added with the current work's
                // category, defaulting to "Без категории".
                if (!mirror.optBoolean("libraryMember")) {
                    mirror.put("libraryMember", true).put("addedAt", System.currentTimeMillis())
                        .put("category", current.optString("category", "Без категории"));
                    state.put("work:" + target, mirror);
                }
                SourceWorkLinks.confirm(context, url, target, "confirmed".equals(entry.getValue()[2]),
                    entry.getValue()[0], entry.getValue()[1]);
            }
        });
        }
        // Runs after the lock is released, so that follow-up matching for the main work starts
        // outside it.
        SourceWorkMatcher.kick(context, url);
        return true;
    }
}
