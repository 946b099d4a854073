/*
 * Builds the header, filter chips, extra-actions menu and selection footer for a work's chapter
 * list. Every action changes shared state on `LibraryUi`, such as sort order, filter or selection
 * mode. It then calls `ui.chapters` to rebuild the list, so each instance only describes one
 * rendering. That rendering is fixed by `url`, `offset` and `selecting`.
 */
package me.zaza.reader;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class HubChapterListUi {
    /**
     * The list is rebuilt from `offset` and `selecting`, which fix the page and mode being shown.
     * A sort change keeps both, while a filter change restarts at 0.
     */
    final LibraryUi ui; final MainActivity a; final String url;
    final int offset; final boolean selecting;
    HubChapterListUi(LibraryUi ui, String url, int offset, boolean selecting) {
        this.ui = ui; a = ui.a; this.url = url;
        this.offset = offset; this.selecting = selecting;
    }
    /**
     * The Order chip has a long press that opens the extra menu. This is exposed to accessibility
     * services as a named long-click action, so screen-reader users can reach the menu.
     */
    TextView header(LinearLayout root) {
        HubActionRow row = new HubActionRow(a);
        row.centerRows = true; row.alignLastToEnd = true;
        row.setMinimumHeight(ui.dp(42)); root.addView(row, new LinearLayout.
                LayoutParams(-1, -2));
        TextView title = ui.text("", 19, -1182990);
        // If the work has no title, a fixed placeholder is shown as literal text.
        Localization.literalText(title, ui.workItem(url).optString("title", "Без названия"));
        title.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
        title.setIncludeFontPadding(false); title.setLineHeight(Math.round(
                title.getTextSize() * 1.24f)); title.setAccessibilityHeading(true);
        title.setTag("hub:chapter-work-heading");
        row.addView(title, new ViewGroup.LayoutParams(-2, -2));
        Button order = ui.chip("Порядок", this::order);
        HubTheme.textButton(order); order.setTag("hub:chapter-order");
        row.addView(order, new ViewGroup.LayoutParams(-2, -2));
        order.setOnLongClickListener(view -> { extra(); return true; });
        order.setTooltipText(Localization.text(a, "Дополнительные действия: нажмите и удерживайте"));
        order.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View view,
                                                                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                        AccessibilityNodeInfo.ACTION_LONG_CLICK,
                        Localization.text(HubChapterListUi.this.a, "Дополнительные действия")));
            }
        });
        return title;
    }
    /**
     * The first choice sorts ascending and the second sorts newest first.
     */
    void order() {
        ui.choices(Localization.text(a, "Порядок глав"), new String[]{
                Localization.text(a, "По порядку"),
                Localization.text(a, "Сначала новые")}, () -> setOrder(false),
                () -> setOrder(true));
    }
    void setOrder(boolean value) {
        // The order is written both to the shared `ui` and to preferences under
        // `chapterDescending`, then the list is rebuilt at the same page and mode.
        ui.descending = value; AppSettings.prefs(a).edit()
                .putBoolean("chapterDescending", value).apply(); ui.chapters(url, offset, selecting);
    }
    void filters(LinearLayout page) {
        HubActionRow row = new HubActionRow(a);
        // Vertical padding grows from 12 to 16 dp when font scale is above 1.5. The bottom loses 4
        // dp.
        row.setTag("hub:chapter-filters"); row.setPadding(0, ui.dp(a.getResources()
                .getConfiguration().fontScale > 1.5f ? 16 : 12), 0, ui.dp(a.getResources()
                .getConfiguration().fontScale > 1.5f ? 16 : 12) - ui.dp(4));
        page.addView(row);
        List<String> filters = new ArrayList<>(Arrays.asList(
                "Все", "Непрочитанные", "Скачанные"));
        // The finished-chapters filter is only reachable from the extra menu, so its chip is added
        // only while it is the active filter.
        if (ui.chapterFilter.equals("Дочитанные")) filters.add("Дочитанные");
        for (final String filter : filters) {
            Button b = ui.chip(filter, () -> { ui.setChapterFilter(filter);
                // Changing the filter restarts at offset 0, because the old page position does not
                // apply to a different filtered list.
                ui.chapters(url, 0, selecting); });
            HubTheme.filterChip(b, filter.equals(ui.chapterFilter));
            row.addView(b, new ViewGroup.LayoutParams(-2, -2));
        }
    }
    void extra() {
        // `labels` and `actions` are parallel lists, so entry i runs action i. Any new entry must
        // be added to both at the same position.
        List<String> labels = new ArrayList<>(Arrays.asList("Дочитанные",
                "Выбрать главы", "Изменить категорию"));
        List<Runnable> actions = new ArrayList<>(Arrays.asList(
                () -> { ui.setChapterFilter("Дочитанные"); ui.chapters(url, 0, false); },
                () -> ui.chapters(url, offset, true), () -> ui.category(url)));
        // Download, refresh and open-on-site entries appear only for site works, after the three
        // common entries.
        if (LibraryUi.siteWork(url)) {
            labels.addAll(Arrays.asList("Скачать все нескачанные",
                    "Скачать все непрочитанные",
                    "Скачать диапазон глав", "Обновить список глав",
                    "Открыть на сайте"));
            actions.addAll(Arrays.asList(
                    () -> ui.downloadAll(url), () -> ui.downloadUnread(url),
                    () -> ui.downloadRange(url),
                    () -> a.catalog.refresh(url),
                    () -> a.showSite(url)));
        }
        // Labels are localized only after both lists are complete, so the Russian keys line up
        // with their actions.
        for (int i = 0; i < labels.size(); i++)
            labels.set(i, Localization.text(a, labels.get(i)));
        ui.choices(Localization.text(a, "Дополнительные действия"),
                labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }
    /**
     * The footer is added as not selectable, so only its button responds. The button enters
     * selection mode at the current page.
     */
    View selectionFooter(ListView list) {
        Button button = ui.chip("Выбрать главы", () -> ui.chapters(url, offset, true));
        HubTheme.textButton(button); button.setTag("hub:chapter-select-footer");
        LinearLayout footer = new LinearLayout(a);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(0, ui.dp(a.getResources().getConfiguration().
                fontScale > 1.5f ? 16 : 12), 0, 0);
        footer.addView(button, new LinearLayout.LayoutParams(-1, -2));
        list.addFooterView(footer, null, false); return footer;
    }
}
