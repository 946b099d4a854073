/*
 * Loads one source work's details and lets concurrent callers with the same scope and URL share a
 * single FutureTask. load() first snapshots the account state: owner, connection revision, account
 * partition and credential generation. It then returns recent local details, joins a running task,
 * or starts one. The task rechecks the snapshot before writing to the catalog and records its
 * completion time. Only automatic() may reuse.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

final class WorkDetailsLoader {
    static final int LIMIT = 8;
    private static final long REUSE_MS = 30_000;
    /**
     * In-flight tasks keyed by flightKey. At most LIMIT may exist at once, and each is removed by
     * a caller that sees it done.
     */
    private static final Map<String, FutureTask<JSONObject>> FLIGHTS
            = new HashMap<>();
    /**
     * Completion times in insertion order, trimmed to the LIMIT newest keys.
     */
    private static final Map<String, Long> RECENT
            = new LinkedHashMap<>();

    static JSONObject refresh(Context context, String url) throws Exception {
        return load(context, url, false);
    }

    static JSONObject automatic(Context context, String url) throws Exception {
        return load(context, url, true);
    }

    private static JSONObject load(Context context, String url, boolean reusable)
            throws Exception {
        Context app = context.getApplicationContext();
        SourceCatalog.Provider provider = SourceCatalog.forUrl(url);
        if (provider == null || !url.equals(SyncPolicy.work(url)))
            throw new IOException("invalid_source_work");
        SourceConnections.require(app, provider.id());
        HubSourceGateway.Scope scope =
                HubSourceGateway.prepare(app, provider);
        String owner = SourceWorkLinks.owner(app);
        long revision = SourceConnections.revision(app, provider.id());
        SourceAccounts.Adapter account = SourceAccounts.get(provider.id());
        String accountKey = account == null ? "" : account.partition(app);
        SourcePackageDefinition pkg =
                SourcePackageManager.current(provider.id());
        // Picks the session host whose credential generation is tracked: fixed hosts for two
        // provider ids and the declarative slot for declarative packages. Otherwise it is empty,
        // which turns the generation check off.
        String accountHost = "mangalib".equals(provider.id())
                ? "api.cdnlibs.org"
                : "zazaza".equals(provider.id()) ? "a.zazaza.me"
                : pkg != null
                && "declarative-source-v1".equals(pkg.executor)
                ? DeclarativeSourceAccount.slot(pkg) : "";
        long credentialGeneration = accountHost.isEmpty() ? 0 :
                new SessionStore(app).generation(accountHost);
        String flightKey = scope.key + "\n" + url;
        FutureTask<JSONObject> flight;
        boolean owns;
        synchronized (FLIGHTS) {
            flight = FLIGHTS.get(flightKey);
            Long completed = RECENT.get(flightKey);
            long now = SystemClock.elapsedRealtime();
            // Reuse needs no running flight and a completion under 30 seconds ago, for example
            // completed at 100000 ms with now at 129999 ms. The stored entry must also be for this
            // URL and not need a refresh according to WorkDetailsPolicy.missing().
            if (reusable && flight == null && completed != null
                    && now >= completed && now - completed < REUSE_MS) {
                org.json.JSONObject local = new LocalState(app)
                        .get("work:" + url);
                if (url.equals(local.optString("url"))
                        && !WorkDetailsPolicy.missing(local)) {
                    scope.requireCurrent();
                    SourceConnections.require(app, provider.id());
                    // Cached details are returned only if the snapshot still holds, the same check
                    // the task applies before writing.
                    if (!owner.equals(SourceWorkLinks.owner(app))
                            || revision != SourceConnections.revision(
                            app, provider.id())
                            || !accountKey.equals(account == null ? ""
                            : account.partition(app))
                            || !accountHost.isEmpty()
                            && credentialGeneration != new SessionStore(app)
                            .generation(accountHost))
                        throw new IOException("source_account_changed");
                    org.json.JSONObject copy =
                            new org.json.JSONObject(local.toString());
                    return copy;
                }
            }
            owns = flight == null;
            if (owns) {
                // Only new flights count against LIMIT. Joining an existing flight is never
                // refused.
                if (FLIGHTS.size() >= LIMIT)
                    throw new IOException("source_details_busy");
                HubSourceGateway.Scope authority = scope;
                String expectedHost = accountHost;
                long expectedCredentialGeneration = credentialGeneration;
                flight = new FutureTask<>(() -> {
                    JSONObject details = HubSourceGateway.details(
                            authority, url);
                    // The recheck and catalog() run under LocalState.LOCK together, so no other
                    // holder of that lock runs between them.
                    synchronized (LocalState.LOCK) {
                        authority.requireCurrent();
                        SourceConnections.require(app, provider.id());
                        if (!owner.equals(
                                SourceWorkLinks.owner(app))
                                || revision != SourceConnections.revision(
                                app, provider.id())
                                || !accountKey.equals(account == null ? ""
                                : account.partition(app))
                                || !expectedHost.isEmpty()
                                && expectedCredentialGeneration
                                != new SessionStore(app)
                                .generation(expectedHost))
                            throw new IOException("source_account_changed");
                        if (!url.equals(details.optString("url")))
                            throw new IOException("foreign_source_work");
                        new LocalState(app).catalog(details);
                    }
                    synchronized (FLIGHTS) {
                        // Removing before put moves the key to the end of the insertion order, so
                        // the eviction loop drops the oldest completion.
                        RECENT.remove(flightKey);
                        RECENT.put(flightKey,
                                SystemClock.elapsedRealtime());
                        while (RECENT.size() > LIMIT)
                            RECENT.remove(
                                    RECENT.keySet().iterator().next());
                    }
                    return details;
                });
                FLIGHTS.put(flightKey, flight);
            }
        }
        try {
            // The owning caller runs the task on its own thread, and the others block in get()
            // until it finishes. Each caller gets a fresh JSONObject parsed from the result.
            if (owns) flight.run();
            return new JSONObject(flight.get().toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            // Unwraps the task's failure, so callers see the original exception, such as
            // source_account_changed, instead of ExecutionException.
            Throwable cause = e.getCause();
            if (cause instanceof Exception)
                throw (Exception) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new IOException("source_details_failed", cause);
        } finally {
            synchronized (FLIGHTS) {
                // Removes the entry only once it is done and still mapped to this task, so an
                // interrupted waiter leaves a running flight in place.
                if (flight.isDone() && FLIGHTS.get(flightKey) == flight)
                    FLIGHTS.remove(flightKey);
            }
        }
    }

    private WorkDetailsLoader() {}
}
