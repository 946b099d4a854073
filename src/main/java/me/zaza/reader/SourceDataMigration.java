/*
 * Identifies records tied to sources other than "zazaza" and runs the library upgrade step, which
 * enforces single-source mode and then records a completion flag. retired checks sourceId, then a
 * fixed set of URL-like fields, then recurses into a nested "chapter" object.
 */
package me.zaza.reader;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

final class SourceDataMigration {
    /**
     * A null value, or one whose fields all resolve to no site or to "zazaza", is not retired.
     */
    static boolean retired(JSONObject value) {
        if (value == null) return false;
        GroupleSources.Site idSite = GroupleSources.byId(value.optString("sourceId"));
        if (idSite != null && !"zazaza".equals(idSite.id)) return true;
        for (String key : new String[]{"url", "work", "workId", "position", "local", "remote"}) {
            GroupleSources.Site site = GroupleSources.forUrl(value.optString(key));
            if (site != null && !"zazaza".equals(site.id)) return true;
        }
        JSONObject chapter = value.optJSONObject("chapter");
        return chapter != null && retired(chapter);
    }

    static void filterBackup(JSONObject backup) {}

    static void removeBackupRecords(JSONObject backup) {}

    static void onUpgrade(Context c) throws IOException {
        purge(c);
        // commit() is used rather than apply() so a failed write surfaces as an IOException and
        // the upgrade is not reported as complete.
        if (!AppSettings.prefs(c).edit().putBoolean("sourceDataPreservedV2", true).commit())
            throw new IOException("Не удалось завершить обновление библиотеки");
    }

    static void purge(Context c) throws IOException {
        SourceConnections.enforceSingleSourceMode(c);
    }
    private SourceDataMigration() {}
}
