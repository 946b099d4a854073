/*
 * Manages saved library filter presets: built-in defaults, a match test for a book, capture of the
 * current LibraryUi filters, and applying a preset back onto the UI. Presets are JSON rows read
 * and written through HubPersonalSync. The id of the applied preset lives under ACTIVE in the app
 * settings. chips builds the chip row from pinned rows, and manage lists all rows. create and edit
 * change the list, save it and reopen the library so the chips are rebuilt.
 */
package me.zaza.reader;

import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmartSelections {
    static final String KEY = "librarySmartSelections";
    /**
     * Holds the id of the last applied selection; an empty or missing value means none is active.
     */
    static final String ACTIVE = "librarySmartActive";

    /**
     * Ids equal their preset names, and only the first two (reading-news and trip) are pinned.
     */
    static JSONArray defaults() {
        JSONArray value = new JSONArray();
        String[] preset = {"reading-news", "trip", "old", "finished"};
        String[] title = {"Читаю · новые главы", "Скачано для поездки",
                "Давно не открывал", "Завершено · дочитать"};
        for (int i = 0; i < preset.length; i++) {
            // JSONObject.put declares a checked JSONException, so each row sits in its own try.
            try {
                value.put(new JSONObject()
                        .put("id", preset[i])
                        .put("name", title[i])
                        .put("preset", preset[i])
                        .put("pinned", i < 2));
            } catch (Exception ignored) {}
        }
        return value;
    }

    static JSONArray rows(MainActivity activity) {
        return HubPersonalSync.rules(activity);
    }

    static void save(MainActivity activity, JSONArray rows) {
        HubPersonalSync.saveRules(activity, rows);
    }

    /**
     * Returns an empty object when the stored id matches no row. matches then sees no preset and
     * no filters, and accepts every book.
     */
    static JSONObject active(LibraryUi ui) {
        String id = AppSettings.prefs(ui.a).getString(ACTIVE, "");
        JSONArray rows = rows(ui.a);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && id.equals(row.optString("id"))) return row;
        }
        return new JSONObject();
    }

    /**
     * Quick filters from the saved filters act as vetoes first, and then the preset decides. For
     * example, preset trip with quick Новые rejects a downloaded book with newChapters 0 at the
     * quick check.
     */
    static boolean matches(JSONObject selection, JSONObject book, int downloaded,
                           int newChapters, int read, long progressAt, long nowMillis) {
        String preset = selection.optString("preset");
        String category = book.optString("category");
        JSONObject filters = selection.optJSONObject("filters");
        String quick = filters == null ? "" : filters.optString("quick");
        if ("Читаю".equals(quick)
                && !"Читаю".equals(category))
            return false;
        if ("Завершено".equals(quick)
                && !"Прочитано".equals(category))
            return false;
        if ("Новые".equals(quick) && newChapters <= 0) return false;
        if ("Скачано".equals(quick) && downloaded <= 0) return false;
        if ("reading-news".equals(preset))
            return "Читаю".equals(category) && newChapters > 0;
        if ("trip".equals(preset)) return downloaded > 0;
        if ("old".equals(preset)) {
            // Not opened for 30 days.
            return progressAt > 0 && nowMillis - progressAt >= 30L * 24L * 60L * 60L * 1000L;
        }
        if ("finished".equals(preset)) {
            // Uses publicationStatus, falling back to status, lowercased with Locale.ROOT so the
            // checks below ignore case.
            String publication = book.optString("publicationStatus",
                    book.optString("status")).toLowerCase(Locale.ROOT);
            boolean completed = book.optBoolean("completed")
                    || "Прочитано".equals(category)
                    || "COMPLETED".equals(book.optString("siteStatus"))
                    || publication.contains("заверш") || publication.equals("completed");
            // A completed book still needs read > 0 to appear.
            return read > 0 && completed;
        }
        // An empty or unknown preset adds no further condition.
        return true;
    }

    /**
     * The keys written here are the same keys select reads back, so a saved snapshot restores
     * these fields. A JSON failure partway through leaves an object filled only up to that point.
     */
    static JSONObject snapshot(LibraryUi ui) {
        JSONObject value = new JSONObject();
        try {
            value.put("compound", HubLibraryRuleStore.load(ui.a))
                    .put("query", ui.libraryQuery)
                    .put("category", ui.category)
                    .put("status", ui.statusFilter)
                    .put("kind", ui.kindFilter)
                    .put("tag", ui.tagFilter)
                    .put("language", ui.languageFilter)
                    .put("source", ui.sourceFilter)
                    .put("download", ui.downloadFilter)
                    .put("unread", ui.unreadFilter)
                    .put("news", ui.newFilter)
                    .put("sort", ui.sort);
        } catch (Exception ignored) {}
        return value;
    }

    /**
     * A missing filters object resets everything. Category and status fall back to Все, text
     * filters become empty, and the int filters and sort become 0. The compound rule is saved as
     * an empty object.
     */
    static void select(LibraryUi ui, JSONObject selection) {
        JSONObject f = selection.optJSONObject("filters");
        if (f == null) f = new JSONObject();
        HubLibraryRuleStore.save(ui.a, f.optJSONObject("compound") == null
                ? new JSONObject() : f.optJSONObject("compound"));
        ui.libraryQuery = f.optString("query");
        ui.category = f.optString("category", "Все");
        ui.statusFilter = f.optString("status", "Все");
        ui.kindFilter = f.optString("kind");
        ui.tagFilter = f.optString("tag");
        ui.languageFilter = f.optString("language");
        ui.sourceFilter = f.optString("source");
        ui.downloadFilter = f.optInt("download");
        ui.unreadFilter = f.optInt("unread");
        ui.newFilter = f.optInt("news");
        ui.sort = f.optInt("sort");
        AppSettings.prefs(ui.a).edit()
                .putString(ACTIVE, selection.optString("id")).apply();
        // Clearing the home anchor and top before persistHome means the position stored for the
        // previous filters is not kept.
        ui.homeAnchor = "";
        ui.homeTop = 0;
        ui.persistHome();
        ui.reopenLibrary();
    }

    static void chips(LibraryUi ui, LinearLayout controls) {
        HorizontalScrollView scroll = new HorizontalScrollView(ui.a);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(ui.a);
        scroll.addView(row);
        rows(ui.a);
        appendPinned(ui, row);
        row.addView(ui.chip("Категории", () -> HubLibraryCategories.show(ui)));
        row.addView(ui.chip("Подборки", () -> manage(ui)));
        controls.addView(scroll);
    }

    /**
     * Each chip's lambda captures its own row object. The active id is reread from settings for
     * each chip to choose its background.
     */
    static void appendPinned(LibraryUi ui, LinearLayout row) {
        JSONArray rows = rows(ui.a);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject selection = rows.optJSONObject(i);
            if (selection == null || !selection.optBoolean("pinned")) continue;
            Button chip = ui.chip(selection.optString("name"),
                    () -> select(ui, selection));
            // The active selection gets a highlighted background.
            HubTheme.touchBackground(chip,
                    selection.optString("id").equals(AppSettings.prefs(ui.a)
                            .getString(ACTIVE, ""))
                        ? -14401990
                        : -15722724, 12);
            // -2 is LayoutParams.WRAP_CONTENT, used for both width and height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(0, ui.dp(8), ui.dp(8), ui.dp(4));
            row.addView(chip, params);
        }
    }

    /**
     * labels and actions are parallel lists. Entry 0 clears the filters to all works, entry 1
     * saves the current filter, and each later entry opens edit for its row index.
     */
    static void manage(LibraryUi ui) {
        JSONArray rows = rows(ui.a);
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(Localization.text(ui.a, "Все произведения"));
        actions.add(() -> select(ui, new JSONObject()));
        labels.add(Localization.text(ui.a, "Сохранить текущий фильтр"));
        actions.add(() -> create(ui));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            labels.add((row.optBoolean("pinned") ? "★ " : "") + row.optString("name"));
            int index = i;
            // The same rows array is passed to edit, which changes it in place before saving.
            actions.add(() -> edit(ui, rows, index));
        }
        HubSheet.choices(ui.a,
                Localization.text(ui.a, "Подборки"),
                labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    static void create(LibraryUi ui) {
        // The 32-row cap is checked when the dialog opens, not when the name is confirmed.
        if (rows(ui.a).length() >= 32) {
            ui.a.toast("Можно сохранить до 32 подборок");
            return;
        }
        // Filters are captured when the dialog opens, so the saved selection reflects the screen
        // at that moment.
        JSONObject current = snapshot(ui);
        EditText input = new EditText(ui.a);
        input.setSingleLine();
        input.setHint("Название подборки");
        new android.app.AlertDialog.Builder(ui.a)
                .setTitle("Сохранить фильтр")
                .setView(input).setPositiveButton("Сохранить", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    try {
                        JSONObject selection = new JSONObject()
                                .put("id", UUID.randomUUID().toString())
                                .put("name", name.substring(0, Math.min(80, name.length())))
                                .put("pinned", true).put("filters", current);
                        // Rows are reread at confirm time. The new row is appended and saved, then
                        // applied at once as the active selection.
                        JSONArray rows = rows(ui.a);
                        rows.put(selection);
                        save(ui.a, rows);
                        select(ui, selection);
                    } catch (Exception ignored) {}
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Item positions map to actions: 0 applies the selection, 1 toggles pinned, and 2 deletes it.
     */
    static void edit(LibraryUi ui, JSONArray rows, int index) {
        JSONObject selection = rows.optJSONObject(index);
        if (selection == null) return;
        new android.app.AlertDialog.Builder(ui.a)
                .setTitle(selection.optString("name"))
                .setItems(new String[]{"Открыть",
                        selection.optBoolean("pinned") ? "Открепить" : "Закрепить",
                        "Удалить подборку"}, (dialog, which) -> {
                    try {
                        if (which == 0) select(ui, selection);
                        else if (which == 1) {
                            selection.put("pinned", !selection.optBoolean("pinned"));
                            save(ui.a, rows);
                            ui.reopenLibrary();
                        } else {
                            // Deleting the active selection also clears ACTIVE, so active() no
                            // longer returns the removed row.
                            rows.remove(index);
                            if (selection.optString("id").equals(AppSettings.prefs(ui.a)
                                    .getString(ACTIVE, "")))
                                AppSettings.prefs(ui.a).edit().remove(ACTIVE).apply();
                            save(ui.a, rows);
                            ui.reopenLibrary();
                        }
                    } catch (Exception ignored) {}
                }).setNegativeButton("Отмена", null).show();
    }
}
