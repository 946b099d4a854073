/*
 * Tracks which content sources the user has switched on, as preference flags under
 * "source.connected.<id>" (default true), each with a ".revision" counter bumped on every change.
 * A source is enabled only when its package is available and its flag is set; urlEnabled and
 * syncRow first resolve a URL to a source manifest. Turning a source off, a package change, or
 * single-source enforcement pauses active queue jobs of disabled sources and notifies
 * DownloadService. Revision read-and-increment writes happen under LocalState.LOCK so two updates
 * cannot both write the same next value.
 */
package me.zaza.reader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class SourceConnections {
    private static final String PREFIX = "source.connected.";
    static boolean selected(Context c, String id) {
        return AppSettings.prefs(c).getBoolean(PREFIX + id, true);
    }
    static boolean enabled(Context c, String id) {
        return SourcePackageManager.available(id) && selected(c, id);
    }
    /**
     * Always false in this code.
     */
    static boolean singleSourceMode(Context c) {
        return false;
    }
    /**
     * Leaves only "zazaza" selected, and only if it already was. Every other site is deselected,
     * with its revision bumped only when its flag actually flips.
     */
    static void enforceSingleSourceMode(Context c) {
        Set<String> paused = new LinkedHashSet<>();
        synchronized (LocalState.LOCK) {
            SharedPreferences p = AppSettings.prefs(c); SharedPreferences.Editor e = p.edit();
            for (GroupleSources.Site site : GroupleSources.all()) {
                boolean keep = "zazaza".equals(site.id) && p.getBoolean(PREFIX + site.id, true);
                // All sites are collected for pausing when no source package is available at all,
                // not just the deselected ones.
                if (!keep || !SourcePackageManager.available()) paused.add(site.id);
                boolean selected = p.getBoolean(PREFIX + site.id, true);
                if (selected != keep)
                    e.putBoolean(PREFIX + site.id, keep).putLong(PREFIX + site.id + ".revision",
                            revision(c, site.id) + 1);
            }
            e.apply();
        }
        for (Map.Entry<String, JSONObject> entry : new LocalState(c)
                .entries("queue:", "autoqueue:").entrySet()) {
            JSONObject job = entry.getValue();
            if (!DownloadQueue.active(job.optString("state"))) continue;
            GroupleSources.Site site = GroupleSources.forUrl(job.optString("url"));
            // A stored sourceId on the job wins; otherwise API URLs give their own id, known sites
            // give the site id, and anything else becomes "unresolved".
            String id = job.optString("sourceId", ApiSourceUrls.site(job.optString("url"))
                    ? ApiSourceUrls.id(job.optString("url")) : site == null ? "unresolved" : site.id);
            if (id.isEmpty()) id = "unresolved";
            if (!enabled(c, id)) paused.add(id);
        }
        pauseQueues(c, paused);
    }
    static boolean urlEnabled(Context c, String url) {
        SourceManifest m = SourceAdapters.forUrl(url);
        return m != null && enabled(c, m.id);
    }
    static List<JSONObject> syncRows(Context c, List<JSONObject> rows) {
        List<JSONObject> sync = new ArrayList<>();
        for (JSONObject row : rows) if (syncRow(c, row)) sync.add(row);
        return sync;
    }
    static boolean syncRow(Context c, JSONObject row) {
        String url = row.optString("work");
        SourceManifest m = SourceAdapters.forUrl(url);
        SourceAccounts.Adapter a = m == null ? null : SourceAccounts.get(m.id);
        // A row is kept only when its "work" URL resolves to a manifest with an account adapter
        // that is not a private API and the source is enabled.
        return a != null && !a.privateApi() && urlEnabled(c, url);
    }
    static long revision(Context c, String id) {
        return AppSettings.prefs(c).getLong(PREFIX + id + ".revision", 0);
    }
    /**
     * The revision is bumped even though the flag is unchanged, so anything comparing revisions
     * notices package installs and removals.
     */
    static void packageChanged(Context c, String id) {
        SourceWorkMatcher.packageChanged(c);
        synchronized (LocalState.LOCK) {
            AppSettings.prefs(c).edit().putLong(PREFIX + id + ".revision",
                    revision(c, id) + 1).apply();
        }
        if (!enabled(c, id)) {
            HubCatalogContributions.pauseSource(c, id);
            pauseQueues(c, java.util.Collections.singleton(id));
        }
    }
    static void require(Context c, String id) throws IOException {
        if (!enabled(c, id)) throw new IOException(Localization.text(c,
                "Источник отключён. Сохранённые главы можно читать офлайн."));
    }
    static void set(Context c, String id, boolean value) {
        if (SourceCatalog.get(id) == null) throw new IllegalArgumentException("Unknown source");
        // Enabling a source whose package is unavailable stores false, so the flag never claims a
        // source that cannot run.
        boolean effective = value && SourcePackageManager.available(id);
        synchronized (LocalState.LOCK) {
            AppSettings.prefs(c).edit().putBoolean(PREFIX + id, effective)
                    .putLong(PREFIX + id + ".revision", revision(c, id) + 1).apply();
        }
        // Only turning "zazaza" on retries bookmark import.
        if (effective && "zazaza".equals(id))
            BookmarkImport.retry(c);
        if (!effective) {
            HubCatalogContributions.pauseSource(c, id);
            pauseQueues(c, java.util.Collections.singleton(id));
        }
    }
    /**
     * Marks matching active jobs paused with an error text and sourcePaused=true, which tells them
     * apart from jobs paused for other reasons. An empty id set returns at once, and the service
     * is started only when at least one job changed.
     */
    private static void pauseQueues(Context c, Set<String> ids) {
        if (ids.isEmpty()) return;
        LocalState state = new LocalState(c); boolean changed = false;
        synchronized (LocalState.LOCK) {
            for (Map.Entry<String, JSONObject> entry : state.entries("queue:", "autoqueue:")
                    .entrySet()) {
                JSONObject job = entry.getValue();
                if (!DownloadQueue.active(job.optString("state"))) continue;
                GroupleSources.Site site = GroupleSources.forUrl(job.optString("url"));
                String id = job.optString("sourceId", ApiSourceUrls.site(job.optString("url"))
                        ? ApiSourceUrls.id(job.optString("url")) : site == null ? "unresolved" : site.id);
                // A job carrying an explicitly empty sourceId is treated as "unresolved", so it
                // matches that entry in the id set.
                if (id.isEmpty()) id = "unresolved";
                if (!ids.contains(id) || !DownloadQueue.active(job.optString("state"))) continue;
                try {
                    job.put("state", "paused")
                            .put("error", "Источник отключён")
                            .put("sourcePaused", true);
                    state.put(entry.getKey(), job); changed = true;
                } catch (Exception ignored) {}
            }
        }
        // A failure to start the service is ignored; the paused states are already saved.
        if (changed) try { c.startService(new Intent(c, DownloadService.class)
                .setAction("queue-changed")); } catch (Exception ignored) {}
    }
    private SourceConnections() {}
}
