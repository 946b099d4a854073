/*
 * Keeps a bounded reserve of upcoming image chapters downloaded ahead of the reader. When a
 * chapter is opened, opened hands the work to one background thread, where prepare picks the
 * following chapters through next, skips any already stored or queued, and writes queue records
 * flagged reserve into LocalState while an estimated byte budget lasts. used totals the disk taken
 * by other reserve chapters, both finished and still queued, and remaining turns the configured
 * limit and free device space into an allowance for one download, or throws a Pause. All settings
 * live in shared preferences keys that settings writes.
 */
package me.zaza.reader;

import android.content.Context;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineReserve {
    /**
     * A single worker thread runs prepare calls one after another, so two chapter openings never
     * queue downloads at the same time.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    static boolean enabled(Context context) {
        return AppSettings.prefs(context).getBoolean("offlineReserve", false);
    }

    static int count(Context context) {
        // Any stored value other than 3 falls back to 2; for example, 5 gives 2.
        return AppSettings.prefs(context).getInt("reserveChapters", 2) == 3 ? 3 : 2;
    }

    static long limit(Context context) {
        // The limit is clamped to 128–4096 MB; for example, 100 becomes 128, and 512 gives
        // 536870912 bytes. The long literals keep 4096 MB from overflowing int.
        int megabytes = Math.max(128, Math.min(4096, AppSettings.prefs(context).getInt("reserveLimitMb", 512)));
        return megabytes * 1024L * 1024L;
    }

    /**
     * countedDirectories is shared by both loops, so a chapter that is both stored and still
     * queued is counted only once. The reserve entry whose canonical URL equals current is left
     * out.
     */
    static long used(Context activity, String current) {
        ChapterStore store = new ChapterStore(activity);
        Set<String> countedDirectories = new HashSet<>();
        long total = 0;
        for (JSONObject item : store.list()) {
            if (!item.optBoolean("reserve") || current.equals(DownloadQueue.canonical(item.optString("url")))) {
                continue;
            }
            String directory = item.optString("id");
            if (!countedDirectories.add(directory)) {
                continue;
            }
            total += StorageInspector.size(store.folder(directory));
            // Chapters whose storage is marked external also add their recorded byte count, with
            // negative values counted as zero.
            if (item.optJSONObject("storage") != null && item.optJSONObject("storage").optBoolean("external")) {
                total += Math.max(0, item.optLong("bytes"));
            }
        }

        // A queued reserve item maps to a directory through ChapterStore.id of its canonical URL.
        // Its finished folder, its ".part" file and any external bytes from a completed record are
        // added.
        for (JSONObject item : new LocalState(activity).all("queue:")) {
            if (!item.optBoolean("reserve") || current.equals(DownloadQueue.canonical(item.optString("url")))) {
                continue;
            }

            try {
                String normalized = DownloadQueue.canonical(item.optString("url"));
                String directory = ChapterStore.id(normalized);
                if (!countedDirectories.add(directory)) {
                    continue;
                }
                total += StorageInspector.size(store.folder(directory));
                total += StorageInspector.size(new File(activity.getFilesDir(), "chapters/" + directory + ".part"));
                JSONObject completed = store.find(directory);
                if (completed != null && completed.optJSONObject("storage") != null && completed.optJSONObject("storage").optBoolean("external")) {
                    total += Math.max(0, completed.optLong("bytes"));
                }
            } catch (Exception ignored) {
            }
        }
        return total;
    }

    static long remaining(Context activity, JSONObject item) throws ReserveBudget.Pause {
        // Downloads without the reserve flag are never limited here.
        if (!item.optBoolean("reserve")) return Long.MAX_VALUE;
        if (!enabled(activity)) throw new ReserveBudget.Pause("Офлайн-запас выключен");
        // The item's own usage is left out so a resumed download is not charged against itself,
        // and 64 KB is held back.
        long byLimit = limit(activity) - used(activity, DownloadQueue.canonical(item.optString("url"))) - 64 * 1024;
        // Half of the free device space, keeping a 20 MB margin
        long byDevice = activity.getFilesDir().getUsableSpace() / 2 - 20 * 1024 * 1024;
        // Example: a 512 MB limit with 400 MB used gives about 112 MB minus 64 KB; with 10 GB
        // free, byDevice is about 5 GB, so usable is about 112 MB. A negative byDevice clamps to 0
        // and leads to a Pause.
        long usable = Math.min(byLimit, Math.max(0, byDevice));
        if (usable < 1024 * 1024) throw new ReserveBudget.Pause("Офлайн-запас: достигнут лимит памяти. Измените лимит в настройках загрузок.");
        return usable;
    }

    /**
     * Only chapters that ReadOrder.compare places strictly after current are kept; a null result
     * means no order and excludes the chapter. Chapters with the same ReadOrder.key collapse into
     * one entry. The first one seen is kept unless a later one has the same raw query as current,
     * which then replaces it.
     */
    static List<JSONObject> next(JSONArray chapters, String current, int limit) {
        Map<String, JSONObject> selected = new HashMap<>();
        String currentQuery = "";
        try {
            currentQuery = URI.create(current).getRawQuery();
        } catch (Exception ignored) {
        }
        for (int index = 0; index < chapters.length(); index++) {
            JSONObject candidate = chapters.optJSONObject(index);
            if (candidate == null) continue;
            String candidateUrl = candidate.optString("url");
            Integer order = ReadOrder.compare(candidateUrl, current);
            if (order == null || order <= 0) continue;
            String chapterKey = ReadOrder.key(candidateUrl);
            JSONObject existing = selected.get(chapterKey);
            boolean sameQuery = false;
            try {
                sameQuery = Objects.equals(currentQuery, URI.create(candidateUrl).getRawQuery());
            } catch (Exception ignored) {
            }
            if (existing == null || sameQuery) selected.put(chapterKey, candidate);
        }
        List<JSONObject> values = new ArrayList<>(selected.values());
        values.sort((left, right) -> {
            Integer comparison = ReadOrder.compare(left.optString("url"), right.optString("url"));
            return comparison == null ? 0 : comparison;
        });
        // Copying the subList returns a list that does not depend on values.
        return new ArrayList<>(values.subList(0, Math.min(limit, values.size())));
    }

    static void opened(MainActivity activity, JSONObject chapter) {
        if (!enabled(activity) || ArchiveImport.isLocal(chapter) || ContentDescriptor.from(chapter).kind != ContentKind.IMAGE) {
            return;
        }
        // The application context is captured so the queued task holds no reference to the
        // activity.
        Context context = activity.getApplicationContext();
        String current = chapter.optString("url");
        EXEC.execute(() -> prepare(context, current));
    }

    static void prepare(Context context, String current) {
        // The checks are repeated on the worker thread because settings can change before the task
        // runs.
        if (!enabled(context) || ChapterUpdates.prefs(context).getBoolean("paused", false)) {
            return;
        }

        try {
            String workUrl = SyncPolicy.work(current);
            if (!SourceConnections.urlEnabled(context, workUrl)) {
                return;
            }
            LocalState state = new LocalState(context);
            JSONObject work = state.get("work:" + workUrl);
            JSONArray chapters = work.optJSONArray("chapters");
            if (chapters == null) {
                return;
            }

            JSONObject currentChapter = new ChapterStore(context).findUrl(current);
            // Each candidate is assumed to be the size of the current chapter, at least 1 MB, or
            // 32 MB when that size is unknown.
            long currentSize = currentChapter == null ? 32L * 1024 * 1024 : Math.max(1024L * 1024L, currentChapter.optLong("bytes", 32L * 1024 * 1024));
            // Unlike remaining, this counts all reserve usage and does not hold back the extra 64
            // KB.
            long remaining = Math.min(limit(context) - used(context, ""), context.getFilesDir().getUsableSpace() / 2 - 20 * 1024 * 1024);
            boolean queued = false;
            for (JSONObject candidate : next(chapters, current, count(context))) {
                String candidateUrl = DownloadQueue.canonical(candidate.optString("url"));
                // Chapters already stored or queued are skipped without using budget.
                if (new ChapterStore(context).findUrl(candidateUrl) != null || DownloadQueue.row(context, candidateUrl).has("url")) {
                    continue;
                }

                // Queuing stops at the first chapter that no longer fits. With 70 MB left and 32
                // MB estimates, two chapters are queued, then 6 MB < 32 MB stops the loop.
                if (remaining < currentSize) {
                    break;
                }
                JSONObject queueItem = DownloadQueue.autoRecord(candidate, System.currentTimeMillis());
                // A null record or a chapter that cannot be downloaded now is skipped, and no
                // budget is spent on it.
                if (queueItem == null || !ContentDownloadSpec.fromItem(candidate).downloadableNow()) {
                    continue;
                }
                // The reserve flag is what used and remaining look for when they find reserve
                // entries.
                queueItem.put("reserve", true).put("work", workUrl).put("created", System.currentTimeMillis());
                state.put("queue:" + candidateUrl, queueItem);
                remaining -= currentSize;
                queued = true;
            }
            // Visible downloads are resumed only when at least one record was added.
            if (queued) {
                DownloadQueue.resumeVisible(context);
            }
        } catch (Exception ignored) {
        }
    }

    static void settings(SettingsUi ui, LinearLayout section) {
        ui.toggle(section, "Офлайн-запас", "При чтении заранее скачать следующие 2–3 главы. Учитываются лимит памяти, свободное место и выбранная сеть.", "offlineReserve", false);
        ui.ui.action(section, Localization.text(ui.a, "Запас: ") + count(ui.a) + " " + Localization.text(ui.a, "главы"), () -> new android.app.AlertDialog.Builder(ui.a).setTitle("Следующие главы").setItems(new String[]{"2 главы", "3 главы"}, (dialog, value) -> {
            // Dialog index 0 or 1 is stored as 2 or 3, the only values count accepts.
            ui.prefs.edit().putInt("reserveChapters", value + 2).apply();
            ui.downloads();
        }).show());
        ui.ui.action(section, Localization.text(ui.a, "Лимит запаса: ") + limit(ui.a) / 1024 / 1024 + " " + Localization.text(ui.a, "МБ"), () -> new android.app.AlertDialog.Builder(ui.a).setTitle("Память для офлайн-запаса").setItems(new String[]{"128 МБ", "256 МБ", "512 МБ", "1024 МБ", "2048 МБ"}, (dialog, value) -> {
            // The dialog index selects the MB value, so only the five listed sizes can be written
            // from here.
            ui.prefs.edit().putInt("reserveLimitMb", new int[]{128, 256, 512, 1024, 2048}[value]).apply();
            ui.downloads();
        }).show());
    }
}
