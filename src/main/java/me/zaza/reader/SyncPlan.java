/*
 * Plans sync work for a list of change entries held as JSON objects, reading fields such as dirty,
 * conflict, errorKind, retryAt and checkedAt. It computes capped, doubling backoff delays, parses
 * Retry-After values, classifies entries (conflict, pending confirmation, retryable), counts
 * entries by state, and builds a conflict-resolved copy. due picks and orders the entries to
 * process now, and nextRetryAt gives the earliest future time at which more work becomes due.
 * Conflict tests defer to SyncPolicy.decide and SyncContentMatch.
 */
package me.zaza.reader;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class SyncPlan {
    /**
     * Ten minutes (600000 ms): within this window a recently checked entry is not due again.
     */
    static final long FRESH_MS = 10 * 60 * 1000L;
    static final int LIMIT = 100;

    /**
     * Doubles from one minute and caps at 15 minutes: attempt 1 gives 60000, attempt 3 gives
     * 240000, and attempt 5 or more gives 960000, capped to 900000. minimumMs, clamped to 0
     * through one hour, is a floor: attempt 2 with minimum 300000 returns 300000.
     */
    static long retryDelayMs(int attempt, long minimumMs) {
        long base = 60_000L << Math.min(4, Math.max(1, attempt) - 1);
        long bounded = Math.min(900_000L, base);
        return Math.max(bounded, Math.max(0L, Math.min(3_600_000L, minimumMs)));
    }

    /**
     * Attempts below 2 give 120000, attempt 3 gives 480000, and attempt 4 or more gives 960000,
     * capped to 900000.
     */
    static long writeDelayMs(int attempt) {
        return Math.min(900_000L, 120_000L << Math.min(3, Math.max(0, attempt - 1)));
    }

    /**
     * Returns 0 unless the entry's generation equals pass, its origin equals endpoint, and retryAt
     * lies in the future by at most one hour. A missing generation reads as -1.
     */
    static long endpointRetryAt(JSONObject changed, long pass, String endpoint,
                                long now, boolean recovery) {
        long retryAt = changed.optLong("retryAt");
        if (changed.optLong("generation", -1) != pass ||
                !endpoint.equals(changed.optString("origin")) || retryAt <= now ||
                retryAt - now > 3_600_000L) return 0;
        String errorKind = changed.optString("errorKind");
        // Transient failures are retried at once when recovering.
        return recovery && (errorKind.equals("network") ||
                errorKind.equals("timeout") || errorKind.equals("interrupted"))
                ? 0 : retryAt;
    }

    /**
     * Count 1 or less gives 30000; count 6 or more gives 960000, capped to 900000.
     */
    static long confirmationDelayMs(int count) {
        return Math.min(900_000L, 30_000L << Math.min(5, Math.max(0, count - 1)));
    }

    /**
     * Blank, unparseable or past values all yield 0.
     */
    static long retryAfterMs(String value, long now) {
        if (value == null || value.trim().isEmpty()) return 0;
        value = value.trim();
        try {
            // Retry-After is either delta seconds or an HTTP date.
            if (value.matches("[0-9]{1,18}"))
                return Math.min(3_600L, Long.parseLong(value)) * 1_000L;
            long target = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            return Math.max(0, Math.min(3_600_000L, target - now));
        } catch (RuntimeException ignored) { return 0; }
    }

    /**
     * Needs a retryAt key and a transient errorKind, and excludes conflicts.
     */
    static boolean manualRetry(JSONObject changed) {
        String kind = changed.optString("errorKind");
        return changed.has("retryAt") && !hasConflict(changed) &&
                (kind.equals("network") || kind.equals("timeout") || kind.equals("interrupted"));
    }

    static boolean contentCheckPending(JSONObject changed) {
        // A content check already recorded as a mismatch for this exact local/remote pair is not
        // pending again.
        if (changed.optString("errorKind").equals("content") &&
                changed.optString("local").equals(changed.optString("contentMismatchLocal")) &&
                changed.optString("remote").equals(changed.optString("contentMismatchRemote")))
            return false;
        return hasConflict(changed) && SyncPolicy.differentTranslation(
                changed.optString("local"), changed.optString("remote")) &&
                SyncContentMatch.coordinates(changed.optString("local"), changed.optString("remote"));
    }

    static boolean requiresChoice(JSONObject changed) {
        return hasConflict(changed) && !contentCheckPending(changed);
    }

    /**
     * Both the stored flag and a fresh SyncPolicy.decide must agree, so a stale conflict flag
     * alone does not count.
     */
    static boolean hasConflict(JSONObject changed) {
        return changed.optBoolean("conflict") &&
                SyncPolicy.decide(changed, changed.optString("remote")) == SyncPolicy.Action.CONFLICT;
    }

    static JSONObject resolve(JSONObject changed, boolean local) throws JSONException {
        // The toString round trip builds a separate object, so the caller's entry is left
        // unchanged. Remote becomes the new baseline, and the revision is bumped.
        JSONObject resolved = new JSONObject(changed.toString())
                .put("baseline", changed.optString("remote")).put("baselineKnown", true)
                .put("conflict", false).put("dirty", local)
                .put("revision", changed.optLong("revision") + 1);
        // Choosing remote overwrites local, so the entry is no longer dirty.
        if (!local) resolved.put("local", changed.optString("remote"));
        // Clears all error, retry, pending-write and content-check state left over from before the
        // choice.
        for (String key : new String[] {"error", "errorKind", "retryAt", "retryCount",
                "pendingPosition", "pendingBaseline", "pendingUntil", "pendingPrevious",
                "pendingWrites", "contentMatch", "contentMismatchLocal",
                "contentMismatchRemote", "progressIntent", "rewindFrom"})
            resolved.remove(key);
        if (local) resolved.put("progressIntent", "selected");
        return resolved;
    }

    /**
     * Counts entries stuck right now, either in conflict or waiting for a future retryAt.
     */
    static int blocked(List<JSONObject> changes, long now) {
        int count = 0;
        for (JSONObject changed : changes)
            if (hasConflict(changed) || changed.optLong("retryAt") > now) count++;
        return count;
    }

    static int unresolved(List<JSONObject> changes) {
        int count = 0;
        for (JSONObject changed : changes)
            if (changed.optBoolean("dirty") || hasConflict(changed) ||
                    !changed.optString("error").isEmpty() ||
                    !changed.optString("errorKind").isEmpty()) count++;
        return count;
    }

    /**
     * Unlike unresolved, conflicts are excluded because they need a choice rather than a retry.
     */
    static int retryable(List<JSONObject> changes) {
        int count = 0;
        for (JSONObject changed : changes)
            if (!hasConflict(changed) && (changed.optBoolean("dirty") ||
                    !changed.optString("error").isEmpty() ||
                    !changed.optString("errorKind").isEmpty())) count++;
        return count;
    }

    static boolean confirmationPending(JSONObject changed) {
        String kind = changed.optString("errorKind");
        return !changed.optString("pendingPosition").isEmpty() && !hasConflict(changed) &&
                (kind.isEmpty() || kind.equals("unconfirmed"));
    }

    /**
     * Returns Long.MAX_VALUE when nothing is scheduled after now. A conflict whose chapter matches
     * is still considered, but no earlier than checkedAt plus FRESH_MS. This mirrors the skip
     * rules in due.
     */
    static long nextRetryAt(List<JSONObject> changes, JSONObject summary, long now) {
        long next = Long.MAX_VALUE;
        for (JSONObject changed : changes) {
            boolean contentMatch = hasConflict(changed) &&
                    SyncPolicy.differentTranslation(changed.optString("local"),
                            changed.optString("remote")) &&
                    SyncContentMatch.sameChapter(changed.optString("local"), changed.optString("remote"));
            if ((hasConflict(changed) && !contentMatch) || (!changed.optBoolean("dirty") &&
                    changed.optString("error").isEmpty() && changed.optString("errorKind").isEmpty()))
                continue;
            long retryAt = changed.optLong("retryAt");
            if (contentMatch) retryAt = Math.max(retryAt, changed.optLong("checkedAt") + FRESH_MS);
            if (retryAt > now) next = Math.min(next, retryAt);
        }
        // The summary's retryAt counts only while the summary is incomplete.
        if (!summary.optBoolean("complete") && summary.optLong("retryAt") > now)
            next = Math.min(next, summary.optLong("retryAt"));
        return next;
    }

    private static boolean legacyHashReadback(JSONObject changed) {
        return changed.optBoolean("dirty") && changed.optString("errorKind")
                .equals("verify") && !changed.optString("local")
                .equals(changed.optString("remote")) && SyncPolicy.samePosition(
                changed.optString("local"), changed.optString("remote"));
    }

    static List<JSONObject> due(List<JSONObject> changes, long now) {
        return due(changes, now, false);
    }

    /**
     * When readbacks is true, entries awaiting confirmation may also be read back while their
     * retry is pending.
     */
    static List<JSONObject> due(List<JSONObject> changes, long now, boolean readbacks) {
        List<JSONObject> due = new ArrayList<>();
        for (JSONObject origin : changes) {
            JSONObject change = origin;
            if (change.optLong("retryAt") > now) {
                // Entries still waiting to retry may only be read back, not written.
                if (legacyHashReadback(change) || (readbacks &&
                        confirmationPending(change))) {
                    // The copy carries readbackOnly, so the caller's entry is not tagged; an entry
                    // that fails to copy is dropped.
                    try { change = new JSONObject(change.toString()).put("readbackOnly", true); }
                    catch (JSONException ignored) { continue; }
                } else { continue; }
            }
            boolean contentMatch = hasConflict(change) &&
                    SyncPolicy.differentTranslation(change.optString("local"),
                            change.optString("remote")) &&
                    SyncContentMatch.sameChapter(change.optString("local"), change.optString("remote"));
            // A conflict is skipped unless it is a same-chapter content match last checked
            // FRESH_MS or more ago. A clean entry is skipped if it was checked within FRESH_MS; a
            // clean entry with no checkedAt is always due.
            if ((hasConflict(change) && (!contentMatch || now - change.optLong("checkedAt") < FRESH_MS)) ||
                    (!change.optBoolean("dirty") && change.optString("error").isEmpty() &&
                    change.optString("errorKind").isEmpty() && change.has("checkedAt") &&
                    now - change.optLong("checkedAt") < FRESH_MS)) continue;
            due.add(change);
        }
        // Dirty entries first, then the least recently checked.
        due.sort((a, b) -> {
            int dirty = Boolean.compare(b.optBoolean("dirty"), a.optBoolean("dirty"));
            if (dirty != 0) return dirty;
            // A missing checkedAt reads as 0, so entries never checked sort first within their
            // group.
            return Long.compare(a.optLong("checkedAt"), b.optLong("checkedAt"));
        });
        return due;
    }
}
