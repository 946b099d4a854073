/*
 * Keeps the reader's local state as JSON objects under prefixed string keys ("work:", "sync:",
 * "history:", "site-state:" and others) in one SQLite table, plus a library_work_index table that
 * mirrors each "work:" row in projected form. LocalState is the facade: writes take the shared
 * LOCK, pass through enrichment and sync capture hooks that can add extra rows, and land in one
 * transaction. After that they fire change notifications and schedule background jobs. StateDb
 * owns the schema, keeps the index in step row by row and runs paged scans in key order. One
 * StateDb per database path is shared by the whole process, so every LocalState instance sees the
 * same data and the same lock.
 */
package me.zaza.reader;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalState {

    /**
     * One process-wide monitor that serializes writes and read-modify-write sequences across every
     * LocalState and StateDb. Java monitors are reentrant, so member(), local() and catalog() can
     * call put() while already holding it.
     */
    static final Object LOCK = new Object();
    /**
     * Counts changes to keys under the reading-related prefixes listed in changed(); it only ever
     * increases and does not record which key changed.
     */
    static final AtomicLong READING_REVISION = new AtomicLong();
    /**
     * Copy-on-write, so changed() can iterate without locking while listeners register or
     * unregister, even from inside a callback.
     */
    static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Keyed by the absolute database file path; database() keeps at most one helper per path for
     * the life of the process.
     */
    static final Map<String, StateDb> DATABASES = new ConcurrentHashMap<>();
    final Context context;
    final StateDb store;

    /**
     * Keeps only the application context. The legacy preference import runs here, before any read
     * through this instance, so later reads already include the imported values.
     */
    LocalState(Context context) {
        this.context = context.getApplicationContext();
        store = database(this.context);
        migrateLegacy();
    }

    /**
     * Double-checked lookup: the unlocked get serves the common case, and the second get under
     * LOCK stops two threads that both missed from building two helpers for one file. The path is
     * only the cache key; StateDb opens its database by name through SQLiteOpenHelper.
     */
    static StateDb database(Context context) {
        String path = context.getDatabasePath("reader-state-v2.db").getAbsolutePath();
        StateDb database = DATABASES.get(path);
        if (database != null) return database;
        synchronized (LOCK) {
            database = DATABASES.get(path);
            if (database == null) {
                database = new StateDb(context.getApplicationContext());
                DATABASES.put(path, database);
            }
            return database;
        }
    }

    /**
     * Called synchronously on the thread that wrote, once per announced key; clear() and batch()
     * produce one call for each key they touch.
     */
    interface Listener {
        void onChanged(String key);
    }

    void register(Listener listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    void unregister(Listener listener) {
        if (listener != null) LISTENERS.remove(listener);
    }

    /**
     * Listener exceptions are swallowed, so one failing listener cannot stop the others. The write
     * it reports has already been committed by then.
     */
    static void changed(String key) {
        // Only these prefixes move the revision; a "content:" key from contentChanged() notifies
        // listeners without changing it.
        if (key.startsWith("history:") || key.startsWith("sync:")
                || key.startsWith("work:") || key.startsWith("cloud:position:")
                || key.startsWith("site-state:"))
            READING_REVISION.incrementAndGet();
        for (Listener listener : LISTENERS) {
            try {
                listener.onChanged(key);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Null or blank sources are dropped. Otherwise listeners get "content:" plus the trimmed
     * source, so " abc " becomes "content:abc". No row is written.
     */
    static void contentChanged(String source) {
        String clean = source == null ? "" : source.trim();
        if (!clean.isEmpty()) changed("content:" + clean);
    }

    /**
     * Never returns null: a missing row becomes "{}" and unparsable text becomes an empty object,
     * so callers cannot tell missing from corrupt. Each call parses a fresh object, so editing the
     * result changes nothing until put().
     */
    JSONObject get(String key) {
        String row = store.value(key);
        try { return new JSONObject(row == null ? "{}" : row); }
        catch (Exception error) { return new JSONObject(); }
    }

    boolean contains(String key) {
        return store.contains(key);
    }

    /**
     * Returns the millisecond timestamp that writeRow recorded for the key, or 0 when the key is
     * absent.
     */
    long updated(String key) {
        try (Cursor cursor = store.getReadableDatabase().query(
                "records", new String[]{"updated"}, "k=?",
                new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    boolean isEmpty() {
        return store.count() == 0;
    }

    /**
     * Both caches are invalidated before the rows go. Keys are read under the lock together with
     * the delete, so the keys announced afterwards match exactly what was removed, in key order.
     * The meta table is kept, so the legacy-import and index-done markers survive and old
     * preferences are not imported again.
     */
    void clear() {
        ReaderStateWrites.invalidate(context);
        HubStartupCache.invalidate(context);
        Set<String> keys;
        synchronized (LOCK) {
            keys = store.keys();
            store.clear();
        }
        for (String key : keys) changed(key);
    }

    /**
     * Under LOCK the object may be enriched against the stored row, and then the sync hooks may
     * append extra rows to the batch. A lone row takes the single-row path; more rows go in one
     * transaction. Afterwards only the primary key is announced. Extra rows schedule the cloud
     * job, plus the site job when any added key is "site-state:".
     */
    void put(String key, JSONObject object) {
        Map<String, String> batch = new LinkedHashMap<>();
        synchronized (LOCK) {
            // Enrichment needs the previous stored value, so it runs inside the lock before this
            // write replaces it. A failure aborts the whole put with nothing written and nothing
            // announced.
            if (key.startsWith("work:") && AppSettings.prefs(context)
                    .getBoolean("libraryModelV1", false)) {
                try {
                    object = HubWorkModel.enrich(object, get(key));
                } catch (Exception error) {
                    throw new IllegalStateException("work_model", error);
                }
            }
            // The primary row goes in first, and LinkedHashMap keeps that order, so it is also
            // written first in the transaction.
            batch.put(key, object.toString());
            SiteAccountSync.captureUnchecked(context, key, null, object, batch);
            SkazkaCloudSync.capture(context, key, null, object, batch);
            // A size of 1 means neither hook added anything.
            if (batch.size() == 1) {
                store.put(key, object.toString());
            } else {
                store.batch(batch);
            }
        }
        // Unlike batch(), which announces every written key, rows that the hooks added are not
        // announced here.
        changed(key);
        if (batch.size() > 1) {
            SkazkaCloudJob.schedule(context);
            if (batch.keySet().stream()
                    .anyMatch(writeKey -> writeKey.startsWith("site-state:")))
                SiteAccountJob.schedule(context, true);
        }
        // Retention is scheduled for reading keys even when the hooks added nothing.
        if (key.startsWith("history:") || key.startsWith("sync:")
                || key.startsWith("site-state:"))
            ReadingRetention.schedule(context);
    }

    /**
     * Returns values in key order; rows that fail to parse are skipped silently by forEach.
     */
    List<JSONObject> all(String prefix) {
        List<JSONObject> values = new ArrayList<>();
        forEach(prefix, (key, value) -> values.add(value));
        return values;
    }

    /**
     * Rewrites each row's "chapter" through SiteAccountSync.chapterRecord in the returned copies
     * only; nothing is stored back. A JSON failure is wrapped as IllegalStateException, but
     * forEach catches every exception from the visitor, so that row is left out of the result and
     * the scan goes on.
     */
    List<JSONObject> syncRows(String prefix) {
        List<JSONObject> values = new ArrayList<>();
        forEach(prefix, (key, value) -> {
            JSONObject chapter = value.optJSONObject("chapter");
            if (chapter != null) {
                try {
                    value.put("chapter",
                            SiteAccountSync.chapterRecord(chapter));
                } catch (org.json.JSONException error) {
                    throw new IllegalStateException(error);
                }
            }
            values.add(value);
        });
        return values;
    }

    /**
     * Collects the rows under all given prefixes in one pass in key order, so a key covered by two
     * prefixes appears once. With no prefixes, every row is returned. Unparsable rows are left
     * out.
     */
    Map<String, JSONObject> entries(String... prefixes) {
        Map<String, JSONObject> values = new LinkedHashMap<>();
        store.visitPrefixes(prefixes, (key, row) -> {
            try {
                values.put(key, new JSONObject(row));
            } catch (org.json.JSONException ignored) {
            }
        });
        return values;
    }

    int count(String prefix) {
        return store.countPrefix(prefix);
    }

    /**
     * A null visitor does nothing. Any exception, whether from parsing or from the visitor, skips
     * that row and the scan continues; forEachStrict stops instead.
     */
    void forEach(String prefix, BiConsumer<String, JSONObject> visitor) {
        if (visitor == null) return;
        store.visit(prefix, (key, row) -> {
            try {
                visitor.accept(key, new JSONObject(row));
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Builds any missing index entries first, which can take several short write transactions on
     * the first call in a process. Unlike forEach, a malformed index row ends the scan with
     * IllegalStateException.
     */
    void forEachLibraryIndex(BiConsumer<String, JSONObject> visitor) {
        store.ensureLibraryIndex();
        store.visitLibraryIndex((key, row) -> {
            try {
                visitor.accept(key, new JSONObject(row));
            } catch (org.json.JSONException error) {
                throw new IllegalStateException("library_index", error);
            }
        });
    }

    /**
     * A missing entry gives an empty object; a malformed one throws instead of being hidden.
     */
    JSONObject libraryIndex(String key) {
        store.ensureLibraryIndex();
        String row = store.libraryValue(key);
        try {
            return new JSONObject(row == null ? "{}" : row);
        } catch (org.json.JSONException error) {
            throw new IllegalStateException("library_index", error);
        }
    }

    /**
     * Carries a checked exception out of a BiConsumer, which cannot throw one; forEachStrict
     * unwraps it so callers see the visitor's own exception.
     */
    static final class ScanFailure extends RuntimeException {
        final Exception error;

        ScanFailure(Exception error) {
            super(error);
            this.error = error;
        }
    }

    interface StrictVisitor {
        void accept(String key, JSONObject value) throws Exception;
    }

    /**
     * The first failing row stops the scan and its exception is rethrown unchanged. visitRowsWhile
     * closes each page's cursor before visiting, so the throw leaves no cursor open.
     */
    void forEachStrict(String prefix, StrictVisitor visitor) throws Exception {
        try {
            store.visit(prefix, (key, row) -> {
                try {
                    visitor.accept(key, new JSONObject(row));
                } catch (Exception error) {
                    throw new ScanFailure(error);
                }
            });
        } catch (ScanFailure failure) {
            throw failure.error;
        }
    }

    /**
     * Stops as soon as the visitor returns false, and a row that fails to parse counts as
     * continuing. Pages here hold 32 rows, against 128 for forEach, so fewer rows are read past an
     * early stop.
     */
    void forEachWhile(String[] prefixes,
            java.util.function.BiPredicate<String, JSONObject> visitor) {
        store.visitPrefixesWhile(prefixes, (key, row) -> {
            try {
                return visitor.test(key, new JSONObject(row));
            } catch (org.json.JSONException ignored) {
                return true;
            }
        });
    }

    /**
     * Works on a copy, so enrichment can replace values without touching the caller's map. Every
     * value is written, and each of the caller's entries also passes through the sync hooks, which
     * may add rows; everything commits in one transaction. Afterwards every written key is
     * announced, including rows the hooks added. An empty map returns before taking the lock.
     */
    void batch(Map<String, JSONObject> values) {
        if (values.isEmpty()) return;
        Map<String, JSONObject> original = new LinkedHashMap<>(values);
        Map<String, String> batch = new LinkedHashMap<>();
        boolean reading = false;
        synchronized (LOCK) {
            // All enrichment runs before store.batch writes anything, so each entry merges with
            // its row as it stood before this call.
            if (AppSettings.prefs(context)
                    .getBoolean("libraryModelV1", false)) {
                for (Map.Entry<String, JSONObject> entry : original.entrySet()) {
                    if (entry.getKey().startsWith("work:")) {
                        try {
                            entry.setValue(HubWorkModel.enrich(
                                    entry.getValue(), get(entry.getKey())));
                        } catch (Exception error) {
                            throw new IllegalStateException("work_model", error);
                        }
                    }
                }
            }
            for (Map.Entry<String, JSONObject> entry : original.entrySet()) {
                batch.put(entry.getKey(), entry.getValue().toString());
                // Set if any caller key is reading progress; it decides whether retention is
                // scheduled after the lock is released.
                reading |= entry.getKey().startsWith("sync:")
                        || entry.getKey().startsWith("history:")
                        || entry.getKey().startsWith("site-state:");
            }
            // Iterates over the caller's entries only, so rows the hooks add are not fed back
            // through the hooks.
            for (Map.Entry<String, JSONObject> entry : original.entrySet()) {
                SiteAccountSync.captureUnchecked(context,
                        entry.getKey(), null, entry.getValue(), batch);
                SkazkaCloudSync.capture(context,
                        entry.getKey(), null, entry.getValue(), batch);
            }
            store.batch(batch);
        }
        // Hook additions are detected by growth past the caller's entry count. For example, two
        // entries in and three rows written schedules the cloud job.
        if (batch.size() > original.size()) {
            SkazkaCloudJob.schedule(context);
            if (batch.keySet().stream()
                    .anyMatch(writeKey -> writeKey.startsWith("site-state:")))
                SiteAccountJob.schedule(context, true);
        }
        for (String key : batch.keySet()) changed(key);
        if (reading) ReadingRetention.schedule(context);
    }

    void remove(String key) {
        removeAll(java.util.Collections.singleton(key));
    }

    /**
     * Each key goes to the cloud hook with a null value, and the hook may add rows to write. The
     * deletes and those rows commit in one transaction. Empty input returns before locking.
     * Removing any "work:" key drops the startup cache, and the cloud job is scheduled only if a
     * hook produced rows.
     */
    void removeAll(Collection<String> keys) {
        if (keys.isEmpty()) return;
        Map<String, String> cloudOperations = new LinkedHashMap<>();
        synchronized (LOCK) {
            for (String key : keys) {
                SkazkaCloudSync.capture(context, key, null, null,
                        cloudOperations);
            }
            store.removeAndWrite(keys, cloudOperations);
        }
        for (String key : keys) changed(key);
        if (keys.stream().anyMatch(key -> key.startsWith("work:")))
            HubStartupCache.invalidate(context);
        if (!cloudOperations.isEmpty()) SkazkaCloudJob.schedule(context);
    }

    /**
     * Read-modify-write under LOCK, so no other writer can slip in between the get and the put. A
     * missing row starts from an empty object. The hidden flag is cleared, and addedAt is stamped
     * only when absent, so adding the same work again keeps its first time.
     */
    void member(String source) {
        synchronized (LOCK) {
            try {
                JSONObject work = get("work:" + source);
                work.put("url", source).put("libraryMember", true)
                        .remove("hiddenFromLibrary");
                if (!work.has("addedAt")) {
                    work.put("addedAt", System.currentTimeMillis());
                }
                put("work:" + source, work);
            } catch (org.json.JSONException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /**
     * Shape is "sync:" + site + ":" + SyncPolicy.work(source); for site "a" every key starts with
     * "sync:a:".
     */
    String syncKey(String site, String source) {
        return "sync:" + site + ":" + SyncPolicy.work(source);
    }

    JSONObject sync(String site, String source) {
        return get(syncKey(site, source));
    }

    /**
     * Records a local reading position. Off the main thread it forwards chapter links and then
     * takes one route: private-API accounts go to SiteAccountSync, sources meeting the condition
     * below update their "sync:" row, and all others write nothing.
     */
    void local(String site, JSONObject chapter, int lastVisible) {
        // On the main thread, a compact copy is handed to the write queue instead.
        if (ReaderStateWrites.main()) {
            try {
                // Round-tripping through a string makes a separate object, so later edits by the
                // caller to chapter do not reach the queued call, which runs this same method
                // again off the main thread.
                JSONObject snapshot = new JSONObject(
                        SyncChapterRecord.compact(chapter).toString());
                ReaderStateWrites.submitForSource(context, snapshot.optString("url"),
                        () -> local(site, snapshot, lastVisible));
                return;
            } catch (org.json.JSONException error) {
                throw new IllegalStateException("progress_snapshot", error);
            }
        }
        SourceWorkLinks.forward(context, chapter);
        SourceManifest manifest = SourceAdapters.forUrl(
                chapter.optString("url"));
        SourceAccounts.Adapter account = manifest == null ? null
                : SourceAccounts.get(manifest.id);
        // Private-API accounts take the site-specific path and never touch the generic sync row.
        if (account != null && account.privateApi()) {
            SiteAccountSync.local(context, manifest.id, chapter, lastVisible);
            return;
        }
        // Only non-API URLs qualify, and only when no manifest matches, the manifest id is
        // "zazaza", or GroupleSources recognizes the URL.
        if (!ApiSourceUrls.site(chapter.optString("url"))
                && (manifest == null
                        || "zazaza".equals(manifest.id)
                        || GroupleSources.forUrl(chapter.optString("url"))
                                != null)) {
            // With an empty site there is no sync key to write under.
            if (site.isEmpty()) return;
            synchronized (LOCK) {
                try {
                    String key = syncKey(site, chapter.getString("url"));
                    JSONObject sync = get(key);
                    // The position joins the chapter URL and the page, for example url +
                    // "#page=7", normalized by SyncPolicy.position.
                    String position = SyncPolicy.position(chapter.getString("url")
                            + "#page=" + lastVisible);
                    // A repeat of the stored position is written only when
                    // SyncPolicy.needsPhoneReading still asks for it; otherwise calling again for
                    // the same page is a no-op.
                    if (!position.equals(sync.optString("local"))
                            || SyncPolicy.needsPhoneReading(sync)) {
                        // Compares against the last local position, or against the baseline when
                        // no local one is stored yet.
                        String previous = sync.optString("local", sync.optString("baseline"));
                        Integer order = SyncPolicy.comparePositions(position, previous);
                        // A negative comparison marks a rewind. rewindFrom is set only on the
                        // first step back, so a run of rewinds keeps the starting point: local at
                        // page 20, then pages 10 and 5, leaves rewindFrom at the page-20 position.
                        if (order != null && order < 0) {
                            if (!"rewind".equals(sync.optString("progressIntent")))
                                sync.put("rewindFrom", previous);
                            sync.put("progressIntent", "rewind");
                        } else if ("rewind".equals(sync.optString("progressIntent"))) {
                            Integer catchup = SyncPolicy.comparePositions(position,
                                    sync.optString("rewindFrom", previous));
                            if (catchup != null && catchup >= 0)
                                sync.put("progressIntent", "forward").remove("rewindFrom");
                        } else {
                            // When not rewinding, any step that is not backwards, including an
                            // incomparable one, counts as forward.
                            sync.put("progressIntent", "forward");
                        }
                        // The chapter record is rebuilt from the new chapter, with
                        // SyncChapterRecord.recover also given the previous stored record. Setting
                        // dirty and raising revision by one marks the row as changed since its
                        // last sync.
                        sync.put("account", site)
                                .put("work", SyncPolicy.work(chapter.getString("url")))
                                .put("local", position)
                                .put("chapter", SyncChapterRecord.recover(
                                        SiteAccountSync.chapterRecord(chapter),
                                        sync.optJSONObject("chapter")))
                                .put("dirty", true)
                                .put("revision", sync.optLong("revision") + 1)
                                .put("changedAt", System.currentTimeMillis());
                        put(key, sync);
                    }
                } catch (org.json.JSONException error) {
                    throw new IllegalStateException(error);
                }
            }
        }
    }

    /**
     * Creates the sync row only when it has no account yet, so it never overwrites progress
     * written by local(). Off the main thread every error, including a chapter without a url, is
     * swallowed.
     */
    void track(String site, JSONObject chapter) {
        if (ReaderStateWrites.main()) {
            try {
                JSONObject snapshot = new JSONObject(
                        SyncChapterRecord.compact(chapter).toString());
                ReaderStateWrites.submitForSource(context, snapshot.optString("url"),
                        () -> track(site, snapshot));
                return;
            } catch (org.json.JSONException error) {
                throw new IllegalStateException("progress_snapshot", error);
            }
        }
        // An empty site or an API-site URL is ignored.
        if (site.isEmpty() || ApiSourceUrls.site(chapter.optString("url"))) return;
        synchronized (LOCK) {
            try {
                String key = syncKey(site, chapter.getString("url"));
                JSONObject sync = get(key);
                if (!sync.has("account")) {
                    sync.put("account", site)
                            .put("work", SyncPolicy.work(chapter.getString("url")))
                            .put("chapter",
                                    SiteAccountSync.chapterRecord(chapter));
                    put(key, sync);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Merges a fetched catalog entry into the "work:" row under LOCK and then kicks the chapter
     * and matching jobs. Fields are copied only when present and non-empty, so a sparse response
     * keeps stored values. An exception anywhere ends the update silently; one thrown before put()
     * leaves the row unchanged.
     */
    void catalog(JSONObject catalogWork) {
        synchronized (LOCK) {
            try {
                String source = SyncPolicy.work(catalogWork.getString("url"));
                String key = "work:" + source;
                JSONObject work = get(key);
                // A work first seen through the catalog starts outside the library; an existing
                // row keeps its membership flag.
                if (!work.has("url")) work.put("libraryMember", false);
                // Runs before any field is overwritten, so it sees the stored work next to the
                // incoming catalog data.
                ChapterUpdates.record(context, work, catalogWork);
                String title = catalogWork.optString("workTitle").trim();
                // The title prefers a non-blank workTitle, then title, then the source itself.
                work.put("url", source).put("title", title.isEmpty()
                        ? catalogWork.optString("title", source) : title);
                // A GroupleSources match takes precedence over a manifest; a manifest without ota
                // data is recorded as IMAGE.
                GroupleSources.Site cataloged = GroupleSources.forUrl(source);
                if (cataloged != null) {
                    work.put("sourceId", cataloged.id)
                            .put("contentKind", cataloged.kind.name());
                } else {
                    SourceManifest otaSource = SourceAdapters.forUrl(source);
                    if (otaSource != null) {
                        work.put("sourceId", otaSource.id)
                                .put("contentKind", otaSource.ota == null
                                        ? "IMAGE" : otaSource.ota.kind);
                    }
                }
                for (String field : new String[]{
                        "sourceExternalId", "sourcePackage"}) {
                    if (catalogWork.has(field)) {
                        work.put(field, catalogWork.get(field));
                    }
                }
                if (catalogWork.optInt("metadataSourceSchema") > 0) {
                    work.put("metadataSourceSchema",
                            catalogWork.optInt("metadataSourceSchema"));
                }
                if (!catalogWork.optString("kind").isEmpty()) {
                    work.put("kind", catalogWork.optString("kind"));
                }
                // A changed cover invalidates the cached image before the new URL is stored; a
                // first cover invalidates nothing.
                if (!CatalogCoverPolicy.url(catalogWork).isEmpty()) {
                    String catalogCover = CatalogCoverPolicy.url(catalogWork);
                    String oldCover = work.optString("cover");
                    if (!oldCover.isEmpty() && !oldCover.equals(catalogCover)) {
                        CoverLoader.invalidate(context, source);
                    }
                    work.put("cover", catalogCover)
                            .put("catalogCover", catalogCover);
                }
                if (!catalogWork.optString("description").trim().isEmpty())
                    work.put("description", catalogWork.optString("description"));
                // Chapters merge by chapter key: stored ones first, then incoming ones either
                // replace a key in place or append. Stored [a, b] with incoming [b', c] gives [a,
                // b', c]. An empty incoming list leaves the stored chapters untouched.
                JSONArray incoming = catalogWork.optJSONArray("chapters");
                if (incoming != null && incoming.length() > 0) {
                    LinkedHashMap<String, JSONObject> merged =
                            new LinkedHashMap<>();
                    JSONArray existing = work.optJSONArray("chapters");
                    SourceManifest catalogSource = SourceAdapters.forUrl(source);
                    // Replace mode drops the stored list and keeps only incoming chapters. It
                    // needs the complete-list flag plus a manifest whose identity rules ask for
                    // "replace".
                    boolean replaceCatalog = catalogWork.optBoolean("chapterListComplete")
                            && catalogSource != null
                            && catalogSource.ota != null
                            && catalogSource.ota.identityRules != null
                            && "replace".equals(catalogSource.ota.identityRules.catalogMode);
                    if (!replaceCatalog && existing != null) {
                        for (int index = 0; index < existing.length(); index++) {
                            JSONObject chapter = existing.optJSONObject(index);
                            if (chapter != null)
                                merged.put(ZazaSource.chapterKey(
                                        chapter.optString("url")), chapter);
                        }
                    }
                    for (int index = 0; index < incoming.length(); index++) {
                        JSONObject chapter = incoming.optJSONObject(index);
                        if (chapter != null) {
                            merged.put(ZazaSource.chapterKey(
                                    chapter.optString("url")), chapter);
                        }
                    }
                    JSONArray chapters = new JSONArray();
                    for (JSONObject chapter : merged.values()) chapters.put(chapter);
                    work.put("chapters", chapters);
                }
                // List fields are replaced wholesale, never merged, and only by non-empty arrays.
                for (String field : new String[]{
                                "genres", "tags", "authors", "writers",
                                "artists", "creators", "publishers",
                                "translators", "formats",
                        "alternativeTitles"}) {
                    if (catalogWork.optJSONArray(field) != null
                            && catalogWork.optJSONArray(field).length() > 0) {
                        work.put(field, catalogWork.getJSONArray(field));
                    }
                }
                if (catalogWork.optJSONArray("coverGallery") != null
                        && catalogWork.optJSONArray("coverGallery").length() > 0) {
                    work.put("coverGallery",
                            catalogWork.getJSONArray("coverGallery"));
                }
                // Text fields are skipped when blank, but a non-blank value is stored untrimmed.
                for (String field : new String[]{"language",
                        "publicationStatus", "translationStatus",
                        "siteStatus", "releaseDate", "ageRating"}) {
                    if (!catalogWork.optString(field).trim().isEmpty()) {
                        work.put(field, catalogWork.optString(field));
                    }
                }
                if (catalogWork.has("completed")) {
                    work.put("completed", catalogWork.optBoolean("completed"));
                }
                if (catalogWork.has("chapterListComplete")) {
                    work.put("chapterListComplete",
                            catalogWork.optBoolean("chapterListComplete", false));
                }
                JSONObject syncState = catalogWork.optJSONObject("syncMeta");
                if (syncState != null) work.put("syncMeta", syncState);
                // updatedAt is stamped on every merge that gets this far, even if no field
                // changed.
                work.put("updatedAt", System.currentTimeMillis());
                put(key, work);
                // These jobs are scheduled while LOCK is still held.
                ChapterAutoJob.schedule(context);
                ChapterUpdates.reconcileSoon(context);
                SourceWorkMatcher.kick(context, source);
            } catch (Exception ignored) {
            }
        }
    }

    interface Transaction {
        void run() throws Exception;
    }

    /**
     * Runs the operation inside one SQLite transaction while holding LOCK. LocalState writes made
     * inside join it, because transactions on one SQLiteDatabase nest, and they commit only if the
     * whole operation returns normally; an exception rolls everything back and propagates.
     * Notifications and job scheduling from inner calls happen at once, before the outer commit.
     */
    void transaction(Transaction operation) throws Exception {
        synchronized (LOCK) {
            SQLiteDatabase database = store.getWritableDatabase();
            database.beginTransaction();
            try {
                operation.run();
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Copies string values from the old preference file once and records a done marker in meta.
     * The volatile flag skips the database read after the first success, and the meta check under
     * LOCK catches a store migrated in an earlier process. Non-string preferences are skipped, and
     * importMissing never replaces an existing row, so a repeated run changes nothing already
     * stored.
     */
    void migrateLegacy() {
        if (store.legacyReady) return;
        synchronized (LOCK) {
            if ("done".equals(store.meta("legacy-reader-state-v1"))) {
                store.legacyReady = true;
                return;
            }
            SharedPreferences legacy = context.getSharedPreferences(
                    "reader-state-v1", Context.MODE_PRIVATE);
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, ?> entry : legacy.getAll().entrySet())
                if (entry.getValue() instanceof String) values.put(entry.getKey(),
                        (String) entry.getValue());
            store.importMissing(values);
            store.meta("legacy-reader-state-v1", "done");
            store.legacyReady = true;
        }
    }

    /**
     * Schema version 2: records holds k, v as JSON text and updated in milliseconds; meta holds
     * one-off markers; library_work_index mirrors "work:" rows in projected form. Write-ahead
     * logging lets reads run while a write is in progress.
     */
    static final class StateDb extends SQLiteOpenHelper {
        /**
         * Both flags are set at most once per process after their check or backfill; volatile
         * makes them visible to other threads without the lock.
         */
        volatile boolean legacyReady;
        volatile boolean libraryIndexReady;

        StateDb(Context context) {
            super(context, "reader-state-v2.db", null, 2);
            setWriteAheadLoggingEnabled(true);
        }

        /**
         * A fresh database starts with an empty index that has nothing to backfill, so it is
         * marked done at once and ensureLibraryIndex returns immediately.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE records(k TEXT PRIMARY KEY NOT NULL,"
                    + "v TEXT NOT NULL,updated INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY NOT NULL,"
                    + "v TEXT NOT NULL)");
            createLibraryIndex(db);
            db.execSQL("INSERT INTO meta(k,v) VALUES('library-index-v1',"
                    + "'done')");
            libraryIndexReady = true;
        }

        static void createLibraryIndex(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE library_work_index(k TEXT PRIMARY KEY "
                    + "NOT NULL,v TEXT NOT NULL,updated INTEGER NOT NULL)");
        }

        /**
         * Only 1 to 2 is supported. It adds an empty index table without a done marker, so
         * ensureLibraryIndex backfills it on first use. Any other version pair makes opening the
         * database fail.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            if (oldVersion != 1 || newVersion != 2) {
                throw new IllegalStateException("Unsupported local state schema "
                        + oldVersion + " -> " + newVersion);
            }
            createLibraryIndex(db);
        }

        /**
         * Keeps the index in step with a "work:" row inside the caller's transaction. Other keys
         * are ignored, rows without parsable JSON or without a url lose their entry, and the rest
         * are projected and upserted. A failed insert throws, which rolls back the caller's
         * transaction, including the records row.
         */
        void indexWork(SQLiteDatabase db, String key, String value,
                long updated) {
            if (!key.startsWith("work:")) return;
            JSONObject work;
            try {
                work = new JSONObject(value);
            } catch (org.json.JSONException error) {
                // A row that is not valid JSON gets no index entry.
                db.delete("library_work_index", "k=?", new String[]{key});
                return;
            }
            if (work.optString("url").isEmpty()) {
                db.delete("library_work_index", "k=?", new String[]{key});
                return;
            }
            try {
                JSONObject indexed = LibraryIndexData.project(work,
                        LibraryUi.compactFields(work));
                ContentValues values = new ContentValues();
                values.put("k", key);
                values.put("v", indexed.toString());
                values.put("updated", updated);
                if (db.insertWithOnConflict("library_work_index", null,
                        values, SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                    throw new IllegalStateException("library_index_write");
                }
            } catch (org.json.JSONException error) {
                throw new IllegalStateException("library_index", error);
            }
        }

        /**
         * Upserts the row and then its index entry on the same connection, so both commit or roll
         * back together with the caller's transaction.
         */
        void writeRow(SQLiteDatabase db, String key, String value,
                long updated) {
            ContentValues values = new ContentValues();
            values.put("k", key);
            values.put("v", value);
            values.put("updated", updated);
            if (db.insertWithOnConflict("records", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) < 0) {
                throw new IllegalStateException("Не удалось сохранить состояние");
            }
            indexWork(db, key, value, updated);
        }

        /**
         * Backfills index entries for "work:" rows that lack one. It reads up to 64 missing keys
         * at a time without the lock, then indexes them in short transactions of at most 16 rows
         * or about 16 ms each, taking LOCK for each so other writers can interleave. When a pass
         * finds nothing missing, the done marker is written and later calls return at once.
         */
        void ensureLibraryIndex() {
            if (libraryIndexReady || "done".equals(meta("library-index-v1"))) {
                libraryIndexReady = true;
                return;
            }
            String cursor = "";
            while (true) {
                java.util.ArrayList<String> missing = new java.util.ArrayList<>();
                try (Cursor rows = getReadableDatabase().rawQuery(
                        "SELECT r.k FROM records r LEFT JOIN library_work_index i"
                                + " ON i.k=r.k WHERE r.k>=? AND r.k<? AND"
                                + " r.k>? AND i.k IS NULL ORDER BY r.k LIMIT 64",
                        new String[]{"work:", "work:\uffff", cursor})) {
                    while (rows.moveToNext()) missing.add(rows.getString(0));
                }
                if (missing.isEmpty()) {
                    synchronized (LOCK) {
                        meta("library-index-v1", "done");
                        libraryIndexReady = true;
                    }
                    return;
                }
                for (int offset = 0; offset < missing.size();) {
                    synchronized (LOCK) {
                        SQLiteDatabase db = getWritableDatabase();
                        db.beginTransaction();
                        try {
                            // Each transaction handles at least one row and stops at 16 rows or
                            // once 16 ms of uptime have passed.
                            long deadline = SystemClock.uptimeMillis() + 16;
                            int batch = 0;
                            do {
                                cursor = missing.get(offset++);
                                // Checked again under the lock, since a concurrent write may have
                                // indexed or deleted the row after the unlocked query.
                                if (libraryValue(cursor) == null) {
                                    String value = value(cursor);
                                    if (value != null) {
                                        indexWork(db, cursor, value,
                                                System.currentTimeMillis());
                                    }
                                }
                                batch++;
                            } while (offset < missing.size()
                                    && batch < 16
                                    && SystemClock.uptimeMillis() < deadline);
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                }
            }
        }

        /**
         * Reprojects index entries, given as key to an array whose first element is the entry text
         * read earlier, and keeps librarySearch. It writes only if the stored entry still equals
         * that text canonically, and the UPDATE also matches the exact current text, so an entry
         * rewritten in between is left alone.
         */
        void upgradeReadingIndex(Map<String, String[]> rows) {
            for (Map.Entry<String, String[]> entry : rows.entrySet()) {
                try {
                    JSONObject indexed = new JSONObject(entry.getValue()[0]);
                    JSONObject metadata = LibraryIndexData.project(indexed, indexed);
                    metadata.put("librarySearch",
                            indexed.optString("librarySearch"));
                    synchronized (LOCK) {
                        String current = libraryValue(entry.getKey());
                        if (current == null || !SkazkaCloudData.canonical(
                                new JSONObject(current)).equals(
                                SkazkaCloudData.canonical(indexed))) {
                            continue;
                        }
                        ContentValues values = new ContentValues();
                        values.put("v", metadata.toString());
                        getWritableDatabase().update("library_work_index", values,
                                "k=? AND v=?",
                                new String[]{entry.getKey(), current});
                    }
                } catch (org.json.JSONException error) {
                    throw new IllegalStateException("library_index_upgrade",
                            error);
                }
            }
        }

        String libraryValue(String key) {
            try (Cursor cursor = getReadableDatabase().query(
                    "library_work_index", new String[]{"v"}, "k=?",
                    new String[]{key}, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        /**
         * Pages through index entries in key order, 64 per query and about 256K characters per
         * page, always at least one row. No cursor is open while the visitor runs, and the next
         * page starts after the last visited key.
         */
        void visitLibraryIndex(BiConsumer<String, String> visitor) {
            String cursor = "";
            while (true) {
                java.util.Map<String, String> rows = new LinkedHashMap<>();
                int bytes = 0;
                try (Cursor source = getReadableDatabase().query(
                        "library_work_index", new String[]{"k", "v"}, "k>?",
                        new String[]{cursor}, null, null, "k", "64")) {
                    while (source.moveToNext()) {
                        String key = source.getString(0);
                        String value = source.getString(1);
                        if (!rows.isEmpty()
                                && (long) bytes + value.length() > 262_144) {
                            break;
                        }
                        rows.put(key, value);
                        bytes += value.length();
                    }
                }
                if (rows.isEmpty()) return;
                for (java.util.Map.Entry<String, String> row : rows.entrySet()) {
                    visitor.accept(row.getKey(), row.getValue());
                    cursor = row.getKey();
                }
            }
        }

        /**
         * Returns null when the key is absent, unlike get(), which turns that into an empty
         * object.
         */
        String value(String key) {
            try (Cursor cursor = getReadableDatabase().query("records",
                    new String[]{"v"}, "k=?", new String[]{key},
                    null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        boolean contains(String key) {
            try (Cursor cursor = getReadableDatabase().query("records",
                    new String[]{"k"}, "k=?", new String[]{key},
                    null, null, null, "1")) {
                return cursor.moveToFirst();
            }
        }

        /**
         * A single-row write in its own transaction; inside an open transaction on this thread it
         * nests and commits with the outer one.
         */
        void put(String key, String value) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                writeRow(database, key, value, System.currentTimeMillis());
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        /**
         * All rows share one timestamp, and any failure rolls back the entire batch.
         */
        void batch(Map<String, String> values) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                long updated = System.currentTimeMillis();
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    writeRow(database, entry.getKey(), entry.getValue(), updated);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        Set<String> keys() {
            Set<String> values = new LinkedHashSet<>();
            try (Cursor cursor = getReadableDatabase().query("records",
                    new String[]{"k"}, null, null, null, null, "k")) {
                while (cursor.moveToNext()) values.add(cursor.getString(0));
            }
            return values;
        }

        int count() {
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM records", null)) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }

        /**
         * Only records and the index are emptied; meta is untouched.
         */
        void clear() {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                database.delete("records", null, null);
                database.delete("library_work_index", null, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        void remove(String key) {
            removeAll(java.util.Collections.singleton(key));
        }

        /**
         * Deletes from both tables, so no index entry outlives its row.
         */
        void deleteRow(SQLiteDatabase database, String key) {
            database.delete("records", "k=?", new String[]{key});
            database.delete("library_work_index", "k=?", new String[]{key});
        }

        void removeAll(Collection<String> keys) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                for (String key : keys) deleteRow(database, key);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        /**
         * Deletes run before writes, so a key that is both removed and written ends up written.
         */
        void removeAndWrite(Collection<String> keys,
                Map<String, String> values) {
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                for (String key : keys) deleteRow(database, key);
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    writeRow(database, entry.getKey(), entry.getValue(),
                            System.currentTimeMillis());
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        int countPrefix(String prefix) {
            if (prefix == null) prefix = "";
            try (Cursor cursor = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM records WHERE k>=? AND k<?",
                    new String[]{prefix, prefix + '\uffff'})) {
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        }

        void visit(String prefix, BiConsumer<String, String> visitor) {
            if (prefix == null) prefix = "";
            visitRows("k>=? AND k<?", new String[]{prefix, prefix
                    + '\uffff'}, visitor);
        }

        /**
         * Visits every row in range without early stopping, 128 rows per page.
         */
        void visitRows(String where, String[] arguments,
                BiConsumer<String, String> visitor) {
            visitRowsWhile(where, arguments, (key, value) -> {
                visitor.accept(key, value);
                return true;
            }, 128);
        }

        void visitRowsWhile(String where, String[] arguments,
                java.util.function.BiPredicate<String, String> visitor) {
            visitRowsWhile(where, arguments, visitor, 32);
        }

        void visitRowsWhile(String where, String[] arguments,
                java.util.function.BiPredicate<String, String> visitor,
                int chunkSize) {
            // Reads rows in key order, one page at a time, and closes each
            // cursor before the visitor sees its rows.
            String after = null;
            // Counts consecutive pages that failed with a row read error; any clean read resets
            // it.
            int skipped = 0;
            while (true) {
                java.util.Map<String, String> rows = new LinkedHashMap<>();
                java.util.List<String> cursorArguments = new java.util.ArrayList<>(
                        java.util.Arrays.asList(arguments));
                String cursorWhere = where;
                if (after != null) {
                    // Parentheses keep an OR-ed prefix expression grouped before the extra bound,
                    // and keys rise strictly from page to page, so no row is visited twice.
                    cursorWhere = "(" + where + ") AND k>?";
                    cursorArguments.add(after);
                }
                try (Cursor cursor = getReadableDatabase().query("records",
                        new String[]{"k", "v"}, cursorWhere,
                        cursorArguments.toArray(new String[0]), null, null,
                        "k", Integer.toString(chunkSize))) {
                    // Keeps a page to about 256K characters.
                    int bytes = 0;
                    while (cursor.moveToNext()) {
                        String key = cursor.getString(0);
                        String value = cursor.getString(1);
                        if (!rows.isEmpty()
                                && (long) bytes + key.length()
                                        + value.length() > 262_144) {
                            break;
                        }
                        rows.put(key, value);
                        bytes += key.length() + value.length();
                    }
                    skipped = 0;
                } catch (IllegalStateException error) {
                    // An unreadable row is retried a few times; rows already
                    // read in this page are still visited.
                    if (error.getMessage() == null
                            || !error.getMessage().contains("Couldn't read row")
                            || ++skipped > 3) throw error;
                    // With nothing read, the same page is queried again, and each retry counts
                    // toward the limit of three.
                    if (rows.isEmpty()) continue;
                }
                if (rows.isEmpty()) return;
                for (java.util.Map.Entry<String, String> row : rows.entrySet()) {
                    // A false from the visitor ends the whole scan at once, not just the page.
                    if (!visitor.test(row.getKey(), row.getValue())) return;
                    after = row.getKey();
                }
            }
        }

        void visitPrefixes(String[] prefixes, BiConsumer<String, String> visitor) {
            visitPrefixesWhile(prefixes, (key, value) -> {
                visitor.accept(key, value);
                return true;
            });
        }

        /**
         * ORs one key range per prefix; null or empty prefixes become the always-true "1", which
         * visits every row. {"a:", "b:"} gives (k>=? AND k<?) OR (k>=? AND k<?) with four
         * arguments.
         */
        void visitPrefixesWhile(String[] prefixes,
                java.util.function.BiPredicate<String, String> visitor) {
            java.util.List<String> arguments = new java.util.ArrayList<>();
            String where = null;
            if (prefixes != null && prefixes.length > 0) {
                StringBuilder expression = new StringBuilder();
                for (String prefix : prefixes) {
                    if (expression.length() > 0) expression.append(" OR ");
                    expression.append("(k>=? AND k<?)");
                    arguments.add(prefix);
                    arguments.add(prefix + '\uffff');
                }
                where = expression.toString();
            }
            visitRowsWhile(where == null ? "1" : where,
                    arguments.toArray(new String[0]), visitor);
        }

        /**
         * Overlapping prefixes still give each key once, since the query returns each row a single
         * time.
         */
        Map<String, String> scan(String... prefixes) {
            Map<String, String> values = new LinkedHashMap<>();
            visitPrefixes(prefixes, values::put);
            return values;
        }

        /**
         * Existing rows are kept as they are, and an index entry is written when the insert
         * reports success. Empty input opens no transaction.
         */
        void importMissing(Map<String, String> values) {
            if (values.isEmpty()) return;
            SQLiteDatabase database = getWritableDatabase();
            database.beginTransaction();
            try {
                long updated = System.currentTimeMillis();
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    ContentValues content = new ContentValues();
                    content.put("k", entry.getKey());
                    content.put("v", entry.getValue());
                    content.put("updated", updated);
                    if (database.insertWithOnConflict("records", null, content,
                            SQLiteDatabase.CONFLICT_IGNORE) >= 0L) {
                        indexWork(database, entry.getKey(), entry.getValue(),
                                updated);
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }

        /**
         * A missing marker reads as an empty string, never null.
         */
        String meta(String key) {
            try (Cursor cursor = getReadableDatabase().query("meta",
                    new String[]{"v"}, "k=?", new String[]{key},
                    null, null, null)) {
                return cursor.moveToFirst() ? cursor.getString(0) : "";
            }
        }

        /**
         * Upserts the marker, and a failed write throws rather than leaving the marker silently
         * unset.
         */
        void meta(String key, String value) {
            ContentValues values = new ContentValues();
            values.put("k", key);
            values.put("v", value);
            if (getWritableDatabase().insertWithOnConflict("meta", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) < 0L) {
                throw new IllegalStateException("Не удалось завершить миграцию локальной базы");
            }
        }
    }
}
