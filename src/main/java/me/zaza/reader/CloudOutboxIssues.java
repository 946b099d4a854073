/*
 * Records sync rejections of pending outbox entries in LocalState under
 * "cloud:rejected:<kind>:<record key>", each tied to the mutationId it rejected. reject writes an
 * active issue under LocalState.LOCK, only while SkazkaCloudSync.current holds for the kind and
 * scope and the pending entry still has the rejected mutationId. retry later deactivates unchanged
 * issues, and acknowledged removes them. counts sorts every pending entry into attention, held or
 * waiting.
 */
package me.zaza.reader;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

final class CloudOutboxIssues {
    /**
     * featureHeld is a subset of held; code keeps the first blocked issue's code.
     */
    static final class Counts { int total, waiting, attention, held, featureHeld; String code = ""; }

    static String prefix(String kind) { return "cloud:rejected:" + kind + ":"; }
    static String key(String kind, JSONObject pending) { return prefix(kind) + pending.optString("key"); }
    /**
     * An empty mutationId never matches, so entries without one are never blocked.
     */
    static boolean matches(JSONObject issue, JSONObject pending) {
        return !pending.optString("mutationId").isEmpty()
                && pending.optString("mutationId").equals(issue.optString("mutationId"));
    }
    static boolean blocked(LocalState state, String kind, JSONObject pending) {
        JSONObject issue = state.get(key(kind, pending));
        return issue.optBoolean("active") && matches(issue, pending);
    }

    static boolean reject(LocalState state, String kind, String scope, JSONObject expected, String code)
            throws Exception {
        synchronized (LocalState.LOCK) {
            if (!SkazkaCloudSync.current(state.context, kind, scope)) return false;
            JSONObject pending = state.get(SkazkaCloudSync.pendingPrefix(kind)
                    + expected.getString("key"));
            // If the entry was replaced by a newer mutation, this rejection is stale and nothing
            // is written.
            if (!expected.getString("mutationId").equals(pending.optString("mutationId"))) {
                return false;
            }
            // True only when no active issue existed for this mutation; rejecting it again
            // rewrites code and time but returns false.
            boolean changed = !blocked(state, kind, pending);
            state.put(key(kind, pending), new JSONObject()
                    .put("mutationId", pending.getString("mutationId")).put("code", code)
                    .put("at", System.currentTimeMillis()).put("active", true));
            return changed;
        }
    }

    static void retry(LocalState state, String kind, String scope) throws Exception {
        // Each issue is rechecked under the lock against its stored value and deactivated only if
        // mutationId, time and code are unchanged, so a rejection rewritten meanwhile stays
        // active.
        state.forEachStrict(prefix(kind), (key, issue) -> {
            synchronized (LocalState.LOCK) {
                if (!SkazkaCloudSync.current(state.context, kind, scope)) return;
                JSONObject current = state.get(key);
                if (issue.optBoolean("active") && current.optBoolean("active") && matches(current, issue)
                        && issue.optLong("at") == current.optLong("at")
                        && issue.optString("code").equals(current.optString("code"))) {
                    // The issue is kept with active false, so blocked stops reporting it.
                    state.put(key, current.put("active", false));
                }
            }
        });
    }

    static void acknowledged(LocalState state, String kind, JSONObject mutation) {
        String key = key(kind, mutation);
        // An issue recorded for a newer mutation of the same key is left in place.
        if (matches(state.get(key), mutation)) state.remove(key);
    }

    static Counts counts(LocalState state, String kind, String scope) {
        Counts counts = new Counts();
        counts.total = state.count(SkazkaCloudSync.pendingPrefix(kind));
        List<String> wire = SkazkaCloudSync.wireKinds(state, kind, scope);
        boolean offline = SkazkaFeatureUi.allowed(
                state.context, "Общая офлайн-библиотека");
        // A one-element array lets the lambda increment the count.
        int[] seen = {0};
        state.forEach(SkazkaCloudSync.pendingPrefix(kind), (ignored, pending) -> {
            seen[0]++;
            String outboxKey = pending.optString("key");
            // The kind is the text before the first colon; a key with no colon yields an empty
            // string.
            String typedKind = outboxKey.substring(0, Math.max(0, outboxKey.indexOf(':')));
            JSONObject issue = state.get(key(kind, pending));
            // Blocked entries come first, then entries with an unknown kind or over MAX_BYTES,
            // which Batch.add would skip, then offline and download entries while the feature
            // check fails.
            if (blocked(state, kind, pending)) {
                counts.attention++;
                if (counts.code.isEmpty()) counts.code = issue.optString("code");
            } else if (!SkazkaCloudSync.ALL_KINDS.contains(typedKind)
                    || pending.toString().getBytes(StandardCharsets.UTF_8).length
                    > CloudExchangePolicy.MAX_BYTES) {
                counts.attention++;
            } else if (!offline && (typedKind.equals("offline")
                    || typedKind.equals("downloads"))) {
                counts.held++; counts.featureHeld++;
            } else if (!SkazkaCloudSync.sendable(pending, wire)) counts.held++; else counts.waiting++;
        });
        // Entries counted but not readable are treated as needing attention.
        counts.attention += Math.max(0, counts.total - seen[0]);
        return counts;
    }
    private CloudOutboxIssues() {}
}
