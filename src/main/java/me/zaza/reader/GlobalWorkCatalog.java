/*
 * Checks, caches and fetches shared-catalogue answers that tie a work URL to a group of work
 * identities and their source links. fetch and fetchLinked post to each routing base in turn and
 * pass each answer through validate. save then stores it in a private SharedPreferences file keyed
 * by URL, and cached reads it back. validate rebuilds each answer from checked fields only, so
 * stored rows keep a fixed shape. save also adds a checkedAt time, which is used to evict the
 * oldest row once 128 are kept.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GlobalWorkCatalog {
    private GlobalWorkCatalog() {}

    /**
     * Throws JSONException on any protocol, identity or binding error. The result holds only ok,
     * protocol, found, workId, canonicalWorkId, workIds and the accepted bindings, and other
     * fields are dropped.
     */
    static JSONObject validate(JSONObject response) throws JSONException {
        if (!response.optBoolean("ok") || response.optInt("protocol") != 1)
            throw new JSONException("Invalid shared catalogue protocol");
        if (!response.optBoolean("found"))
            return new JSONObject().put("ok", true).put("protocol", 1).put("found", false);
        String canonical = response.getString("canonicalWorkId");
        if (!uuid(canonical)) throw new JSONException("Invalid canonical identity");
        JSONArray membersInput = response.getJSONArray("workIds");
        // The group must have 1 to 200 ids, each a distinct lowercase UUID, and must include both
        // the canonical id and the requested workId.
        if (membersInput.length() == 0 || membersInput.length() > 200)
            throw new JSONException("Invalid identity group");
        Set<String> members = new HashSet<>();
        for (int i = 0; i < membersInput.length(); i++) {
            String id = membersInput.getString(i);
            if (!uuid(id) || !members.add(id)) throw new JSONException("Invalid member identity");
        }
        if (!members.contains(canonical) || !members.contains(response.getString("workId")))
            throw new JSONException("Unknown member identity");
        JSONArray links = response.getJSONArray("bindings");
        JSONArray accepted = new JSONArray();
        if (links.length() > 1000) throw new JSONException("Too many source bindings");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < links.length(); i++) {
            JSONObject binding = links.getJSONObject(i);
            String url = binding.getString("url"), source = binding.getString("sourceId");
            String workId = binding.getString("workId");
            if (!members.contains(workId)) throw new JSONException("Binding belongs to another identity");
            // Bindings for a source with no adapter policy are dropped without error, but only
            // after their workId passed the group check.
            if (SourceAdapters.policy(source) == null) continue;
            // A kept binding must be a work URL of its own source, must not repeat an earlier URL,
            // and must have a title of at most 1024 characters.
            if (!SourceLinkData.work(url) || !source.equals(SourceLinkData.source(url))
                    || !seen.add(url) || binding.optString("title").length() > 1024)
                throw new JSONException("Invalid source binding");
            accepted.put(new JSONObject().put("url", url).put("sourceId", source)
                    .put("workId", workId).put("title", binding.optString("title")));
        }
        return new JSONObject().put("ok", true).put("protocol", 1).put("found", true)
                .put("workId", response.getString("workId")).put("canonicalWorkId", canonical)
                .put("workIds", membersInput).put("bindings", accepted);
    }

    /**
     * Accepts only lowercase hex in 8-4-4-4-12 form, so uppercase UUIDs and null are refused.
     */
    static boolean uuid(String value) {
        return value != null && value.matches(
                "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    /**
     * Returns an empty object when the URL has no row or its row cannot be parsed, and never
     * throws.
     */
    static JSONObject cached(Context context, String url) {
        try { return new JSONObject(context.getSharedPreferences("global-work-catalog",
                Context.MODE_PRIVATE).getString(url, "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Validates again before storing. When 128 rows exist and the URL is new, the row with the
     * smallest checkedAt is removed first; a row that cannot be read counts as 0 and goes first.
     */
    static void save(Context context, String url, JSONObject catalog) throws JSONException {
        JSONObject row = validate(catalog).put("checkedAt", System.currentTimeMillis());
        SharedPreferences prefs = context.getSharedPreferences("global-work-catalog", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getAll().size() >= 128 && !prefs.contains(url)) {
            String oldest = ""; long oldestTime = Long.MAX_VALUE;
            for (String key : prefs.getAll().keySet()) {
                long checked = cached(context, key).optLong("checkedAt");
                if (checked < oldestTime) { oldestTime = checked; oldest = key; }
            }
            if (!oldest.isEmpty()) editor.remove(oldest);
        }
        // apply writes to disk in the background, but it updates the in-memory preferences at
        // once, so a cached call that follows sees the new row.
        editor.putString(url, row.toString()).apply();
    }

    /**
     * Only an IOException moves on to the next routing base; a JSONException from validate ends
     * the call straight away. The value returned is the stored row, checkedAt included.
     */
    static JSONObject fetch(Context context, String url) throws Exception {
        if (!SourceLinkData.work(url)) throw new IOException("Unsupported work URL");
        IOException failure = null;
        for (String base : SkazkaAuthClient.routingBases(context)) try {
            save(context, url, validate(SkazkaAuthClient.cloudRequest(base + "/api/hub/catalog",
                    new JSONObject().put("url", url), "")));
            return cached(context, url);
        } catch (IOException error) { failure = error; }
        throw failure == null ? new IOException("Shared catalogue unavailable") : failure;
    }

    /**
     * Sends up to 128 distinct work URLs in one request. It stores a row for every URL, including
     * a not-found row for URLs with no catalog, and returns only the found ones, keyed by URL in
     * response order.
     */
    static Map<String, JSONObject> fetchLinked(
            Context context, JSONArray urls) throws Exception {
        if (urls == null || urls.length() == 0 || urls.length() > 128)
            throw new IOException("Invalid shared catalogue batch");
        Set<String> expected = new LinkedHashSet<>();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.getString(i);
            if (!SourceLinkData.work(url) || !expected.add(url))
                throw new IOException("Invalid shared catalogue batch");
        }
        IOException failure = null;
        for (String base : SkazkaAuthClient.routingBases(context)) try {
            JSONObject response = SkazkaAuthClient.cloudRequest(base + "/api/hub/catalog",
                    new JSONObject().put("urls", urls), "");
            if (!response.optBoolean("ok") || response.optInt("protocol") != 1)
                throw new IOException("Invalid shared catalogue batch protocol");
            JSONArray echoed = response.getJSONArray("checkedUrls");
            JSONArray catalogs = response.getJSONArray("catalogs");
            Set<String> unique = new HashSet<>();
            for (int i = 0; i < echoed.length(); i++)
                if (!unique.add(echoed.getString(i)))
                    throw new IOException("Duplicate shared catalogue URL");
            // The echoed URLs must be exactly the requested set, and there can be no more catalogs
            // than URLs.
            if (!unique.equals(expected) || catalogs.length() > urls.length())
                throw new IOException("Foreign shared catalogue batch");
            Map<String, JSONObject> returned = new LinkedHashMap<>();
            for (int i = 0; i < catalogs.length(); i++) {
                JSONObject catalog = catalogs.getJSONObject(i);
                String url = catalog.getString("url");
                JSONObject result = validate(catalog);
                // Each catalog must be for a requested URL, appear only once and be found. A
                // validate failure throws JSONException, which is not caught below and ends the
                // whole call.
                if (!expected.contains(url) || returned.containsKey(url)
                        || !result.optBoolean("found"))
                    throw new IOException("Invalid shared catalogue result");
                returned.put(url, result);
            }
            for (String url : expected)
                save(context, url, returned.containsKey(url) ? returned.get(url)
                            : new JSONObject().put("ok", true).put("protocol", 1).put("found", false));
            return returned;
        } catch (IOException error) { failure = error; }
        throw failure == null ? new IOException("Shared catalogue unavailable") : failure;
    }
}
