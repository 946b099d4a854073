/*
 * Joins the image, text and mixed stores into one offline library. Listings are concatenated and
 * sorted newest first by savedAt, the revision combines the three store revisions, and lookups,
 * folders and deletion are routed by the item's content kind. Only the application context is
 * kept. Every successful delete also notifies the download queue and requests a chapter-alert
 * refresh.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Единый офлайн-индекс всех форматов. Фасад не понимает устройство
 * конкретных хранилищ и лишь объединяет их summary-слои.
 */
final class ContentStore {
    final Context context;
    final ChapterStore images;
    final TextContentStore text;
    final MixedContentStore mixed;

    ContentStore(Context context) {
        this.context = context.getApplicationContext();
        images = new ChapterStore(this.context);
        text = new TextContentStore(this.context);
        mixed = new MixedContentStore(this.context);
    }

    List<JSONObject> list() {
        List<JSONObject> result = new ArrayList<>();
        result.addAll(images.list());
        result.addAll(text.list());
        result.addAll(mixed.list());
        // Sorted by descending savedAt; items without it read as 0 and sort last.
        result.sort(Comparator.comparingLong((JSONObject item) ->
                item.optLong("savedAt")).reversed());
        return result;
    }

    long summaryRevision() {
        // Rotating the text and mixed revisions by 21 and 42 bits places each store's value at
        // different bit positions, so equal values from two stores do not cancel under XOR, and a
        // change in any single store changes the result.
        return images.summaryRevision()
                ^ Long.rotateLeft(text.summaryRevision(), 21)
                ^ Long.rotateLeft(mixed.summaryRevision(), 42);
    }

    void forEachSummary(Consumer<JSONObject> visitor) {
        if (visitor == null) return;
        images.forEachSummary(visitor);
        text.forEachSummary(visitor);
        mixed.forEachSummary(visitor);
    }

    List<JSONObject> summaries() {
        List<JSONObject> result = new ArrayList<>();
        // Same ordering as list, but built from the stores' summary layer.
        forEachSummary(result::add);
        result.sort(Comparator.comparingLong((JSONObject item) ->
                item.optLong("savedAt")).reversed());
        return result;
    }

    JSONObject find(String id) {
        // Text is searched first, then mixed, then images; if an id exists in more than one store,
        // the first match wins.
        JSONObject found = text.find(id);
        if (found != null) return found;
        found = mixed.find(id);
        if (found != null) return found;
        return images.find(id);
    }

    JSONObject saveText(JSONObject item) {
        return text.save(item);
    }

    JSONObject saveMixed(JSONObject item, Map<Integer, File> imageFiles) {
        return mixed.save(item, imageFiles);
    }

    File imageFolder(JSONObject item) {
        // Gives null for a null item or any kind other than IMAGE; mixedFolder follows the same
        // rule for MIXED.
        return item != null && ContentDescriptor.from(item).kind == ContentKind.IMAGE
                ? images.folder(item.optString("id")) : null;
    }

    File mixedFolder(JSONObject item) {
        return item != null && ContentDescriptor.from(item).kind == ContentKind.MIXED
                ? mixed.folder(item.optString("id")) : null;
    }

    boolean delete(JSONObject item) {
        if (item == null) return false;
        ContentKind kind = ContentDescriptor.from(item).kind;
        String id = item.optString("id");
        if (kind == ContentKind.TEXT) {
            boolean deleted = text.delete(id);
            if (deleted) {
                DownloadQueue.deletedContent(context, item);
                HubChapterAlerts.request(context);
            }
            return deleted;
        }
        if (kind == ContentKind.MIXED) {
            boolean deleted = mixed.delete(id);
            if (deleted) {
                DownloadQueue.deletedContent(context, item);
                HubChapterAlerts.request(context);
            }
            return deleted;
        }
        if (kind == ContentKind.IMAGE) {
            // Success is judged by the folder being gone afterwards, not by the delete call.
            images.delete(id);
            boolean deleted = !images.folder(id).exists();
            if (deleted) {
                DownloadQueue.deletedContent(context, item);
                HubChapterAlerts.request(context);
            }
            return deleted;
        }
        // Any other kind has no store here, so nothing is deleted.
        return false;
    }
}
