/*
 * Decides, from a queued change's JSON fields, whether it may be retried now, whether only a
 * read-back should run, how an auth error relates to the current session generation, and which
 * error to show. LIMIT caps every counter. stronger and priority rank error kinds so the worst of
 * several can be reported.
 */
package me.zaza.reader;

import org.json.JSONException;
import org.json.JSONObject;

/** Authentication recovery and bounded retry decisions. */
final class SiteAccountRetryPolicy {
  /**
   * Shared cap for retryCount, writeAttempts and confirmationAttempts.
   */
  static final int LIMIT = 6;
  private SiteAccountRetryPolicy() {}

  /**
   * Transient kinds keep retrying even after retryCount reaches LIMIT.
   */
  static boolean temporary(String kind) {
    return "network".equals(kind) || "timeout".equals(kind)
        || "interrupted".equals(kind) || "server".equals(kind) || "rate".equals(kind);
  }

  static boolean due(JSONObject change, long now, boolean force) {
    // Conflicts and auth errors are never due here, even when forced.
    if (change.optBoolean("conflict") || "auth".equals(change.optString("errorKind"))) return false;
    // Unforced, an exhausted non-transient error stops: "response" with retryCount 6 returns
    // false, while "network" with 6 goes on to the time check.
    if (!force && change.optInt("retryCount") >= LIMIT
        && !temporary(change.optString("errorKind"))
        && !"pending".equals(change.optString("errorKind"))) return false;
    // A missing retryAt reads as 0, so the change is due at once.
    if (change.optLong("retryAt") <= now) return true;
    String kind = change.optString("errorKind");
    // Force brings a future retryAt forward only for network, timeout or interrupted, or for a
    // pendingValue whose kind is empty or "pending"; && binds tighter than ||. A forced "server"
    // or "rate" still waits.
    return force && ("network".equals(kind) || "timeout".equals(kind)
        || "interrupted".equals(kind) || change.has("pendingValue")
        && (kind.isEmpty() || "pending".equals(kind)));
  }

  /**
   * True once either attempt counter reaches LIMIT, or when forced with a pendingValue whose retry
   * is still ahead or whose counters are exhausted.
   */
  static boolean readbackOnly(JSONObject change, long now, boolean force) {
    return change.optInt("writeAttempts") >= LIMIT
        || change.optInt("confirmationAttempts") >= LIMIT
        || force && change.has("pendingValue")
        && (change.optLong("retryAt") > now
        || change.optInt("confirmationAttempts") >= LIMIT
        || change.optInt("retryCount") >= LIMIT);
  }

  /**
   * An auth error with failureSchema below 2 and no recorded HTTP status; visibleError reports it
   * as auth_check.
   */
  static boolean ambiguousAuth(JSONObject change) {
    return "auth".equals(change.optString("errorKind"))
        && change.optInt("failureSchema") < 2 && change.optInt("httpStatus") <= 0;
  }

  static void session(JSONObject change, long generation) throws JSONException {
    if (!"auth".equals(change.optString("errorKind"))) return;
    // Moves the entry to schema 2 and drops its error state, so it is retried like a fresh change.
    if (ambiguousAuth(change)) {
      change.put("failureSchema", 2);
      for (String key : new String[] {"errorKind", "retryAt", "retryCount", "authGeneration"})
        change.remove(key);
    } else if (!change.has("authGeneration")) {
      // The first time an auth error is seen, it is tied to the current generation.
      change.put("authGeneration", generation);
    } else if (change.optLong("authGeneration") != generation) {
      for (String key : new String[] {"errorKind", "retryAt", "retryCount", "authGeneration"})
        change.remove(key);
    }
  }

  /** Resets the attempt counters for a newly recorded intent; auth and rate errors are kept. */
  static void intent(JSONObject change) {
    for (String key : new String[] {"writeAttempts", "confirmationAttempts"})
      change.remove(key);
    // Auth and rate errors survive the reset, so a new intent can't bypass them.
    if (!"auth".equals(change.optString("errorKind"))
        && !"rate".equals(change.optString("errorKind")))
      for (String key : new String[] {"retryCount", "retryAt", "errorKind"}) change.remove(key);
  }

  static String visibleError(JSONObject change) {
    String kind = change.optString("errorKind");
    if (ambiguousAuth(change)) return "auth_check";
    if ("auth".equals(kind)) return kind;
    // Checked in order: auth_check, auth, retry_exhausted, any other kind, then "unconfirmed" when
    // confirmation attempts are used up.
    if (change.optInt("retryCount") >= LIMIT && !temporary(kind)
        && !"pending".equals(kind)) return "retry_exhausted";
    if (!kind.isEmpty() && !"pending".equals(kind)) return kind;
    return change.optInt("confirmationAttempts") >= LIMIT ? "unconfirmed" : kind;
  }

  /**
   * Ties keep first: stronger("server","network") is "server", stronger("pending","rate") is
   * "rate".
   */
  static String stronger(String first, String second) {
    return priority(second) > priority(first) ? second : first;
  }

  /**
   * Empty and unknown kinds rank 0, below everything listed.
   */
  private static int priority(String kind) {
    switch (kind) {
      case "auth": return 8;
      case "rate": return 7;
      case "retry_exhausted": return 6;
      case "response":
      case "auth_check":
      case "access": return 5;
      case "server": return 4;
      case "network":
      case "timeout":
      case "interrupted": return 3;
      case "unconfirmed": return 2;
      case "pending": return 1;
      default: return 0;
    }
  }
}
