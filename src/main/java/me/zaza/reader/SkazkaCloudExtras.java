/*
 * Bridges local reader storage and the cloud sync in both directions. Local keys (history:,
 * reader-mark:, work:, reading:) are mapped to cloud record keys (history:, marks:, preferences:,
 * reading:, settings:reader), and a payload is built for each. capture runs for a single local
 * write and adds a pending mutation to the caller's outbox map. seed walks existing local entries
 * and queues those the cloud has not yet seen. apply goes the other way, first handing some keys
 * to other sync helpers. All of them share LocalState, guarded by LocalState.LOCK, with pending
 * and seen entries keyed per user.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SkazkaCloudExtras {
    /**
     * Names copied as booleans both when sending and when applying settings, so each must hold a
     * boolean in the app preferences.
     */
    static final String[] BOOL = {
            "autoNextChapter", "pagedReader", "readerRtl", "readerFitScreen",
            "readerCropEdges", "readerHqOnZoom", "readerSplitWide", "readerPageGaps",
            "readerVolumeInvert", "readerPreload", "rememberWorkZoom", "keepScreen",
            "volumeScroll", "doubleTapZoom"
    };
    /**
     * Names copied as integers; getInt truncates a fractional number, so 1.9 arrives as 1.
     */
    static final String[] INT = {
            "readerTapProfile", "textFontSizeSp", "textLineSpacingPct",
            "textMarginDp", "readerBrightness", "readerAutoMode",
            "readerAutoScreenSeconds", "readerAutoPageSeconds"
    };

    /**
     * Whitelist filter that keeps only listed names whose value has the matching JSON type, so a
     * string "true" under a BOOL name is dropped. A null source gives an empty object, never null.
     */
    static JSONObject preferences(JSONObject source) throws Exception {
        JSONObject result = new JSONObject();
        if (source == null) return result;
        for (String key : BOOL) if (source.opt(key) instanceof Boolean) result.put(key, source.getBoolean(key));
        for (String key : INT) if (source.opt(key) instanceof Number) result.put(key, source.getInt(key));
        return result;
    }

    static JSONObject global(Context context) throws Exception {
        // getAll returns every app preference; passing it through preferences() keeps only the
        // listed ones.
        JSONObject result = preferences(new JSONObject(AppSettings.prefs(context).getAll()));
        HubViewSettings.initialize(context);
        JSONObject filters = HubViewSettings.snapshot(context);
        // Filters are attached only when HubViewFilterData.valid accepts the snapshot; otherwise
        // they are left out without an error.
        if (HubViewFilterData.valid(filters)) result.put("hubViewFilters", filters);
        return result;
    }

    /**
     * Maps a local key to its cloud record key, or returns "" when the entry must not be synced.
     * For example, "reading:42" with id "42" stays "reading:42", and "work:U" becomes
     * "preferences:U" when U resolves to a work. Any exception also yields "".
     */
    static String record(String key, JSONObject value) {
        try {
            if (key.startsWith("reading:") && ReadingStatistics.valid(value)
                    && key.equals("reading:" + value.optString("id"))) return key;
            if (key.startsWith("history:") || key.startsWith("reader-mark:")) {
                // History and mark records take their chapter from the stored url, not from the id
                // after the prefix. Two local ids for the same chapter therefore map to one cloud
                // record.
                String chapter = UrlPolicy.chapterUrl(value.optString("url"));
                if (SkazkaCloudData.work(chapter).isEmpty()) return "";
                return (key.startsWith("history:") ? "history:" : "marks:") + chapter;
            }
            // substring(5) strips "work:"; the rest must resolve to a work or the entry is not
            // synced.
            if (key.startsWith("work:") && !SkazkaCloudData.work(key.substring(5)).isEmpty())
                return "preferences:" + key.substring(5);
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Builds the cloud payload for a local entry; null means there is nothing to send. History and
     * mark entries are checked through record again, so a url with no resolvable work gives null.
     * Work entries yield only the filtered readerPreferences, which may be empty.
     */
    static JSONObject data(String key, JSONObject value) throws Exception {
        if (key.startsWith("reading:")) return ReadingStatistics.payload(value);
        if ((key.startsWith("history:") || key.startsWith("reader-mark:")) && record(key, value).isEmpty()) return null;
        if (key.startsWith("history:")) return SkazkaCloudData.progress(value);
        if (key.startsWith("reader-mark:")) return new JSONObject()
                .put("url", UrlPolicy.chapterUrl(value.optString("url")))
                .put("marks", value.optJSONArray("marks") == null ? new JSONArray() : value.getJSONArray("marks"));
        if (key.startsWith("work:")) return preferences(value.optJSONObject("readerPreferences"));
        return null;
    }

    /**
     * Receives the value before and after one local write of key (after is null for a removal) and
     * adds entries keyed by the pending prefix plus the record. The other helpers run first; their
     * failures are rethrown as IllegalStateException("offline_outbox").
     */
    static void capture(
            Context context, String key, JSONObject before,
            JSONObject after, Map<String, String> outbox
    ) {
        try {
            SharedOfflineLibrary.capture(context, key, before, after, outbox);
            HubPersonalSync.capture(context, key, before, after, outbox);
            LinkedBookmarks.capture(context, key, before, after, outbox);
        } catch (Exception error) {
            throw new IllegalStateException("offline_outbox", error);
        }
        // While APPLYING is set, local writes are not turned into new outgoing mutations.
        if (SkazkaCloudSync.APPLYING.get()) return;
        String userId = new SkazkaAccountStore(context).userId();
        if (!SkazkaCloudSync.enabled(context, userId)) return;
        try {
            LocalState state = new LocalState(context);
            // With no before value the stored one is read. For a removal it supplies the url that
            // decides the record key.
            JSONObject current = before == null ? state.get(key) : before;
            JSONObject currentValue = after == null ? current : after;
            // Reading statistics that belong to another user are never queued.
            if (key.startsWith("reading:") && !ReadingStatistics.belongs(currentValue, userId)) return;
            String record = record(key, currentValue);
            if (record.isEmpty()) return;
            JSONObject oldData = data(key, current);
            // A removal sends empty data, and the mutation is marked deleted through after ==
            // null.
            JSONObject newData = after == null ? new JSONObject() : data(key, after);
            if (newData == null) return;
            // An unchanged payload is skipped. Removals always pass, because the skip needs after
            // != null.
            if (oldData != null && SkazkaCloudData.canonical(oldData)
                    .equals(SkazkaCloudData.canonical(newData)) && after != null) return;
            // An empty preferences payload is sent only when the cloud has seen that record
            // before, so it can be cleared there.
            if (record.startsWith("preferences:") && newData.length() == 0
                    && !state.contains(SkazkaCloudSync.seenKey(userId, record))) return;
            // History is stamped with its own readAt (0 when absent), so ordering follows reading
            // time; other records use the current time.
            long updated = record.startsWith("history:")
                    ? newData.optLong("readAt") : System.currentTimeMillis();
            // Keyed by record, so a later write to the same record in this outbox replaces the
            // earlier entry.
            outbox.put(SkazkaCloudSync.pendingPrefix(userId) + record,
                    SkazkaCloudSync.mutation(state, userId, record, newData,
                            after == null, false, updated).toString());
        } catch (Exception error) {
            throw new IllegalStateException("Не удалось сохранить историю и настройки для обмена", error);
        }
    }

    /**
     * Uploads existing local state. Pending reading mutations are repaired first, then the other
     * helpers seed, then four prefixes are walked. Each payload is computed outside the lock and
     * compared again under LocalState.LOCK with the latest stored value. A concurrent change or an
     * account switch causes a skip.
     */
    static void seed(LocalState state, String userId) throws Exception {
        repairReading(state, userId);
        SharedOfflineLibrary.seed(state, userId);
        HubPersonalSync.seed(state, userId);
        LinkedBookmarks.seed(state, userId);
        for (String prefix : new String[]{"history:", "reader-mark:", "work:", "reading:"}) {
            state.forEachStrict(prefix, (key, value) -> {
                if (key.startsWith("reading:") && !ReadingStatistics.belongs(value, userId)) return;
                String record = record(key, value);
                if (record.isEmpty()) return;
                JSONObject data = data(key, value);
                if (data == null || record.startsWith("preferences:")
                        && data.length() == 0
                        && !state.contains(SkazkaCloudSync.seenKey(userId, record))) return;
                synchronized (LocalState.LOCK) {
                    if (!enabled(state, userId)) return;
                    JSONObject latest = state.get(key);
                    if (latest.length() == 0) return;
                    // Reading entries with no owner are claimed for this user while seeding.
                    if (key.startsWith("reading:") && latest.optString("owner").isEmpty()) {
                        latest.put("owner", userId);
                        state.put(key, latest);
                    }
                    JSONObject local = data(key, latest);
                    // The entry changed after iteration read it, so the stale payload is not
                    // queued.
                    if (local == null || !SkazkaCloudData.canonical(data)
                            .equals(SkazkaCloudData.canonical(local))) return;
                    long updated = record.startsWith("history:")
                            ? data.optLong("readAt") : state.updated(key);
                    queue(state, userId, record, data, updated);
                }
            });
        }
        synchronized (LocalState.LOCK) {
            if (!enabled(state, userId)) return;
            JSONObject global = global(state.context);
            // Global settings are queued only when at least one listed preference or filter
            // exists; queue still skips them if they match what the cloud has seen.
            if (global.length() > 0) queue(state, userId, "settings:reader", global, System.currentTimeMillis());
        }
    }

    /**
     * Rewrites pending reading mutations whose data differs from ReadingStatistics.canonicalProof.
     * The repaired copy gets a new mutationId. The old mutation is kept under
     * "cloud:outbox-repair:<user>:<old id>" in the same transaction, so both writes land together.
     */
    static void repairReading(LocalState state, String userId) throws Exception {
        state.forEachStrict(SkazkaCloudSync.pendingPrefix(userId) + "reading:", (key, item) -> {
            if (item.optBoolean("deleted")) return;
            JSONObject data = item.optJSONObject("data");
            if (data == null || !item.optString("key").equals("reading:" + data.optString("id"))) return;
            JSONObject proof = ReadingStatistics.canonicalProof(data);
            if (SkazkaCloudData.canonical(data)
                    .equals(SkazkaCloudData.canonical(proof))) return;
            synchronized (LocalState.LOCK) {
                if (!enabled(state, userId)) return;
                JSONObject latest = state.get(key);
                // If the pending entry changed in the meantime, it is left alone.
                if (!SkazkaCloudData.canonical(latest).equals(SkazkaCloudData.canonical(item))) return;
                String mutationId = latest.optString("mutationId");
                if (mutationId.isEmpty()) return;
                JSONObject repaired = new JSONObject(latest.toString())
                        .put("data", proof)
                        .put("mutationId", UUID.randomUUID().toString());
                state.transaction(() -> {
                    state.put("cloud:outbox-repair:" + userId + ":" + mutationId, latest);
                    state.put(key, repaired);
                });
            }
        });
    }

    /**
     * True only while the same user is still the signed-in account and sync is enabled for them.
     * It is checked again under the lock because the account can change during a seed.
     */
    static boolean enabled(LocalState state, String userId) {
        return userId.equals(new SkazkaAccountStore(state.context).userId())
                && SkazkaCloudSync.enabled(state.context, userId);
    }

    /**
     * An already pending mutation for the key always wins. One is also skipped when the last seen,
     * non-deleted data equals this data. The sixth argument tells mutation whether nothing has
     * been seen for the key yet.
     */
    static void queue(
            LocalState state, String userId, String key,
            JSONObject data, long updated
    ) throws Exception {
        String pending = SkazkaCloudSync.pendingPrefix(userId) + key;
        if (state.contains(pending)) return;
        JSONObject seen = state.get(SkazkaCloudSync.seenKey(userId, key));
        JSONObject seenData = seen.optJSONObject("data");
        if (seenData != null && !seen.optBoolean("deleted")
                && SkazkaCloudData.canonical(seenData)
                .equals(SkazkaCloudData.canonical(data))) return;
        state.put(pending, SkazkaCloudSync.mutation(
                state, userId, key, data, false, seen.length() == 0, updated));
    }

    /**
     * Cloud keys routed to apply. Any other prefix would reach apply's work-resolving branch and
     * likely fail there with invalid_record.
     */
    static boolean supports(String key) {
        return HubPersonalSync.supports(key) || SharedOfflineLibrary.supports(key)
                || key.startsWith("reading:") || key.startsWith("history:")
                || key.startsWith("marks:") || key.startsWith("preferences:")
                || key.equals("settings:reader");
    }

    static void apply(LocalState state, JSONObject mutation) throws Exception {
        apply(state, new SkazkaAccountStore(state.context).userId(), mutation);
    }

    /**
     * Applies one incoming mutation to local state. Records that fail validation throw
     * IOException("invalid_record").
     */
    static void apply(LocalState state, String userId, JSONObject mutation) throws Exception {
        String key = mutation.getString("key");
        JSONObject data = mutation.getJSONObject("data");
        boolean deleted = mutation.optBoolean("deleted");
        if (HubPersonalSync.supports(key)) {
            HubPersonalSync.apply(state, userId, mutation);
            return;
        }
        if (SharedOfflineLibrary.supports(key)) {
            SharedOfflineLibrary.apply(state, userId, mutation);
            return;
        }
        if (key.startsWith("reading:")) {
            // The id in the key must equal the data id unless the record is deleted, since a
            // deleted record may carry empty data.
            if (!key.substring("reading:".length()).equals(data.optString("id"))
                    && !deleted) throw new IOException("invalid_record");
            JSONObject current = state.get(key);
            // An entry already owned by a different user is rejected, deletions included.
            if (!current.optString("owner").isEmpty()
                    && !userId.equals(current.optString("owner")))
                throw new IOException("invalid_record");
            if (deleted) state.remove(key);
            else if (!ReadingStatistics.valid(data))
                throw new IOException("invalid_record");
            else if (current.optLong("durationMs") > data.optLong("durationMs"))
                return;
            else {
                JSONObject currentData = ReadingStatistics.payload(current);
                // With an identical payload, only a missing owner is filled in, and nothing else
                // is rewritten.
                if (currentData != null && SkazkaCloudData
                        .canonical(currentData)
                        .equals(SkazkaCloudData
                                .canonical(data))) {
                    if (current.optString("owner").isEmpty())
                        state.put(key, new JSONObject(current
                                .toString()).put("owner", userId));
                    return;
                }
                JSONObject applied = new JSONObject(data.toString()).put("owner", userId);
                // The local work value is kept when its cloudWork form equals the incoming one, so
                // the local form is preserved.
                if (current.has("work") && ReadingStatistics.cloudWork(
                        current.optString("work"))
                        .equals(data.optString("work")))
                    applied.put("work", current.optString("work"));
                state.put(key, applied);
            }
            return;
        }
        if (key.equals("settings:reader")) {
            // A deleted settings record leaves local preferences untouched.
            if (!deleted) {
                if (data.has("hubViewFilters"))
                    HubViewSettings.accept(state.context, userId, data.getJSONObject("hubViewFilters"));
                SharedPreferences.Editor editor = AppSettings.prefs(state.context).edit();
                // Incoming settings are filtered again, so unknown or mistyped names never reach
                // SharedPreferences.
                JSONObject preferences = preferences(data);
                for (String name : BOOL)
                    if (preferences.has(name)) editor.putBoolean(name,
                            preferences.getBoolean(name));
                for (String name : INT)
                    if (preferences.has(name)) editor.putInt(name, preferences.getInt(name));
                editor.apply();
            }
            return;
        }
        // Text after the first colon: a work for preferences:, a chapter url for marks: and
        // history:.
        String target = key.substring(key.indexOf(':') + 1);
        String work = SkazkaCloudData.work(target);
        if (work.isEmpty()) throw new IOException("invalid_record");
        if (key.startsWith("preferences:")) {
            JSONObject itemState = state.get("work:" + work);
            itemState.put("url", work);
            // A deletion removes only readerPreferences; the rest of the work entry stays.
            if (deleted) itemState.remove("readerPreferences");
            else itemState.put("readerPreferences", preferences(data));
            state.put("work:" + work, itemState);
            return;
        }
        String chapter = UrlPolicy.chapterUrl(target);
        // The url inside the data must equal the chapter normalized from the key.
        if (!chapter.equals(data.optString("url")) && !deleted)
            throw new IOException("invalid_record");
        // Local keys use ChapterStore.id of the chapter, so one chapter always lands in the same
        // local entry.
        String id = ChapterStore.id(chapter);
        if (key.startsWith("marks:")) {
            String markKey = "reader-mark:" + id;
            if (deleted) state.remove(markKey);
            else state.put(markKey, new JSONObject(data.toString()));
            return;
        }
        String historyKey = "history:" + id;
        if (deleted) {
            state.remove(historyKey);
            return;
        }
        JSONObject current = state.get(historyKey);
        // A newer local readAt wins; an equal readAt is overwritten.
        if (current.optLong("readAt") > data.optLong("readAt")) return;
        // Local-only fields are reattached: the title comes from the current entry or the default,
        // and contentKind is always "IMAGE".
        JSONObject applied = new JSONObject(data.toString()).put("id", id).put("work", work)
                .put("contentKind", "IMAGE")
                .put("title", current.optString("title", "Глава"));
        state.put(historyKey, applied);
    }

    /**
     * Builds a device line, a cloud line and a site line. A work that does not resolve returns
     * only the device line.
     */
    static String status(Context context, String work) {
        if (SkazkaCloudData.work(work).isEmpty())
            return "На устройстве: сохранено";
        LocalState state = new LocalState(context);
        String userId = new SkazkaAccountStore(context).userId();
        String cloud;
        if (userId.isEmpty()) cloud = "Skazka: не подключён";
        else if (!SkazkaCloudSync.enabled(context, userId))
            cloud = "Skazka: обмен приостановлен";
        else {
            // Counts every pending mutation of the user, not only those for this work.
            int pending = state.count(SkazkaCloudSync.pendingPrefix(userId));
            boolean checked = false;
            for (String kind : new String[]{"library", "progress", "preferences"}) {
                JSONObject seen = state.get(SkazkaCloudSync.seenKey(userId, kind + ":" + work));
                // A seen record still flagged awaitingLocal does not count as checked.
                if (seen.length() > 0 && !seen.optBoolean("awaitingLocal")) checked = true;
            }
            cloud = pending > 0 ? "Skazka: в очереди обмена — " + pending
                    : checked ? "Skazka: синхронизировано"
                    : "Skazka: обмен ещё не выполнен";
        }
        String source = SourceLinkData.source(work);
        SourceAccounts.Adapter adapter = SourceAccounts.get(source);
        String site;
        if (adapter == null || !adapter.canWriteProgress())
            site = "Сайт: синхронизация позиции не поддерживается";
        else if (!adapter.connected(context))
            site = "Сайт: войдите в аккаунт источника";
        else if (!SourceAccounts.enabled(context, source))
            site = "Сайт: обмен приостановлен";
        else {
            JSONObject status = adapter.progressState(context, work);
            String local, remote;
            boolean dirty;
            // Private-API adapters nest positions in local and remote objects and use
            // dirtyPosition; other adapters report flat strings.
            if (adapter.privateApi()) {
                JSONObject localObject = status.optJSONObject("local");
                JSONObject remoteObject = status.optJSONObject("remote");
                local = localObject == null ? "" : localObject.optString("position");
                remote = remoteObject == null ? "" : remoteObject.optString("position");
                dirty = status.optBoolean("dirtyPosition");
            } else {
                local = status.optString("local");
                remote = status.optString("remote");
                dirty = status.optBoolean("dirty");
            }
            boolean baselineKnown = status.optBoolean("baselineKnown")
                    && status.optLong("checkedAt") > 0L;
            // Requires no pending edits, no conflict, a baseline checked at least once, and equal
            // non-empty positions. For example, "12" against "12" is confirmed only when checkedAt
            // > 0.
            boolean confirmed = !dirty && !status.optBoolean("conflict")
                    && baselineKnown && !local.isEmpty() && local.equals(remote);
            site = "Сайт: " + (confirmed
                    ? "позиция подтверждена" : "позиция не подтверждена");
        }
        return "На устройстве: сохранено\n" + cloud + "\n" + site;
    }
}
