/*
 * Keeps each work's reading position and folder choice for signed-in source-site accounts in
 * LocalState, and reconciles them with the remote site. Local edits go through local, folder and
 * capture. Each writes a per-work record under prefix(namespace) plus the work id, sets a dirty
 * flag, bumps the record's revision and schedules a job. kick and run then call process on one
 * background thread: it refreshes folder metadata, imports remote list pages and pushes due
 * records through SiteAccountTransaction. Shared records change under LocalState.LOCK, and a
 * changed revision tells the background pass to discard its result. summary turns the stored state
 * into a status line.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.source.SourceResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SiteAccountSync {
    /**
     * Upper bound on records that one process pass hands to SiteAccountTransaction; records
     * skipped before the guard check do not count toward it.
     */
    static final int BATCH = 20;
    /**
     * A single worker thread, so at most one run executes at a time and passes never overlap on
     * the same records.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * True from the moment kick queues a run until that run finishes; kick calls made while it is
     * set return without queuing anything.
     */
    static final AtomicBoolean QUEUED = new AtomicBoolean();
    /**
     * Per-thread flag set while the sync itself writes imported categories; capture checks it so
     * those writes are not turned back into outgoing folder changes, while user writes on other
     * threads are still captured.
     */
    static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);

    /**
     * Key prefix for per-work sync records of one account partition; for namespace "p1" a record
     * for work W is stored under "site-state:p1:" followed by W.
     */
    static String prefix(String namespace) {
        return "site-state:" + namespace + ":";
    }

    /**
     * Key of the single per-namespace meta record holding folders, folderMappings, folderSnapshot,
     * cursor, import flags, checkedAt and root-level retry fields.
     */
    static String metaKey(String namespace) {
        return "site-account:" + namespace;
    }

    /**
     * Returns "" when no adapter is registered for the source; callers treat an empty partition as
     * no connected account.
     */
    static String partition(Context context, String source) {
        SourceAccounts.Adapter adapter = SourceAccounts.get(source);
        return adapter == null ? "" : adapter.partition(context);
    }

    /**
     * Returns an empty object rather than null when there is no partition, so callers can use opt*
     * reads directly.
     */
    static JSONObject state(Context context, String source, String work) {
        String namespace = partition(context, source);
        return namespace.isEmpty() ? new JSONObject()
                : new LocalState(context).get(prefix(namespace) + work);
    }

    static JSONObject chapterRecord(JSONObject value) throws JSONException {
        return SyncChapterRecord.compact(value);
    }

    /**
     * Tells whether the chapter snapshot stored with a pending position is still valid. A null
     * chapter counts as current, which lets folder-only records pass the guard. For checkpoint
     * chapters it also requires an entry with the same url and sourceContentId in the library
     * record's chapters list.
     */
    static boolean chapterCurrent(
            Context context,
            LocalState cache,
            JSONObject chapter) {
        if (chapter == null) return true;
        if (!SourceWorkLinks.currentCheckpoint(context, chapter)) return false;
        if (!chapter.optBoolean("chapterCheckpoint")) return true;
        // The library record key is derived from the chapter url through SyncPolicy.work, the same
        // mapping local uses for positions.
        JSONArray checkpoints = cache.get("work:" + SyncPolicy.work(chapter.optString("url")))
                .optJSONArray("chapters");
        // No chapters list means the checkpoint cannot be confirmed, so the push for this record
        // is held back.
        if (checkpoints == null) return false;
        for (int i = 0; i < checkpoints.length(); i++) {
            JSONObject item = checkpoints.optJSONObject(i);
            if (item != null
                    && chapter.optString("url").equals(item.optString("url"))
                    && chapter.optString("sourceContentId").equals(
                    item.optString("sourceContentId"))) return true;
        }
        return false;
    }

    /**
     * Lets callers without a throws clause use capture; any failure is rethrown unchecked with the
     * "site_folder_save" message.
     */
    static void captureUnchecked(
            Context context,
            String key,
            JSONObject old,
            JSONObject value,
            Map<String, String> batch) {
        try {
            capture(context, key, old, value, batch);
        } catch (Exception error) {
            throw new IllegalStateException("site_folder_save", error);
        }
    }

    /**
     * Turns a change of a library record's category into a pending folder write for the linked
     * site account. It only adds the serialized record to batch, so the caller persists it
     * together with its own write. When old is null, the previous value is read from the cache.
     */
    static void capture(
            Context context,
            String key,
            JSONObject old,
            JSONObject value,
            Map<String, String> batch) throws Exception {
        // Writes made by importPage and applyCategory run with APPLYING set; capturing them would
        // mark a remote-derived folder as dirty and send it back to the site.
        if (APPLYING.get() || !key.startsWith("work:") || value == null) return;
        String work = key.substring("work:".length());
        String source = SourceLinkData.source(work);
        SourceAccounts.Adapter adapter = SourceAccounts.get(source);
        // Only private, writable lists of a connected and selected account are mirrored; any other
        // case leaves the category change purely local.
        if (adapter == null || !adapter.privateLists() || !adapter.canWriteLists()
                || !adapter.connected(context)
                || !SourceAccounts.selected(context, source)) return;
        LocalState cache = new LocalState(context);
        JSONObject previous = old != null ? old : cache.get(key);
        String category = value.optString("category");
        // An empty category or one equal to the previous value produces no folder write.
        if (category.isEmpty() || category.equals(previous.optString("category"))) return;
        String namespace = adapter.partition(context);
        JSONObject root = cache.get(metaKey(namespace));
        JSONObject mappings = root.optJSONObject("folderMappings");
        // Mappings appear only after process has fetched folders once; before that no category can
        // be translated.
        if (mappings == null) return;
        String folder = "";
        // Reverse lookup from category to folder id, since mappings go folder id to category. Two
        // folders mapped to the same category are ambiguous and abort the capture: with
        // {"a":"reading","b":"reading"}, the second match finds folder already "a" and returns.
        for (Iterator<String> iterator = mappings.keys(); iterator.hasNext(); ) {
            String next = iterator.next();
            if (category.equals(mappings.optString(next))) {
                if (!folder.isEmpty()) return;
                folder = next;
            }
        }
        if (folder.isEmpty()) return;
        String stateKey = prefix(namespace) + work;
        JSONObject item = cache.get(stateKey);
        JSONObject local = item.optJSONObject("local");
        // A new record starts from an empty transaction value.
        if (local == null) local = SiteAccountTransaction.value("", "");
        // Returning here keeps the revision unchanged when the target folder is already pending or
        // synced.
        if (folder.equals(local.optString("folder"))) return;
        local.put("folder", folder);
        // The retry policy sees every new local intent before the record is marked dirty; local,
        // folder and resolve make the same call.
        SiteAccountRetryPolicy.intent(item);
        // The revision bump makes any in-flight transaction for this record fail its guard and
        // discard its result.
        item.put("work", work)
                .put("source", source)
                .put("local", local)
                .put("dirtyFolder", true)
                .put("revision", item.optLong("revision") + 1);
        item.remove("linkedBookmark");
        batch.put(stateKey, item.toString());
    }

    /**
     * Records a new reading position for a page of a chapter and marks it for upload. Ineligible
     * accounts return silently, but a chapter without url or a position belonging to another
     * source ends in an IllegalStateException.
     */
    static void local(
            Context context,
            String source,
            JSONObject chapter,
            int page) {
        SourceAccounts.Adapter adapter = SourceAccounts.get(source);
        String namespace = partition(context, source);
        if (APPLYING.get() || namespace.isEmpty() || adapter == null
                || !adapter.canWriteProgress()
                || !SourceAccounts.selected(context, source)) return;
        try {
            // The position is built from the chapter url plus "#page=" and the page, and the work
            // id is derived from that position, not passed in.
            String position = SyncPolicy.position(chapter.getString(
                    "url") + "#page=" + page);
            String work = SyncPolicy.work(position);
            if (!source.equals(SourceLinkData.source(work))) {
                throw new IOException("foreign_site_progress");
            }
            LocalState cache = new LocalState(context);
            // The read, compare and write of the record are done under the shared lock, so process
            // cannot store a remote result between them.
            synchronized (LocalState.LOCK) {
                String key = prefix(namespace) + work;
                JSONObject item = cache.get(key);
                JSONObject local = item.optJSONObject("local");
                if (local == null) local = SiteAccountTransaction.value("", "");
                // An unchanged position returns without a revision bump or a job being scheduled.
                if (position.equals(local.optString("position"))) return;
            String old = local.optString("position");
            // A negative comparison result is treated as a rewind; a null result, meaning not
            // comparable, falls through to the other branches.
            Integer backward = adapter.comparePositions(
                    context,
                    position,
                    old);
            if (backward != null && backward < 0) {
                // rewindFrom keeps the position from before the first rewind in a series. With 50
                // then 30 then 20 it stays 50, because later rewinds do not overwrite it.
                if (!"rewind".equals(item.optString("progressIntent"))) {
                    item.put("rewindFrom", old);
                }
                item.put("progressIntent", "rewind");
            } else if ("rewind".equals(item.optString("progressIntent"))) {
                // While a rewind is pending, a forward move is measured against rewindFrom. After
                // 50, 30, 20, moving to 40 compares negative against 50 and stays a rewind; moving
                // to 60 turns the intent into forward and drops rewindFrom.
                Integer repaired = adapter.comparePositions(
                        context,
                        position,
                        item.optString("rewindFrom", old));
                if (repaired != null && repaired >= 0) {
                    item.put("progressIntent", "forward");
                    item.remove("rewindFrom");
                }
            } else {
                item.put("progressIntent", "forward");
            }
                SiteAccountRetryPolicy.intent(item);
                local.put("position", position);
                // The compact chapter snapshot stored here is what guard later checks through
                // chapterCurrent before any upload.
                item.put("work", work)
                        .put("source", source)
                        .put("local", local)
                        .put("chapter", chapterRecord(chapter))
                        .put("dirtyPosition", true)
                        .put("revision", item.optLong("revision") + 1)
                        .put("changedAt", System.currentTimeMillis());
                cache.put(key, item);
            }
            // The job is scheduled after the lock is released.
            SiteAccountJob.schedule(context, true);
        } catch (Exception error) {
            throw new IllegalStateException("site_progress_save", error);
        }

    }

    /**
     * Applies an explicit folder choice from the user and schedules the sync, throwing instead of
     * returning silently. selected is the partition the caller showed; a mismatch means the
     * account changed and sign-in is required.
     */
    static void folder(
            Context context,
            String source,
            String work,
            String folder,
            String selected) throws Exception {
        LocalState cache = new LocalState(context);
        synchronized (LocalState.LOCK) {
            String namespace = partition(context, source);
            if (namespace.isEmpty() || !namespace.equals(selected)
                    || !SourceAccounts.enabled(context, source)
                    || !SourceAccounts.get(source).canWriteLists()) {
                throw new IOException("source_sign_in_required");
            }
            // The folder id must appear in the folder list cached by the last process refresh; a
            // missing list means no folder is valid.
            JSONArray folders = cache.get(metaKey(namespace)).optJSONArray("folders");
            boolean valid = false;
            if (folders != null) {
                for (int i = 0; i < folders.length(); i++) {
                    valid |= folder.equals(folders.getJSONObject(i).getString("id"));
                }
            }
            // The work must also be a valid work id of this source, so one account's folder cannot
            // be applied to another site's work.
            if (!valid || !SourceLinkData.work(work)
                    || !source.equals(SourceLinkData.source(work))) {
                throw new IOException("invalid_site_folder");
            }
            String stateKey = prefix(namespace) + work;
            JSONObject item = cache.get(stateKey);
            JSONObject local = item.optJSONObject("local");
            if (local == null) local = SiteAccountTransaction.value("", "");
            SiteAccountRetryPolicy.intent(item);
            local.put("folder", folder);
            item.put("work", work)
                    .put("source", source)
                    .put("local", local)
                    .put("dirtyFolder", true)
                    .put("revision", item.optLong("revision") + 1);
            item.remove("linkedBookmark");
            cache.put(stateKey, item);
        }
        SiteAccountJob.schedule(context, true);
    }

    /**
     * Seeds empty sync records for library members of this source, with baselineKnown false, so
     * the next pass reads their remote state. Candidates are collected first without the lock.
     * Each one is then rechecked under the lock against the current library index, because
     * membership may have changed since the scan.
     */
    static void bootstrapLibrary(
            Context context,
            Connection transport) throws Exception {
        if (!transport.authorized(context)) {
            throw new IOException("source_account_changed");
        }
        LocalState cache = new LocalState(context);
        List<String> works = new ArrayList<>();
        cache.forEachLibraryIndex((key, item) -> {
            String work = item.optString("url");
            if (item.optBoolean("libraryMember")
                    && !item.optBoolean("hiddenFromLibrary")
                    && SourceLinkData.work(work)
                    && transport.source.equals(SourceLinkData.source(work))) {
                works.add(work);
            }
        });
        for (String work : works) {
            synchronized (LocalState.LOCK) {
                if (!transport.authorized(context)) {
                    throw new IOException("source_account_changed");
                }
                String key = prefix(transport.partition) + work;
                // Existing records are never overwritten, so calling this again only adds works
                // that have no record yet.
                if (cache.contains(key)) continue;
                JSONObject item = cache.libraryIndex("work:" + work);
                if (!work.equals(item.optString("url"))
                        || !item.optBoolean("libraryMember")
                        || item.optBoolean("hiddenFromLibrary")) continue;
                cache.put(key, new JSONObject()
                        .put("work", work)
                        .put("source", transport.source)
                        .put("local", SiteAccountTransaction.value("", ""))
                        .put("baselineKnown", false));
            }
        }
        // A final authorization check keeps a bootstrap that finished under a changed account from
        // being reported as success.
        if (!transport.authorized(context)) {
            throw new IOException("source_account_changed");
        }
    }

    /**
     * Queues a background run unless one is already queued or running; in that case the call,
     * including its force flag, has no effect. The application context is captured so the queued
     * task does not hold the caller's context.
     */
    static void kick(Context context, boolean force) {
        if (!QUEUED.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        EXEC.execute(() -> {
            try {
                run(app, force);
            } finally {
                // Cleared in finally; if run threw and the flag stayed set, every later kick would
                // be ignored.
                QUEUED.set(false);
            }
        });
    }

    /**
     * Performs one pass over all connected providers and returns true only if no provider failed
     * and none has remaining due work. When the feature check denies access it returns true
     * without doing anything. A provider still in backoff is skipped without setting due.
     */
    static boolean run(Context context, boolean force) {
        SkazkaAccountAccess.refreshForWork(context);
        if (!SkazkaFeatureUi.allowed(context, "Синхронизация закладок")) return true;
        boolean due = false;
        for (SourceCatalog.Provider provider : SourceCatalog.connected(context)) {
            SourceAccounts.Adapter adapter = SourceAccounts.get(provider.id());
            if (adapter == null || !adapter.privateLists()
                    || !adapter.connected(context)
                    || !SourceAccounts.enabled(context, provider.id())) continue;
            // Account identity is taken before connecting: session generation, connection
            // revision, owner and partition. It is compared again after bind and in the failure
            // path to detect an account change during the pass.
            long sessionGeneration = adapter.sessionGeneration(context);
            long revision = SourceConnections.revision(
                    context,
                    provider.id());
            String user = SourceWorkLinks.owner(context);
            String namespace = adapter.partition(context);
            Connection transport = null;
            try {
                LocalState cache = new LocalState(context);
                JSONObject root = cache.get(metaKey(namespace));
                // The session update is stored before the due check, so the check and later
                // readers see the same root.
                synchronized (LocalState.LOCK) {
                    SiteAccountRetryPolicy.session(root, sessionGeneration);
                    cache.put(metaKey(namespace), root);
                }
                if (!SiteAccountRetryPolicy.due(
                        root,
                        System.currentTimeMillis(),
                        force)) {
                    continue;
                }
                transport = adapter.connection(context);
                transport.bind(context);
                // An account change between the snapshot and bind is raised as an ordinary failure
                // and goes through the handler below.
                if (!user.equals(SourceWorkLinks.owner(context))
                        || !namespace.equals(transport.partition)
                        || revision != SourceConnections.revision(
                        context,
                        provider.id())) {
                    throw new IOException("source_account_changed");
                }
                process(context, transport, force);
                // Leftover import pages or due unfinished records mark the provider as still due,
                // so the run returns false.
                if (transport.authorized(context)
                        && remaining(new LocalState(context),
                        transport.partition,
                        adapter.sharedImportLists())) {
                    due = true;
                }
            } catch (Exception error) {
                // The partition recorded with a failure comes from the transport when one was
                // built, otherwise from the adapter.
                String failurePartition = transport == null
                        ? adapter.partition(context)
                        : transport.partition;
                // A failure is recorded and reported only if the same account is still active;
                // otherwise the error belongs to a previous account and would be written into the
                // new one's meta record.
                boolean accountCurrent = user.equals(SourceWorkLinks.owner(context))
                        && namespace.equals(adapter.partition(context))
                        && revision == SourceConnections.revision(
                        context,
                        provider.id())
                        && SourceAccounts.enabled(context, provider.id())
                        && (transport == null || transport.authorized(context));
                // Cancelled operations are neither stored as failures nor reported, but they still
                // set due below.
                boolean cancelled = HubSourceFailure.from(error,
                        HubSourceFailure.Stage.AUTH).error
                        == SourceResult.Error.CANCELLED;
                if (accountCurrent && !cancelled && !failurePartition.isEmpty()) {
                    try {
                        LocalState cache = new LocalState(context);
                        JSONObject root = cache.get(metaKey(failurePartition));
                        // The failure is written only while the feature is still allowed and the
                        // session generation matches the one the failed attempt used.
                        if (SkazkaFeatureUi.allowed(context, "Синхронизация закладок")
                                && adapter.sessionGeneration(context) == (transport == null
                                ? sessionGeneration : transport.generation)) {
                            failure(root, error);
                            if ("auth".equals(root.optString("errorKind"))) {
                                // Auth failures are stamped with the session generation they
                                // happened under.
                                root.put("authGeneration", adapter.sessionGeneration(context));
                            }
                            cache.put(
                                    metaKey(failurePartition),
                                    root);
                        }
                    } catch (Exception ignored) {
                        // Recording the failure state is best effort.
                    }
                }
                // Every failure path, recorded or not, makes run return false.
                due = true;
                if (accountCurrent && !cancelled) {
                    SkazkaReporter.error(
                            context,
                            provider.id(),
                            error,
                            "site_account");
                }
            }
        }
        return !due;
    }

    /**
     * Classifies an error into errorKind and schedules retryAt on either a meta root or a per-work
     * record. JSON errors and the listed malformed or foreign data messages count as "response",
     * everything else as "network", and "source_sign_in_required" becomes "auth". An HTTP status
     * overrides this: 401 auth, 403 access, 429 rate, 408 timeout, 500 and above server, other
     * codes response. A 503 after two earlier failures sets retryCount 3 and adds the server's
     * retry-after hint.
     */
    static void failure(JSONObject root, Exception error) throws Exception {
        int retryCount = root.optInt("retryCount") + 1;
        String message = error.getMessage() == null ? "" : error.getMessage();
        String kind = error instanceof JSONException
                || message.startsWith("invalid_source_")
                || message.startsWith("foreign_source_")
                || message.startsWith("invalid_mangalib_")
                || message.startsWith("foreign_mangalib_")
                || message.startsWith("invalid_readmanga_")
                || message.startsWith("foreign_readmanga_")
                || message.startsWith("unknown_readmanga_")
                || message.startsWith("duplicate_mangalib_")
                || message.startsWith("too_many_mangalib_")
                || message.startsWith("invalid_remanga_")
                || message.startsWith("foreign_remanga_")
                || message.startsWith("too_many_remanga_")
                || message.equals("remanga_progress_precision")
                || message.equals("invalid_site_cursor")
                || message.equals("invalid_site_page")
                || message.equals("foreign_site_folder")
                || message.equals("foreign_site_work")
                ? "response" : "network";
        if (message.equals("source_sign_in_required")) kind = "auth";
        HubSourceFailure failure = HubSourceFailure.from(error,
                HubSourceFailure.Stage.AUTH);
        long retryAfterMs = 0;
        if (failure.httpStatus > 0) {
            kind = "response";
            if (failure.httpStatus == 401) kind = "auth";
            else if (failure.httpStatus == 403) kind = "access";
            else if (failure.httpStatus == 429) kind = "rate";
            else if (failure.httpStatus >= 500) kind = "server";
            else if (failure.httpStatus == 408) kind = "timeout";
            retryAfterMs = failure.retryAfterMs;
        }
        root.put("failureSchema", 2);
        // The old status is removed first, so a non-HTTP failure does not keep a stale httpStatus
        // from an earlier attempt.
        root.remove("httpStatus");
        if (failure.httpStatus > 0) {
            root.put("httpStatus", failure.httpStatus);
        }
        root.put("errorKind", kind)
                .put("retryCount", retryCount)
                .put("retryAt", System.currentTimeMillis()
                        + SyncPlan.retryDelayMs(retryCount, retryAfterMs));
    }

    /**
     * Checked before, during and after each transaction; any false result means the work is
     * dropped. The stored revision must still equal the one captured at the start, so any user
     * edit in between invalidates the remote result.
     */
    static boolean guard(
            Context context,
            Connection transport,
            LocalState cache,
            String key,
            long revision,
            JSONObject chapter) {
        return !Thread.currentThread().isInterrupted()
                && transport.authorized(context)
                && transport.owner.equals(SourceWorkLinks.owner(context))
                && SourceAccounts.enabled(context, transport.source)
                && cache.get(key).optLong("revision") == revision
                && LinkedBookmarks.currentIntent(context, cache.get(key))
                && chapterCurrent(context, cache, chapter);
    }

    /**
     * Runs one sync pass for a connection. It checks authorization and backoff, refreshes folder
     * metadata, reconciles linked bookmarks and imports up to two list pages. Then it sends up to
     * BATCH records through SiteAccountTransaction and finally clears root-level errors. Errors
     * with status 401, 429 or 5xx escape to the caller; other per-record errors are stored on the
     * record only.
     */
    static void process(
            Context context,
            Connection transport,
            boolean foreground) throws Exception {
        transport.bind(context);
        if (!transport.authorized(context)) {
            throw new IOException("source_account_changed");
        }
        LocalState cache = new LocalState(context);
        long now = System.currentTimeMillis();
        JSONObject root = cache.get(metaKey(transport.partition));
        SiteAccountRetryPolicy.session(root, transport.generation);
        if (!SiteAccountRetryPolicy.due(root, now, foreground)) return;
        // Folders are refetched when never checked, at least 600_000 ms (10 minutes) after the
        // last check, or on any foreground pass.
        if (root.optLong("checkedAt") == 0
                || now - root.optLong("checkedAt") >= 600_000
                || foreground) {
            // The network fetch happens outside the lock; authorization is rechecked once the lock
            // is held.
            JSONObject meta = transport.folders();
            synchronized (LocalState.LOCK) {
                if (!transport.authorized(context)) {
                    throw new IOException("source_account_changed");
                }
                JSONArray folders = meta.getJSONArray("rows");
                if (folders.length() > 256) {
                    throw new IOException("site_folder_limit");
                }
                // The root is reread under the lock, because other writers may have changed it
                // since the read above.
                root = cache.get(metaKey(transport.partition));
                String snapshot = folders.toString();
                // Any change in the folder list resets the cursor and importComplete, so the next
                // import starts again from the first page.
                if (!snapshot.equals(root.optString("folderSnapshot"))) {
                    root.put("folderSnapshot", snapshot)
                            .put("cursor", "")
                            .put("importComplete", false);
                }
                // Default mappings are derived only when none exist; stored mappings are kept even
                // when the folder list changes.
                if (!root.has("folderMappings")) {
                    root.put(
                            "folderMappings",
                            LinkedBookmarkData.defaults(folders));
                }
                root.put("folders", folders);
                cache.put(metaKey(transport.partition), root);
            }
        }
        LinkedBookmarks.siteReady(context, transport.source);
        LinkedBookmarks.reconcile(context);
        if (SourceAccounts.get(transport.source).sharedImportLists()
                && (!root.optBoolean("importComplete")
                || foreground
                || now - root.optLong("importedAt") >= 600_000)) {
            // A finished import restarts from an empty cursor; an unfinished one resumes from the
            // stored cursor.
            String cursor = root.optBoolean("importComplete")
                    ? "" : root.optString("cursor");
            // At most two pages are fetched per pass; the stored cursor carries the rest to later
            // passes, and remaining reports the import as due meanwhile.
            for (int pages = 0; pages < 2; pages++) {
                Page page = transport.list(cursor);
                // A page is rejected if it has more than 100 rows or a cursor over 256 characters.
                // A non-empty next equal to the current cursor is rejected too, since it would
                // fetch the same page forever.
                if (page.rows.length() > 100
                        || page.next.length() > 256
                        || (!page.next.isEmpty()
                        && page.next.equals(cursor))) {
                    throw new IOException("invalid_site_page");
                }
                if (!transport.authorized(context)) {
                    throw new IOException("source_account_changed");
                }
                // importPage also copies cursor, importComplete and importedAt into this root, so
                // the later steps of this pass see the new import state.
                importPage(context, transport, page, root);
                cursor = page.next;
                if (cursor.isEmpty()) break;
            }
        }

        List<JSONObject> pending = cache.all(prefix(transport.partition));
        // Dirty records come first, then the least recently checked. A dirty record with checkedAt
        // 900 precedes a clean one with 100, and never-checked records (0) lead within each group.
        pending.sort((left, right) -> {
            int state = Boolean.compare(
                    right.optBoolean("dirtyPosition")
                            || right.optBoolean("dirtyFolder"),
                    left.optBoolean("dirtyPosition")
                            || left.optBoolean("dirtyFolder"));
            return state == 0 ? Long.compare(
                    left.optLong("checkedAt"),
                    right.optLong("checkedAt")) : state;
        });
        int attempted = 0;
        for (JSONObject due : pending) {
            if (attempted >= BATCH) break;
            JSONObject item;
            // For records that failed on auth, the current stored record is reread under the lock,
            // since the sorted list is a snapshot. It is skipped if its revision moved on;
            // otherwise the session update is applied and saved before retrying.
            if ("auth".equals(due.optString("errorKind"))) {
                synchronized (LocalState.LOCK) {
                    String staleKey = prefix(transport.partition)
                            + due.getString("work");
                    JSONObject stale = cache.get(staleKey);
                    if (!transport.authorized(context)
                            || stale.optLong("revision")
                            != due.optLong("revision")) {
                        continue;
                    }
                    SiteAccountRetryPolicy.session(stale, transport.generation);
                    cache.put(staleKey, stale);
                    item = stale;
                }
            } else {
                item = due;
            }
            if (!SiteAccountTransaction.due(item, now, foreground)) continue;
            if (SiteAccountRetryPolicy.readbackOnly(item, now, foreground)) {
                item.put("readbackOnly", true);
            }
            // Background passes skip clean records with a known baseline, no error and a check
            // less than 10 minutes old.
            if (!foreground && !item.optBoolean("dirtyPosition")
                    && !item.optBoolean("dirtyFolder")
                    && !item.has("pendingValue")
                    && item.optString("errorKind").isEmpty()
                    && item.optBoolean("baselineKnown")
                    && now - item.optLong("checkedAt") < 600_000) continue;
            String key = prefix(transport.partition) + item.getString("work");
            long revision = item.optLong("revision");
            JSONObject chapter = item.optJSONObject("chapter");
            if (!guard(context, transport, cache, key, revision, chapter)) continue;
            // Only records that pass the guard count toward BATCH, so the limit bounds actual
            // transactions.
            attempted++;
            // Effectively final aliases for use inside the anonymous Guard below.
            LocalState db = cache;
            Connection connection = transport;
            SourceAccounts.Adapter sourceAdapter = SourceAccounts.get(transport.source);
            // A pending change the adapter can no longer write is downgraded to a readback, so the
            // transaction only reads the remote state.
            if ((item.optBoolean("dirtyPosition") && !sourceAdapter.canWriteProgress())
                    || (item.optBoolean("dirtyFolder") && !sourceAdapter.canWriteLists())) {
                item.put("readbackOnly", true);
            }
            try {
                JSONObject result = SiteAccountTransaction.run(item, transport,
                        new SiteAccountTransaction.Guard() {
                    @Override public boolean valid() {
                        return guard(context, connection, db, key, revision, chapter);
                    }
                    // Called before the remote write. It stores the value and baseline being sent,
                    // plus a pendingUntil delay that grows with writeAttempts, so an interrupted
                    // or unanswered write leaves a trace. A failed guard aborts the write with
                    // "site_state_changed".
                    @Override public void writing(
                            JSONObject value,
                            JSONObject baseline) throws Exception {
                        synchronized (LocalState.LOCK) {
                            if (!valid()) {
                                throw new IOException("site_state_changed");
                            }
                            JSONObject stored = db.get(key);
                            int attempts = stored.optInt("writeAttempts") + 1;
                            stored.put("writeAttempts", attempts)
                                    .put("pendingValue", value)
                                    .put("pendingBaseline", baseline)
                                    .put("pendingUntil", System.currentTimeMillis()
                                            + SyncPlan.writeDelayMs(attempts));
                            db.put(key, stored);
                        }
                    }
                    // Clears the pending write markers only while the guard still holds; otherwise
                    // the record belongs to a newer edit and is left alone.
                    @Override public void rejected() throws Exception {
                        synchronized (LocalState.LOCK) {
                            if (!valid()) return;
                            JSONObject stored = db.get(key);
                            clearPending(stored);
                            db.put(key, stored);
                        }
                    }
                }, now);
                synchronized (LocalState.LOCK) {
                    // Under the lock the guard runs once more, and a failure discards the result,
                    // because a user edit may have landed during the network call.
                    if (!guard(context, connection, db, key, revision, chapter)) continue;
                    JSONObject stored = db.get(key);
                    JSONObject resolved = result.getJSONObject("remote");
                    String action = result.getString("action");
                    // Precision is "none" when no remote position exists, otherwise it is asked
                    // from the connection; values outside page, chapter and none are rejected.
                    String precision = resolved.optString("position").isEmpty()
                            ? "none"
                            : connection.remotePrecision(item.getString("work"));
                    if (!Arrays.asList(
                            "page",
                            "chapter",
                            "none").contains(precision)) {
                        throw new IOException("invalid_site_position_precision");
                    }
                    stored.put("remote", resolved)
                            .put("remotePrecision", precision)
                            .put("checkedAt", System.currentTimeMillis());
                    // SETTLED and PARTIAL are settled into the record and CONFLICT sets a flag for
                    // resolve. Any other action counts as unconfirmed: confirmationAttempts grows,
                    // retryAt moves by a growing delay and errorKind becomes "pending".
                    if ("SETTLED".equals(action) || "PARTIAL".equals(action)) {
                        SiteAccountTransaction.settle(stored, result);
                    } else if ("CONFLICT".equals(action)) {
                        stored.put("conflict", true);
                    } else {
                        int unresolved = stored.optInt("confirmationAttempts") + 1;
                        stored.put("confirmationAttempts", unresolved)
                                .put("retryAt", System.currentTimeMillis()
                                        + SyncPlan.confirmationDelayMs(unresolved))
                                .put("errorKind", "pending");
                    }
                    if ("SETTLED".equals(action) || "PARTIAL".equals(action)) {
                        LocalState persistence = db;
                        String persistenceKey = key;
                        JSONObject persistenceRecord = stored;
                        JSONObject persistenceRemote = resolved;
                        String persistenceWork = item.getString("work");
                        // The settled record and the category derived from the remote folder are
                        // written in one transaction, so library category and sync record change
                        // together.
                        db.transaction(() -> {
                            persistence.put(persistenceKey, persistenceRecord);
                            applyCategory(
                                    persistence,
                                    transport.partition,
                                    persistenceWork,
                                    persistenceRemote);
                        });
                    } else db.put(key, stored);
                }
                SourceWorkMatcher.kick(context, item.getString("work"));
            } catch (Exception error) {
                synchronized (LocalState.LOCK) {
                    // The failure is written only if the guard still holds, so an error from a
                    // stale attempt does not overwrite a newer edit.
                    if (guard(context, connection, db, key, revision, chapter)) {
                        JSONObject stored = db.get(key);
                        failure(stored, error);
                        if ("auth".equals(stored.optString("errorKind"))) {
                            stored.put("authGeneration", connection.generation);
                        }
                        db.put(key, stored);
                    }
                }
                HubSourceFailure failure = HubSourceFailure.from(error,
                        HubSourceFailure.Stage.AUTH);
                // These statuses affect the whole account, so the pass aborts and run records the
                // error on the meta root; other statuses stay on this record.
                if (failure.httpStatus == 401
                        || failure.httpStatus == 429
                        || failure.httpStatus >= 500) {
                    throw error;
                }
            }
        }
        // Reaching the end while still authorized clears root-level error and retry fields, so the
        // next run is not held back by an old backoff.
        if (transport.authorized(context)) {
            root = cache.get(metaKey(transport.partition));
            root.put("checkedAt", System.currentTimeMillis());
            for (String name : new String[]{
                    "errorKind", "retryAt", "retryCount", "httpStatus"}) {
                root.remove(name);
            }
            cache.put(metaKey(transport.partition), root);
            LinkedBookmarks.siteReady(context, transport.source);
        }
    }

    /**
     * Applies one page of remote list rows in a single LocalState transaction under the lock, with
     * APPLYING set so its category writes are not captured. Each row is validated and its work
     * catalogued, then stored as the record's remote value. Records without pending local changes
     * also adopt the remote value as local and baseline. The new cursor and import flags are saved
     * to the meta record and copied into the caller's root.
     */
    static void importPage(
            Context context,
            Connection transport,
            Page page,
            JSONObject root) throws Exception {
        LocalState cache = new LocalState(context);
        synchronized (LocalState.LOCK) {
            if (!transport.authorized(context)) {
                throw new IOException("source_account_changed");
            }
            APPLYING.set(true);
            try {
                // The meta record is read once and its mappings are reused for every row.
                JSONObject metaCopy = cache.get(metaKey(transport.partition));
                cache.transaction(() -> {
                    for (int i = 0; i < page.rows.length(); i++) {
                        JSONObject row = page.rows.getJSONObject(i);
                        JSONObject work = row.getJSONObject("work");
                        String url = work.getString("url");
                        if (!SourceLinkData.work(url)
                                || !transport.source.equals(
                                SourceLinkData.source(url))) {
                            throw new IOException("foreign_site_work");
                        }
                        JSONObject remote = SiteAccountTransaction.checked(
                                url,
                                row.getJSONObject("value"));
                        // The library record is read before catalog and member run; its
                        // hiddenFromLibrary flag decides whether the work is added to the library.
                        JSONObject legacyState = cache.get("work:" + url);
                        cache.catalog(work);
                        if (!legacyState.optBoolean("hiddenFromLibrary")) {
                            cache.member(url);
                        }
                        String key = prefix(transport.partition) + url;
                        JSONObject item = cache.get(key);
                        // positionKnown must be a boolean when present. If it is false the row
                        // must carry no position, and the previously stored remote position is
                        // kept, so a row with no known position does not erase a known one.
                        if (row.has("positionKnown")
                                && !(row.get("positionKnown") instanceof Boolean)) {
                            throw new IOException("invalid_site_position_precision");
                        }
                        boolean known = row.optBoolean("positionKnown", true);
                        if (!known) {
                            if (!remote.optString("position").isEmpty()) {
                                throw new IOException(
                                        "invalid_site_position_precision");
                            }
                            JSONObject resolved = item.optJSONObject("remote");
                            remote.put(
                                    "position",
                                    resolved == null
                                            ? ""
                                            : resolved.optString("position"));
                        }
                        // An empty position gives "none". A known position takes the row's
                        // precision, defaulting to "page"; a carried-over position keeps the
                        // stored remotePrecision.
                        String precision = remote.optString("position")
                                .isEmpty()
                                ? "none"
                                : known ? row.optString(
                                "precision",
                                "page")
                                : item.optString(
                                "remotePrecision",
                                "page");
                        item.put("work", url)
                                .put("source", transport.source)
                                .put("remote", remote);
                        if (!Arrays.asList(
                                "page",
                                "chapter",
                                "none")
                                .contains(precision)) {
                            throw new IOException(
                                    "invalid_site_position_precision");
                        }
                        item.put("remotePrecision", precision);
                        // Pending local edits win: a record with a dirty flag or an unsent
                        // pendingValue keeps its local and baseline values.
                        if (!item.optBoolean("dirtyPosition")
                                && !item.optBoolean("dirtyFolder")
                                && !item.has("pendingValue")) {
                            item.put("local", remote)
                                    .put("baseline", remote)
                                    .put("baselineKnown",
                                            known || item.optBoolean(
                                                    "baselineKnown"));
                        }
                        JSONObject mappings =
                                metaCopy.optJSONObject("folderMappings");
                        String category = mappings == null ? ""
                                : mappings.optString(remote.optString("folder"));
                        // The mapped category is written to the library record only when no folder
                        // change is waiting to be sent.
                        if (!category.isEmpty() && !item.optBoolean("dirtyFolder")) {
                            JSONObject legacy = cache.get("work:" + url);
                            legacy.put("category", category);
                            cache.put("work:" + url, legacy);
                        }
                        cache.put(key, item);
                    }
                    metaCopy.put("cursor", page.next)
                            .put("importComplete", page.next.isEmpty())
                            .put("importedAt", System.currentTimeMillis());
                    cache.put(metaKey(transport.partition), metaCopy);
                    // The same three values go into the caller's root so process continues from
                    // the new cursor.
                    for (String key : new String[]{
                            "cursor",
                            "importComplete",
                            "importedAt"}) root.put(key, metaCopy.get(key));
                });
            } finally {
                APPLYING.set(false);
            }
        }
        // Chapter jobs are scheduled after the lock is released; an immediate chapter update runs
        // only when the page had rows.
        ChapterUpdatesJob.schedule(context);
        ChapterAutoJob.schedule(context);
        if (page.rows.length() > 0) ChapterUpdates.kick(context, false);
    }

    /**
     * Maps the remote folder to a local category and writes it to an existing library record. It
     * does nothing when the folder has no mapping or the work is not in the library. APPLYING is
     * saved and restored rather than reset, so callers that already set it keep it set.
     */
    static void applyCategory(
            LocalState cache,
            String namespace,
            String work,
            JSONObject remote) throws Exception {
        JSONObject root = cache.get(metaKey(namespace));
        JSONObject mappings = root.optJSONObject("folderMappings");
        String category = mappings == null ? ""
                : mappings.optString(remote.optString("folder"));
        if (category.isEmpty() || !cache.contains("work:" + work)) return;
        boolean old = APPLYING.get();
        APPLYING.set(true);
        try {
            JSONObject item = cache.get("work:" + work);
            item.put("category", category);
            cache.put("work:" + work, item);
        } finally {
            APPLYING.set(old);
        }
    }

    /**
     * Tells run whether work is left for this partition: an unfinished shared import, or any
     * unfinished record already due under background rules.
     */
    static boolean remaining(
            LocalState cache,
            String namespace,
            boolean shared) {
        JSONObject root = cache.get(metaKey(namespace));
        if (shared && !root.optBoolean("importComplete")) return true;
        for (JSONObject item : cache.all(prefix(namespace))) {
            if (SiteAccountTransaction.unfinished(item)
                    && SiteAccountTransaction.due(
                    item,
                    System.currentTimeMillis(),
                    false)) return true;
        }
        return false;
    }

    /**
     * Removes the markers written by the Guard's writing callback, so the record no longer counts
     * as an unsent write.
     */
    static void clearPending(JSONObject item) {
        for (String pendingKey : new String[]{
                "pendingValue", "pendingBaseline", "pendingUntil"}) {
            item.remove(pendingKey);
        }
    }

    /**
     * Applies the user's conflict choice, succeeding only if the shown state is still current. The
     * namespace must still be active, the record still in conflict, and both revision and remote
     * must equal what the caller saw; otherwise it returns false. keepLocal accepts the remote as
     * baseline and re-sends local values that differ. Otherwise local is replaced by the remote
     * value and its category applied.
     */
    static boolean resolve(
            Context context,
            String source,
            String work,
            boolean keepLocal,
            String namespace,
            long revisionValue,
            JSONObject expectedRemote) throws Exception {
        LocalState cache = new LocalState(context);
        synchronized (LocalState.LOCK) {
            String active = partition(context, source);
            if (active.isEmpty() || !active.equals(namespace)
                    || !SourceAccounts.enabled(context, source)
                    || !source.equals(SourceLinkData.source(work))) return false;
            String key = prefix(active) + work;
            JSONObject item = cache.get(key);
            JSONObject remote = item.optJSONObject("remote");
            if (!item.optBoolean("conflict")
                    || item.optLong("revision") != revisionValue
                    || !SiteAccountTransaction.same(remote, expectedRemote)) {
                return false;
            }
            item.put("baseline", remote)
                    .put("baselineKnown", true)
                    .put("conflict", false)
                    .put("revision", revisionValue + 1);
            if (keepLocal) {
                JSONObject local = item.getJSONObject("local");
                // Dirty flags are recomputed field by field: local folder "a" against remote "b"
                // with equal positions gives dirtyFolder true and dirtyPosition false.
                item.put("dirtyPosition", !local.optString("position")
                        .equals(remote.optString("position")))
                        .put("dirtyFolder", !local.optString("folder")
                                .equals(remote.optString("folder")));
            } else {
                item.put("local", remote)
                        .put("dirtyPosition", false)
                        .put("dirtyFolder", false);
                item.remove("progressIntent");
                item.remove("rewindFrom");
            }
            SiteAccountRetryPolicy.intent(item);
            clearPending(item);
            // Retry state is cleared, so the record is eligible on the next pass instead of
            // waiting out an old backoff.
            for (String retryKey : new String[]{
                    "retryAt", "retryCount", "errorKind"}) {
                item.remove(retryKey);
            }
            cache.transaction(() -> {
                cache.put(key, item);
                if (!keepLocal) {
                    applyCategory(cache, active, work, remote);
                }
            });
        }
        SiteAccountJob.schedule(context, true);
        return true;
    }

    /**
     * Builds the status line for a source from all its records and the meta root. Conflicts take
     * priority, then any error other than "pending", then the count of unsent changes. After that
     * come a "pending" error, an unfinished shared import and a missing first check, before the
     * all-clear text. One-element arrays serve as mutable counters inside the lambda.
     */
    static String summary(Context context, String source) {
        String namespace = partition(context, source);
        if (namespace.isEmpty()) {
            return "Аккаунт не подключён";
        }
        LocalState cache = new LocalState(context);
        int[] counts = {0, 0};
        boolean[] unknownState = {false};
        String[] strongest = {""};
        cache.forEach(prefix(namespace), (key, item) -> {
            if (item.optBoolean("dirtyPosition")
                    || item.optBoolean("dirtyFolder")
                    || item.has("pendingValue")) {
                counts[0]++;
            }
            if (item.optBoolean("conflict")) {
                counts[1]++;
            }
            if (!item.optBoolean("baselineKnown")) {
                unknownState[0] = true;
            }
            strongest[0] = SiteAccountRetryPolicy.stronger(
                    strongest[0],
                    SiteAccountRetryPolicy.visibleError(item));
        });
        int dirty = counts[0];
        int conflicts = counts[1];
        boolean unknown = unknownState[0];
        JSONObject root = cache.get(metaKey(namespace));
        String error = SiteAccountRetryPolicy.stronger(
                strongest[0],
                SiteAccountRetryPolicy.visibleError(root));
        if (conflicts > 0) {
            return "Требуют проверки: " + conflicts;
        }
        // A "pending" error means a write is only awaiting confirmation, so it ranks below the
        // count of unsent changes.
        if (!error.isEmpty() && !"pending".equals(error)) {
            return errorSummary(error);
        }
        if (dirty > 0) {
            return "Ожидают подтверждения сайта: " + dirty;
        }
        if (!error.isEmpty()) {
            return errorSummary(error);
        }
        if (SourceAccounts.get(source).sharedImportLists()
                && !root.optBoolean("importComplete")) {
            return "Импорт закладок ещё не завершён";
        }
        if (unknown || root.optLong("checkedAt") <= 0) {
            return "Ожидает первой проверки";
        }
        return "Обмен закладками проверен";
    }

    /**
     * Maps an error kind to a fixed user message; kinds not listed, including "network" and
     * "timeout", get the closing no-connection text.
     */
    static String errorSummary(String error) {
        if ("retry_exhausted".equals(error)) {
            return "Автоматическая проверка приостановлена. Изменения сохранены. "
                    + "Повторите проверку вручную.";
        }
        if ("unconfirmed".equals(error)) {
            return "Сайт ещё не подтвердил запись. Автоматическая сверка "
                    + "продолжится без повторной отправки.";
        }
        if ("auth_check".equals(error)) {
            return "Нужно проверить сохранённый вход на сайт.";
        }
        if ("auth".equals(error)) {
            return "Нужно обновить вход на сайт";
        }
        if ("access".equals(error)) {
            return "Сайт запретил доступ к этому действию. "
                    + "Изменения сохранены.";
        }
        if ("rate".equals(error)) {
            return "Сайт ограничил запросы. Проверка повторится позже.";
        }
        if ("server".equals(error)) {
            return "Сайт временно недоступен. Проверка повторится позже.";
        }
        if ("response".equals(error)) {
            return "Не удалось проверить ответ сайта";
        }
        return "Нет связи с сайтом. Изменения сохранены.";
    }

    private SiteAccountSync() {
    }

    /**
     * Transport for one account, whose source, partition, owner and session generation are fixed
     * at construction; an account change makes authorized return false rather than updating the
     * object. membership is captured on the first bind and kept for the object's lifetime.
     */
    abstract static class Connection
            implements SiteAccountTransaction.Transport {
        final String source;
        final String partition;
        final String owner;
        final long generation;
        private String membership;

        Connection(
                String source,
                String partition,
                String owner,
                long generation) {
            this.source = source;
            this.partition = partition;
            this.owner = owner;
            this.generation = generation;
        }

        abstract boolean current();
        abstract JSONObject folders() throws Exception;
        abstract Page list(String cursor) throws Exception;

        void bind(Context context) {
            if (membership == null) {
                membership = SkazkaAccountAccess.binding(context);
            }
        }

        /**
         * Binds if needed and requires that the subclass reports current, account access still
         * matches the captured membership, the owner is unchanged and the source is enabled.
         */
        boolean authorized(Context context) {
            bind(context);
            return current()
                    && SkazkaAccountAccess.current(context, membership)
                    && owner.equals(SourceWorkLinks.owner(context))
                    && SourceAccounts.enabled(context, source);
        }

        /**
         * Precision reported for remote positions; subclasses may override it and process accepts
         * only page, chapter or none.
         */
        String remotePrecision(String work) {
            return "page";
        }
    }

    /**
     * One page of a remote list; an empty next marks the last page and ends the import.
     */
    static final class Page {
        final JSONArray rows;
        final String next;

        Page(JSONArray rows, String next) {
            this.rows = rows;
            this.next = next;
        }
    }
}
