/*
 * Builds and restores the full backup: a ZIP holding metadata.json, the standard backup
 * (backup.json, from BackupData) and every downloaded chapter in the same layout the stores keep
 * on disk: content/images/<id>/ with chapter.json and its pages, content/text/<id>.json and
 * content/mixed/<id>/ with content.json and its image blocks. create writes the plain archive to
 * the cache for BackupCrypto.encryptFile. restoreEncrypted decrypts a copy to the cache, installs
 * only chapters missing on this device, then adds missing records through BackupData.restore;
 * nothing already present is overwritten.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class FullBackupArchive {
    static final String FORMAT = "skazka-hub-full-backup";
    /** Cap on one page or image block, the same 35 MiB the package migration applies. */
    static final long MAX_PAGE = 35L * 1024 * 1024;
    /** Cap on one chapter.json, content.json or text chapter. */
    static final long MAX_JSON = 17L * 1024 * 1024;

    private FullBackupArchive() {}

    /**
     * What a restore added; chapters already on the device count as kept, not added.
     */
    static final class Result {
        final int records;
        final int imageChapters;
        final int textChapters;
        final int mixedChapters;
        final int kept;

        Result(int records, int imageChapters, int textChapters, int mixedChapters, int kept) {
            this.records = records;
            this.imageChapters = imageChapters;
            this.textChapters = textChapters;
            this.mixedChapters = mixedChapters;
            this.kept = kept;
        }

        String summary() {
            return "Добавлено записей: " + records + " · глав: "
                    + (imageChapters + textChapters + mixedChapters)
                    + (kept > 0 ? " · уже были на устройстве: " + kept : "");
        }
    }

    /**
     * Writes the plain archive to a new file in the cache directory; the caller encrypts and then
     * deletes it. The file is removed when writing fails.
     */
    static File create(Context context) throws Exception {
        Context app = context.getApplicationContext();
        BackupProgress.stage("Подготовка библиотеки и обложек…");
        byte[] data = BackupData.create(app);
        List<JSONObject> images = new ChapterStore(app).list();
        List<JSONObject> texts = new TextContentStore(app).list();
        List<JSONObject> mixed = new MixedContentStore(app).list();
        JSONObject metadata = new JSONObject().put("format", FORMAT).put("version", 1)
                .put("createdAt", System.currentTimeMillis())
                .put("imageChapters", images.size()).put("textChapters", texts.size())
                .put("mixedChapters", mixed.size());
        File output = File.createTempFile("skazka-full-", ".zip", app.getCacheDir());
        boolean done = false;
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
                new FileOutputStream(output), 64 * 1024))) {
            put(zip, "metadata.json", metadata.toString().getBytes(StandardCharsets.UTF_8));
            put(zip, "backup.json", data);
            int total = images.size() + texts.size() + mixed.size(), packed = 0;
            ChapterStore chapters = new ChapterStore(app);
            for (JSONObject source : images) {
                String id = source.getString("id");
                JSONObject copy = new JSONObject(source.toString());
                // Pages are read from wherever the chapter lives; the copy restores to internal
                // storage, so the external storage marker is dropped.
                copy.remove("storage");
                put(zip, "content/images/" + id + "/chapter.json", copy.toString().getBytes(StandardCharsets.UTF_8));
                JSONArray pages = copy.getJSONArray("pages");
                synchronized (ChapterStore.STORAGE_LOCK) {
                    for (int index = 0; index < pages.length(); index++) {
                        try (InputStream input = ChapterStorage.page(app, source, chapters.folder(id), index)) {
                            put(zip, "content/images/" + id + "/" + String.format(Locale.ROOT, "%04d.img", index),
                                    input, MAX_PAGE);
                        }
                    }
                }
                BackupProgress.update("Упаковка скачанных глав", ++packed, total, "chapters");
            }
            for (JSONObject text : texts) {
                put(zip, "content/text/" + text.getString("id") + ".json", text.toString().getBytes(StandardCharsets.UTF_8));
                BackupProgress.update("Упаковка скачанных глав", ++packed, total, "chapters");
            }
            MixedContentStore mixedStore = new MixedContentStore(app);
            for (JSONObject chapter : mixed) {
                String id = chapter.getString("id");
                put(zip, "content/mixed/" + id + "/content.json", chapter.toString().getBytes(StandardCharsets.UTF_8));
                JSONArray blocks = chapter.getJSONArray("blocks");
                for (int index = 0; index < blocks.length(); index++) {
                    JSONObject block = blocks.getJSONObject(index);
                    if (ContentDescriptor.from(block).kind != ContentKind.IMAGE) continue;
                    String name = block.optString("name");
                    try (InputStream input = new FileInputStream(new File(mixedStore.folder(id), name))) {
                        put(zip, "content/mixed/" + id + "/" + name, input, MAX_PAGE);
                    }
                }
                BackupProgress.update("Упаковка скачанных глав", ++packed, total, "chapters");
            }
            zip.finish();
            done = true;
            return output;
        } finally {
            if (!done) output.delete();
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    private static void put(ZipOutputStream zip, String name, InputStream input, long limit) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        copy(input, zip, limit);
        zip.closeEntry();
    }

    private static long copy(InputStream input, OutputStream output, long limit) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long copied = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Операция отменена");
            copied += read;
            if (copied > limit) throw new IOException("Файл резервной копии слишком большой");
            output.write(buffer, 0, read);
        }
        return copied;
    }

    /**
     * Decrypts the copy with recoveryKey, then installs missing chapters and records. A wrong key
     * fails before anything is installed; a damaged chapter stops the restore with the chapters
     * before it already in place.
     */
    static Result restoreEncrypted(Context context, File encrypted, String recoveryKey) throws Exception {
        Context app = context.getApplicationContext();
        BackupProgress.stage("Расшифровка полной копии…");
        File plain = BackupCrypto.decryptFile(app.getCacheDir(), encrypted, recoveryKey);
        try (ZipFile zip = new ZipFile(plain)) {
            JSONObject metadata = new JSONObject(text(zip, "metadata.json", MAX_JSON));
            if (!FORMAT.equals(metadata.optString("format")) || metadata.optInt("version") != 1)
                throw new IOException("Неподдерживаемый формат полной копии");
            JSONObject backup;
            try (InputStream input = open(zip, "backup.json")) { backup = BackupData.parse(input); }
            // Entries grouped by chapter, in name order, so each chapter is installed as a whole.
            TreeMap<String, List<ZipEntry>> groups = new TreeMap<>();
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.equals("metadata.json") || name.equals("backup.json")) continue;
                String group;
                if (name.matches("content/(images|mixed)/[a-f0-9]{64}/([0-9]{4}\\.img|chapter\\.json|content\\.json)"))
                    group = name.substring(0, name.lastIndexOf('/'));
                else if (name.matches("content/text/[a-f0-9]{64}\\.json")) group = name;
                else throw new IOException("Неизвестный файл в полной копии: " + name);
                groups.computeIfAbsent(group, key -> new ArrayList<>()).add(entry);
            }
            int images = 0, texts = 0, mixed = 0, kept = 0;
            for (String group : groups.keySet()) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Восстановление отменено");
                boolean added;
                if (group.startsWith("content/text/")) {
                    added = installText(app, zip, groups.get(group).get(0));
                    if (added) texts++;
                } else if (group.startsWith("content/images/")) {
                    added = installFolder(app, zip, group, groups.get(group), false);
                    if (added) images++;
                } else {
                    added = installFolder(app, zip, group, groups.get(group), true);
                    if (added) mixed++;
                }
                if (!added) kept++;
                BackupProgress.update("Восстановление скачанных глав", images + texts + mixed + kept,
                        groups.size(), "chapters");
            }
            if (images + texts + mixed > 0) LocalState.changed("work:");
            BackupProgress.stage("Восстановление библиотеки…");
            int records = BackupData.restore(app, backup);
            return new Result(records, images, texts, mixed, kept);
        } finally {
            plain.delete();
        }
    }

    private static InputStream open(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) throw new IOException("В полной копии нет " + name);
        return zip.getInputStream(entry);
    }

    private static String text(ZipFile zip, String name, long limit) throws IOException {
        try (InputStream input = open(zip, name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(input, bytes, limit);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * A text chapter is one JSON file whose id must equal its name; an existing file is kept.
     */
    private static boolean installText(Context context, ZipFile zip, ZipEntry entry) throws Exception {
        String file = entry.getName().substring("content/text/".length());
        File target = new File(new File(context.getFilesDir(), "content-text"), file);
        if (target.exists()) return false;
        String json = text(zip, entry.getName(), MAX_JSON);
        if (!file.substring(0, 64).equals(new JSONObject(json).optString("id")))
            throw new IOException("Повреждена текстовая глава в полной копии");
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Не удалось создать папку глав");
        File part = new File(parent, file + ".part");
        try (OutputStream output = new FileOutputStream(part)) {
            output.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("Не удалось сохранить главу");
        }
        return true;
    }

    /**
     * Extracts an image or mixed chapter into a staging folder next to the store root, moves it in
     * place, and checks it with the store's own validation; an existing folder is kept.
     */
    private static boolean installFolder(Context context, ZipFile zip, String group, List<ZipEntry> entries,
                                         boolean mixedChapter) throws Exception {
        String id = group.substring(group.lastIndexOf('/') + 1);
        File root = new File(context.getFilesDir(), mixedChapter ? "content-mixed" : "chapters");
        File target = new File(root, id);
        if (target.exists()) return false;
        File stage = new File(root, id + "." + UUID.randomUUID() + ".part");
        if (!stage.mkdirs()) throw new IOException("Не удалось создать папку главы");
        try {
            for (ZipEntry entry : entries) {
                String name = entry.getName().substring(group.length() + 1);
                try (InputStream input = zip.getInputStream(entry);
                     OutputStream output = new FileOutputStream(new File(stage, name))) {
                    copy(input, output, name.endsWith(".json") ? MAX_JSON : MAX_PAGE);
                }
            }
            if (!stage.renameTo(target)) throw new IOException("Не удалось сохранить главу");
        } finally {
            if (stage.exists()) ChapterStore.remove(stage);
        }
        JSONObject valid = mixedChapter ? new MixedContentStore(context).valid(target)
                : new ChapterStore(context).valid(target);
        if (valid == null) {
            ChapterStore.remove(target);
            throw new IOException("Повреждена глава в полной копии");
        }
        return true;
    }
}
