/*
 * Checks a card-quality reply from a hub endpoint before the app uses it. fetch checks the work
 * URL and base, sends a protocol 1 request, and hands the reply to validate. validate checks
 * protocol flags, the set of work IDs, AI settings and size limits, and passes every evidence
 * claim to claim. The ID set built in validate is shared with claim, so evidence can only name
 * works in that group. Any violation throws JSONException, so callers get either a fully checked
 * copy or an exception.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HubCardQuality {
    /**
     * The only card field names accepted in claims, proposals, completeness entries and
     * missing-field lists.
     */
    static final Set<String> FIELDS = new HashSet<>(Arrays.asList("TITLE", "ALTERNATIVE_TITLE",
            "DESCRIPTION", "COVER_URL", "TYPE", "AUTHOR", "ARTIST", "GENRE", "TAG",
            "PUBLICATION_STATUS", "RELEASE_DATE"));

    private HubCardQuality() {
    }

    /**
     * Accepts only lowercase hex in the 8-4-4-4-12 layout; uppercase IDs fail.
     */
    static boolean uuid(String value) {
        return value.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}");
    }

    static JSONObject claim(JSONObject claim, Set<String> group,
            boolean allowRemangaCard) throws JSONException {
        String field = claim.getString("field");
        String source = claim.getString("sourceId");
        String provider = claim.getString("providerId");
        String url = claim.getString("sourceUrl");
        // The workId must belong to the group built by validate, the three IDs must be UUIDs, and
        // language must be a letter tag with optional subtags or exactly und.
        if (!FIELDS.contains(field) || !group.contains(claim.getString("workId")) ||
                !uuid(claim.getString("bindingId")) || !uuid(claim.getString("claimId")) ||
                !uuid(claim.getString("observationId")) ||
                !claim.getString("language").matches("[a-zA-Z]{2,8}(-[a-zA-Z0-9]{1,8})*|und")) {
            throw new JSONException("Invalid card evidence");
        }
        boolean reader = Arrays.asList("readmanga", "mangalib", "remanga").contains(provider);
        boolean valid;
        if (reader) {
            // For reader providers, SourceLinkData must accept the URL as a work URL and derive
            // sourceId from it. The readmanga provider requires source zazaza; the others require
            // source equal to provider. A remanga source is allowed only when allowRemangaCard is
            // set.
            valid = SourceLinkData.work(url) && source.equals(SourceLinkData.source(url)) &&
                    (provider.equals("readmanga") ? source.equals("zazaza") : source.equals(provider)) &&
                    (!source.equals("remanga") || allowRemangaCard);
        } else {
            // Other providers are accepted only for one of the known provider URL shapes.
            try {
                // Other providers need https, no user info, the default port, no fragment, and
                // sourceId equal to providerId, plus that provider's host, path and query rules.
                // The editorial provider's path must name this claim's own workId. Any exception
                // while parsing or matching counts as invalid.
                URI parsed = new URI(url);
                String host = parsed.getHost();
                valid = "https".equals(parsed.getScheme()) && parsed.getUserInfo() == null &&
                        parsed.getPort() == -1 && parsed.getFragment() == null &&
                        source.equals(provider) &&
                        (provider.equals("shikimori") && parsed.getRawQuery() == null &&
                                Arrays.asList("shikimori.io", "shikimori.one").contains(host) &&
                                parsed.getPath().matches("/(mangas|animes|ranobe)/[a-zA-Z]?[0-9]+(?:[-/].*)?") ||
                        provider.equals("myanimelist") && parsed.getRawQuery() == null &&
                                Arrays.asList("myanimelist.net", "www.myanimelist.net").contains(host) &&
                                parsed.getPath().matches("/(manga|anime)/[0-9]+(?:/.*)?") ||
                        provider.equals("animenewsnetwork") &&
                                Arrays.asList("animenewsnetwork.com", "www.animenewsnetwork.com").contains(host) &&
                                parsed.getPath().matches("/encyclopedia/(manga|anime)\\.php") &&
                                parsed.getRawQuery() != null &&
                                parsed.getRawQuery().matches("(?:id|seen_all)=[0-9]+") ||
                        provider.equals("skazka-editorial") && parsed.getRawQuery() == null &&
                                ("catalog-main.example".equals(host) || "catalog-core.example".equals(host)) &&
                                parsed.getPath().equals("/catalog/" + claim.getString("workId")));
            } catch (Exception ignored) {
                valid = false;
            }
        }
        if (!valid) {
            throw new JSONException("Unknown card evidence source");
        }
        Object observedAt = claim.get("observedAt");
        // observedAt must be a JSON number with no fractional part, positive, and at most one day
        // (86,400,000 ms) past the device clock, so a time two days ahead is rejected; locked must
        // be an actual boolean.
        if (!(observedAt instanceof Number) ||
                ((Number) observedAt).doubleValue() != Math.floor(((Number) observedAt).doubleValue()) ||
                claim.getLong("observedAt") <= 0 ||
                claim.getLong("observedAt") > System.currentTimeMillis() + 86_400_000L ||
                !(claim.get("locked") instanceof Boolean)) {
            throw new JSONException("Invalid card evidence time");
        }
        JSONArray values = claim.getJSONArray("values");
        // Between 1 and 64 values, each non-empty and at most 16,384 characters for DESCRIPTION or
        // 1,024 for any other field.
        if (values.length() == 0 || values.length() > 64) {
            throw new JSONException("Invalid card evidence values");
        }
        for (int index = 0; index < values.length(); ++index) {
            String value = values.getString(index);
            if (value.isEmpty() || value.length() > (field.equals("DESCRIPTION") ? 16_384 : 1024)) {
                throw new JSONException("Invalid card evidence values");
            }
        }
        // Returns a new object parsed from the claim's text, not the input object itself.
        return new JSONObject(claim.toString());
    }

    static JSONObject validate(JSONObject response, boolean allowRemangaCard) throws JSONException {
        // optBoolean and optInt turn a missing ok or protocol into a failure, and found must be a
        // real boolean, not a string or number.
        if (!response.optBoolean("ok") || response.optInt("protocol") != 1 ||
                !(response.get("found") instanceof Boolean)) {
            throw new JSONException("Invalid card quality protocol");
        }
        if (!response.getBoolean("found")) {
            // A not-found reply is rebuilt from scratch, so any other keys the server sent are
            // dropped.
            return new JSONObject().put("ok", true).put("protocol", 1).put("found", false);
        }
        JSONArray ids = response.getJSONArray("workIds");
        // The group holds 1 to 200 distinct UUIDs; group.add returns false on a repeat, which
        // rejects duplicates, and workId and canonicalWorkId must both be members.
        if (ids.length() == 0 || ids.length() > 200) {
            throw new JSONException("Invalid card group");
        }
        Set<String> group = new HashSet<>();
        for (int index = 0; index < ids.length(); ++index) {
            String id = ids.getString(index);
            if (!uuid(id) || !group.add(id)) {
                throw new JSONException("Invalid card group");
            }
        }
        if (!group.contains(response.getString("workId")) ||
                !group.contains(response.getString("canonicalWorkId"))) {
            throw new JSONException("Invalid card group");
        }
        JSONObject quality = response.getJSONObject("quality");
        JSONObject ai = quality.getJSONObject("ai");
        // The AI block must use protocol 1, a known recipe, a 64-hex fingerprint and a known
        // state, be local only, not paid, without automatic acceptance, and not present scores as
        // probabilities; getBoolean throws if any flag is missing.
        if (quality.getInt("protocol") != 1 ||
                !Arrays.asList("card-quality-1", "card-quality-qwen-v2")
                        .contains(quality.getString("recipe")) ||
                !quality.getString("fingerprint").matches("[0-9a-f]{64}") ||
                !Arrays.asList("ready", "pending", "disabled").contains(ai.getString("state")) ||
                !ai.getBoolean("localOnly") || ai.getBoolean("paidApi") ||
                ai.getBoolean("automaticAcceptance") || ai.getBoolean("scoreIsProbability")) {
            throw new JSONException("Invalid card AI protocol");
        }
        JSONArray descriptions = quality.getJSONArray("descriptions");
        JSONArray conflicts = quality.getJSONArray("conflicts");
        JSONArray suggestions = quality.getJSONArray("suggestions");
        if (descriptions.length() > 64 || conflicts.length() > 24 || suggestions.length() > 48) {
            throw new JSONException("Too many card checks");
        }
        for (int index = 0; index < descriptions.length(); ++index) {
            // Each selected description is a full claim and must also be a DESCRIPTION claim.
            JSONObject claim = claim(descriptions.getJSONObject(index), group, allowRemangaCard);
            if (!claim.getString("field").equals("DESCRIPTION")) {
                throw new JSONException("Invalid selected description");
            }
        }
        // Conflicts and suggestions follow the same rules: a known field, requiresReview true, and
        // 1 to 200 evidence claims, each checked by claim.
        for (JSONArray array : new JSONArray[]{conflicts, suggestions}) {
            for (int index = 0; index < array.length(); ++index) {
                JSONObject proposal = array.getJSONObject(index);
                if (!FIELDS.contains(proposal.getString("field")) ||
                        !proposal.getBoolean("requiresReview")) {
                    throw new JSONException("Invalid card proposal");
                }
                JSONArray evidence = proposal.getJSONArray("evidence");
                if (evidence.length() == 0 || evidence.length() > 200) {
                    throw new JSONException("Invalid card proposal evidence");
                }
                for (int item = 0; item < evidence.length(); ++item) {
                    claim(evidence.getJSONObject(item), group, allowRemangaCard);
                }
                // When kind is present it limits the proposal to a GENRE or TAG label of at most
                // 1,024 characters; ai labels also need a finite score in [-1, 1] and ru and en
                // labels of at most 160 characters.
                if (proposal.has("kind")) {
                    String kind = proposal.getString("kind");
                    if (!Arrays.asList("source", "ai").contains(kind) ||
                            !Arrays.asList("GENRE", "TAG").contains(proposal.getString("field")) ||
                            proposal.getString("value").length() > 1024) {
                        throw new JSONException("Invalid card label");
                    }
                    if (kind.equals("ai")) {
                        double score = proposal.getDouble("score");
                        if (!Double.isFinite(score) || score < -1 || score > 1) {
                            throw new JSONException("Invalid card similarity");
                        }
                        for (String language : new String[]{"ru", "en"}) {
                            if (proposal.getJSONObject("labels").getString(language).length() > 160) {
                                throw new JSONException("Invalid card label");
                            }
                        }
                    }
                }
            }
        }
        JSONArray completeness = quality.getJSONArray("completeness");
        JSONArray missing = quality.getJSONArray("missingBySource");
        // At most 12 completeness entries, one per known field at most, and 200 per-work missing
        // lists, each naming a group member and at most 12 known fields.
        if (completeness.length() > 12 || missing.length() > 200) {
            throw new JSONException("Invalid card completeness");
        }
        for (int index = 0; index < completeness.length(); ++index) {
            JSONObject item = completeness.getJSONObject(index);
            if (!FIELDS.contains(item.getString("field")) || !(item.get("present") instanceof Boolean)) {
                throw new JSONException("Invalid card completeness");
            }
        }
        for (int index = 0; index < missing.length(); ++index) {
            JSONObject item = missing.getJSONObject(index);
            if (!group.contains(item.getString("workId"))) {
                throw new JSONException("Invalid card completeness");
            }
            JSONArray fields = item.getJSONArray("fields");
            if (fields.length() > 12) {
                throw new JSONException("Invalid card completeness");
            }
            for (int field = 0; field < fields.length(); ++field) {
                if (!FIELDS.contains(fields.getString(field))) {
                    throw new JSONException("Invalid card completeness");
                }
            }
        }
        return new JSONObject(response.toString());
    }

    static JSONObject fetch(Context context, String workUrl, String base, String token,
            boolean allowRemangaCard) throws Exception {
        // Both checks run before any request is made, so only a work URL and a base listed by
        // SkazkaAuthClient.trustedBases are ever used.
        if (!SourceLinkData.work(workUrl) || !SkazkaAuthClient.trustedBases(context).contains(base)) {
            throw new IOException("Invalid card quality origin");
        }
        JSONObject response = SkazkaAuthClient.cloudSearchRequest(base + "/api/hub/catalog/quality",
                new JSONObject().put("protocol", 1).put("url", workUrl), token);
        return validate(response, allowRemangaCard);
    }

}
