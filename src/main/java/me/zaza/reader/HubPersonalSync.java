/*
 * Stores each account's personal library rules, and each work's metadata overrides, in LocalState,
 * and links them to cloud sync. On first use, initialize migrates rules into per-owner keys from
 * the preferences mirror, from the guest's rules or from defaults. rules and saveRules read and
 * replace the whole list, keep the preferences mirror current and kick a sync. capture turns local
 * writes into pending cloud mutations. seed queues existing data for upload and queues deletions
 * for cloud records missing locally. apply writes incoming cloud changes back.
 * SkazkaCloudSync.APPLYING is the shared flag that keeps writes made during migration out of
 * capture.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubPersonalSync {
    /**
     * Falls back to "guest" when no account id is stored, so rules written before sign-in live
     * under "personal-rule:guest:".
     */
    static String owner(Context context) {
        String stored = new SkazkaAccountStore(context).userId();
        return stored.isEmpty() ? "guest" : stored;
    }

    static String prefix(String owner) {
        return "personal-rule:" + owner + ":";
    }

    /**
     * The ready marker is checked once outside the lock and again inside it, so concurrent callers
     * migrate only once per owner; after that the method is a single lookup.
     */
    static void initialize(Context context) throws Exception {
        LocalState store = new LocalState(context);
        String owner = owner(context);
        String ready = "personal-rules-ready:" + owner;
        if (store.contains(ready)) return;
        synchronized (LocalState.LOCK) {
            if (store.contains(ready)) return;
            // The legacy-owner record names the owner whose rules the preferences mirror held
            // before per-owner storage. An empty value means no migration has happened yet, so the
            // mirror is taken as this owner's.
            String origin = store.get("personal-rules-legacy-owner").optString("owner");
            JSONArray source;
            if (origin.isEmpty() || origin.equals(owner)) {
                String raw = AppSettings.prefs(context)
                        .getString("librarySmartSelections", "");
                source = raw.isEmpty() ? SmartSelections.defaults() : new JSONArray(raw);
            } else if (origin.equals("guest") && !owner.equals("guest")) {
                source = stored(store, "guest");
            } else {
                source = SmartSelections.defaults();
            }
            // Marks these writes as applied rather than user-made, so capture skips them and
            // migration queues no cloud mutations; the previous value is restored in finally.
            boolean previous = SkazkaCloudSync.APPLYING.get();
            SkazkaCloudSync.APPLYING.set(true);
            try {
                store.transaction(() -> {
                    for (int i = 0; i < source.length(); i++) {
                        // Each rule is deep-copied, and its position becomes its order, so source
                        // entries 0, 1, 2 get order 0, 1, 2. A rule that fails validation throws
                        // and ends the whole migration.
                        JSONObject rule = new JSONObject(source.getJSONObject(i).toString())
                                .put("order", i);
                        if (!HubPersonalData.rule(rule)) throw new IOException("invalid_personal_rule");
                        store.put(prefix(owner) + rule.getString("id"), rule);
                    }
                    store.put(ready, new JSONObject().put("ready", true));
                    // && binds tighter than ||, so the owner is recorded on a first migration or
                    // on a guest-to-account handover. A mismatch that fell back to defaults leaves
                    // the record alone.
                    if (origin.isEmpty() || origin.equals("guest") && !owner.equals("guest")) {
                        store.put("personal-rules-legacy-owner", new JSONObject().put("owner", owner));
                    }
                });
            } finally {
                SkazkaCloudSync.APPLYING.set(previous);
            }
        }
    }

    /**
     * Rules without "order" count as 0, and ties sort by id. For example, {id:"b",order:1},
     * {id:"a"}, {id:"c",order:1} come out as a, b, c.
     */
    static JSONArray stored(LocalState store, String owner) {
        List<JSONObject> rows = store.all(prefix(owner));
        rows.sort((left, right) -> {
            int order = Integer.compare(left.optInt("order"), right.optInt("order"));
            return order == 0 ? left.optString("id").compareTo(right.optString("id")) : order;
        });
        return new JSONArray(rows);
    }

    /**
     * Checked failures from initialization or storage are rethrown unchecked, so callers need no
     * throws clause.
     */
    static JSONArray rules(Context context) {
        try {
            initialize(context);
            return stored(new LocalState(context), owner(context));
        } catch (Exception error) {
            throw new IllegalStateException("personal_rules", error);
        }
    }

    /**
     * Replaces the owner's whole rule set: the rules given are written and every other stored rule
     * is removed. Duplicate ids or any invalid rule reject the entire save before anything is
     * written.
     */
    static void saveRules(Context context, JSONArray source) {
        try {
            initialize(context);
            String owner = owner(context);
            LocalState store = new LocalState(context);
            Set<String> ids = new HashSet<>();
            Map<String, JSONObject> rules = new LinkedHashMap<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject rule = new JSONObject(source.getJSONObject(i).toString());
                // An explicit order is kept, and only rules without one take their list position.
                if (!rule.has("order")) rule.put("order", i);
                if (!HubPersonalData.rule(rule) || !ids.add(rule.getString("id"))) {
                    throw new IOException("invalid_personal_rule");
                }
                rules.put(prefix(owner) + rule.getString("id"), rule);
            }
            // The size limit is checked after validation, so an invalid rule in an oversized list
            // reports invalid_personal_rule first.
            if (source.length() > 256) throw new IOException("too_many_rules");
            synchronized (LocalState.LOCK) {
                store.transaction(() -> {
                    store.batch(rules);
                    List<String> stale = new ArrayList<>();
                    // Stale rows are chosen by the id inside each stored value, not by the key
                    // suffix, so a row whose id is still present survives.
                    store.forEach(prefix(owner), (key, value) -> {
                        if (!ids.contains(value.optString("id"))) stale.add(key);
                    });
                    store.removeAll(stale);
                });
            }
            // The preferences copy is written only after the transaction completes, so it follows
            // LocalState and never leads it.
            AppSettings.prefs(context).edit()
                    .putString("librarySmartSelections", source.toString()).apply();
            SkazkaCloudSync.kick(context);
        } catch (Exception error) {
            throw new IllegalStateException("personal_rules", error);
        }
    }

    /**
     * Only the signed-in owner's rules are mirrored into preferences; calls for any other owner do
     * nothing.
     */
    static void refreshMirror(Context context, String owner) {
        if (!owner.equals(owner(context))) return;
        AppSettings.prefs(context).edit()
                .putString("librarySmartSelections", stored(new LocalState(context), owner).toString())
                .apply();
    }

    static boolean supports(String key) {
        return key.startsWith("rules:") || key.startsWith("metadata:");
    }

    /**
     * Runs for a local write to key and adds pending cloud mutations to the pending map instead of
     * writing them itself. It skips writes made while APPLYING is set, and owners with sync
     * disabled.
     */
    static void capture(Context context, String key, JSONObject previousValue,
                        JSONObject nextValue, Map<String, String> pending) throws Exception {
        if (SkazkaCloudSync.APPLYING.get()) return;
        // Uses the raw account id rather than owner(), so guest keys never match the rule prefix
        // below.
        String owner = new SkazkaAccountStore(context).userId();
        if (!SkazkaCloudSync.enabled(context, owner)) return;
        LocalState store = new LocalState(context);
        JSONObject previous = previousValue == null ? store.get(key) : previousValue;
        if (key.startsWith(prefix(owner))) {
            // A null nextValue is a deletion, sent as an empty payload with the deleted flag set.
            JSONObject value = nextValue == null ? new JSONObject() : nextValue;
            String id = key.substring(prefix(owner).length());
            if (!HubPersonalData.ruleId(id) || nextValue != null && !HubPersonalData.rule(nextValue)) {
                throw new IOException("invalid_personal_rule");
            }
            // Writes that do not change the rule's canonical form queue nothing; deletions are
            // always queued.
            if (nextValue != null && SkazkaCloudData.canonical(previous)
                    .equals(SkazkaCloudData.canonical(nextValue))) return;
            String cloud = "rules:" + id;
            pending.put(SkazkaCloudSync.pendingPrefix(owner) + cloud,
                    SkazkaCloudSync.mutation(store, owner, cloud, value, nextValue == null,
                            false, System.currentTimeMillis()).toString());
            return;
        }
        // Only work entries with a normalizable address and a new value carry overrides;
        // key.substring(5) drops "work:".
        if (!key.startsWith("work:") || nextValue == null
                || SkazkaCloudData.work(key.substring(5)).isEmpty()) return;
        String originOwner = nextValue.optString("metadataOverrideOwner");
        // Overrides claimed by a different account are not uploaded; unowned or guest-owned ones
        // are treated as this owner's.
        if (!originOwner.isEmpty() && !originOwner.equals("guest") && !originOwner.equals(owner)) return;
        JSONObject old = previous.optJSONObject("metadataOverrides");
        JSONObject next = nextValue.optJSONObject("metadataOverrides");
        JSONObject left = old == null ? new JSONObject() : old;
        JSONObject right = next == null ? new JSONObject() : next;
        for (String field : HubWorkModel.FIELDS) {
            Object before = left.opt(field);
            Object after = right.opt(field);
            // Only fields whose canonical value changed produce mutations. For example, going from
            // {title:"A"} to {} queues one deletion for title, while the fields that did not
            // change queue nothing.
            if (Objects.equals(SkazkaCloudData.canonical(before), SkazkaCloudData.canonical(after))) continue;
            if (after != null && !HubPersonalData.metadata(field, after)) {
                throw new IOException("invalid_metadata_override");
            }
            String work = SkazkaCloudData.work(key.substring(5));
            String cloud = HubPersonalData.metadataKey(work, field);
            JSONObject value = after == null ? new JSONObject()
                    : new JSONObject().put("work", work).put("field", field).put("value", after);
            pending.put(SkazkaCloudSync.pendingPrefix(owner) + cloud,
                    SkazkaCloudSync.mutation(store, owner, cloud, value, after == null,
                            false, System.currentTimeMillis()).toString());
        }
    }

    /**
     * Prepares a first sync for owner in four passes: upload existing rules, delete cloud rules
     * that no longer exist locally, delete cloud overrides that no longer exist locally, and
     * upload work overrides. Each pass re-checks its conditions under the lock, because the value
     * seen during iteration may have changed since.
     */
    static void seed(LocalState store, String owner) throws Exception {
        initialize(store.context);
        store.forEachStrict(prefix(owner), (key, rule) -> {
            synchronized (LocalState.LOCK) {
                // A rule is queued only if it is still stored with the same canonical content that
                // was iterated, and carries its stored update time.
                if (SkazkaCloudExtras.enabled(store, owner) && store.contains(key)
                        && SkazkaCloudData.canonical(rule).equals(SkazkaCloudData.canonical(store.get(key)))) {
                    SkazkaCloudExtras.queue(store, owner, "rules:" + rule.getString("id"),
                            rule, store.updated(key));
                }
            }
        });
        store.forEachStrict("cloud:seen:" + owner + ":rules:", (key, seen) -> {
            String cloud = seen.optString("key");
            String id = cloud.substring("rules:".length());
            synchronized (LocalState.LOCK) {
                // A cloud rule that was seen, is not deleted there, is gone locally and has no
                // pending mutation was deleted locally, so a deletion is queued.
                if (SkazkaCloudExtras.enabled(store, owner) && !seen.optBoolean("deleted")
                        && !store.contains(prefix(owner) + id)
                        && !store.contains(SkazkaCloudSync.pendingPrefix(owner) + cloud)) {
                    store.put(SkazkaCloudSync.pendingPrefix(owner) + cloud,
                            SkazkaCloudSync.mutation(store, owner, cloud, new JSONObject(),
                                    true, false, System.currentTimeMillis()));
                }
            }
        });
        store.forEachStrict("cloud:seen:" + owner + ":metadata:", (key, seen) -> {
            String cloud = seen.optString("key");
            String[] identity = HubPersonalData.metadataIdentity(cloud);
            synchronized (LocalState.LOCK) {
                JSONObject work = store.get("work:" + identity[0]);
                JSONObject overrides = work.optJSONObject("metadataOverrides");
                String origin = work.optString("metadataOverrideOwner");
                // Deletions are queued only for works whose overrides belong to this owner, so
                // another account's missing field is not removed from this owner's cloud data.
                if (SkazkaCloudExtras.enabled(store, owner) && origin.equals(owner) && !seen.optBoolean("deleted")
                        && (overrides == null || !overrides.has(identity[1]))
                        && !store.contains(SkazkaCloudSync.pendingPrefix(owner) + cloud)) {
                    store.put(SkazkaCloudSync.pendingPrefix(owner) + cloud,
                            SkazkaCloudSync.mutation(store, owner, cloud, new JSONObject(),
                                    true, false, System.currentTimeMillis()));
                }
            }
        });
        store.forEachStrict("work:", (key, value) -> {
            String work = SkazkaCloudData.work(key.substring("work:".length()));
            JSONObject overrides = value.optJSONObject("metadataOverrides");
            // Works with an unnormalizable address or no overrides are skipped, and so are works
            // owned by another account.
            if (work.isEmpty() || overrides == null || overrides.length() == 0) return;
            String origin = value.optString("metadataOverrideOwner");
            if (!origin.isEmpty() && !origin.equals("guest") && !origin.equals(owner)) return;
            synchronized (LocalState.LOCK) {
                if (!SkazkaCloudExtras.enabled(store, owner)) return;
                JSONObject current = store.get(key);
                if (!SkazkaCloudData.canonical(overrides).equals(
                        SkazkaCloudData.canonical(current.optJSONObject("metadataOverrides")))) return;
                // Unowned or guest-owned overrides are claimed by this owner before upload, so
                // later capture and apply calls treat them as its own.
                if (origin.isEmpty() || origin.equals("guest")) {
                    current.put("metadataOverrideOwner", owner);
                    store.put(key, current);
                }
                for (String field : HubWorkModel.FIELDS) {
                    // Invalid field values are skipped here rather than failing the seed.
                    if (overrides.has(field) && HubPersonalData.metadata(field, overrides.opt(field))) {
                        SkazkaCloudExtras.queue(store, owner, HubPersonalData.metadataKey(work, field),
                                new JSONObject().put("work", work).put("field", field)
                                        .put("value", overrides.get(field)), store.updated(key));
                    }
                }
            }
        });
    }

    /**
     * Writes one incoming cloud change into LocalState. A rule change must match its key's id and
     * pass validation, unless it is a deletion. A metadata change must name a known field and
     * match its work and field, unless it is a deletion.
     */
    static void apply(LocalState store, String owner, JSONObject change) throws Exception {
        String key = change.getString("key");
        JSONObject data = change.getJSONObject("data");
        boolean deleted = change.optBoolean("deleted");
        if (key.startsWith("rules:")) {
            String id = key.substring("rules:".length());
            if (!HubPersonalData.ruleId(id) || !deleted && (!id.equals(data.optString("id"))
                    || !HubPersonalData.rule(data))) {
                throw new IOException("invalid_personal_rule");
            }
            // Runs the migration first, so a remote rule cannot arrive before the owner's local
            // rules are set up and then be passed over by migration.
            initialize(store.context);
            String itemPrefix = prefix(owner);
            if (deleted) store.remove(itemPrefix + id);
            else store.put(itemPrefix + id, data);
            LocalState.changed("work:personal-rules");
            return;
        }
        String[] identity = HubPersonalData.metadataIdentity(key);
        String work = SkazkaCloudData.work(identity[0]);
        String field = identity[1];
        if (work.isEmpty() || !HubPersonalData.FIELDS.contains(field)
                || !deleted && (!work.equals(data.optString("work"))
                || !field.equals(data.optString("field"))
                || !HubPersonalData.metadata(field, data.opt("value")))) {
            throw new IOException("invalid_metadata_override");
        }
        JSONObject item = store.get("work:" + work);
        JSONObject old = item.optJSONObject("metadataOverrides");
        // optString defaults to owner, so overrides with no recorded owner are merged with.
        // Overrides from another account are dropped and replaced by a fresh object holding only
        // this change.
        JSONObject overrides = old == null || !item.optString("metadataOverrideOwner", owner).equals(owner)
                ? new JSONObject() : new JSONObject(old.toString());
        if (deleted) overrides.remove(field);
        else overrides.put(field, data.get("value"));
        item.put("url", work).put("metadataOverrides", overrides)
                .put("metadataOverrideOwner", owner)
                .put("metadataManualAt", change.optLong("changedAt"));
        store.put("work:" + work, item);
    }
}
