/*
 * Turns remote bookmark entries into local library works and progress records, and handles paging
 * through the remote bookmark list. work filters and maps one entry, and merge overlays it onto an
 * existing local work. position and progress reconcile the remote reading position with the local
 * sync state, and nextOffset gives the next page offset or -1 when done.
 */
package me.zaza.reader;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

final class BookmarkImportPolicy {
    /**
     * Returns null for an unknown site, a non-MANGA type, a deleted element, FULL_DELETE status, a
     * URL the site doesn't accept as a work, or a blank name.
     */
    static JSONObject work(JSONObject remote) throws Exception {
        var element = remote.optJSONObject("element");
        var id = element == null ? null : element.optJSONObject("elementId");
        var site = id == null ? null : GroupleSources.bySiteId(id.optString("siteId"));
        if (site == null || !"MANGA".equals(id.optString("type")) || element.optBoolean("deleted")
                || "FULL_DELETE".equals(remote.optString("status"))) return null;
        // Relative element and picture URLs are resolved against the site base plus "/".
        var url = ZazaSource.resolve(site.base + "/", element.optString("elementUrl"));
        if (!site.manifest().workUrl(url)) return null;
        var canonical = SyncPolicy.work(url);
        var title = element.optString("name").trim();
        if (title.isEmpty()) return null;
        var value = new JSONObject().put("url", canonical).put("sourceId", site.id)
                .put("contentKind", site.kind.name()).put("title", title)
                .put("imported", true).put("siteStatus", remote.optString("status"))
                .put("syncMeta", new JSONObject().put("externalId", externalId(id)).put("siteId", site.siteId)
                        .put("type", "MANGA"));
        var cover = ZazaSource.resolve(site.base + "/", element.optString("picUrl"));
        if (UrlPolicy.image(cover)) value.put("cover", cover).put("catalogCover", cover);
        var status = remote.optString("status");
        // WATCHING and REVIEWING map to the reading category, COMPLETED to read, ON_HOLD to
        // postponed, and any other status to uncategorized.
        value.put("category", status.equals("WATCHING") || status.equals("REVIEWING") ? "Читаю"
                : status.equals("COMPLETED") ? "Прочитано" : status.equals("ON_HOLD") ? "Отложено"
                : "Без категории");
        return value;
    }

    /**
     * Accepts a number or string holding an exact positive long. For example, "42" and 42.0 give
     * 42, while "4.5", 0, "-3", "abc" or out-of-range values all throw IllegalArgumentException.
     */
    static long externalId(JSONObject id) throws Exception {
        var value = id.opt("externalId");
        if (!(value instanceof Number) && !(value instanceof String))
            throw new IllegalArgumentException("invalid_bookmark_element_id");
        try {
            var decimal = new BigDecimal(String.valueOf(value));
            long result = decimal.longValueExact();
            if (result <= 0) throw new ArithmeticException();
            return result;
        } catch (ArithmeticException | NumberFormatException e) {
            throw new IllegalArgumentException("invalid_bookmark_element_id");
        }
    }

    static JSONObject merge(JSONObject local, JSONObject imported, String account) throws Exception {
        // Copies local by a JSON string round trip, so the caller's object is left untouched.
        var value = new JSONObject(local.toString());
        for (var key : new String[] {"url", "title", "cover", "catalogCover", "syncMeta", "siteStatus",
                "imported", "sourceId", "contentKind"})
            if (imported.has(key)) value.put(key, imported.get(key));
        // An existing local category wins; the imported one fills in only when none is set.
        if (!value.has("category")) value.put("category", imported.getString("category"));
        return value.put("importAccount", account).put("libraryMember", true);
    }

    /**
     * Returns the stored resume position only when it belongs to the same work, and "" on a
     * mismatch or any exception.
     */
    static String position(JSONObject element, String work) {
        try { var stored = SyncTransaction.resume(element, work); return !stored.isEmpty()
                && SyncPolicy.work(stored).equals(work) ? stored : ""; } catch (Exception ignored) { return ""; }
    }

    /**
     * Copies current and stamps account and work. An empty position returns just that; otherwise
     * the remote position and check time are recorded and SyncPolicy decides.
     */
    static JSONObject progress(JSONObject current, String position, String account, String work) throws Exception {
        var value = new JSONObject(current.toString()).put("account", account).put("work", work);
        if (position.isEmpty()) return value;
        value.put("remote", position).put("checkedAt", System.currentTimeMillis());
        var action = SyncPolicy.decide(value, position);
        value.put("conflict", action == SyncPolicy.Action.CONFLICT);
        // On ACCEPT_REMOTE or ACKNOWLEDGE the remote position becomes the clean baseline, and
        // pending, retry, mismatch and error fields are cleared. local changes, with a revision
        // bump, only on ACCEPT_REMOTE with a different position. Other actions only set the
        // conflict flag.
        if (action == SyncPolicy.Action.ACCEPT_REMOTE || action == SyncPolicy.Action.ACKNOWLEDGE) {
            if (action == SyncPolicy.Action.ACCEPT_REMOTE
                    && !SyncPolicy.samePosition(value.optString("local"), position))
                value.put("local", position).put("revision", value.optLong("revision") + 1);
            value.put("baseline", position).put("baselineKnown", true).put("dirty", false);
            value.remove("progressIntent"); value.remove("rewindFrom");
            for (var key : new String[] {"pendingPosition", "pendingBaseline", "pendingUntil",
                    "pendingPrevious", "pendingWrites", "retryCount", "contentMismatchLocal",
                    "contentMismatchRemote"}) value.remove(key);
            value.remove("error"); value.remove("errorKind"); value.remove("retryAt");
        }
        return value;
    }

    /**
     * Example: offset 40 and a page of 20 give 60. With total 50 that returns -1, and with total
     * 100 it returns 60. An empty page before total is reached throws, because the offset would
     * never advance, and a total outside 0 to 1,000,000 is rejected.
     */
    static int nextOffset(JSONObject response, int offset) throws Exception {
        var list = response.getJSONArray("list");
        long total = response.getLong("total");
        if (total < 0 || total > 1_000_000) {
            throw new IllegalStateException("Некорректное количество закладок");
        }
        int nextOffset = offset + list.length();
        if (nextOffset >= total) return -1;
        if (list.length() == 0) {
            throw new IllegalStateException("Сервис вернул неполный список закладок");
        }
        return nextOffset;
    }
}
