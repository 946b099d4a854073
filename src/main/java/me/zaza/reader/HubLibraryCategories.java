/*
 * Presents a menu of built-in library categories and turns each choice into a JSON rule saved
 * through HubLibraryRuleStore. Every path ends in select, which stores the rule, clears the other
 * ad-hoc filters on LibraryUi, drops the active smart selection and resets the home scroll
 * position before running a continuation. By default that continuation reopens the library. Genre
 * and author pickers are built from cached work metadata on every call. Each picker ends with an
 * extra "unknown" entry that selects works missing that field.
 */
package me.zaza.reader;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Built-in library categories derived from local metadata. */
final class HubLibraryCategories {
    static void show(LibraryUi ui) {
        LinearLayout page = ui.screen("Категории библиотеки",
                "Категории вычисляются по локальным данным. Личные коллекции остаются отдельными.");
        ui.setBack(ui::reopenLibrary);
        ui.action(page, "По видам произведений", () -> types(ui));
        ui.action(page, "Продолжить чтение", () -> preset(ui, "continue"));
        ui.action(page, "Есть непрочитанные главы", () -> preset(ui, "unread"));
        ui.action(page, "Есть новые главы", () -> preset(ui, "news"));
        ui.action(page, "Скачано для офлайн", () -> preset(ui, "offline"));
        ui.action(page, "По жанрам", () -> groups(ui, true));
        ui.action(page, "По авторам", () -> groups(ui, false));
        ui.action(page, "Несколько условий", () -> new HubLibraryRuleUi(ui).show());
        ui.action(page, "Статус чтения и личные коллекции", ui::categoryPicker);
        ui.action(page, "Сортировка: " + ui.sortLabel(), ui::sortPicker);
        ui.action(page, "Вид библиотеки", ui::viewMode);
        ui.action(page, "Сохранённые фильтры", () -> SmartSelections.manage(ui));
        ui.label(page, "Неизвестные сведения не скрывают произведения. Метаданные обновляются для вашей библиотеки и открываемых карточек.",
                14, -6114628);
    }

    /**
     * Shorthand for the three-argument form that reopens the library afterwards.
     */
    static void preset(LibraryUi ui, String preset) {
        preset(ui, preset, ui::reopenLibrary);
    }

    static void preset(LibraryUi ui, String preset, Runnable after) {
        // JSONObject.put can throw. On failure the user gets a toast, no rule is saved and `after`
        // never runs.
        try { select(ui, new JSONObject().put("preset", preset), after); }
        catch (Exception ignored) { ui.activity.toast("Не удалось выбрать категорию"); }
    }

    static void select(LibraryUi ui, JSONObject rule) {
        select(ui, rule, ui::reopenLibrary);
    }

    static void select(LibraryUi ui, JSONObject rule, Runnable after) {
        // The rule is stored before the other filters are cleared, so the continuation sees only
        // the new rule. ui.category and ui.sort are left untouched.
        HubLibraryRuleStore.save(ui.activity, rule);
        ui.statusFilter = "Все"; ui.languageFilter = ""; ui.sourceFilter = "";
        ui.tagFilter = ""; ui.kindFilter = ""; ui.newFilter = 0;
        ui.unreadFilter = 0; ui.downloadFilter = 0;
        // Removing librarySmartActive stops a saved smart selection from narrowing the list on top
        // of the new rule.
        AppSettings.prefs(ui.activity).edit().remove("librarySmartActive").apply();
        // Clearing the anchor and top offset before persisting makes the reopened library start at
        // the top instead of an old scroll position.
        ui.homeAnchor = ""; ui.homeTop = 0; ui.persistHome();
        after.run();
    }

    static void types(LibraryUi ui) {
        String[] labels = new String[HubTaxonomy.TYPES.length];
        // English labels are used only when the effective language is exactly "en"; otherwise the
        // default labels are shown.
        boolean english = "en".equals(Localization.effectiveLanguage(ui.activity));
        for (int i = 0; i < labels.length; i++) labels[i] = HubTaxonomy.typeLabel(HubTaxonomy.TYPES[i], english);
        new android.app.AlertDialog.Builder(ui.activity).setTitle(Localization.text(ui.activity, "По видам произведений"))
                .setItems(labels, (dialog, index) -> {
                    // labels was filled in TYPES order, so the dialog index maps straight back to
                    // the type id.
                    try { select(ui, new JSONObject().put("type", HubTaxonomy.TYPES[index])); }
                    catch (Exception ignored) {}
                }).setNegativeButton(Localization.text(ui.activity, "Отмена"), null).show();
    }

    static void groups(LibraryUi ui, boolean genres) {
        // Keys are normalized ids kept in case-insensitive order. putIfAbsent keeps the label of
        // the first work seen with each id.
        Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        boolean english = "en".equals(Localization.effectiveLanguage(ui.activity));
        for (JSONObject metadata : ui.cachedWorks()) {
            JSONArray source = HubTaxonomy.strings(metadata.opt(genres ? "genres" : "authors"));
            for (int index = 0; index < source.length(); index++) {
                String raw = source.optString(index);
                // Genres are reduced to a taxonomy id with a display label, while authors use the
                // folded name as id and keep the raw name as label.
                String id = genres ? HubTaxonomy.genreId(raw) : HubTaxonomy.folded(raw);
                values.putIfAbsent(id, genres ? HubTaxonomy.genreLabel(id, raw, english) : raw);
            }
        }
        // ids and labels are parallel lists: labels[i] is shown for ids[i].
        List<String> ids = new ArrayList<>(values.keySet());
        List<String> labels = new ArrayList<>();
        for (String id : ids) labels.add(values.get(id));
        // The empty id is appended last as the sentinel for works with no genre or author.
        ids.add(""); labels.add(Localization.text(ui.activity, genres ? "Неизвестные жанры" : "Неизвестный автор"));
        LinearLayout box = new LinearLayout(ui.activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        EditText search = new EditText(ui.activity); search.setSingleLine();
        search.setHint(Localization.text(ui.activity, "Поиск категории")); box.addView(search);
        ListView view = new ListView(ui.activity); box.addView(view,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(320)));
        // visible maps each adapter position to an index in ids/labels; it is rebuilt on every
        // filter run.
        List<Integer> visible = new ArrayList<>();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ui.activity,
                android.R.layout.simple_list_item_1, new ArrayList<>());
        view.setAdapter(adapter);
        Runnable filter = () -> {
            // The needle is folded the same way as the labels, so an empty search matches
            // everything because contains("") is true.
            String needle = HubTaxonomy.folded(search.getText().toString());
            visible.clear(); adapter.clear();
            for (int index = 0; index < labels.size(); index++) {
                if (HubTaxonomy.folded(labels.get(index)).contains(needle)) {
                    visible.add(index); adapter.add(labels.get(index));
                }
            }
            adapter.notifyDataSetChanged();
        };
        // Run once so the list is filled before anything is typed.
        filter.run();
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            public void onTextChanged(CharSequence sequence, int start, int before, int count) { filter.run(); }
            public void afterTextChanged(Editable edit) {}
        });
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(ui.activity)
                .setTitle(Localization.text(ui.activity, genres ? "По жанрам" : "По авторам")).setView(box)
                .setNegativeButton(Localization.text(ui.activity, "Отмена"), null).create();
        view.setOnItemClickListener((parent, row, position, id) -> {
            try {
                // position refers to the filtered adapter. For example, if the search hides the
                // first two labels, position 0 gives visible.get(0) = 2 and resolves to
                // ids.get(2).
                String selected = ids.get(visible.get(position));
                JSONObject rule = new JSONObject();
                // Empty id produces genreMissing or authorMissing; a genre becomes a one-element
                // includeGenres array; an author becomes a plain author string.
                if (selected.isEmpty()) rule.put(genres ? "genreMissing" : "authorMissing", true);
                else if (genres) rule.put("includeGenres", new JSONArray().put(selected));
                else rule.put("author", selected);
                // The dialog is dismissed before select runs so it does not stay over the reopened
                // library.
                dialog.dismiss(); select(ui, rule);
            } catch (Exception ignored) { ui.activity.toast("Не удалось выбрать категорию"); }
        });
        // Theming is applied after show(), once the views exist in the dialog window.
        dialog.show(); HubTheme.applyTree(box);
    }
}
