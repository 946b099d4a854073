/*
 * Packs a downloaded chapter's page images into one self-checking container file, and unpacks such
 * a file back into a stored chapter. create scans every page to learn its size and SHA-256, and
 * writes a JSON manifest of those values. It then streams the pages again into the container,
 * hashing each page and the whole file. install reads the container in the same order, verifies
 * each page against the manifest and checks that it decodes as an image. It builds the chapter in
 * a temporary folder that is renamed into place only at the end; both paths delete partial output
 * on failure or interruption.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterCacheBundle {
    /**
     * Every container must start with these exact bytes; install compares them with Arrays.equals
     * before reading anything else.
     */
    static final byte[] MAGIC = "SKZGCH1\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * Applied both when writing and when reading, so a corrupt length field cannot force a huge
     * allocation.
     */
    static final int MANIFEST_LIMIT = 1024 * 1024;
    /**
     * Cap on the sum of all page sizes, checked as the running total grows rather than after the
     * whole chapter is read.
     */
    static final long CHAPTER_LIMIT = 700L * 1024L * 1024L;

    /**
     * One page's byte count and lowercase hex SHA-256, as gathered by scan and written into the
     * manifest.
     */
    static final class PageInfo {
        long size;
        String sha;

        PageInfo(long s, String h) {
            size = s;
            sha = h;
        }
    }

    /**
     * What create returns: the container, the hex SHA-256 of all its bytes, its length on disk and
     * its page count.
     */
    static final class Result {
        final File file;
        final String sha256;
        final long sizeBytes;
        final int pageCount;

        Result(File f, String s, long b, int p) {
            file = f;
            sha256 = s;
            sizeBytes = b;
            pageCount = p;
        }
    }

    /**
     * Masking with 0xff stops negative bytes from printing sign-extended, so byte -1 becomes "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Reads the stream to its end and always closes it; it fails once the total passes the
     * per-page byte limit, without reading the rest of the page.
     */
    private static PageInfo scan(InputStream in) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] b = new byte[65536];
        long total = 0;
        try (InputStream stream = in) {
            for (int r; (r = stream.read(b)) != -1; ) {
                if (r == 0) continue;
                total += r;
                if (total > 36700160L) throw new IOException("Страница превышает лимит");
                d.update(b, 0, r);
            }
        }
        return new PageInfo(total, hex(d.digest()));
    }

    /**
     * Only reads the interrupt flag and never clears it, so callers further up still see the
     * interruption.
     */
    private static void checkCancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cached download cancelled");
    }

    /**
     * Each read is capped at the remaining count, so bytes of the next record in a shared stream
     * are never consumed. A stream that ends early raises EOFException; on normal return the count
     * always equals size.
     */
    private static long copyExact(InputStream in, OutputStream out, long size, MessageDigest d) throws Exception {
        byte[] b = new byte[65536];
        long rem = size;
        while (rem > 0) {
            checkCancelled();
            int r = in.read(b, 0, (int) Math.min(b.length, rem));
            if (r < 0) throw new EOFException("Глава оборвана");
            if (r == 0) continue;
            out.write(b, 0, r);
            d.update(b, 0, r);
            rem -= r;
        }
        return size - rem;
    }

    /**
     * Built by hand because numbers and hex digests need no escaping; two pages give a pages array
     * with index 0 and index 1 entries.
     */
    private static String manifest(PageInfo[] pages) {
        StringBuilder sb = new StringBuilder(128 + pages.length * 120);
        sb.append("{\"format\":\"skazka-hub-chapter\",\"version\":1,\"pages\":[");
        for (int i = 0; i < pages.length; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"index\":").append(i).append(",\"size\":").append(pages[i].size)
                    .append(",\"sha256\":\"").append(pages[i].sha).append("\"}");
        }
        return sb.append("]}").toString();
    }

    // Container layout: magic, manifest length and manifest JSON, then each page as its size followed by its bytes.
    static Result create(Context c, JSONObject chapter, File folder, File out) throws Exception {
        // Pages are read twice, because the manifest with every size and hash must be written
        // before any page data.
        JSONArray pages = chapter.getJSONArray("pages");
        if (pages.length() < 1 || pages.length() > 1000) throw new IOException("Некорректное число страниц");
        PageInfo[] info = new PageInfo[pages.length()]; long total = 0;
        for (int i = 0; i < pages.length(); i++) {
            info[i] = scan(ChapterStorage.page(c, chapter, folder, i));
            total += info[i].size;
            if (total > CHAPTER_LIMIT) throw new IOException("Глава превышает лимит 700 МБ");
        }
        byte[] m = manifest(info).getBytes(StandardCharsets.UTF_8);
        if (m.length > MANIFEST_LIMIT) throw new IOException("Manifest главы слишком большой");
        // The mkdirs result is ignored; a failure shows up when the FileOutputStream is opened.
        File parent = out.getParentFile(); if (parent != null) parent.mkdirs();
        // DigestOutputStream sits above the buffer, so the hash covers every byte written, magic
        // and manifest included.
        MessageDigest file = MessageDigest.getInstance("SHA-256");
        try (DigestOutputStream fileOut = new DigestOutputStream(new BufferedOutputStream(new FileOutputStream(out), 131072), file);
             DataOutputStream w = new DataOutputStream(fileOut)) {
            w.write(MAGIC); w.writeInt(m.length); w.write(m);
            for (int i = 0; i < pages.length(); i++) {
                w.writeLong(info[i].size);
                MessageDigest pd = MessageDigest.getInstance("SHA-256");
                try (InputStream p = ChapterStorage.page(c, chapter, folder, i)) {
                    copyExact(p, w, info[i].size, pd);
                    // A page that grew since the scan leaves unread bytes here, one that shrank
                    // hits EOF in copyExact, and a same-size change fails the hash check below.
                    if (p.read() != -1) throw new IOException("Страница изменилась во время архивации");
                }
                if (!hex(pd.digest()).equals(info[i].sha)) throw new IOException("Страница изменилась во время архивации");
            }
        } catch (Exception e) {
            // The half-written container is removed before the error is rethrown.
            out.delete(); throw e;
        }
        // Taken after the streams are closed and flushed, so out.length() counts every byte.
        return new Result(out, hex(file.digest()), out.length(), pages.length());
    }

    static JSONObject install(Context c, ChapterStore store, JSONObject upd, File bundle, ChapterStore.Progress progress) throws Exception {
        checkCancelled();
        String url = UrlPolicy.chapterUrl(upd.getString("url")); String id = ChapterStore.id(url);
        File dest = store.folder(id);
        // A chapter whose record already exists is never overwritten.
        if (new File(dest, "chapter.json").isFile()) throw new IOException("Эта глава уже скачана");
        // Clears a folder left by an earlier attempt so new pages never mix with stale files.
        File tmp = new File(dest.getParentFile(), id + ".cachepart"); remove(tmp); tmp.mkdirs();
        JSONArray out = new JSONArray(); long total = 0;
        try (DataInputStream r = new DataInputStream(new BufferedInputStream(new FileInputStream(bundle), 131072))) {
            byte[] magic = new byte[MAGIC.length]; r.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("Некорректный формат кэша главы");
            // The length comes from the file itself, so it is bounded before the buffer is
            // allocated.
            int ml = r.readInt(); if (ml < 20 || ml > MANIFEST_LIMIT) throw new IOException("Некорректный manifest главы");
            byte[] mb = new byte[ml]; r.readFully(mb);
            JSONObject man = new JSONObject(new String(mb, StandardCharsets.UTF_8));
            if (!"skazka-hub-chapter".equals(man.optString("format")) || man.optInt("version") != 1) throw new IOException("Неподдерживаемая версия главы");
            JSONArray meta = man.getJSONArray("pages");
            if (meta.length() < 1 || meta.length() > 1000) throw new IOException("Некорректное число страниц");
            for (int i = 0; i < meta.length(); i++) {
                JSONObject m = meta.getJSONObject(i);
                // Page data is read sequentially, so manifest entries must list indexes 0, 1, 2 in
                // order.
                if (m.getInt("index") != i) throw new IOException("Нарушен порядок страниц");
                long expected = m.getLong("size"), actual = r.readLong();
                // The manifest size and the size stored before the page bytes must agree and lie
                // between 1 and the per-page limit.
                if (expected < 1 || expected > 36700160L || actual != expected) throw new IOException("Некорректный размер страницы");
                total += expected; if (total > CHAPTER_LIMIT) throw new IOException("Глава превышает лимит 700 МБ");
                // Zero-padded names keep page order when sorted, e.g. page 7 becomes 0007.img.
                String name = String.format(Locale.ROOT, "%04d.img", i); File pf = new File(tmp, name);
                MessageDigest pd = MessageDigest.getInstance("SHA-256");
                try (OutputStream w = new BufferedOutputStream(new FileOutputStream(pf), 65536)) {
                    copyExact(r, w, expected, pd);
                }
                if (!hex(pd.digest()).equals(m.getString("sha256"))) throw new IOException("Контрольная сумма страницы не совпала");
                // Only the header is decoded, to get dimensions and MIME type; an unreadable file
                // leaves width or height below 1.
                BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(pf.getAbsolutePath(), o);
                if (o.outWidth < 1 || o.outHeight < 1) throw new IOException("Кэш содержит не изображение");
                out.put(new JSONObject().put("name", name).put("width", o.outWidth).put("height", o.outHeight).put("mime", o.outMimeType));
                // Reports pages done, e.g. (3, 10) after the third of ten.
                if (progress != null) progress.update(i + 1, meta.length());
            }
            // Any byte after the last page makes the container invalid.
            if (r.read() != -1) throw new IOException("В контейнере главы есть лишние данные");
        } catch (Exception e) {
            // Only the temporary folder is deleted; the bundle file is left in place.
            remove(tmp); throw e;
        }
        String work = upd.optString("workTitle", "");
        // Falls back to the title saved in LocalState for this work when the update has none.
        if (work.trim().isEmpty()) work = new LocalState(c).get("work:" + SyncPolicy.work(url)).optString("title", "");
        JSONObject ch = new JSONObject().put("id", id).put("url", url)
                .put("title", upd.optString("title", "Глава")).put("pages", out)
                .put("workTitle", work)
                .put("syncMeta", upd.optJSONObject("syncMeta")).put("bytes", total)
                .put("savedAt", System.currentTimeMillis()).put("contentCache", true);
        try {
            // Last cancellation point before ChapterStorage.create runs.
            checkCancelled();
        } catch (InterruptedIOException e) {
            remove(tmp); throw e;
        }
        JSONObject storage;
        try {
            storage = ChapterStorage.create(c, ch, tmp,
                    AppSettings.prefs(c).getString("downloadTree", ""), AppSettings.prefs(c).getBoolean("chapterCbz", true));
        } catch (Exception e) {
            remove(tmp); throw e;
        }
        // Snapshot taken before storage is added, so it holds the record without a storage entry.
        JSONObject pending = new JSONObject(ch.toString());
        if (storage != null) ch.put("storage", storage); else ch.remove("storage");
        try {
            checkCancelled();
            // chapter.json is written last and the folder renamed in one step, so the existence
            // check at the start of install only ever sees complete chapters.
            Files.write(new File(tmp, "chapter.json").toPath(), ch.toString().getBytes(StandardCharsets.UTF_8)); checkCancelled();
            if (!tmp.renameTo(dest)) throw new IOException("Не удалось сохранить главу из кэша");
        } catch (Exception e) {
            // On failure, ChapterStorage.discard is given the record and the temporary folder
            // before that folder is deleted.
            if (storage != null) ChapterStorage.discard(c, ch, tmp); remove(tmp); throw e;
        }
        // After a successful rename, discard is called with the snapshot lacking storage and the
        // final folder.
        if (storage != null) ChapterStorage.discard(c, pending, dest);
        LocalState.contentChanged(DownloadQueue.workKey(ch));
        ReadingRetention.schedule(c);
        return ch;
    }

    /**
     * Deletes depth-first, because a directory is only removed once its children are gone.
     */
    private static void remove(File f) { if (f == null || !f.exists()) return; File[] kids = f.listFiles(); if (kids != null) for (File k : kids) remove(k); f.delete(); }
}
