/*
 * Returns a per-install identifier as the lowercase hex SHA-256 of a random id made of two
 * concatenated UUIDs, which is created and saved in app preferences on the first call. If hashing
 * throws, the raw id with hyphens removed is returned instead, a value different from the hashed
 * form.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

final class SourceClientIdentity {
    private static final String KEY = "sourceRegistryInstall.v1";
    static String hash(Context c) {
        SharedPreferences p = AppSettings.prefs(c); String id = p.getString(KEY, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID() + UUID.randomUUID().toString();
            // apply() writes asynchronously, but the new id is hashed and returned in this same
            // call.
            p.edit().putString(KEY, id).apply();
        }
        try {
            StringBuilder h = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(id.getBytes(StandardCharsets.UTF_8))) h.append(String.format(Locale.ROOT, "%02x", b));
            return h.toString();
        } catch (Exception ignored) { return id.replace("-", ""); }
    }
    private SourceClientIdentity() {}
}
