/*
 * Keeps a per-package record in private SharedPreferences so that each verified package is
 * processed at most once. begin claims a package with a time-limited lease, complete marks it
 * done, and abandon drops an unfinished claim so a later begin can retry. Every record carries the
 * package's kind, signer id and payload hash. A stored record whose identity differs from the
 * package being handled raises an error instead of being overwritten. All three calls serialize on
 * one static lock and write with commit, so when a call returns its state has been written.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

final class SkazkaPackageLedger {
    private static final String PREFS = "grouple-package-ledger";
    private static final String KEY_PREFIX = "package:";
    /**
     * The lease lasts 15 minutes, which is 900,000 ms. A claim started at 1,000,000 blocks begin
     * until now reaches 1,900,000.
     */
    private static final long LEASE_MS = 15L * 60L * 1000L;
    /**
     * Once more than 10,000 package records exist, each call to complete removes one finished
     * record.
     */
    private static final int SOFT_LIMIT = 10_000;
    private static final Object LOCK = new Object();

    private SkazkaPackageLedger() {}

    /**
     * Returns true only when the caller now owns the package. It returns false for a done record,
     * or for a processing record still inside its lease. An empty, missing or unparseable record
     * is treated as new.
     */
    static boolean begin(Context context, SkazkaPackage.Verified verified) throws Exception {
        synchronized (LOCK) {
            String id = verified.packageId();
            validate(id);
            SharedPreferences prefs = prefs(context);
            String key = KEY_PREFIX + id;
            JSONObject info = parse(prefs.getString(key, ""));
            String state = info.optString("state");
            if (!state.isEmpty()) ensureSamePackage(info, verified);
            if ("done".equals(state)) return false;
            long now = System.currentTimeMillis();
            long started = info.optLong("started_at", 0L);
            // Another run still holds the lease on this package.
            if ("processing".equals(state) && now - started < LEASE_MS) return false;
            // A new or expired claim is rewritten from scratch, which replaces the older
            // started_at.
            JSONObject next = identity(verified)
                    .put("state", "processing")
                    .put("started_at", now);
            if (!prefs.edit().putString(key, next.toString()).commit())
                throw new IOException("Не удалось зафиксировать обработку пакета");
            return true;
        }
    }

    static void complete(Context context, SkazkaPackage.Verified verified) throws Exception {
        synchronized (LOCK) {
            String id = verified.packageId();
            validate(id);
            SharedPreferences prefs = prefs(context);
            JSONObject current = parse(prefs.getString(KEY_PREFIX + id, ""));
            // complete does not require a prior begin; with no stored record it writes done
            // directly.
            if (!current.optString("state").isEmpty()) ensureSamePackage(current, verified);
            JSONObject done = identity(verified)
                    .put("state", "done")
                    .put("completed_at", System.currentTimeMillis());
            if (!prefs.edit().putString(KEY_PREFIX + id, done.toString()).commit())
                throw new IOException("Не удалось отметить пакет обработанным");
            prune(prefs);
        }
    }

    static void abandon(Context context, String packageId) throws Exception {
        synchronized (LOCK) {
            validate(packageId);
            SharedPreferences prefs = prefs(context);
            String key = KEY_PREFIX + packageId;
            JSONObject current = parse(prefs.getString(key, ""));
            // Only a processing record is removed. A done record, or no record at all, leaves the
            // store unchanged and the call still succeeds.
            if ("processing".equals(current.optString("state"))
                    && !prefs.edit().remove(key).commit())
                throw new IOException("Не удалось освободить пакет для повтора");
        }
    }

    private static JSONObject identity(SkazkaPackage.Verified verified) throws Exception {
        return new JSONObject()
                .put("kind", verified.kind())
                .put("signer_id", verified.signerId())
                .put("payload_sha256", verified.manifest.getString("payload_sha256"));
    }

    private static void ensureSamePackage(JSONObject current, SkazkaPackage.Verified verified) throws Exception {
        // Fields are read with optString, so a record missing any identity field reads as empty
        // and fails the comparison.
        if (!current.optString("kind").equals(verified.kind())
                || !current.optString("signer_id").equals(verified.signerId())
                || !current.optString("payload_sha256").equals(verified.manifest.getString("payload_sha256")))
            throw new IOException("Коллизия package_id: один ID используется для разных пакетов");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject parse(String value) {
        if (value == null || value.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(value);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static void validate(String id) throws Exception {
        // Any exception from SkazkaPackage.fileName stops the ledger call before preferences are
        // read; its return value is not used.
        SkazkaPackage.fileName(id);
    }

    // Over the soft limit, drops the oldest completed record.
    private static void prune(SharedPreferences prefs) {
        Map<String, ?> all = prefs.getAll();
        int records = 0;
        for (String key : all.keySet()) if (key.startsWith(KEY_PREFIX)) records++;
        if (records <= SOFT_LIMIT) return;
        String oldestKey = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (!entry.getKey().startsWith(KEY_PREFIX) || !(entry.getValue() instanceof String)) continue;
            JSONObject info = parse((String) entry.getValue());
            if (!"done".equals(info.optString("state"))) continue;
            // A done record without completed_at defaults to Long.MAX_VALUE, so it is never
            // picked.
            long time = info.optLong("completed_at", Long.MAX_VALUE);
            if (time < oldestTime) {
                oldestTime = time;
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) prefs.edit().remove(oldestKey).apply();
    }
}
