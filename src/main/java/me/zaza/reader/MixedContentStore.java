/*
 * Validates a mixed chapter of text and image blocks, given as JSON plus a map from block index to
 * image file, and stores it in a folder named after a hash of its source identity. save builds
 * every block in a fresh staging folder, copying and probing each image, writes content.json last,
 * and then swaps the folder into place through a backup rename, so a failed save leaves the
 * previous copy in place. list, find and valid re-read a folder and check it fully, while
 * forEachSummary and summaries use the lighter summary reader. save and delete both report the
 * change to LocalState.
 */
package me.zaza.reader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Атомарное хранилище MIXED: один content.json, блоки в исходном порядке, TEXT хранится
 * как обычное текстовое тело внутри общего JSON, IMAGE — как проверяемые файлы.
 */
final class MixedContentStore {
    /**
     * Byte limits written as shifts: 35 MiB for one image, 16 MiB for all TEXT blocks together,
     * and 700 MiB for the text and images of one record.
     */
    static final long MAX_IMAGE = 35L << 20, MAX_TEXT = 16L << 20, MAX_TOTAL = 700L << 20;
    static final int MAX_BLOCKS = 1000;
    final Context context; final File root;

    MixedContentStore(Context source) { context = source.getApplicationContext(); root = new File(source.getFilesDir(), "content-mixed"); root.mkdirs(); }
    /**
     * find and delete accept only 64-character lowercase hex ids before they call this, so only
     * names of the stored form reach here from them.
     */
    File folder(String id) { return new File(root, id == null ? "" : id); }

    JSONObject save(JSONObject input, Map<Integer,File> images) {
        JSONArray source = input == null ? null : input.optJSONArray("blocks");
        // At least two blocks are required because a record must hold at least one TEXT block and
        // one IMAGE block.
        if (source == null || source.length() < 2 || source.length() > MAX_BLOCKS) throw new IllegalArgumentException("Некорректный MIXED");
        String work = input.optString("sourceId").trim(), remote = input.optString("sourceContentId").trim();
        if (remote.isEmpty()) remote = input.optString("id").trim();
        // Identity joins sourceId with sourceContentId, falling back to id and then to url;
        // sourceId "w1" with no content id and url "u" gives "w1|u".
        String link = input.optString("url").trim(), identity = work + "|" + (remote.isEmpty() ? link : remote);
        // "|" is what remains when sourceId, both content ids and url are all blank.
        if (identity.equals("|")) throw new IllegalArgumentException("Нет identity");
        // valid and find accept only 64 lowercase hex folder names, so this hash must produce that
        // form for the record to be found again.
        String id = TextContentRecord.hash(identity);
        // The nanoTime suffix gives each save its own staging folder; its name never matches the
        // 64-hex pattern, so listings skip it.
        File part = new File(root, id + ".part-" + Long.toHexString(System.nanoTime())), target = folder(id);
        // Leftovers are cleared first; if mkdirs still returns false, the staging folder could not
        // be created.
        remove(part); if (!part.mkdirs()) throw new IllegalStateException("Не удалось подготовить MIXED");
        JSONArray blocks = new JSONArray(); boolean text = false, image = false; long textBytes = 0, total = 0;
        try {
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                if (item == null) throw new IllegalArgumentException("Пустой блок");
                ContentKind kind = ContentDescriptor.from(item).kind;
                if (kind == ContentKind.TEXT) {
                    // Plain text comes from "text", or from "content" when "text" is blank; "html"
                    // is used only when both are blank.
                    String body = item.optString("text"); if (body.trim().isEmpty()) body = item.optString("content");
                    String rich = item.optString("html"); if (body.trim().isEmpty() && rich.trim().isEmpty()) throw new IllegalArgumentException("Пустой текст");
                    JSONObject block = new JSONObject().put("contentKind","TEXT");
                    // Plain text is stored with every line ending turned into \n and then trimmed,
                    // while html is stored exactly as given.
                    if (!body.trim().isEmpty()) block.put("text", body.replace("\r\n","\n").replace('\r','\n').trim());
                    else block.put("html", rich);
                    // Size is counted in UTF-8 bytes of the stored string, so a Cyrillic letter
                    // adds two bytes toward MAX_TEXT.
                    long bytes = (block.has("text") ? block.optString("text") : block.optString("html")).getBytes(StandardCharsets.UTF_8).length;
                    textBytes += bytes; total += bytes;
                    if (textBytes > MAX_TEXT) throw new IllegalArgumentException("Текст > 16 МБ");
                    blocks.put(block); text = true;
                } else if (kind == ContentKind.IMAGE) {
                    // Images are keyed by the block's position in the source array, so for blocks
                    // [TEXT, IMAGE] the file must sit under key 1.
                    File img = images == null ? null : images.get(index);
                    if (img == null || !img.isFile() || img.length() < 1 || img.length() > MAX_IMAGE) throw new IllegalArgumentException("Нет изображения " + index);
                    // Names are the zero-padded block index, so index 7 becomes "0007.img"; four
                    // digits cover every index below MAX_BLOCKS.
                    String name = String.format(Locale.ROOT, "%04d.img", index); File out = new File(part, name);
                    // copy checks the limit again against the bytes it actually reads, since the
                    // earlier length check and the copy are separate steps.
                    copy(img, out, MAX_IMAGE);
                    // A bounds-only decode reads the dimensions without allocating pixels; a file
                    // that cannot be decoded leaves them below 1 and is rejected on the next line.
                    BitmapFactory.Options size = new BitmapFactory.Options(); size.inJustDecodeBounds = true; BitmapFactory.decodeFile(out.getPath(), size);
                    if (size.outWidth < 1 || size.outHeight < 1) throw new IllegalArgumentException("Не изображение " + index);
                    // The running total counts the stored file size of each image, not its decoded
                    // size.
                    total += out.length(); if (total > MAX_TOTAL) throw new IllegalArgumentException("MIXED > 700 МБ");
                    JSONObject block = new JSONObject().put("contentKind","IMAGE").put("name", name).put("width", size.outWidth).put("height", size.outHeight);
                    if (size.outMimeType != null) block.put("mime", size.outMimeType);
                    blocks.put(block); image = true;
                } else throw new IllegalArgumentException("MIXED v1: только TEXT + IMAGE");
            }
            if (!text || !image) throw new IllegalArgumentException("MIXED требует TEXT + IMAGE");
            JSONObject record = new JSONObject().put("id", id).put("sourceContentId", remote).put("sourceId", work).put("url", link)
                    .put("title", input.optString("title","Глава")).put("workTitle", input.optString("workTitle")).put("contentKind","MIXED")
                    .put("blocks", blocks).put("blockCount", blocks.length()).put("bytes", total).put("savedAt", System.currentTimeMillis());
            // content.json is written only after every block has passed, and replace then swaps
            // the whole folder, so the record appears at its final path only once complete.
            put(input, record, "work"); put(input, record, "workId"); write(new File(part, "content.json"), record); replace(part, target);
            // Listeners are told only after the new folder is in place.
            LocalState.contentChanged(DownloadQueue.workKey(record)); HubChapterAlerts.request(context); return record;
        } catch (RuntimeException failure) { remove(part); throw failure; }
        catch (Exception failure) { remove(part); throw new IllegalStateException(failure); }
    }

    List<JSONObject> list() {
        // Folders that fail valid, including staging and .bak folders, are left out.
        List<JSONObject> result = new ArrayList<>(); File[] files = root.listFiles(); if (files != null) for (File item : files) { JSONObject record = valid(item); if (record != null) result.add(record); }
        // Newest first by savedAt.
        result.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("savedAt")).reversed()); return result;
    }

    /**
     * The revision comes from ContentSummaryReader over the store root, so callers can detect
     * changes without reading every record.
     */
    long summaryRevision() { return ContentSummaryReader.revision(root); }
    void forEachSummary(Consumer<JSONObject> visitor) {
        if (visitor == null) return;
        File[] files = root.listFiles(); if (files == null) return;
        for (File item : files) {
            try {
                // Each folder is handled inside its own try, so one broken record does not stop
                // the walk.
                if (!item.isDirectory() || !item.getName().matches("[a-f0-9]{64}")) continue;
                JSONObject record = ContentSummaryReader.read(new File(item, "content.json"), ContentKind.MIXED);
                // Unlike valid, this checks only that the id matches the folder and that there are
                // at least two blocks; image files are not checked.
                if (item.getName().equals(record.optString("id")) && record.optInt("blockCount") >= 2) visitor.accept(record);
            } catch (Exception ignored) { }
        }
    }
    List<JSONObject> summaries() { List<JSONObject> result = new ArrayList<>(); forEachSummary(result::add); result.sort(Comparator.comparingLong((JSONObject item) -> item.optLong("savedAt")).reversed()); return result; }
    JSONObject find(String id) { return id == null || !id.matches("[a-f0-9]{64}") ? null : valid(folder(id)); }
    boolean delete(String id) {
        if (id == null || !id.matches("[a-f0-9]{64}")) return false;
        File item = folder(id); boolean existed = item.exists(); JSONObject record;
        // The record is read before deletion so its work key can still be reported; if it cannot
        // be read, a general "work:" change is reported instead.
        try { record = existed ? ContentSummaryReader.read(new File(item, "content.json"), ContentKind.MIXED) : null; }
        catch (Exception ignored) { record = null; }
        // removed is also true when the folder never existed, but a change is reported only when
        // it did exist.
        remove(item); boolean removed = !item.exists();
        if (removed && existed) { if (record != null) LocalState.contentChanged(DownloadQueue.workKey(record)); else LocalState.changed("work:"); }
        return removed;
    }

    JSONObject valid(File item) {
        try {
            if (item == null || !item.isDirectory() || !item.getName().matches("[a-f0-9]{64}")) return null;
            File content = new File(item,"content.json"); JSONObject record = new JSONObject(new String(java.nio.file.Files.readAllBytes(content.toPath()), StandardCharsets.UTF_8));
            if (!item.getName().equals(record.optString("id")) || ContentDescriptor.from(record).kind != ContentKind.MIXED) return null;
            JSONArray blocks = record.optJSONArray("blocks"); if (blocks == null || blocks.length() < 2 || blocks.length() > MAX_BLOCKS) return null;
            boolean text=false, image=false;
            // Each block must be TEXT or an image file present in the folder with a size from 1
            // byte to MAX_IMAGE; any other block rejects the whole record.
            for (int i=0;i<blocks.length();i++) {
                JSONObject block = blocks.optJSONObject(i); ContentKind kind = ContentDescriptor.from(block).kind;
                if (kind == ContentKind.TEXT) text = true;
                else if (kind == ContentKind.IMAGE && new File(item, block.optString("name")).isFile() && new File(item, block.optString("name")).length() >= 1 && new File(item, block.optString("name")).length() <= MAX_IMAGE) image = true;
                else return null;
            }
            return text && image ? record : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Streams in 32 KiB chunks and stops once the bytes read exceed max, leaving a partial target
     * that save removes along with the staging folder.
     */
    static void copy(File source, File target, long max) throws Exception { try (InputStream in=new FileInputStream(source); OutputStream out=new FileOutputStream(target)) { byte[] data=new byte[32768]; long total=0; int count; while((count=in.read(data))!=-1){ total+=count; if(total>max) throw new java.io.IOException("Файл слишком большой"); out.write(data,0,count);} } }
    /**
     * AtomicFile writes to a side file and moves it over the target only on finishWrite; failWrite
     * drops the side file and the exception is rethrown.
     */
    static void write(File target, JSONObject record) throws Exception { AtomicFile atomic=new AtomicFile(target); FileOutputStream output=null; try { output=atomic.startWrite(); output.write(record.toString().getBytes(StandardCharsets.UTF_8)); atomic.finishWrite(output);} catch(Exception fail){ if(output!=null)atomic.failWrite(output); throw fail;} }
    /**
     * Copies a field only when its trimmed value is non-blank.
     */
    static void put(JSONObject input, JSONObject record, String key) throws Exception { String value=input.optString(key).trim(); if(!value.isEmpty()) record.put(key,value); }
    /**
     * The old folder is renamed to .bak, the staging folder is renamed into place, and on failure
     * the backup is renamed back; both renames stay inside the store root.
     */
    static void replace(File part, File target) throws java.io.IOException { File backup=new File(target.getParentFile(),target.getName()+".bak"); remove(backup); boolean had=target.exists(); if(had&&!target.renameTo(backup)) throw new java.io.IOException("Не удалось сохранить предыдущий MIXED"); if(!part.renameTo(target)){ if(had) backup.renameTo(target); throw new java.io.IOException("Не удалось установить MIXED"); } remove(backup); }
    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries.
     */
    static void remove(File item){ if(item==null)return; File[] children=item.listFiles(); if(children!=null) for(File child:children) remove(child); if(item.exists()) item.delete(); }
}
