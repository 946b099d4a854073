/*
 * Builds the screen that filters the local library on several conditions at once. It loads the
 * saved rule, fills spinners and single-line inputs from it, and on apply turns the chosen
 * positions and text back into a JSON rule for HubLibraryCategories.select. Each spinner's
 * positions map back to stored values through a parallel key array or list, so label order must
 * match key order. Reset passes an empty rule.
 */
package me.zaza.reader;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class HubLibraryRuleUi {
    final LibraryUi ui;
    HubLibraryRuleUi(LibraryUi ui) { this.ui = ui; }

    /**
     * Adds a label, then a spinner, to the box. The selection is clamped to the list's range, so
     * an indexOf miss of -1 falls back to position 0, the "any" entry. An empty values array also
     * gives 0.
     */
    Spinner spinner(LinearLayout box, String label, String[] values, int current) {
        ui.label(box, label, 16, -1182990);
        Spinner value = new Spinner(ui.activity);
        value.setAdapter(new ArrayAdapter<>(ui.activity, android.R.layout.simple_spinner_dropdown_item, values));
        value.setSelection(Math.max(0, Math.min(values.length - 1, current)));
        box.addView(value); return value;
    }
    /**
     * Adds a label, then a single-line text field prefilled with the current value.
     */
    EditText input(LinearLayout box, String label, String current) {
        ui.label(box, label, 16, -1182990); EditText value = new EditText(ui.activity); value.setSingleLine(); value.setText(current);
        box.addView(value); return value;
    }
    /**
     * Turns stored genre ids into a comma-separated list of display labels. For an id such as
     * "raw:x", the fallback label is "x". A null array gives an empty string.
     */
    String names(JSONArray values) {
        List<String> items = new ArrayList<>(); if (values != null) for (int index = 0; index < values.length(); index += 1) { String id = values.optString(index); items.add(HubTaxonomy.genreLabel(id, id.startsWith("raw:") ? id.substring(4) : id, false)); }
        return String.join(", ", items);
    }

    void show() {
        JSONObject state = HubLibraryRuleStore.load(ui.activity);
        LinearLayout box = ui.screen("Несколько условий", "Условия применяются вместе к локальной библиотеке.");
        ui.setBack(() -> HubLibraryCategories.show(ui));
        List<String> labels = new ArrayList<>(); labels.add(Localization.text(ui.activity, "Все виды")); int selectedType = 0;
        // Position 0 is "all types", so a matching TYPES entry selects index + 1. A stored type
        // not in TYPES leaves the selection at 0. English labels are requested only when the
        // effective language is "en".
        for (int index = 0; index < HubTaxonomy.TYPES.length; index += 1) { labels.add(HubTaxonomy.typeLabel(HubTaxonomy.TYPES[index], "en".equals(Localization.effectiveLanguage(ui.activity)))); if (HubTaxonomy.TYPES[index].equals(state.optString("type"))) selectedType = index + 1; }
        Spinner type = spinner(box, "Тип произведения", labels.toArray(new String[0]), selectedType);
        EditText include = input(box, "Включить жанры через запятую", names(state.optJSONArray("includeGenres")));
        EditText exclude = input(box, "Исключить жанры через запятую", names(state.optJSONArray("excludeGenres")));
        EditText author = input(box, "Автор", state.optString("author"));
        // The empty key sits first so that a missing publication, which optString reads as "",
        // selects position 0. An unknown value gives -1, which spinner clamps to 0.
        String[] publicationKeys = {"", "ongoing", "completed", "hiatus", "cancelled", "unknown"};
        String[] publicationLabels = {"Любой статус выпуска", "Продолжается", "Завершено", "Приостановлено", "Отменено", "Неизвестный статус"};
        int selectedPublication = Arrays.asList(publicationKeys).indexOf(state.optString("publication"));
        for (int index = 0; index < publicationLabels.length; index += 1) publicationLabels[index] = Localization.text(ui.activity, publicationLabels[index]);
        Spinner publication = spinner(box, "Статус выпуска", publicationLabels, selectedPublication);

        // LinkedHashMap keeps sources in first-seen order, and putIfAbsent keeps the title from
        // the first work of each source. Works with no sourceId are skipped.
        LinkedHashMap<String, String> sources = new LinkedHashMap<>();
        for (JSONObject work : ui.cachedWorks()) {
            String id = work.optString("sourceId");
            if (!id.isEmpty()) sources.putIfAbsent(id, SourceCatalog.title(work));
        }
        List<String> sourceIds = new ArrayList<>(); List<String> sourceLabels = new ArrayList<>();
        // The "" id at index 0 keeps sourceIds aligned with sourceLabels, so a spinner position
        // indexes both lists.
        sourceIds.add(""); sourceLabels.add(Localization.text(ui.activity, "Все источники"));
        for (Map.Entry<String, String> entry : sources.entrySet()) { sourceIds.add(entry.getKey()); sourceLabels.add(entry.getValue()); }
        Spinner source = spinner(box, "Источник", sourceLabels.toArray(new String[0]), sourceIds.indexOf(state.optString("source")));

        String[] offlineLabels = {"Любая доступность", "Скачано", "Не скачано"};
        for (int index = 0; index < offlineLabels.length; index += 1) offlineLabels[index] = Localization.text(ui.activity, offlineLabels[index]);
        // The offline state is stored as the spinner position itself: 0 for any, 1 for downloaded,
        // 2 for not downloaded. optInt defaults to 0.
        Spinner offline = spinner(box, "Доступность офлайн", offlineLabels, state.optInt("offline"));
        ui.label(box, "Каждый включённый жанр обязателен; любой исключённый жанр убирает произведение. Личная коллекция и строка поиска также сохраняют своё действие.", 14, -6114628);
        // Type position 0 stores "", and position p stores TYPES[p - 1]. Genre text is split and
        // mapped to ids, and the author is trimmed. If building the rule throws, a toast is shown
        // and no rule is selected.
        ui.primary(box, "Применить условия", () -> { try { JSONObject rule = new JSONObject().put("type", type.getSelectedItemPosition() == 0 ? "" : HubTaxonomy.TYPES[type.getSelectedItemPosition() - 1]).put("includeGenres", HubTaxonomy.genreIds(HubTaxonomy.strings(include.getText().toString()))).put("excludeGenres", HubTaxonomy.genreIds(HubTaxonomy.strings(exclude.getText().toString()))).put("author", author.getText().toString().trim()).put("publication", publicationKeys[publication.getSelectedItemPosition()]).put("source", sourceIds.get(source.getSelectedItemPosition())).put("offline", offline.getSelectedItemPosition()); HubLibraryCategories.select(ui, rule); } catch (Exception exception) { ui.activity.toast("Не удалось сохранить фильтр"); } });
        // An empty JSONObject clears every condition.
        ui.action(box, "Сбросить условия", () -> HubLibraryCategories.select(ui, new JSONObject()));
    }
}
