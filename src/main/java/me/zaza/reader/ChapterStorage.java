/*
 * Stores a downloaded chapter's pages either as a CBZ archive or as separate image documents,
 * reads single pages back from whichever layout the chapter's "storage" manifest describes, and
 * removes them again. create writes the pages out, verifies every copy by size or SHA-256, and
 * returns the manifest that page, verifyArchive and discard later interpret. When a chosen
 * external folder cannot be reached, create retries into app storage and storageFallback tells the
 * user once per folder. Pages keeps a small least-recently-used cache of extracted page files for
 * the reader. It serializes its work on ChapterStore.STORAGE_LOCK.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;
import android.widget.Toast;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterStorage {
    /**
     * Byte caps passed to copy: PAGE_LIMIT bounds one page, IMAGE_LIMIT bounds a whole archive or
     * a hash pass.
     */
    static final long PAGE_LIMIT = 36_700_160L, IMAGE_LIMIT = 744_488_960L;

    /**
     * Sink that drops every byte, used when a stream only has to be read through for its length,
     * its hash or its validation.
     */
    static final OutputStream DISCARD = new OutputStream() {
        @Override public void write(int value) {}
        @Override public void write(byte[] data, int offset, int length) {}
    };

    /**
     * Opens the directory itself and fsyncs it so that entries created or renamed in it are made
     * durable, not just the file contents; the descriptor is closed even if fsync throws.
     */
    static void syncDirectory(File directory) throws Exception {
        FileDescriptor descriptor =
                Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        try {
            Os.fsync(descriptor);
        } finally {
            Os.close(descriptor);
        }
    }

    /**
     * Maps the page's "mime" field to a file extension; a missing or unknown type yields "img", so
     * the result is never empty.
     */
    static String extension(JSONObject page) {
        String mime = page.optString("mime");
        return mime.equals("image/jpeg")
                ? "jpg"
                : mime.equals("image/png")
                ? "png"
                : mime.equals("image/webp")
                ? "webp"
                : mime.equals("image/gif")
                ? "gif"
                : mime.equals("image/avif")
                ? "avif"
                : "img";
    }

    /**
     * Builds the archive entry name from the one-based index padded to four digits plus the page
     * extension, e.g. index 11 with "image/jpeg" gives "0012.jpg"; create writes and verifyArchive
     * expects exactly this name.
     */
    static String entry(JSONObject chapter, int index) {
        return String.format(
                Locale.ROOT,
                "%04d.",
                index + 1
        ) + extension(chapter.optJSONArray("pages")
                .optJSONObject(index));
    }

    /**
     * Turns a persisted tree URI string into the document URI of the tree's root, the form
     * createDocument needs as a parent.
     */
    static Uri directory(String tree) {
        Uri uri = Uri.parse(tree);

        return DocumentsContract.buildDocumentUriUsingTree(
                uri,
                DocumentsContract.getTreeDocumentId(uri)
        );
    }

    /**
     * Opens a content URI for reading and turns a null stream from the resolver into an
     * IOException, so callers always get a usable stream or an exception.
     */
    static InputStream uriIn(Context context, String uri) throws IOException {
        InputStream stream = context.getContentResolver()
                .openInputStream(Uri.parse(uri));

        if (stream == null) {
            throw new IOException(
                    "Папка недоступна"
            );
        }

        return stream;
    }

    /**
     * Mode "wt" opens for writing and truncates, so any earlier content of the document is
     * replaced rather than partly overwritten.
     */
    static OutputStream uriOut(Context context, Uri uri) throws IOException {
        OutputStream stream = context.getContentResolver()
                .openOutputStream(uri, "wt");

        if (stream == null) {
            throw new IOException(
                    "Не удалось открыть файл для записи"
            );
        }

        return stream;
    }

    /**
     * Copies through a 32 KiB buffer and returns the byte count. The cap is checked before each
     * write, so the output never receives more than limit bytes: with limit 10 and two reads of 8,
     * the second read makes the total 16 and throws before writing. An interrupted thread stops
     * the copy with InterruptedIOException after its next successful read.
     */
    static long copy(InputStream input, OutputStream output,
                     long limit) throws IOException {
        byte[] bytes = new byte[32_768];
        long total = 0;

        while (true) {
            int read = input.read(bytes);

            if (read == -1) {
                return total;
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Операция отменена");
            }

            total += read;
            if (total > limit) {
                throw new IOException(
                        "Файл превышает допустимый размер"
                );
            }

            output.write(bytes, 0, read);
        }
    }

    /**
     * Resolves one page in priority order: an override file, then a plain file named in the page
     * record when there is no storage manifest, then a content URI for the "images" layout, and
     * otherwise an entry inside a CBZ. The caller owns the returned stream and must close it.
     */
    static InputStream page(Context context, JSONObject chapter,
                            File original, int index) throws Exception {
        File cached = ReaderImageFiles.override(original, index);

        if (cached.isFile()) {
            return new FileInputStream(cached);
        }

        JSONObject storage = chapter.optJSONObject("storage");

        if (storage == null) {
            return new FileInputStream(new File(
                    original,
                    chapter.getJSONArray("pages")
                            .getJSONObject(index)
                            .getString("name")
            ));
        }
        // The "images" manifest lists one content URI per page, in page order.
        if (storage.getString("type").equals("images")) {
            return uriIn(
                    context,
                    storage.getJSONArray("pages").getString(index)
            );
        }

        String entry = entry(chapter, index);
        ZipFile zip = null;
        ParcelFileDescriptor descriptor = null;

        try {
            // An external archive is opened through its file descriptor and reached via the
            // process's /proc/self/fd path, which lets ZipFile seek inside a document that has no
            // ordinary file path.
            if (storage.optBoolean("external")) {
                descriptor = context.getContentResolver()
                        .openFileDescriptor(Uri.parse(
                                storage.getString("archive")
                        ), "r");

                if (descriptor == null) {
                    throw new IOException(
                            "CBZ недоступен"
                    );
                }

                zip = new ZipFile("/proc/self/fd/" +
                        descriptor.getFd());
            } else {
                zip = new ZipFile(new File(
                        original,
                        storage.getString("archive")
                ));
            }

            // Entries are looked up by the generated name, so an archive whose names differ from
            // entry() fails here and falls through to the sequential scan below, which also fails
            // if the name is truly absent.
            ZipEntry page = zip.getEntry(entry);

            if (page == null) {
                throw new IOException(
                        "В CBZ отсутствует страница"
                );
            }

            InputStream input = zip.getInputStream(page);
            // Effectively final copies for the anonymous class below, which must close these after
            // the page stream.
            ZipFile finalZip = zip;
            ParcelFileDescriptor finalDescriptor = descriptor;

            // Closing the page stream also releases the archive and its descriptor.
            return new FilterInputStream(input) {
                @Override public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        try {
                            finalZip.close();
                        } finally {
                            if (finalDescriptor != null) {
                                finalDescriptor.close();
                            }
                        }
                    }
                }
            };
        } catch (IOException ignored) {
            if (zip != null) {
                zip.close();
            }
            if (descriptor != null) {
                descriptor.close();
            }

            // Random access failed: scan the archive sequentially for the entry.
            InputStream raw = storage.optBoolean("external")
                    ? uriIn(context, storage.getString("archive"))
                    : new FileInputStream(new File(original,
                    storage.getString("archive")));
            // The scan stops with the stream positioned at the matching entry; reads then return
            // only that entry's data, and closing the returned stream closes the underlying source
            // too.
            ZipInputStream archive = new ZipInputStream(raw);

            try {
                ZipEntry candidate;

                do {
                    candidate = archive.getNextEntry();
                    if (candidate == null) {
                        throw new IOException(
                                "В CBZ отсутствует страница"
                        );
                    }
                } while (!candidate.getName().equals(entry));

                return archive;
            } catch (Exception error) {
                archive.close();
                throw error;
            }
        }
    }

    /**
     * Takes ownership of input and always closes it. Hashes the whole stream with SHA-256, reading
     * at most IMAGE_LIMIT bytes, and returns the 32-byte digest.
     */
    static byte[] digest(InputStream input) throws Exception {
        try (InputStream stream = input) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            ChapterStorage.copy(
                    new DigestInputStream(stream, digest),
                    DISCARD,
                    IMAGE_LIMIT
            );

            return digest.digest();
        }
    }

    /**
     * Builds a file name from work title and chapter title, replacing anything but letters,
     * digits, space, dot, underscore and hyphen with "_", capping at 70 characters and appending
     * the first 12 characters of the chapter id; e.g. "A/B" and "Ch 1" give "A_B - Ch 1-" followed
     * by those 12 characters.
     */
    static String name(JSONObject chapter) {
        String raw = (chapter.optString("workTitle") + " - " +
                chapter.optString("title"))
                .replaceAll("[^\\p{L}\\p{N} ._-]", "_")
                .trim();

        if (raw.length() > 70) {
            raw = raw.substring(0, 70);
        }

        return raw + "-" + chapter.optString("id").substring(0, 12);
    }

    /**
     * Reads the archive sequentially and accepts only the exact layout create writes: entries in
     * order named by entry(), each holding between one byte and PAGE_LIMIT, then optionally
     * ComicInfo.xml, then nothing else.
     */
    static void verifyArchive(Context context, JSONObject chapter, JSONObject manifest,
                              File original) throws Exception {
        try (InputStream raw = manifest.optBoolean("external")
                ? uriIn(context, manifest.getString("archive"))
                : new FileInputStream(new File(original,
                manifest.getString("archive")));
             ZipInputStream zip = new ZipInputStream(raw)) {
            for (int index = 0; index < chapter.getJSONArray("pages").length(); index++) {
                ZipEntry entry = zip.getNextEntry();

                if (entry == null ||
                        !entry(chapter, index).equals(entry.getName())) {
                    throw new IOException(
                            "Неверный порядок страниц CBZ"
                    );
                }
                // An empty entry is rejected here, and an oversized one makes copy throw.
                if (copy(zip, DISCARD, PAGE_LIMIT) < 1) {
                    throw new IOException(
                            "Пустая страница CBZ"
                    );
                }
            }

            ZipEntry trailing = zip.getNextEntry();

            // An archive without a trailing ComicInfo.xml is accepted as is.
            if (trailing != null) {
                if (!trailing.getName().equals("ComicInfo.xml")) {
                    throw new IOException(
                            "Лишние файлы CBZ"
                    );
                }

                JSONObject comic = ComicInfo.parse(
                        ComicInfo.read(zip)
                );

                // A missing PageCount yields -1, which never equals a page count, so ComicInfo.xml
                // must state the exact number of pages.
                if (comic.optInt("PageCount", -1) !=
                        chapter.getJSONArray("pages").length()) {
                    throw new IOException(
                            "Неверное количество страниц ComicInfo.xml"
                    );
                }
                if (zip.getNextEntry() != null) {
                    throw new IOException(
                            "Лишние файлы CBZ"
                    );
                }
            }
        }
    }

    /**
     * Finds or creates the per-work folder under the chosen tree. The method is synchronized so
     * that two chapters of the same work cannot both miss the cache and create two folders. The
     * cache key is a ChapterStore.id of the tree plus the work URL, kept in a private preferences
     * file.
     */
    static synchronized Uri workDirectory(Context context, String tree,
                                          JSONObject chapter) throws Exception {
        String url = ArchiveImport.isLocal(chapter)
                ? ArchiveImport.work(chapter)
                : SyncPolicy.work(chapter.getString("url"));
        String id = ChapterStore.id(tree + "|" + url);
        SharedPreferences preferences = context.getSharedPreferences(
                "download-directories",
                Context.MODE_PRIVATE
        );
        String cached = preferences.getString(id, "");

        // A cached folder is reused only if a query on it still reports the directory MIME type; a
        // null cursor, a deleted folder or a query error all fall through to creating a new one.
        if (!cached.isEmpty()) {
            try (Cursor cursor = context.getContentResolver().query(
                    Uri.parse(cached),
                    new String[]{
                            DocumentsContract.Document.COLUMN_MIME_TYPE
                    },
                    null,
                    null,
                    null
            )) {
                if (cursor != null && cursor.moveToFirst() &&
                        DocumentsContract.Document.MIME_TYPE_DIR
                                .equals(cursor.getString(0))) {
                    return Uri.parse(cached);
                }
            } catch (Exception ignored) {
            }
        }

        // The folder name comes from the chapter's work title, else the title saved in LocalState,
        // else the last path segment of the work URL.
        String work = chapter.optString("workTitle").trim();

        if (work.isEmpty()) {
            work = new LocalState(context)
                    .get("work:" + url)
                    .optString("title");
        }

        String name = (work.trim().isEmpty()
                ? Uri.parse(url).getLastPathSegment() : work)
                .replaceAll("[^\\p{L}\\p{N} ._-]", "_")
                .trim();

        if (name.length() > 100) {
            name = name.substring(0, 100);
        }
        // An empty result or "." or ".." would not name a usable folder, so a fixed default name
        // is used instead.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = "Произведение";
        }

        Uri directory = DocumentsContract.createDocument(
                context.getContentResolver(),
                directory(tree),
                DocumentsContract.Document.MIME_TYPE_DIR,
                name
        );

        if (directory == null) {
            throw new IOException(
                    "Не удалось создать папку произведения"
            );
        }
        // commit() writes synchronously and reports failure, so the folder URI is known to be
        // stored before it is returned.
        if (!preferences.edit().putString(id, directory.toString()).commit()) {
            throw new IOException(
                    "Не удалось сохранить папку произведения"
            );
        }

        return directory;
    }

    /**
     * Writes the chapter's pages, read from temporary, to their destination and returns the
     * storage manifest. With cbz set it builds the archive in temporary, verifies it, and when a
     * tree is given copies it out and verifies again. Without cbz it creates one document per page
     * in a chapter folder. With an empty tree, cbz returns a manifest for the local archive and
     * the images layout returns null.
     */
    static JSONObject create(Context context, JSONObject chapter,
                             File temporary, String tree, boolean cbz) throws Exception {
        Uri external = null;
        File complete = null;
        JSONObject manifest = new JSONObject();

        try {
            if (cbz) {
                // A random UUID name keeps concurrent builds in the same directory apart and
                // matches the pattern discard accepts for deletion.
                complete = new File(temporary,
                        "chapter-" + UUID.randomUUID() + ".cbz");

                try (FileOutputStream output = new FileOutputStream(complete);
                     ZipOutputStream zip = new ZipOutputStream(output)) {
                    // Level 1 favors speed over ratio.
                    zip.setLevel(1);

                    for (int index = 0; index < chapter.getJSONArray("pages").length();
                         index++) {
                        zip.putNextEntry(new ZipEntry(entry(chapter, index)));
                        try (InputStream page = page(context, chapter, temporary, index)) {
                            copy(page, zip, PAGE_LIMIT);
                        }
                        zip.closeEntry();
                    }

                    String workUrl = ArchiveImport.isLocal(chapter)
                            ? ArchiveImport.work(chapter)
                            : SyncPolicy.work(chapter.getString("url"));

                    zip.putNextEntry(new ZipEntry("ComicInfo.xml"));
                    zip.write(ComicInfo.export(
                            chapter,
                            new LocalState(context)
                                    .get("work:" + workUrl)
                    ));
                    zip.closeEntry();
                    zip.finish();
                    // The archive is finished and fsynced before verification, so the checks read
                    // exactly what is on disk.
                    output.getFD().sync();
                }

                manifest.put("type", "cbz")
                        .put("external", false)
                        .put("archive", complete.getName());
                verifyArchive(
                        context,
                        chapter,
                        manifest,
                        temporary
                );
                // No external folder: the verified local archive is the final result and is kept.
                if (tree.isEmpty()) {
                    return manifest;
                }

                external = DocumentsContract.createDocument(
                        context.getContentResolver(),
                        workDirectory(context, tree, chapter),
                        "application/vnd.comicbook+zip",
                        name(chapter) + ".cbz"
                );
                if (external == null) {
                    throw new IOException(
                            "Не удалось создать CBZ в выбранной папке"
                    );
                }

                try (InputStream input = new FileInputStream(complete);
                     OutputStream output = uriOut(
                             context,
                             external
                     )) {
                    copy(
                            input,
                            output,
                            IMAGE_LIMIT
                    );
                }
                // The copy is accepted only if the SHA-256 of the local archive equals that of the
                // document read back through the resolver.
                if (!Arrays.equals(
                        digest(new FileInputStream(complete)),
                        digest(uriIn(
                                context,
                                external.toString()
                        ))
                )) {
                    throw new IOException(
                            "Ошибка проверки сохранённого CBZ"
                    );
                }

                // The manifest is switched to the external copy and verified again through that
                // URI before the local archive is deleted.
                manifest.put("external", true)
                        .put("archive", external.toString())
                        .put("container", external.toString())
                        .put("tree", tree);
                verifyArchive(
                        context,
                        chapter,
                        manifest,
                        temporary
                );
                complete.delete();

                return manifest;
            }

            if (tree.isEmpty()) {
                return null;
            }

            // Image layout: one folder per chapter inside the work folder, one document per page
            // named by entry().
            external = DocumentsContract.createDocument(
                    context.getContentResolver(),
                    workDirectory(context, tree, chapter),
                    DocumentsContract.Document.MIME_TYPE_DIR,
                    name(chapter)
            );

            if (external == null) {
                throw new IOException(
                        "Не удалось создать папку главы"
                );
            }

            manifest.put("type", "images")
                    .put("external", true)
                    .put("container", external.toString())
                    .put("tree", tree);

            JSONArray uris = new JSONArray();

            for (int index = 0; index < chapter.getJSONArray("pages").length();
                 index++) {
                Uri page = DocumentsContract.createDocument(
                        context.getContentResolver(),
                        external,
                        chapter.getJSONArray("pages")
                                .getJSONObject(index)
                                .optString("mime", "application/octet-stream"),
                        entry(chapter, index)
                );

                if (page == null) {
                    throw new IOException(
                            "Не удалось создать страницу"
                    );
                }

                MessageDigest source = MessageDigest.getInstance("SHA-256"),
                        stored = MessageDigest.getInstance("SHA-256");
                long size;

                // The source is hashed while it is copied, so each page is read only once on the
                // way out.
                try (InputStream input = new DigestInputStream(
                        page(context, chapter, temporary, index),
                        source
                ); OutputStream output = uriOut(context, page)) {
                    size = copy(
                            input,
                            output,
                            PAGE_LIMIT
                    );
                }
                // Read the written page back and compare size and hash with the source.
                try (InputStream input = new DigestInputStream(
                        uriIn(context, page.toString()),
                        stored
                )) {
                    // Both the byte count and the hash must match; the read back is capped at
                    // PAGE_LIMIT like the write.
                    if (copy(input, DISCARD, PAGE_LIMIT) != size ||
                            !Arrays.equals(source.digest(), stored.digest())) {
                        throw new IOException(
                                "Ошибка проверки сохранённой страницы"
                        );
                    }
                }

                uris.put(page.toString());
            }

            manifest.put("pages", uris);

            return manifest;
        } catch (Exception error) {
            if (external != null) {
                try {
                    DocumentsContract.deleteDocument(
                            context.getContentResolver(),
                            external
                    );
                } catch (Exception ignored) {
                }
            }
            if (complete != null) {
                complete.delete();
            }

            // True only when temporary is a download work folder under the app's "chapters"
            // directory named as 64 lowercase hex characters plus ".part".
            boolean partFolder = temporary.getParentFile().equals(
                    new File(context.getFilesDir(), "chapters")
            ) && temporary.getName().matches(
                    "[a-f0-9]{64}\\.part"
            );

            // An unreachable external folder falls back to the app's own storage.
            if (!partFolder || tree.isEmpty() || external != null ||
                    Thread.currentThread().isInterrupted() ||
                    (!(error instanceof FileNotFoundException) &&
                            !(error instanceof SecurityException))) {
                throw error;
            }

            // The retry with an empty tree returns either a local CBZ manifest or, for the images
            // layout, null.
            JSONObject fallback = create(context, chapter, temporary,
                    "", cbz);

            storageFallback(context, tree);

            return fallback;
        }
    }

    /**
     * The tree for which the fallback notice was last shown; shared by all callers under the class
     * lock.
     */
    static String lastUnavailableTree = "";

    /**
     * Shows the fallback notice and sends the feature report only the first time a given tree
     * fails; later calls for the same tree return at once. Only the check and update are locked,
     * so the report and toast run outside the lock.
     */
    static void storageFallback(Context context, String tree) {
        synchronized (ChapterStorage.class) {
            if (tree.equals(lastUnavailableTree)) {
                return;
            }

            lastUnavailableTree = tree;
        }

        SkazkaReporter.feature(context, "storage.folder", "external",
                "internal_fallback", 0, 1);

        // The application context is captured so the posted lambda does not keep the caller's
        // context.
        Context application = context.getApplicationContext();

        // The toast is posted to the main looper because create may run on a background thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(
                application,
                Localization.text(application,
                        "Папка недоступна. Для этой загрузки " +
                                "используется память приложения. " +
                                "Выберите папку заново в настройках."
                ),
                Toast.LENGTH_LONG
        ).show());
    }

    /**
     * Deletes a chapter's stored pages according to its manifest and returns whether they are
     * gone. An external manifest is left alone while the current thread holds
     * NativeReader.ACTIVE_LOCK, returning false.
     */
    static boolean discard(Context context, JSONObject chapter, File original) {
        if (Thread.holdsLock(NativeReader.ACTIVE_LOCK) &&
                chapter.optJSONObject("storage") != null &&
                chapter.optJSONObject("storage").optBoolean("external")) {
            return false;
        }

        JSONObject manifest = chapter.optJSONObject("storage");

        // Without a manifest, only page files named as four digits plus ".img" are deleted; other
        // names are skipped, and files already absent count as removed.
        if (manifest == null) {
            boolean removed = true;
            JSONArray pages = chapter.optJSONArray("pages");

            if (pages != null) {
                for (int index = 0; index < pages.length(); index++) {
                    String name = pages.optJSONObject(index).optString("name");
                    if (!name.matches("[0-9]{4}\\.img")) continue;
                    File file = new File(original, name);
                    if (file.exists() && !file.delete()) {
                        removed = false;
                    }
                }
            }
            return removed;
        }
        // External storage is removed by deleting its container, the chapter folder or the CBZ
        // document, which takes all pages at once.
        if (manifest.optBoolean("external")) {
            try {
                return DocumentsContract.deleteDocument(
                        context.getContentResolver(),
                        Uri.parse(manifest.getString("container"))
                );
            } catch (Exception ignored) {
                return false;
            }
        }

        String archiveName = manifest.optString("archive");

        // Only a name matching the pattern create generates is deleted, so a manifest cannot point
        // this at an arbitrary file; anything else returns false.
        if (archiveName.matches(
                "chapter-[0-9a-f-]+\\.cbz")) {
            File archive = new File(
                    original,
                    archiveName
            );

            return !archive.exists() || archive.delete();
        }

        return false;
    }

    /**
     * Holds extracted pages for one open chapter in a private cache directory, at most MAX_FILES
     * files and MAX_BYTES bytes, always keeping the most recent page. All methods are synchronized
     * on the instance; close deletes everything.
     */
    static final class Pages implements AutoCloseable {
        static final int MAX_FILES = 4;
        static final long MAX_BYTES = 73_400_320L;

        final Context context;
        final File original, cache;
        /**
         * Access-ordered map, so iteration runs from least to most recently used and the first
         * entry is the one to evict.
         */
        final LinkedHashMap<Integer, File> files =
                new LinkedHashMap<>(8, .75f, true);
        /**
         * Not final: get replaces it when chapter.json on disk holds a newer record with the same
         * id.
         */
        JSONObject chapter;

        Pages(Context context, JSONObject chapter, File original) {
            this.context = context;
            this.chapter = chapter;
            this.original = original;
            // A random directory name keeps instances apart inside the app cache.
            cache = new File(
                    context.getCacheDir(),
                    "reader-" + UUID.randomUUID()
            );
        }

        /**
         * Returns a cached non-empty file for the page or extracts it again. Extraction happens
         * under ChapterStore.STORAGE_LOCK, so the manifest read and the page copy see one
         * consistent storage state.
         */
        synchronized File get(int index) throws Exception {
            File file = files.get(index);

            if (file != null && file.isFile() && file.length() > 0) {
                return file;
            }

            files.remove(index);

            synchronized (ChapterStore.STORAGE_LOCK) {
                try {
                    JSONObject stored = new JSONObject(new String(
                            Files.readAllBytes(
                                    new File(original, "chapter.json").toPath()
                            ),
                            StandardCharsets.UTF_8
                    ));
                    // The chapter is re-read from chapter.json so a storage change after opening
                    // is followed; a record with a different id, or an unreadable file, keeps the
                    // current one.
                    if (stored.optString("id").equals(chapter.optString("id"))) {
                        chapter = stored;
                    }
                } catch (Exception ignored) {
                }

                if (!cache.isDirectory() && !cache.mkdirs()) {
                    throw new IOException(
                            "Недоступен кэш чтения"
                    );
                }

                File page = new File(cache, index + ".img");

                try (InputStream input = ChapterStorage.page(context, chapter, original, index);
                     OutputStream output = new FileOutputStream(page)) {
                    // A zero-byte page is treated as an error, and the partial file is deleted
                    // before rethrowing so no broken file stays in the cache.
                    if (ChapterStorage.copy(input, output,
                            PAGE_LIMIT) < 1) {
                        throw new EOFException(
                                "Пустой файл страницы"
                        );
                    }
                } catch (Exception error) {
                    page.delete();
                    throw error;
                }

                files.put(index, page);

                long total = 0;

                for (File cached : files.values()) {
                    total += cached.length();
                }

                Iterator<Map.Entry<Integer, File>> iterator =
                        files.entrySet().iterator();

                // Evict least recently used pages, always keeping the newest one.
                while ((files.size() > MAX_FILES || total > MAX_BYTES) &&
                        files.size() > 1) {
                    File oldest = iterator.next().getValue();
                    total -= oldest.length();
                    iterator.remove();
                    oldest.delete();
                }

                return page;
            }
        }

        /**
         * Drops one page so the next get extracts it again from storage.
         */
        synchronized void invalidate(int index) {
            File file = files.remove(index);

            if (file != null) {
                file.delete();
            }
        }

        @Override public synchronized void close() {
            for (File file : files.values()) {
                file.delete();
            }

            files.clear();
            // Deleting the directory succeeds only when it is empty, which holds once every
            // tracked file has been deleted.
            cache.delete();
        }
    }
}
