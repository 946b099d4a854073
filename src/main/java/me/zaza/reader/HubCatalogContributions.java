/*
 * Keeps a local SQLite outbox of catalog observations for the signed-in account and delivers them
 * in acknowledged batches to that account's cloud service. observed() turns an observation into a
 * wire payload, skips it when its per-subject fingerprint in the heads table is unchanged, and
 * queues it otherwise. run() drains the outbox through nextBatch() and deletes only the rows the
 * server acknowledged. LOCK guards all database work and retry-preference updates, RUNNING allows
 * one delivery at a time, and the preferences file holds enabled, deliveryError, retryAt,
 * retryUser and ackAt. Disabling, forgetting an account or pausing a source purges the matching
 * queued rows and heads.
 */
package me.zaza.reader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnotia.skazka.source.SourceDescriptor;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor at the end keeps it from being instantiated.
 */
final class HubCatalogContributions {
    static final String PREFS = "hub-catalog-contributions";
    /**
     * Serializes the purges, the check-and-insert in observed(), batch reads and acknowledgement
     * deletes, so a purge cannot interleave with a half-finished queue update.
     */
    private static final Object LOCK = new Object();
    /**
     * True while a run() is delivering. It is claimed with compareAndSet, so a second concurrent
     * run() returns at once, and it is released in run()'s finally. status() reads it to report an
     * active send.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("enabled", false);
    }

    /**
     * The flag is committed before anything else. Disabling then clears error and retry state and
     * empties both tables. A failure to open the database is swallowed, so the flag still changes.
     */
    static void enable(Context context, boolean enabled) {
        synchronized (LOCK) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putBoolean("enabled", enabled).commit();
            if (!enabled) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().remove("deliveryError").remove("retryAt").remove("retryUser").commit();
                try (Store store = new Store(context)) {
                    store.getWritableDatabase().delete("outbox", null, null);
                    store.getWritableDatabase().delete("heads", null, null);
                } catch (Exception ignored) {}
            }
        }
        // Scheduling and cancelling happen outside LOCK, after the state change is already
        // committed.
        if (enabled) HubCatalogContributionJob.schedule(context);
        else HubCatalogContributionJob.cancel(context);
    }

    /**
     * Retry state is cleared only when it belongs to this user. For example, with retryUser "a",
     * forgetting "b" leaves a's pause intact but still deletes b's rows.
     */
    static void forgetAccount(Context context, String userId) {
        synchronized (LOCK) {
            if (userId.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("retryUser", ""))) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().remove("retryAt").remove("retryUser").remove("deliveryError").commit();
            }
            try (Store store = new Store(context)) {
                SQLiteDatabase database = store.getWritableDatabase();
                database.delete("outbox", "user_id=?", new String[] {userId});
                database.delete("heads", "user_id=?", new String[] {userId});
            } catch (Exception ignored) {}
        }
    }

    /**
     * Removing the source's heads as well as its outbox rows means the next observation for that
     * source finds no fingerprint and is queued again.
     */
    static void pauseSource(Context context, String sourceId) {
        synchronized (LOCK) {
            try (Store store = new Store(context)) {
                store.getWritableDatabase().delete("outbox", "source_id=?", new String[] {sourceId});
                store.getWritableDatabase().delete("heads", "source_id=?", new String[] {sourceId});
            } catch (Exception ignored) {}
        }
    }

    /**
     * Yields a descriptor only when the source's package defines exactly one source. Otherwise it
     * returns null: observed() then drops the observation, and nextBatch() passes null to the
     * eligibility check.
     */
    static SourceDescriptor descriptor(String sourceId) {
        SourcePackageDefinition definition = SourcePackageManager.current(sourceId);
        return definition != null && definition.descriptor.sources.size() == 1
                ? definition.descriptor.sources.get(0) : null;
    }

    /**
     * Cheap checks run first without LOCK. Every exception, including JSON errors, a database
     * failure or a duplicate id, is swallowed, so a failed observation never reaches the caller.
     */
    static void observed(Context context, JSONObject observation) {
        if (!enabled(context)) return;
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        String userId = account.userId();
        if (!account.isSignedIn() || userId.isEmpty()) return;
        try {
            SourceCatalog.Provider provider =
                    SourceCatalog.forUrl(observation.optString("url"));
            String sourceId = provider == null ? "" : provider.id();
            if (sourceId.isEmpty()
                    || !SourceConnections.enabled(context, sourceId)) {
                return;
            }
            SourceDescriptor descriptor = descriptor(sourceId);
            if (descriptor == null) return;
            JSONObject wire = HubContributionMetadata.wire(
                    descriptor, observation, System.currentTimeMillis());
            if (wire == null) return;
            // The subject key joins user, source and external work id, so the same work seen under
            // two accounts or two sources keeps separate heads.
            String subject = userId + "|" + sourceId + "|" + wire
                    .getJSONObject("subject").getString("externalWorkId");
            // Only field, language and values of each claim enter the fingerprint. Any other
            // member of a claim therefore does not make an otherwise identical observation look
            // new.
            JSONArray claims = new JSONArray();
            JSONArray incoming = wire.getJSONArray("claims");
            for (int index = 0; index < incoming.length(); index++) {
                JSONObject item = incoming.getJSONObject(index);
                claims.put(new JSONArray()
                        .put(item.getString("field"))
                        .put(item.getString("language"))
                        .put(item.getJSONArray("values")));
            }
            // Source URL, package id, revision and adapter version are part of the fingerprint, so
            // a package update queues the same claims again.
            String fingerprint = claims.toString() + "|"
                    + wire.getString("sourceUrl") + "|" + descriptor.packageId
                    + "|" + descriptor.packageRevision + "|"
                    + descriptor.adapterVersion;
            // Rechecked under LOCK because enable(false) or an account switch may have run since
            // the first check. Without this, a row could be written right after a purge.
            synchronized (LOCK) {
                if (!enabled(context) || !userId.equals(
                        new SkazkaAccountStore(context).userId())) return;
                try (Store store = new Store(context)) {
                    SQLiteDatabase database = store.getWritableDatabase();
                    database.beginTransaction();
                    try {
                        String existing = "";
                        try (Cursor head = database.rawQuery(
                                "SELECT fingerprint FROM heads WHERE subject=?",
                                new String[] {subject})) {
                            if (head.moveToFirst()) {
                                existing = head.getString(0);
                            }
                        }
                        // Queue only when the subject's claims changed since the last queued observation.
                        if (!fingerprint.equals(existing)
                                && DatabaseUtils.queryNumEntries(
                                        database, "outbox") < 128) {
                            // Reached only when the fingerprint differs and the outbox holds fewer
                            // than 128 rows. With a full outbox the head is not updated either, so
                            // the same claims can still be queued once space frees up.
                            ContentValues row = new ContentValues();
                            row.put("observation_id", wire.getString(
                                    "observationId"));
                            row.put("user_id", userId);
                            row.put("source_id", sourceId);
                            row.put("payload", wire.toString());
                            // observation_id is UNIQUE, so a repeated id throws here. The
                            // transaction then ends without success, the head stays unchanged, and
                            // schedule() is skipped.
                            database.insertOrThrow("outbox", null, row);
                            ContentValues current = new ContentValues();
                            current.put("subject", subject);
                            current.put("user_id", userId);
                            current.put("source_id", sourceId);
                            current.put("fingerprint", fingerprint);
                            // REPLACE overwrites the subject's previous fingerprint. Because the
                            // row is deleted and inserted again, it gets a new rowid and counts as
                            // newest for the trim below.
                            database.insertWithOnConflict("heads", null, current,
                                    SQLiteDatabase.CONFLICT_REPLACE);
                            // Once heads exceeds 1024 rows, the 128 lowest rowids are removed, for
                            // example 1025 rows become 897. Evicted subjects lose deduplication
                            // and are queued again on their next observation.
                            if (DatabaseUtils.queryNumEntries(
                                    database, "heads") > 1024) {
                                database.execSQL("DELETE FROM heads WHERE rowid IN "
                                        + "(SELECT rowid FROM heads ORDER BY rowid "
                                        + "LIMIT 128)");
                            }
                        }
                        // Committed even when nothing was queued; the transaction only makes the
                        // read-compare-write step atomic.
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                }
            }
            // Runs for every observation that got this far without an exception, including ones
            // skipped as unchanged or dropped because the outbox was full.
            HubCatalogContributionJob.schedule(context);
        } catch (Exception ignored) {}
    }

    /**
     * Counts rows for all users, not just the signed-in one. If the database cannot be opened it
     * reports 0, which status() shows as an empty queue.
     */
    static int pending(Context context) {
        synchronized (LOCK) {
            try (Store store = new Store(context)) {
                return (int) DatabaseUtils.queryNumEntries(
                        store.getReadableDatabase(), "outbox");
            } catch (Exception failure) {
                return 0;
            }
        }
    }

    /**
     * Reports a pause only when retryUser matches the current account; any other account sees 0,
     * meaning no pause.
     */
    static long retryAt(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new SkazkaAccountStore(context).userId().equals(
                preferences.getString("retryUser", ""))
                ? preferences.getLong("retryAt", 0L) : 0L;
    }

    static boolean failed(Context context) {
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("deliveryError", "").isEmpty();
    }

    /**
     * Returns the first matching state in this order: disabled, signed out, sending, paused until
     * a time, last error, plain pending count, previously acknowledged, idle. The strings are
     * shown to the user as they are.
     */
    static String status(Context context) {
        if (!enabled(context)) return "Участие выключено";
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        if (!account.isSignedIn()) {
            return "Для отправки войдите в аккаунт Skazka";
        }
        int pending = pending(context);
        String error = context.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE).getString("deliveryError", "");
        long retryAt = retryAt(context);
        if (pending > 0 && RUNNING.get()) {
            return "Отправка выполняется · в очереди: " + pending;
        }
        if (pending > 0 && retryAt > System.currentTimeMillis()) {
            // Short date and medium time in the effective app language, converted to the device
            // time zone.
            DateFormat format = DateFormat.getDateTimeInstance(
                    DateFormat.SHORT, DateFormat.MEDIUM,
                    Locale.forLanguageTag(
                            Localization.effectiveLanguage(context)));
            format.setTimeZone(TimeZone.getDefault());
            return "Ожидают отправки: " + pending
                    + "\nПовторная отправка не раньше: "
                    + format.format(new Date(retryAt));
        }
        // "rate" is reached here only after the pause has expired, since an active pause was
        // handled above.
        if (pending > 0 && !error.isEmpty()) {
            return "Ожидают отправки: " + pending + "\n"
                    + ("rate".equals(error)
                    ? "Пауза завершена. Отправка повторится автоматически."
                    : "blocked".equals(error)
                    ? "Часть записей ожидает доступного пакета источника."
                    : "Не удалось отправить. Очередь сохранена, отправка "
                            + "повторится автоматически.");
        }
        if (pending > 0) return "Ожидают отправки: " + pending;
        // ackAt is written only after a fully acknowledged batch, so an empty queue with no ackAt
        // means nothing was ever delivered.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong("ackAt", 0L) > 0
                ? "Очередь отправлена на проверку"
                : "Включено · данные появятся при открытии произведений";
    }

    /**
     * Called before each batch and again under LOCK before deleting rows. Sign-out, a token
     * change, disabling or thread interruption during a request therefore stops the run before it
     * touches the queue.
     */
    static boolean current(Context context, String userId, String token) {
        SkazkaAccountStore account = new SkazkaAccountStore(context);
        return !Thread.currentThread().isInterrupted()
                && enabled(context)
                && account.isSignedIn()
                && userId.equals(account.userId())
                && token.equals(account.token());
    }

    /**
     * Scans at most the 128 oldest rows for this user and keeps up to 8 eligible ones. Rows that
     * are ineligible or unparseable are skipped but stay queued, so 128 blocked rows at the head
     * hide any eligible rows behind them.
     */
    static JSONArray nextBatch(Context context, String userId)
            throws JSONException {
        JSONArray batch = new JSONArray();
        synchronized (LOCK) {
            try (Store store = new Store(context);
                 Cursor cursor = store.getReadableDatabase().rawQuery(
                        "SELECT payload FROM outbox WHERE user_id=? "
                                + "ORDER BY seq LIMIT 128",
                        new String[] {userId})) {
                while (cursor.moveToNext() && batch.length() < 8) {
                    try {
                        JSONObject observation = new JSONObject(
                                cursor.getString(0));
                        String sourceId = observation.getString("sourceId");
                        SourceDescriptor descriptor = descriptor(sourceId);
                        if (SourceConnections.enabled(context, sourceId)
                                && HubContributionQueuePolicy.eligible(
                                descriptor, observation)) {
                            batch.put(observation);
                        }
                    } catch (JSONException ignored) {}
                }
            }
        }
        return batch;
    }

    /**
     * Returns false at once when another run holds RUNNING. A stale account or an untrusted
     * session base returns true without sending anything.
     */
    static boolean run(Context context) {
        if (!RUNNING.compareAndSet(false, true)) return false;
        String userId = "";
        String token = "";
        try {
            SkazkaAccountStore account = new SkazkaAccountStore(context);
            userId = account.userId();
            token = account.token();
            String base = account.sessionBase();
            if (!current(context, userId, token)
                    || !SkazkaAuthClient.trustedBases(context)
                    .contains(base)) return true;
            long retryAt = retryAt(context);
            // An active rate-limit pause for this user returns false without contacting the
            // server.
            if (retryAt > System.currentTimeMillis()) return false;
            // At most 4 batches of up to 8 observations each, so no more than 32 observations per
            // call.
            for (int step = 0; step < 4
                    && current(context, userId, token); step++) {
                JSONArray batch = nextBatch(context, userId);
                Set<String> ids = new HashSet<>();
                for (int index = 0; index < batch.length(); index++) {
                    ids.add(batch.getJSONObject(index)
                            .getString("observationId"));
                }
                // An empty batch while rows remain means every remaining row was skipped. Because
                // pending() counts all users, other accounts' rows also lead to "blocked" here.
                if (batch.length() == 0) {
                    boolean drained = pending(context) == 0;
                    if (!drained)
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit().putString("deliveryError", "blocked").commit();
                    return drained;
                }
                JSONObject response = SkazkaAuthClient.cloudRequest(
                        base + "/api/hub/observations",
                        new JSONObject().put("protocol", 1)
                                .put("contributionEnabled", true)
                                .put("observations", batch),
                        token);
                // A reply without ok true or with any protocol other than 1 is treated as a
                // delivery failure.
                if (!response.optBoolean("ok")
                        || response.optInt("protocol") != 1) {
                    throw new IOException("Observation acknowledgement invalid");
                }
                JSONArray acknowledgements = response.getJSONArray(
                        "acknowledgements");
                Set<String> acknowledged = new HashSet<>();
                // Each acknowledged id must belong to this batch and appear only once. A missing
                // id fails the size check below, so a partial acknowledgement deletes nothing.
                for (int index = 0; index < acknowledgements.length(); index++) {
                    String id = acknowledgements.getJSONObject(index)
                            .getString("observationId");
                    if (!ids.contains(id) || !acknowledged.add(id)) {
                        throw new IOException(
                                "Unexpected observation acknowledgement");
                    }
                }
                if (acknowledged.size() != ids.size()) {
                    throw new IOException(
                            "Incomplete observation acknowledgement");
                }
                synchronized (LOCK) {
                    // If the account changed while the request was in flight, the rows stay queued
                    // and the run ends.
                    if (!current(context, userId, token)) return true;
                    try (Store store = new Store(context)) {
                        SQLiteDatabase database = store.getWritableDatabase();
                        database.beginTransaction();
                        try {
                            Iterator<String> iterator = acknowledged.iterator();
                            while (iterator.hasNext()) {
                                // Also filtered by user_id, so only this user's acknowledged rows
                                // are removed.
                                database.delete("outbox",
                                        "observation_id=? AND user_id=?",
                                        new String[] {iterator.next(), userId});
                            }
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    }
                    // A successful batch clears the error and any pause and records the
                    // acknowledgement time that status() reports.
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putLong("ackAt", System.currentTimeMillis())
                            .remove("deliveryError").remove("retryAt")
                            .remove("retryUser").commit();
                }
            }
            // After the step limit, the result is true only when the outbox is empty for every
            // user.
            return pending(context) == 0;
        } catch (Exception failure) {
            // The error is recorded only if the same account is still current. HTTP 429 stores the
            // server's retryAt together with the user; any other failure stores "send" and clears
            // a pause.
            synchronized (LOCK) {
                if (current(context, userId, token)) {
                    boolean rateLimited = failure instanceof
                            SkazkaAuthClient.CloudHttpException
                            && ((SkazkaAuthClient.CloudHttpException) failure)
                            .status == 429;
                    SharedPreferences.Editor editor = context
                            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putString("deliveryError",
                                    rateLimited ? "rate" : "send");
                    if (rateLimited) {
                        editor.putLong("retryAt",
                                ((SkazkaAuthClient.CloudHttpException)
                                        failure).retryAt)
                                .putString("retryUser", userId);
                    } else {
                        editor.remove("retryAt").remove("retryUser");
                    }
                    editor.commit();
                }
            }
            return false;
        } finally {
            // Always released, so a failed or early-returning run never blocks later runs.
            RUNNING.set(false);
        }
    }

    /**
     * The database lives in the no-backup files directory, so Android's automatic backup does not
     * copy the queue. The schema is at version 1.
     */
    static final class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, new File(context.getNoBackupFilesDir(),
                    "catalog-contribution-outbox.db").getAbsolutePath(),
                    null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // seq AUTOINCREMENT gives the FIFO order that nextBatch() reads. The UNIQUE
            // observation_id makes a second insert of the same observation throw.
            database.execSQL("CREATE TABLE outbox("
                    + "seq INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "observation_id TEXT UNIQUE NOT NULL,"
                    + "user_id TEXT NOT NULL,"
                    + "source_id TEXT NOT NULL,"
                    + "payload TEXT NOT NULL)");
            // One fingerprint per subject. user_id and source_id are stored so that
            // forgetAccount() and pauseSource() can purge by them.
            database.execSQL("CREATE TABLE heads(subject TEXT PRIMARY KEY,"
                    + "user_id TEXT NOT NULL,"
                    + "source_id TEXT NOT NULL,"
                    + "fingerprint TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion,
                              int newVersion) {
            // Any version change makes opening the database fail instead of dropping queued rows.
            // Every caller catches the exception, and a failed open reads as an empty queue.
            throw new IllegalStateException(
                    "Explicit contribution migration required");
        }
    }

    private HubCatalogContributions() {}
}
