/*
 * Keeps each account's sync-run progress as JSON in SharedPreferences and turns it into a
 * multi-line status text. begin() opens or resumes a run and seeds every work key as "pending",
 * result() overwrites single outcomes, and finish() reconciles outcomes against the latest stored
 * sync rows and picks the final state. Once a run stops waiting, finish() also adds a summary to a
 * history of at most ten entries. Writes hold LocalState.LOCK and are ignored when the stored
 * generation differs from the session's, so an older session never overwrites a newer run.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncRun {
  static SharedPreferences prefs(Context context) { return context.getSharedPreferences("sync-runs", Context.MODE_PRIVATE); }

  /**
   * Missing or unparseable data gives an empty object, so callers see a run with no "started" key
   * and no results instead of an exception.
   */
  static JSONObject read(Context context, String account) {
    try { return new JSONObject(prefs(context).getString(account, "{}")); }
    catch (Exception e) { return new JSONObject(); }
  }

  static void save(Context context, String account, JSONObject value) {
    // apply() updates the in-memory preferences at once and writes to disk later, so a read() that
    // follows under the lock already sees this value.
    prefs(context).edit().putString(account, value.toString()).apply();
  }

  static void begin(Context context, SessionStore.Session session, List<JSONObject> rows) {
    List<JSONObject> states = new ArrayList<>();
    new LocalState(context).forEach("sync:" + session.account + ":", (k, v) -> states.add(v));
    Set<String> fresh = new HashSet<>();
    for (JSONObject r : rows) fresh.add(r.optString("work"));
    // Counts stored rows that have no conflict, whose retry time has passed and whose work is not
    // in this batch.
    int skipped = 0;
    for (JSONObject state : states) {
      if (!SyncPlan.hasConflict(state) && state.optLong("retryAt") <= System.currentTimeMillis() && !fresh.contains(state.optString("work")))
        skipped++;
    }
    // This is computed before the synchronized block, so the lock is held only for the
    // read-modify-write of the run.
    int blocked = SyncPlan.blocked(SourceConnections.syncRows(context, states), System.currentTimeMillis());
    synchronized (LocalState.LOCK) {
      try {
        JSONObject run = read(context, session.account);
        String state = run.optString("state");
        // A new run starts when the generation differs (a missing one reads as -1) or the last
        // state was neither running nor waiting. Example: stored generation 4 in "waiting" with
        // session generation 4 resumes and keeps its results; stored "complete" starts a new run.
        if (run.optLong("generation", -1) != session.generation || !state.equals("running") && !state.equals("waiting")) {
          run = new JSONObject().put("generation", session.generation)
              .put("started", System.currentTimeMillis())
              .put("results", new JSONObject());
          // "fresh" is set only when a new run is created, so a resumed run keeps its first skip
          // count, while "blocked" is overwritten below either way.
          run.put("fresh", skipped).put("blocked", blocked);
        }
        JSONObject results = run.getJSONObject("results");
        for (JSONObject row : rows) {
          String work = row.optString("work");
          // Existing outcomes are kept, so works repeated in a resumed run are not reset to
          // pending.
          if (!results.has(work)) results.put(work, "pending");
        }
        run.put("blocked", blocked).put("state", "running");
        save(context, session.account, run);
      } catch (JSONException e) { throw new IllegalStateException(e); }
    }
  }

  static void result(Context context, SessionStore.Session session, String work, String result) {
    synchronized (LocalState.LOCK) {
      try {
        JSONObject run = read(context, session.account);
        // Results carrying an older generation are dropped without error.
        if (run.optLong("generation", -1) == session.generation) {
          run.getJSONObject("results").put(work, result);
          save(context, session.account, run);
        }
      } catch (JSONException e) { throw new IllegalStateException(e); }
    }
  }

  static int count(JSONObject run, String name) {
    return SyncRunPolicy.count(run, name);
  }

  static int total(JSONObject run) {
    JSONObject results = run.optJSONObject("results");
    return results == null ? 0 : results.length();
  }

  /**
   * Example: 10 results with 3 still pending gives 7 done.
   */
  static int done(JSONObject run) { return total(run) - count(run, "pending"); }

  static void finish(Context context, SessionStore.Session session, boolean complete, int failures, String reason) {
    List<JSONObject> latest = SourceConnections.syncRows(context, new LocalState(context).syncRows("sync:" + session.account + ":"));
    int blocked = SyncPlan.blocked(latest, System.currentTimeMillis());
    synchronized (LocalState.LOCK) {
      try {
        JSONObject run = read(context, session.account);
        if (run.optLong("generation", -1) != session.generation) return;
        SyncRunPolicy.reconcile(run, latest);
        run.put("blocked", blocked);
        // Any failure, an incomplete pass or a leftover pending entry keeps the run waiting.
        // Otherwise errors, conflicts or blocked rows give "issues", else "complete". Example: no
        // failures, a complete pass, nothing pending and one conflict gives "issues".
        boolean waiting = failures > 0 || !complete || count(run, "pending") > 0;
        String state = waiting ? "waiting"
            : count(run, "error") + count(run, "conflict") + run.optInt("blocked") > 0 ? "issues" : "complete";
        run.put("state", state)
            .put("reason", reason)
            .put("updated", System.currentTimeMillis());
        save(context, session.account, run);
        // The summary is a toString copy, so removing "results" from it leaves the saved run
        // intact.
        if (!waiting) {
          JSONArray old = history(context, session.account), next = new JSONArray();
          JSONObject item = new JSONObject(run.toString());
          item.put("total", total(run)).put("done", done(run));
          for (String key : new String[] { "changed", "unchanged", "error", "conflict" }) item.put(key, count(run, key));
          item.remove("results");
          JSONObject unified = new LocalState(context).get("import:" + session.account);
          item.put("received", unified.optInt("received")).put("siteTotal", unified.optLong("siteTotal"));
          next.put(item);
          // The new summary goes first and is followed by at most nine older entries, so the
          // history holds ten at most, newest first.
          for (int i = 0; i < Math.min(9, old.length()); i++) next.put(old.get(i));
          prefs(context).edit().putString("history:" + session.account, next.toString()).apply();
        }
      } catch (JSONException e) { throw new IllegalStateException(e); }
    }
  }

  static JSONArray history(Context context, String account) {
    try { return new JSONArray(prefs(context).getString("history:" + account, "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  static String backlog(JSONObject run) {
    JSONObject b = run.optJSONObject("backlog");
    // Without a backlog object, only the blocked total is shown, and nothing at all when it is
    // zero.
    if (b == null) return run.optInt("blocked") > 0 ? "\nВсего отложенных проверок и конфликтов: " + run.optInt("blocked") : "";
    return "\nВо всех сохранённых позициях"
        + "\nНужно выбрать позицию: " + b.optInt("needsChoice")
        + "\nОжидают проверки ссылок: " + b.optInt("contentChecks")
        + "\nПодтверждение записи: " + b.optInt("confirmations")
        + "\nОжидают повторной проверки: " + b.optInt("retrying");
  }

  /**
   * Reconciles a freshly read run for display only; the result is never saved.
   */
  static String describe(Context context, String account) {
    JSONObject run = read(context, account);
    try {
      SyncRunPolicy.reconcile(run, SourceConnections.syncRows(context, new LocalState(context).syncRows("sync:" + account + ":")));
    } catch (JSONException e) { throw new IllegalStateException(e); }
    return describe(context, run);
  }

  static String describe(Context context, JSONObject run) {
    // read() returns an empty object when nothing is stored, so a missing "started" means no run
    // was ever begun.
    if (!run.has("started")) return "Прогресс чтения · проверка ещё не запускалась";
    int total = total(run), done = done(run);
    String title = SyncRunPolicy.title(run.optString("state"), SyncEngine.RUNNING.get() || SyncEngine.QUEUED.get(),
        SyncStatus.online(context), AppSettings.background(context));
    return title
        + "\nПроверено " + done + " из " + total
            + (total > 0 ? " · " + (done * 100L / total) + "%" : "")
        + "\nОбновлено: " + count(run, "changed") + " · без изменений: " + count(run, "unchanged")
        + "\nВ этой проверке — ошибок: " + count(run, "error") + " · конфликтов: " + count(run, "conflict")
        + " · осталось: " + (total - done)
        + (run.optInt("fresh") > 0 ? "\nНедавно проверены, пропущено: " + run.optInt("fresh") : "") + backlog(run);
  }
}
