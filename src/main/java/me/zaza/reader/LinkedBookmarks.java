/*
 * Keeps one shared reading category for two linked works from different sources in step. It stores
 * a per-user pair record under prefix(userId) and a dirty marker under dirtyPrefix(userId). pair
 * builds the record from each work's links. proofCurrent requires both works to point at each
 * other with the recorded proof, and current also requires sync to be on and both works to be
 * visible library members. capture, linked, choose, seed and libraryApplied stage records through
 * queue and write. reconcile then drains the dirty markers, copies the category onto both works
 * and asks queueFolder to mirror it into site folders. Writes that capture must ignore run with
 * APPLYING set, and multi-step changes hold LocalState.LOCK.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LinkedBookmarks {
    /**
     * Per-thread flag that is true while this class writes work records itself. capture returns at
     * once while it is set, so category and membership writes made here are not queued again as
     * new edits. Every place that sets it resets it to false in a finally block.
     */
    static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);

    /**
     * Key prefix for a user's stored pair records. The full key is this prefix followed by the id
     * from LinkedBookmarkData.id.
     */
    static String prefix(String userId) {
        return "source-bookmarks:" + userId + ":";
    }

    /**
     * Key prefix for per-pair markers that hold only {"id": id}. reconcile walks these and deletes
     * each one once it has been applied or found to be stale.
     */
    static String dirtyPrefix(String userId) {
        return "source-bookmarks-apply:" + userId + ":";
    }

    /**
     * True only for a non-empty user id that equals the signed-in account's id and has cloud sync
     * enabled. A caller still holding an old user id after an account switch therefore gets false.
     */
    static boolean enabled(Context context, String userId) {
        return !userId.isEmpty() &&
                userId.equals(new SkazkaAccountStore(context).userId()) &&
                SkazkaCloudSync.enabled(context, userId);
    }

    /**
     * Adds account and library checks on top of proofCurrent. A pair where either work has left
     * the library, or is hidden from it, returns false even when its links still prove the pair.
     */
    static boolean current(Context context, LocalState state, String userId,
                           JSONObject value) {
        // The record is validated against the key derived from its own first and second fields,
        // the same way the key is formed everywhere else in this class.
        if (!enabled(context, userId) || !LinkedBookmarkData.valid(
                "bookmarks:" + LinkedBookmarkData.id(value.optString("first"),
                        value.optString("second")), value)) return false;
        JSONObject left = state.get("work:" + value.optString("first"));
        JSONObject right = state.get("work:" + value.optString("second"));
        return left.optBoolean("libraryMember") &&
                right.optBoolean("libraryMember") &&
                !left.optBoolean("hiddenFromLibrary") &&
                !right.optBoolean("hiddenFromLibrary") &&
                proofCurrent(context, state, value);
    }

    /**
     * Checks that a stored pair still matches the current link data. Each work's url must equal
     * the recorded id, and LinkedBookmarkData.unique must hold for each side's links toward the
     * other. The link found on each side must also have the same proof as the saved firstLink or
     * secondLink. Unlike current, this ignores account state and library membership.
     */
    static boolean proofCurrent(Context context, LocalState state,
                                JSONObject value) {
        if (value == null || !LinkedBookmarkData.valid(
                "bookmarks:" + LinkedBookmarkData.id(value.optString("first"),
                        value.optString("second")), value)) return false;
        JSONObject left = state.get("work:" + value.optString("first"));
        JSONObject right = state.get("work:" + value.optString("second"));
        // Both work records must carry exactly the urls named in the pair. Otherwise the link
        // lookups below would compare against the wrong works.
        if (!value.optString("first").equals(left.optString("url")) ||
                !value.optString("second").equals(right.optString("url"))) {
            return false;
        }
        JSONArray leftLinks = SourceWorkLinks.links(context, left);
        JSONArray rightLinks = SourceWorkLinks.links(context, right);
        return LinkedBookmarkData.unique(leftLinks, right.optString("url")) &&
                LinkedBookmarkData.unique(rightLinks, left.optString("url")) &&
                LinkedBookmarkData.sameProof(LinkedBookmarkData.link(
                        leftLinks, right.optString("url")),
                        value.optJSONObject("firstLink")) &&
                LinkedBookmarkData.sameProof(LinkedBookmarkData.link(
                        rightLinks, left.optString("url")),
                        value.optJSONObject("secondLink"));
    }

    /**
     * Builds pair data from both works' current link lists. It needs the link from first to second
     * and the link from second to first, and returns null if either is absent. Every caller treats
     * null as "not linked both ways" and skips or rejects the pair.
     */
    static JSONObject pair(Context context, LocalState state, String first,
                           String second, String category) throws Exception {
        JSONObject workA = state.get("work:" + first);
        JSONObject workB = state.get("work:" + second);
        JSONObject linkA = LinkedBookmarkData.link(
                SourceWorkLinks.links(context, workA), second);
        JSONObject linkB = LinkedBookmarkData.link(
                SourceWorkLinks.links(context, workB), first);
        return linkA == null || linkB == null ? null :
                LinkedBookmarkData.data(first, second, linkA, linkB, category);
    }

    /**
     * Stages the pair record and its dirty marker into values without writing them; callers pass
     * values to write afterwards. Nothing is staged when the stored data is canonically equal to
     * the new data and not marked deleted, so repeated calls for an unchanged pair do nothing.
     */
    static void queue(LocalState state, String userId, JSONObject data,
                      Map<String, String> values, boolean baseline,
                      long changedAt) throws Exception {
        String id = LinkedBookmarkData.id(data.getString("first"),
                data.getString("second"));
        String key = "bookmarks:" + id;
        JSONObject previous = state.get(prefix(userId) + id);
        if (SkazkaCloudData.canonical(previous.optJSONObject("data")).equals(
                SkazkaCloudData.canonical(data))
                && !previous.optBoolean("deleted")) {
            return;
        }
        // changedAt never moves backwards. For example, a stored 5000 and an incoming 3000 keep
        // 5000, so libraryApplied's older-than test always compares against the newest time
        // recorded.
        long baseChangedAt = Math.max(changedAt, previous.optLong("changedAt"));
        // The new row holds only data and changedAt, so a deleted flag on the previous row is
        // dropped here.
        values.put(prefix(userId) + id, new JSONObject()
                .put("data", data).put("changedAt", baseChangedAt).toString());
        values.put(dirtyPrefix(userId) + id, new JSONObject()
                .put("id", id).toString());
    }

    /**
     * Called with a work's old and new values while that work's write is being prepared. When the
     * category changes, it stages an updated pair record for every linked work whose pair is
     * current, adding entries to the caller's values map.
     */
    static void capture(Context context, String workKey, JSONObject before,
                        JSONObject after, Map<String, String> values) throws Exception {
        // Skips writes made by this class or by cloud sync apply, keys that are not work records,
        // and deletions, where after is null.
        if (APPLYING.get() || SkazkaCloudSync.APPLYING.get() ||
                !workKey.startsWith("work:") || after == null) return;
        String userId = new SkazkaAccountStore(context).userId();
        if (!enabled(context, userId)) return;
        LocalState state = new LocalState(context);
        // With no before value, the currently stored record is used as the old value.
        JSONObject old = before == null ? state.get(workKey) : before;
        String category = after.optString("category");
        // Only a change to a non-empty category is propagated. Clearing the category, or writing
        // the same one again, queues nothing.
        if (category.isEmpty() || category.equals(old.optString("category"))) return;
        String first = workKey.substring("work:".length());
        JSONArray links = SourceWorkLinks.links(context, after);
        for (int i = 0; i < links.length(); i++) {
            // Each link names the other work in its work field. pair returns null unless that work
            // links back.
            JSONObject pair = pair(context, state, first,
                    links.getJSONObject(i).getString("work"), category);
            if (pair == null || !current(context, state, userId, pair)) continue;
            queue(state, userId, pair, values, false, System.currentTimeMillis());
        }
    }

    /**
     * Stores a pair record right after two works are linked, but only if both already share the
     * same non-empty category. Otherwise nothing is stored.
     */
    static void linked(Context context, String first, String second)
            throws Exception {
        String userId = new SkazkaAccountStore(context).userId();
        if (!enabled(context, userId)) return;
        LocalState state = new LocalState(context);
        // Reading both works, checking the pair and writing its record all happen under one lock,
        // so no other writer can change a category between the check and the write.
        synchronized (LocalState.LOCK) {
            JSONObject workA = state.get("work:" + first);
            JSONObject workB = state.get("work:" + second);
            String category = workA.optString("category");
            // A return inside the lock leaves the method, so sync is not kicked when nothing was
            // staged.
            if (category.isEmpty() || !category.equals(workB.optString("category"))) return;
            JSONObject pair = pair(context, state, first, second, category);
            if (pair == null || !current(context, state, userId, pair)) return;
            Map<String, String> values = new LinkedHashMap<>();
            queue(state, userId, pair, values, false, System.currentTimeMillis());
            write(state, values);
        }
        // Reached only after a record has been staged and written, and after the lock is released.
        SkazkaCloudSync.kick(context);
    }

    /**
     * Applies a category the user chose to both linked works in one transaction. It validates the
     * pair and rejects ambiguous links, writes the category and library membership onto both
     * works, then stages the pair record and the folder moves.
     */
    static void choose(Context context, String first, String second,
                       String category) throws Exception {
        // Throws rather than returns, so the caller sees an error code. The string is the feature
        // name passed to SkazkaFeatureUi.allowed.
        if (!SkazkaFeatureUi.allowed(context, "Общие закладки разных источников")) {
            throw new IOException("skazka_sign_in_required");
        }
        LocalState state = new LocalState(context);
        synchronized (LocalState.LOCK) {
            state.transaction(() -> {
                JSONObject pair = pair(context, state, first, second, category);
                // Only the record shape is checked here, not library membership, because the loop
                // below adds both works to the library.
                if (pair == null || !LinkedBookmarkData.valid(
                        "bookmarks:" + LinkedBookmarkData.id(first, second), pair)) {
                    throw new IOException("invalid_linked_bookmark");
                }
                // Either side having links toward the other for which LinkedBookmarkData.unique
                // fails aborts before any work is changed.
                if (!LinkedBookmarkData.unique(SourceWorkLinks.links(context,
                        state.get("work:" + first)), second) ||
                        !LinkedBookmarkData.unique(SourceWorkLinks.links(context,
                        state.get("work:" + second)), first)) {
                    throw new IOException("ambiguous_linked_bookmark");
                }
                // Both flags are raised around the work writes, so capture and the site sync do
                // not treat them as separate edits. The previous site flag is restored rather than
                // cleared, so a caller that had already set it keeps it set.
                APPLYING.set(true);
                boolean previousSite = SiteAccountSync.APPLYING.get();
                SiteAccountSync.APPLYING.set(true);
                try {
                    for (String workId : new String[]{first, second}) {
                        JSONObject work = state.get("work:" + workId);
                        // Choosing a category also adds both works to the library and unhides
                        // them. An existing addedAt is kept.
                        work.put("category", category).put("libraryMember", true)
                                .remove("hiddenFromLibrary");
                        if (!work.has("addedAt")) {
                            work.put("addedAt", System.currentTimeMillis());
                        }
                        state.put("work:" + workId, work);
                    }
                } finally {
                    SiteAccountSync.APPLYING.set(previousSite);
                    APPLYING.set(false);
                }
                // With sync off, or another account signed in, the works keep the new category but
                // no pair record or folder change is staged. This return leaves only the lambda,
                // so both kicks below still run.
                if (!enabled(context, new SkazkaAccountStore(context).userId())) return;
                Map<String, String> values = new LinkedHashMap<>();
                queue(state, new SkazkaAccountStore(context).userId(), pair, values, false,
                        System.currentTimeMillis());
                write(state, values);
                // Folder moves come after the record is written, and each one tags the work's site
                // link with this pair id.
                for (String workId : new String[]{first, second}) {
                    queueFolder(context, state, new SkazkaAccountStore(context)
                            .userId(), LinkedBookmarkData.id(first, second),
                            pair, workId);
                }
            });
        }
        SkazkaCloudSync.kick(context);
        SiteAccountSync.kick(context, false);
    }

    /**
     * Returns a status line for display, checking in order: account membership, sync selection,
     * feature access, stored record, proof, library membership, and finally whether cloud sync has
     * acknowledged both library entries with the shared category.
     */
    static String status(Context context, String first, String second) {
        if (!SkazkaFeatureUi.member(context)) {
            return "Для общих закладок нужен аккаунт Skazka";
        }
        String userId = new SkazkaAccountStore(context).userId();
        if (!SkazkaCloudSync.selected(context, userId)) {
            return "Общие закладки: включите обмен с аккаунтом Skazka";
        }
        if (!SkazkaFeatureUi.allowed(context, "Общие закладки разных источников")) {
            return SkazkaAccountAccess.policyReady(context) ?
                    "Общие закладки отключены для этого аккаунта" :
                    "Общие закладки: проверяем доступ";
        }
        LocalState state = new LocalState(context);
        String id = LinkedBookmarkData.id(first, second);
        JSONObject data = state.get(prefix(userId) + id).optJSONObject("data");
        if (data == null) return "Выберите общий статус при подтверждении связи";
        if (!proofCurrent(context, state, data)) {
            return "Для общих закладок нужно одно подтверждённое издание каждого источника";
        }
        if (!current(context, state, userId, data)) {
            return "Общие закладки: добавьте обе версии в библиотеку";
        }
        // A side counts as synced only when it has no pending upload and its last seen cloud row
        // exists. That row must also not be deleted or awaiting local apply, and must carry the
        // same category. One failing side marks the whole pair as waiting.
        boolean synced = true;
        for (String workId : new String[]{first, second}) {
            String libraryKey = "library:" + workId;
            JSONObject seen = state.get(SkazkaCloudSync.seenKey(userId, libraryKey));
            JSONObject seenData = seen.optJSONObject("data");
            synced = synced && !state.contains(SkazkaCloudSync.pendingPrefix(userId) +
                    libraryKey) && !seen.optBoolean("deleted") &&
                    !seen.optBoolean("awaitingLocal") && seenData != null &&
                    data.optString("category").equals(
                    seenData.optString("category"));
        }
        String status = Localization.text(context, "Общий статус: ") +
                Localization.text(context, data.optString("category")) + " · " +
                Localization.text(context, synced ?
                        "сохранён в Skazka" : "ожидает обмена");
        return status;
    }

    /**
     * Parses every staged JSON string and stores them all in one batch call, so a pair record and
     * its dirty marker are written together.
     */
    static void write(LocalState state, Map<String, String> values) throws Exception {
        Map<String, JSONObject> records = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            records.put(entry.getKey(), new JSONObject(entry.getValue()));
        }
        state.batch(records);
    }

    /**
     * Removes the pair record, its dirty marker and its pending upload, then detaches the pair
     * from each work's site link. On each detached link the local folder goes back to the remote
     * folder, or empty; dirtyFolder is cleared and the revision is bumped.
     */
    static void disconnected(Context context, String first, String second)
            throws Exception {
        String userId = new SkazkaAccountStore(context).userId();
        // Only a signed-in user is required; none of the sync or feature checks used elsewhere
        // apply here.
        if (userId.isEmpty()) return;
        String id = LinkedBookmarkData.id(first, second);
        String key = "bookmarks:" + id;
        LocalState state = new LocalState(context);
        synchronized (LocalState.LOCK) {
            state.transaction(() -> {
                state.remove(prefix(userId) + id);
                state.remove(dirtyPrefix(userId) + id);
                state.remove(SkazkaCloudSync.pendingPrefix(userId) + key);
                for (String workId : new String[]{first, second}) {
                    String partition = SiteAccountSync.partition(context,
                            SourceLinkData.source(workId));
                    // Sources with no site partition have no link record to reset.
                    if (partition.isEmpty()) continue;
                    String linkKey = SiteAccountSync.prefix(partition) + workId;
                    JSONObject link = state.get(linkKey);
                    // Links tagged with a different pair id, or with none, are left untouched.
                    if (!id.equals(link.optString("linkedBookmark"))) continue;
                    JSONObject local = link.optJSONObject("local");
                    JSONObject remote = link.optJSONObject("remote");
                    if (local != null) {
                        // For example, a remote folder "Reading" sets the local folder to
                        // "Reading", so local and remote agree. With no remote copy the folder
                        // becomes "".
                        local.put("folder", remote == null ? "" :
                                remote.optString("folder"));
                    }
                    link.remove("linkedBookmark");
                    link.put("dirtyFolder", false)
                            .put("revision", link.optLong("revision") + 1);
                    state.put(linkKey, link);
                }
            });
        }
        SkazkaCloudSync.kick(context);
    }

    /**
     * One-time backfill per user. For each pair whose two works already share a category and which
     * is current, it stages a record unless one already exists. The seeded marker is written only
     * if sync is still enabled at the end, so a run cut short by an account switch repeats later.
     */
    static void seed(LocalState state, String userId) throws Exception {
        if (!enabled(state.context, userId)) return;
        String seeded = "source-bookmarks-seeded:" + userId;
        if (state.contains(seeded)) return;
        state.forEachStrict("work:", (key, item) -> {
            String category = item.optString("category");
            if (category.isEmpty()) return;
            JSONArray links = SourceWorkLinks.links(state.context, item);
            for (int i = 0; i < links.length(); i++) {
                String second = links.getJSONObject(i).getString("work");
                if (!category.equals(state.get("work:" + second).optString("category"))) {
                    continue;
                }
                // The lock is held per candidate pair rather than for the whole walk, so other
                // writers wait only briefly.
                synchronized (LocalState.LOCK) {
                    JSONObject pair = pair(state.context, state, item.optString("url"),
                            second, category);
                    if (pair == null || !current(state.context, state, userId, pair)) {
                        continue;
                    }
                    String id = LinkedBookmarkData.id(item.optString("url"), second);
                    // An existing record always wins over a seeded one, so a category chosen or
                    // synced earlier is not overwritten.
                    if (state.contains(prefix(userId) + id)) continue;
                    Map<String, String> values = new LinkedHashMap<>();
                    // changedAt is the work record's updated time from state, not the current
                    // time.
                    queue(state, userId, pair, values, true, state.updated(key));
                    write(state, values);
                }
            }
        });
        if (enabled(state.context, userId)) {
            state.put(seeded, new JSONObject().put("ready", true));
        }
    }

    /**
     * Runs after a synced library entry for workId has been applied locally. For each current pair
     * of that work, one of three things happens: the dirty marker is set when the stored pair
     * already has this category; the marker is set when the entry is older than the pair;
     * otherwise a record carrying the work's category is staged.
     */
    static void libraryApplied(LocalState state, String userId, String workId,
                               JSONObject item) throws Exception {
        if (!enabled(state.context, userId) || item.optBoolean("deleted")) return;
        JSONObject local = state.get("work:" + workId);
        String category = local.optString("category");
        if (category.isEmpty()) return;
        JSONArray links = SourceWorkLinks.links(state.context, local);
        for (int i = 0; i < links.length(); i++) {
            String second = links.getJSONObject(i).getString("work");
            JSONObject pair = pair(state.context, state, workId, second, category);
            if (pair == null || !current(state.context, state, userId, pair)) continue;
            String id = LinkedBookmarkData.id(workId, second);
            JSONObject row = state.get(prefix(userId) + id);
            JSONObject current = row.optJSONObject("data");
            if (current != null && category.equals(current.optString("category"))) {
                state.put(dirtyPrefix(userId) + id, new JSONObject().put("id", id));
                continue;
            }
            // For example, an item changedAt of 1000 against a row changedAt of 2000 keeps the
            // pair's category, and reconcile then copies it back onto the work.
            if (item.optLong("changedAt") < row.optLong("changedAt")) {
                state.put(dirtyPrefix(userId) + id, new JSONObject().put("id", id));
                continue;
            }
            Map<String, String> values = new LinkedHashMap<>();
            // The baseline argument is true only when no row exists yet for this pair.
            queue(state, userId, pair, values, row.length() == 0,
                    item.optLong("changedAt"));
            write(state, values);
        }
    }

    /**
     * Decides whether a site link's folder matches the pair it is tagged with. Untagged links
     * always pass. Tagged links need a current pair record and a local folder equal to the folder
     * mapped for the pair's category in the link's partition.
     */
    static boolean currentIntent(Context context, JSONObject link) {
        String id = link.optString("linkedBookmark");
        if (id.isEmpty()) return true;
        String userId = new SkazkaAccountStore(context).userId();
        LocalState state = new LocalState(context);
        JSONObject value = state.get(prefix(userId) + id).optJSONObject("data");
        if (value == null || !current(context, state, userId, value)) return false;
        JSONObject meta = state.get(SiteAccountSync.metaKey(
                SiteAccountSync.partition(context, link.optString("source"))));
        String folder = LinkedBookmarkData.folder(meta.optJSONObject(
                "folderMappings"), value.optString("category"));
        return !folder.isEmpty() && link.optJSONObject("local") != null &&
                folder.equals(link.optJSONObject("local").optString("folder"));
    }

    /**
     * Moves a work's site bookmark into the folder mapped for the pair's category. This applies
     * only to sources whose adapter can write private lists and is connected and enabled. It
     * returns early when no folder is mapped, when the link is in conflict or has a pending value,
     * or when a dirty folder was set by another pair or by none.
     */
    static void queueFolder(Context context, LocalState state, String userId,
                            String bookmarkId, JSONObject pair,
                            String workId) throws Exception {
        String source = SourceLinkData.source(workId);
        SourceAccounts.Adapter adapter = SourceAccounts.get(source);
        if (adapter == null || !adapter.canWriteLists() || !adapter.privateLists() ||
                !adapter.connected(context) || !SourceAccounts.enabled(context, source)) {
            return;
        }
        String partition = adapter.partition(context);
        String linkKey = SiteAccountSync.prefix(partition) + workId;
        JSONObject link = state.get(linkKey);
        JSONObject meta = state.get(SiteAccountSync.metaKey(partition));
        String folder = LinkedBookmarkData.folder(meta.optJSONObject(
                "folderMappings"), pair.optString("category"));
        if (folder.isEmpty()) return;
        JSONObject local = link.optJSONObject("local");
        JSONObject remote = link.optJSONObject("remote");
        // && binds tighter than ||, so the dirtyFolder test skips only links whose dirty folder is
        // not tagged with this bookmarkId.
        if (link.optBoolean("conflict") || link.has("pendingValue") ||
                link.optBoolean("dirtyFolder") &&
                !bookmarkId.equals(link.optString("linkedBookmark"))) {
            return;
        }
        // No move is requested when the local folder already matches and either a local folder
        // change is pending or the known remote baseline has the same folder.
        if (local != null && folder.equals(local.optString("folder")) &&
                (link.optBoolean("dirtyFolder") || link.optBoolean("baselineKnown") &&
                        remote != null && folder.equals(remote.optString("folder")))) {
            return;
        }
        SiteAccountSync.folder(context, source, workId, folder, partition);
        // The link is read again after SiteAccountSync.folder, so the tag is added to whatever
        // that call stored rather than to the copy read earlier.
        link = state.get(linkKey);
        link.put("linkedBookmark", bookmarkId);
        state.put(linkKey, link);
    }

    /**
     * Moves well-formed pending cloud uploads under the pair key space into archive keys named by
     * their mutation id and removes them from the outbox. Entries that fail the shape checks stay
     * where they are.
     */
    static void retireLegacyOutbox(Context context, LocalState state,
                                   String userId) throws Exception {
        if (!enabled(context, userId)) return;
        state.forEachStrict(SkazkaCloudSync.pendingPrefix(userId) + "bookmarks:",
                (pendingKey, pending) -> {
                    String key = pending.optString("key");
                    String mutationId = pending.optString("mutationId");
                    JSONObject data = pending.optJSONObject("data");
                    // Shape checks: the pending key must equal the prefix plus its own key field,
                    // the key and mutation id must fit their patterns, and deleted must be a real
                    // boolean. Data must be an empty object for deletions and a valid pair record
                    // otherwise.
                    if (!pendingKey.equals(SkazkaCloudSync.pendingPrefix(userId) +
                            key) || !key.matches("bookmarks:[0-9a-f]{64}") ||
                            !mutationId.matches("[A-Za-z0-9_-]{16,96}") ||
                            !(pending.opt("deleted") instanceof Boolean) ||
                            (pending.optBoolean("deleted") ?
                                    data == null || data.length() != 0 :
                                    !LinkedBookmarkData.valid(key, data))) return;
                    synchronized (LocalState.LOCK) {
                        state.transaction(() -> {
                            // Rechecked inside the lock. If the account changed, or the pending
                            // entry was rewritten since the walk read it, the entry is left for a
                            // later run.
                            if (!enabled(context, userId) || !SkazkaCloudData.canonical(
                                    pending).equals(SkazkaCloudData.canonical(
                                    state.get(pendingKey)))) return;
                            String archiveKey = "cloud:legacy-bookmarks:" +
                                    userId + ":" + mutationId;
                            JSONObject archive = state.get(archiveKey);
                            // An existing archive with different content ends the transaction with
                            // an exception instead of being overwritten. An identical archive is
                            // written again, so reruns give the same result.
                            if (archive.length() > 0 && !SkazkaCloudData.canonical(archive)
                                    .equals(SkazkaCloudData.canonical(pending))) {
                                throw new IOException("legacy_bookmark_archive_conflict");
                            }
                            state.put(archiveKey, new JSONObject(pending.toString()));
                            state.remove(pendingKey);
                        });
                    }
                });
    }

    /**
     * One-time repair per user. It looks for stored pairs whose proof holds, whose two works share
     * the pair's category, where neither work is hidden and exactly one is a library member. For
     * each such pair the missing side is re-added, the pair is marked dirty, and both works are
     * kicked in SourceWorkMatcher.
     */
    static void repairMissingMembers(Context context) throws Exception {
        String userId = new SkazkaAccountStore(context).userId();
        if (!enabled(context, userId) || !SkazkaFeatureUi.allowed(
                context, "Общие закладки разных источников")) return;
        LocalState state = new LocalState(context);
        String repaired = "source-bookmarks-membership-repaired:v1:" + userId;
        if (state.contains(repaired)) return;
        Set<String> changedWorks = new LinkedHashSet<>();
        state.forEachStrict(prefix(userId), (key, item) -> {
            JSONObject value = item.optJSONObject("data");
            // The key must equal the key derived from the record's own ids, so rows stored under
            // any other key are skipped.
            if (item.optBoolean("deleted") || value == null ||
                    !key.equals(prefix(userId) + LinkedBookmarkData.id(
                    value.optString("first"), value.optString("second")))) return;
            synchronized (LocalState.LOCK) {
                state.transaction(() -> {
                    if (!enabled(context, userId) || !SkazkaFeatureUi.allowed(
                            context, "Общие закладки разных источников")) {
                        // Throwing ends this pair's transaction with an error when the account or
                        // feature access changed during the walk.
                        throw new IOException("account_changed");
                    }
                    JSONObject current = state.get(key).optJSONObject("data");
                    // A row changed since the walk read it, or one whose proof no longer holds, is
                    // skipped.
                    if (!SkazkaCloudData.canonical(value).equals(
                            SkazkaCloudData.canonical(current)) ||
                            !proofCurrent(context, state, value)) return;
                    String first = value.getString("first");
                    String second = value.getString("second");
                    String category = value.getString("category");
                    JSONObject firstWork = state.get("work:" + first);
                    JSONObject secondWork = state.get("work:" + second);
                    // Only repair pairs where exactly one side lost its library membership.
                    if (firstWork.optBoolean("libraryMember") ==
                            secondWork.optBoolean("libraryMember") ||
                            firstWork.optBoolean("hiddenFromLibrary") ||
                            secondWork.optBoolean("hiddenFromLibrary") ||
                            !category.equals(firstWork.optString("category")) ||
                            !category.equals(secondWork.optString("category"))) {
                        return;
                    }
                    // A side whose last seen cloud library row is deleted or explicitly not a
                    // member stops the repair, so a removal already recorded by cloud sync is not
                    // undone.
                    for (String workId : new String[]{first, second}) {
                        JSONObject seen = state.get(SkazkaCloudSync.seenKey(
                                userId, "library:" + workId));
                        JSONObject seenData = seen.optJSONObject("data");
                        if (seen.optBoolean("deleted") || seenData != null &&
                                seenData.has("libraryMember") &&
                                !seenData.optBoolean("libraryMember")) {
                            return;
                        }
                    }
                    APPLYING.set(true);
                    boolean previousSite = SiteAccountSync.APPLYING.get();
                    SiteAccountSync.APPLYING.set(true);
                    try {
                        for (String workId : new String[]{first, second}) {
                            JSONObject work = state.get("work:" + workId);
                            // Only the side that lost membership is written; hiddenFromLibrary is
                            // already known to be false on both sides.
                            if (work.optBoolean("libraryMember")) continue;
                            work.put("libraryMember", true);
                            if (!work.has("addedAt")) {
                                work.put("addedAt", System.currentTimeMillis());
                            }
                            state.put("work:" + workId, work);
                            changedWorks.add(workId);
                        }
                    } finally {
                        SiteAccountSync.APPLYING.set(previousSite);
                        APPLYING.set(false);
                    }
                    String id = LinkedBookmarkData.id(first, second);
                    state.put(dirtyPrefix(userId) + id, new JSONObject().put("id", id));
                    // Both works are kicked afterwards, including the side that was already a
                    // member.
                    changedWorks.add(first);
                    changedWorks.add(second);
                });
            }
        });
        // The done marker is written only if account and access are unchanged, so an interrupted
        // run repeats on the next call.
        synchronized (LocalState.LOCK) {
            if (!enabled(context, userId) || !SkazkaFeatureUi.allowed(
                    context, "Общие закладки разных источников")) return;
            state.put(repaired, new JSONObject().put("ready", true));
        }
        // Matcher kicks run outside the lock, after the marker is stored.
        for (String workId : changedWorks) {
            SourceWorkMatcher.kick(context, workId);
        }
    }

    /**
     * Periodic entry point. It archives matching outbox entries; then, if the feature is allowed,
     * it runs the repair and seed passes and applies at most 20 dirty pairs per call, leaving the
     * rest for later calls.
     */
    static void reconcile(Context context) throws Exception {
        String userId = new SkazkaAccountStore(context).userId();
        if (!enabled(context, userId)) return;
        LocalState state = new LocalState(context);
        retireLegacyOutbox(context, state, userId);
        if (!SkazkaFeatureUi.allowed(context, "Общие закладки разных источников")) {
            return;
        }
        repairMissingMembers(context);
        seed(state, userId);
        // Single-element array so the lambda can keep a count. Once 20 pairs are applied, the
        // remaining markers are skipped but kept.
        int[] budget = {0};
        state.forEachStrict(dirtyPrefix(userId), (dirtyKey, item) -> {
            if (budget[0] >= 20) return;
            String id = item.optString("id");
            synchronized (LocalState.LOCK) {
                if (!enabled(context, userId)) return;
                JSONObject pair = state.get(prefix(userId) + id).optJSONObject("data");
                // Markers for missing or non-current pairs are deleted, so they never use up the
                // budget.
                if (pair == null || !current(context, state, userId, pair)) {
                    state.remove(dirtyKey);
                    return;
                }
                // With access denied the marker stays in place for a later run and is not counted.
                if (!SkazkaFeatureUi.allowed(context, "Общие закладки разных источников")) {
                    return;
                }
                budget[0]++;
                APPLYING.set(true);
                try {
                    state.transaction(() -> {
                        for (String workId : new String[]{
                                pair.getString("first"), pair.getString("second")}) {
                            JSONObject local = state.get("work:" + workId);
                            // A work is rewritten only when its category differs. The site flag is
                            // raised for that write so it is not also pushed as a site edit.
                            // queueFolder runs for both works either way.
                            if (!pair.getString("category").equals(
                                    local.optString("category"))) {
                                local.put("category", pair.getString("category"));
                                boolean previousSite = SiteAccountSync.APPLYING.get();
                                SiteAccountSync.APPLYING.set(true);
                                try {
                                    state.put("work:" + workId, local);
                                } finally {
                                    SiteAccountSync.APPLYING.set(previousSite);
                                }
                            }
                            queueFolder(context, state, userId, id, pair, workId);
                        }
                        // The marker is removed in the same transaction as the work writes and
                        // folder moves.
                        state.remove(dirtyPrefix(userId) + id);
                    });
                } finally {
                    APPLYING.set(false);
                }
            }
        });
    }

    /**
     * When a source's site account becomes ready, marks every stored pair that involves that
     * source as dirty, so the next reconcile pushes its folders.
     */
    static void siteReady(Context context, String source) throws Exception {
        String userId = new SkazkaAccountStore(context).userId();
        if (!enabled(context, userId)) return;
        LocalState state = new LocalState(context);
        synchronized (LocalState.LOCK) {
            state.forEachStrict(prefix(userId), (key, item) -> {
                JSONObject value = item.optJSONObject("data");
                if (value != null && (source.equals(SourceLinkData.source(
                        value.optString("first"))) ||
                        source.equals(SourceLinkData.source(
                                value.optString("second"))))) {
                    // The id comes from the record's key, not from its data, so the marker points
                    // back to that same row.
                    state.put(dirtyPrefix(userId) + key.substring(prefix(userId)
                            .length()), new JSONObject().put("id", key.substring(
                            prefix(userId).length())));
                }
            });
        }
        SkazkaCloudSync.kick(context);
    }

    /**
     * Only static helpers are used; the class is never instantiated.
     */
    private LinkedBookmarks() {}
}
