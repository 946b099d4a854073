/*
 * Keeps this device's backup Recovery Key. The key is sealed with AES-GCM under an AndroidKeyStore
 * key, with the package name as associated data, and stored as recoveryKeyEnvelope in the
 * "backup-settings" preferences, the one key PackageMigrationArchive leaves out of an export
 * because only this device can open it. The plain key leaves the device only when the user shows
 * or copies it, or through the package migration secrets.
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

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class BackupKeyStore {
    private static final String ENVELOPE = "recoveryKeyEnvelope";
    /**
     * Changing this alias makes a stored envelope unreadable, and get() then reports no key.
     */
    private static final String KEY_ALIAS = "skazka-hub-backup-recovery-v1";
    /**
     * Serialises ensure and save across instances, so two first uses cannot create two keys.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    private final SharedPreferences prefs;

    BackupKeyStore(Context context) {
        this.context = context.getApplicationContext();
        prefs = BackupJob.prefs(this.context);
    }

    /**
     * The stored key in display form, or "" when none is stored or the envelope cannot be opened.
     */
    String get() {
        String envelope = prefs.getString(ENVELOPE, "");
        if (envelope.isEmpty()) return "";
        try {
            String[] parts = envelope.split("\\.", 2);
            if (parts.length != 2) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(parts[0], Base64.URL_SAFE | Base64.NO_WRAP)));
            cipher.updateAAD(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the stored key, creating and storing a new one first when there is none.
     */
    String ensure() throws Exception {
        synchronized (LOCK) {
            String existing = get();
            if (!existing.isEmpty()) return existing;
            String created = BackupCrypto.generateKey();
            save(created);
            return created;
        }
    }

    /**
     * Stores a key after checking its format; an invalid key throws and keeps the current one.
     */
    void save(String recoveryKey) throws Exception {
        String normalized = BackupCrypto.normalize(recoveryKey);
        synchronized (LOCK) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            byte[] sealed = cipher.doFinal(normalized.getBytes(StandardCharsets.UTF_8));
            String envelope = Base64.encodeToString(cipher.getIV(), Base64.URL_SAFE | Base64.NO_WRAP)
                    + "." + Base64.encodeToString(sealed, Base64.URL_SAFE | Base64.NO_WRAP);
            if (!prefs.edit().putString(ENVELOPE, envelope).commit())
                throw new IllegalStateException("Не удалось сохранить Recovery Key");
        }
    }

    /**
     * The stored key's fingerprint, or "" when no key is stored.
     */
    String fingerprint() {
        String key = get();
        return key.isEmpty() ? "" : BackupCrypto.fingerprint(key);
    }

    private static SecretKey key() throws Exception {
        return HubOfflineStore.key(KEY_ALIAS);
    }
}
