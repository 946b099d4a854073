/*
 * Keeps offline JSON documents per owner: one document per store name, held in an AtomicFile under
 * no-backup storage in a folder named by a hash of the owner, so a raw user id never appears in a
 * path. An owner is the signed-in session base and user id joined by a newline ("" when signed
 * out); callers also use fixed owners such as "public" or an installation namespace. read and
 * write handle a whole document. get, put and remove treat a document as a bucket of entries
 * {"at", "value"} keyed by the caller, where put keeps at most a given number of the newest
 * entries and get returns a copy of the value stamped with offlineSavedAt. Every file access holds
 * the static LOCK, which callers also take around their own read-modify-write sequences.
 * clearPrivateCache drops everything kept for one owner.
 */
package me.zaza.reader;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

final class HubOfflineStore {
    /**
     * Shared by every owner and store, and by HubRewardJournal; Java monitors are reentrant, so
     * callers that already hold it can call every method here.
     */
    static final Object LOCK = new Object();
    /**
     * AndroidKeyStore alias of the AES key that HubRewardJournal seals its files with.
     */
    private static final String KEY_ALIAS = "skazka-hub-offline-v1";

    private HubOfflineStore() {}

    /**
     * The session base and user id joined by a newline, or "" when no account is signed in. The
     * same form is what SkazkaAccountStore hands to clearPrivateCache for a previous owner.
     */
    static String owner(Context context) {
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        return account.isSignedIn() ? account.sessionBase() + "\n" + account.userId() : "";
    }

    /**
     * Changes whenever the signed-in user, origin or owner epoch changes, so a screen can tell
     * that data fetched for one viewer must not be shown or saved for another.
     */
    static String viewIdentity(Context context) {
        return ReaderStateWrites.identity(context);
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, 64 characters.
     */
    static String hash(String value) {
        return HubAppearanceStore.hash(value);
    }

    /**
     * A cache key for one query: each part is length-prefixed before hashing, so ("ab", "c") and
     * ("a", "bc") give different keys.
     */
    static String queryKey(String query, String mode, String scope, String language, String owner) {
        StringBuilder joined = new StringBuilder();
        for (String part : new String[]{query, mode, scope, language, owner}) {
            String value = part == null ? "" : part;
            joined.append(value.length()).append(':').append(value).append('\n');
        }
        return hash(joined.toString());
    }

    static File directory(Context context, String owner) {
        return new File(context.getNoBackupFilesDir(), "hub-offline-v1/" + hash(owner));
    }

    static AtomicFile file(Context context, String owner, String store) {
        return new AtomicFile(new File(directory(context, owner), hash(store) + ".json"));
    }

    /**
     * The whole document, or an empty object when nothing is stored yet.
     */
    static JSONObject read(Context context, String owner, String store) throws Exception {
        synchronized (LOCK) {
            AtomicFile file = file(context, owner, store);
            // AtomicFile.readFully recovers from a ".bak" left by an interrupted write.
            if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) {
                return new JSONObject();
            }
            return new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Replaces the whole document in one atomic step.
     */
    static void write(Context context, String owner, String store, JSONObject value) throws Exception {
        synchronized (LOCK) {
            File directory = directory(context, owner);
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("offline_storage");
            AtomicFile file = file(context, owner, store);
            FileOutputStream output = file.startWrite();
            try {
                output.write(value.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
            } catch (Exception error) {
                file.failWrite(output);
                throw error;
            }
        }
    }

    /**
     * A copy of the entry's value with offlineSavedAt set to the time it was put, or null when the
     * entry is missing or the document cannot be read.
     */
    static JSONObject get(Context context, String owner, String store, String key) {
        synchronized (LOCK) {
            try {
                JSONObject entry = read(context, owner, store).optJSONObject(key);
                JSONObject value = entry == null ? null : entry.optJSONObject("value");
                if (value == null) return null;
                return new JSONObject(value.toString()).put("offlineSavedAt", entry.optLong("at"));
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Stores a copy of value under key and then drops the oldest entries until at most limit
     * remain; with limit 1 only the newest entry is kept.
     */
    static void put(Context context, String owner, String store, String key, JSONObject value,
                    int limit) throws Exception {
        synchronized (LOCK) {
            JSONObject bucket = read(context, owner, store);
            bucket.put(key, new JSONObject().put("at", System.currentTimeMillis())
                    .put("value", new JSONObject(value.toString())));
            List<String> keys = new ArrayList<>();
            for (Iterator<String> names = bucket.keys(); names.hasNext(); ) keys.add(names.next());
            // The entry just written is never the one evicted, even when clocks tie.
            keys.remove(key);
            keys.sort((first, second) -> Long.compare(at(bucket, first), at(bucket, second)));
            for (int index = 0; index < keys.size() && bucket.length() > Math.max(1, limit); index++) {
                bucket.remove(keys.get(index));
            }
            write(context, owner, store, bucket);
        }
    }

    private static long at(JSONObject bucket, String key) {
        JSONObject entry = bucket.optJSONObject(key);
        return entry == null ? 0L : entry.optLong("at");
    }

    static void remove(Context context, String owner, String store, String key) throws Exception {
        synchronized (LOCK) {
            JSONObject bucket = read(context, owner, store);
            if (bucket.remove(key) != null) write(context, owner, store, bucket);
        }
    }

    /**
     * Deletes every document kept for owner. Failures are ignored, because this runs after a
     * sign-out or account switch has already been committed.
     */
    static void clearPrivateCache(Context context, String owner) {
        synchronized (LOCK) {
            File directory = directory(context, owner);
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) file.delete();
            directory.delete();
        }
    }

    /**
     * The AES key kept in AndroidKeyStore under KEY_ALIAS.
     */
    static SecretKey key() throws Exception {
        return key(KEY_ALIAS);
    }

    /**
     * The AES key kept in AndroidKeyStore under alias, created on first use for GCM without
     * padding.
     */
    static SecretKey key(String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        Key existing = keys.getKey(alias, null);
        if (existing instanceof SecretKey secret) return secret;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT
                | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
