/*
 * Builds the library home pieces: a paged "continue reading" shelf with one card per work, the
 * selection look of those cards, a library actions menu, and a row of quick filter chips.
 * continueShelf keeps works that have a saved position or a last-read time, passes them through
 * libraryGroups, sorts them newest-first, caps them at ten, and renders each with continueCard.
 * The home* maps are per-url lookups that callers fill before rendering; the shelf reads them to
 * filter the works and to build its change signature. Cards read selectedWorks and
 * currentWorkSelection() at tap time, so one tap either opens a work or toggles its selection.
 */
package me.zaza.reader;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

/**
 * Keeps the library filter state and the per-work caches as plain mutable fields, shared between
 * rendering code and the click callbacks it installs.
 */
final class LibraryUi {
    final MainActivity activity;
    /**
     * "Все" is the default for category and status; libraryQuickFilters treats both at this value,
     * with the filters below empty or zero, as the unfiltered state.
     */
    String category = "Все";
    String statusFilter = "Все";
    String kindFilter = "";
    String tagFilter = "";
    String languageFilter = "";
    String sourceFilter = "";
    /**
     * These three counters count as off at zero in the unfiltered check.
     */
    int downloadFilter;
    int unreadFilter;
    int newFilter;
    /**
     * Holds selected work urls with no duplicates, in the order they were added.
     */
    final Set<String> selectedWorks = new LinkedHashSet<>();
    /**
     * These maps are keyed by work url; through getOrDefault, a missing key reads as an empty
     * string, zero or an empty set.
     */
    Map<String, String> homePositions = new HashMap<>();
    Map<String, JSONObject> homeLatestHistory = new HashMap<>();
    Map<String, Set<String>> homeCompleted = new HashMap<>();
    Map<String, Integer> homeDownloads = new HashMap<>();
    Map<String, Long> homeLastRead = new HashMap<>();
    /**
     * Starts with no works and "guest"; continueShelf uses it both to project the visible works
     * and to find the selected work inside a group.
     */
    LibraryWorkGroups.Index libraryGroups = new LibraryWorkGroups.Index(Collections.emptyList(), "guest");
    /**
     * Pager state kept across renders; when a rebuilt list still contains continueSelectedUrl,
     * that url wins over the index, so the same work stays selected after reordering.
     */
    int continueSelectedIndex;
    String continueSelectedUrl = "";
    LinearLayout homeContinueShelf;
    /**
     * Last rendered home-shelf signature: one line per work with '|'-joined fields; an identical
     * signature skips the rebuild.
     */
    String homeContinueSignature = "";
    /**
     * Bumped on every render; pager callbacks from an older render see a different value and do
     * nothing.
     */
    int continueRenderGeneration;
    /**
     * Url of the newest work on the home shelf, or empty when the shelf is empty.
     */
    String homePrimaryContinueUrl = "";

    /**
     * Filters, groups and orders the works, then rebuilds root with a header, one page per work
     * and, for two or more works, previous/next controls with a counter. Only when root is the
     * home shelf does it record the primary url and compare signatures.
     */
    void continueShelf(LinearLayout root, List<JSONObject> works) {
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject work : works) {
            String url = work.optString("url");
            String saved = homePositions.getOrDefault(url, "");
            JSONObject latest = homeLatestHistory.get(url);
            boolean options = work.has("libraryKnownCount");
            // A work with neither a saved position nor a positive last-read time never reaches the
            // shelf.
            if (saved.isEmpty() && homeLastRead.getOrDefault(url, 0L) <= 0) continue;
            // A work without libraryKnownCount is swapped for compactWork's result, built from the
            // cached position, the completed set and the download count.
            if (!options) {
                work = compactWork(work, saved, homeCompleted.getOrDefault(url, Collections.emptySet()), homeDownloads.getOrDefault(url, 0));
            }
            // The flag is true only when the latest history entry has complete set; a failed put
            // is ignored and the work stays.
            try { work.put("libraryLastComplete", latest != null && latest.optBoolean("complete")); } catch (Exception ignored) {}
            int unread = work.optInt("libraryUnreadCount");
            // The last argument treats a saved position as read time 1: a work with a position but
            // last-read 0 passes 1 rather than 0.
            if (!HubLibraryFilters.continuable(work, unread, Math.max(homeLastRead.getOrDefault(url, 0L), saved.isEmpty() ? 0L : 1L))) continue;
            visible.add(work);
        }
        List<JSONObject> allow = libraryGroups.project(visible, homeLastRead, homePositions, Collections.emptyMap());
        // Compares b before a, so the newest last-read comes first; works with no time read as 0
        // and sort last.
        allow.sort((a, b) -> Long.compare(homeLastRead.getOrDefault(b.optString("url"), 0L), homeLastRead.getOrDefault(a.optString("url"), 0L)));
        // The sublist is copied so later use does not depend on the sorted list behind it.
        if (allow.size() > 10) allow = new ArrayList<>(allow.subList(0, 10));
        if (root == homeContinueShelf) {
            homePrimaryContinueUrl = allow.isEmpty() ? "" : allow.get(0).optString("url");
            root.setVisibility(View.VISIBLE);
        }
        // The signature covers every value a card shows, including the latest history as text, so
        // a change to any of them forces a rebuild.
        StringBuilder value = new StringBuilder();
        for (JSONObject work : allow) {
            String url = work.optString("url");
            value.append(url).append('|').append(work.optString("title")).append('|')
                .append(work.optString("cover")).append('|').append(work.optString("catalogCover")).append('|')
                .append(work.optInt("libraryKnownCount")).append('|').append(work.optInt("libraryReadCount")).append('|')
                .append(homePositions.getOrDefault(url, "")).append('|').append(homeLatestHistory.get(url))
                .append('\n');
        }
        // Skip rebuilding the home shelf when its content has not changed.
        if (root == homeContinueShelf && root.getChildCount() > 0 && homeContinueSignature.contentEquals(value)) return;
        // Stored before the views are cleared, so the next call with the same content returns
        // early.
        if (root == homeContinueShelf) homeContinueSignature = value.toString();
        root.removeAllViews();
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, dp(12), 0, dp(8));
        TextView title = text("Продолжить чтение", 19, 0xffedf2f2);
        title.setTag("hub:continue-heading");
        title.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
        HubTheme.lineBox(title, 1.24f);
        title.setAccessibilityHeading(true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button history = chip("История", () -> history(""));
        HubTheme.textButton(history);
        LinearLayout.LayoutParams historyLayout;
        // At font scales above 1.5 the header stacks vertically, with the History button
        // right-aligned under the title.
        if (activity.getResources().getConfiguration().fontScale > 1.5f) {
            header.setOrientation(LinearLayout.VERTICAL);
            title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            historyLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            historyLayout.gravity = Gravity.END;
            historyLayout.topMargin = dp(4);
        } else historyLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header.addView(history, historyLayout);
        root.addView(header);
        // An empty list resets the selection, so the next non-empty render opens on the first
        // page.
        if (allow.isEmpty()) {
            label(root, "Нет незавершённого чтения", 14, 0xffa2b2bc);
            continueSelectedUrl = "";
            continueSelectedIndex = 0;
            return;
        }
        // Clamps the stored index to the list, e.g. index 7 with 3 works gives 2; a work that
        // still contains the stored url then overrides it.
        int requested = Math.min(continueSelectedIndex, allow.size() - 1);
        for (int i = 0; i < allow.size(); i++) {
            if (LibraryWorkGroups.contains(allow.get(i), continueSelectedUrl)) { requested = i; break; }
        }
        LinearLayout nav = new LinearLayout(activity);
        nav.setGravity(Gravity.CENTER);
        ContinuePager.Counter position = new ContinuePager.Counter(activity);
        position.setTag("hub:continue-position");
        // These start with no-op actions; real handlers are attached below, and only when there is
        // more than one page.
        Button previous = chip("‹", () -> {});
        Button next = chip("›", () -> {});
        HubTheme.textButton(previous); HubTheme.textButton(next);
        // The text is cleared, so the icons and content descriptions alone carry the meaning.
        previous.setText(""); next.setText("");
        previous.setCompoundDrawablesWithIntrinsicBounds(new HubTheme.Icon(activity, "previous", 0xffedf2f2), null, null, null);
        next.setCompoundDrawablesWithIntrinsicBounds(new HubTheme.Icon(activity, "next", 0xffedf2f2), null, null, null);
        previous.setPadding(dp(13), 0, dp(13), 0);
        next.setPadding(dp(13), 0, dp(13), 0);
        previous.setContentDescription(Localization.text(activity, "Предыдущее произведение"));
        next.setContentDescription(Localization.text(activity, "Следующее произведение"));
        previous.setTag("hub:continue-previous");
        next.setTag("hub:continue-next");
        // Both values are captured, so the callback ignores pages from an older render or after
        // the activity's open generation has moved on.
        int generation = ++continueRenderGeneration;
        long openGeneration = activity.openGeneration;
        // allow is reassigned above, so an unchanging alias is needed for the lambda.
        List<JSONObject> pageWorks = allow;
        ContinuePager pager = new ContinuePager(activity, requested, index -> {
            if (generation != continueRenderGeneration || openGeneration != activity.openGeneration) return;
            continueSelectedIndex = index;
            continueSelectedUrl = pageWorks.get(index).optString("url");
            position.position(index + 1, pageWorks.size());
            previous.setEnabled(index > 0); next.setEnabled(index + 1 < pageWorks.size());
            previous.setAlpha(index > 0 ? 1f : .35f); next.setAlpha(index + 1 < pageWorks.size() ? 1f : .35f);
        });
        LinearLayout.LayoutParams pagerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pagerLayout.setMargins(0, 0, 0, dp(8));
        root.addView(pager, pagerLayout);
        for (JSONObject work : pageWorks) pager.add(continueCard(work));
        // With a single work, the arrows and counter are never added and have no click handlers.
        if (allow.size() > 1) {
            nav.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
            LinearLayout.LayoutParams counter = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            counter.setMargins(HubTheme.dp(activity, 7), 0, HubTheme.dp(activity, 7), 0);
            nav.addView(position, counter);
            nav.addView(next, new LinearLayout.LayoutParams(dp(48), dp(48)));
            root.addView(nav);
            previous.setOnClickListener(v -> pager.select(pager.page - 1, true));
            next.setOnClickListener(v -> pager.select(pager.page + 1, true));
        }
        // Opens the requested page with false, where the arrow taps pass true; the callback then
        // stores the index and url and updates the counter and arrows.
        pager.select(requested, false);
    }

    /**
     * Builds one shelf card (cover, title, progress text, optional bar and a continue/select
     * button) and wires taps, long presses and accessibility for it.
     */
    LinearLayout continueCard(JSONObject work) {
        String url = work.optString("url");
        // At font scales above 1.5 the cover shrinks from 88x132 to 62x93 dp and aligns to the
        // top.
        boolean large = activity.getResources().getConfiguration().fontScale > 1.5f;
        LinearLayout row = new LinearLayout(activity);
        row.setTag("hub:continue-work:" + url);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        HubTheme.touchBackground(row, 0xff19232b, 16);
        ImageView cover = new ImageView(activity);
        cover.setContentDescription(Localization.text(activity, "Обложка: ") + work.optString("title"));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(surface(0xff243e3a, 10));
        cover.setClipToOutline(true);
        LinearLayout.LayoutParams coverLp = new LinearLayout.LayoutParams(dp(large ? 62 : 88), dp(large ? 93 : 132));
        coverLp.gravity = large ? Gravity.TOP : Gravity.CENTER_VERTICAL;
        row.addView(cover, coverLp);
        CoverLoader.load(activity, cover, work);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), 0, 0, 0);
        row.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView titleView = HubWorkCardUi.title(this, work.optString("title"), 21, Integer.MAX_VALUE);
        titleView.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
        titleView.setEllipsize(null);
        titleView.setIncludeFontPadding(false);
        titleView.setLineHeight(Math.round(titleView.getTextSize() * 1.16f));
        titleView.setMinimumHeight(dp(48));
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleView.setTag("hub:continue-title");
        body.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        JSONObject history = homeLatestHistory.get(url);
        // A position carried on the work wins over the cached one.
        String position = work.optString("libraryContinuePosition", homePositions.getOrDefault(url, ""));
        // History counts only when its url key equals the position's key; an empty key never
        // matches.
        boolean matching = history != null && !urlKey(position).isEmpty() && urlKey(position).equals(urlKey(history.optString("url")));
        ContentProgress historyProgress = matching ? ContentProgress.fromJson(history) : null;
        // With matching history, image mode follows its kind; without a match, it is on when there
        // is no history or when the unmatched history is of image kind.
        boolean imageProgress = historyProgress != null ? historyProgress.kind == ContentKind.IMAGE : history == null || ContentProgress.fromJson(history).kind == ContentKind.IMAGE;
        int chapterPosition = ChapterTitle.pageIndex(position);
        // Falls back to the history position when the position has no page index; capping at
        // Integer.MAX_VALUE - 1 keeps the later +1 from overflowing.
        if (chapterPosition < 0 && matching && imageProgress) chapterPosition = (int) Math.min(Integer.MAX_VALUE - 1, historyProgress.position);
        long total = matching ? historyProgress.total : 0;
        // A total not above the current index is dropped: total 5 with index 5 gives "стр. 6" with
        // no total and no bar.
        if (imageProgress && total <= chapterPosition) total = 0;
        String chapter = imageProgress && matching ? Localization.text(activity, chapterDisplayTitle(history)) : "";
        // Image mode shows the chapter and page, or progressLabel when no chapter is known; other
        // kinds use the history label when matched, otherwise a saved-position note.
        String progress = imageProgress
                ? (chapter.isEmpty() ? progressLabel(position) : chapter + " · " + Localization.text(activity, total > 0 ? "стр. {current} из {total}" : "стр. {current}")
                        .replace("{current}", String.valueOf(Math.max(1, chapterPosition + 1))).replace("{total}", String.valueOf(total)))
                : (matching ? continueProgressLabel(history) : Localization.text(activity, "Позиция сохранена"));
        TextView progressView = text(progress, 13, 0xffa2b2bc);
        progressView.setIncludeFontPadding(false);
        progressView.setLineHeight(Math.round(progressView.getTextSize() * 1.38f));
        progressView.setMinimumHeight(Math.round(progressView.getTextSize() * 1.38f));
        body.addView(progressView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        progressView.setTag("hub:continue-progress-label");
        // A bar appears only when total is positive. Outside image mode that needs matching
        // history, so historyProgress is set. A fraction of 0.25 gives 250 of 1000.
        if (total > 0) {
            ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setTag("hub:continue-progress");
            if (imageProgress) {
                bar.setMax((int) Math.min(Integer.MAX_VALUE, total));
                bar.setProgress(Math.max(0, chapterPosition + 1));
            } else {
                bar.setMax(1000);
                bar.setProgress((int) Math.round(historyProgress.fraction() * 1000));
            }
            LinearLayout.LayoutParams barLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4));
            barLayout.setMargins(0, 0, 0, dp(8));
            body.addView(bar, barLayout);
        }
        // The mode is checked at tap time, so the same button toggles selection while selecting
        // and resumes reading otherwise.
        Button button = chip("Продолжить", () -> {
            if (currentWorkSelection()) toggleWork(url);
            else resume(url, true);
        });
        HubTheme.button(button, true);
        button.setContentDescription(Localization.text(activity, "Продолжить чтение"));
        button.setTag("hub:continue-read");
        body.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts at 1 so the title keeps its layout; every later child gets a 7 dp top margin.
        for (int i = 1; i < body.getChildCount(); i++) {
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) body.getChildAt(i).getLayoutParams();
            layout.topMargin = HubTheme.dp(activity, 7); layout.bottomMargin = 0;
            body.getChildAt(i).setLayoutParams(layout);
        }
        row.setOnClickListener(v -> workTap(work));
        cover.setOnClickListener(v -> workTap(work));
        titleView.setOnClickListener(v -> workTap(work));
        // All four views share one long-press action, so holding anywhere on the card behaves the
        // same.
        for (View clickable : new View[]{row, cover, titleView, button}) clickable.setOnLongClickListener(v -> workHold(work));
        row.setContentDescription(Localization.text(activity, "Открыть карточку") + ": " + work.optString("title"));
        // The state is read whenever accessibility asks, so in selection mode the row is announced
        // as a checkbox with its current checked state.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                boolean selecting = currentWorkSelection();
                info.setClassName((selecting ? CheckBox.class : Button.class).getName());
                info.setCheckable(selecting); info.setChecked(selecting && selectedWorks.contains(url));
            }
        });
        // Applies the starting selection look; the same method can restyle an existing row later.
        bindContinueSelection(row, url);
        return row;
    }

    /**
     * Restyles a card for the current mode: the background, selected flag and state text follow
     * selectedWorks, and the button label switches between continue and select. A row without the
     * tagged button keeps its label.
     */
    void bindContinueSelection(LinearLayout row, String url) {
        boolean selecting = currentWorkSelection();
        boolean selected = selecting && selectedWorks.contains(url);
        row.setSelected(selected);
        row.setStateDescription(selecting ? editText(selected ? "Выбрано" : "Не выбрано", selected ? "Selected" : "Not selected") : null);
        HubTheme.touchBackground(row, selected ? 0xff243e3a : 0xff19232b, 16);
        Button button = row.findViewWithTag("hub:continue-read");
        if (button != null) {
            Localization.formattedText(button, "{label}", "label", Localization.uiLabel(selecting
                    ? (selected ? "Выбрано" : "Выбрать") : "Продолжить"));
            button.setContentDescription(Localization.text(activity, selecting
                    ? (selected ? "Выбрано" : "Выбрать") : "Продолжить чтение"));
        }
    }

    /**
     * Image-kind entries show a 1-based page, never below 1: page 4 with total 20 gives "Страница
     * 5 из 20"; a total of 0 drops the "из" part. Other kinds use historyProgressLabel.
     */
    String continueProgressLabel(JSONObject entry) {
        if (ContentProgress.fromJson(entry).kind != ContentKind.IMAGE) return historyProgressLabel(entry);
        int total = entry.optInt("total"); int page = Math.max(1, entry.optInt("page") + 1);
        String pattern = total > 0 ? "Страница {current} из {total}" : "Страница {current}";
        return Localization.text(activity, pattern).replace("{current}", String.valueOf(page)).replace("{total}", String.valueOf(total));
    }

    /**
     * Labels are localized in place; the four actions that follow must stay in the same order as
     * the labels.
     */
    void libraryMenu() {
        String[] labels = {"Выбрать произведения", "Списки и категории", "Добавить по ссылке", "Импорт CBZ или ZIP"};
        for (int i = 0; i < labels.length; i++) labels[i] = Localization.text(activity, labels[i]);
        choices(Localization.text(activity, "Действия библиотеки"),
                labels, this::selectWorks,
                () -> new HubLibraryListsUi(this, this::reopenLibrary, null).show(), this::add,
                () -> new SettingsUi(activity, this::reopenLibrary).storage());
    }

    /**
     * Adds three chips (all, filters, downloaded) and highlights exactly one of them from the
     * saved rule and the filter fields.
     */
    void libraryQuickFilters(LinearLayout out) {
        HubActionRow row = new HubActionRow(activity, 8);
        row.setTag("hub:library-primary-filters"); row.setPadding(0, dp(activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12), 0, 0);
        String[] labels = {"Все", "Фильтры", "Скачанные"};
        Runnable[] actions = {() -> resetLibraryFilters(false), () -> new HubLibraryFilterUi(this).show(), () -> HubLibraryCategories.preset(this, "offline")};
        JSONObject rule = HubLibraryRuleStore.load(activity);
        boolean smartOffline = "offline".equals(rule.optString("preset"));
        // Unfiltered means an empty saved rule, default category and status, empty text filters,
        // zero counters and no active smart list.
        boolean allSelected = rule.length() == 0
                && category.equals("Все") && statusFilter.equals("Все")
                && kindFilter.isEmpty() && tagFilter.isEmpty() && languageFilter.isEmpty() && sourceFilter.isEmpty()
                && downloadFilter == 0 && unreadFilter == 0 && newFilter == 0
                && AppSettings.prefs(activity).getString("librarySmartActive", "").isEmpty();
        for (int i = 0; i < labels.length; i++) {
            Button button = chip(labels[i], actions[i]);
            button.setMinWidth(dp(48)); button.setMinimumWidth(dp(48)); button.setTextSize(14);
            // allSelected needs an empty rule, so it cannot hold together with the offline preset;
            // the filters chip is lit when neither holds, so exactly one chip is highlighted.
            HubTheme.selectedButton(button, i == 0 ? allSelected : i == 2 ? smartOffline : (!allSelected && !smartOffline));
            // Only the filters and downloaded chips get a leading icon.
            if (i > 0) { button.setCompoundDrawablePadding(dp(6)); button.setCompoundDrawablesRelativeWithIntrinsicBounds(new HubTheme.Icon(activity, i == 1 ? "filter" : "download", 0xffedf2f2), null, null, null); }
            row.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        out.addView(row);
    }
}
