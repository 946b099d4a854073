/*
 * Persists verified registry envelopes in private preferences and keeps a two-deep history so an
 * update can be undone. accept enforces a revision that never decreases, rotates the current
 * envelope into history and applies the rows. restore replays the newest stored envelope that
 * still verifies. recordAllEndpointsFailure counts download failures shortly after an update and
 * may call rollback, which reinstates the previous envelope. Envelopes are stored as Base64 of the
 * exact signed bytes and are verified again whenever they are read back.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONArray;

final class SourceRegistryStore {
    private static final String PREFS = "source-registry-trust-v2";
    private static final String CURRENT = "current";
    private static final String HISTORY0 = "history0";
    private static final String HISTORY1 = "history1";
    private static final String HIGH = "highestRevision";
    private static final String APPLIED = "appliedAt";
    private static final String FAILURE_SINCE = "failureSince";
    private static final String FAILURES = "failureCount";
    private static final String ROLLED_FROM = "rolledFrom";
    private static final long ROLLBACK_WINDOW = 2L * 60L * 60L * 1000L;

    private SourceRegistryStore() {
    }

    /**
     * Returns true only when a newer revision was stored. An equal revision must match the stored
     * envelope exactly; it is then re-applied without touching preferences and returns false. With
     * nothing stored the floor is 0, and verify yields only revisions of 1 or more, so the first
     * envelope is always newer.
     */
    static boolean accept(Context context, SourceRegistryTrust.Verified verified) throws IOException {
        SharedPreferences values = prefs(context);
        long current = values.getLong(HIGH, 0L);
        if (verified.revision < current)
            throw new IOException("Отклонён откат Source Registry: "
                    + verified.revision + " < " + current);
        String envelope = Base64.encodeToString(verified.envelope, Base64.NO_WRAP);
        String same = values.getString(CURRENT, "");
        if (verified.revision == current) {
            if (!envelope.equals(same))
                throw new IOException("Конфликт содержимого Source Registry для revision "
                        + verified.revision);
            SourceRegistry.applyTrusted(context, verified.rows, verified.revision,
                    verified.generatedAt, verified.expiresAt);
            return false;
        }
        SharedPreferences.Editor edit = values.edit();
        String history0 = values.getString(HISTORY0, "");
        // History shifts one step: history0 moves to history1 and the outgoing current becomes
        // history0, so the oldest entry is overwritten.
        if (!history0.isEmpty()) edit.putString(HISTORY1, history0);
        if (!same.isEmpty()) edit.putString(HISTORY0, same);
        // commit is synchronous, so the rows are applied only after the new revision is written.
        // The failure counter and rollback marker are reset because they belonged to the previous
        // revision.
        if (!edit.putString(CURRENT, envelope)
                .putLong(HIGH, verified.revision)
                .putLong(APPLIED, System.currentTimeMillis())
                .putInt(FAILURES, 0)
                .remove(FAILURE_SINCE)
                .remove(ROLLED_FROM)
                .commit())
            throw new IOException("Не удалось сохранить Source Registry");
        SourceRegistry.applyTrusted(context, verified.rows, verified.revision,
                verified.generatedAt, verified.expiresAt);
        return true;
    }

    static void restore(Context context) {
        SharedPreferences values = prefs(context);
        // Tries current, then history0, then history1, so an entry that no longer verifies falls
        // back to an older one. If none verifies, an empty list is applied.
        for (String key : new String[]{CURRENT, HISTORY0, HISTORY1}) {
            String encoded = values.getString(key, "");
            if (encoded.isEmpty()) continue;
            try {
                SourceRegistryTrust.Verified verified = SourceRegistryTrust.verify(
                        Base64.decode(encoded, Base64.NO_WRAP));
                SourceRegistry.applyTrusted(context, verified.rows, verified.revision,
                        verified.generatedAt, verified.expiresAt);
                return;
            } catch (Exception ignored) {}
        }
        SourceRegistry.applyTrusted(context, new JSONArray(), 0L, 0L);
    }

    static boolean recordAllEndpointsFailure(Context context) {
        SharedPreferences values = prefs(context);
        long now = System.currentTimeMillis();
        long applied = values.getLong(APPLIED, 0L);
        // Only failures within two hours of applying a new revision count. After a rollback from
        // revision 7, APPLIED is 0 and ROLLED_FROM holds 7, so further failures are ignored until
        // accept stores a higher revision.
        if (applied <= 0L || now - applied > ROLLBACK_WINDOW) return false;
        if (values.getLong(ROLLED_FROM, -1L) == values.getLong(HIGH, 0L)) return false;
        long since = values.getLong(FAILURE_SINCE, 0L);
        int failures = values.getInt(FAILURES, 0);
        // Failures are grouped in ten-minute windows. Failures at minutes 0, 4 and 9 reach three
        // and trigger rollback, while a failure at minute 11 starts a new count at 1.
        if (since == 0L || now - since > 10L * 60L * 1000L) {
            since = now;
            failures = 0;
        }
        failures++;
        values.edit().putLong(FAILURE_SINCE, since).putInt(FAILURES, failures).apply();
        return failures >= 3 && rollback(context);
    }

    static void recordSuccess(Context context) {
        prefs(context).edit().putInt(FAILURES, 0).remove(FAILURE_SINCE).apply();
    }

    static long highestRevision(Context context) {
        return prefs(context).getLong(HIGH, 0L);
    }

    private static boolean rollback(Context context) {
        SharedPreferences values = prefs(context);
        String previous = values.getString(HISTORY0, "");
        if (previous.isEmpty()) return false;
        try {
            SourceRegistryTrust.Verified verified = SourceRegistryTrust.verify(
                    Base64.decode(previous, Base64.NO_WRAP));
            // HIGH keeps the rolled-from revision, so accept still rejects anything older than it.
            long current = values.getLong(HIGH, 0L);
            if (!values.edit().putString(CURRENT, previous)
                    .putLong(ROLLED_FROM, current)
                    .putInt(FAILURES, 0)
                    .remove(FAILURE_SINCE)
                    .putLong(APPLIED, 0L)
                    .commit()) return false;
            SourceRegistry.applyTrusted(context, verified.rows, verified.revision,
                    verified.generatedAt, verified.expiresAt);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
