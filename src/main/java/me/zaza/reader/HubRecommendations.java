/*
 * Requests recommendations for a signed-in user and turns the reply into a freshly built, strictly
 * checked response. fetch checks the stored account session against the caller's user and base,
 * picks enabled providers from a fixed set of ids, posts them with a limit of 30, and passes the
 * reply to validate. validate checks the owner, mode, profile counts and time. It then hands the
 * item checks to CatalogSemanticSearch.validate and attaches a rebuilt reason to each checked
 * item. Only fields that validate writes itself reach the caller.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubRecommendations {
    /**
     * Any broken rule throws JSONException, so a returned object has passed every check. sources
     * holds the provider ids passed on to the item check.
     */
    static JSONObject validate(JSONObject o,
                               String expectedUserId,
                               Set<String> sources) throws JSONException {
        String mode = o.getString("mode");
        // Rejects an empty expected user, a userId mismatch, an unknown mode, a personalized value
        // that is not a Boolean, a profileRevision that is not 64 lowercase hex digits, and any
        // object that has a receipt key.
        if (expectedUserId.isEmpty()
                || !expectedUserId.equals(o.getString("userId"))
                || !Arrays.asList("semantic", "metadata", "cold_start")
                .contains(mode)
                || !(o.get("personalized") instanceof Boolean)
                || !o.getString("profileRevision")
                .matches("[0-9a-f]{64}") || o.has("receipt")) {
            throw new JSONException("Invalid recommendation owner");
        }
        JSONObject profile = o.getJSONObject("profile");
        for (String name : new String[]{
                "knownWorks", "seedWorks", "negativeWorks"}) {
            // get throws on a missing key, and a non-Number such as the string "5" is rejected
            // rather than converted.
            Object raw = profile.get(name);
            if (!(raw instanceof Number)) {
                throw new JSONException("Invalid recommendation profile");
            }
            double value = ((Number) raw).doubleValue();
            int limit = name.equals("seedWorks") ? 128 :
                    name.equals("negativeWorks") ? 64 : 100000;
            // Counts must be whole and within 0..limit. For example, seedWorks 12.5 fails the
            // floor test and seedWorks 129 exceeds 128.
            if (value != Math.floor(value) || value < 0
                    || value > limit) {
                throw new JSONException("Invalid recommendation profile");
            }
        }
        // personalized must be true exactly when seedWorks > 0, and the mode must be cold_start
        // exactly when personalized is false. For example, seedWorks 0 with personalized false
        // passes the first test, but mode metadata then fails the second.
        if (o.getBoolean("personalized")
                != profile.getInt("seedWorks") > 0
                || mode.equals("cold_start")
                == o.getBoolean("personalized")) {
            throw new JSONException("Invalid recommendation mode");
        }
        long checkedAt = o.getLong("checkedAt");
        // Allows timestamps up to one day (86,400,000 ms) ahead of the device clock; zero and
        // negative values fail.
        if (checkedAt <= 0
                || checkedAt > System.currentTimeMillis()
                + 86_400_000L) {
            throw new JSONException("Invalid recommendation time");
        }
        // The items themselves are checked as an empty-query catalog search.
        JSONObject search = CatalogSemanticSearch.validate(
                new JSONObject(o.toString()).put("query", "")
                        .put("filters", new JSONArray()).put(
                                "mode", mode.equals("semantic")
                                        ? "semantic" : "filters"),
                "", sources);
        JSONArray source = o.getJSONArray("items");
        JSONArray items = search.getJSONArray("items");
        // Reasons are paired with checked items by index. If the checked list is shorter than the
        // source list, getJSONObject throws.
        for (int i = 0; i < source.length(); i++) {
            JSONObject reason = source.getJSONObject(i).getJSONObject(
                    "recommendationReason");
            // out is built from scratch, so only code, title or genres survive; any other key in
            // the incoming reason is dropped.
            JSONObject out = new JSONObject();
            String code = reason.getString("code");
            // A non-personalized response may carry only discovery reasons.
            if (!Arrays.asList(
                    "similar_work", "genres", "discovery").contains(code)
                    || (!o.getBoolean("personalized")
                    && !code.equals("discovery"))) {
                throw new JSONException(
                        "Invalid recommendation explanation");
            }
            out.put("code", code);
            if (code.equals("similar_work")) {
                String title = reason.getString("title");
                if (title.isEmpty() || title.length() > 160) {
                    throw new JSONException(
                            "Invalid recommendation explanation");
                }
                out.put("title", title);
            }
            if (code.equals("genres")) {
                JSONArray raw = reason.getJSONArray("genres");
                JSONArray genres = new JSONArray();
                // Needs one to three genres, each between 1 and 160 characters long.
                if (raw.length() < 1 || raw.length() > 3) {
                    throw new JSONException(
                            "Invalid recommendation explanation");
                }
                for (int j = 0; j < raw.length(); j++) {
                    String g = raw.getString(j);
                    if (g.isEmpty() || g.length() > 160) {
                        throw new JSONException(
                                "Invalid recommendation explanation");
                    }
                    genres.put(g);
                }
                out.put("genres", genres);
            }
            // Replaces any recommendationReason already present on the checked item.
            items.getJSONObject(i).put("recommendationReason", out);
        }
        // The counts are read again with getInt after the range checks above, so they are whole
        // numbers. catalogOnly is always true.
        return new JSONObject().put("ok", true).put("protocol", 1)
                .put("userId", expectedUserId).put("mode", mode)
                .put("personalized",
                        o.getBoolean("personalized"))
                .put("profileRevision",
                        o.getString("profileRevision"))
                .put("profile", new JSONObject()
                        .put("knownWorks", profile.getInt("knownWorks"))
                        .put("seedWorks", profile.getInt("seedWorks"))
                        .put("negativeWorks",
                                profile.getInt("negativeWorks")))
                .put("items", items).put("catalogOnly", true)
                .put("checkedAt", checkedAt);
    }
    /**
     * Failures found here surface as IOException with a user-facing message. A JSONException from
     * validate, and any exception other than CloudHttpException, passes through unchanged.
     */
    static JSONObject fetch(Context context,
                            String expectedUserId,
                            String base,
                            String accessToken,
                            List<SourceCatalog.Provider> allowedProviders)
            throws Exception {
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        // Throws before any network call unless the session is signed in for the same user and
        // base, the base is in trustedBases, and the token is non-empty.
        if (!account.isSignedIn()
                || !expectedUserId.equals(account.userId())
                || !base.equals(account.sessionBase())
                || !SkazkaAuthClient.trustedBases(context)
                .contains(base) || accessToken.isEmpty()) {
            throw new IOException(
                    "Войдите в аккаунт Skazka для "
                            + "персональных рекомендаций.");
        }
        Set<String> sources = new LinkedHashSet<>();
        JSONArray requested = new JSONArray();
        // Only enabled providers with one of the three listed ids are sent. When sources.add
        // returns false, the duplicate is skipped, so requested keeps first-seen order without
        // repeats.
        for (SourceCatalog.Provider provider : allowedProviders) {
            if (SourceConnections.enabled(context, provider.id())
                    && Arrays.asList(
                            "zazaza", "mangalib", "remanga")
                    .contains(provider.id())
                    && sources.add(provider.id())) {
                requested.put(provider.id());
            }
        }
        if (sources.isEmpty()) {
            throw new IOException("Нет подключённых источников");
        }
        try {
            JSONObject response = SkazkaAuthClient.cloudSearchRequest(
                    base + "/api/hub/recommendations",
                    new JSONObject().put("protocol", 1)
                            .put("sources", requested)
                            .put("limit", 30),
                    accessToken);
            return validate(response, expectedUserId, sources);
        } catch (SkazkaAuthClient.CloudHttpException e) {
            // 401 and 403 give a permissions message, 409 gives a library-changed message, and
            // every other status gives a generic message; the HTTP exception is not chained.
            if (e.status == 401 || e.status == 403) {
                throw new IOException("Обновите права аккаунта или "
                        + "выберите другой источник.");
            }
            if (e.status == 409) {
                throw new IOException(
                        "Библиотека изменилась. Обновите "
                                + "рекомендации.");
            }
            throw new IOException(
                    "Рекомендации временно недоступны.");
        }
    }

    private HubRecommendations() {}
}
