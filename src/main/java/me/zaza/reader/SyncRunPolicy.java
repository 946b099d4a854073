/*
 * Derives per-run outcome counts and backlog figures from stored per-work sync state rows.
 * reconcile wraps each state in a Row, whose flags come from SyncPlan, SyncPolicy and
 * SyncContentMatch. reconcileRows then counts a "backlog" object over all rows and rewrites the
 * "results" entries only for works already in the run. changed() runs the same reconcile on a copy
 * to tell whether results would differ, and title() picks the status headline.
 */
package me.zaza.reader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class SyncRunPolicy {
  private SyncRunPolicy() {}

  /**
   * Counts result entries whose value equals name; a run with no results gives 0.
   */
  static int count(JSONObject run, String name) {
    JSONObject r = run.optJSONObject("results");
    int n = 0;
    if (r != null) for (Iterator<String> i = r.keys(); i.hasNext();)
      if (name.equals(r.optString(i.next()))) n++;
    return n;
  }

  static void reconcile(JSONObject run, List<JSONObject> states) throws JSONException {
    List<Row> rows = new ArrayList<>();
    for (JSONObject state : states) rows.add(new Row(state));
    reconcileRows(run, rows);
  }

  static void reconcileRows(JSONObject run, List<Row> states) throws JSONException {
    int needsChoice = 0, contentChecks = 0, confirmations = 0, retrying = 0;
    long now = System.currentTimeMillis();
    // Each row counts in at most one bucket, and the first match wins: a content check beats a
    // conflict, which beats a confirmation, then a retry time still in the future.
    for (Row state : states) {
      if (state.contentCheck) contentChecks++;
      else if (state.conflict) needsChoice++;
      else if (state.confirmation) confirmations++;
      else if (state.retryAt > now) retrying++;
    }
    run.put("backlog", new JSONObject().put("needsChoice", needsChoice)
        .put("contentChecks", contentChecks).put("confirmations", confirmations)
        .put("retrying", retrying));
    JSONObject results = run.optJSONObject("results");
    if (results == null) return;
    for (Row state : states) {
      String work = state.work;
      // Rows whose work is not in this run count only toward the backlog, so results never gain
      // new keys here.
      if (!results.has(work)) continue;
      String current = results.optString(work);
      if (state.contentCheck && !state.error) results.put(work, "pending");
      else if (state.conflict && !state.contentCheck) results.put(work, "conflict");
      else if (state.error) results.put(work, "error");
      else if (state.pending) results.put(work, "pending");
      else if (state.confirmed &&
          (!current.equals("pending") || state.checkedAt >= run.optLong("started")) &&
          (current.equals("pending") || current.equals("conflict") || current.equals("error"))) results.put(work, "unchanged");
    }
  }

  static boolean changed(JSONObject run, List<JSONObject> states) throws JSONException {
    // Reconciles a copy made by a JSON round-trip, so the caller's run is left as it was.
    JSONObject copy = new JSONObject(run.toString());
    reconcile(copy, states);
    JSONObject results = run.optJSONObject("results");
    return results != null && !copy.optJSONObject("results").toString().equals(results.toString());
  }

  static String title(String state, boolean active, boolean online, boolean background) {
    // An active or queued sync wins over any stored state; being offline or having background
    // checks off only matters for runs that are neither complete nor flagged with issues.
    return active ? "Синхронизация прогресса"
        : state.equals("complete") ? "Синхронизация завершена"
        : state.equals("issues") ? "Проверка завершена — требуется внимание"
        : !online ? "Ожидание интернета"
        : !background ? "Автоматическая проверка выключена"
        : "Ожидается продолжение проверки";
  }

  static final class Row {
    final String work;
    final long checkedAt;
    final long retryAt;
    final boolean conflict;
    final boolean contentCheck;
    final boolean confirmation;
    final boolean error;
    final boolean pending;
    final boolean confirmed;

    Row(JSONObject state) {
      work = state.optString("work");
      checkedAt = state.optLong("checkedAt");
      retryAt = state.optLong("retryAt");
      conflict = SyncPlan.hasConflict(state);
      contentCheck = SyncPlan.contentCheckPending(state);
      confirmation = SyncPlan.confirmationPending(state);
      String kind = state.optString("errorKind");
      // Any errorKind other than "unconfirmed" or "pending" counts as an error; when errorKind is
      // empty, a non-empty error message counts instead.
      error = !kind.isEmpty() && !kind.equals("unconfirmed") && !kind.equals("pending")
          || kind.isEmpty() && !state.optString("error").isEmpty();
      pending = state.optBoolean("dirty") || !state.optString("pendingPosition").isEmpty();
      // Needs a positive checkedAt and either matching local and remote positions per
      // SyncPolicy.samePosition or a cached content match for the remote value.
      confirmed = checkedAt > 0 && (SyncPolicy.samePosition(state.optString("local"), state.optString("remote"))
          || SyncContentMatch.cached(state, state.optString("remote")));
    }
  }
}
