/*
 * Builds and checks the pieces of an OAuth authorization-code flow with PKCE for the source
 * account. validate accepts a stored client config only in its exact four-key shape, and authorize
 * combines it with a random state and verifier into the consent URL. code later checks the app
 * callback against the pending request saved when that URL was built. tokenData turns the token
 * response into the session record. random supplies the state and verifier, and challenge derives
 * the S256 code challenge from the verifier.
 */
package me.zaza.reader;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class MangaLibOAuthConfig {
    static final String AUTHORIZE = "https://auth.lib.social/auth/oauth/authorize";
    static final String CALLBACK = "skazkahub://source-auth/mangalib";

    /**
     * Null means no config and yields an empty object. Otherwise exactly clientId, redirectUri,
     * scope and registrationVerified must be present, so any extra key fails, and a copy of the
     * input is returned.
     */
    static JSONObject validate(JSONObject value) throws Exception {
        if (value == null) return new JSONObject();
        String clientId = value.getString("clientId");
        String redirect = value.getString("redirectUri");
        String scope = value.getString("scope");
        // clientId must be a positive integer of at most 12 digits with no leading zero, and not
        // "1". scope allows letters, digits, '_', ':', '.', '-' and spaces.
        if (!clientId.matches("[1-9][0-9]{0,11}") || "1".equals(clientId) ||
                !CALLBACK.equals(redirect) ||
                !scope.matches("[a-zA-Z0-9_:. -]{0,512}") || value.length() != 4 ||
                !(value.get("registrationVerified") instanceof Boolean)) {
            throw new IOException("invalid_mangalib_oauth_config");
        }
        return new JSONObject(value.toString());
    }

    static JSONObject tokenData(JSONObject response, String owner, JSONObject config,
                                String previousRefresh, long createdAt) throws Exception {
        JSONObject data = response.optJSONObject("data");
        // Accepts the token fields either wrapped in data or at the top level.
        JSONObject token = data == null ? response : data;
        String access = token.getString("access_token");
        // When refresh_token is absent the previous one is kept. If there is no previous one
        // either, refresh is null and the check below fails.
        String refresh = token.has("refresh_token") ? token.getString("refresh_token") : previousRefresh;
        long expiresIn = token.getLong("expires_in");
        // expires_in is in seconds and is limited to one year.
        if (access.length() < 20 || access.length() > 16_000 || access.contains("\n") ||
                access.contains("\r") || refresh == null || refresh.length() > 16_000 ||
                refresh.contains("\n") || refresh.contains("\r") ||
                (token.has("refresh_token") && refresh.isEmpty()) || expiresIn < 1 ||
                expiresIn > 365L * 24 * 60 * 60 ||
                !"Bearer".equalsIgnoreCase(token.getString("token_type"))) {
            throw new IOException("invalid_source_session");
        }
        // expiresAt is in milliseconds: createdAt 1000 with expires_in 3600 gives 3601000.
        return new JSONObject().put("owner", owner).put("clientId", config.getString("clientId"))
                .put("scope", config.getString("scope")).put("access", access).put("refresh", refresh)
                .put("expiresAt", createdAt + expiresIn * 1000L);
    }

    static boolean configured(JSONObject value) {
        return value != null && value.optBoolean("registrationVerified") &&
                !value.optString("clientId").isEmpty();
    }

    /**
     * Unpadded base64url of the given byte count, so 32 bytes give 43 characters, the minimum that
     * challenge and authorize accept.
     */
    static String random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    /**
     * Only verifiers of 43 to 128 URL-safe characters are hashed. The result is the unpadded
     * base64url SHA-256 of their ASCII bytes, which is always 43 characters.
     */
    static String challenge(String verifier) throws Exception {
        if (verifier == null || !verifier.matches("[A-Za-z0-9_-]{43,128}")) {
            throw new IOException("invalid_pkce_verifier");
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static String authorize(JSONObject config, String state, String verifier) throws Exception {
        // Called only for its exceptions; the returned copy is not used.
        validate(config);
        if (!configured(config) || state == null || !state.matches("[A-Za-z0-9_-]{43,128}")) {
            throw new IOException("mangalib_client_not_registered");
        }
        return AUTHORIZE + "?response_type=code&client_id=" + encode(config.getString("clientId")) +
                "&redirect_uri=" + encode(CALLBACK) +
                "&scope=" + encode(config.getString("scope")) + "&state=" + encode(state) +
                "&code_challenge=" + encode(challenge(verifier)) +
                "&code_challenge_method=S256&prompt=consent";
    }

    static String code(String callback, JSONObject pending, JSONObject config, String owner,
                       long now) throws Exception {
        // The callback must be exactly the app scheme, host and path, with no user info, port or
        // fragment.
        URI uri = URI.create(callback);
        if (!"skazkahub".equals(uri.getScheme()) || !"source-auth".equals(uri.getHost()) ||
                !"/mangalib".equals(uri.getPath()) || uri.getRawUserInfo() != null ||
                uri.getPort() != -1 || uri.getRawFragment() != null) {
            throw new IOException("invalid_source_callback");
        }
        Map<String, String> values = new HashMap<>();
        // Each query key may appear only once, so a repeated state or code fails instead of one
        // value silently replacing the other. A part without '=' gets an empty value.
        if (uri.getRawQuery() != null) for (String part : uri.getRawQuery().split("&")) {
            String[] pair = part.split("=", 2);
            String key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8);
            String item = pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
            if (values.put(key, item) != null) throw new IOException("duplicate_source_callback");
        }
        // The pending request must be no older than 15 minutes, not from the future, for the same
        // owner and clientId, and its state must match. MessageDigest.isEqual compares without
        // stopping at the first differing byte, and an empty stored state fails even when the
        // callback also sent none.
        long age = now - pending.optLong("createdAt");
        String received = values.getOrDefault("state", "");
        if (age < 0 || age > 15 * 60 * 1000L || !owner.equals(pending.optString("owner")) ||
                !configured(config) || !config.optString("clientId").equals(pending.optString("clientId")) ||
                !MessageDigest.isEqual(pending.optString("state").getBytes(StandardCharsets.UTF_8),
                received.getBytes(StandardCharsets.UTF_8)) || pending.optString("state").isEmpty()) {
            throw new IOException("stale_source_callback");
        }
        String code = values.getOrDefault("code", "");
        // An error parameter, a missing code, a code over 4096 chars or any control character is
        // treated as a cancelled sign-in.
        if (values.containsKey("error") || code.isEmpty() || code.length() > 4096 ||
                code.chars().anyMatch(Character::isISOControl)) {
            throw new IOException("source_authorization_cancelled");
        }
        // Rechecks the stored verifier's format, so a code is returned only when the token
        // exchange can use that verifier.
        challenge(pending.optString("verifier"));
        return code;
    }

    private MangaLibOAuthConfig() {}
}
