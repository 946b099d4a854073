/*
 * Measures the reader's on-disk storage and, on request, checks saved chapters for damage and
 * identical archives. inspect walks every chapter folder under the app's files directory, then
 * every non-image entry from ContentStore, and groups the bytes and chapter counts by work URL
 * into a Report. Sizes come from the recursive size walk and, for chapters stored in an external
 * folder, from content-provider size queries. In verify mode every page header is decoded and each
 * CBZ archive is hashed with digest to find duplicates. Cancellation works by interrupting the
 * calling thread, which the loops check and answer with InterruptedIOException.
 */
package me.zaza.reader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class StorageInspector {
    /**
     * Running totals for one work; title holds the work title only, without a chapter name, and
     * chapters also counts content entries.
     */
    static final class Work {
        String url;
        String title;
        long bytes;
        int chapters;
        Work(String url, String title) { this.url = url; this.title = title; }
    }
    /**
     * Result of one inspect call; works keeps first-seen order, and issues and duplicates hold
     * ready-to-show lines such as "first title = later title".
     */
    static final class Report {
        final Map<String, Work> works = new LinkedHashMap<>();
        final List<String> issues = new ArrayList<>();
        final List<String> duplicates = new ArrayList<>();
        long downloaded, covers, cache, partial;
        int unknownExternal;
    }

    /**
     * Adds file lengths depth-first; an unreadable directory, whose listFiles is null, adds
     * nothing, and an interrupted thread makes every remaining call return 0, so a cancelled walk
     * yields a partial total rather than an error.
     */
    static long size(File file) {
        if (file == null || !file.exists() || Thread.currentThread().isInterrupted()) return 0;
        if (file.isFile()) return file.length();
        long result = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) result += size(child);
        }
        return result;
    }

    /**
     * Returns -1 when the provider gives no row, a null size or throws, so callers can tell an
     * unknown size from a real zero; a negative reported size is clamped to 0.
     */
    static long uriSize(Context context, String value) {
        try (Cursor cursor = context.getContentResolver().query(
                Uri.parse(value), new String[] {"_size"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return Math.max(0, cursor.getLong(0));
        } catch (Exception ignored) {}
        return -1;
    }

    /**
     * Returns the lowercase hex SHA-256 of the whole stream and always closes it, also on failure
     * or cancellation.
     */
    static String digest(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = new byte[32 * 1024];
        long total = 0;
        int count;
        try (input) {
            while ((count = input.read(bytes)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                total += count;
                // Stops hashing past 710 MiB, so a huge archive fails with an issue line instead
                // of reading on.
                if (total > 710L * 1024 * 1024) throw new IOException("Архив больше лимита проверки");
                digest.update(bytes, 0, count);
            }
        }
        StringBuilder result = new StringBuilder();
        // Masking gives the unsigned value, so byte -1 becomes 255 and prints as "ff", two digits
        // per byte.
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * verify adds page decoding and archive hashing; progress gets each chapter's display title
     * just before that chapter is verified and is never called when verify is false.
     */
    static Report inspect(Context context, boolean verify,
                          Consumer<String> progress) throws Exception {
        Report report = new Report();
        Map<String, String> archives = new HashMap<>();
        // External URIs already counted, so a file shared by chapters is sized once
        Set<String> archivesToHash = new HashSet<>();
        File[] files = new File(context.getFilesDir(), "chapters").listFiles();
        if (files != null) {
            for (File directory : files) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                // Unfinished downloads only add to partial and are neither parsed nor credited to
                // a work.
                if (directory.getName().endsWith(".part")) {
                    report.partial += size(directory);
                    continue;
                }
                // Anything else that is not a 64-character lowercase-hex directory is skipped
                // without being counted anywhere.
                if (!directory.isDirectory() || !directory.getName().matches("[a-f0-9]{64}")) continue;
                JSONObject metadata;
                try {
                    File json = new File(directory, "chapter.json");
                    if (!json.isFile() || json.length() > 4L * 1024 * 1024) throw new IOException();
                    metadata = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
                    if (new ChapterStore(context).valid(directory) == null) throw new IOException();
                } catch (Exception ignored) {
                    // A chapter with a missing, oversized or unreadable index, or one
                    // ChapterStore.valid rejects, still counts toward the downloaded total but
                    // belongs to no work.
                    report.downloaded += size(directory);
                    report.issues.add("Повреждён индекс главы " + directory.getName().substring(0, 12));
                    continue;
                }
                String url = metadata.optString("work");
                // Falls back to deriving the work from the chapter URL; if that fails the key
                // stays as read, so all such chapters share one Work.
                if (url.isEmpty()) try { url = SyncPolicy.work(metadata.optString("url")); } catch (Exception ignored) {}
                String workTitle = metadata.optString("workTitle", "Без названия");
                String title = workTitle + " · " + LibraryUi.chapterDisplayTitle(metadata);
                Work work = report.works.get(url);
                if (work == null) {
                    work = new Work(url, workTitle);
                    report.works.put(url, work);
                }
                long chapterBytes = size(directory);
                JSONObject storage = metadata.optJSONObject("storage");
                if (storage != null && storage.optBoolean("external")) {
                    List<String> toCount = new ArrayList<>();
                    if ("cbz".equals(storage.optString("type"))) toCount.add(storage.optString("archive"));
                    else {
                        JSONArray pages = storage.optJSONArray("pages");
                        if (pages != null) for (int index = 0; index < pages.length(); index++) toCount.add(pages.optString(index));
                    }
                    for (String uri : toCount) {
                        // A URI seen in an earlier chapter is skipped, so its size lands only on
                        // the first work that referenced it.
                        if (!archivesToHash.add(uri)) continue;
                        long external = uriSize(context, uri);
                        if (external < 0) report.unknownExternal++;
                        else chapterBytes += external;
                    }
                }
                work.chapters++;
                work.bytes += chapterBytes;
                report.downloaded += chapterBytes;
                // Without verify the totals above are all that is gathered for this chapter.
                if (!verify) continue;
                progress.accept(title);
                try {
                    JSONArray pages = metadata.getJSONArray("pages");
                    for (int page = 0; page < pages.length(); page++) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        try (InputStream input = ChapterStorage.page(context, metadata, directory, page)) {
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            // Only the image header is read, so damage is detected without
                            // allocating pixels; zero or negative bounds mean the page could not
                            // be decoded.
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(input, null, bounds);
                            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                                throw new IOException("Страница " + (page + 1) + " повреждена");
                            }
                        }
                    }
                    if (storage != null && "cbz".equals(storage.optString("type"))) {
                        String archive = storage.optString("archive");
                        // An internal archive name must match this pattern before it is opened
                        // inside the chapter directory.
                        if (!storage.optBoolean("external") && !archive.matches("chapter-[0-9a-f-]+\\.cbz")) throw new IOException("Неверное имя архива");
                        InputStream archiveInput = storage.optBoolean("external")
                                ? ChapterStorage.uriIn(context, archive) : new FileInputStream(new File(directory, archive));
                        // putIfAbsent keeps the first chapter that produced a hash; a later match
                        // is paired with it, so three identical archives give two lines.
                        String previous = archives.putIfAbsent(digest(archiveInput), title);
                        if (previous != null) report.duplicates.add(previous + " = " + title);
                    }
                } catch (SecurityException ignored) {
                    report.issues.add(title + ": нет доступа к выбранной папке");
                } catch (InterruptedIOException cancelled) {
                    throw cancelled;
                } catch (Exception error) {
                    String message = error.getMessage();
                    if (message == null) message = "не удалось прочитать сохранённые страницы";
                    report.issues.add(title + ": " + message);
                }
            }
        }
        ContentStore contents = new ContentStore(context);
        for (JSONObject descriptor : contents.list()) {
            ContentKind kind = ContentDescriptor.from(descriptor).kind;
            if (kind == ContentKind.IMAGE) continue;
            String url = descriptor.optString("work");
            if (url.isEmpty()) try { url = SyncPolicy.work(descriptor.optString("url")); } catch (Exception ignored) {}
            Work work = report.works.get(url);
            if (work == null) {
                work = new Work(url, descriptor.optString("workTitle", "Без названия"));
                report.works.put(url, work);
            }
            // Mixed content is sized by its folder, other non-image content by its single JSON
            // file under content-text.
            long contentBytes = size(kind == ContentKind.MIXED
                    ? contents.mixed.folder(descriptor.optString("id"))
                    : new File(new File(context.getFilesDir(), "content-text"), descriptor.optString("id") + ".json"));
            work.bytes += contentBytes;
            work.chapters++;
            report.downloaded += contentBytes;
        }
        report.covers = size(new File(context.getFilesDir(), "covers"))
                + size(new File(context.getCacheDir(), "covers"));
        // The covers cache is subtracted because covers already include it: 50 MB of cache with 20
        // MB of covers gives 30 MB; the clamp stops a negative result if files change between the
        // two walks.
        report.cache = Math.max(0, size(context.getCacheDir()) - size(new File(context.getCacheDir(), "covers")));
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
        return report;
    }
}
