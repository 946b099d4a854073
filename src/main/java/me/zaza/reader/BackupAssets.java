/*
 * Builds, checks and applies the backup section that holds saved cover images and reader positions
 * alongside the backed-up records. create walks the records. For each work it embeds the saved
 * cover as Base64, first copying a cached cover into saved storage when none is saved. For each
 * history entry it reads the position from the "MainActivity" preferences. validate checks a
 * restored map's "assets" against its "records" before anything is written, and restore then
 * writes covers and positions back.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

final class BackupAssets {
    /**
     * Size cap in bytes (512 KiB) for a cover, checked on the file when exporting and on the
     * decoded Base64 bytes when validating.
     */
    private static final int MAX_COVER_BYTES = 524288;

    static JSONObject create(Context context, JSONObject records) throws Exception {
        JSONObject covers = new JSONObject();
        JSONObject coverSources = new JSONObject();
        JSONObject reader = new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        long count = records.length(), index = 0;
        BackupProgress.update("Подготовка обложек и истории", 0, count, "записей");
        for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
            // Checked before each record, so a cancelled export throws instead of returning a
            // partial result.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Подготовка отменена");
            String key = keys.next();
            JSONObject record = records.getJSONObject(key);
            BackupProgress.update("Подготовка обложек и истории", ++index, records.length(), "записей");
            if (key.startsWith("work:")) {
                synchronized (LocalState.LOCK) {
                    // "work:" is five characters, so key "work:42" gives id "42".
                    String id = key.substring(5);
                    String coverUrl = CatalogCoverPolicy.url(record);
                    // With no saved cover and an image URL, the copy in the cache's "covers"
                    // folder, named by ChapterStore.id of the URL, becomes the saved cover so it
                    // can be exported; the bitmap is recycled even if storing throws.
                    if (!CoverLoader.saved(context, id).isFile() && UrlPolicy.image(coverUrl)) {
                        Bitmap cached = CoverLoader.read(new File(new File(context.getCacheDir(), "covers"), ChapterStore.id(coverUrl)));
                        if (cached != null) try { CoverLoader.store(context, id, cached, coverUrl); } finally { cached.recycle(); }
                    }
                    File cover = CoverLoader.saved(context, id);
                    if (cover.isFile()) {
                        // One oversized cover aborts the whole export rather than being skipped.
                        if (cover.length() > MAX_COVER_BYTES) throw new IOException("Обложка превышает допустимый размер");
                        covers.put(id, Base64.encodeToString(Files.readAllBytes(cover.toPath()), Base64.NO_WRAP));
                        // The URL is recorded only when the saved cover's stored source matches
                        // the record's current URL, which lets restore tell whether the image
                        // still belongs to that URL.
                        if (CatalogCoverPolicy.cacheMatches(coverUrl, CoverLoader.savedSource(context, id))) coverSources.put(id, coverUrl);
                    }
                }
            } else if (key.startsWith("history:")) {
                // "history:" is eight characters, so "history:7" gives id "7".
                String id = key.substring(8);
                // The page falls back to the record's own page, or 0, when the preference is
                // missing; anchor, pan and zoom are exported only when stored.
                JSONObject position = new JSONObject().put("page", prefs.getInt("page:" + id, record.optInt("page")));
                for (String name : new String[]{"anchor", "pan", "zoom"}) {
                    if (prefs.contains(name + ":" + id)) position.put(name, prefs.getFloat(name + ":" + id, name.equals("zoom") ? 1f : 0f));
                }
                reader.put(id, position);
            }
        }
        return new JSONObject().put("covers", covers).put("coverSources", coverSources).put("reader", reader);
    }

    /**
     * Throws IOException on the first bad entry. Each cover must belong to a "work:" record, be a
     * string and decode within the cap into a bitmap. Each source needs a cover, a record and a
     * URL match. Each position needs a history record and a page.
     */
    static void validate(JSONObject map) throws Exception {
        JSONObject payload = map.getJSONObject("assets"), data = map.getJSONObject("records");
        JSONObject covers = payload.getJSONObject("covers"), reader = payload.getJSONObject("reader");
        for (Iterator<String> keys = covers.keys(); keys.hasNext(); ) {
            String id = keys.next();
            if (!data.has("work:" + id) || !(covers.get(id) instanceof String)) throw new IOException("Некорректная обложка");
            byte[] image = Base64.decode(covers.getString(id), Base64.NO_WRAP);
            if (image.length > MAX_COVER_BYTES) throw new IOException("Слишком большая обложка");
            Bitmap decoded = CoverLoader.decode(image);
            if (decoded == null) throw new IOException("Повреждена обложка");
            decoded.recycle();
        }
        JSONObject sources = payload.optJSONObject("coverSources");
        if (sources != null) for (Iterator<String> keys = sources.keys(); keys.hasNext(); ) {
            String id = keys.next();
            if (!covers.has(id) || !data.has("work:" + id) || !CatalogCoverPolicy.cacheMatches(CatalogCoverPolicy.url(data.getJSONObject("work:" + id)), sources.optString(id))) throw new IOException("Некорректный источник обложки");
        }
        for (Iterator<String> keys = reader.keys(); keys.hasNext(); ) {
            String id = keys.next();
            if (!data.has("history:" + id)) throw new IOException("Позиция без истории");
            JSONObject position = reader.getJSONObject(id);
            if (!position.has("page")) throw new IOException("Отсутствует номер страницы");
            for (Iterator<String> names = position.keys(); names.hasNext(); ) {
                String name = names.next(); Object value = position.get(name);
                if (!(value instanceof Number)) throw new IOException("Некорректная позиция");
                double number = ((Number) value).doubleValue();
                // NaN and infinities fail. page must be a whole number from 0 to
                // Integer.MAX_VALUE, zoom from 1 to 4, and anchor and pan from 0 to 1; any other
                // key fails. For example, page 3.5 fails the floor test and zoom 0.5 fails the
                // range.
                if (!Double.isFinite(number) || (name.equals("page") ? number < 0 || number > Integer.MAX_VALUE || number != Math.floor(number) : name.equals("zoom") ? number < 1 || number > 4 : !(name.equals("anchor") || name.equals("pan")) || number < 0 || number > 1)) throw new IOException("Некорректная позиция");
            }
        }
    }

    static void restore(Context context, JSONObject map, Set<String> protectedWorks) throws Exception {
        // A map with schema 1 is skipped entirely: no covers or positions are written.
        if (map.optInt("schema") == 1) return;
        JSONObject payload = map.getJSONObject("assets"), covers = payload.getJSONObject("covers"), reader = payload.getJSONObject("reader");
        JSONObject coverSources = payload.optJSONObject("coverSources");
        for (Iterator<String> values = covers.keys(); values.hasNext(); ) {
            String id = values.next();
            File cover = CoverLoader.saved(context, id);
            LocalState state = new LocalState(context);
            String key = "work:" + id;
            // The URL comes from the local record when one exists, otherwise from the backup's own
            // record.
            String coverUrl = CatalogCoverPolicy.url(state.contains(key) ? state.get(key) : map.getJSONObject("records").getJSONObject(key));
            String source = coverSources == null ? "" : coverSources.optString(id);
            // A source that does not match the URL is dropped, so the cover is stored with an
            // empty source.
            if (!CatalogCoverPolicy.cacheMatches(coverUrl, source)) source = "";
            Bitmap applied = CoverLoader.read(cover);
            // A readable saved cover whose stored source matches the URL is kept; otherwise the
            // backup image replaces it.
            if (applied != null) {
                applied.recycle();
                if (CatalogCoverPolicy.cacheMatches(coverUrl, CoverLoader.savedSource(context, id))) continue;
            }
            // Assumes the map passed validate, which rejects covers that do not decode.
            Bitmap bitmap = CoverLoader.decode(Base64.decode(covers.getString(id), Base64.NO_WRAP));
            try { CoverLoader.store(context, id, bitmap, source); }
            finally { bitmap.recycle(); }
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
        for (Iterator<String> values = reader.keys(); values.hasNext(); ) {
            String id = values.next();
            // Positions of works in protectedWorks are left as they are.
            if (protectedWorks.contains(id)) continue;
            JSONObject position = reader.getJSONObject(id);
            editor.putInt("page:" + id, position.getInt("page"));
            for (String name : new String[]{"anchor", "pan", "zoom"})
                if (position.has(name)) editor.putFloat(name + ":" + id, (float) position.getDouble(name));
        }
        // All positions are written in one synchronous commit; a failure throws after the covers
        // are already stored.
        if (!editor.commit()) throw new IOException("Не удалось восстановить позицию чтения");
    }

}
