/*
 * Finds exactly one cookie with the given name in a raw Cookie header and returns its decoded
 * value when it has a token-like shape. Every failure becomes the same source_sign_in_required
 * IOException.
 */
package me.zaza.reader;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Extracts a single bearer value from a cookie header. */
final class SourceBrowserCredential {
    private SourceBrowserCredential() { }

    static String cookieBearer(String cookie, String name) throws IOException {
        // A header longer than 65536 characters or containing CR or LF is rejected before parsing,
        // and so is a name outside 1 to 128 allowed characters.
        if (cookie == null || cookie.length() > 65536 || cookie.indexOf('\r') >= 0
                || cookie.indexOf('\n') >= 0 || name == null || !name.matches("[A-Za-z0-9_:$.-]{1,128}"))
            throw new IOException("source_sign_in_required");
        String value = null;
        for (String part : cookie.split(";")) {
            int divider = part.indexOf('=');
            if (divider < 0) continue;
            String candidate;
            // Pairs whose name cannot be decoded are skipped. A second pair with the wanted name
            // throws, so a duplicate is never resolved silently.
            try { candidate = decode(part.substring(0, divider).trim()); }
            catch (IllegalArgumentException ignored) { continue; }
            if (!name.equals(candidate)) continue;
            if (value != null) throw new IOException("source_sign_in_required");
            try { value = decode(part.substring(divider + 1).trim()); }
            catch (IllegalArgumentException ignored) { throw new IOException("source_sign_in_required"); }
            // The value must be 1 to 12000 characters with optional trailing = padding. Example:
            // for the name tok, the header a=1; tok=ab%2Bc= yields ab+c=.
            if (value.length() < 1 || value.length() > 12000
                    || !value.matches("[A-Za-z0-9._~+/-]+=*")) throw new IOException("source_sign_in_required");
        }
        if (value == null) throw new IOException("source_sign_in_required");
        return value;
    }
    private static String decode(String value) {
        // A literal cookie '+' is not a form-encoded space, so keep that distinction explicit.
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
