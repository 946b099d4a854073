/*
 * Turns a catalog provider into a pinned Scope, runs an optional login refresh, then wraps the
 * provider in a HubReadableSourceAdapter whose backend re-checks that Scope before each call. The
 * Scope records the package hash, connection revision, owner and epoch, and account partition and
 * session generation, and Scope.requireCurrent compares them against live values. search, details
 * and content share one pattern: bind the input through the adapter, run the step, report the
 * outcome to HubSourceStateRepository, and return the raw JSON. On success the repository receives
 * null; on failure it receives the adapter's failure, which is then thrown.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.source.SourceIdentity;
import com.talnotia.skazka.source.SourceResult;

import java.io.InterruptedIOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The one app-owned sequence from an installed package to its adapter.
 * Every pinned binding is captured before invocation and re-checked before
 * a result is returned. */
final class HubSourceGateway {
    /** Immutable app-owned binding of provider, package, owner and account state. */
    static final class Scope {
        /**
         * All fields are final and set only in the constructor, so a Scope never follows later
         * changes; requireCurrent only detects them.
         */
        final Context context;
        final SourceCatalog.Provider provider;
        final SourcePackageDefinition pack;
        final String owner, partition, key;
        final long ownerEpoch, revision, sessionGeneration;

        Scope(Context c, SourceCatalog.Provider p) throws Exception {
            context = c.getApplicationContext(); provider = p;
            if (p == null) throw new IllegalArgumentException("unknown_source");
            // The connection check runs before the package lookup, so an unconnected provider
            // fails there rather than as missing_source_package.
            SourceConnections.require(context, p.id()); pack = SourcePackageManager.current(p.id());
            if (pack == null) throw new IllegalArgumentException("missing_source_package");
            owner = SourceWorkLinks.owner(context); ownerEpoch = DeclarativeSourceAccount.ownerEpoch(context);
            revision = SourceConnections.revision(context, p.id());
            SourceAccounts.Adapter account = SourceAccounts.get(p.id());
            // A provider without an account adapter is pinned as partition "" and generation 0.
            // requireCurrent uses the same defaults, so the comparison still holds for it.
            partition = account == null ? "" : account.partition(context);
            sessionGeneration = account == null ? 0 : account.sessionGeneration(context);
            // The key joins the database path and every pinned binding with newlines, so two
            // scopes get equal keys only when all bindings match.
            key = context.getDatabasePath("reader-state-v2.db").getAbsolutePath() + "\n"
                    + owner + "\n" + ownerEpoch + "\n" + p.id() + "\n" + pack.sha256
                    + "\n" + revision + "\n" + partition + "\n" + sessionGeneration;
            // Checking once more at the end rejects a scope whose values changed while the
            // constructor was still reading them one by one.
            requireCurrent();
        }

        void requireCurrent() throws Exception {
            SourcePackageDefinition latest = SourcePackageManager.current(provider.id());
            SourceAccounts.Adapter account = SourceAccounts.get(provider.id());
            // An interrupted thread is reported as the same InterruptedIOException as a changed
            // binding, so callers handle cancellation and drift on one path.
            if (Thread.currentThread().isInterrupted()
                    || latest == null || !pack.sha256.equals(latest.sha256)
                    || revision != SourceConnections.revision(context, provider.id())
                    || ownerEpoch != DeclarativeSourceAccount.ownerEpoch(context)
                    || !owner.equals(SourceWorkLinks.owner(context))
                    || !partition.equals(account == null ? "" : account.partition(context))
                    || sessionGeneration != (account == null ? 0 : account.sessionGeneration(context)))
                throw new InterruptedIOException("source_scope_changed");
            // The connection requirement is re-run after the equality checks, so a disconnect with
            // otherwise unchanged values still fails.
            SourceConnections.require(context, provider.id());
        }
    }

    private HubSourceGateway() {}

    static Scope capture(Context context, SourceCatalog.Provider provider) throws Exception {
        return new Scope(context, provider);
    }

    static void preflight(Context context, SourceCatalog.Provider provider) throws Exception {
        // Let a saved credential prove liveness before search/details/content.
        if (provider != null && "mangalib".equals(provider.id())
                && MangaLibAccount.session(context) != null) MangaLibAccount.fresh(context);
    }

    /** Binds pack/account/owner before a potentially blocking auth refresh. */
    static Scope prepare(Context context, SourceCatalog.Provider provider) throws Exception {
        // The first capture pins state before the refresh, which may block, so an AUTH failure is
        // recorded against the state that was current when the attempt began.
        Scope before = capture(context, provider);
        try {
            preflight(context, provider);
        } catch (Exception rejected) {
            HubSourceFailure failure = HubSourceFailure.from(rejected, HubSourceFailure.Stage.AUTH);
            HubSourceStateRepository.observed(before, failure);
            throw failure;
        }
        // A fresh capture is returned because the refresh may change the session generation;
        // returning `before` would make every later requireCurrent fail.
        return capture(context, provider);
    }

    /** Adapter whose backend re-checks the scope and calls the bound provider. */
    private static HubReadableSourceAdapter adapter(Scope scope) {
        // Only content bypasses the provider and goes through ReaderSourcePages.fetch; the other
        // backend calls go to the bound provider with the scope's application context.
        return new HubReadableSourceAdapter(scope.pack, new HubReadableSourceAdapter.Backend() {
            public void requireCurrent() throws Exception { scope.requireCurrent(); }
            public JSONArray search(String query) throws Exception {
                return scope.provider.search(scope.context, query);
            }
            public JSONObject details(String workId) throws Exception {
                return scope.provider.details(scope.context, workId);
            }
            public JSONObject content(JSONObject chapter) throws Exception {
                return ReaderSourcePages.fetch(scope.context, chapter);
            }
            public String loginUrl() { return scope.provider.loginUrl(); }
        });
    }

    static JSONArray search(Context context, SourceCatalog.Provider provider, String query) throws Exception {
        Scope scope = prepare(context, provider);
        // If the package declares no "ru", the first language in the set's iteration order is
        // used; an empty language set would make next() throw NoSuchElementException.
        HubReadableSourceAdapter adapter = adapter(scope);
        // Prefer Russian, otherwise the first language the package declares.
        if (!adapter.search(query,
                adapter.descriptor().languages.contains("ru") ? "ru"
                        : adapter.descriptor().languages.iterator().next(), "").successful()) {
            // The failure is recorded before it is thrown, so the repository sees every failed
            // search, not only those a caller catches.
            HubSourceStateRepository.observed(scope, adapter.failure());
            throw failure(adapter, false);
        }
        // Passing null records a success for this scope after a possible earlier failure.
        JSONArray out = adapter.rawSearch(); HubSourceStateRepository.observed(scope, null); return out;
    }

    static JSONObject details(Context context, SourceCatalog.Provider provider, String stable) throws Exception {
        return details(prepare(context, provider), stable);
    }

    /**
     * This overload skips prepare, so no login refresh runs and the caller's scope is used exactly
     * as given; a stale scope fails inside the adapter's requireCurrent.
     */
    static JSONObject details(Scope scope, String stable) throws Exception {
        HubReadableSourceAdapter adapter = adapter(scope);
        SourceIdentity.Work work = adapter.bindWork(stable);
        if (!adapter.details(work).successful()) {
            HubSourceStateRepository.observed(scope, adapter.failure());
            throw failure(adapter, false);
        }
        JSONObject out = adapter.rawWork(work); HubSourceStateRepository.observed(scope, null); return out;
    }

    /**
     * There is no Context overload for content, so callers must obtain a scope from prepare or
     * capture first.
     */
    static JSONObject content(Scope scope, JSONObject chapter) throws Exception {
        HubReadableSourceAdapter adapter = adapter(scope);
        SourceIdentity.Chapter bound = adapter.bindChapter(chapter);
        if (!adapter.content(bound).successful()) {
            HubSourceStateRepository.observed(scope, adapter.failure());
            throw failure(adapter, true);
        }
        JSONObject out = adapter.rawContent(bound); HubSourceStateRepository.observed(scope, null); return out;
    }

    /**
     * For example, a content step whose cause is an IOException rethrows that IOException, while a
     * JSONException cause, a cancellation, or any non-content step yields the typed
     * HubSourceFailure itself.
     */
    private static Exception failure(HubReadableSourceAdapter adapter, boolean content) {
        HubSourceFailure f = adapter.failure();
        // An unsuccessful result with no recorded failure becomes an IllegalStateException rather
        // than a null throw.
        if (f == null) return new IllegalStateException("source_result_without_failure");
        // For content, rethrow the provider's own exception, but keep pack-shape
        // defects (bad arguments, malformed JSON) and cancellation as the typed failure.
        if (content && f.error != SourceResult.Error.CANCELLED
                && f.getCause() instanceof Exception
                && !(f.getCause() instanceof IllegalArgumentException)
                && !(f.getCause() instanceof JSONException))
            return (Exception)f.getCause();
        return f;
    }
}
