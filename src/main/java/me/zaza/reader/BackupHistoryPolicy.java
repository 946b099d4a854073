/*
 * Decides whether a backed-up history record may be restored by tying its 64-character lowercase
 * hex key to the record's URL, its work and any content identifiers it carries.
 */
package me.zaza.reader;

import org.json.JSONObject;

final class BackupHistoryPolicy {
    private BackupHistoryPolicy() {
    }

    /**
     * The key must be a hash of the URL alone. For a chapter on a text site with TEXT fields, it
     * may instead be a hash of "siteId|url" that also equals contentId. Any id or contentId
     * present must match the key, and a RuntimeException yields false.
     */
    static boolean valid(String key, JSONObject record) {
        if (key == null || !key.startsWith("history:") || record == null) return false;
        String contentKey = key.substring(8);
        String url = record.optString("url");
        if (!contentKey.matches("[0-9a-f]{64}") || !UrlPolicy.site(url)) return false;
        try {
            if (!record.optString("work").equals(SyncPolicy.work(url))) return false;
            for (String field : new String[]{"id", "contentId"}) {
                if (record.has(field) && !contentKey.equals(record.optString(field))) {
                    return false;
                }
            }
            if (contentKey.equals(TextContentRecord.hash(url))) return true;
            GroupleSources.Site site = GroupleSources.forUrl(url);
            return site != null && site.kind == ContentKind.TEXT
                    && site.manifest().chapterUrl(url)
                    && "TEXT".equals(record.optString("contentKind"))
                    && "TEXT_OFFSET".equals(record.optString("positionUnit"))
                    && contentKey.equals(record.optString("contentId"))
                    && contentKey.equals(TextContentRecord.hash(site.id + "|" + url));
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
