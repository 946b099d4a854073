/*
 * Stores one login session per host in private shared preferences, with the token encrypted under
 * an AES-GCM key kept in the Android Keystore. Each host has its own keys for ciphertext, IV,
 * account, API origin and a generation counter. Every change bumps the generation, so a caller
 * holding an older Session can detect that it is stale through current or saveForHostIfGeneration.
 * All access goes through one static lock, which orders work across instances, and legacy
 * single-session keys are moved under the canonical host at construction.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SessionStore {
    /**
     * Global fallback generation. clear increments it so that hosts without their own counter also
     * read a new value.
     */
    private static final String EPOCH = "sourceSessionEpochV1";
    /**
     * The keystore key is created under this alias on first use and reused afterwards.
     */
    static final String ALIAS = "zaza-background-session-v1";
    private static final String CANONICAL_HOST = "a.zazaza.me";
    private static final Object LOCK = new Object();
    final SharedPreferences prefs;

    /**
     * Migration runs on every construction but returns early once its marker flag is set.
     */
    SessionStore(Context context) { prefs = context.getSharedPreferences("reader-session", Context.MODE_PRIVATE); migrateLegacy(); }

    /**
     * Returns the existing keystore key, or generates an AES key limited to GCM with no padding.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    /**
     * Read-time snapshot of one host's session. generation records the counter when the session
     * was read, so staleness can be checked later.
     */
    static final class Session {
        final String account;
        final String token;
        final String host;
        final long generation;
        final String apiOrigin;

        Session(String account, String token, String host, long generation, String apiOrigin) {
            this.account = account;
            this.token = token;
            this.host = host;
            this.generation = generation;
            this.apiOrigin = apiOrigin;
        }
    }

    Session get() {
        return get(CANONICAL_HOST);
    }

    /**
     * Returns null for an invalid host, a missing ciphertext or any decryption failure, such as a
     * lost key or a mismatched IV. When no origin is stored, the default origin applies only to
     * the canonical host; other hosts get an empty string.
     */
    Session get(String host) {
        synchronized (LOCK) {
            try {
                String canonical = normalizeHost(host);
                if (canonical.isEmpty()) return null;
                String encoded = prefs.getString(hostKey("cipher", canonical), "");
                if (encoded.isEmpty()) return null;
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Uses a 128-bit tag, and the IV is the one stored next to the ciphertext at save
                // time.
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                        Base64.decode(prefs.getString(hostKey("iv", canonical), ""), Base64.NO_WRAP)));
                return new Session(prefs.getString(hostKey("account", canonical), ""),
                        new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)),
                                StandardCharsets.UTF_8), canonical, generationValue(canonical),
                        prefs.getString(hostKey("apiOrigin", canonical),
                                CANONICAL_HOST.equals(canonical) ? "https://3.grouple.co" : ""));
            } catch (Exception ignored) { return null; }
        }
    }

    long generation() {
        return generation(CANONICAL_HOST);
    }

    long generation(String host) {
        synchronized (LOCK) {
            String canonical = normalizeHost(host);
            return canonical.isEmpty() ? 0 : generationValue(canonical);
        }
    }

    /**
     * Falls back to the global epoch when the host has no counter of its own.
     */
    private long generationValue(String host) {
        return prefs.getLong(hostKey("generation", host), prefs.getLong(EPOCH, 0));
    }

    /**
     * Compare-and-save: writes only if the host's generation still equals expected and returns
     * false otherwise. Holding the lock keeps the check and the write from interleaving with
     * another save or clear. An invalid host throws instead of returning false.
     */
    boolean saveForHostIfGeneration(String host, long expected, String account, String token)
            throws Exception {
        synchronized (LOCK) {
            String canonical = normalizeHost(host);
            if (canonical.isEmpty()) throw new IllegalArgumentException("Некорректный host сессии");
            if (generationValue(canonical) != expected) return false;
            saveForHost(canonical, account, token);
            return true;
        }
    }

    String account() { return account(CANONICAL_HOST); }

    /**
     * Returns an empty string for an invalid host or one with no stored account.
     */
    String account(String host) {
        synchronized (LOCK) {
            String canonical = normalizeHost(host);
            return canonical.isEmpty() ? "" : prefs.getString(hostKey("account", canonical), "");
        }
    }

    void save(String account, String token) throws Exception { saveReadManga(account, token, "https://3.grouple.co"); }

    void saveReadManga(String account, String token, String apiOrigin) throws Exception {
        saveForHost(CANONICAL_HOST, account, token, SourceOtaRules.origin(apiOrigin));
    }

    /**
     * Sessions saved through this path get an empty API origin.
     */
    void saveForHost(String host, String account, String token) throws Exception {
        saveForHost(host, account, token, "");
    }

    /**
     * Accounts must be all digits, except on hosts under the local session suffix, which allow
     * 1..128 characters from letters, digits and _:@.-. Tokens must be 1..16000 characters with no
     * line breaks. The lock is reentrant, so the nested get call is allowed.
     */
    private void saveForHost(String host, String account, String token, String apiOrigin)
            throws Exception {
        synchronized (LOCK) {
            String canonical = normalizeHost(host);
            if (canonical.isEmpty() || !SourceRegistry.safeHost(canonical)) {
                throw new IllegalArgumentException("Некорректный host сессии");
            }
            boolean local = canonical.endsWith(".source-session.skazka.invalid");
            if ((local ? !account.matches("[A-Za-z0-9_:@.-]{1,128}") : !account.matches("[0-9]+"))
                    || token.isEmpty() || token.length() > 16000 ||
                    token.contains("\n") || token.contains("\r")) {
                throw new IllegalArgumentException("Некорректная сессия");
            }
            // An identical session is left untouched, so its generation does not move and pending
            // compare-and-save callers are not invalidated.
            Session current = get(canonical);
            if (current != null && current.account.equals(account) &&
                    current.token.equals(token) && current.apiOrigin.equals(apiOrigin)) return;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher creates a fresh one for each save, which getIV
            // reads back for storage.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // Each real change adds one; for example, a host at 3 is written as 4 together with
            // the new ciphertext.
            long newGeneration = generationValue(canonical) + 1;
            // All keys go in one synchronous commit, and a false result becomes an IOException.
            if (!prefs.edit().putString(hostKey("cipher", canonical), Base64.encodeToString(
                    cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                    .putString(hostKey("apiOrigin", canonical), apiOrigin)
                    .putString(hostKey("iv", canonical), Base64.encodeToString(cipher.getIV(),
                            Base64.NO_WRAP)).putString(hostKey("account", canonical), account)
                    .putLong(hostKey("generation", canonical), newGeneration).commit())
                throw new IOException("Не удалось сохранить сессию");
        }
    }

    /**
     * A snapshot counts as current only while its generation and account still match and a
     * ciphertext still exists. A null snapshot is never current.
     */
    boolean current(Session session) {
        synchronized (LOCK) { return session != null && session.generation ==
                generationValue(session.host) && session.account.equals(account(session.host)) &&
                    prefs.contains(hostKey("cipher", session.host)); }
    }

    /**
     * Removes the session data but writes the generation incremented, so earlier snapshots stop
     * being current and pending compare-and-save writes fail.
     */
    void clearHost(String host) {
        synchronized (LOCK) {
            String canonical = normalizeHost(host);
            if (canonical.isEmpty()) return;
            long generation = generationValue(canonical) + 1;
            prefs.edit().remove(hostKey("cipher", canonical)).remove(hostKey("iv", canonical))
                    .remove(hostKey("account", canonical)).remove(hostKey("apiOrigin", canonical))
                    .putLong(hostKey("generation", canonical), generation).commit();
        }
    }

    /**
     * Wipes everything but sets the migration flag again so migration does not rerun, and bumps
     * the epoch. getAll still sees the uncommitted old values, so each per-host generation is
     * written back incremented instead of falling back to the epoch. Example: a host at 5 becomes
     * 6 and an epoch of 2 becomes 3.
     */
    void clear() {
        synchronized (LOCK) {
            SharedPreferences.Editor editor = prefs.edit().clear().putBoolean("endpointSessionsV2",
                    true).putLong(EPOCH, prefs.getLong(EPOCH, 0) + 1);
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
                if (entry.getKey().startsWith("generation:") && entry.getValue() instanceof Long)
                    editor.putLong(entry.getKey(), (Long) entry.getValue() + 1);
            editor.commit();
        }
    }

    /**
     * Trimming and lower-casing with the root locale make the same host always map to the same
     * keys. Null or anything safeHost rejects becomes an empty string, which callers treat as
     * invalid.
     */
    private static String normalizeHost(String host) {
        String value = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        return SourceRegistry.safeHost(value) ? value : "";
    }

    /**
     * Keys have the form kind:host, and clear relies on the "generation:" prefix.
     */
    private static String hostKey(String kind, String host) {
        return kind + ":" + host;
    }

    /**
     * Copies the unprefixed legacy keys under the canonical host, then deletes them and sets the
     * flag. No API origin is copied, so get falls back to the default origin.
     */
    private void migrateLegacy() {
        synchronized (LOCK) {
            if (prefs.getBoolean("endpointSessionsV2", false)) return;
            SharedPreferences.Editor e = prefs.edit();
            if (prefs.contains("cipher")) e.putString(hostKey("cipher", CANONICAL_HOST),
                    prefs.getString("cipher", "")).putString(hostKey("iv", CANONICAL_HOST),
                    prefs.getString("iv", "")).putString(hostKey("account", CANONICAL_HOST),
                    prefs.getString("account", "")).putLong(hostKey("generation", CANONICAL_HOST),
                    prefs.getLong("generation", 0));
            e.remove("cipher").remove("iv").remove("account").remove("generation")
                    .putBoolean("endpointSessionsV2", true).commit();
        }
    }
}
