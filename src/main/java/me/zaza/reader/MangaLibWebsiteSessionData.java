/*
 * Checks the package's website-session configuration and the raw result from the session script.
 * capture turns that result into the record stored for the API host: owner, normalized origin,
 * account id, bearer access token and absolute expiry.
 */
package me.zaza.reader;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;

final class MangaLibWebsiteSessionData {
	static final String MODE = "website-session";

	/**
	 * Null gives an empty object. Otherwise the copy must hold exactly the keys mode and
	 * storageKey with the expected values, so any extra key is rejected.
	 */
	static JSONObject validate(JSONObject value) throws Exception {
		if (value == null) return new JSONObject();
		JSONObject result = new JSONObject(value.toString());
		if (result.length() != 2 || !MODE.equals(result.getString("mode"))
				|| !"auth".equals(result.getString("storageKey"))) {
			throw new IOException("invalid_mangalib_website_session_config");
		}
		return result;
	}

	/**
	 * Looser than validate: extra keys are tolerated, and null or missing fields just return
	 * false.
	 */
	static boolean configured(JSONObject value) {
		return value != null && MODE.equals(value.optString("mode"))
				&& "auth".equals(value.optString("storageKey"));
	}

	/**
	 * Keeps only the scheme and the lowercased host, dropping the path, query and any explicit 443
	 * port.
	 */
	static String origin(String url) throws IOException {
		if (!MangaLibUrls.site(url)) throw new IOException("invalid_mangalib_session_origin");
		return "https://" + URI.create(url).getHost().toLowerCase(Locale.ROOT);
	}

	static JSONObject capture(String rawResult, String sessionOrigin, String owner, long now)
			throws Exception {
		// Requires a raw result of at most 18000 characters and state ready. The account must be a
		// positive id of up to 12 digits, and a numeric value is accepted through String.valueOf.
		// The access token must be single-line, 20 to 12000 characters, with a Bearer type.
		if (rawResult == null || rawResult.length() > 18000
				|| owner == null || owner.isEmpty()) {
			throw new IOException("invalid_source_session");
		}
		JSONObject value = new JSONObject(rawResult);
		JSONObject token = value.getJSONObject("token");
		String account = String.valueOf(value.get("account"));
		String access = token.getString("access_token");
		if (!"ready".equals(value.getString("state")) || !account.matches("[1-9][0-9]{0,11}")
				|| access.length() < 20 || access.length() > 12000
				|| access.contains("\n") || access.contains("\r")
				|| !"Bearer".equalsIgnoreCase(token.getString("token_type"))
				|| !(token.get("expires_in") instanceof Number)
				|| !(token.get("timestamp") instanceof Number)) {
			throw new IOException("invalid_source_session");
		}
		// timestamp is in milliseconds and expires_in in seconds. For example, timestamp 1000000
		// with expires_in 3600 gives expiresAt 1000000 + 3600000 = 4600000.
		long lifetime = exact(token.get("expires_in"));
		long timestamp = exact(token.get("timestamp"));
		// A lifetime over one year, a timestamp more than a minute ahead, or an expiry already
		// passed asks for sign-in again rather than reporting corrupt data.
		if (lifetime < 1 || lifetime > 31_536_000 || timestamp < 1
				|| timestamp > now + 60_000 || timestamp + lifetime * 1000 <= now) {
			throw new IOException("source_sign_in_required");
		}
		return new JSONObject().put("mode", MODE).put("owner", owner)
				.put("origin", origin(sessionOrigin)).put("account", account)
				.put("access", access).put("expiresAt", timestamp + lifetime * 1000);
	}

	/**
	 * BigDecimal makes 3600.5 or an out-of-range value fail instead of being truncated, while
	 * 3600.0 still converts to 3600.
	 */
	static long exact(Object value) throws IOException {
		if (!(value instanceof Number)) throw new IOException("invalid_source_session");
		try {
			return new BigDecimal(value.toString()).longValueExact();
		} catch (RuntimeException error) {
			throw new IOException("invalid_source_session");
		}
	}

	/**
	 * Only the mode is checked, and a null auth throws.
	 */
	static boolean website(JSONObject auth) {
		return MODE.equals(auth.optString("mode"));
	}

	private MangaLibWebsiteSessionData() {}
}
