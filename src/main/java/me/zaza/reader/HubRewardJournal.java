/*
 * Keeps a per-owner, encrypted on-disk journal of reward submissions, one file per session, so
 * they survive restarts until they are settled. capture stores a new queued entry whenever a
 * body's content changes. pending hands due entries to a sender, and update then records the
 * outcome, either scheduling a retry or dropping the body once settled. An in-memory Index per
 * directory caches each unsettled entry's state and retry data, and keeps counts that status
 * reports. Every method that touches INDEXES or the files expects HubOfflineStore.LOCK to be held,
 * which the public entry points take themselves.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class HubRewardJournal {
    static final Object LOCK = HubOfflineStore.LOCK;
    /**
     * Cached indexes keyed by the journal directory path; an owner with no entry here is rebuilt
     * from disk on the next index call.
     */
    static final Map<String, Index> INDEXES = new HashMap<>();

    /**
     * Tracks only entries that still carry a body, sorted by file name. The three counters always
     * add up to pending.size().
     */
    static final class Index {
        final TreeMap<String, Meta> pending = new TreeMap<>();
        int queued;
        int waiting;
        int errors;
        /**
         * Maps a state to its counter: "pending" goes to waiting, "error" goes to errors, and
         * anything else, including "queued" or a missing state, goes to queued.
         */
        void count(Meta meta, int delta) {
            if (meta == null) return;
            if ("pending".equals(meta.state)) waiting += delta;
            else if ("error".equals(meta.state)) errors += delta;
            else queued += delta;
        }
        void update(String name, JSONObject value) {
            // Removes the old entry's count first, so rewriting the same file never counts it
            // twice. A settled value without a body leaves it removed.
            count(pending.remove(name), -1);
            if (!value.has("body")) return;
            Meta meta = new Meta(value);
            pending.put(name, meta);
            count(meta, 1);
        }
    }

    static final class Meta {
        final String state;
        final long retry;
        final int boot;

        Meta(JSONObject value) {
            state = value.optString("state");
            retry = value.optLong("retryTicks");
            // A missing attemptBoot becomes -2, so an entry that was never attempted is held back
            // only when its stored boot matches the current one.
            boot = value.optInt("attemptBoot", -2);
        }
    }

    /**
     * Callers must hold LOCK because INDEXES is a plain HashMap. The first call decrypts every
     * journal file to build the index; later calls return the cached one, which write keeps
     * current.
     */
    static Index index(Context context, String owner) throws Exception {
        String key = directory(context, owner).getAbsolutePath();
        Index index = INDEXES.get(key);
        if (index != null) return index;
        index = new Index();
        for (File file : files(context, owner)) {
            index.update(file.getName(), readFile(owner, file));
        }
        INDEXES.put(key, index);
        return index;
    }

    /**
     * Drops the cached index so the next index call rescans the directory, picking up files
     * changed outside write.
     */
    static void forgetIndex(Context context, String owner) {
        synchronized (LOCK) {
            INDEXES.remove(directory(context, owner).getAbsolutePath());
        }
    }

    static File directory(Context context, String owner) {
        // An empty owner is rejected here, before any path is built.
        if (owner.isEmpty()) throw new IllegalArgumentException("reward_owner");
        File directory = new File(context.getNoBackupFilesDir(), "hub-rewards-v1/" + HubOfflineStore.hash(owner));
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("reward_storage");
        return directory;
    }

    static AtomicFile file(Context context, String owner, String sessionId) {
        return new AtomicFile(new File(directory(context, owner), HubOfflineStore.hash(sessionId) + ".data"));
    }

    /**
     * The file layout is a version byte of 1, then a 12-byte GCM IV, then ciphertext followed by a
     * 16-byte tag. That makes 29 bytes the smallest valid file: 1 + 12 + 0 + 16. The additional
     * data binds the owner and file name, so a file moved to another name or owner fails
     * authentication.
     */
    static JSONObject readFile(String owner, File file) throws Exception {
        byte[] encrypted = new AtomicFile(file).readFully();
        if (encrypted.length < 29 || encrypted[0] != 1) throw new IOException("reward_format");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, HubOfflineStore.key(), new GCMParameterSpec(128, Arrays.copyOfRange(encrypted, 1, 13)));
        cipher.updateAAD((owner + "\n" + file.getName()).getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(cipher.doFinal(encrypted, 13, encrypted.length - 13), StandardCharsets.UTF_8));
    }

    static JSONObject read(Context context, String owner, String sessionId) throws Exception {
        AtomicFile file = file(context, owner, sessionId);
        // The ".bak" check counts an entry as present even when only AtomicFile's backup survived
        // an interrupted write, since readFully recovers from it.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile() + ".bak").exists()) return null;
        return readFile(owner, file.getBaseFile());
    }

    static void write(Context context, String owner, String sessionId, JSONObject value) throws Exception {
        AtomicFile file = file(context, owner, sessionId);
        byte[] plain = value.toString().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh random one for each write, and it is
        // stored right after the version byte.
        cipher.init(Cipher.ENCRYPT_MODE, HubOfflineStore.key());
        cipher.updateAAD((owner + "\n" + file.getBaseFile().getName()).getBytes(StandardCharsets.UTF_8));
        FileOutputStream output = file.startWrite();
        try {
            output.write(1);
            output.write(cipher.getIV());
            output.write(cipher.doFinal(plain));
            file.finishWrite(output);
            // Only an index that is already cached is patched in place; one that is not loaded
            // will read the new file when it is built.
            Index index = INDEXES.get(file.getBaseFile().getParent());
            if (index != null) index.update(file.getBaseFile().getName(), value);
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
    }

    /**
     * The revision is a hash of the canonical body with operationId removed, so two bodies that
     * differ only in operationId get the same revision.
     */
    static String revision(JSONObject body) {
        try {
            JSONObject stable = new JSONObject(body.toString());
            stable.remove("operationId");
            return HubOfflineStore.hash(SkazkaCloudData.canonical(stable));
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    static void capture(Context context, String owner, JSONObject body) throws Exception {
        synchronized (LOCK) {
            String sessionId = body.getString("sessionId"), next = revision(body);
            JSONObject value = read(context, owner, sessionId);
            // If the revision is unchanged, nothing is written. This also holds for an entry that
            // was already settled, so the same body is never re-queued.
            if (value != null && next.equals(value.optString("revision"))) return;
            // Each new revision gets a fresh operationId and is reset to "queued", which replaces
            // any earlier retry state for that session.
            JSONObject durable = new JSONObject(body.toString()).put("operationId", UUID.randomUUID().toString());
            write(context, owner, sessionId, new JSONObject().put("sessionId", sessionId).put("revision", next).put("body", durable).put("state", "queued"));
        }
    }

    /**
     * Returns the logical ".data" files, sorted by name. A lone "x.data.bak" maps to "x.data" by
     * stripping the four characters of ".bak", and the TreeMap merges it with "x.data" if both
     * exist.
     */
    static List<File> files(Context context, String owner) {
        File[] children = directory(context, owner).listFiles();
        if (children == null) throw new IllegalStateException("reward_storage");
        TreeMap<String, File> names = new TreeMap<>();
        for (File child : children) {
            String name = child.getName();
            if (name.endsWith(".data")) names.put(name, child);
            else if (name.endsWith(".data.bak")) {
                String logical = name.substring(0, name.length() - 4);
                names.put(logical, new File(child.getParentFile(), logical));
            }
        }
        return new ArrayList<>(names.values());
    }

    static List<JSONObject> pending(Context context, String owner, int limit, boolean listenerDue) throws Exception {
        synchronized (LOCK) {
            List<JSONObject> result = new ArrayList<>();
            long now = SystemClock.elapsedRealtime();
            int boot = HubDownloadQuota.boot(context);
            File directory = directory(context, owner);
            for (Map.Entry<String, Meta> entry : index(context, owner).pending.entrySet()) {
                Meta meta = entry.getValue();
                // elapsedRealtime restarts at every boot, so a retry time only holds back an entry
                // attempted in the current boot. Entries from another boot are returned at once,
                // and so is everything when listenerDue is false.
                if (listenerDue && meta.boot == boot && meta.retry > now) continue;
                result.add(readFile(owner, new File(directory, entry.getKey())));
                // Entries come back in file-name order and stop at limit, so a limit of 0 or 1
                // still returns the first eligible entry.
                if (result.size() >= limit) break;
            }
            return result;
        }
    }

    static boolean hasPending(Context context, String owner) throws Exception {
        // Returns false for an empty owner instead of letting directory throw.
        if (owner.isEmpty()) return false;
        synchronized (LOCK) { return !index(context, owner).pending.isEmpty(); }
    }

    /**
     * Expects body to carry the stored sessionId and revision, such as an entry returned by
     * pending. It returns false when the entry is gone or has moved to a newer revision, so a late
     * result never overwrites a newer capture.
     */
    static boolean update(Context context, String owner, JSONObject body, String state, boolean settled) throws Exception {
        synchronized (LOCK) {
            String sessionId = body.getString("sessionId");
            JSONObject value = read(context, owner, sessionId);
            if (value == null || !body.getString("revision").equals(value.optString("revision"))) return false;
            value.put("state", state);
            // Settling removes the body, which drops the entry from the index while the file stays
            // on disk. Otherwise a retry is scheduled 900000 ms (15 minutes) ahead on the current
            // boot.
            if (settled) {
                value.remove("body");
                value.remove("retryTicks");
                value.remove("attemptBoot");
            } else value.put("attemptBoot", HubDownloadQuota.boot(context)).put("retryTicks", SystemClock.elapsedRealtime() + 900_000L);
            write(context, owner, sessionId, value);
            return true;
        }
    }

    static JSONObject status(Context context, String owner) throws Exception {
        synchronized (LOCK) {
            Index index = index(context, owner);
            // The index's waiting counter is reported under "pending".
            return new JSONObject().put("queued", index.queued).put("pending", index.waiting).put("error", index.errors);
        }
    }

    private HubRewardJournal() {}
}
