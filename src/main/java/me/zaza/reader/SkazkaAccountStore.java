/*
 * Keeps the signed-in account in private SharedPreferences, with the session token sealed by
 * AES-GCM under an AndroidKeyStore key and the package name as associated data. A save first
 * validates its input and reuses the stored envelope when that envelope already seals the same
 * token. It then takes LocalState.LOCK and AUTH_LOCK, checks the expected identity, pending state
 * or envelope, and commits; a caller whose expectations are stale gets "" and overwrites nothing.
 * clearSession runs the same checks, advances the owner epoch, and once the locks are released
 * purges the previous owner's caches and notifies SkazkaAccountAccess. A separate group of pending
 * keys holds a sign-in from pending() until saveIfCurrent or clearPending.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Encrypted local Skazka account bound to the selected HTTPS origin. */
final class SkazkaAccountStore {
    /**
     * SkazkaAccountAccess reads this file directly through the literal keys userId, sessionToken,
     * sessionBase and expiresAt, so those key names must stay in step with it.
     */
    static final String PREFS = "grouple-account";
    private static final String KEY_USER = "userId";
    private static final String KEY_NAME = "displayName";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_EMAIL = "email";
    private static final String TOKEN = "sessionToken";
    private static final String KEY_BASE = "sessionBase";
    private static final String KEY_EXPIRES = "expiresAt";
    /** Sign-in flow generation, advanced whenever pending() starts a new flow. */
    private static final String KEY_PENDING_FLOW = "pendingFlowEpoch";
    /** Owner epoch, advanced when the signed-in account or origin changes and on sign-out. */
    static final String READER_OWNER_EPOCH = "readerOwnerEpoch";
    /**
     * Changing this alias makes every stored envelope undecryptable. token() then returns "" and
     * clears the session.
     */
    private static final String KEY_ALIAS = "skazka-hub-grouple-session-v1";

    private final Context context;
    private final SharedPreferences prefs;
    /** Keeps token comparison, sign-in/out, and pending-flow persistence as one CAS region. */
    private static final Object AUTH_LOCK = new Object();

    SkazkaAccountStore(Context context) {
        // The application context is kept so that a store never holds on to an Activity.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only checks that an envelope exists, not that it decrypts.
     */
    boolean isSignedIn() { return !userId().isEmpty() && prefs.contains(TOKEN); }
    String userId() { return prefs.getString(KEY_USER, ""); }
    String displayName() { return prefs.getString(KEY_NAME, ""); }
    String provider() { return prefs.getString(KEY_PROVIDER, ""); }
    String username() { return prefs.getString(KEY_USERNAME, ""); }
    String email() { return prefs.getString(KEY_EMAIL, ""); }
    String sessionBase() { return prefs.getString(KEY_BASE, ""); }
    long expiresAt() { return prefs.getLong(KEY_EXPIRES, 0L); }

    String token() {
        String blob = prefs.getString(TOKEN, "");
        if (blob.isEmpty()) return "";
        try { return unseal(blob); }
        catch (Exception ignored) { CatalogUi.EXEC.execute(() -> clearSession(null, blob)); return ""; }
    }

    private String unseal(String blob) throws Exception {
        // The envelope has the form base64url(iv) "." base64url(ciphertext). The URL-safe alphabet
        // contains no dot, so the first dot is always the separator.
        String[] parts = blob.split("\\.", 2);
        if (parts.length != 2) throw new IllegalStateException("bad token envelope");
        byte[] iv = Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] encrypted = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits long. The associated data must match what was used when sealing,
        // otherwise doFinal throws and token() clears the session.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        cipher.updateAAD(context.getPackageName().getBytes(StandardCharsets.UTF_8));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    void save(String base, String token, long expiresAt, JSONObject user) throws Exception {
        // This path has no expectations, so it always writes unless validation or the commit
        // fails.
        saveSession(base, token, expiresAt, user, null, null, null);
    }

    /** Saves only if the identity and the pending sign-in state are still the expected ones. */
    String saveIfCurrent(String base, String token, long expiresAt, JSONObject user, String expectedIdentity,
            String expectedPendingState) throws Exception {
        return saveSession(base, token, expiresAt, user, expectedIdentity, expectedPendingState, null);
    }

    /** The sealed credential exactly as stored. */
    String credentialBinding() { return prefs.getString(TOKEN, ""); }

    /** Whether a failed commit() still left the same sealed credential in place, with no pending flow,
     *  for an unchanged identity. */
    boolean failedSaveStillCurrent(SessionSaveException failure) {
        if (!failure.identity.equals(ReaderStateWrites.identity(context))) return false;
        // A single getAll snapshot, so the envelope and the pending state are read from the same
        // moment.
        Map<String, ?> values = prefs.getAll();
        return failure.credentialBinding.equals(values.get(TOKEN))
                && !values.containsKey(KEY_PENDING_STATE)
                && failure.identity.equals(ReaderStateWrites.identity(context));
    }

    /** Saves only if the identity and the stored sealed credential are still the expected ones. */
    String saveIfCurrentSession(String base, String token, long expiresAt, JSONObject user, String expectedIdentity,
            String expectedSessionToken) throws Exception {
        return saveSession(base, token, expiresAt, user, expectedIdentity, null, expectedSessionToken);
    }

    private String saveSession(String base, String token, long expiresAt, JSONObject user, String expectedIdentity,
            String expectedPendingState, String expectedSessionToken) throws Exception {
        if (base == null || !base.startsWith("https://") || token == null || token.length() < 20
                || user == null || user.optString("id").isEmpty()) {
            throw new IllegalArgumentException("Некорректная сессия Skazka");
        }
        // Keep the existing envelope when it already seals the same token.
        String old; synchronized (LocalState.LOCK) { old = prefs.getString(TOKEN, ""); }
        boolean retainedCredential = false;
        if (!old.isEmpty()) {
            // Reusing the envelope keeps it byte-identical, so a value read earlier through
            // credentialBinding still matches. isEqual compares without stopping early.
            try { retainedCredential = MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                    unseal(old).getBytes(StandardCharsets.UTF_8)); }
            catch (Exception ignored) { /* corrupt local envelope: replace it below */ }
        }
        String blob = old;
        if (!retainedCredential) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied because the key requires randomized encryption. The key store
            // picks the IV, and getIV reads it back into the envelope.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            blob = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE | Base64.NO_WRAP) + "." +
                    Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        String oldUser, oldBase, resultIdentity; boolean epochChanged, userChanged, ownerChanged;
        // The lock order is always LocalState.LOCK then AUTH_LOCK, the same as in clearSession.
        // pending and clearPending take only AUTH_LOCK.
        synchronized (LocalState.LOCK) {
            synchronized (AUTH_LOCK) {
                // Atomically reject both a replaced account/device profile and a replaced sign-in flow.
                if (expectedIdentity != null && (!expectedIdentity.equals(ReaderStateWrites.identity(context))
                        || expectedPendingState != null && !expectedPendingState.equals(pendingState()))) {
                    return "";
                }
                // Used by saveIfCurrentSession: once another sign-in has replaced the envelope,
                // this save is refused.
                if (expectedSessionToken != null && !expectedSessionToken.equals(prefs.getString(TOKEN, ""))) {
                    return "";
                }
                oldUser = userId(); oldBase = sessionBase();
                String nextUser = clip(user.optString("id"), 128);
                // For example, the same user on a new base advances the epoch by 1, while the same
                // user and base with a new token adds 0.
                epochChanged = !oldUser.equals(nextUser) || !oldBase.equals(base);
                SharedPreferences.Editor editor = prefs
                        .edit()
                        .putString(TOKEN, blob)
                        .putString(KEY_BASE, base)
                        .putLong(KEY_EXPIRES, expiresAt)
                        .putString(KEY_USER, nextUser)
                        // Only a changed account or origin advances the owner epoch.
                        .putLong(READER_OWNER_EPOCH, prefs.getLong(READER_OWNER_EPOCH, 0L) + (epochChanged ? 1L : 0L))
                        .putString(KEY_NAME, clip(user.optString("displayName"), 160))
                        .putString(KEY_PROVIDER, clip(user.optString("provider"), 32))
                        .putString(KEY_USERNAME, clip(user.optString("username"), 128))
                        .putString(KEY_EMAIL, clip(user.optString("email"), 320));
                // Only a save that completes a pending flow, via saveIfCurrent, removes the
                // pending keys.
                if (expectedPendingState != null) {
                    editor.remove(KEY_PENDING_BASE).remove(KEY_PENDING_STATE).remove(KEY_PENDING_VERIFIER)
                          .remove(KEY_PENDING_PROVIDER).remove(KEY_PENDING_AT);
                }
                // commit is synchronous so a failure can be detected. The exception carries the
                // identity and envelope that failedSaveStillCurrent compares later.
                if (!editor.commit()) throw new SessionSaveException(ReaderStateWrites.identity(context), blob);
                userChanged = !oldUser.equals(userId());
                // Both values compare against the freshly written fields. userChanged ignores the
                // base, while ownerChanged also counts a change of origin.
                ownerChanged = !oldUser.equals(userId()) || !oldBase.equals(sessionBase());
                resultIdentity = ReaderStateWrites.identity(context);
            }
        }
        // These follow-ups run after both locks are released.
        if (userChanged) {
            HubStartupCache.invalidate(context); HubChapterAlerts.initialize(context);
            HubChapterAlerts.clear(context);
        }
        SkazkaAccountAccess.changed();
        // Drop the previous owner's private data once the new credential is committed.
        if (!oldUser.isEmpty()) {
            if (ownerChanged) HubOfflineStore.clearPrivateCache(context, oldBase + '\n' + oldUser);
            if (ownerChanged) HubCatalogContributions.forgetAccount(context, oldUser);
        }
        HubAppearanceSync.kick(context);
        return resultIdentity;
    }

    static final class SessionSaveException extends IllegalStateException {
        /**
         * identity is read right after the failed commit, and credentialBinding is the envelope
         * that was being written.
         */
        final String identity, credentialBinding;
        SessionSaveException(String i, String c) {
            super("Не удалось сохранить сессию Skazka"); identity = i; credentialBinding = c;
        }
    }

    /**
     * Clears without any expectation, so it always succeeds.
     */
    void clear() { clearIfCurrent(null); }

    /** Clears account state unless the identity has changed since the caller read it. */
    boolean clearIfCurrent(String expectedIdentity) { return clearSession(expectedIdentity, null); }

    /** Withdraws a retained credential only if that exact value is still current. */
    private boolean clearSession(String expectedIdentity, String expectedSessionToken) {
        String oldUser, oldBase;
        synchronized (LocalState.LOCK) {
            synchronized (AUTH_LOCK) {
                if (expectedIdentity != null && !expectedIdentity.equals(ReaderStateWrites.identity(context))) return false;
                // Used by token(): the clear applies only while the envelope that failed to unseal
                // is still the one stored.
                if (expectedSessionToken != null && !expectedSessionToken.equals(prefs.getString(TOKEN, ""))) return false;
                oldUser = userId(); oldBase = sessionBase();
                // Any pending sign-in flow is dropped together with the session.
                prefs.edit()
                        // Advance the owner epoch together with signing out.
                        .putLong(READER_OWNER_EPOCH, prefs.getLong(READER_OWNER_EPOCH, 0L) + 1L)
                        .remove(TOKEN).remove(KEY_BASE).remove(KEY_EXPIRES).remove(KEY_USER)
                        .remove(KEY_NAME).remove(KEY_PROVIDER).remove(KEY_USERNAME).remove(KEY_EMAIL)
                        .remove(KEY_PENDING_BASE).remove(KEY_PENDING_STATE) .remove(KEY_PENDING_VERIFIER)
                        .remove(KEY_PENDING_PROVIDER).remove(KEY_PENDING_AT).apply();
            }
        }
        // Runs on every successful clear, even when no account was stored.
        HubStartupCache.invalidate(context); HubChapterAlerts.initialize(context);
        HubChapterAlerts.clear(context);
        if (!oldUser.isEmpty()) HubOfflineStore.clearPrivateCache(context, oldBase + '\n' + oldUser);
        HubCatalogContributions.forgetAccount(context, oldUser);
        // Marks the previous user in SkazkaCloudSync preferences with needsSeed.<userId> set to
        // true.
        if (!oldUser.isEmpty()) SkazkaCloudSync.prefs(context).edit()
                .putBoolean("needsSeed." + oldUser, true).apply();
        SkazkaAccountAccess.changed();
        return true;
    }

    // Pending sign-in flow, kept between starting sign-in and completing it.
    private static final String KEY_PENDING_BASE = "pendingBase";
    private static final String KEY_PENDING_STATE = "pendingState";
    private static final String KEY_PENDING_VERIFIER = "pendingVerifier";
    private static final String KEY_PENDING_PROVIDER = "pendingProvider";
    private static final String KEY_PENDING_AT = "pendingAt";

    /**
     * Each call advances the flow generation, for example from 3 to 4, and overwrites any earlier
     * pending flow.
     */
    void pending(String base, String state, String verifier, String provider) {
        synchronized (AUTH_LOCK) {
            prefs.edit()
                    .putLong(KEY_PENDING_FLOW, prefs.getLong(KEY_PENDING_FLOW, 0L) + 1L)
                    .putString(KEY_PENDING_BASE, base)
                    .putString(KEY_PENDING_STATE, state)
                    .putString(KEY_PENDING_VERIFIER, verifier)
                    .putString(KEY_PENDING_PROVIDER, provider)
                    .putLong(KEY_PENDING_AT, System.currentTimeMillis())
                    .apply();
        }
    }

    String pendingBase() { return prefs.getString(KEY_PENDING_BASE, ""); }
    long pendingEpoch() { return prefs.getLong(KEY_PENDING_FLOW, 0L); }
    /** Read the flow generation from a caller's single preference snapshot. */
    static long pendingEpoch(Map<String, ?> values) {
        // A missing or non-Long entry counts as generation 0.
        Object value = values.get(KEY_PENDING_FLOW); return value instanceof Long epoch ? epoch : 0L;
    }
    String pendingState() { return prefs.getString(KEY_PENDING_STATE, ""); }
    String pendingVerifier() { return prefs.getString(KEY_PENDING_VERIFIER, ""); }
    String pendingProvider() { return prefs.getString(KEY_PENDING_PROVIDER, ""); }
    long pendingAt() { return prefs.getLong(KEY_PENDING_AT, 0L); }

    void clearPending() {
        synchronized (AUTH_LOCK) {
            prefs.edit()
                    .remove(KEY_PENDING_BASE)
                    .remove(KEY_PENDING_STATE)
                    .remove(KEY_PENDING_VERIFIER)
                    .remove(KEY_PENDING_PROVIDER)
                    .remove(KEY_PENDING_AT)
                    .apply();
        }
    }

    /** Clears the pending flow only if the identity and the pending state still match. */
    boolean clearPendingIfCurrent(String expectedIdentity, String expectedPendingState) {
        synchronized (AUTH_LOCK) {
            if (!expectedIdentity.equals(ReaderStateWrites.identity(context))
                    || !expectedPendingState.equals(pendingState())) return false;
            // clearPending takes AUTH_LOCK again, which works because Java monitors are reentrant.
            clearPending(); return true;
        }
    }

    private SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with null parameters, before any lookup.
        keys.load(null);
        Key existing = keys.getKey(KEY_ALIAS, null);
        // The key is created lazily on first use and found by alias on later calls.
        if (existing instanceof SecretKey secret) return secret;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }

    private static String clip(String value, int limit) {
        if (value == null) return "";
        // Newlines become spaces so stored values stay on one line. Trimming happens before
        // cutting, so a 200-character name keeps its first 160 UTF-16 units.
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= limit ? clean : clean.substring(0, limit);
    }
}
