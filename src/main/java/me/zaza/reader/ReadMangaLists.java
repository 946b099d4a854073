/*
 * Connects the zazaza bookmark lists of the signed-in site account to the app's generic account
 * sync. connection builds a SiteAccountSync.Connection whose network calls are each bracketed by
 * current(). current() fails a call once the owner, session, enabled flag or connection revision
 * differs from what was captured when the connection was built. folders first runs bootstrap so
 * visible library works get a placeholder sync row, then fetches the settings, while save runs a
 * read, compare and write under TRANSPORT_LOCK. seed folds remote data observed elsewhere into
 * rows under the same partition prefix.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReadMangaLists {
    /**
     * Held around the whole check-then-write sequence in save, so two saves in this process cannot
     * interleave between the remote comparison and the write.
     */
    static final Object TRANSPORT_LOCK = new Object();

    private ReadMangaLists() {
    }

    /**
     * Returns an empty string when nobody is signed in. Otherwise it returns a derived id that
     * changes whenever the owner or the account changes, so rows stored under one account's prefix
     * are not looked up under another.
     */
    static String partition(Context context) {
        SessionStore.Session session = new SessionStore(context).get();
        return session == null ? "" : HubWorkModel.id("skazka:site-lists:v1",
                SourceWorkLinks.owner(context) + "|zazaza|" + session.account);
    }

    /**
     * Fails up front unless the session's apiOrigin equals GroupleSources.accountBase(). The
     * owner, partition, revision and session captured here are what current() later compares
     * against. The API client gets the session token and the userAgent setting, which falls back
     * to InstalledVersion.sourceUserAgent.
     */
    static SiteAccountSync.Connection connection(Context context) throws Exception {
        SessionStore.Session session = new SessionStore(context).get();
        if (session == null || !GroupleSources.accountBase().equals(session.apiOrigin))
            throw new IOException("source_sign_in_required");
        String owner = SourceWorkLinks.owner(context);
        String partition = partition(context);
        long revision = SourceConnections.revision(context, "zazaza");
        BookmarkApi api = new BookmarkApi(context, session.token, AppSettings.prefs(context)
                .getString("userAgent", InstalledVersion.sourceUserAgent(context)));
        return new SiteAccountSync.Connection("zazaza", partition, owner, session.generation) {
            @Override
            public boolean current() {
                // All four must still hold for any result to be used: the same owner, the same
                // live session, the source still enabled, and an unchanged connection revision.
                return owner.equals(SourceWorkLinks.owner(context))
                        && new SessionStore(context).current(session)
                        && SourceAccounts.enabled(context, source)
                        && revision == SourceConnections.revision(context, source);
            }

            // Builds the request identity from the syncMeta of the locally stored work record;
            // ReadMangaStatusData.identity throws when that metadata is missing or points
            // elsewhere.
            JSONObject id(String link) throws Exception {
                return ReadMangaStatusData.identity(link, new LocalState(context).get("work:" + link)
                        .optJSONObject("syncMeta"));
            }

            @Override
            public JSONObject folders() throws Exception {
                // bootstrap runs before the request so that library works without a sync row get
                // one. The request carries a single element id taken from any visible library
                // work, and the folder rows come from the settings block that includeSettings adds
                // to the reply.
                ReadMangaLists.bootstrap(context, this);
                JSONObject common = ReadMangaLists.settingsIdentity(context);
                if (!current()) throw new IOException("source_account_changed");
                JSONObject data = api.post("getAllList", new JSONObject().put("elementIds",
                        new JSONArray().put(common)).put("includeSettings", true));
                // Checked again after the network round trip, because the account may have changed
                // while the request was in flight.
                if (!current()) throw new IOException("source_account_changed");
                return new JSONObject().put("rows", ReadMangaStatusData.folders(data));
            }

            @Override
            public SiteAccountSync.Page list(String cursor) throws Exception {
                // Always throws, so callers cannot page through the remote list with this
                // connection.
                throw new IOException("legacy_import_owned_by_bookmark_import");
            }

            @Override
            public JSONObject read(String link) throws Exception {
                if (!current()) throw new IOException("source_account_changed");
                JSONObject identity = id(link);
                // snapshot refuses a reply whose element id differs from the requested identity,
                // and maps a missing reply to an empty value.
                JSONObject remote = ReadMangaStatusData.snapshot(api.read(identity), identity);
                if (!current()) throw new IOException("source_account_changed");
                return remote;
            }

            @Override
            public void save(String link, JSONObject desired, JSONObject local,
                             JSONObject expected) throws Exception {
                synchronized (ReadMangaLists.TRANSPORT_LOCK) {
                    if (!current()) throw new IOException("source_account_changed");
                    JSONObject identity = id(link);
                    if (!current()) throw new IOException("source_account_changed");
                    JSONObject data = api.post("getAllList", new JSONObject().put("elementIds",
                            new JSONArray().put(identity)).put("includeSettings", true));
                    // Optimistic check: the fresh remote state must equal what the caller last
                    // saw. Otherwise Changed is thrown and nothing is written.
                    if (!SiteAccountTransaction.same(expected, ReadMangaStatusData.snapshot(
                            BookmarkApi.find(data, identity), identity)))
                        throw new SiteAccountTransaction.Changed();
                    // The target folder must be among the lists the site currently enables, so a
                    // disabled custom list is refused before any write.
                    if (!ReadMangaStatusData.available(ReadMangaStatusData.folders(data),
                            desired.getString("folder")))
                        throw new IOException("invalid_readmanga_disabled_list");
                    if (!current()) throw new IOException("source_account_changed");
                    // payload refuses a desired value that has a position or a folder outside IDS.
                    api.save(ReadMangaStatusData.payload(identity, desired));
                }
            }

            @Override
            public boolean uncertain(Exception error) {
                // Changed is always thrown before api.save is reached, so it never counts as a
                // possibly completed write; any other error is judged by the API client.
                return !(error instanceof SiteAccountTransaction.Changed)
                        && api.mayHaveSaved(error);
            }

            @Override
            public boolean confirmationBlocked(Exception error) {
                // True for API failures and for the sign-in error thrown when the connection was
                // built.
                return error instanceof BookmarkApi.Failure
                        || "source_sign_in_required".equals(error.getMessage());
            }
        };
    }

    /**
     * Picks the first visible library work whose identity resolves, silently skipping rows with
     * bad metadata. The one-element array lets the lambda store its result. Throws when no such
     * work exists, which makes folders fail too.
     */
    static JSONObject settingsIdentity(Context context) throws Exception {
        JSONObject[] out = new JSONObject[1];
        new LocalState(context).forEach("work:", (key, row) -> {
            if (out[0] != null || !row.optBoolean("libraryMember")
                    || row.optBoolean("hiddenFromLibrary")) return;
            try {
                out[0] = ReadMangaStatusData.identity(row.optString("url"),
                        row.optJSONObject("syncMeta"));
            } catch (Exception ignored) {
            }
        });
        if (out[0] == null) throw new IOException("source_work_metadata_required");
        return out[0];
    }

    static void bootstrap(Context context, SiteAccountSync.Connection connection) throws Exception {
        LocalState state = new LocalState(context);
        // Each visible library work of source zazaza with no row under this partition gets a
        // placeholder row: an empty local value and baselineKnown false. The cheap checks run
        // first without the lock. They are repeated on a fresh read under LocalState.LOCK, because
        // the record may have changed, or the row may have been created, in between.
        state.forEachStrict("work:", (key, row) -> {
            String url = row.optString("url");
            String storeKey = SiteAccountSync.prefix(connection.partition) + url;
            if (!row.optBoolean("libraryMember") || row.optBoolean("hiddenFromLibrary")
                    || !"zazaza".equals(SourceLinkData.source(url))
                    || state.contains(storeKey)) return;
            try {
                ReadMangaStatusData.identity(url, row.optJSONObject("syncMeta"));
            } catch (Exception unavailable) {
                return;
            }
            synchronized (LocalState.LOCK) {
                // Throwing here stops the traversal, so no placeholder is written after the
                // account has changed.
                if (!connection.current()) throw new IOException("source_account_changed");
                JSONObject current = state.get(key);
                if (state.contains(storeKey) || !current.optBoolean("libraryMember")
                        || current.optBoolean("hiddenFromLibrary")) return;
                try {
                    ReadMangaStatusData.identity(url, current.optJSONObject("syncMeta"));
                } catch (Exception unavailable) {
                    return;
                }
                state.put(storeKey, new JSONObject().put("work", url).put("source", connection.source)
                        .put("local", SiteAccountTransaction.value("", ""))
                        .put("baselineKnown", false));
            }
        });
        // A final check covers a change after the last locked step, including runs where no row
        // needed writing.
        if (!connection.current()) throw new IOException("source_account_changed");
    }

    /**
     * Folds a remote status observed outside this class into rows, the caller's batch keyed by
     * store key. It does nothing for a stale session, another source or an empty partition.
     */
    static void seed(Context context, SessionStore.Session session, JSONObject observed,
                      JSONObject data, Map<String, JSONObject> rows) throws Exception {
        if (!new SessionStore(context).current(session)
                || !"zazaza".equals(observed.optString("sourceId"))) return;
        String work = observed.getString("url");
        String partition = partition(context);
        if (partition.isEmpty()) return;
        JSONObject remote = ReadMangaStatusData.snapshot(data,
                ReadMangaStatusData.identity(work, observed.optJSONObject("syncMeta")));
        String storeKey = SiteAccountSync.prefix(partition) + work;
        // A row already in the batch wins over the stored one, so several observations in one
        // batch build on the same object.
        JSONObject row = rows.containsKey(storeKey)
                ? rows.get(storeKey) : new LocalState(context).get(storeKey);
        row.put("work", work).put("source", "zazaza").put("remote", remote);
        // local and baseline follow the remote only when no local edit is pending, meaning no
        // dirtyFolder and no pendingValue. Otherwise only remote is updated. Example: a row with
        // dirtyFolder true gets the new remote while its local folder stays as the user set it.
        if (!row.optBoolean("dirtyFolder") && !row.has("pendingValue"))
            row.put("local", remote).put("baseline", remote).put("baselineKnown", true);
        rows.put(storeKey, row);
    }
}
