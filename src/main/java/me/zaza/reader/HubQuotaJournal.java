/*
 * Stores quota rows under 64-character hex keys in a prefix tree of nodes kept in a key/value
 * Storage, with a write-ahead log held in the root record. A leaf node keeps a "rows" map; once it
 * has more than LEAF_ROWS rows or LEAF_BYTES of JSON, it becomes a "split" marker and its rows
 * move to children whose prefix is one hex digit longer. A mutation gathers every changed record
 * in a writes object, and commit() logs them in the root, applies them and clears the log; each
 * public call first runs recover() to replay a log left by an interrupted commit. complete()
 * builds on this to mark chapter events done, deduplicate them per day and chapter, and count
 * completions per day.
 */
package me.zaza.reader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

final class HubQuotaJournal {
    static final String ROOT = "quota-v3-root";
    static final String NODE = "quota-v3-node:";
    static final String DAY = "quota-v3-day:";
    static final int LEAF_BYTES = 256 * 1024;
    static final int LEAF_ROWS = 96;

    interface Storage {
        /**
         * Every result is dereferenced without a null check, so read is expected to return an
         * object, such as an empty one, for a missing key.
         */
        JSONObject read(String key) throws Exception;
        void write(String key, JSONObject value) throws Exception;
    }

    interface Visitor {
        /**
         * Returning false stops scan at once and makes it return false.
         */
        boolean visit(String key, JSONObject value) throws Exception;
    }

    final Storage storage;

    HubQuotaJournal(Storage storage) {
        this.storage = storage;
    }

    /**
     * Yields 64 lowercase hex characters, the only key form getRaw and putRaw accept.
     */
    static String hash(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
            value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte item : bytes) {
            out.append(String.format(Locale.ROOT, "%02x", item & 255));
        }
        return out.toString();
    }

    /**
     * Deep copy through serialization, so callers can change the result without touching stored or
     * pending data.
     */
    static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    /**
     * Sorting makes commit, replay and scan process keys in the same order every time.
     */
    static List<String> sorted(JSONObject value) {
        List<String> keys = new ArrayList<>();
        Iterator<String> iterator = value.keys();
        iterator.forEachRemaining(keys::add);
        Collections.sort(keys);
        return keys;
    }

    JSONObject recover() throws Exception {
        JSONObject root = storage.read(ROOT);
        JSONObject wal = root.optJSONObject("wal");
        if (wal != null) {
            // Each logged write is a full value, so replaying it after a partial commit simply
            // rewrites the same data.
            JSONObject writes = wal.getJSONObject("writes");
            for (String key : sorted(writes))
                storage.write(key, writes.getJSONObject(key));
            root.remove("wal");
            storage.write(ROOT, root);
        }
        return root;
    }

    JSONObject metadata() throws Exception {
        return copy(recover());
    }

    void metadata(JSONObject value) throws Exception {
        recover();
        JSONObject clean = copy(value);
        // Dropped so a caller cannot place a log into the root that recover() would later replay.
        clean.remove("wal");
        storage.write(ROOT, clean);
    }

    JSONObject readNode(String prefix, JSONObject writes) throws Exception {
        String key = NODE + prefix;
        // Pending writes take precedence, so steps of one mutation see each other's changes before
        // commit.
        return writes.has(key) ? copy(writes.getJSONObject(key)) : storage.read(key);
    }

    JSONObject getRaw(String key, JSONObject writes) throws Exception {
        if (!key.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("quota_key");
        String prefix = "";
        JSONObject node;
        // Descends one hex digit per split level; e.g. for key "a3…" with "" and "a" split, it
        // reads nodes "", "a" and then leaf "a3".
        while (true) {
            node = readNode(prefix, writes);
            if (!node.optBoolean("split")) break;
            if (prefix.length() >= 64) throw new IllegalStateException("quota_tree");
            prefix = key.substring(0, prefix.length() + 1);
        }
        JSONObject rows = node.optJSONObject("rows");
        JSONObject row = rows == null ? null : rows.optJSONObject(key);
        return row == null ? null : copy(row);
    }

    JSONObject get(String key) throws Exception {
        recover();
        return getRaw(key, new JSONObject());
    }

    void putRaw(String key, JSONObject value, JSONObject writes) throws Exception {
        if (!key.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("quota_key");
        String prefix = "";
        JSONObject node;
        while (true) {
            node = readNode(prefix, writes);
            if (!node.optBoolean("split")) break;
            prefix = key.substring(0, prefix.length() + 1);
        }
        JSONObject rows = node.optJSONObject("rows");
        if (rows == null) rows = new JSONObject();
        // The row is added to the leaf first, and split() then decides whether the leaf is still
        // small enough.
        rows.put(key, copy(value));
        split(prefix, rows, writes);
    }

    void split(String prefix, JSONObject rows, JSONObject writes) throws Exception {
        // A node stays a leaf within both limits, or at depth 64, where the key has no more digits
        // to split on.
        if (rows.length() <= LEAF_ROWS
            && rows.toString().getBytes(StandardCharsets.UTF_8).length <= LEAF_BYTES
            || prefix.length() >= 64) {
            writes.put(NODE + prefix, new JSONObject().put("rows", rows));
            return;
        }
        Map<String, JSONObject> children = new TreeMap<>();
        for (String key : sorted(rows)) {
            // Rows are grouped by the next digit; e.g. under prefix "a" they go to "a0" through
            // "af", and only non-empty children are written.
            String child = key.substring(0, prefix.length() + 1);
            children.computeIfAbsent(child, ignored -> new JSONObject())
                .put(key, rows.getJSONObject(key));
        }
        for (Map.Entry<String, JSONObject> child : children.entrySet())
            split(child.getKey(), child.getValue(), writes);
        // The parent becomes a bare marker; its rows now live only in the children written in the
        // same batch.
        writes.put(NODE + prefix, new JSONObject().put("split", true));
    }

    void commit(JSONObject writes) throws Exception {
        JSONObject root = recover();
        // The pending writes are logged in the root first so recover() can replay them.
        root.put("wal", new JSONObject().put("writes", writes));
        // The log is stored before any node changes, so a failure part way through can be finished
        // by recover().
        storage.write(ROOT, root);
        for (String key : sorted(writes))
            storage.write(key, writes.getJSONObject(key));
        // Cleared only after every record in the batch has been written.
        root.remove("wal");
        storage.write(ROOT, root);
    }

    void put(String key, JSONObject value) throws Exception {
        recover();
        JSONObject writes = new JSONObject();
        putRaw(key, value, writes);
        commit(writes);
    }

    static String completionKey(String day, String chapter) throws Exception {
        return hash("completed\n" + day + "\n" + chapter);
    }

    JSONObject completed(String day, String chapter) throws Exception {
        // The pointer row holds the eventKey of the first event completed for that day and
        // chapter.
        JSONObject pointer = get(completionKey(day, chapter));
        return pointer == null ? null : get(pointer.getString("eventKey"));
    }

    long count(String day) throws Exception {
        recover();
        JSONObject value = storage.read(DAY + day);
        return value.optLong("completed");
    }

    void complete(String eventKey, String day, long now) throws Exception {
        recover();
        JSONObject writes = new JSONObject();
        JSONObject event = getRaw(eventKey, writes);
        // Unknown or already completed events write nothing, so repeated calls cannot count twice.
        if (event == null || event.optBoolean("completed")) return;
        String completionKey = completionKey(day, event.getString("chapter"));
        JSONObject duplicate = getRaw(completionKey, writes);
        event.put("completed", true).put("completedAt", now).put("day", day);
        // A second completion of the same chapter on the same day is linked to the first and
        // leaves the day counter unchanged.
        if (duplicate != null) {
            event.put("acknowledged", true)
                .put("duplicateOf", duplicate.getString("eventKey"));
        } else {
            putRaw(completionKey, new JSONObject().put("eventKey", eventKey), writes);
            JSONObject counter = storage.read(DAY + day);
            // Example: a stored count of 4 is written back as 5 in the same batch as the pointer
            // and the event.
            counter.put("completed", counter.optLong("completed") + 1);
            writes.put(DAY + day, counter);
        }
        // Read through writes, so this sees any node split caused by the pointer insert, and all
        // changes commit together.
        putRaw(eventKey, event, writes);
        commit(writes);
    }

    boolean scan(Visitor visitor) throws Exception {
        recover();
        Deque<String> nodes = new ArrayDeque<>();
        // Depth-first from the root; children are pushed from f down to 0, so they pop in
        // ascending order and rows are visited in key order.
        nodes.push("");
        while (!nodes.isEmpty()) {
            String prefix = nodes.pop();
            JSONObject node = storage.read(NODE + prefix);
            if (node.optBoolean("split")) {
                for (int index = 15; index >= 0; index--)
                    nodes.push(prefix + "0123456789abcdef".charAt(index));
                continue;
            }
            JSONObject rows = node.optJSONObject("rows");
            if (rows == null) continue;
            for (String key : sorted(rows)) {
                JSONObject value = rows.getJSONObject(key);
                // Only rows with a chapter field are visited, which skips the completion pointer
                // rows.
                if (value.has("chapter") && !visitor.visit(key, copy(value))) return false;
            }
        }
        return true;
    }
}
