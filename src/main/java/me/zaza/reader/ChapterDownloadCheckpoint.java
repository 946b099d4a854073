/*
 * Keeps a chapter's download directory resumable across interruptions by tying every saved page to
 * a hash of the chapter's description. The constructor compares the stored marker with the current
 * manifest hash from manifest(), wipes the directory when they differ, and then records the new
 * hash. reusable() accepts a page only when its receipt matches that manifest, the page size and
 * the page's SHA-256. publish() moves a finished temporary file into place and then writes its
 * receipt. Every small file goes through write(): stage, fsync, atomic rename, then sync the
 * directory through the caller's DirectorySync.
 */
package me.zaza.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChapterDownloadCheckpoint {
    /**
     * Callback that makes directory entries durable; it runs after every atomic move and after the
     * chapter directory is prepared.
     */
    interface DirectorySync { void sync(File directory) throws Exception; }
    final File directory;
    final String manifest;
    final DirectorySync sync;

    ChapterDownloadCheckpoint(File chapter, String sourceManifest, DirectorySync syncStore) throws Exception {
        directory = chapter;
        manifest = sourceManifest;
        sync = syncStore;
        File marker = new File(chapter, "manifest.sha256");
        // A valid marker is exactly 64 bytes, the length of the hex SHA-256 that manifest()
        // returns. If it is missing, has another length or holds another manifest, the pages
        // belong to a different chapter description, so the whole directory is deleted and
        // downloading starts over.
        if (!marker.isFile() || marker.length() != 64L
                || !sourceManifest.equals(new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8))) {
            remove(chapter);
        }
        if (!chapter.isDirectory() && !chapter.mkdirs()) throw new IOException("Не удалось подготовить загрузку");
        // The marker is rewritten even when it already matched, and the parent is synced so a
        // newly created chapter directory also persists.
        write(marker, sourceManifest.getBytes(StandardCharsets.UTF_8), syncStore);
        syncStore.sync(chapter.getParentFile());
    }

    // Hashes a canonical description of the chapter and its pages.
    static String manifest(JSONObject chapter) throws Exception {
        // Only the URL, source ids, five package fields and each page's lowercased host, raw path
        // and size go into the hash, so query strings and fragments of page URLs never invalidate
        // a checkpoint.
        JSONObject value = new JSONObject().put("url", chapter.getString("url"))
                .put("sourceId", chapter.optString("sourceId")).put("sourceContentId", chapter.optString("sourceContentId"));
        JSONObject source = chapter.optJSONObject("sourcePackage");
        JSONArray sourceValue = new JSONArray();
        for (String key : new String[] {"sourceId", "packageId", "revision", "payloadSha256", "sha256"})
            sourceValue.put(source == null ? "" : source.optString(key));
        value.put("package", sourceValue);
        JSONArray pages = chapter.getJSONArray("pages");
        JSONArray canonicalPages = new JSONArray();
        for (int index = 0; index < pages.length(); index++) {
            JSONObject page = pages.getJSONObject(index);
            // Pages must be listed in index order; for example, a page with index 2 at position 1
            // throws instead of being hashed.
            if (page.getInt("index") != index) throw new IOException("Нарушен порядок страниц");
            URI address = URI.create(page.getString("url"));
            if (address.getHost() == null) throw new IOException("Недопустимый адрес страницы");
            canonicalPages.put(new JSONArray()
                    .put(address.getHost().toLowerCase(Locale.ROOT) + address.getRawPath())
                    .put(page.optInt("width")).put(page.optInt("height")));
        }
        value.put("pages", canonicalPages);
        return hex(MessageDigest.getInstance("SHA-256").digest(value.toString().getBytes(StandardCharsets.UTF_8)));
    }

    boolean reusable(File page) throws Exception {
        File receipt = new File(directory, page.getName() + ".receipt");
        // Pages use the same size bounds as publish(), and the receipt is capped at 1024 bytes
        // before it is parsed. The full-file hash runs last because it is the costly check.
        if (!page.isFile() || page.length() < 1L || page.length() > 36700160L
                || !receipt.isFile() || receipt.length() > 1024L) return false;
        try {
            JSONObject value = new JSONObject(new String(Files.readAllBytes(receipt.toPath()), StandardCharsets.UTF_8));
            return manifest.equals(value.optString("manifest")) && page.length() == value.optLong("bytes")
                    && hash(page).equals(value.optString("sha256"));
        } catch (JSONException | IOException error) { return false; }
    }

    void publish(File temporary, File target) throws Exception {
        if (temporary.length() < 1L || temporary.length() > 36700160L) {
            throw new IOException("Недопустимый размер страницы");
        }
        // The content is flushed to disk before the rename so the target never names unflushed
        // data. The hash and size are taken before the move because the temporary path no longer
        // exists after it.
        try (RandomAccessFile output = new RandomAccessFile(temporary, "rw")) { output.getFD().sync(); }
        String hash = hash(temporary);
        long bytes = temporary.length();
        Files.move(temporary.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // The receipt is written only after the page is in place; a crash between the two steps
        // leaves a page without a receipt, which reusable() rejects.
        write(new File(directory, target.getName() + ".receipt"), new JSONObject()
                .put("manifest", manifest).put("bytes", bytes).put("sha256", hash)
                .toString().getBytes(StandardCharsets.UTF_8), sync);
    }

    static void write(File target, byte[] value, DirectorySync sync) throws Exception {
        // The staging file sits beside the target so the rename stays within one directory; a
        // leftover staging file is overwritten on the next write.
        File staging = new File(target.getParentFile(), target.getName() + ".writing");
        try (FileOutputStream output = new FileOutputStream(staging)) { output.write(value); output.getFD().sync(); }
        Files.move(staging.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        sync.sync(target.getParentFile());
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int value;
            while ((value = input.read(buffer)) != -1) {
                // The interrupt check runs once per 32 KiB chunk, so a cancelled download stops
                // hashing with InterruptedIOException.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                digest.update(buffer, 0, value);
            }
        }
        return hex(digest.digest());
    }
    static String hex(byte[] value) {
        // Masking with 0xff keeps negative bytes at two digits, e.g. -1 becomes "ff".
        StringBuilder hex = new StringBuilder(); for (byte item : value) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return hex.toString();
    }

    /**
     * Deletes depth first; listFiles returns null for plain files, so they are deleted directly. A
     * missing target is a no-op, and any failed delete throws.
     */
    static void remove(File target) throws IOException {
        if (!target.exists()) return;
        File[] children = target.listFiles();
        if (children != null) for (File child : children) remove(child);
        if (!target.delete()) throw new IOException("Не удалось обновить незавершённую загрузку");
    }
    private ChapterDownloadCheckpoint() { directory = null; manifest = null; sync = null; }
}
