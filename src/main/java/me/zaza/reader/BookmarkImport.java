/*
 * Imports the signed-in site account's bookmark list into the library. run pages through the
 * list with BookmarkApi ("list", PAGE rows at a time), sorts each row through
 * BookmarkImportReport, merges accepted works into their "work:" records and the bookmark's
 * reading position into the work's sync row, and keeps the report under "import:<account>". Each
 * page's records and the report, with the next offset, are written in one batch, so an
 * interrupted import resumes at the first page not yet stored. The report belongs to one session
 * generation and report schema; a new sign-in starts it over. A failure stores its kind, help text
 * and a retry time on the report. retry clears the report and starts a manual sync pass.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.InterruptedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class BookmarkImport {
    /** Rows asked for per list request. */
    static final int PAGE = 100;

    private BookmarkImport() {}

    /**
     * Runs on SyncEngine.EXEC, so the reset never lands in the middle of a pass; the manual pass
     * then imports from the first page even with background sync off.
     */
    static void retry(Context context) {
        Context app = context.getApplicationContext();
        SyncEngine.EXEC.execute(() -> {
            String account = new SessionStore(app).account();
            if (!account.isEmpty()) {
                synchronized (LocalState.LOCK) { new LocalState(app).remove("import:" + account); }
            }
            SyncEngine.manual(app);
        });
    }

    /**
     * Returns true when the import for this session is complete. A background call waits for a
     * stored retry time; a manual one tries at once.
     */
    static boolean run(Context context, SessionStore.Session session, boolean background) {
        LocalState local = new LocalState(context);
        SessionStore store = new SessionStore(context);
        String key = "import:" + session.account;
        JSONObject state = local.get(key);
        JSONObject pageStart = null;
        try {
            if (state.optLong("generation", -1) != session.generation
                    || state.optInt("schema") != BookmarkImportReport.SCHEMA) {
                state = new JSONObject().put("generation", session.generation)
                        .put("schema", BookmarkImportReport.SCHEMA).put("offset", 0);
            }
            if (state.optBoolean("complete")) return true;
            if (background && state.optLong("retryAt") > System.currentTimeMillis()) return false;
            BookmarkApi api = new BookmarkApi(context, session.token,
                    context.getSharedPreferences("reader-settings", 0).getString("userAgent",
                            InstalledVersion.sourceUserAgent(context)));
            int offset = state.optInt("offset");
            while (true) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                JSONObject response = api.post("list", new JSONObject().put("offset", offset).put("limit", PAGE));
                int next = BookmarkImportPolicy.nextOffset(response, offset);
                JSONArray list = response.getJSONArray("list");
                synchronized (LocalState.LOCK) {
                    // A sign-out or new sign-in during the request drops this page unwritten.
                    if (!store.current(session)) return false;
                    pageStart = new JSONObject(state.toString());
                    Map<String, JSONObject> writes = new LinkedHashMap<>();
                    for (int index = 0; index < list.length(); index++) {
                        JSONObject row = list.optJSONObject(index);
                        BookmarkImportReport.Entry entry = BookmarkImportReport.inspect(row);
                        // A work of a switched-off source is reported, not imported; disabled
                        // leaves received to the caller.
                        if (entry.kind == BookmarkImportReport.Kind.ACCEPTED
                                && !SourceConnections.urlEnabled(context, entry.work.getString("url"))) {
                            state.put("received", state.optInt("received") + 1);
                            BookmarkImportReport.disabled(state, entry, offset + index);
                            continue;
                        }
                        BookmarkImportReport.record(state, entry, offset + index);
                        if (entry.kind != BookmarkImportReport.Kind.ACCEPTED) continue;
                        String url = entry.work.getString("url");
                        String workKey = "work:" + url;
                        // The same work twice in one page merges into the pending write.
                        JSONObject work = writes.containsKey(workKey) ? writes.get(workKey) : local.get(workKey);
                        writes.put(workKey, BookmarkImportPolicy.merge(work, entry.work, session.account));
                        String position = BookmarkImportPolicy.position(row, url);
                        if (!position.isEmpty()) {
                            String syncKey = local.syncKey(session.account, url);
                            JSONObject sync = writes.containsKey(syncKey) ? writes.get(syncKey) : local.get(syncKey);
                            writes.put(syncKey, BookmarkImportPolicy.progress(sync, position, session.account, url));
                        }
                        state.put("imported", state.optInt("imported") + 1);
                    }
                    state.put("offset", next < 0 ? offset + list.length() : next)
                            .put("siteTotal", response.getLong("total"))
                            .put("complete", next < 0)
                            .put("updatedAt", System.currentTimeMillis());
                    for (String name : new String[]{"error", "errorKind", "retryAt", "retryCount"}) state.remove(name);
                    writes.put(key, state);
                    local.batch(writes);
                    pageStart = null;
                }
                if (next < 0) return true;
                offset = next;
            }
        } catch (Exception error) {
            synchronized (LocalState.LOCK) {
                try {
                    if (!store.current(session)) return false;
                    if (pageStart != null) state = pageStart;
                    String kind = SyncStatus.failure(error);
                    int attempts = state.optInt("retryCount") + 1;
                    long retryAfter = error instanceof BookmarkApi.Failure
                            ? ((BookmarkApi.Failure) error).retryAfterMs : 0;
                    state.put("errorKind", kind).put("error", SyncStatus.help(kind))
                            .put("retryCount", attempts)
                            .put("retryAt", System.currentTimeMillis() + SyncPlan.retryDelayMs(attempts, retryAfter));
                    local.put(key, state);
                } catch (Exception ignored) {}
            }
            return false;
        }
    }
}
