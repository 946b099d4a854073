/*
 * Converts every stored work: record through HubWorkModel.enrich, but only after writing a JSONL
 * backup of the related state and checking it against the store line by line. apply holds
 * LocalState.LOCK throughout and takes the snapshot first. It then rewrites works in batches
 * inside one transaction, with cloud-sync application flagged, and writes a version marker in that
 * same transaction. A preference is set last. With the marker present, a later call only writes
 * the preference again, and any failed check throws before the preference is set.
 */
package me.zaza.reader;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/** Migrates stored `work:*` records to the library model after writing and verifying a backup. */
final class HubLibraryMigration {
    /**
     * MARKER is the state key for the completion record; PREF is the preference flag set after it.
     */
    static final String MARKER = "library:model:v1", PREF = "libraryModelV1";
    /**
     * Key prefixes copied into the backup in this order; verifySnapshot rereads them in the same
     * order.
     */
    static final String[] PREFIXES = {
        "work:", "history:", "restored:", "sync:", "queue:", "autoqueue:", "reader-mark:", "reading:"
    };

    static File backupPath(Context context) {
        return new File(context.getFilesDir(), "backups/library-before-model-v1.jsonl");
    }

    static void apply(Context context) throws Exception {
        LocalState state = new LocalState(context);
        synchronized (LocalState.LOCK) {
            // Once the marker exists, only the preference is written, which also covers a stop
            // between the transaction and the preference write.
            if (state.get(MARKER).optInt("version") == 1) {
                if (!AppSettings.prefs(context).edit().putBoolean(PREF, true).commit())
                    throw new IOException("migration_activation");
                return;
            }
            // The backup digest is saved in the marker record, tying the migration to the exact
            // backup it checked.
            String backup = snapshot(context, state);
            Set<String> internal = new HashSet<>();
            int[] count = {0};
            // APPLYING is set for the rewrite, and the earlier value is restored in finally even
            // when the rewrite throws.
            boolean previous = SkazkaCloudSync.APPLYING.get();
            SkazkaCloudSync.APPLYING.set(true);
            try {
                state.transaction(() -> {
                    Map<String, JSONObject> batch = new LinkedHashMap<>();
                    state.forEachStrict("work:", (key, value) -> {
                        JSONObject enriched = HubWorkModel.enrich(value, value);
                        // Each enriched record is checked against its source before batching; a
                        // throw stops the scan.
                        verifyPreserved(value, enriched);
                        // Two works that resolve to the same internalWorkId stop the migration
                        // with migration_duplicate_identity.
                        if (!internal.add(enriched.getString("internalWorkId")))
                            throw new IOException("migration_duplicate_identity");
                        batch.put(key, enriched);
                        count[0]++;
                        // Flushes every 100 records, and the remainder goes out with the marker in
                        // the final batch; a store of 250 works writes 100, then 100, then 50 plus
                        // the marker.
                        if (batch.size() >= 100) {
                            state.batch(batch);
                            batch.clear();
                        }
                    });
                    batch.put(MARKER, new JSONObject().put("version", 1).put("works", count[0])
                        .put("backupSha256", backup).put("completedAt", System.currentTimeMillis()));
                    state.batch(batch);
                });
            } finally {
                SkazkaCloudSync.APPLYING.set(previous);
            }
            if (!AppSettings.prefs(context).edit().putBoolean(PREF, true).commit())
                throw new IOException("migration_activation");
        }
    }

    static String snapshot(Context context, LocalState state) throws Exception {
        File target = backupPath(context);
        // Creates the backups directory under the files directory when needed.
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
            throw new IOException("migration_backup_directory");
        JSONObject settings = new JSONObject();
        Map<String, ?> prefs = AppSettings.prefs(context).getAll();
        // Only the keys that BackupData.settingKeys lists and that are present in the preferences
        // go into the header.
        for (String key : BackupData.settingKeys()) if (prefs.containsKey(key)) settings.put(key, prefs.get(key));
        AtomicFile file = new AtomicFile(target);
        FileOutputStream raw = null;
        long[] bytes = {0};
        int[] count = {0};
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try {
            raw = file.startWrite();
            // The digest sits below the buffer, so it hashes exactly the bytes that reach the
            // file.
            OutputStream out = new BufferedOutputStream(new DigestOutputStream(raw, digest), 64 * 1024);
            line(out, new JSONObject().put("format", "skazka-library-migration").put("version", 1)
                .put("createdAt", System.currentTimeMillis()).put("settings", settings).toString(), bytes);
            // The visit callback cannot throw checked exceptions, so failures are wrapped in
            // LocalState.ScanFailure.
            for (String prefix : PREFIXES) state.store.visit(prefix, (key, value) -> {
                try { line(out, record(key, value), bytes); count[0]++; }
                catch (Exception e) { throw new LocalState.ScanFailure(e); }
            });
            // A download failure is held and rethrown after the loop; since each failure
            // overwrites the slot, the last one is what propagates.
            Exception[] downloadFailure = {null};
            new ContentStore(context).forEachSummary(download -> {
                try {
                    line(out, new JSONObject().put("download", new JSONObject()
                        .put("id", download.optString("id")).put("url", download.optString("url"))
                        .put("work", DownloadQueue.workKey(download))).toString(), bytes);
                } catch (Exception e) { downloadFailure[0] = e; }
            });
            if (downloadFailure[0] != null) throw downloadFailure[0];
            out.flush();
            // finishWrite commits the file; on any earlier error failWrite discards the partial
            // write and the exception propagates.
            file.finishWrite(raw);
        } catch (Exception e) { if (raw != null) file.failWrite(raw); throw e; }
        // The write-time digest must equal the digest of a fresh read of the committed file, and
        // that read also rechecks every record against the store.
        String actual = hex(digest.digest());
        String verified = verifySnapshot(state, file, count[0]);
        if (!actual.equals(verified)) throw new IOException("migration_backup_digest");
        return verified;
    }

    static String record(String key, String value) {
        // value is inserted verbatim, so it must already be JSON text; verification rebuilds the
        // same string and compares it exactly.
        return "{\"key\":" + JSONObject.quote(key) + ",\"value\":" + value + "}";
    }

    static void line(OutputStream out, String text, long[] total) throws Exception {
        byte[] raw = (text + "\n").getBytes(StandardCharsets.UTF_8);
        total[0] += raw.length;
        // The byte total runs across all lines, and passing 128 MiB throws before the line is
        // written.
        if (total[0] > 128L * 1024 * 1024) throw new IOException("migration_backup_limit");
        out.write(raw);
    }

    static String verifySnapshot(LocalState state, AtomicFile file, int expected) throws Exception {
        // Checks the file length before reading, which bounds the verify pass.
        if (file.getBaseFile().length() > 128L * 1024 * 1024) throw new IOException("migration_backup_limit");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        int[] matched = {0};
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
            new DigestInputStream(file.openRead(), digest), StandardCharsets.UTF_8),
            64 * 1024)) {
            String header = in.readLine();
            // Only the format field of the header is checked.
            if (header == null || !"skazka-library-migration".equals(new JSONObject(header)
                .optString("format"))) throw new IOException("migration_backup_header");
            // Records are compared in store visit order, so any change to the store between write
            // and verify fails with migration_backup_record; apply calls this under
            // LocalState.LOCK.
            for (String prefix : PREFIXES) state.store.visit(prefix, (key, value) -> {
                try {
                    if (!record(key, value).equals(in.readLine())) throw new IOException("migration_backup_record");
                    matched[0]++;
                } catch (Exception e) { throw new LocalState.ScanFailure(e); }
            });
            // Trailing lines may only be download rows, and reading them to the end makes the
            // digest cover the whole file.
            String extra;
            while ((extra = in.readLine()) != null)
                if (!new JSONObject(extra).has("download")) throw new IOException("migration_backup_row");
        } catch (LocalState.ScanFailure e) { throw e.error; }
        // Fails when the store yields a different number of records than the write pass counted.
        if (matched[0] != expected) throw new IOException("migration_backup_count");
        return hex(digest.digest());
    }

    static void verifyPreserved(JSONObject source, JSONObject migrated) throws Exception {
        HubWorkModel.verifyPreserved(source, migrated);
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // Masking with 0xff prints negative bytes as two hex digits, so -1 becomes ff.
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}
