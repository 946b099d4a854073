/*
 * Builds the library's multi-select screen: one ListView whose header holds the selection count
 * and empty-state card, whose rows are grouped works with checkboxes, and whose footer holds bulk
 * actions. show() builds the page only once works are ready; otherwise it routes home with
 * selectionRoute set. refresh() projects works into grouped rows, remaps the shared selection onto
 * each row's representative URL, and rebinds only when the rows' signature changes. Scroll
 * position survives rebinds and leaving the screen through an anchor URL and top offset stored on
 * LibraryUi. Every action is wrapped so it runs only while this instance's activity is still
 * current.
 */
package me.zaza.reader;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class HubLibrarySelectionUi {
    final LibraryUi ui;
    final String owner;
    final List<JSONObject> rows = new ArrayList<>();
    final List<View> actions = new ArrayList<>();
    LinearLayout page;
    LinearLayout emptyCard;
    LinearLayout footer;
    TextView count;
    ListView list;
    Adapter adapter;
    /**
     * Signature of the rows last bound. It starts empty, so an empty first projection also yields
     * "" and skips a pointless rebind.
     */
    String fingerprint = "";

    HubLibrarySelectionUi(LibraryUi ui) {
        this.ui = ui;
        // Captured once; current() compares it with the live identity so callbacks from a replaced
        // activity do nothing.
        owner = ReaderStateWrites.identity(ui.activity);
    }

    boolean current() {
        return owner.equals(ReaderStateWrites.identity(ui.activity))
                && !ui.activity.isDestroyed() && !ui.activity.isFinishing();
    }

    /**
     * Also requires the page to still be attached to content, so a page that another screen has
     * swapped out stops updating.
     */
    boolean showing() {
        return current() && ui.selectionRoute && ui.workSelection == this && page != null
                && page.getParent() == ui.activity.content;
    }

    void show() {
        if (!current()) return;
        // Until works are loaded the page is not built; selectionRoute tells the home flow to come
        // back here.
        if (!ui.worksReady) {
            ui.selectionRoute = true;
            ui.startHome();
            return;
        }
        LinearLayout root = ui.screen("Выбор произведений", "");
        ui.setBack(this::back);
        ((ScrollView) root.getParent()).removeView(root);
        ui.activity.content.removeAllViews();
        page = new LinearLayout(ui.activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setTag("hub:work-selection");
        ui.activity.content.addView(page);
        // Registered before indexHome/rebuildHome and refresh(), because showing() needs
        // workSelection == this or refresh() returns early.
        ui.workSelection = this;
        ui.selectionRoute = true;
        ui.indexHome();
        ui.rebuildHome();
        list = new ListView(ui.activity);
        list.setTag("hub:work-selection:list");
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setClipToPadding(false);
        list.setPadding(0, 0, 0, ui.dp(22));
        // Gap is 16dp when fontScale exceeds 1.5, otherwise 12dp, e.g. a fontScale of 1.3 gives
        // 12.
        int minimumGap = ui.activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12;
        root.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(minimumGap));
        count = ui.text("", 12, -6114628);
        root.addView(count);
        emptyCard = HubLibraryStateUi.empty(ui);
        emptyCard.setVisibility(View.GONE);
        root.addView(emptyCard, new LinearLayout.LayoutParams(-1, -2));
        // Passing false makes the header non-selectable, so list positions of rows start after it.
        list.addHeaderView(root, null, false);
        footer = new LinearLayout(ui.activity);
        footer.setOrientation(LinearLayout.VERTICAL);
        footer.setPadding(ui.dp(16), ui.dp(minimumGap), ui.dp(16), 0);
        HubWorkCardUi.gaps(footer, minimumGap);
        LinearLayout buttons = new LinearLayout(ui.activity);
        buttons.setBaselineAligned(false);
        footer.addView(buttons, new LinearLayout.LayoutParams(-1, -2));
        button(buttons, "Скачать", true, "download", ui::downloadSelectedUnread);
        button(buttons, "В категорию", false, "category", this::categories);
        HubRowGroup secondary = HubRowGroup.options(ui, footer);
        action(secondary, "Отметить прочитанным", "read", ui::markSelectedRead);
        action(secondary, "Обновить сведения", "refresh", ui::refreshSelected);
        action(secondary, "Убрать из библиотеки", "remove", this::confirmRemoval);
        list.addFooterView(footer, null, false);
        adapter = new Adapter();
        list.setAdapter(adapter);
        HubListScrollPane pane = new HubListScrollPane(ui, list, "hub:work-selection-scroll",
                () -> Localization.text(ui.activity, "Выбор произведений"), ignored -> {}, true);
        page.addView(pane, new LinearLayout.LayoutParams(-1, 0, 1f));
        refresh();
        // Posted so the scroll restore runs after the first layout, when the rows have measured
        // heights.
        ui.activity.content.post(() -> {
            if (showing()) restoreScroll();
        });
    }

    void guarded(Runnable runnable) {
        if (current()) runnable.run();
    }

    void button(LinearLayout parent, String title, boolean primary, String id, Runnable action) {
        // The tap goes through guarded(), so a stale screen ignores it.
        Button button = ui.chip(title, () -> guarded(action));
        HubTheme.button(button, primary);
        button.setTag("hub:work-selection:" + id);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, -1, 1f);
        if (parent.getChildCount() > 0) parameters.setMarginStart(ui.dp(8));
        parent.addView(button, parameters);
        actions.add(button);
    }

    void action(HubRowGroup group, String title, String id, Runnable action) {
        // navigation() returns an inner view; its grandparent is the tappable row, and that is
        // what gets the tag and enabled state.
        View clickable = (View) HubRowGroup.navigation(ui, group, title, "", () -> guarded(action), false)
                .getParent().getParent();
        clickable.setTag("hub:work-selection:" + id);
        actions.add(clickable);
    }

    void update() {
        if (!showing() || count == null) return;
        // A negative indexedRevision means the library is not indexed yet, so an empty row list is
        // not shown as the empty state.
        boolean notReady = ui.indexedRevision < 0;
        boolean empty = !notReady && rows.isEmpty();
        if (emptyCard != null) emptyCard.setVisibility(empty ? View.VISIBLE : View.GONE);
        count.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (footer != null) footer.setVisibility(empty ? View.GONE : View.VISIBLE);
        count.setText(Localization.text(ui.activity, "Выбрано {count} произведений")
                .replace("{count}", String.valueOf(ui.selectedWorks.size())));
        for (View action : actions) {
            action.setEnabled(!ui.selectedWorks.isEmpty());
            // Disabled buttons are dimmed to 0.56 alpha; navigation rows keep full alpha and rely
            // on their enabled state only.
            action.setAlpha(action instanceof Button && !action.isEnabled() ? .56f : 1f);
        }
        if (list == null) return;
        // Only attached Item views are refreshed here; recycled ones pick up their state in
        // bind().
        for (int index = 0; index < list.getChildCount(); index++)
            if (list.getChildAt(index) instanceof Item) ((Item) list.getChildAt(index)).updateChecked();
    }

    void refresh() {
        if (!showing() || adapter == null) return;
        List<JSONObject> next = ui.libraryGroups.project(ui.works(), ui.homeLastRead,
                ui.homePositions, ui.preferredSources());
        next.sort((first, second) -> ui.compareLibraryWorks(first, second, null));
        // Maps both a row's representative URL and every member URL to that representative. For
        // example, if row "a" groups "a" and "b" and the selection holds "b", the selection
        // becomes {"a"}.
        Map<String, String> liveUrls = new HashMap<>();
        StringBuilder signature = new StringBuilder();
        for (JSONObject work : next) {
            String representative = work.optString("url");
            liveUrls.put(representative, representative);
            for (String url : ui.libraryGroups.urls(representative)) liveUrls.put(url, representative);
            // Fields are joined with unit and record separator characters so that title text
            // cannot blur the boundaries between rows.
            signature.append(representative).append('\u001f').append(work.optString("title"))
                    .append('\u001f').append(SourceCatalog.title(work)).append('\u001e');
        }
        // Pruning waits for indexing, so a selection is not wiped while the library is still
        // loading. Selected URLs that match no live row are dropped.
        if (ui.indexedRevision >= 0) {
            Set<String> visible = new LinkedHashSet<>();
            for (String selected : ui.selectedWorks) {
                String representative = liveUrls.get(selected);
                if (representative != null) visible.add(representative);
            }
            ui.selectedWorks.clear();
            ui.selectedWorks.addAll(visible);
        }
        // The scroll is saved before rows change so the anchor names a row of the old list, then
        // is restored by URL in the new one.
        if (!fingerprint.equals(signature.toString())) {
            saveScroll();
            fingerprint = signature.toString();
            rows.clear();
            rows.addAll(next);
            adapter.notifyDataSetChanged();
            restoreScroll();
        }
        if (ui.indexedRevision < 0) {
            if (emptyCard != null) emptyCard.setVisibility(View.GONE);
            count.setVisibility(View.VISIBLE);
            count.setText(Localization.text(ui.activity, "Загружаем библиотеку…"));
        } else update();
    }

    void saveScroll() {
        if (list == null || list.getChildCount() == 0) return;
        // Subtracting the header count gives -1 while the header is the first visible view, which
        // leaves the anchor empty.
        int first = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
        ui.workSelectionAnchor = first >= 0 && first < rows.size() ? rows.get(first).optString("url") : "";
        // The offset of whatever view is first, the header included, so restoreScroll can put it
        // back at the same height.
        ui.workSelectionTop = list.getChildAt(0).getTop();
    }

    void restoreScroll() {
        if (list == null) return;
        int position = 0;
        // If no row contains the anchor, position stays 0, the header, and the saved top is
        // applied to it.
        for (int index = 0; index < rows.size(); index++) {
            if (LibraryWorkGroups.contains(rows.get(index), ui.workSelectionAnchor)) {
                position = index + list.getHeaderViewsCount();
                break;
            }
        }
        list.setSelectionFromTop(position, ui.workSelectionTop);
    }

    void back() {
        // Saved before leaving so reopening the selection returns to the same row.
        saveScroll();
        ui.selectionRoute = false;
        ui.selectionMode = false;
        ui.reopenLibrary();
    }

    void categories() {
        if (!current() || ui.selectedWorks.isEmpty()) return;
        // Targets are expanded to every member URL of the selected groups and captured now, so
        // category actions apply to the selection as it was when the sheet opened.
        Set<String> targets = ui.libraryGroups.expand(new LinkedHashSet<>(ui.selectedWorks));
        List<String> names = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        for (String category : LibraryUi.CATEGORIES) {
            names.add(Localization.text(ui.activity, category));
            actions.add(() -> guarded(() -> ui.applyStatus(targets, category, true)));
        }
        for (String category : ui.customCategories()) {
            names.add(category);
            actions.add(() -> guarded(() -> ui.addCategory(targets, category)));
        }
        names.add(Localization.text(ui.activity, "Новая коллекция…"));
        actions.add(() -> guarded(() -> ui.newCategory(targets)));
        HubSheet.choices(ui.activity, Localization.text(ui.activity, "Категории"),
                names.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    void confirmRemoval() {
        if (!current() || ui.selectedWorks.isEmpty()) return;
        // Snapshot of the selection at opening. It is written back just before removeSelected(),
        // so toggles made while the sheet was open do not change what is removed.
        Set<String> selected = new LinkedHashSet<>(ui.selectedWorks);
        HubSheet.panel(ui.activity, Localization.text(ui.activity, "Убрать из библиотеки?"), (sheet, body) -> {
            TextView warning = ui.text(Localization.text(ui.activity,
                    "Будут убраны выбранные произведения. Действие можно отменить."), 14, -6114628);
            HubTheme.lineBox(warning, 1.5f);
            body.addView(warning);
            LinearLayout row = new LinearLayout(ui.activity);
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
            parameters.topMargin = ui.dp(12);
            body.addView(row, parameters);
            confirmation(row, "Отмена", false, sheet, () -> {});
            confirmation(row, "Убрать", true, sheet, () -> {
                if (!current()) return;
                ui.selectedWorks.clear();
                ui.selectedWorks.addAll(selected);
                ui.removeSelected();
            });
        });
    }

    void confirmation(LinearLayout row, String title, boolean primary, Dialog sheet, Runnable action) {
        // The sheet is dismissed even when the screen is stale; only the action itself is guarded.
        Button button = ui.chip(title, () -> { sheet.dismiss(); guarded(action); });
        if (primary) HubTheme.dangerButton(button); else HubTheme.button(button, false);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(0, -1, 1f);
        if (row.getChildCount() > 0) parameters.setMarginStart(ui.dp(8));
        row.addView(button, parameters);
    }

    final class Adapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int position) { return rows.get(position); }
        /**
         * Ids are list positions, so they change when rows are re-sorted.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused only when they are Items. Header and footer views are not
            // passed to getView because they were added with addHeaderView and addFooterView.
            Item item = convertView instanceof Item ? (Item) convertView : new Item();
            // First and last flags choose the rounded group background and whether a divider is
            // drawn.
            item.bind(rows.get(position), position == 0, position == rows.size() - 1);
            return item;
        }
    }

    final class Item extends LinearLayout {
        final HubRowGroup group;
        final HubChoiceRow choice;
        final Paint divider = new Paint();
        String url = "";
        boolean divided;

        Item() {
            super(ui.activity);
            setOrientation(VERTICAL);
            setPadding(ui.dp(16), 0, ui.dp(16), 0);
            group = HubRowGroup.options(ui, this);
            // The callback ignores the new state and toggles the bound URL. The empty URL of an
            // unbound Item is ignored.
            choice = new HubChoiceRow(ui, group, "", "", false, false, false, ignored -> {
                if (current() && !url.isEmpty()) ui.toggleWork(url);
            });
            choice.title.setTypeface(Typeface.create(Typeface.DEFAULT, 650, false));
        }

        void bind(JSONObject work, boolean first, boolean last) {
            // Every row but the last draws a divider under itself.
            divided = !last;
            url = work.optString("url");
            Localization.literalText(choice.title, work.optString("title"));
            Localization.literalText(choice.caption, SourceCatalog.title(work));
            // Works without a source title collapse the caption line instead of leaving a blank
            // one.
            choice.caption.setVisibility(choice.caption.length() == 0 ? View.GONE : View.VISIBLE);
            choice.setTag("hub:work-selection:row:" + url);
            // The last row gets 5dp of bottom padding and the others 6dp.
            choice.setPadding(ui.dp(12), ui.dp(5), ui.dp(12), ui.dp(last ? 5 : 6));
            group.setBackground(HubTheme.groupedRowBackground(ui.activity, first, last));
            updateChecked();
        }

        void updateChecked() {
            choice.setChecked(ui.selectedWorks.contains(url));
        }

        @Override protected void dispatchDraw(Canvas canvas) {
            // The divider is drawn after the children so it sits on top of the row background.
            super.dispatchDraw(canvas);
            if (!divided) return;
            divider.setColor(HubTheme.color(16777221));
            // The stroke is at least 1px and about 1dp on denser screens.
            divider.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
            // Half a dp up from the bottom edge, so the stroke stays inside the view's bounds and
            // is not clipped.
            float y = getHeight() - getResources().getDisplayMetrics().density / 2f;
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, divider);
        }
    }
}
