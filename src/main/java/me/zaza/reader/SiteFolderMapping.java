/*
 * Validates and applies one site-folder-to-category change on a fresh copy of the site metadata.
 * It checks the folder id format, that the stored folder list exists, holds at most 256 folders
 * with unique well-formed string ids and includes the target, and that the category is well
 * formed. The input object is never modified, and each failure is an IOException with a short
 * code.
 */
package me.zaza.reader;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SiteFolderMapping {
    private SiteFolderMapping() {
    }

    static JSONObject change(JSONObject metadata, String folderId,
            String category) throws Exception {
        // Ids must be 1 to 128 letters, digits, underscores or hyphens; "a-1" passes, while "" or
        // "a b" fail.
        if (metadata == null
                || folderId == null
                || !folderId.matches("[a-zA-Z0-9_-]{1,128}")) {
            throw new IOException("invalid_site_folder");
        }
        JSONArray folders = metadata.optJSONArray("folders");
        if (folders == null || folders.length() > 256) {
            throw new IOException("site_folder_changed");
        }
        Set<String> known = new HashSet<>();
        for (int index = 0; index < folders.length(); index++) {
            JSONObject folder = folders.optJSONObject(index);
            Object id = folder == null ? null : folder.opt("id");
            // A non-string id, a malformed id or a repeated id (Set.add returns false) rejects the
            // whole metadata.
            if (!(id instanceof String) || !((String) id).matches("[a-zA-Z0-9_-]{1,128}")
                    || !known.add((String) id)) {
                throw new IOException("invalid_site_folder");
            }
        }
        if (!known.contains(folderId)) throw new IOException("site_folder_changed");
        // A null category means unlink; a non-null one must be 1 to 256 characters with no control
        // characters.
        if (category != null && (category.isEmpty() || category.length() > 256
                || category.chars().anyMatch(Character::isISOControl))) {
            throw new IOException("invalid_site_category");
        }
        // Parsing the serialized metadata builds a new object, so the edits below do not touch the
        // caller's copy.
        JSONObject updated = new JSONObject(metadata.toString());
        JSONObject mappings = updated.optJSONObject("folderMappings");
        if (mappings == null) {
            // An explicit JSON null counts as absent, but a non-object value such as a string is
            // rejected rather than overwritten.
            if (updated.has("folderMappings") && !updated.isNull("folderMappings")) {
                throw new IOException("invalid_site_folder");
            }
            mappings = new JSONObject();
        }
        if (category == null) {
            mappings.remove(folderId);
        } else {
            // A category maps to at most one site folder.
            Iterator<String> keys = mappings.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals(folderId) && category.equals(mappings.optString(key))) {
                    // Example: with {f1: "Reading"}, assigning "Reading" to f2 removes f1 and
                    // leaves {f2: "Reading"}.
                    keys.remove();
                }
            }
            mappings.put(folderId, category);
        }
        updated.put("folderMappings", mappings);
        return updated;
    }
}
