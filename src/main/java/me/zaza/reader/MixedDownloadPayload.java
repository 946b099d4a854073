/*
 * What a MIXED_SOURCE worker fetched: the content JSON with its blocks, and the downloaded image
 * files keyed by the index of their block. The files are temporary: the store copies them, and
 * close deletes them.
 */
package me.zaza.reader;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** Content plus staged image files of one mixed chapter. */
final class MixedDownloadPayload implements AutoCloseable {
    final JSONObject content;
    final Map<Integer, File> imageBlocks;

    MixedDownloadPayload(JSONObject content, Map<Integer, File> imageBlocks) {
        this.content = content;
        this.imageBlocks = imageBlocks == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(imageBlocks));
    }

    /** Deletes the staged image files. */
    @Override public void close() {
        for (File file : imageBlocks.values()) if (file != null) file.delete();
    }
}
