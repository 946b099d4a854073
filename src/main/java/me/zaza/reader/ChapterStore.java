/*
 * Keeps downloaded image chapters on disk, one folder per chapter named by the SHA-256 hex of its
 * normalized URL, holding numbered page files and a chapter.json manifest. A download fetches
 * every page into an "<id>.part" folder, one at a time or in small parallel batches, checks that
 * each file decodes as an image, writes the manifest last and renames the folder into place, so
 * only a folder with a passing chapter.json counts as a chapter. Listing, lookup and validation
 * read those manifests back, while metadata and pack rewrite them through AtomicFile. Static locks
 * and id sets coordinate downloads, repacking, deletion and readers opening a chapter, so deleteIf
 * skips a chapter that is being opened or read.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.webkit.CookieManager;

import com.talnotia.skazka.download.DownloadErrorCategory;
import com.talnotia.skazka.download.DownloadException;
import com.talnotia.skazka.download.HttpTransferClient;
import com.talnotia.skazka.download.HttpTransferRequest;
import com.talnotia.skazka.download.HttpTransferResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterStore {
    /**
     * Static, so one download, repack or deletion runs at a time across every ChapterStore
     * instance, not just this one.
     */
    private static final Object DOWNLOAD_LOCK = new Object();
    /**
     * Guards manifest rewrites in metadata and pack. pack takes it while already holding
     * DOWNLOAD_LOCK, so code taking both in the reverse order could deadlock against pack.
     */
    static final Object STORAGE_LOCK = new Object();
    /**
     * Ids between beginOpen and endOpen; read and written only under NativeReader.ACTIVE_LOCK.
     */
    private static final Set<String> OPENING_IDS = new HashSet<>();
    /**
     * Ids that deleteIf is sizing and removing; beginOpen refuses these so a reader cannot start
     * on a folder being deleted.
     */
    private static final Set<String> DELETING_IDS = new HashSet<>();
    private final Context context;
    private final File root;

    /**
     * Holds the application context rather than the caller's. The mkdirs result is ignored: if the
     * root cannot be created, listFiles returns null later and the listing methods yield nothing.
     */
    ChapterStore(Context context) {
        this.context = context.getApplicationContext();
        root = new File(context.getFilesDir(), "chapters");
        root.mkdirs();
    }

    /**
     * Always yields 64 lowercase hex characters, the folder-name pattern every other method
     * checks. Masking with 0xff prints negative bytes as two digits, so byte -1 becomes "ff"
     * rather than a sign-extended value.
     */
    static String id(String url) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(url.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Does no validation of its own; public entry points check the 64-hex pattern first so an id
     * cannot point outside the root.
     */
    File folder(String id) {
        return new File(root, id);
    }

    /**
     * Returns the parsed manifest only when the folder name is a 64-hex id, matches the manifest's
     * "id", the URL passes UrlPolicy.site or the manifest is a local archive, and there are 1 to
     * 1000 pages. Any read or JSON error, including a missing chapter.json, yields null, so
     * unfinished ".part" folders never pass.
     */
    JSONObject valid(File dir) {
        if (dir == null || !dir.isDirectory()
                || !dir.getName().matches("[a-f0-9]{64}")) return null;
        try {
            byte[] bytes = Files.readAllBytes(
                    new File(dir, "chapter.json").toPath());
            JSONObject chapter = new JSONObject(
                    new String(bytes, StandardCharsets.UTF_8));
            JSONArray pages = chapter.getJSONArray("pages");
            boolean ok = dir.getName().equals(chapter.optString("id"))
                    && (UrlPolicy.site(chapter.optString("url")) || ArchiveImport.isLocal(chapter))
                    && pages.length() > 0 && pages.length() <= 1000;
            // Each page must be named after its position with positive dimensions, e.g. the eighth
            // entry (i = 7) must be "0007.img"; the first mismatch sets ok to false and ends the
            // loop.
            for (int i = 0; ok && i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                ok = String.format(Locale.ROOT, "%04d.img", i)
                        .equals(page.optString("name"))
                        && page.optInt("width") > 0 && page.optInt("height") > 0;
            }
            return ok ? chapter : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null or malformed id returns null before any file is touched.
     */
    JSONObject find(String id) {
        return id == null || !id.matches("[a-f0-9]{64}") ? null : valid(folder(id));
    }

    /**
     * Archive URLs are hashed as given; other URLs are normalized by UrlPolicy.chapterUrl first,
     * the same key that downloadLocked uses, so URL variants of one chapter find the same folder.
     */
    JSONObject findUrl(String url) {
        try {
            String key = id(!ArchiveImport.url(url) ? UrlPolicy.chapterUrl(url) : url);
            return find(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Parses and fully validates every manifest, so cost grows with page count; summaries is the
     * lighter listing.
     */
    List<JSONObject> list() {
        List<JSONObject> items = new ArrayList<>();
        File[] entries = root.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                JSONObject chapter = valid(entry);
                if (chapter != null) items.add(chapter);
            }
        }
        // Newest first; a manifest without "savedAt" reads as 0 and sorts last.
        items.sort((a, b) -> Long.compare(b.optLong("savedAt"), a.optLong("savedAt")));
        return items;
    }

    long summaryRevision() {
        return ContentSummaryReader.revision(root);
    }

    /**
     * Applies looser checks than valid: it relies on the "pageCount" that ContentSummaryReader
     * reports instead of checking each page entry. Entries that fail to read are skipped silently
     * and a null consumer does nothing.
     */
    void forEachSummary(Consumer<JSONObject> consumer) {
        if (consumer == null) return;
        File[] entries = root.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (!entry.getName().matches("[a-f0-9]{64}")) continue;
            try {
                JSONObject item = ContentSummaryReader.read(
                        new File(entry, "chapter.json"), ContentKind.IMAGE);
                if (entry.getName().equals(item.optString("id"))
                        && (UrlPolicy.site(item.optString("url")) || ArchiveImport.isLocal(item))
                        && item.optInt("pageCount") > 0) consumer.accept(item);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same newest-first order as list, built from summaries instead of full manifests.
     */
    List<JSONObject> summaries() {
        List<JSONObject> items = new ArrayList<>();
        forEachSummary(items::add);
        items.sort((a, b) -> Long.compare(
                b.optLong("savedAt"),
                a.optLong("savedAt")));
        return items;
    }

    /**
     * Serializes all downloads on DOWNLOAD_LOCK, so a second caller blocks until the current
     * chapter finishes or fails.
     */
    JSONObject download(JSONObject item, String tokens, Progress progress) throws Exception {
        synchronized (DOWNLOAD_LOCK) { return downloadLocked(item, tokens, progress); }
    }

    /**
     * Runs a download with a byte budget stored in ReserveBudget.remaining, which makes
     * downloadLocked fetch on one thread and stop with ReserveBudget.Pause once the budget is
     * spent. The finally block clears the value so a later download does not inherit it.
     */
    JSONObject downloadBudgeted(JSONObject item, String tokens, Progress progress, long bytes)
            throws Exception {
        ReserveBudget.remaining.set(bytes);
        try {
            return download(item, tokens, progress);
        } catch (Exception exception) {
            Throwable current = exception;
            // Walks the cause chain because the size-limit DownloadException may be wrapped, e.g.
            // inside the per-page IOException. It becomes a Pause only when less than 35 MiB of
            // budget remained, which is read as a budget stop rather than one oversized image.
            while (current != null) {
                if (current instanceof DownloadException
                        && ((DownloadException) current).category()
                        == DownloadErrorCategory.SIZE_LIMIT
                        && ReserveBudget.remaining.get() != null
                        && ReserveBudget.remaining.get() < 35L * 1024L * 1024L) {
                    throw new ReserveBudget.Pause(
                            "Офлайн-запас: достигнут лимит памяти. "
                                    + "Измените лимит в настройках загрузок.");
                }
                current = current.getCause();
            }
            // Any other failure propagates unchanged.
            throw exception;
        } finally {
            ReserveBudget.remaining.remove();
        }
    }

    /**
     * Preconditions: the item must be marked complete, on an allowed site, with "expected" equal
     * to the page count and between 1 and 1000 pages. A chapter whose final folder already has
     * chapter.json is refused, so a finished download is never overwritten.
     */
    private JSONObject downloadLocked(JSONObject item, String tokens, Progress progress) throws Exception {
        if (Thread.currentThread().isInterrupted()) throw new IOException("Загрузка отменена");
        String treeUri = AppSettings.prefs(context).getString("downloadTree", "");
        boolean pack = AppSettings.prefs(context).getBoolean("chapterCbz", true);
        String source = item.getString("url");
        if (!UrlPolicy.site(source) || !item.optBoolean("complete"))
            throw new IOException("Глава ещё не загружена полностью");
        JSONArray discoveredPages = item.getJSONArray("pages");
        if (discoveredPages.length() < 1 || discoveredPages.length() != item.getInt("expected")
                || discoveredPages.length() > 1000)
            throw new IOException("Не удалось проверить количество страниц");
        String id = id(UrlPolicy.chapterUrl(source));
        File folder = folder(id);
        if (new File(folder, "chapter.json").isFile()) throw new IOException("Эта глава уже скачана");
        // The ".part" folder is kept across failures; the checkpoint built from the item's
        // manifest decides which page files in it can be reused on a retry.
        File temporary = new File(root, id + ".part");
        ChapterDownloadCheckpoint checkpoint = new ChapterDownloadCheckpoint(
                temporary,
                ChapterDownloadCheckpoint.manifest(item),
                ChapterStorage::syncDirectory);
        ReaderSourcePages.remember(context, item);
        // A non-null value means a budgeted run from downloadBudgeted; it forces a single thread
        // so the budget is checked between pages.
        Long reserveBudget = ReserveBudget.remaining.get();
        int downloadThreads = reserveBudget == null ? AppSettings.mediaThreads(context) : 1;
        if (AppSettings.mediaPipeline(context) && downloadThreads > 1)
            SkazkaReporter.feature(context, "media.prefetch", "chapter_batch",
                    "bounded_max_2", 0L, downloadThreads);
        JSONArray pages = new JSONArray();
        long totalBytes = 0;
        // Hard per-chapter cap of 700 MiB, checked after every page.
        long maxBytes = 700L * 1024 * 1024;
        // Paired with DownloadMeter.end on both the success path and the catch-all below, so the
        // meter is closed whatever is thrown.
        DownloadMeter.start(source);
        try {
            for (int i = 0; i < discoveredPages.length(); i++) {
                // Before each page, a budgeted run stops if the offline reserve was switched off
                // and refreshes the remaining budget to what is left after the bytes already
                // stored.
                if (reserveBudget != null) {
                    if (!OfflineReserve.enabled(context))
                        throw new ReserveBudget.Pause("Офлайн-запас выключен");
                    ReserveBudget.remaining.set(reserveBudget - totalBytes);
                    ReserveBudget.max(1L);
                }
                // Prefetches pages in groups the size of the thread count, e.g. with 2 threads and
                // 5 pages it fetches [0,2) at i = 0, [2,4) at i = 2 and [4,5) at i = 4. The
                // sequential code below then finds those files reusable and only measures them and
                // records their entries.
                if (downloadThreads > 1 && i % downloadThreads == 0) {
                    fetchBatch(discoveredPages, i,
                            Math.min(i + downloadThreads, discoveredPages.length()),
                            temporary, source, tokens, totalBytes, checkpoint);
                }
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("Загрузка отменена");
                JSONObject page = discoveredPages.getJSONObject(i);
                // Page entries must be in index order because file names and manifest entries are
                // derived from the loop position.
                if (page.getInt("index") != i) {
                    throw new IOException("Нарушен порядок страниц");
                }
                String name = String.format(Locale.ROOT, "%04d.img", i);
                File file = new File(temporary, name);
                BitmapFactory.Options existing = new BitmapFactory.Options();
                existing.inJustDecodeBounds = true;
                // Only files the checkpoint accepts and that pass verification are decoded;
                // otherwise outWidth stays 0 and the page is fetched again.
                if (reusablePage(checkpoint, file)) {
                    BitmapFactory.decodeFile(file.getAbsolutePath(), existing);
                }
                boolean ready = existing.outWidth > 0 && existing.outHeight > 0;
                // Reused pages count their size on disk, while fetched pages count the bytes the
                // fetch reports.
                if (ready) totalBytes += file.length();
                else {
                    // Downloads into "<name>.fetch" and publishes to the final name only after the
                    // bounds decode succeeds, so a half-written file never sits under a page name.
                    File downloaded = new File(temporary, name + ".fetch");
                    try {
                        totalBytes += fetch(page, source, tokens, downloaded);
                    } catch (Exception exception) {
                        // A budget pause passes through unwrapped so downloadBudgeted and its
                        // callers can still recognize it; other failures gain the page number,
                        // e.g. "3 of 20".
                        if (exception instanceof ReserveBudget.Pause) throw exception;
                        throw new IOException("Страница " + (i + 1) + " из "
                                + discoveredPages.length() + ": "
                                + (exception.getMessage() == null
                                ? "ошибка загрузки" : exception.getMessage()), exception);
                    }
                    BitmapFactory.Options check = new BitmapFactory.Options();
                    check.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(downloaded.getAbsolutePath(), check);
                    if (check.outWidth < 1 || check.outHeight < 1)
                        throw new IOException("Сервер вернул не изображение");
                    publishPage(checkpoint, downloaded, file);
                }
                // Budget is checked after the page is stored, so the total may pass the budget by
                // at most one page before the pause.
                if (reserveBudget != null && totalBytes > reserveBudget)
                    throw new ReserveBudget.Pause("Офлайн-запас: достигнут лимит "
                            + "памяти. Измените лимит в настройках загрузок.");
                if (totalBytes > maxBytes)
                    throw new IOException("Глава превышает лимит 700 МБ");
                // Decodes the published file again, so the recorded width, height and MIME come
                // from the file that will actually be read, whether it was reused or just fetched.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (options.outWidth < 1 || options.outHeight < 1)
                    throw new IOException("Сервер вернул не изображение");
                // "sourceWidth"/"sourceHeight" prefer the dimensions the source listed and fall
                // back to the decoded ones when absent.
                pages.put(new JSONObject()
                        .put("name", name)
                        .put("width", options.outWidth)
                        .put("height", options.outHeight)
                        .put("mime", options.outMimeType)
                        .put("sourceWidth", page.optInt("width", options.outWidth))
                        .put("sourceHeight", page.optInt("height", options.outHeight))
                        .put("sourceKey", ReaderSourcePages.sourceKey(
                                page.getString("url"))));
                progress.update(i + 1, discoveredPages.length());
            }
            // Signals the end of page fetching before the manifest is built and stored.
            progress.verifying();
            // The manifest written last; valid requires "id", "url" and "pages" exactly as
            // produced here. "reserve" records whether a byte budget applied.
            JSONObject manifest = new JSONObject()
                    .put("id", id)
                    .put("url", UrlPolicy.chapterUrl(source))
                    .put("title", item.optString("title", "Глава"))
                    .put("contentKind", ContentKind.IMAGE.name())
                    .put("pages", pages)
                    .put("workTitle", item.optString("workTitle", ""))
                    .put("syncMeta", item.optJSONObject("syncMeta"))
                    .put("work", SyncPolicy.work(source))
                    .put("sourceId", item.optString("sourceId",
                            ApiSourceUrls.site(source)
                                    ? ApiSourceUrls.id(source) : "zazaza"))
                    .put("sourceContentId", item.optString("sourceContentId"))
                    .put("sourcePackage", item.optJSONObject("sourcePackage"))
                    .put("bytes", totalBytes)
                    .put("reserve", reserveBudget != null)
                    .put("savedAt", System.currentTimeMillis());
            // May return null; only a non-null result adds a "storage" block to the saved
            // manifest.
            JSONObject storage = ChapterStorage.create(
                    context, manifest, temporary, treeUri, pack);
            // Deep copy taken before "storage" is added, used below in the discard call made after
            // the rename.
            JSONObject externalManifest = new JSONObject(manifest.toString());
            if (storage != null) manifest.put("storage", storage);
            // chapter.json is written inside the ".part" folder and the folder is renamed only
            // afterwards, so the final folder appears with its manifest already present.
            try {
                ChapterDownloadCheckpoint.write(new File(temporary, "chapter.json"),
                        manifest.toString().getBytes(StandardCharsets.UTF_8),
                        ChapterStorage::syncDirectory);
                if (!temporary.renameTo(folder)) {
                    throw new IOException("Не удалось сохранить главу");
                }
                // Syncs the root directory so the rename itself is persisted, not just the files
                // inside the folder.
                ChapterStorage.syncDirectory(root);
            } catch (Exception exception) {
                // On a failure before the rename any storage copy made for this download is
                // discarded and the ".part" folder is left for a retry.
                if (storage != null && temporary.exists())
                    ChapterStorage.discard(context, manifest, temporary);
                throw exception;
            }
            if (storage != null)
                ChapterStorage.discard(context, externalManifest, folder);
            // Follow-up work runs only after the folder is in place: retention scheduling, cache
            // upload, change notification for the work and chapter alerts.
            ReadingRetention.schedule(context);
            ContentCacheClient.enqueueUpload(context, manifest);
            LocalState.contentChanged(DownloadQueue.workKey(manifest));
            HubChapterAlerts.request(context);
            DownloadMeter.end(source);
            return manifest;
        } catch (Throwable throwable) {
            DownloadMeter.end(source);
            throw throwable;
        }
    }

    /**
     * A page is reused only if the checkpoint accepts the file and it passes verification. A
     * cancellation is rethrown so an interrupted check does not look like a bad page and trigger a
     * refetch.
     */
    private static boolean reusablePage(ChapterDownloadCheckpoint checkpoint, File file)
            throws Exception {
        if (!checkpoint.reusable(file)) return false;
        try {
            ReaderImageFiles.verify(file, null);
            return true;
        } catch (InterruptedIOException cancellation) {
            throw cancellation;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Verifies the fetched file before handing it to the checkpoint, so a page file is created
     * only from a verified download.
     */
    private static void publishPage(
            ChapterDownloadCheckpoint checkpoint, File temporary, File published)
            throws Exception {
        ReaderImageFiles.verify(temporary, null);
        checkpoint.publish(temporary, published);
    }

    /**
     * Fetches pages [first, end) in parallel, one thread per page, into the same ".part" folder
     * that downloadLocked then reads sequentially. The local byte total only enforces the 700 MiB
     * cap; downloadLocked keeps its own total.
     */
    @SuppressWarnings("BusyWait")
    private void fetchBatch(JSONArray discoveredPages, int first, int end, File temporary,
                            String source, String tokens, long startBytes,
                            ChapterDownloadCheckpoint checkpoint) throws Exception {
        ExecutorService executor = Executors.newFixedThreadPool(end - first);
        List<Future<Void>> futures = new ArrayList<>();
        // Starts from the bytes already counted by the caller so the cap covers the whole chapter,
        // not just this batch.
        AtomicLong total = new AtomicLong(startBytes);
        try {
            for (int i = first; i < end; i++) {
                JSONObject page = discoveredPages.getJSONObject(i);
                if (page.getInt("index") != i)
                    throw new IOException("Нарушен порядок страниц");
                String name = String.format(Locale.ROOT, "%04d.img", i);
                int index = i;
                futures.add(executor.submit(() -> {
                    try {
                        File file = new File(temporary, name);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        if (reusablePage(checkpoint, file))
                            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        if (options.outWidth < 1 || options.outHeight < 1) {
                            File downloaded = new File(temporary, name + ".fetch");
                            fetch(page, source, tokens, downloaded);
                            BitmapFactory.decodeFile(downloaded.getAbsolutePath(), options);
                            if (options.outWidth < 1 || options.outHeight < 1)
                                throw new IOException("Сервер вернул не изображение");
                            publishPage(checkpoint, downloaded, file);
                        }
                        // Shared across the batch threads, so the cap trips as soon as the
                        // combined size passes 700 MiB.
                        if (total.addAndGet(file.length()) > 700L * 1024 * 1024)
                            throw new IOException("Глава превышает лимит 700 МБ");
                        return null;
                    } catch (Exception exception) {
                        throw new IOException("Страница " + (index + 1) + " из "
                                + discoveredPages.length() + ": "
                                + (exception.getMessage() == null
                                ? "ошибка загрузки" : exception.getMessage()), exception);
                    }
                }));
            }
            // Waits in submission order and rethrows the first failure seen, unwrapped from
            // ExecutionException when the cause is an Exception.
            for (Future<Void> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException exception) {
                    if (exception.getCause() instanceof Exception)
                        throw (Exception) exception.getCause();
                    throw new IOException(exception.getCause());
                }
            }
        } finally {
            // Always cancels the rest and shuts the pool down, even on success, so no thread
            // outlives the batch.
            for (Future<Void> future : futures) future.cancel(true);
            executor.shutdownNow();
            // Clears the interrupt flag so awaitTermination can block until all workers stop, then
            // restores the flag afterwards so the caller's cancellation check still sees it.
            boolean interrupted = Thread.interrupted();
            while (!executor.isTerminated()) {
                try {
                    executor.awaitTermination(1, TimeUnit.SECONDS);
                } catch (InterruptedException interruptedException) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Uses the media client when the media pipeline setting is on and falls back to the direct
     * HTTP path on any failure that is not a cancellation, reporting the fallback outcome with
     * elapsed milliseconds. Returns the byte count that downloadLocked adds to its total.
     */
    private long fetch(JSONObject page, String referer, String tokens, File output) throws Exception {
        long started = SystemClock.elapsedRealtime();
        if (UrlPolicy.site(referer) && !SourceConnections.urlEnabled(context, referer))
            throw new IOException("Источник отключён");
        // A page object copy is made only when preparation changed the URL, so the caller's page
        // JSON is never modified.
        String pageUrl = SourcePageUrl.prepare(page.getString("url"));
        JSONObject source = pageUrl.equals(page.getString("url"))
                ? page : new JSONObject(page.toString()).put("url", pageUrl);
        if (AppSettings.mediaPipeline(context)) try {
            SkazkaMediaClient.Result media = new SkazkaMediaClient(context)
                    .download(source, referer, tokens, output, "READER");
            // Meter bytes are clamped to Integer.MAX_VALUE because DownloadMeter.add takes an int.
            if (media.bytes > 0)
                DownloadMeter.add(referer, (int) Math.min(Integer.MAX_VALUE, media.bytes));
            return media.bytes;
        } catch (Exception exception) {
            // A cancellation is rethrown at once so a stopped download does not retry over the
            // fallback path.
            if (MediaFailure.cancelled(exception)) throw exception;
            try {
                long bytes = fetchLegacy(pageUrl, referer, tokens, output);
                SkazkaReporter.mediaFallback(context, referer, "READER", exception, true,
                        bytes, SystemClock.elapsedRealtime() - started);
                return bytes;
            } catch (Exception fallbackException) {
                SkazkaReporter.mediaFallback(context, referer, "READER", exception, false, 0,
                        SystemClock.elapsedRealtime() - started);
                throw fallbackException;
            }
        }
        return fetchLegacy(pageUrl, referer, tokens, output);
    }

    /**
     * Same pipeline-then-fallback order as fetch, but with the source user agent instead of caller
     * tokens, a caller-supplied kind label and a network requirement check before the direct
     * transfer. It does not meter the media result and is reachable from outside this class.
     */
    long fetchReaderVariant(JSONObject page, String referer, File output, String kind)
            throws Exception {
        long started = SystemClock.elapsedRealtime();
        if (UrlPolicy.site(referer) && !SourceConnections.urlEnabled(context, referer))
            throw new IOException("Источник отключён");
        String userAgent = InstalledVersion.sourceUserAgent(context);
        String pageUrl = SourcePageUrl.prepare(page.getString("url"));
        JSONObject source = pageUrl.equals(page.getString("url"))
                ? page : new JSONObject(page.toString()).put("url", pageUrl);
        if (AppSettings.mediaPipeline(context)) try {
            SkazkaMediaClient.Result result = new SkazkaMediaClient(context)
                    .download(source, referer, userAgent, output, kind);
            return result.bytes;
        } catch (Exception exception) {
            if (MediaFailure.cancelled(exception)) throw exception;
            try {
                DownloadNetwork.require(context);
                long bytes = fetchLegacy(source.getString("url"), referer,
                        userAgent, output);
                SkazkaReporter.mediaFallback(context, referer, kind, exception, true,
                        bytes, SystemClock.elapsedRealtime() - started);
                return bytes;
            } catch (Exception fallbackException) {
                SkazkaReporter.mediaFallback(context, referer, kind, exception, false, 0,
                        SystemClock.elapsedRealtime() - started);
                throw fallbackException;
            }
        }
        DownloadNetwork.require(context);
        return fetchLegacy(source.getString("url"), referer, userAgent, output);
    }

    /**
     * Resumes into output if it already exists. The client is wired with a URL policy check, a
     * pre-request guard, throttle reporting, byte metering, WebView cookies and tracking of open
     * connections in DownloadNetwork.active.
     */
    private long fetchLegacy(String imageUrl, String referer, String tokens, File output)
            throws Exception {
        imageUrl = SourcePageUrl.prepare(imageUrl);
        Map<String, String> headers = new LinkedHashMap<>();
        // The tokens argument is sent as the User-Agent header; empty or null values send no
        // header.
        if (tokens != null && !tokens.isEmpty()) headers.put("User-Agent", tokens);
        if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
        // Seeds the metered count with an existing partial file under 35 MiB, so resumed bytes are
        // not metered twice; a larger or absent file starts from 0.
        AtomicLong onTheWireBytes = new AtomicLong(
                output.isFile() && output.length() < 35L * 1024L * 1024L
                        ? output.length() : 0L);
        HttpTransferClient client = new HttpTransferClient(
                u -> UrlPolicy.chapterImage(u.toString(), referer),
                () -> {
                    DownloadNetwork.require(context);
                    if (Thread.currentThread().isInterrupted())
                        throw new IOException("Загрузка отменена");
                    // The guard runs before requests and refuses work with less than 10 MiB usable
                    // space on the chapters volume.
                    if (root.getUsableSpace() < 10L * 1024 * 1024)
                        throw new IOException("Недостаточно места");
                },
                (u, statusCode, message) -> {
                    DownloadThrottle.rejected(context, u.toString(), statusCode, message);
                    // Too-many-requests and service-unavailable statuses are also reported against
                    // the referer, so throttling covers the source as a whole, not just the image
                    // host.
                    if (statusCode == 429 || statusCode == 503)
                        DownloadThrottle.rejected(context, referer,
                                statusCode, message);
                },
                totalBytes -> {
                    // Meters only the growth in the reported total. E.g. with a 4 MiB partial
                    // file, a report of 6 MiB adds 2 MiB; if the total then drops to 1 MiB because
                    // the transfer restarted, previous is reset and 1 MiB is added.
                    long previous = onTheWireBytes.getAndSet(totalBytes);
                    if (totalBytes < previous) {
                        previous = 0;
                        onTheWireBytes.set(totalBytes);
                    }
                    long delta = totalBytes - previous;
                    if (delta > 0)
                        DownloadMeter.add(referer,
                                (int) Math.min(Integer.MAX_VALUE, delta));
                },
                u -> {
                    // Sends whatever cookies the WebView cookie store holds for the image URL, or
                    // no Cookie header when there are none.
                    String cookies = CookieManager.getInstance().getCookie(u.toString());
                    return cookies == null || cookies.isEmpty()
                            ? Collections.emptyMap()
                            : Collections.singletonMap("Cookie", cookies);
                },
                new HttpTransferClient.ConnectionLifecycle() {
                    @Override
                    public void beforeOpen(URI u) throws IOException {
                        DownloadThrottle.before(context, u.toString());
                    }

                    @Override
                    public void opened(URI u, HttpURLConnection connection) {
                        // Open connections are registered here and removed in closed, keeping
                        // DownloadNetwork.active limited to live transfers.
                        DownloadNetwork.active.add(connection);
                    }

                    @Override
                    public void closed(URI u, HttpURLConnection connection) {
                        DownloadNetwork.active.remove(connection);
                    }
                });
        try {
            HttpTransferResult result = client.download(new HttpTransferRequest(
                    URI.create(imageUrl), headers,
                    ReserveBudget.max(35L * 1024L * 1024L),
                    4, 15_000, 25_000, "image/", true), output.toPath());
            // The file is verified after a successful transfer as well, so a completed download
            // that is not a readable image still fails here.
            ReaderImageFiles.verify(output, null);
            return result.bytes();
        } catch (IOException exception) {
            throw transferError(exception);
        }
    }

    /**
     * Maps the transfer client's fixed English messages to user-facing ones, keeping the original
     * as the cause. E.g. "Unexpected HTTP status 404" keeps the status text "404" in the new
     * message; an unmatched message is returned as the same exception.
     */
    private static IOException transferError(IOException exception) {
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        if (message.equals("Transfer URI rejected by policy"))
            return new IOException("Недопустимый адрес сервера изображений", exception);
        if (message.equals("Redirect without Location"))
            return new IOException("Некорректное перенаправление", exception);
        if (message.equals("Too many redirects"))
            return new IOException("Слишком много перенаправлений", exception);
        if (message.startsWith("Server temporarily rejected transfer (HTTP "))
            return new IOException(message.replace("Server temporarily rejected transfer",
                    "Источник временно ограничил загрузку"), exception);
        if (message.startsWith("Unexpected HTTP status "))
            return new IOException("Изображение недоступно (HTTP "
                    + message.substring("Unexpected HTTP status ".length())
                    + "). Откройте главу заново", exception);
        if (message.equals("Invalid Content-Range"))
            return new IOException("Сервер вернул некорректный диапазон изображения",
                    exception);
        if (message.equals("Unexpected content type"))
            return new IOException("Сервер вернул страницу вместо изображения",
                    exception);
        if (message.equals("Transfer exceeds size limit"))
            return new IOException("Превышен лимит изображения", exception);
        if (message.equals("Transfer cancelled"))
            return new IOException("Загрузка отменена", exception);
        return exception;
    }

    void metadata(JSONObject item) {
        // On the main thread it copies the item, reposts the work to StorageUi.EXEC and returns,
        // so file I/O never runs there; the copy keeps later changes by the caller out of the
        // background write.
        if (Looper.myLooper() == Looper.getMainLooper()) try {
            JSONObject copy = new JSONObject(item.toString());
            StorageUi.EXEC.execute(() -> metadata(copy));
            return;
        } catch (Exception ignored) {
            return;
        }
        // Every failure here is swallowed, so a sync-metadata update is best effort and leaves the
        // old manifest in place.
        synchronized (STORAGE_LOCK) {
            try {
                String url = UrlPolicy.chapterUrl(item.optString("url"));
                JSONObject saved = findUrl(url);
                // Rewrites only when the saved chapter's normalized URL equals the requested one,
                // so a chapter whose manifest holds a different URL is left alone.
                if (saved == null || !url.equals(UrlPolicy.chapterUrl(saved.optString("url")))) return;
                saved.put("syncMeta", item.optJSONObject("syncMeta"));
                // AtomicFile replaces chapter.json in one step, so readers see either the old or
                // the new manifest; failWrite drops the partial write.
                AtomicFile atomic = new AtomicFile(new File(
                        folder(saved.getString("id")), "chapter.json"));
                FileOutputStream output = null;
                try {
                    output = atomic.startWrite();
                    output.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                    atomic.finishWrite(output);
                } catch (Exception ignored) {
                    if (output != null) atomic.failWrite(output);
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * Moves a chapter into CBZ storage in treeUri under both locks. A chapter already stored as
     * CBZ in the same tree is returned unchanged, without creating anything.
     */
    JSONObject pack(String id, String treeUri) throws Exception {
        synchronized (DOWNLOAD_LOCK) {
            synchronized (STORAGE_LOCK) {
                File folder = folder(id);
                JSONObject old = new JSONObject(new String(Files.readAllBytes(
                        new File(folder, "chapter.json").toPath()), StandardCharsets.UTF_8));
                JSONObject existing = old.optJSONObject("storage");
                if (existing != null && "cbz".equals(existing.optString("type"))
                        && treeUri.equals(existing.optString("tree"))) return old;
                JSONObject storage = ChapterStorage.create(
                        context, old, folder, treeUri, true);
                // The new manifest is built on a copy, so old still describes the previous storage
                // for the discard after the write.
                JSONObject saved = new JSONObject(old.toString()).put("storage", storage);
                AtomicFile atomic = new AtomicFile(new File(folder, "chapter.json"));
                FileOutputStream output = null;
                try {
                    output = atomic.startWrite();
                    output.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                    atomic.finishWrite(output);
                } catch (Exception exception) {
                    if (output != null) atomic.failWrite(output);
                    // If the manifest write fails, the newly created storage is discarded and the
                    // old manifest and storage stay as they were.
                    ChapterStorage.discard(context, saved, folder);
                    throw exception;
                }
                // The previous storage is discarded only after the new manifest is on disk.
                ChapterStorage.discard(context, old, folder);
                return saved;
            }
        }
    }

    /**
     * Reads the manifest to learn the work key and discard external storage before removing local
     * files. If discard reports false, the local folder is kept so the manifest still points at
     * the external files; an unreadable manifest skips this step and the folder is removed anyway.
     */
    void delete(String id) {
        if (!id.matches("[a-f0-9]{64}")) return;
        synchronized (DOWNLOAD_LOCK) {
            String workKey = "";
            boolean hadChapter = folder(id).exists();
            try {
                JSONObject chapter = new JSONObject(new String(Files.readAllBytes(
                        new File(folder(id), "chapter.json").toPath()), StandardCharsets.UTF_8));
                workKey = DownloadQueue.workKey(chapter);
                if (!ChapterStorage.discard(context, chapter, folder(id))) return;
            } catch (Exception ignored) {}
            remove(folder(id));
            // Queue cleanup and notifications run only when the folder is actually gone; a chapter
            // that existed but had no readable work key notifies the generic "work:" key.
            if (!folder(id).exists()) {
                DownloadQueue.deleted(context, id);
                if (hadChapter) {
                    if (workKey.isEmpty()) LocalState.changed("work:");
                    else LocalState.contentChanged(workKey);
                }
                HubChapterAlerts.request(context);
            }
        }
    }

    void pruneDownloadHistory() {
        synchronized (DOWNLOAD_LOCK) {
            DownloadQueue.prune(context, new ContentStore(context).summaries());
        }
    }

    /**
     * Registers a chapter as opening, refusing bad ids, missing folders and chapters that deleteIf
     * is currently removing. Each true result must be paired with endOpen, or deleteIf skips the
     * chapter for good.
     */
    boolean beginOpen(String chapterId) {
        synchronized (NativeReader.ACTIVE_LOCK) {
            if (!chapterId.matches("[a-f0-9]{64}") || DELETING_IDS.contains(chapterId)
                    || !folder(chapterId).exists()) return false;
            OPENING_IDS.add(chapterId);
            return true;
        }
    }

    /**
     * Releases the hold taken by a successful beginOpen; calling it for an id that is not opening
     * has no effect.
     */
    void endOpen(String chapterId) {
        synchronized (NativeReader.ACTIVE_LOCK) { OPENING_IDS.remove(chapterId); }
    }

    /**
     * Deletes a chapter only if it exists, is not active in NativeReader or opening, and
     * stillRequested agrees. Takes DOWNLOAD_LOCK before ACTIVE_LOCK, and marks the id as deleting
     * so no reader can start while the size is measured.
     */
    Deletion deleteIf(String id, BooleanSupplier stillRequested) {
        synchronized (DOWNLOAD_LOCK) {
            synchronized (NativeReader.ACTIVE_LOCK) {
                if (!id.matches("[a-f0-9]{64}") || !folder(id).exists()
                        || NativeReader.activeIds.contains(id)
                        || OPENING_IDS.contains(id)
                        || !stillRequested.getAsBoolean())
                    return new Deletion(Deletion.SKIPPED, 0, 0);
                DELETING_IDS.add(id);
            }
            try {
                long totalBytes = StorageInspector.size(folder(id));
                int skippedExternal = 0;
                JSONObject chapter = valid(folder(id));
                JSONObject storage = chapter == null
                        ? null : chapter.optJSONObject("storage");
                // Adds the size of external files; a CBZ chapter has one archive URI, otherwise
                // each page URI counts. The set removes duplicate URIs.
                if (storage != null && storage.optBoolean("external")) {
                    Set<String> uris = new HashSet<>();
                    if ("cbz".equals(storage.optString("type"))) {
                        uris.add(storage.optString("archive"));
                    } else {
                        JSONArray pages = storage.optJSONArray("pages");
                        if (pages != null) {
                            for (int i = 0; i < pages.length(); i++) {
                                uris.add(pages.optString(i));
                            }
                        }
                    }
                    for (String uri : uris) {
                        long size = StorageInspector.uriSize(context, uri);
                        // A negative size means it could not be measured; such URIs are counted
                        // instead of added, e.g. two of five unreadable gives unknownExternal 2.
                        if (size < 0) skippedExternal++;
                        else totalBytes += size;
                    }
                }
                // Asked again because sizing external files can take time and the request may have
                // been withdrawn meanwhile.
                if (!stillRequested.getAsBoolean())
                    return new Deletion(Deletion.SKIPPED, 0, 0);
                // delete takes DOWNLOAD_LOCK again, which is allowed because Java monitors are
                // reentrant for the same thread.
                delete(id);
                // FAILED when the folder survived, e.g. because external storage could not be
                // discarded; REMOVED reports the measured bytes.
                return folder(id).exists()
                        ? new Deletion(Deletion.FAILED, 0, 0)
                        : new Deletion(Deletion.REMOVED, totalBytes,
                        skippedExternal);
            } finally {
                // Always clears the deleting mark, even when returning SKIPPED or on an exception,
                // so the chapter can be opened again.
                synchronized (NativeReader.ACTIVE_LOCK) { DELETING_IDS.remove(id); }
            }
        }
    }

    /**
     * Deletes depth first so directories are empty before their own delete; failures are ignored,
     * and callers check exists() afterwards.
     */
    static void remove(File entry) {
        File[] children = entry.listFiles();
        if (children != null) for (File child : children) remove(child);
        if (entry.exists()) { //noinspection ResultOfMethodCallIgnored
            entry.delete();
        }
    }

    /**
     * Callback for downloadLocked; update receives pages done and total, e.g. (3, 20) after the
     * third page.
     */
    interface Progress {
        void update(int done, int total);

        /**
         * Called once after all pages are stored and before the manifest is saved; does nothing
         * unless overridden.
         */
        default void verifying() {
        }
    }

    /**
     * Outcome of deleteIf: status is one of SKIPPED, REMOVED or FAILED, and bytes and
     * unknownExternal are non-zero only for REMOVED.
     */
    static final class Deletion {
        static final int SKIPPED = 0;
        static final int REMOVED = 1;
        static final int FAILED = 2;

        final int status;
        final long bytes;
        /**
         * Number of external URIs whose size could not be measured and so are missing from bytes.
         */
        final int unknownExternal;

        Deletion(int status, long bytes, int unknownExternal) {
            this.status = status;
            this.bytes = bytes;
            this.unknownExternal = unknownExternal;
        }
    }
}
