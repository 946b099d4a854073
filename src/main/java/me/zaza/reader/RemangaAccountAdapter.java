/*
 * Adapts the "remanga" source account to SourceAccounts. Most calls go to a
 * DeclarativeSourceAccount, gated by configured(), which needs an OTA definition with
 * accountProtocol 3 and an account section. connection() checks support and a session, then
 * captures the cookie, owner, epoch and revision. It returns a SiteAccountSync.Connection whose
 * RemangaAccountClient runs account programs through SourceAccountPrograms, sending their HTTP
 * calls via RemangaHttp with that cookie. current() reports whether everything captured is still
 * valid, and the error methods classify failures for the sync layer.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

final class RemangaAccountAdapter implements SourceAccounts.Adapter {
    final SourcePackageDefinition pack; final DeclarativeSourceAccount common;
    RemangaAccountAdapter(SourcePackageDefinition pack) { this.pack = pack; common = new DeclarativeSourceAccount(pack); }
    public String id() { return "remanga"; }
    /**
     * The private API is reported exactly when the package is configured.
     */
    public boolean privateApi() { return configured(); }
    public boolean supportsBookmarks() { return common.supportsBookmarks(); }
    public boolean supportsProgress() { return common.supportsProgress(); }
    /**
     * Unconfigured packages always report generation 0.
     */
    public long sessionGeneration(Context context) { return configured() ? common.sessionGeneration(context) : 0; }
    public boolean connected(Context context) { return configured() && common.connected(context); }

    private boolean configured() {
        return pack.ota != null && pack.ota.raw.optInt("accountProtocol") == 3 && pack.ota.account != null;
    }
    /**
     * An empty partition means not connected.
     */
    public String partition(Context context) { return connected(context) ? common.partition(context) : ""; }
    public String status(Context context) { return !configured() ? "Обмен закладками не поддерживается" : common.status(context); }
    public void synchronize(Context context) { if (configured()) common.synchronize(context); }
    /**
     * Sign-in and disconnect are delegated even when the package is not configured.
     */
    public void signIn(MainActivity activity) { common.signIn(activity); }
    public void disconnect(Context context) { common.disconnect(context); }
    /**
     * Progress is kept locally under this adapter's id.
     */
    public void progress(Context context, JSONObject state, int total) { SiteAccountSync.local(context, id(), state, total); }
    public JSONObject progressState(Context context, String work) { return SiteAccountSync.state(context, id(), work); }
    public Integer comparePositions(Context context, String remote, String local) {
        // When a direct comparison is undecided, compare through the work's local state.
        Integer direct = SyncPolicy.comparePositions(remote, local);
        // A decided result, or any null or empty position, is returned as is.
        if (direct != null || remote == null || local == null || remote.isEmpty() || local.isEmpty()) return direct;
        // The fallback reads the local state stored under "work:" plus the remote position's work;
        // any failure makes the result undecided (null).
        try { return SyncPolicy.comparePositions(new LocalState(context).get(
            "work:" + SyncPolicy.work(remote)), remote, local);
        } catch (Exception ignored) { return null; }
    }

    public SiteAccountSync.Connection connection(Context context) throws Exception {
        // The package must be configured and support bookmarks or progress.
        if (!configured() || (!supportsBookmarks() && !supportsProgress()))
            throw new IOException("source_account_unsupported");
        SessionStore.Session session = DeclarativeSourceAccount.session(context, pack);
        if (session == null) throw new IOException("source_sign_in_required");
        // The session token must be JSON with a "cookie" string, or this throws.
        String cookie = new JSONObject(session.token).getString("cookie");
        String owner = SourceWorkLinks.owner(context);
        // These values are saved now so current() can later detect that the owner, epoch or
        // connection revision changed.
        long epoch = DeclarativeSourceAccount.ownerEpoch(context), revision = SourceConnections.revision(context, id());
        String partition = partition(context);
        return new SiteAccountSync.Connection(id(), partition, owner, session.generation) {
            // The client gets a random 8-hex-character id: the first 8 characters of a UUID with
            // its dashes removed.
            final RemangaAccountClient client = new RemangaAccountClient(session.account,
                UUID.randomUUID().toString().replace("-", "").substring(0, 8),
                (method, data) -> SourceAccountPrograms.object(
                    SourceAccountPrograms.execute(context, RemangaAccountAdapter.this.id(), method, data,
                        (verb, url, body, encoding) -> {
                            // Only "json" request encoding is accepted.
                            if (!"json".equals(encoding)) throw new IOException("invalid_account_response_format");
                            return RemangaHttp.request(context, verb, url, body, cookie);
                        }, this::current)), this::current);
            // True only if the installed package has the same sha256, owner, epoch and revision as
            // when built, the source is enabled, and the session is still current.
            public boolean current() {
                SourcePackageDefinition currentPack = SourcePackageManager.current(RemangaAccountAdapter.this.id());
                return currentPack != null && RemangaAccountAdapter.this.pack.sha256.equals(currentPack.sha256)
                    && owner.equals(SourceWorkLinks.owner(context)) && epoch == DeclarativeSourceAccount.ownerEpoch(context)
                    && SourceAccounts.enabled(context, RemangaAccountAdapter.this.id())
                    && revision == SourceConnections.revision(context, RemangaAccountAdapter.this.id())
                    && new SessionStore(context).current(session);
            }
            public JSONObject folders() throws Exception {
                // The library is bootstrapped before folders are listed.
                SiteAccountSync.bootstrapLibrary(context, this);
                return client.folders();
            }
            public SiteAccountSync.Page list(String folder) throws Exception {
                JSONObject page = client.list(folder);
                // Both "rows" and "next" must be present, or the page throws.
                return new SiteAccountSync.Page(page.getJSONArray("rows"), page.getString("next"));
            }
            public JSONObject read(String id) throws Exception { return client.read(id); }
            String remotePrecision(String id) { return client.precision(id); }
            public SyncPolicy.Action progressAction(JSONObject remote, String local) {
                SyncPolicy.Action action = SyncPolicy.decide(remote, local);
                // Only a conflict gets a second decision.
                if (action != SyncPolicy.Action.CONFLICT) return action;
                // On conflict, retry the decision comparing positions through the work's local state.
                try {
                    // The local state is found through the remote record's "local" position.
                    JSONObject localState = new LocalState(context).get(
                        "work:" + SyncPolicy.work(remote.optString("local")));
                    return SyncPolicy.decide(remote, local,
                        (left, right) -> SyncPolicy.comparePositions(localState, left, right));
                } catch (Exception ignored) { return action; }
            }
            public JSONObject writeTarget(JSONObject remote, JSONObject local) throws Exception {
                return client.writeTarget(remote, local);
            }
            public void save(String id, JSONObject target, JSONObject local, JSONObject committed) throws Exception {
                client.save(id, target, local, committed);
            }
            public boolean confirmationBlocked(Exception cause) {
                // Any HTTP failure, or a missing sign-in, blocks confirmation.
                return cause instanceof RemangaHttp.Failure
                    || "source_sign_in_required".equals(cause.getMessage());
            }
            public boolean uncertain(Exception cause) {
                // HTTP 503 or 408 counts as uncertain, but 404 does not; other IOExceptions are
                // uncertain unless they are SiteAccountTransaction.Changed.
                return cause instanceof RemangaHttp.Failure
                    ? ((RemangaHttp.Failure)cause).status >= 500 || ((RemangaHttp.Failure)cause).status == 408
                    : !(cause instanceof SiteAccountTransaction.Changed) && cause instanceof IOException;
            }
        };
    }
}
