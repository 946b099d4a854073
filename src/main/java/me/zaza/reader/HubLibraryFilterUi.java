/*
 * Edits a draft copy of LibraryUi's download, unread, source, category and sort settings. Rows
 * change only this object's fields, and apply copies them back and reopens the library. show
 * rebuilds the whole page from the draft each time, so sub-pickers return by calling show again.
 * The reader identity is captured at construction; show and apply do nothing if it has changed or
 * the activity is finishing or destroyed. reset also marks resetOther, so apply additionally
 * clears the saved rule, smart selection and the remaining filters.
 */
package me.zaza.reader;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Library filter panel for status, source, category and sort. */
final class HubLibraryFilterUi {
    /**
     * The array index is the sort value stored in ui.sort. show offers indexes 1 and 0 as radio
     * rows, and every entry is reachable through sortOptions.
     */
    static final String[] SORTS = {"По названию", "Последнее чтение", "Последнее обновление",
            "Новые главы", "Дата добавления", "Непрочитанные"};

    /**
     * downloaded and unread use 0 for off and 1 for "only"; a value of 2 is shown as the inverse
     * subtitle. Toggling the row here always writes 1 or 0, so a 2 is replaced on any tap.
     */
    final LibraryUi ui; final String owner; int downloaded;
    int unread; int sort; String category; String source;
    boolean resetOther;
    /**
     * sourceChoices and sourceIds are parallel by index and refilled on each show.
     */
    final List<HubChoiceRow> sourceChoices = new ArrayList<>();
    final List<HubChoiceRow> sortChoices = new ArrayList<>();
    final List<String> sourceIds = new ArrayList<>();

    HubLibraryFilterUi(LibraryUi ui) {
        this.ui = ui; owner = ReaderStateWrites.identity(ui.activity);
        downloaded = ui.downloadFilter; unread = ui.unreadFilter;
        sort = ui.sort; category = ui.category; source = ui.sourceFilter;
    }

    HubChoiceRow choice(HubRowGroup group, String title, String subtitle, boolean radio,
            boolean checked, String marker, Consumer<Boolean> action) {
        // The marker becomes the row's view tag, giving each row a stable identifier.
        HubChoiceRow row = new HubChoiceRow(ui, group, title, subtitle, radio, false, checked, action);
        row.setTag(marker); return row;
    }

    void heading(LinearLayout page, String title) { HubWorkCardUi.sectionHeading(ui, page, title); }

    void show() {
        if (!owner.equals(ReaderStateWrites.identity(ui.activity))
                || ui.activity.isDestroyed() || ui.activity.isFinishing()) return;
        LinearLayout page = ui.screen("Фильтры библиотеки", "");
        page.setTag("hub:library-filters");
        ui.setBack(ui::reopenLibrary);
        // Wider gaps are used when the system font scale exceeds 1.5.
        HubWorkCardUi.gaps(page, ui.activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12);
        // show runs repeatedly on the same object; without clearing, old rows would pile up and
        // the parallel indices would drift.
        sourceChoices.clear(); sourceIds.clear(); sortChoices.clear();
        heading(page, "Статус и наличие");
        HubRowGroup statusGroup = HubRowGroup.options(ui, page);
        choice(statusGroup, "Скачанные",
                downloaded == 2 ? "Сейчас выбраны только нескачанные" : "",
                false, downloaded == 1, "hub:library-filter:downloaded",
                value -> downloaded = value ? 1 : 0);
        // Archive is shown as a disabled, dimmed placeholder with a no-op action.
        HubChoiceRow archive = choice(statusGroup, "В архиве", "", false,
                false, "hub:library-filter:archive", ignored -> {});
        archive.setEnabled(false); archive.setAlpha(0.55f);
        choice(statusGroup, "Непрочитанные",
                unread == 2 ? "Сейчас выбраны только прочитанные" : "",
                false, unread == 1, "hub:library-filter:unread",
                value -> unread = value ? 1 : 0);

        heading(page, "Источник и категория");
        HubRowGroup sourceGroup = HubRowGroup.options(ui, page);
        // LinkedHashMap keeps the first-seen order of works and the first title for each source
        // id.
        LinkedHashMap<String, String> sources = new LinkedHashMap<>();
        for (JSONObject work : ui.cachedWorks()) {
            String id = work.optString("sourceId");
            if (!id.isEmpty()) sources.putIfAbsent(id, SourceCatalog.title(work));
        }
        // current becomes true when no source is set or it matches a known id or title, ignoring
        // case. Otherwise the stored value gets its own row so it stays visible and can be
        // unchecked. For example, "xyz" with no cached work from it adds a row "xyz".
        boolean current = source.trim().isEmpty();
        for (Map.Entry<String, String> item : sources.entrySet())
            current |= source.equalsIgnoreCase(item.getKey()) || source.equalsIgnoreCase(item.getValue());
        if (!current) sources.put(source, source);
        for (Map.Entry<String, String> item : sources.entrySet()) {
            String id = item.getKey(); String label = item.getValue();
            sourceIds.add(id);
            HubChoiceRow row = choice(sourceGroup, label, "", false,
                    source.equalsIgnoreCase(id) || source.equalsIgnoreCase(label),
                    "hub:library-filter:source:" + id, value -> {
                        source = value ? id : "";
                        for (int i = 0; i < sourceChoices.size(); i++)
                            sourceChoices.get(i).setChecked(source.equalsIgnoreCase(sourceIds.get(i)));
                    });
            sourceChoices.add(row);
        }
        HubRowGroup.navigation(ui, sourceGroup, "Категории",
                "Все".equals(category) ? "Открыть списки библиотеки" : category,
                this::categories, false);

        heading(page, "Сортировка");
        HubRowGroup sortGroup = HubRowGroup.options(ui, page);
        // Rows are built recent-first, so sortChoices[0] is option 1 and sortChoices[1] is option
        // 0, matching the re-check below.
        for (int option : new int[]{1, 0}) {
            HubChoiceRow row = choice(sortGroup, SORTS[option], "", true, sort == option,
                    "hub:library-filter:sort:" + (option == 1 ? "recent" : "title"), enabled -> {
                        // Unchecks are ignored, so one of the two rows always stays selected.
                        if (!enabled) return;
                        sort = option; sortChoices.get(0).setChecked(sort == 1);
                        sortChoices.get(1).setChecked(sort == 0);
                    });
            sortChoices.add(row);
        }
        LinearLayout actions = new LinearLayout(ui.activity); actions.setBaselineAligned(false);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Button reset = ui.chip("Сбросить", this::reset);
        reset.setTag("hub:library-filter:reset");
        HubTheme.button(reset, false);
        LinearLayout.LayoutParams resetParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        resetParams.setMarginEnd(ui.dp(4)); actions.addView(reset, resetParams);
        Button apply = ui.chip("Применить", this::apply);
        apply.setTag("hub:library-filter:apply");
        HubTheme.button(apply, true);
        LinearLayout.LayoutParams applyParams = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        applyParams.setMarginStart(ui.dp(4)); actions.addView(apply, applyParams);

        HubRowGroup more = HubRowGroup.options(ui, page);
        HubRowGroup.navigation(ui, more, "Другие варианты сортировки",
                sort >= 2 ? SORTS[sort] : "", this::sortOptions, false);
        HubRowGroup.navigation(ui, more, "Дополнительные условия",
                "Типы, жанры, авторы и доступность", this::advanced, false);
    }

    /**
     * The category hub replaces its own back action with a return to this page, but choices made
     * there are saved and applied at once, not into this draft.
     */
    void advanced() { HubLibraryCategories.show(ui); ui.setBack(this::show); }
    void categories() {
        new HubLibraryListsUi(ui, this::show, value -> { category = value; show(); },
                id -> {
                    if (id.equals("offline")) downloaded = 1;
                    else if (id.equals("unread")) unread = 1;
                    show();
                }).show();
    }
    void sortOptions() {
        String[] labels = new String[SORTS.length]; Runnable[] actions = new Runnable[SORTS.length];
        for (int index = 0; index < SORTS.length; index++) {
            labels[index] = Localization.text(ui.activity, SORTS[index]);
            // Each action captures its own copy of the index so it sets the matching sort.
            int option = index; actions[index] = () -> { sort = option; show(); };
        }
        HubSheet.choices(ui.activity, Localization.text(ui.activity, "Сортировка"), labels, actions);
    }
    void reset() {
        // Only the draft changes and sort is kept; nothing is saved until apply.
        unread = 0; downloaded = 0; source = ""; category = "Все"; resetOther = true; show();
    }
    void apply() {
        if (!owner.equals(ReaderStateWrites.identity(ui.activity))
                || ui.activity.isDestroyed() || ui.activity.isFinishing()) return;
        // Set only by reset, so a plain apply keeps the stored rule and the other filters.
        if (resetOther) {
            HubLibraryRuleStore.save(ui.activity, new JSONObject());
            AppSettings.prefs(ui.activity).edit().remove("librarySmartActive").apply();
            ui.statusFilter = "Все"; ui.languageFilter = ""; ui.tagFilter = "";
            ui.kindFilter = ""; ui.newFilter = 0;
        }
        ui.downloadFilter = downloaded; ui.unreadFilter = unread; ui.sourceFilter = source;
        ui.category = category; ui.sort = sort;
        ui.homeAnchor = ""; ui.homeTop = 0; ui.persistHome(); ui.reopenLibrary();
    }
}
