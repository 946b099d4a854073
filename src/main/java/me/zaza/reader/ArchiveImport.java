/*
 * Imports a user-picked CBZ or ZIP archive as one locally stored image chapter. The archive is
 * copied to a cache file and hashed with SHA-256 as it is copied. The hash forms the work and
 * chapter URL, so re-importing the same bytes finds the chapter already stored. Under
 * ChapterStore.STORAGE_LOCK, the entries are checked, pages are copied and header-checked into a
 * ".part" staging folder, and chapter.json is written. The folder is then renamed into place and
 * the work's library entry is created or filled in. On failure, the staging folder and the
 * temporary copy are deleted.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ArchiveImport {
    static final String SOURCE = "local-archive";
    static final String PREFIX = "skazka-local://archive/";
    /**
     * Bound passed to ChapterStorage.copy for the raw archive; TOTAL_LIMIT instead bounds the
     * summed bytes of extracted pages.
     */
    static final long ARCHIVE_LIMIT = 744_488_960L;
    static final long TOTAL_LIMIT = 734_003_200L;

    /**
     * Requires that work equals the URL cut after the prefix and 64 hex digits, e.g. url
     * PREFIX+h+"/chapter/1" needs work PREFIX+h. The substring runs only after url() matched, so
     * the URL is long enough.
     */
    static boolean isLocal(JSONObject chapter) {
        return chapter != null && SOURCE.equals(chapter.optString("sourceId")) &&
                url(chapter.optString("url")) &&
                chapter.optString("url").substring(0, PREFIX.length() + 64).equals(chapter.optString("work"));
    }
    /**
     * Whole-string match; importArchive only ever builds chapter 1 for an archive, so no other
     * chapter number is accepted.
     */
    static boolean url(String value) { return value != null && value.matches(PREFIX + "[a-f0-9]{64}/chapter/1"); }
    static String work(JSONObject chapter) { return chapter.optString("work"); }

    /**
     * The extension check ignores case, so "Book.CBZ" passes; other names fail before any file is
     * created.
     */
    static JSONObject importUri(Context context, Uri uri, String name) throws Exception {
        if (name == null || !name.toLowerCase(Locale.ROOT).matches(".*\\.(cbz|zip)"))
            throw new IOException("Выберите CBZ или ZIP");
        new File(context.getFilesDir(), "chapters").mkdirs();
        // The temporary copy is deleted in the finally block whether import succeeds, finds a
        // duplicate, or throws.
        File temporary = File.createTempFile("archive-import-", ".zip", context.getCacheDir());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(temporary)) {
                if (input == null) throw new IOException("Не удалось открыть архив");
                // Hashing happens while copying, so the digest covers exactly the bytes written to
                // the temporary file.
                ChapterStorage.copy(new DigestInputStream(input, digest), output, ARCHIVE_LIMIT);
            }
            // SHA-256 gives 32 bytes, which become 64 lowercase hex digits, the form url() and
            // isLocal() expect.
            String work = PREFIX + hex(digest.digest());
            String url = work + "/chapter/1";
            String id = ChapterStore.id(url);
            ChapterStore store = new ChapterStore(context);
            // Holding the lock across find and import keeps two imports of the same archive from
            // both writing the folder.
            synchronized (ChapterStore.STORAGE_LOCK) {
                JSONObject existing = store.find(id);
                // A duplicate returns the stored chapter but still runs ensureLibrary, so a work
                // hidden from the library is shown again.
                if (existing != null) { ensureLibrary(context, existing); return existing; }
                return importArchive(context, temporary, store, work, url, id, title(name));
            }
        } finally { temporary.delete(); }
    }

    static JSONObject importArchive(Context context, File temporary, ChapterStore store, String work,
                                    String url, String id, String title) throws Exception {
        File folder = store.folder(id);
        // Staging sits beside the final folder so the closing renameTo stays within one parent
        // directory.
        File staging = new File(folder.getParentFile(), id + ".part");
        if (folder.exists()) throw new IOException("Глава уже сохранена");
        // Clears a staging folder left by an earlier failed attempt before recreating it.
        ChapterStore.remove(staging);
        if (!staging.mkdirs()) throw new IOException("Не удалось подготовить место для импорта");
        ZipFile zip;
        // Opened outside try-with-resources so that an unreadable zip still removes the staging
        // folder.
        try { zip = new ZipFile(temporary); }
        catch (Exception exception) { ChapterStore.remove(staging); throw exception; }
        try (ZipFile archive = zip) {
            // Every entry is checked before any page is extracted.
            List<? extends ZipEntry> candidates = images(archive);
            JSONObject comicInfo = new JSONObject();
            String comicInfoXml = "";
            // Takes the first ComicInfo.xml only; images() already rejected duplicates, and an
            // empty comicInfoXml later means none was found.
            for (Enumeration<? extends ZipEntry> entries = archive.entries();
                 entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().equalsIgnoreCase("ComicInfo.xml")) continue;
                try (InputStream input = archive.getInputStream(entry)) {
                    byte[] xml = ComicInfo.read(input);
                    comicInfo = ComicInfo.parse(xml);
                    comicInfoXml = new String(xml, StandardCharsets.UTF_8);
                }
                break;
            }
            JSONArray pages = new JSONArray(); long bytes = 0; int number = 0;
            for (ZipEntry entry : candidates) {
                // Zero-padded names follow the sorted candidate order, so the third page becomes
                // "0002.img".
                String name = String.format(Locale.ROOT, "%04d.img", number++);
                long copied; File file = new File(staging, name);
                try (InputStream input = archive.getInputStream(entry);
                     FileOutputStream output = new FileOutputStream(file)) {
                    // Each page has its own copy bound and is synced to disk before the next is
                    // written.
                    copied = ChapterStorage.copy(input, output, 36_700_160L); output.getFD().sync();
                }
                bytes += copied;
                // An empty page is rejected, and the running total is checked after each copy.
                if (copied == 0 || bytes > TOTAL_LIMIT) throw new IOException("Архив превышает допустимый размер");
                // Only the image header is decoded to validate dimensions and type.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // Each side is capped, and so is the area: 12000 by 9000 is 108,000,000 pixels,
                // which fails although both sides are under 15,000.
                if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth > 15_000
                        || options.outHeight > 15_000 || (long) options.outWidth * options.outHeight > 100_000_000L
                        || options.outMimeType == null || !options.outMimeType.startsWith("image/"))
                    throw new IOException("Страница архива не является допустимым изображением");
                pages.put(new JSONObject().put("name", name).put("width", options.outWidth)
                        .put("height", options.outHeight).put("mime", options.outMimeType));
            }
            // Both titles start as the cleaned file name; ComicInfo below may replace them.
            JSONObject chapter = new JSONObject()
                    .put("id", id).put("url", url).put("work", work).put("sourceId", SOURCE)
                    .put("title", title).put("workTitle", title).put("contentKind", ContentKind.IMAGE.name())
                    .put("pages", pages).put("bytes", bytes).put("savedAt", System.currentTimeMillis());
            if (!comicInfoXml.isEmpty()) {
                chapter.put("comicInfoXml", comicInfoXml).put("comicInfo", comicInfo);
                if (!comicInfo.optString("Series").isEmpty()) chapter.put("workTitle", comicInfo.optString("Series"));
                // Title wins over Number; with only Number "5" the title becomes "Глава 5".
                if (!comicInfo.optString("Title").isEmpty()) chapter.put("title", comicInfo.optString("Title"));
                else if (!comicInfo.optString("Number").isEmpty())
                    chapter.put("title", "Глава " + comicInfo.optString("Number"));
                // Copied whenever the key exists, even if its value is empty.
                for (String[] pair : new String[][]{{"Number", "number"}, {"Volume", "volume"}})
                    if (comicInfo.has(pair[0])) chapter.put(pair[1], comicInfo.optString(pair[0]));
                if (comicInfo.optString("Manga").equals("YesAndRightToLeft")) chapter.put("rightToLeft", true);
            }
            // chapter.json is written last, after all pages are in staging.
            try (FileOutputStream output = new FileOutputStream(new File(staging, "chapter.json"))) {
                output.write(chapter.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync();
            }
            // Syncing staging, renaming, then syncing the parent keeps the rename on disk after a
            // crash; a failed rename falls to the catch, which removes staging.
            ChapterStorage.syncDirectory(staging);
            if (!staging.renameTo(folder)) throw new IOException("Не удалось завершить импорт");
            ChapterStorage.syncDirectory(folder.getParentFile());
            ensureLibrary(context, chapter); return chapter;
        } catch (Exception exception) { ChapterStore.remove(staging); throw exception; }
    }

    /**
     * Merges into the existing "work:" entry without overwriting fields the entry already has, and
     * saves only when something changed.
     */
    static void ensureLibrary(Context context, JSONObject chapter) throws JSONException {
        String work = chapter.getString("work");
        String key = "work:" + work;
        LocalState state = new LocalState(context);
        JSONObject entry = state.get(key);
        // Snapshot used at the end to skip a write when nothing changed.
        String existing = entry.toString();

        JSONObject imported = chapter.optJSONObject("comicInfo");
        if (imported != null) {
            JSONObject fields = ComicInfo.library(imported);
            for (Iterator<String> names = fields.keys(); names.hasNext();) {
                String name = names.next();
                Object current = entry.opt(name);
                // A field counts as empty when absent, JSON null, an empty string or an empty
                // array; only these are filled from ComicInfo.
                if (current == null || current == JSONObject.NULL
                        || (current instanceof String value && value.isEmpty())
                        || (current instanceof JSONArray array && array.length() == 0))
                    entry.put(name, fields.get(name));
            }
        }
        // These always overwrite, so the entry ends in the library and unhidden whatever its prior
        // state.
        entry.put("url", work)
                .put("sourceId", SOURCE)
                .put("libraryMember", true)
                .remove("hiddenFromLibrary");
        if (entry.optString("title").isEmpty())
            entry.put("title", chapter.optString("workTitle", chapter.optString("title")));
        if (entry.optString("category").isEmpty()) entry.put("category", "Читаю");
        if (!entry.toString().equals(existing)) state.put(key, entry);
    }

    /**
     * Checks every entry and returns the page images sorted. It rejects the archive on too many
     * entries, duplicate names, absolute, backslash, NUL, "." or ".." paths, unknown files, or no
     * images.
     */
    static List<? extends ZipEntry> images(ZipFile archive) throws IOException {
        List<ZipEntry> images = new ArrayList<>(); Set<String> seen = new HashSet<>(); int entries = 0;
        int comicInfos = 0;
        for (Enumeration<? extends ZipEntry> enumerator = archive.entries();
             enumerator.hasMoreElements();) {
            ZipEntry entry = enumerator.nextElement();
            if (++entries > 2_000) throw new IOException("Слишком много файлов в архиве");
            String name = entry.getName();
            if (!seen.add(name)) throw new IOException("Повторяющееся имя файла в архиве");
            // indexOf(0) looks for a NUL character in the name.
            if (name.startsWith("/") || name.contains("\\") || name.indexOf(0) >= 0)
                throw new IOException("Недопустимый путь в архиве");
            for (String part : name.split("/"))
                if (part.equals("..") || part.equals(".")) throw new IOException("Недопустимый путь в архиве");
            // Directories, macOS metadata and dot-files are skipped only after the path checks, so
            // they still count toward the entry limit.
            if (entry.isDirectory() || name.startsWith("__MACOSX/") || name.substring(name.lastIndexOf('/') + 1)
                    .startsWith(".")) continue;
            if (name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|webp|gif|avif)")) {
                images.add(entry); if (images.size() > 1_000) throw new IOException("Слишком много страниц в архиве");
            } else if (name.equalsIgnoreCase("ComicInfo.xml")) {
                if (++comicInfos > 1) throw new IOException("Повторяющийся ComicInfo.xml");
                // Relies on the size declared in the entry; the actual read is left to
                // ComicInfo.read.
                if (entry.getSize() > 262_144L)
                    throw new IOException("ComicInfo.xml превышает допустимый размер");
            } else throw new IOException("Неизвестный файл в архиве");
        }
        if (images.isEmpty()) throw new IOException("В архиве нет изображений");
        // Page order comes from the LibraryUi.natural comparator on names, not from the order of
        // entries in the archive.
        images.sort((left, right) -> LibraryUi.natural(left.getName(), right.getName())); return images;
    }

    static String title(String name) {
        // Strips one trailing extension, ignoring case, so "Vol 1.cbz" becomes "Vol 1"; a blank
        // result uses the default title.
        String value = name == null ? "" : name.replaceFirst("(?i)\\.(cbz|zip)$", "").trim();
        if (value.isEmpty()) return "Импортированный архив";
        return value.length() > 100 ? value.substring(0, 100) : value;
    }
    static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 prints as "ff".
        for (byte next : bytes) value.append(String.format(Locale.ROOT, "%02x", next & 0xff));
        return value.toString();
    }
    private ArchiveImport() {}
}
