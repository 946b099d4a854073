/*
 * Ties a declarative source package to a site account. A cookie is checked by running the
 * package's "account" action. It is then stored in a SessionStore slot with owner and origin
 * metadata. SiteAccountSync gets a Connection that runs the package's folder, import, read and
 * write actions. A stored session counts only while its owner, account origin and API origin still
 * match the current ones. connect reads the connection revision, session generation and owner
 * epoch before verifying, so a change during verification blocks the save. Each Connection call
 * rechecks the package hash, owner, epoch, enabled flag, revision and session before and after the
 * provider runs.
 */
package me.zaza.reader;

import android.content.Context;
import android.net.Uri;

import com.talnotia.skazka.source.SourceCapability;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeclarativeSourceAccount implements SourceAccounts.Adapter {
    final SourcePackageDefinition pack;
    final DeclarativeSourceProvider provider;

    DeclarativeSourceAccount(SourcePackageDefinition pack) {
        this.pack = pack;
        // One provider built from the package serves the login URL and every action run by
        // connections.
        provider = new DeclarativeSourceProvider(pack);
    }

    /**
     * Only the first source in the package descriptor is used anywhere in this class.
     */
    @Override public String id() { return pack.descriptor.sources.get(0).sourceId; }

    /**
     * Returns false whenever the package has no account section. A package without one therefore
     * reports no bookmark, progress or AUTH support.
     */
    private boolean capability(String name) {
        return pack.ota != null && pack.ota.account != null
                && pack.descriptor.sources.get(0).capabilities.contains(SourceCapability.valueOf(name));
    }
    @Override public boolean supportsBookmarks() { return capability("BOOKMARK_SYNC"); }
    @Override public boolean supportsProgress() { return capability("PROGRESS_SYNC"); }
    @Override public boolean privateApi() { return true; }

    /**
     * The one SessionStore key for this source, shared by session lookup, generation reads,
     * disconnect and the conditional save.
     */
    static String slot(SourcePackageDefinition pack) {
        return pack.descriptor.sources.get(0).sourceId + ".source-session.skazka.invalid";
    }
    /**
     * Returns null when the token is not JSON or lacks a field. It also returns null when the
     * stored owner, origin or API origin differs from the current one, so an owner switch reads as
     * disconnected without clearing the store. apiOrigin falls back to origin when absent.
     */
    static SessionStore.Session session(Context context, SourcePackageDefinition pack) {
        if (pack.ota == null || pack.ota.account == null) return null;
        SessionStore.Session value = new SessionStore(context).get(slot(pack));
        if (value == null) return null;
        try {
            JSONObject metadata = new JSONObject(value.token);
            return SourceWorkLinks.owner(context).equals(metadata.getString("owner"))
                    && pack.ota.account.getString("origin").equals(metadata.getString("origin"))
                    && SourceOtaRules.origin(pack.apiBase).equals(metadata.optString("apiOrigin", metadata.getString("origin")))
                    ? value : null;
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Returns an empty string, never null, when there is no valid session or the cookie field is
     * missing.
     */
    static String cookie(Context context, SourcePackageDefinition pack) {
        try {
            SessionStore.Session value = session(context, pack);
            return value == null ? "" : new JSONObject(value.token).getString("cookie");
        } catch (Exception error) {
            return "";
        }
    }

    @Override public long sessionGeneration(Context context) {
        return new SessionStore(context).generation(slot(pack));
    }

    @Override public boolean connected(Context context) { return session(context, pack) != null; }

    /**
     * Hashes "owner|sourceId|account" under a fixed namespace, so each owner and site account pair
     * gets its own partition. Returns an empty string when not connected.
     */
    @Override public String partition(Context context) {
        SessionStore.Session value = session(context, pack);
        return value == null ? "" : HubWorkModel.id("skazka:site-account:v1",
                SourceWorkLinks.owner(context) + "|" + id() + "|" + value.account);
    }

    /**
     * Three outcomes: a not-connected text, the sync summary while the source is enabled, or a
     * paused text.
     */
    @Override public String status(Context context) {
        if (!connected(context)) return "Аккаунт не подключён";
        return SourceAccounts.enabled(context, id())
                ? SiteAccountSync.summary(context, id()) : "Обмен закладками приостановлено";
    }

    /**
     * Uses the package's browser login when it declares AUTH or has no OTA section (which has no
     * login URL, so the browser login only reports no account). Otherwise it opens web auth at the
     * provider's login URL.
     */
    @Override public void signIn(MainActivity activity) {
        if (capability("AUTH") || pack.ota == null) SourceBrowserLogin.open(activity, pack);
        else SkazkaAuthSurface.openWebAuth(activity, Uri.parse(provider.loginUrl()));
    }

    /**
     * Clears only this source's session slot.
     */
    @Override public void disconnect(Context context) {
        new SessionStore(context).clearHost(slot(pack));
    }

    @Override public void synchronize(Context context) { SiteAccountSync.kick(context, true); }
    @Override public void progress(Context context, JSONObject work, int position) {
        SiteAccountSync.local(context, id(), work, position);
    }
    @Override public JSONObject progressState(Context context, String workId) {
        return SiteAccountSync.state(context, id(), workId);
    }

    /**
     * Reads 0 until a value is written. A different epoch at save or call time marks the account
     * as changed.
     */
    static long ownerEpoch(Context context) {
        return context.getSharedPreferences("grouple-account", Context.MODE_PRIVATE)
                .getLong("readerOwnerEpoch", 0);
    }

    /**
     * The owner, revision, generation and epoch are read before the network check. storeVerified
     * can then refuse to save if any of them moved while verify ran.
     */
    static void connect(Context context, SourcePackageDefinition pack, String cookie) throws Exception {
        String owner = SourceWorkLinks.owner(context);
        String source = pack.descriptor.sources.get(0).sourceId;
        long connectionRevision = SourceConnections.revision(context, source);
        long sessionGeneration = new SessionStore(context).generation(slot(pack));
        long accountEpoch = ownerEpoch(context);
        String account = verify(context, pack, cookie, owner, connectionRevision);
        storeVerified(context, pack, cookie, account, owner, connectionRevision, sessionGeneration, accountEpoch);
    }

    /**
     * Rejects a missing or empty cookie, one over 12000 characters, or one with CR or LF, any of
     * which could break a header line. The guard runs before and after the "account" action, so a
     * change during that call fails the check.
     */
    static String verify(Context context, SourcePackageDefinition pack, String cookie, String owner, long revision) throws Exception {
        if (pack.ota == null || pack.ota.account == null || cookie == null || cookie.isEmpty()
                || cookie.length() > 12000 || cookie.contains("\r") || cookie.contains("\n")) {
            throw new IOException("source_sign_in_required");
        }
        DeclarativeSourceProvider interactive = new DeclarativeSourceProvider(pack);
        interactive.guard(context, revision, owner);
        Object result = interactive.execute(context, "account", new JSONObject(), cookie);
        if (!(result instanceof JSONObject)) throw new IOException("invalid_source_account");
        String account = ((JSONObject) result).getString("id");
        // The account id must be 1 to 128 characters from letters, digits and "_:@.-". Any other
        // value is rejected.
        if (!account.matches("[A-Za-z0-9_:@.-]{1,128}")) throw new IOException("invalid_source_account");
        interactive.guard(context, revision, owner);
        return account;
    }

    /**
     * Saves only if the slot's generation still equals the one read before verification. Otherwise
     * another save or clear happened in between, and "source_account_changed" is thrown. The
     * random verificationId makes every saved token distinct. The session is then re-read through
     * session() to confirm that the stored metadata passes its checks.
     */
    static SessionStore.Session storeVerified(Context context, SourcePackageDefinition pack, String cookie,
            String account, String owner, long revision, long sessionGeneration, long accountEpoch) throws Exception {
        if (accountEpoch != ownerEpoch(context)) throw new IOException("source_account_changed");
        new DeclarativeSourceProvider(pack).guard(context, revision, owner);
        String metadata = new JSONObject()
                .put("cookie", cookie)
                .put("owner", owner)
                .put("origin", pack.ota.account.getString("origin"))
                .put("apiOrigin", SourceOtaRules.origin(pack.apiBase))
                .put("verificationId", UUID.randomUUID().toString())
                .toString();
        if (!new SessionStore(context).saveForHostIfGeneration(slot(pack), sessionGeneration, account, metadata)) {
            throw new IOException("source_account_changed");
        }
        SessionStore.Session value = session(context, pack);
        if (value == null) throw new IOException("source_sign_in_required");
        return value;
    }

    /**
     * Turns an explicit JSON null in "position" or "folder" into an empty string and leaves absent
     * fields absent. For example, {"position":null} becomes {"position":""}. The object is changed
     * in place.
     */
    private static JSONObject snapshot(JSONObject value) throws Exception {
        for (String field : new String[]{"position", "folder"}) {
            if (value.has(field) && value.isNull(field)) value.put(field, "");
        }
        return value;
    }

    /**
     * The cookie, owner, revision, epoch and partition are captured once here. A later change
     * makes current() false rather than being picked up.
     */
    @Override public SiteAccountSync.Connection connection(Context context) throws Exception {
        SessionStore.Session value = session(context, pack);
        if (value == null) throw new IOException("source_sign_in_required");
        String cookie = new JSONObject(value.token).getString("cookie");
        String owner = SourceWorkLinks.owner(context);
        long connectionRevision = SourceConnections.revision(context, id());
        long accountEpoch = ownerEpoch(context);
        String partition = partition(context);
        return new SiteAccountSync.Connection(id(), partition, owner, value.generation) {
            // A package update (different sha256), owner switch, epoch change, disabled source,
            // revision bump or replaced session all make this connection stale.
            @Override public boolean current() {
                SourcePackageDefinition active = SourcePackageManager.current(id());
                return active != null && active.sha256.equals(pack.sha256)
                        && owner.equals(SourceWorkLinks.owner(context))
                        && accountEpoch == ownerEpoch(context)
                        && SourceAccounts.enabled(context, id())
                        && connectionRevision == SourceConnections.revision(context, id())
                        && new SessionStore(context).current(value);
            }
            // Checks current() both before and after the provider call, so a change during the
            // call discards the response. The account id is written into the caller's input
            // object.
            JSONObject call(String action, JSONObject input) throws Exception {
                if (!current()) throw new IOException("source_account_changed");
                input.put("account", value.account);
                Object result = provider.execute(context, action, input, cookie);
                if (!current() || !(result instanceof JSONObject)) {
                    throw new IOException("invalid_source_account_response");
                }
                return (JSONObject) result;
            }
            // Accepts at most 256 folders. Ids must be 1 to 128 characters from letters, digits,
            // "_" and "-", and must be unique. Names must be non-empty. One bad row rejects the
            // whole response.
            @Override public JSONObject folders() throws Exception {
                JSONObject body = call("folders", new JSONObject());
                JSONArray rows = body.getJSONArray("rows");
                if (rows.length() > 256) throw new IOException("site_folder_limit");
                Set<String> ids = new HashSet<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String rowId = row.getString("id");
                    if (!rowId.matches("[A-Za-z0-9_-]{1,128}")
                            || !ids.add(rowId) || row.getString("name").isEmpty()) {
                        throw new IOException("invalid_site_folder");
                    }
                }
                return body;
            }
            // Pages hold at most 100 rows. Each row's value is replaced with the checked snapshot
            // keyed by the checked work URL. A missing "next" field makes getString throw.
            @Override public SiteAccountSync.Page list(String cursor) throws Exception {
                JSONObject body = call("imports", new JSONObject().put("cursor", cursor));
                JSONArray rows = body.getJSONArray("rows");
                if (rows.length() > 100) throw new IOException("invalid_site_page");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    row.put("value", SiteAccountTransaction.checked(
                            provider.checkedWork(row.getJSONObject("work"), false).getString("url"),
                            snapshot(row.getJSONObject("value"))));
                }
                return new SiteAccountSync.Page(rows, body.getString("next"));
            }
            @Override public JSONObject read(String url) throws Exception {
                return SiteAccountTransaction.checked(url,
                        snapshot(call("read", provider.input(url))));
            }
            // Compare-and-write: the current value is read again and must equal "before", or
            // Changed is thrown. "before" is also sent as the baseline, and a missing chapter is
            // sent as JSON null.
            @Override public void save(String url, JSONObject replacement, JSONObject source, JSONObject before) throws Exception {
                if (!SiteAccountTransaction.same(before, read(url))) {
                    throw new SiteAccountTransaction.Changed();
                }
                if (!current()) throw new IOException("source_account_changed");
                call("write", provider.input(url).put("value", replacement)
                        .put("baseline", before)
                        .put("chapter", source == null ? JSONObject.NULL : source));
            }
            // Returns true for any provider failure and for the sign-in-required message. It
            // returns false for everything else.
            @Override public boolean confirmationBlocked(Exception error) {
                return error instanceof DeclarativeSourceProvider.Failure
                        || "source_sign_in_required".equals(error.getMessage());
            }
            // Provider failures are uncertain only for status 408 or 500 and above; a 404, for
            // example, is not. Other IOExceptions, such as a socket timeout, count as uncertain,
            // except Changed. Non-IO exceptions do not.
            @Override public boolean uncertain(Exception error) {
                return error instanceof DeclarativeSourceProvider.Failure
                        ? ((DeclarativeSourceProvider.Failure) error).status >= 500
                        || ((DeclarativeSourceProvider.Failure) error).status == 408
                        : !(error instanceof SiteAccountTransaction.Changed)
                        && error instanceof IOException;
            }
        };
    }
}
