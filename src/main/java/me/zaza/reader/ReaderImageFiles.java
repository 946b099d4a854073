/*
 * Checks, caches and replaces page images on disk. verify and width read only image bounds to
 * enforce size, pixel and aspect limits, and verify also does a small trial decode and a SHA-256
 * digest. The high-quality cache stores each page under a content-addressed variant name, with a
 * small JSON pointer beside the base name. saveHq writes that pointer, cached follows it back, and
 * trim evicts the least recently touched variants to stay under CACHE_LIMIT. The cache methods are
 * synchronized on the class so a pointer and its variant never change mid-read.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

final class ReaderImageFiles {
    /**
     * The limits are 35 MiB per file, 60 million pixels per image, and 128 MiB for the whole cache
     * folder.
     */
    static final long IMAGE_LIMIT = 35L << 20;
    static final long PIXEL_LIMIT = 60_000_000L;
    static final long CACHE_LIMIT = 128L << 20;

    static JSONObject verify(File file, JSONObject expected) throws Exception {
        if (!file.isFile() || file.length() < 1 || file.length() > IMAGE_LIMIT) {
            throw new IOException("Некорректный размер страницы");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // A bounds-only decode leaves outWidth and outHeight non-positive when the file is not a
        // readable image, so one check rejects both unreadable and oversized images.
        if (width < 1 || height < 1 || (long) width * height > PIXEL_LIMIT) {
            throw new IOException("Не удалось проверить изображение");
        }
        if (expected != null) {
            // The pages are compared as ratios within 2%. A stored 1000x1500 page gives 0.6667; an
            // actual 1000x1530 gives 0.6536, a quotient of 0.980, which passes.
            double actual = width / (double) height;
            double stored = expected.optDouble("width", 1) / Math.max(1, expected.optDouble("height", 1));
            if (Math.abs(actual / stored - 1) > 0.02) throw new IOException("Пропорции страницы изменились");
        }
        BitmapFactory.Options safe = new BitmapFactory.Options();
        // Doubles the sample size until the ceiling-divided result is at most 65,536 pixels. For
        // 4000x3000 this gives 16 (250x188 = 47,000), so proving the file decodes stays cheap.
        int sample = 1;
        while (((long) width + sample - 1) / sample * (((long) height + sample - 1) / sample) > 64L * 1024) {
            sample *= 2;
        }
        safe.inSampleSize = sample;
        safe.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), safe);
        if (bitmap == null) throw new IOException("Повреждённое изображение");
        bitmap.recycle();
        return new JSONObject().put("width", width).put("height", height)
                .put("bytes", file.length()).put("sha256", digest(file));
    }
    static int width(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > PIXEL_LIMIT) {
            throw new IOException("Недоступно проверенное изображение");
        }
        return bounds.outWidth;
    }
    static String readText(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }
    static void writeText(Path path, String text) throws IOException {
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns 64 lowercase hex characters, the form selected and saveHq require. It stops at
     * IMAGE_LIMIT bytes and throws InterruptedIOException when the thread is interrupted.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[32768]; long total = 0;
        try (InputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                total += read; if (total > IMAGE_LIMIT) throw new IOException("Страница слишком велика");
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder value = new StringBuilder();
        for (byte b : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", b & 255));
        return value.toString();
    }
    static File cacheRoot(Context context) throws IOException {
        File root = new File(context.getCacheDir(), "reader-hq-v1");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Недоступен кэш чтения");
        return root;
    }
    /**
     * The key combines the chapter id, savedAt, page index and page sourceKey. A re-saved chapter
     * or a changed source therefore maps to a different cache entry.
     */
    static File cacheFile(Context context, JSONObject expected, int index) throws Exception {
        String fingerprint = expected.getString("id") + "|" + expected.optLong("savedAt") + "|" + index + "|"
                + expected.getJSONArray("pages").getJSONObject(index).optString("sourceKey");
        return new File(cacheRoot(context), ChapterStore.id(fingerprint) + ".img");
    }
    /**
     * Accepts only a pointer naming "<base>.g.<sha>.img" with a 64-hex digest, so metadata can
     * never redirect outside this base's own variants. When there is no "file" key, the base file
     * itself is selected.
     */
    private static File selected(File base, JSONObject meta) throws IOException {
        if (!meta.has("file")) return base;
        String name = meta.optString("file"), sha = meta.optString("sha256");
        if (!sha.matches("[0-9a-f]{64}") || !name.equals(base.getName() + ".g." + sha + ".img")) {
            throw new IOException("Invalid cache pointer");
        }
        return new File(base.getParentFile(), name);
    }
    private static JSONObject metadata(File file) throws Exception {
        // Metadata is capped at 2048 bytes before parsing.
        if (!file.isFile() || file.length() > 2048) throw new IOException("Invalid cache metadata");
        return new JSONObject(readText(file.toPath()));
    }
    /**
     * Returns the verified variant for a page, or null. It touches lastModified on success so trim
     * treats the entry as recently used. Any other failure deletes the variant and its pointer, so
     * the next call misses cleanly. Interruption is rethrown instead, so cancelling never wipes a
     * good entry.
     */
    static synchronized File cached(Context context, JSONObject expected, int index) throws Exception {
        File base = cacheFile(context, expected, index), meta = new File(base.getPath() + ".json"), file = null;
        if (!meta.isFile()) return null;
        try {
            JSONObject info = metadata(meta); file = selected(base, info);
            if (!verify(file, expected.getJSONArray("pages").getJSONObject(index)).getString("sha256")
                    .equals(info.optString("sha256"))) throw new IOException("Cache checksum mismatch");
            file.setLastModified(System.currentTimeMillis()); return file;
        } catch (Exception cause) {
            if (cause instanceof InterruptedIOException || Thread.currentThread().isInterrupted()) throw cause;
            if (file != null) file.delete();
            meta.delete(); return null;
        }
    }
    static synchronized File saveHq(Context context, JSONObject expected, int index, File temporary,
            JSONObject evidence) throws Exception {
        File base = cacheFile(context, expected, index), folder = base.getParentFile(),
                meta = new File(base.getPath() + ".json"), temp = new File(meta.getPath() + ".tmp"), selected, previous = null;
        // A missing or broken pointer falls back to the base name as the current selection.
        try { selected = selected(base, metadata(meta)); } catch (Exception noPrevious) { selected = base; }
        String sha = evidence.getString("sha256");
        if (!sha.matches("[0-9a-f]{64}")) throw new IOException("Invalid cache digest");
        File destination = new File(folder, base.getName() + ".g." + sha + ".img");
        // Nothing new is needed when a variant with the same digest already exists; the current
        // variant is protected from eviction.
        trim(folder, destination.isFile() ? 0 : temporary.length(), selected);
        try {
            // The order matters: fsync the image, rename it into place atomically, sync the
            // folder, then write and atomically swap the pointer and sync again. A crash at any
            // point leaves the old pointer or the new one, each naming a complete file.
            try (RandomAccessFile durable = new RandomAccessFile(temporary, "rw")) { durable.getFD().sync(); }
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            ChapterStorage.syncDirectory(folder);
            JSONObject pointer = new JSONObject(evidence.toString()).put("file", destination.getName());
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                stream.write(pointer.toString().getBytes(StandardCharsets.UTF_8)); stream.getFD().sync();
            }
            Files.move(temp.toPath(), meta.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            ChapterStorage.syncDirectory(folder);
            File keep = selected;
            // After the swap, removes every other variant of this base except the new destination
            // and the previously selected one.
            File[] unused = folder.listFiles((directory, name) ->
                    (name.equals(base.getName()) || name.startsWith(base.getName() + ".g.")) && !new File(directory, name)
                        .equals(destination) && !new File(directory, name).equals(keep));
            if (unused != null) for (File stale : unused) stale.delete();
            return destination;
        } catch (Exception failure) {
            // On failure, deletes the new variant only if neither the old selection nor the
            // pointer now on disk refers to it.
            try { previous = selected(base, metadata(meta)); } catch (Exception ignored) { }
            if (!destination.equals(selected) && !destination.equals(previous)) destination.delete();
            throw failure;
        } finally { temp.delete(); }
    }
    private static void evictVariant(File file) throws IOException {
        // The first 64 characters of a cache name are the base id. When the deleted file was the
        // one its pointer selected, the pointer is dropped too, so cached never follows it to a
        // missing file.
        String name = file.getName(); boolean active; String base = name.substring(0, 64);
        File base_file = new File(file.getParentFile(), base + ".img"), meta = new File(base_file.getPath() + ".json");
        try { active = file.equals(selected(base_file, metadata(meta))); } catch (Exception ignored) { active = false; }
        if (file.delete() && active) meta.delete();
    }
    /**
     * Counts the needed bytes plus all matching files, then evicts oldest-modified first until the
     * total fits in 128 MiB. Files that fail to delete still count. If eviction cannot make room,
     * the method throws instead of writing.
     */
    static synchronized void trim(File folder, long needed, File protect) throws IOException {
        File[] files = folder.listFiles((directory, name) ->
                name.matches("[a-f0-9]{64}[.]img(?:[.]g[.][a-f0-9]{64}[.]img)?"));
        if (files == null) files = new File[0];
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long total = needed; for (File file : files) total += file.length();
        for (File file : files) {
            if (total <= CACHE_LIMIT) break;
            if (file.equals(protect)) continue; long before = file.length(); evictVariant(file);
            if (!file.exists()) total -= before;
        }
        if (total > CACHE_LIMIT) throw new IOException("Недостаточно места в кэше качества");
    }

    static File override(File chapter, int index) {
        // Index 7 maps to "reader-overrides/0007.img".
        return new File(new File(chapter, "reader-overrides"), String.format(Locale.ROOT, "%04d.img", index));
    }
    /**
     * Under the storage lock, does nothing if the chapter was removed. Otherwise it copies the
     * source to a .tmp file, fsyncs it through an append-mode stream that leaves the contents
     * intact, and atomically renames it over the override.
     */
    static void repair(JSONObject expected, File chapter, int index, File source) throws Exception {
        synchronized (ChapterStore.STORAGE_LOCK) {
            if (!new File(chapter, "chapter.json").isFile()) throw new IOException("Глава больше не сохранена");
            File target = override(chapter, index);
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                throw new IOException("Не удалось восстановить страницу");
            }
            File temporary = new File(target.getPath() + ".tmp");
            try {
                Files.copy(source.toPath(), temporary.toPath(), StandardCopyOption.REPLACE_EXISTING);
                try (FileOutputStream written = new FileOutputStream(temporary, true)) { written.getFD().sync(); }
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } finally { temporary.delete(); }
        }
    }
    private ReaderImageFiles() { }
}
