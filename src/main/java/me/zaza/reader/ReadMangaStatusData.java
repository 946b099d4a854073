/*
 * Maps the site's bookmark statuses to folder rows and checks the shape of bookmark data in both
 * directions. identity and snapshot make sure requests and replies refer to the same element.
 * folders builds the list of enabled folders from the account settings, and payload turns a
 * desired folder into a status write.
 */
package me.zaza.reader;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReadMangaStatusData {
    /**
     * Parallel to NAMES: the same index pairs a status id with its default display name, so both
     * arrays must keep the same length and order.
     */
    static final String[] IDS = {
            "WATCHING",
            "REVIEWING",
            "PLANED",
            "ON_HOLD",
            "COMPLETED",
            "FAVORITE",
            "DROPPED",
            "USER_DEFINED",
            "USER_DEFINED_TWO",
            "USER_DEFINED_THREE"
    };
    static final String[] NAMES = {
            "В процессе",
            "Перечитываю",
            "В планах",
            "Отложено",
            "Прочитано",
            "Любимое",
            "Брошено",
            "Пользовательская",
            "Пользовательская 2",
            "Пользовательская 3"
    };

    private ReadMangaStatusData() {
    }

    /**
     * Only ids in IDS may be written; an empty status and RATED can be read but never written.
     */
    static boolean writable(String status) {
        return Arrays.asList(IDS).contains(status);
    }

    /**
     * The full list with default names, built without consulting any account settings.
     */
    static JSONArray folders() throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < IDS.length; i++) out.put(new JSONObject()
                .put("id", IDS[i]).put("name", NAMES[i]));
        return out;
    }

    static JSONArray folders(JSONObject data) throws Exception {
        JSONObject settings = data.optJSONObject("settings");
        if (settings == null) throw new IOException("invalid_readmanga_settings");
        JSONArray out = new JSONArray();
        for (int i = 0; i < IDS.length; i++) {
            // The last three ids are user-defined lists that the site may disable or rename.
            int custom = i - 6;
            // With custom = i - 6, indexes 7, 8 and 9 give 1, 2 and 3; e.g. i = 8 reads
            // custom2Enabled and customName2. Indexes up to 6 give custom < 1 and always appear
            // with their default names.
            if (custom < 1) {
                out.put(new JSONObject().put("id", IDS[i]).put("name", NAMES[i]));
                continue;
            }
            Object enabledValue = settings.opt("custom" + custom + "Enabled");
            // A missing or non-boolean flag fails the whole list rather than just hiding that
            // folder.
            if (!(enabledValue instanceof Boolean)) throw new IOException("invalid_readmanga_settings");
            boolean enabled = (Boolean) enabledValue;
            if (enabled) {
                Object nameValue = settings.opt("customName" + custom);
                if (!(nameValue instanceof String)) throw new IOException("invalid_readmanga_settings");
                String name = ((String) nameValue).trim();
                // The trimmed name must be 1 to 128 characters with no control characters. An
                // enabled list with a bad name throws instead of falling back to the default name.
                if (name.isEmpty() || name.length() > 128 || name.chars()
                        .anyMatch(Character::isISOControl)) throw new IOException("invalid_readmanga_settings");
                out.put(new JSONObject().put("id", IDS[i]).put("name", name)
                        .put("customLabel", true));
            }
        }
        return out;
    }

    /**
     * Linear search by id; a folder row without an id makes getString throw.
     */
    static boolean available(JSONArray folders, String folder) throws Exception {
        for (int i = 0; i < folders.length(); i++)
            if (folder.equals(folders.getJSONObject(i).getString("id"))) return true;
        return false;
    }

    /**
     * Returns a fresh object with only externalId, siteId and type, so extra syncMeta fields never
     * reach a request. A missing externalId reads as 0 through optLong and is refused like any
     * value below 1.
     */
    static JSONObject identity(String link, JSONObject meta) throws Exception {
        GroupleSources.Site site = GroupleSources.forUrl(link);
        if (site == null || !"zazaza".equals(site.id) || !site.manifest().workUrl(link)
                || meta == null || meta.optLong("externalId") < 1
                || !site.siteId.equals(meta.optString("siteId"))
                || !"MANGA".equals(meta.optString("type")))
            throw new IOException("readmanga_status_metadata_required");
        return new JSONObject().put("externalId", meta.getLong("externalId"))
                .put("siteId", site.siteId).put("type", "MANGA");
    }

    static JSONObject snapshot(JSONObject response, JSONObject expected) throws Exception {
        // No reply means no bookmark, reported as an empty status.
        if (response == null) return SiteAccountTransaction.value("", "");
        JSONObject element = response.optJSONObject("element");
        JSONObject identity = element == null ? null : element.optJSONObject("elementId");
        // A reply for another element is refused rather than read as this work's status.
        if (identity == null || identity.optLong("externalId") != expected.getLong("externalId")
                || !expected.getString("siteId").equals(identity.optString("siteId"))
                || !expected.getString("type").equals(identity.optString("type")))
            throw new IOException("foreign_readmanga_bookmark");
        String remote = response.getString("status");
        // FULL_DELETE reads as no status. RATED is accepted on read even though writable rejects
        // it.
        if ("FULL_DELETE".equals(remote)) remote = "";
        if (!remote.isEmpty() && !writable(remote) && !"RATED".equals(remote))
            throw new IOException("unknown_readmanga_status");
        return SiteAccountTransaction.value("", remote);
    }

    static JSONObject payload(JSONObject expected, JSONObject desired) throws Exception {
        // Only a folder change can be written: a non-empty position or a non-writable folder is
        // refused. Chapter fields go out as JSON null, with chapterChange false.
        if (!desired.getString("position").isEmpty() || !writable(desired.getString("folder")))
            throw new IOException("invalid_readmanga_status_write");
        return new JSONObject().put("elementId", expected)
                .put("status", desired.getString("folder"))
                .put("chapterChange", false)
                .put("num", JSONObject.NULL)
                .put("vol", JSONObject.NULL)
                .put("page", JSONObject.NULL);
    }
}
