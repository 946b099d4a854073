/*
 * Moves a reader's local data between two app installs as one ZIP archive. write runs in the
 * legacy install. It snapshots local state, shared preferences, stored sessions and keys, image,
 * text and mixed chapters and covers, then streams them under fixed entry names, with
 * metadata.json holding the expected counts. restore runs in the canonical install. It reads the
 * archive into a fresh cache folder and checks names, sizes and counts. It then validates each
 * staged chapter and cover, moves them into the files directory, and writes state, preferences and
 * secrets in that order, removing the staging folder on success or failure.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class PackageMigrationArchive {
    /**
     * Cap on the summed size of all staged content entries: 12 GiB, or 12,884,901,888 bytes. The
     * four JSON entries are not counted here because readJson gives each of them its own limit.
     */
    static final long MAX_TOTAL_BYTES = 12L * 1024 * 1024 * 1024;
    /**
     * Cap for a single content entry during restore: 720 MiB, or 754,974,720 bytes. copy enforces
     * it while the bytes are still streaming.
     */
    static final long MAX_ENTRY_BYTES = 720L * 1024 * 1024;
    /**
     * Counts non-directory entries only, including the four JSON files, so the 30,001st file entry
     * aborts the restore.
     */
    static final int MAX_ENTRIES = 30_000;

    private PackageMigrationArchive() {}

    /**
     * Gathers every part of the snapshot before opening the archive, so a failure while reading
     * the stores throws before any ZIP byte reaches output. Closing the ZipOutputStream at the end
     * also closes the caller's stream. An IOException from any writer helper (missing pages, or an
     * empty or oversized entry) aborts the whole export and leaves a partial archive in output.
     */
    static void write(Context context, OutputStream output) throws Exception {
        Context app = context.getApplicationContext();
        if (!PackageMigration.legacy(app)) {
            throw new IOException("migration_export_wrong_package");
        }
        JSONObject state = state(app);
        JSONObject preferences = preferences(app);
        JSONObject secrets = secrets(app);
        List<JSONObject> images = new ChapterStore(app).list();
        List<JSONObject> texts = new TextContentStore(app).list();
        List<JSONObject> mixed = new MixedContentStore(app).list();
        // Only regular files of 1 byte to 512 KiB whose names are 64 lowercase hex digits plus
        // ".jpg" are listed. listFiles returns null when the folder is missing, and the metadata
        // then records 0 covers.
        File[] covers = new File(app.getFilesDir(), "covers")
                .listFiles(file -> file.getName().matches("[a-f0-9]{64}\\.jpg") && file.isFile()
                        && file.length() >= 1 && file.length() <= 512 * 1024);
        // Computed from the same image list that is exported below, so the flag reflects exactly
        // those chapters.
        boolean regrant = needsStorageRegrant(app, images);
        // restore compares records and the four content counts exactly, so they must describe what
        // this method writes. records is the key count after state() has merged canonicalized
        // queue keys.
        JSONObject metadata = new JSONObject()
                .put("format", "skazka-hub-package-migration")
                .put("version", 1)
                .put("sourcePackage", "me.zaza.reader")
                .put("targetPackage", "com.talnotia.skazkahub")
                .put("createdAt", System.currentTimeMillis())
                .put("records", state.length())
                .put("imageChapters", images.size())
                .put("textChapters", texts.size())
                .put("mixedChapters", mixed.size())
                .put("covers", covers == null ? 0 : covers.length)
                .put("needsStorageRegrant", regrant);

        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output, 64 * 1024))) {
            // Level 0 keeps the entry bytes uncompressed inside the deflate format, so the archive
            // is roughly the sum of its entries in size.
            zip.setLevel(Deflater.NO_COMPRESSION);
            // metadata.json goes first, but restore does not depend on entry order; it only
            // requires that all four JSON entries appear somewhere.
            writeJson(zip, "metadata.json", metadata);
            writeJson(zip, "state.json", state);
            writeJson(zip, "preferences.json", preferences);
            writeJson(zip, "secrets.json", secrets);
            writeImages(app, zip, images);
            writeTexts(zip, texts);
            writeMixed(app, zip, mixed);
            writeCovers(zip, covers);
            // finish writes the central directory before try-with-resources closes the streams.
            zip.finish();
        }
    }

    /**
     * Builds a detached copy of local state under LocalState.LOCK. Each value is re-parsed from
     * its string form, giving a separate JSONObject that can be edited without touching the stored
     * one. For "queue:" and "autoqueue:" keys, an in-flight state (running, verifying, network or
     * retry) becomes "waiting" and retryAt is dropped, so no entry is exported as still in
     * progress.
     */
    private static JSONObject state(Context context) throws Exception {
        JSONObject values = new JSONObject();
        synchronized (LocalState.LOCK) {
            for (Map.Entry<String, JSONObject> entry : new LocalState(context).entries().entrySet()) {
                String key = entry.getKey();
                JSONObject value = new JSONObject(entry.getValue().toString());
                boolean queued = key.startsWith("queue:") || key.startsWith("autoqueue:");
                if (queued && Arrays.asList("running", "verifying", "network", "retry")
                        .contains(value.optString("state"))) {
                    value.put("state", "waiting").remove("retryAt");
                }
                if (queued) {
                    // When the spec has a plan, the plan writes its fields into the copied value.
                    // Otherwise any state that DownloadQueue.active accepts is turned into "error"
                    // with the spec's message.
                    ContentDownloadSpec spec = ContentDownloadSpec.fromQueue(value);
                    if (spec.plan.planned()) {
                        spec.plan.persist(value);
                    } else if (DownloadQueue.active(value.optString("state"))) {
                        value.put("state", "error").put("error", spec.errorMessage());
                    }
                }
                // Only "queue:" keys with a non-blank url are re-keyed by DownloadQueue.canonical
                // of that url; "autoqueue:" keys keep their names. If two entries map to the same
                // canonical key, the later one in iteration order replaces the earlier in values.
                if (key.startsWith("queue:") && !value.optString("url").trim().isEmpty()) {
                    key = "queue:" + DownloadQueue.canonical(value.optString("url"));
                }
                values.put(key, value);
            }
        }
        return values;
    }

    /**
     * Exports every shared-preferences XML file as a map of file name, then key, then typed value.
     * Files are sorted by name so the JSON order is stable between runs. The file name minus
     * ".xml" is reopened through getSharedPreferences so the values come back typed. For example,
     * "reader-settings.xml" (19 characters) gives substring(0, 15) = "reader-settings".
     */
    private static JSONObject preferences(Context context) throws Exception {
        JSONObject all = new JSONObject();
        File[] files = new File(context.getDataDir(), "shared_prefs")
                .listFiles((dir, name) -> name.endsWith(".xml"));
        // listFiles returns null when the shared_prefs folder is missing or unreadable, and the
        // export then carries an empty object.
        if (files == null) return all;
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - 4);
            // These two files are never exported. On import, the first name is rejected outright
            // and every key of the second is skipped.
            if ("package-migration-v1".equals(name) || "download-directories".equals(name)) continue;
            JSONObject values = new JSONObject();
            for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    .getAll().entrySet()) {
                if (skipPreference(name, entry.getKey())) continue;
                JSONObject encoded = encode(entry.getValue());
                if (encoded != null) values.put(entry.getKey(), encoded);
            }
            // A file whose keys were all skipped or had unsupported types produces no entry at
            // all.
            if (values.length() > 0) all.put(name, values);
        }
        return all;
    }

    /**
     * Keys excluded from export: the cipher: and iv: entries of "reader-session", sessionToken and
     * pending* keys of the account preferences, and recoveryKeyEnvelope of "backup-settings".
     * restore applies the same rules again through skipImportedPreference.
     */
    private static boolean skipPreference(String name, String key) {
        if ("reader-session".equals(name) && (key.startsWith("cipher:") || key.startsWith("iv:"))) {
            return true;
        }
        if ("grouple-account".equals(name) && (key.equals("sessionToken") || key.startsWith("pending"))) {
            return true;
        }
        return "backup-settings".equals(name) && key.equals("recoveryKeyEnvelope");
    }

    /**
     * Tags each value with a short type code (s, b, i, l, f or ss) that apply() maps back to the
     * matching Editor put call. Float is widened to double here and narrowed again in apply, so
     * 1.5f becomes 1.5 and then 1.5f again. Any other type returns null, and the caller drops that
     * key.
     */
    private static JSONObject encode(Object value) throws Exception {
        if (value instanceof String) {
            return new JSONObject().put("t", "s").put("v", value);
        }
        if (value instanceof Boolean) {
            return new JSONObject().put("t", "b").put("v", value);
        }
        if (value instanceof Integer) {
            return new JSONObject().put("t", "i").put("v", value);
        }
        if (value instanceof Long) {
            return new JSONObject().put("t", "l").put("v", value);
        }
        if (value instanceof Float) {
            return new JSONObject().put("t", "f").put("v", ((Float) value).doubleValue());
        }
        // Non-string members of a set are dropped silently. An empty set still exports as an empty
        // "ss" array.
        if (value instanceof Set) {
            JSONArray values = new JSONArray();
            for (Object item : (Set<?>) value) {
                if (item instanceof String) values.put(item);
            }
            return new JSONObject().put("t", "ss").put("v", values);
        }
        return null;
    }

    /**
     * Collects the credentials to carry over: per-host site sessions, the account login and the
     * backup recovery key, each only when present. The output always has a siteSessions object,
     * possibly empty, while the other two keys are optional, which matches how restoreSecrets
     * reads them.
     */
    private static JSONObject secrets(Context context) throws Exception {
        JSONObject output = new JSONObject();
        JSONObject sessions = new JSONObject();
        SessionStore sessionStore = new SessionStore(context);
        for (String preferenceKey : sessionStore.prefs.getAll().keySet()) {
            if (!preferenceKey.startsWith("account:")) continue;
            // The host is whatever follows "account:", so "account:example.org" gives
            // "example.org". On import, SourceRegistry.safeHost must accept it.
            String host = preferenceKey.substring("account:".length());
            SessionStore.Session session = sessionStore.get(host);
            // Hosts with no stored session, or with an empty account or token, are not exported.
            if (session == null || session.account.isEmpty() || session.token.isEmpty()) continue;
            sessions.put(host, new JSONObject()
                    .put("account", session.account)
                    .put("token", session.token));
        }
        output.put("siteSessions", sessions);

        SkazkaAccountStore account = new SkazkaAccountStore(context);
        String token = account.token();
        // An empty or expired account token is left out. restoreSecrets repeats the expiry check
        // against its own clock.
        if (!token.isEmpty() && account.expiresAt() > System.currentTimeMillis()) {
            output.put("grouple", new JSONObject()
                    .put("base", account.sessionBase())
                    .put("token", token)
                    .put("expiresAt", account.expiresAt())
                    .put("user", new JSONObject()
                            .put("id", account.userId())
                            .put("displayName", account.displayName())
                            .put("provider", account.provider())
                            .put("username", account.username())
                            .put("email", account.email())));
        }
        String recovery = new BackupKeyStore(context).get();
        if (!recovery.isEmpty()) output.put("recoveryKey", recovery);
        return output;
    }

    /**
     * Returns true if a download tree or a backup tree is configured, or if any image chapter's
     * storage object has external set. The tree values themselves are not imported, so when this
     * is true restore keeps only the old download tree name and whether a backup tree existed.
     */
    private static boolean needsStorageRegrant(Context context, List<JSONObject> images) {
        if (!AppSettings.prefs(context).getString("downloadTree", "").isEmpty()) {
            return true;
        }
        if (!BackupJob.prefs(context).getString("tree", "").isEmpty()) return true;
        for (JSONObject image : images) {
            JSONObject storage = image.optJSONObject("storage");
            if (storage != null && storage.optBoolean("external")) return true;
        }
        return false;
    }

    /**
     * Writes each image chapter as chapter.json plus one "%04d.img" entry per page; page index 7,
     * for example, becomes "content/images/<id>/0007.img". Chapters whose id is not 64 lowercase
     * hex digits are skipped. storage is removed from the copy because validateImageFolder rejects
     * a chapter.json that still contains it. Pages are still read through the original source,
     * which keeps storage, under ChapterStore.STORAGE_LOCK for the whole chapter.
     */
    private static void writeImages(Context context, ZipOutputStream zip, List<JSONObject> images)
            throws Exception {
        ChapterStore store = new ChapterStore(context);
        for (JSONObject source : images) {
            String id = source.optString("id");
            if (!id.matches("[a-f0-9]{64}")) continue;
            JSONObject copy = new JSONObject(source.toString());
            copy.remove("storage");
            writeJson(zip, "content/images/" + id + "/chapter.json", copy);
            JSONArray pages = copy.optJSONArray("pages");
            // A chapter without a pages array aborts the entire export.
            if (pages == null) throw new IOException("image_pages_missing");
            synchronized (ChapterStore.STORAGE_LOCK) {
                for (int index = 0; index < pages.length(); index++) {
                    String page = String.format(Locale.ROOT, "%04d.img", index);
                    try (InputStream input = ChapterStorage.page(context, source, store.folder(id), index)) {
                        // Each page may be at most 35 MiB (36,700,160 bytes), the same bound
                        // validateImageFolder applies on import.
                        writeStream(zip, "content/images/" + id + "/" + page, input, 35L * 1024 * 1024);
                    }
                }
            }
        }
    }

    /**
     * Each text chapter is a single JSON entry with no attached files, and non-hex ids are
     * skipped.
     */
    private static void writeTexts(ZipOutputStream zip, List<JSONObject> texts) throws Exception {
        for (JSONObject text : texts) {
            String id = text.optString("id");
            if (id.matches("[a-f0-9]{64}")) writeJson(zip, "content/text/" + id + ".json", text);
        }
    }

    /**
     * Writes content.json, then the file for each IMAGE block, named by the block's "name" field;
     * other blocks travel only inside the JSON. A block name outside the four-digit ".img"
     * pattern, or a missing file, aborts the export. validateMixedFolder would reject either case
     * on import.
     */
    private static void writeMixed(Context context, ZipOutputStream zip, List<JSONObject> mixed)
            throws Exception {
        MixedContentStore store = new MixedContentStore(context);
        for (JSONObject chapter : mixed) {
            String id = chapter.optString("id");
            if (!id.matches("[a-f0-9]{64}")) continue;
            writeJson(zip, "content/mixed/" + id + "/content.json", chapter);
            JSONArray blocks = chapter.optJSONArray("blocks");
            if (blocks == null) throw new IOException("mixed_blocks_missing");
            File folder = store.folder(id);
            for (int index = 0; index < blocks.length(); index++) {
                JSONObject block = blocks.optJSONObject(index);
                if (block == null || ContentDescriptor.from(block).kind != ContentKind.IMAGE) continue;
                String name = block.optString("name");
                if (!name.matches("[0-9]{4}\\.img")) throw new IOException("mixed_image_name_invalid");
                File page = new File(folder, name);
                if (!page.isFile()) throw new IOException("mixed_image_missing");
                try (InputStream input = new FileInputStream(page)) {
                    writeStream(zip, "content/mixed/" + id + "/" + name, input, 35L * 1024 * 1024);
                }
            }
        }
    }

    /**
     * Covers are sorted by name and written under covers/. Files that are not regular files, are
     * empty, or exceed 512 KiB (524,288 bytes) are skipped.
     */
    private static void writeCovers(ZipOutputStream zip, File[] covers) throws Exception {
        if (covers == null) return;
        Arrays.sort(covers, Comparator.comparing(File::getName));
        for (File cover : covers) {
            if (!cover.isFile() || cover.length() < 1 || cover.length() > 512 * 1024) continue;
            try (InputStream input = new FileInputStream(cover)) {
                writeStream(zip, "covers/" + cover.getName(), input, 512 * 1024);
            }
        }
    }

    /**
     * JSON is serialized as UTF-8, and readJson decodes with the same charset.
     */
    private static void writeJson(ZipOutputStream zip, String name, JSONObject value) throws Exception {
        writeBytes(zip, name, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        ZipEntry entry = new ZipEntry(name);
        // A fixed zero time keeps file modification times out of the archive.
        entry.setTime(0);
        zip.putNextEntry(entry);
        try {
            zip.write(bytes);
        } finally {
            zip.closeEntry();
        }
    }

    /**
     * Streams input into a new entry and counts the bytes, so an entry over limit throws before
     * the offending chunk is written. An empty source also throws, because copy on the restore
     * side rejects zero-length entries. The entry is closed in finally, but the exception still
     * ends the export.
     */
    private static void writeStream(ZipOutputStream zip, String name, InputStream input, long limit)
            throws Exception {
        ZipEntry entry = new ZipEntry(name);
        long written = 0;
        entry.setTime(0);
        zip.putNextEntry(entry);
        byte[] buffer = new byte[64 * 1024];
        try {
            int count;
            while ((count = input.read(buffer)) != -1) {
                written += count;
                if (written > limit) throw new IOException("migration_entry_too_large");
                zip.write(buffer, 0, count);
            }
            if (written < 1) throw new IOException("migration_entry_empty");
        } finally {
            zip.closeEntry();
        }
    }

    /**
     * Imports an archive produced by write, in three stages. First, every entry is read once: the
     * four JSON entries are parsed into memory, and each content entry is copied to the same
     * relative path inside a unique cache folder. Next, all four JSON objects must exist, metadata
     * must pass validateMeta, and its record count must match state. Content is then installed
     * first, so a content validation or count failure throws before any state, preferences or
     * secrets are written.
     */
    static Result restore(Context context, InputStream source) throws Exception {
        Context app = context.getApplicationContext();
        if (!PackageMigration.canonical(app)) throw new IOException("migration_import_wrong_package");
        // A random UUID name keeps separate stage folders apart. If mkdirs returns false,
        // including when the folder already exists, the import aborts.
        File stage = new File(app.getCacheDir(), "package-migration-" + UUID.randomUUID());
        if (!stage.mkdirs()) throw new IOException("migration_stage_create_failed");
        JSONObject metadata = null;
        JSONObject state = null;
        JSONObject preferences = null;
        JSONObject secrets = null;
        try {
            long total = 0;
            int entries = 0;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(source, 64 * 1024))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Directory entries are skipped and do not count toward MAX_ENTRIES.
                    if (entry.isDirectory()) {
                        zip.closeEntry();
                        continue;
                    }
                    if (++entries > MAX_ENTRIES) throw new IOException("migration_too_many_entries");
                    String name = entry.getName();
                    // safeName runs before dispatch, so a name containing "..", a leading slash or
                    // a backslash is rejected before any pattern below is tried.
                    if (!safeName(name)) throw new IOException("migration_unsafe_entry");
                    // If one of these names appears twice, the later entry replaces the earlier
                    // parsed object.
                    if (name.equals("metadata.json")) {
                        metadata = readJson(zip, 2L * 1024 * 1024);
                    } else if (name.equals("state.json")) {
                        state = readJson(zip, 128L * 1024 * 1024);
                    } else if (name.equals("preferences.json")) {
                        preferences = readJson(zip, 32L * 1024 * 1024);
                    } else if (name.equals("secrets.json")) {
                        secrets = readJson(zip, 2L * 1024 * 1024);
                    } else if (contentEntry(name)) {
                        // The staged path mirrors the entry name; "covers/<64 hex>.jpg", for
                        // example, lands in stage/covers/, the folder restoreContent later scans.
                        File output = new File(stage, name);
                        if (!output.getParentFile().isDirectory() && !output.getParentFile().mkdirs()) {
                            throw new IOException("migration_stage_directory_failed");
                        }
                        total += copy(zip, output, MAX_ENTRY_BYTES);
                        // total is checked only after each entry has been fully copied, so staged
                        // data can pass 12 GiB by up to one entry (720 MiB) before the restore
                        // aborts.
                        if (total > MAX_TOTAL_BYTES) throw new IOException("migration_too_large");
                    } else {
                        throw new IOException("migration_unknown_entry");
                    }
                    zip.closeEntry();
                }
            }
            if (metadata == null || state == null || preferences == null || secrets == null) {
                throw new IOException("migration_metadata_missing");
            }
            validateMeta(metadata);
            // The parsed state's key count must equal the metadata records value, although
            // restoreState may still write fewer when keys already exist.
            if (state.length() != metadata.getInt("records")) {
                throw new IOException("migration_state_count_mismatch");
            }
            ContentCounts content = restoreContent(app, stage, metadata);
            int restoredState = restoreState(app, state);
            restorePreferences(app, preferences, metadata.optBoolean("needsStorageRegrant"));
            restoreSecrets(app, secrets);
            // The result reports newly written state records rather than the metadata count. Its
            // content counts include chapters whose target already existed.
            return new Result(restoredState, content.images, content.texts, content.mixed, content.covers,
                    metadata.optBoolean("needsStorageRegrant"));
        } finally {
            remove(stage);
        }
    }

    /**
     * Rejects null, empty and absolute names, names with a backslash or a ".." path part, and
     * names of 240 characters or more. "content/../x", for example, fails both the "../" and the
     * "/.." test. contentEntry applies stricter per-folder patterns afterwards.
     */
    private static boolean safeName(String name) {
        return name != null && !name.isEmpty() && !name.startsWith("/") && !name.contains("\\")
                && !name.contains("../") && !name.contains("/..") && name.length() < 240;
    }

    /**
     * Accepted content names are image chapter folders holding chapter.json or four-digit .img
     * pages, text chapters as <id>.json, mixed folders holding content.json or .img files, and
     * covers as <id>.jpg. Every id is 64 lowercase hex digits.
     */
    private static boolean contentEntry(String name) {
        return name.matches("content/images/[a-f0-9]{64}/(?:chapter\\.json|[0-9]{4}\\.img)")
                || name.matches("content/text/[a-f0-9]{64}\\.json")
                || name.matches("content/mixed/[a-f0-9]{64}/(?:content\\.json|[0-9]{4}\\.img)")
                || name.matches("covers/[a-f0-9]{64}\\.jpg");
    }

    /**
     * Reads the rest of the current entry into memory, up to limit bytes, and parses it as one
     * JSON object. ZipInputStream returns -1 at the end of each entry, so the read stops there and
     * never runs into the next entry.
     */
    private static JSONObject readJson(InputStream input, long limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long total = 0;
        int count;
        while ((count = input.read(buffer)) != -1) {
            total += count;
            if (total > limit) throw new IOException("migration_json_too_large");
            output.write(buffer, 0, count);
        }
        return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * Copies the current entry to output and throws once the running total passes limit. It syncs
     * the file descriptor before close so staged data is on disk before it is moved. An empty
     * entry throws after its file has been created, and the stage cleanup removes that file. The
     * returned byte count feeds the caller's running total.
     */
    private static long copy(InputStream input, File output, long limit) throws Exception {
        long total = 0;
        byte[] buffer = new byte[64 * 1024];
        try (FileOutputStream stream = new FileOutputStream(output)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                if (total > limit) throw new IOException("migration_entry_too_large");
                stream.write(buffer, 0, count);
            }
            stream.getFD().sync();
        }
        if (total < 1) throw new IOException("migration_entry_empty");
        return total;
    }

    /**
     * Requires the expected format name, version 1, and the expected source and target package
     * names. optInt(count, -1) turns a missing or non-numeric count into -1, so absent counts fail
     * the same way as negative ones.
     */
    private static void validateMeta(JSONObject metadata) throws Exception {
        if (!"skazka-hub-package-migration".equals(metadata.optString("format"))
                || metadata.optInt("version") != 1) {
            throw new IOException("migration_format_unsupported");
        }
        if (!"me.zaza.reader".equals(metadata.optString("sourcePackage"))
                || !"com.talnotia.skazkahub".equals(metadata.optString("targetPackage"))) {
            throw new IOException("migration_package_mismatch");
        }
        String[] counts = {"records", "imageChapters", "textChapters", "mixedChapters", "covers"};
        for (String count : counts) {
            if (metadata.optInt(count, -1) < 0) throw new IOException("migration_count_invalid");
        }
    }

    /**
     * Validates and installs each staged content kind in turn: image folders into files/chapters,
     * text files into files/content-text, mixed folders into files/content-mixed, and covers into
     * files/covers. Each item is validated just before it is installed, so a bad item stops the
     * loop with earlier items already in place. The counts must then equal the metadata exactly.
     * For example, imageChapters 3 with only 2 staged folders throws even though both folders were
     * installed.
     */
    private static ContentCounts restoreContent(Context context, File stage, JSONObject metadata)
            throws Exception {
        ContentCounts counts = new ContentCounts();
        File imageRoot = new File(stage, "content/images");
        File[] imported = imageRoot.listFiles(File::isDirectory);
        if (imported != null) for (File source : imported) {
            String id = source.getName();
            validateImageFolder(source, id);
            installDirectory(source, new File(new File(context.getFilesDir(), "chapters"), id));
            counts.images++;
        }
        File textRoot = new File(stage, "content/text");
        File[] texts = textRoot.listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.json"));
        if (texts != null) for (File source : texts) {
            // The id is the first 64 characters of "<id>.json" and must equal the "id" field
            // inside the file.
            String id = source.getName().substring(0, 64);
            JSONObject text = new JSONObject(new String(Files.readAllBytes(source.toPath()),
                    StandardCharsets.UTF_8));
            if (!id.equals(text.optString("id"))
                    || ContentDescriptor.from(text).kind != ContentKind.TEXT
                    || TextDocument.from(text).empty()) {
                throw new IOException("migration_text_invalid");
            }
            installFile(source, new File(new File(context.getFilesDir(), "content-text"),
                    source.getName()));
            counts.texts++;
        }
        File mixedRoot = new File(stage, "content/mixed");
        File[] mixed = mixedRoot.listFiles(File::isDirectory);
        if (mixed != null) for (File source : mixed) {
            validateMixedFolder(source, source.getName());
            installDirectory(source, new File(new File(context.getFilesDir(), "content-mixed"),
                    source.getName()));
            counts.mixed++;
        }
        File coverRoot = new File(stage, "covers");
        File[] covers = coverRoot.listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.jpg"));
        if (covers != null) for (File source : covers) {
            // inJustDecodeBounds reads only the image header. When the file cannot be decoded,
            // outWidth and outHeight stay below 1 and the cover is rejected.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), options);
            if (options.outWidth < 1 || options.outHeight < 1) {
                throw new IOException("migration_cover_invalid");
            }
            // An existing cover with the same name is kept, and the staged one is removed with the
            // stage folder, yet it still counts toward covers.
            installFile(source, new File(new File(context.getFilesDir(), "covers"), source.getName()));
            counts.covers++;
        }
        if (counts.images != metadata.getInt("imageChapters")
                || counts.texts != metadata.getInt("textChapters")
                || counts.mixed != metadata.getInt("mixedChapters")
                || counts.covers != metadata.getInt("covers")) {
            throw new IOException("migration_content_count_mismatch");
        }
        // Verify the real store indexes before deleting the staged source tree.
        ContentStore store = new ContentStore(context);
        Set<String> ids = new HashSet<>();
        for (JSONObject item : store.list()) ids.add(item.optString("id"));
        if (imported != null) for (File source : imported) {
            if (!ids.contains(source.getName())) throw new IOException("migration_image_verify_failed");
        }
        if (texts != null) for (File source : texts) {
            if (!ids.contains(source.getName().substring(0, 64))) {
                throw new IOException("migration_text_verify_failed");
            }
        }
        if (mixed != null) for (File source : mixed) {
            if (!ids.contains(source.getName())) {
                throw new IOException("migration_mixed_verify_failed");
            }
        }
        return counts;
    }

    /**
     * Checks a staged image chapter. The folder name must be a 64-hex id equal to chapter.json's
     * id, the url must pass UrlPolicy.site, and no storage field may be present. pages must hold 1
     * to 1000 entries, and entry i must be named with "%04d.img" of i. Each needs a matching file
     * of 1 byte to 35 MiB whose header decodes, so three pages need 0000.img, 0001.img and
     * 0002.img.
     */
    private static void validateImageFolder(File folder, String id) throws Exception {
        if (!id.matches("[a-f0-9]{64}")) throw new IOException("migration_image_id_invalid");
        File metadataFile = new File(folder, "chapter.json");
        if (!metadataFile.isFile()) throw new IOException("migration_image_metadata_missing");
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(metadataFile.toPath()),
                StandardCharsets.UTF_8));
        if (!id.equals(metadata.optString("id"))
                || !UrlPolicy.site(metadata.optString("url")) || metadata.has("storage")) {
            throw new IOException("migration_image_metadata_invalid");
        }
        JSONArray pages = metadata.optJSONArray("pages");
        if (pages == null || pages.length() < 1 || pages.length() > 1_000) {
            throw new IOException("migration_image_pages_invalid");
        }
        for (int index = 0; index < pages.length(); index++) {
            String name = String.format(Locale.ROOT, "%04d.img", index);
            File page = new File(folder, name);
            JSONObject entry = pages.optJSONObject(index);
            if (entry == null || !name.equals(entry.optString("name"))
                    || !page.isFile() || page.length() < 1 || page.length() > 35L * 1024 * 1024) {
                throw new IOException("migration_image_page_invalid");
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(page.getPath(), options);
            if (options.outWidth < 1 || options.outHeight < 1) {
                throw new IOException("migration_image_decode_failed");
            }
        }
    }

    /**
     * Checks a staged mixed chapter. Its id must equal content.json's id with kind MIXED, blocks
     * must have 2 to 1000 entries, every block must be TEXT or IMAGE, and at least one of each
     * must be present. IMAGE blocks need a four-digit .img file of 1 byte to 35 MiB whose header
     * decodes. For example, [TEXT, IMAGE] passes, while [TEXT, TEXT] fails the final composition
     * check.
     */
    private static void validateMixedFolder(File folder, String id) throws Exception {
        if (!id.matches("[a-f0-9]{64}")) throw new IOException("migration_mixed_id_invalid");
        File metadataFile = new File(folder, "content.json");
        if (!metadataFile.isFile()) throw new IOException("migration_mixed_metadata_missing");
        JSONObject metadata = new JSONObject(new String(Files.readAllBytes(metadataFile.toPath()),
                StandardCharsets.UTF_8));
        if (!id.equals(metadata.optString("id"))
                || ContentDescriptor.from(metadata).kind != ContentKind.MIXED) {
            throw new IOException("migration_mixed_metadata_invalid");
        }
        JSONArray blocks = metadata.optJSONArray("blocks");
        if (blocks == null || blocks.length() < 2 || blocks.length() > 1_000) {
            throw new IOException("migration_mixed_blocks_invalid");
        }
        boolean text = false;
        boolean image = false;
        for (int index = 0; index < blocks.length(); index++) {
            JSONObject block = blocks.optJSONObject(index);
            if (block == null) throw new IOException("migration_mixed_block_invalid");
            ContentKind kind = ContentDescriptor.from(block).kind;
            if (kind == ContentKind.TEXT) text = true;
            else if (kind == ContentKind.IMAGE) {
                String name = block.optString("name");
                if (!name.matches("[0-9]{4}\\.img")) {
                    throw new IOException("migration_mixed_image_name_invalid");
                }
                File page = new File(folder, name);
                if (!page.isFile() || page.length() < 1 || page.length() > 35L * 1024 * 1024) {
                    throw new IOException("migration_mixed_image_invalid");
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(page.getPath(), options);
                if (options.outWidth < 1 || options.outHeight < 1) {
                    throw new IOException("migration_mixed_decode_failed");
                }
                image = true;
            } else {
                throw new IOException("migration_mixed_kind_invalid");
            }
        }
        if (!text || !image) throw new IOException("migration_mixed_composition_invalid");
    }

    /**
     * Leaves an existing target untouched. Otherwise it tries an atomic rename and, on any
     * exception, falls back to copying the bytes, leaving the source for the stage cleanup to
     * delete.
     */
    private static void installFile(File source, File target) throws Exception {
        if (target.isFile()) return;
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("migration_target_directory_failed");
        }
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Applies installFile's rule to whole chapter folders: an existing target folder wins. When
     * the atomic move fails, copyTree merges the tree file by file through installFile.
     */
    private static void installDirectory(File source, File target) throws Exception {
        if (target.isDirectory()) return;
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("migration_target_directory_failed");
        }
        try {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            copyTree(source, target);
        }
    }

    /**
     * Copies archived state entries into LocalState in one batch at the end. Every value must be a
     * JSON object and every key 2 to 800 characters long. Because batch runs after the loop, a bad
     * entry throws before anything is written. Returns how many entries were actually new.
     */
    private static int restoreState(Context context, JSONObject state) throws Exception {
        LocalState local = new LocalState(context);
        Map<String, JSONObject> values = new LinkedHashMap<>();
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = state.get(key);
            if (!(value instanceof JSONObject) || key.length() < 2 || key.length() > 800) {
                throw new IOException("migration_state_invalid");
            }
            // Never overwrite state already present in the target package.
            if (!local.contains(key)) {
                values.put(key, new JSONObject(((JSONObject) value).toString()));
            }
        }
        local.batch(values);
        return values.size();
    }

    /**
     * Writes each archived preferences file back with its typed values. The old download tree
     * name, and whether a backup tree was set, are read first because skipImportedPreference drops
     * those keys from the import. Imported keys overwrite existing values with the same key. Each
     * file commits on its own, so a later failure leaves earlier files already written.
     */
    private static void restorePreferences(Context context, JSONObject all, boolean regrant)
            throws Exception {
        String oldDownloadName = "";
        JSONObject reader = all.optJSONObject("reader-settings");
        JSONObject oldName;
        if (reader != null && (oldName = reader.optJSONObject("downloadTreeName")) != null
                && "s".equals(oldName.optString("t"))) {
            oldDownloadName = oldName.optString("v");
        }
        boolean oldBackup = false;
        JSONObject backup = all.optJSONObject("backup-settings");
        if (backup != null) {
            JSONObject tree = backup.optJSONObject("tree");
            oldBackup = tree != null && "s".equals(tree.optString("t"))
                    && !tree.optString("v").isEmpty();
        }
        Iterator<String> names = all.keys();
        while (names.hasNext()) {
            String name = names.next();
            // Accepts names of 1 to 160 characters without '/', since each name becomes a file
            // under shared_prefs. The migration's own preferences file may not be overwritten.
            if (name.length() < 1 || name.length() > 160 || name.contains("/")
                    || "package-migration-v1".equals(name)) {
                throw new IOException("migration_pref_name_invalid");
            }
            JSONObject values = all.getJSONObject(name);
            SharedPreferences.Editor editor = context
                    .getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!skipImportedPreference(name, key)) {
                    apply(editor, key, values.getJSONObject(key));
                }
            }
            // commit is synchronous and returns false on a write failure, which aborts the rest of
            // the import.
            if (!editor.commit()) throw new IOException("migration_pref_commit_failed");
        }
        // Only when the archive reported a needed regrant are the old tree name and backup flag
        // stored in PackageMigration.prefs, through apply, which writes asynchronously.
        if (regrant) {
            PackageMigration.prefs(context).edit()
                    .putString("legacyDownloadTreeName", oldDownloadName)
                    .putBoolean("legacyBackupTreeConfigured", oldBackup)
                    .apply();
        }
    }

    /**
     * Import-side filter: the download tree keys of reader-settings, the tree and scheduledConfig
     * keys of backup-settings, every key of download-directories, and every key that
     * skipPreference excludes on export.
     */
    private static boolean skipImportedPreference(String prefs, String key) {
        if ("reader-settings".equals(prefs)
                && ("downloadTree".equals(key) || "downloadTreeName".equals(key))) {
            return true;
        }
        if ("backup-settings".equals(prefs)
                && ("tree".equals(key) || "scheduledConfig".equals(key))) {
            return true;
        }
        if ("download-directories".equals(prefs)) {
            return true;
        }
        return skipPreference(prefs, key);
    }

    /**
     * Keys must be 1 to 512 characters long. The t tag chooses the Editor call, and an unknown tag
     * or a v of the wrong type throws before that file's commit. "ss" rebuilds the set in array
     * order.
     */
    private static void apply(SharedPreferences.Editor editor, String key, JSONObject entry)
            throws Exception {
        if (key.length() < 1 || key.length() > 512) throw new IOException("migration_pref_key_invalid");
        switch (entry.optString("t")) {
            case "s": editor.putString(key, entry.getString("v")); break;
            case "b": editor.putBoolean(key, entry.getBoolean("v")); break;
            case "i": editor.putInt(key, entry.getInt("v")); break;
            case "l": editor.putLong(key, entry.getLong("v")); break;
            case "f": editor.putFloat(key, (float) entry.getDouble("v")); break;
            case "ss":
                JSONArray array = entry.getJSONArray("v");
                Set<String> values = new LinkedHashSet<>();
                for (int index = 0; index < array.length(); index++) values.add(array.getString(index));
                editor.putStringSet(key, values);
                break;
            default: throw new IOException("migration_pref_type_invalid");
        }
    }

    /**
     * Restores site sessions, the account login and the recovery key, each only if present in the
     * archive. Every host must pass SourceRegistry.safeHost, and a rejected host throws after
     * earlier hosts were saved. Any missing account field throws, and the account is saved only if
     * expiresAt is still in the future at import time.
     */
    private static void restoreSecrets(Context context, JSONObject secrets) throws Exception {
        JSONObject sites = secrets.optJSONObject("siteSessions");
        if (sites != null) {
            SessionStore store = new SessionStore(context);
            Iterator<String> hosts = sites.keys();
            while (hosts.hasNext()) {
                String host = hosts.next();
                JSONObject session = sites.getJSONObject(host);
                if (!SourceRegistry.safeHost(host)) throw new IOException("migration_session_host_invalid");
                store.saveForHost(host, session.getString("account"), session.getString("token"));
            }
        }
        JSONObject account = secrets.optJSONObject("grouple");
        if (account != null) {
            String base = account.getString("base");
            String token = account.getString("token");
            long expiresAt = account.getLong("expiresAt");
            JSONObject user = account.getJSONObject("user");
            if (expiresAt > System.currentTimeMillis()) {
                new SkazkaAccountStore(context).save(base, token, expiresAt, user);
            }
        }

        String recovery = secrets.optString("recoveryKey");
        if (!recovery.isEmpty()) {
            new BackupKeyStore(context).save(recovery);
        }
    }

    /**
     * Recursive fallback copy used by installDirectory. Folders are created as needed and each
     * file goes through installFile, so files already at the target are kept.
     */
    private static void copyTree(File source, File target) throws Exception {
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("migration_copy_directory_failed");
            }
            File[] children = source.listFiles();
            if (children != null) for (File child : children) {
                copyTree(child, new File(target, child.getName()));
            }
        } else {
            installFile(source, target);
        }
    }

    /**
     * Deletes a tree depth-first; listFiles returns null for plain files, which ends the
     * recursion. Delete results are ignored, so cleanup does not replace an exception that restore
     * is already throwing.
     */
    private static void remove(File file) {
        if (file == null) return;
        File[] children = file.listFiles();
        if (children != null) for (File child : children) remove(child);
        if (file.exists()) file.delete();
    }

    /**
     * Summary returned by restore. records counts newly written state entries, the chapter and
     * cover counts cover staged items that were installed or already present, and
     * needsStorageRegrant echoes the archive metadata.
     */
    static final class Result {
        final int records;
        final int imageChapters;
        final int textChapters;
        final int mixedChapters;
        final int covers;
        final boolean needsStorageRegrant;
        Result(int records, int images, int texts, int mixed, int covers, boolean regrant) {
            this.records = records;
            this.imageChapters = images;
            this.textChapters = texts;
            this.mixedChapters = mixed;
            this.covers = covers;
            this.needsStorageRegrant = regrant;
        }
    }

    /**
     * Mutable tally that restoreContent fills in and then compares against the metadata counts.
     */
    private static final class ContentCounts {
        int images;
        int texts;
        int mixed;
        int covers;
    }
}
