/*
 * Persists the verified runtime-pack envelope and the fetch bookkeeping. The exact signed bytes
 * are kept in an AtomicRuntimeStore under the no-backup directory and are verified again by
 * RuntimePackTrust whenever they are read, so a changed file is never used. install refuses to go
 * back to an older revision. The "runtime-pack" preferences hold the active revision and signer
 * and the outcome of the last fetch, which RuntimePackManager and the diagnostics read.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import com.talnotia.skazka.runtime.AtomicRuntimeStore;

import java.io.File;
import java.io.IOException;

final class RuntimePackStore {
    private RuntimePackStore() {}

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("runtime-pack", Context.MODE_PRIVATE);
    }

    /**
     * Throws when no stored envelope verifies for this app version, so callers fall back to their
     * fixed routes.
     */
    static RuntimePack load(Context context) throws IOException {
        try {
            long version = InstalledVersion.code(context);
            AtomicRuntimeStore.Snapshot stored = store(context).load(null,
                    bytes -> RuntimePackTrust.verifyRemote(bytes, version).pack.revision);
            if (stored == null) throw new IOException("Runtime Pack ещё не получен");
            return RuntimePackTrust.verifyRemote(stored.bytes(), version).pack;
        } catch (IOException e) {
            throw e;
        } catch (Exception cause) {
            throw new IOException("Не удалось прочитать Runtime Pack", cause);
        }
    }

    /**
     * Returns true when the envelope became the stored one. An envelope older than the stored
     * revision, or the same bytes again, leave everything as it is and return false.
     */
    static boolean install(Context context, RuntimePackTrust.Verified verified) throws IOException {
        try {
            long version = InstalledVersion.code(context);
            boolean changed = store(context).install(null, verified.envelope,
                    bytes -> RuntimePackTrust.verifyRemote(bytes, version).pack.revision);
            if (changed && !prefs(context).edit()
                    .putInt("activeRevision", verified.pack.revision)
                    .putString("activeSigner", verified.keyId)
                    .putLong("installedAt", System.currentTimeMillis()).commit())
                throw new IOException("Не удалось сохранить Runtime Pack");
            return changed;
        } catch (IOException e) {
            throw e;
        } catch (Exception cause) {
            throw new IOException("Не удалось сохранить Runtime Pack", cause);
        }
    }

    /**
     * Failures stamp lastFetchAt too, so a failing endpoint is not asked again before the
     * foreground interval has passed.
     */
    static void recordFetch(Context context, boolean success, String provider, String message) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs(context).edit()
                .putLong("lastFetchAt", now)
                .putString("lastProvider", provider == null ? "" : provider)
                .putString("error", success || message == null ? "" : message);
        if (success) editor.putLong("lastSuccessAt", now);
        editor.apply();
    }

    private static AtomicRuntimeStore store(Context context) {
        return new AtomicRuntimeStore(new File(context.getNoBackupFilesDir(), "runtime-pack").toPath(),
                RuntimePackTrust.MAX_ENVELOPE_BYTES);
    }
}
