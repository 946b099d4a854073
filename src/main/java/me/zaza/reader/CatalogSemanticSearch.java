/*
 * Runs a catalogue search against a trusted hub server and reports which result the user picked.
 * fetch picks the enabled sources and tries up to two trusted bases, active session base first. It
 * waits and retries while the server says it is warming, and turns every failure into a Failure
 * with a Reason and a user-facing message. validate checks each successful body and rebuilds a
 * normalized copy. Items that carry a receipt get their base stamped on them, so selected can
 * later post feedback to the same server.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CatalogSemanticSearch {
    private static final String[] MODES = {"semantic", "lexical", "filters"};
    /**
     * Source ids fetch may send; a provider outside this list is never included, even with its
     * connection enabled.
     */
    private static final String[] SOURCES = {"zazaza", "mangalib", "remanga"};

    enum Reason { TIMEOUT, NETWORK, ACCESS, SERVER, LIMITED, QUERY, PROTOCOL }

    /**
     * IOException subtype for every user-facing search failure; the message is shown as is, and
     * reason lets callers branch without parsing it.
     */
    static final class Failure extends IOException {
        final Reason reason;

        Failure(Reason reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }
    }

    /**
     * Throws JSONException on the first violation, and otherwise returns a new object built from
     * known fields only. The echoed query must equal the sent one exactly, and there may be at
     * most 50 items and at most 16 filter strings of up to 160 chars each. Each item must come
     * from an enabled source whose id matches the one derived from its url. An absent checkedAt
     * becomes 0.
     */
    static JSONObject validate(JSONObject response, String query,
            java.util.Set<String> enabled) throws JSONException {
        if (!response.optBoolean("ok") || response.optInt("protocol") != 1
                || !query.equals(response.optString("query"))
                || !response.optBoolean("catalogOnly")) {
            throw new JSONException("Invalid catalogue search protocol");
        }
        String mode = response.getString("mode");
        if (!Arrays.asList(MODES).contains(mode)) {
            throw new JSONException("Invalid search mode");
        }
        JSONArray sourceResults = response.getJSONArray("items");
        JSONArray filters = response.getJSONArray("filters");
        JSONArray items = new JSONArray();
        if (sourceResults.length() > 50 || filters.length() > 16) {
            throw new JSONException("Invalid search size");
        }
        for (int index = 0; index < filters.length(); index++) {
            if (!(filters.get(index) instanceof String)
                    || filters.getString(index).length() > 160) {
                throw new JSONException("Invalid search filter");
            }
        }
        // Only a receipt that is present gets checked; without the key, no item carries a receipt.
        String receipt = response.optString("receipt");
        if (response.has("receipt") && !validReceipt(receipt)) {
            throw new JSONException("Invalid search receipt");
        }
        // A repeated url makes add return false, which rejects the whole response rather than
        // dropping the duplicate.
        java.util.Set<String> urls = new java.util.HashSet<>();
        for (int index = 0; index < sourceResults.length(); index++) {
            JSONObject source = sourceResults.getJSONObject(index);
            String url = source.getString("url");
            String sourceId = source.getString("sourceId");
            String title = source.getString("title");
            if (!enabled.contains(sourceId) || !SourceLinkData.work(url)
                    || !sourceId.equals(SourceLinkData.source(url))
                    || !urls.add(url) || title.isEmpty() || title.length() > 1024
                    || source.optString("description").length() > 600) {
                throw new JSONException("Invalid search result");
            }
            String contentKind = source.optString("contentKind");
            if (!contentKind.equals("IMAGE") && !contentKind.equals("TEXT")) {
                throw new JSONException("Invalid search kind");
            }
            String cover = source.optString("cover");
            if (!cover.isEmpty()) {
                try {
                    URI uri = new URI(cover);
                    if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                            || uri.getUserInfo() != null || uri.getPort() != -1
                            || uri.getFragment() != null) throw new Exception();
                } catch (Exception exception) {
                    throw new JSONException("Invalid search artwork");
                }
            }
            // Anything else the server sent is dropped, and missing optional text becomes empty.
            JSONObject item = new JSONObject()
                    .put("url", url)
                    .put("sourceId", sourceId)
                    .put("sourceExternalId", source.optString("sourceExternalId"))
                    .put("title", title)
                    .put("cover", cover)
                    .put("kind", source.optString("kind"))
                    .put("contentKind", contentKind)
                    .put("description", source.optString("description"));
            if (!receipt.isEmpty()) item.put("catalogSearchReceipt", receipt);
            items.put(item);
        }
        return new JSONObject()
                .put("ok", true)
                .put("protocol", 1)
                .put("query", query)
                .put("mode", mode)
                .put("items", items)
                .put("filters", filters)
                .put("catalogOnly", true)
                .put("checkedAt", response.optLong("checkedAt"));
    }

    /**
     * The wording depends on call.warming, which fetch sets once the server has reported it is
     * warming.
     */
    static Failure timeout(CatalogSearchCall call) {
        return new Failure(Reason.TIMEOUT, call.warming
                ? "Сервис поиска не подтвердил готовность за 60 секунд. Повторите."
                : "Поиск не завершился за 60 секунд. Повторите.",
                null);
    }

    static JSONObject fetch(Context context, String query, List<SourceCatalog.Provider> providers)
            throws Exception {
        return fetch(context, query, providers, new CatalogSearchCall(), milliseconds -> {});
    }

    static JSONObject fetch(Context context, String query, List<SourceCatalog.Provider> providers,
            CatalogSearchCall call, LongConsumer sleep) throws Exception {
        // Keeps provider order while dropping repeats; sources mirrors it as the request payload.
        LinkedHashSet<String> enabled = new LinkedHashSet<>();
        JSONArray sources = new JSONArray();
        for (SourceCatalog.Provider provider : providers) {
            if (SourceConnections.enabled(context, provider.id())
                    && Arrays.asList(SOURCES).contains(provider.id())
                    && (!provider.id().equals("remanga")
                    || SkazkaAccountAccess.allowed(context, "developer_remanga"))
                    && enabled.add(provider.id())) {
                sources.put(provider.id());
            }
        }
        if (enabled.isEmpty()) {
            throw new Failure(Reason.ACCESS, "Нет подключённых источников", null);
        }
        JSONObject body = new JSONObject()
                .put("protocol", 1)
                .put("query", query)
                .put("sources", sources)
                .put("limit", 30);
        // Each attempt compares against this snapshot, so a sign-out or account switch mid-search
        // aborts instead of mixing accounts.
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        String localId = ReaderStateWrites.identity(context);
        String activeBase = account.sessionBase();
        String activeToken = account.token();
        List<String> bases = routes(SkazkaAuthClient.trustedBases(context), activeBase);
        SkazkaAuthClient.CloudHttpException modelFailure = null;
        IOException lastRouteFailure = null;
        int routeAttempts = 0;
        for (String base : bases) {
            // At most two routes are tried.
            if (++routeAttempts > 2) {
                break;
            }
            while (true) {
                try {
                    call.check();
                    if (!localId.equals(ReaderStateWrites.identity(context))
                            || !activeBase.equals(account.sessionBase())
                            || !activeToken.equals(account.token())) {
                        throw new Failure(Reason.ACCESS,
                                "Права аккаунта или источники изменились. Повторите поиск.",
                                null);
                    }
                    // Rechecked on every attempt, including after a warming wait; the source
                    // compared here also needs the developer_remanga grant.
                    for (String sourceId : enabled) {
                        boolean allowed = SourceConnections.enabled(context, sourceId)
                                && (!sourceId.equals("remanga")
                                || SkazkaAccountAccess.allowed(context, "developer_remanga"));
                        if (!allowed) {
                            throw new Failure(Reason.ACCESS,
                                    "Права аккаунта или источники изменились. Повторите поиск.",
                                    null);
                        }
                    }
                    // The trusted list is reread each attempt, so a base removed while waiting
                    // counts as a network failure on that route.
                    if (!SkazkaAuthClient.trustedBases(context).contains(base)) {
                        throw new IOException("untrusted_search_route");
                    }
                    // Only the base that owns the session gets the token; other routes are called
                    // with an empty token.
                    SkazkaAuthClient.HttpJson result = SkazkaAuthClient.cloudSearchStatus(
                            base + "/api/hub/catalog/search", body,
                            base.equals(activeBase) ? activeToken : "", call);
                    call.check();
                    // A warming reply retries the same base, bounded only by call.check, and does
                    // not count toward the two-route limit.
                    if (result.status == 503
                            && result.body.optInt("protocol") == 1
                            && result.body.optString("error").equals("hub_search_warming")) {
                        // A missing hint reads as -1 and, like one over a day, is a protocol
                        // failure.
                        long retry = result.body.optLong("retryAfterSeconds", -1);
                        if (retry < 0 || retry > 86_400) {
                            throw new Failure(Reason.PROTOCOL,
                                    "Сервер поиска вернул некорректный ответ. Повторите.",
                                    null);
                        }
                        long now = System.currentTimeMillis();
                        long retryAt = HubContributionRetryPolicy.serverRetryAt(now,
                                result.retryAfter, now + retry * 1_000);
                        // A retry time that is not in the future gives 2000 ms, and the wait is
                        // never below 1000 ms; with a retryAt of now plus 5000, the wait is 5000
                        // ms.
                        long wait = Math.max(1_000, retryAt > now ? retryAt - now : 2_000);
                        call.warming = true;
                        sleep.accept(wait);
                        call.awaitRetry(wait);
                        continue;
                    }
                    if (result.status < 200 || result.status >= 300) {
                        throw new SkazkaAuthClient.CloudHttpException(result);
                    }
                    JSONObject valid = validate(result.body, query, enabled);
                    JSONArray items = valid.getJSONArray("items");
                    // Items that carry a receipt record which base produced it, so selected can
                    // send feedback to that server.
                    for (int index = 0; index < items.length(); index++) {
                        if (items.getJSONObject(index).has("catalogSearchReceipt")) {
                            items.getJSONObject(index).put("catalogSearchBase", base);
                        }
                    }
                    // Discards a result that arrives after cancellation or the deadline.
                    call.check();
                    return valid;
                } catch (CatalogSearchCall.Deadline deadline) {
                    throw timeout(call);
                } catch (CatalogSearchCall.Cancelled cancelled) {
                    throw cancelled;
                } catch (Failure failure) {
                    throw failure;
                } catch (SkazkaAuthClient.CloudHttpException exception) {
                    // Client-side statuses end the search at once, because another route would
                    // reject the same query or rights.
                    if (exception.status == 400) {
                        throw new Failure(Reason.QUERY,
                                "Не удалось разобрать условия. Уточните запрос или используйте поиск по названию.",
                                exception);
                    }
                    if (exception.status == 401 || exception.status == 403) {
                        throw new Failure(Reason.ACCESS,
                                "Обновите права аккаунта или выберите другой источник.",
                                exception);
                    }
                    if (exception.status == 503
                            && exception.code.equals("hub_search_prepare_failed")) {
                        throw new Failure(Reason.SERVER,
                                "Не удалось запустить поиск на сервере. Повторите.",
                                exception);
                    }
                    // Kept apart, so a later network error on the next route cannot hide the first
                    // 5xx or 429 in the final report.
                    if (modelFailure == null && (exception.status >= 500
                            || exception.status == 429)) modelFailure = exception;
                    lastRouteFailure = exception;
                } catch (JSONException | SkazkaAuthClient.SearchProtocolException exception) {
                    throw new Failure(Reason.PROTOCOL,
                            "Сервер поиска вернул некорректный ответ. Повторите.", exception);
                } catch (IOException exception) {
                    // A network error may be caused by the deadline itself, so the deadline is
                    // checked first to report a timeout instead.
                    try {
                        call.check();
                    } catch (CatalogSearchCall.Deadline deadline) {
                        throw timeout(call);
                    }
                    lastRouteFailure = exception;
                }
                // Reached only after recording a route failure; leaves the retry loop for the next
                // base.
                break;
            }
        }
        try {
            call.check();
        } catch (CatalogSearchCall.Deadline deadline) {
            throw timeout(call);
        }
        // The first server or rate-limit status wins over the last failure. With no HTTP failure,
        // including an empty route list where it stays null, the result is NETWORK. For example, a
        // 429 on route A and a socket error on route B gives LIMITED.
        if (modelFailure != null) lastRouteFailure = modelFailure;
        if (!(lastRouteFailure instanceof SkazkaAuthClient.CloudHttpException)) {
            throw new Failure(Reason.NETWORK,
                    "Нет соединения с сервисом поиска. Проверьте интернет и повторите.",
                    lastRouteFailure);
        }
        boolean limited = ((SkazkaAuthClient.CloudHttpException) lastRouteFailure).status == 429;
        throw new Failure(limited ? Reason.LIMITED : Reason.SERVER, limited
                ? "Сервис поиска временно ограничил запросы. Повторите позже."
                : "Поиск по смыслу временно недоступен. Повторите позже или выберите поиск по названию.",
                lastRouteFailure);
    }

    /**
     * Trusted [A, B, C] with active B gives [B, A, C]; an active base outside the list leaves the
     * order unchanged.
     */
    static List<String> routes(List<String> trustedBases, String activeBase) {
        List<String> routes = new ArrayList<>(trustedBases);
        if (routes.remove(activeBase)) routes.add(0, activeBase);
        return routes;
    }

    /**
     * Accepts only the hyphenated 8-4-4-4-12 hex form, in either case, with 4 as the version digit
     * and 8, 9, a or b as the variant digit.
     */
    static boolean validReceipt(String receipt) {
        return receipt.matches(
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}");
    }

    /**
     * Refuses an item that lacks a valid receipt or a work url.
     */
    static JSONObject selectionBody(JSONObject item) throws JSONException {
        String receipt = item.optString("catalogSearchReceipt");
        String url = item.optString("url");
        if (!validReceipt(receipt) || !SourceLinkData.work(url)) {
            throw new JSONException("Invalid search selection");
        }
        return new JSONObject().put("protocol", 1).put("receipt", receipt).put("url", url);
    }

    /**
     * Best-effort and sent without a token, only to a still-trusted base stamped on the item and
     * only while its source stays enabled; every error is swallowed.
     */
    static void selected(Context context, JSONObject item) {
        try {
            String base = item.optString("catalogSearchBase");
            String sourceId = SourceLinkData.source(item.optString("url"));
            if (SkazkaAuthClient.trustedBases(context).contains(base)
                    && SourceConnections.enabled(context, sourceId)) {
                SkazkaAuthClient.cloudRequest(base + "/api/hub/catalog/search/feedback",
                        selectionBody(item), "");
            }
        } catch (Exception ignored) {
        }
    }

    private CatalogSemanticSearch() {}
}
