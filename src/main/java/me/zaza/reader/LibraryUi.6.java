/*
 * Builds the library home screen and works out the reading progress shown on it. renderHome hands
 * off to startHome until works are loaded. After that it builds a search bar, filters and a
 * header, and places them in a ListView with status, header and footer views; on expanded layouts
 * the list sits beside a detail pane. The scroll anchors, category, sort and query live in fields,
 * so a rebuild keeps the user's place, and the scroll and typing handlers post debounced work on
 * a.handler. The progress helpers read the precomputed home maps while indexingHome is true and
 * read LocalState otherwise.
 */
package me.zaza.reader;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the screen's view references alongside view state; renderHome rebuilds the views on every
 * call, while the anchor, query, category, sort and mode fields carry over between rebuilds.
 */
final class LibraryUi {
    final Runnable redraw;
    final Runnable libraryBack = this::reopenLibrary;
    /**
     * Starts by returning home; renderHome switches it to libraryBack, so leaving a work opened
     * from the library reopens the library.
     */
    Runnable workBack = () -> home();
    /**
     * Keyed as "work:" plus the work url; completedPaths reads from here instead of db only while
     * indexingHome and worksReady are both true.
     */
    final Map<String, JSONObject> workCache = new LinkedHashMap<>();
    final MainActivity a;
    final LocalState db;
    int homeTop;
    int homeOffset;
    String work = "";
    /**
     * "Все" disables category filtering in renderCards, "Скачанное" keeps only works whose read
     * count is nonzero, and any other value must equal the item's category.
     */
    String category = "Все";
    /**
     * 0 orders by title only, 1 by readAt newest first, 2 by read count highest first; ties always
     * fall back to a case-insensitive title comparison.
     */
    int sort = 0;
    int libraryMode = 0;
    String shelfAnchor = "";
    int shelfTop;
    boolean allWorksPage;
    boolean worksReady;
    long coldHomeStarted;
    String libraryQuery = "";
    TextView homeCount;
    LinearLayout homeCards;
    boolean homeActive;
    LinearLayout homePage;
    LinearLayout homeContinueShelf;
    LinearLayout homeHeader;
    LinearLayout homeEmpty;
    ListView homeList;
    HomeAdapter homeAdapter;
    LinearLayout homeDetail;
    LinearLayout homeSelectionBar;
    boolean indexingHome;
    /**
     * Lookup tables filled while indexing; progressPosition, localProgressLabel and completedPaths
     * use them instead of scanning history while indexingHome is true.
     */
    List<JSONObject> homeMatching = new ArrayList<>();
    Map<String, String> homePositions = new HashMap<>();
    Map<String, JSONObject> homeLatestHistory = new HashMap<>();
    Map<String, java.util.Set<String>> homeCompleted = new HashMap<>();
    String homeAnchor = "";
    String homeDetailUrl = "";
    String homeData = "";
    boolean libraryDragging;

    void renderHome(boolean all) {
        loadViewFilters();
        // Nothing is built yet: the requested page is remembered and startHome takes over.
        if (!worksReady) {
            allWorksPage = all;
            startHome();
            return;
        }
        long started = SystemClock.elapsedRealtime();
        workBack = libraryBack;
        work = "";
        LinearLayout p = screen(Localization.text(a, all ? "Моя библиотека" : "Библиотека"), "", true);
        // Shelf and all-works pages keep separate scroll anchors. For example, shelf anchor X at
        // top 120 opening all-works saves X/120 into shelfAnchor/shelfTop and starts all-works at
        // the top; returning to the shelf restores X/120.
        if (allWorksPage != all) {
            if (all) { shelfAnchor = homeAnchor; shelfTop = homeTop; homeAnchor = ""; homeTop = 0; }
            else { homeAnchor = shelfAnchor; homeTop = shelfTop; }
        }
        allWorksPage = all;
        homeActive = true;
        libraryDragging = false;
        // Only the all-works page has a back action, which leads home; the shelf is the root.
        setBack(all ? this::home : null);
        a.setAppearanceScreen("library");
        if (a.startup != null) a.startup.ready();
        a.selectTab("library");
        indexHome();
        List<JSONObject> sum = works();
        // The continue shelf exists only on the shelf page; on all-works it stays null and view
        // choices take its place.
        homeContinueShelf = all ? null : new LinearLayout(a);
        if (homeContinueShelf != null) { homeContinueShelf.setOrientation(LinearLayout.VERTICAL); homeContinueShelf.setTag("hub:continue-shelf"); }
        LinearLayout top = new LinearLayout(a);
        top.setGravity(Gravity.CENTER_VERTICAL);
        EditText q = new EditText(a);
        q.setSingleLine(true);
        q.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        q.setHint("Поиск по библиотеке");
        q.setText(libraryQuery);
        HubTheme.search(q);
        top.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
        Button overflow = chip("⋮", this::libraryMenu);
        overflow.setText("");
        overflow.setCompoundDrawablesRelativeWithIntrinsicBounds(
                new HubTheme.Icon(a, "menu", 0xffedf2f2), null, null, null);
        overflow.setContentDescription(Localization.text(a, "Действия библиотеки"));
        HubTheme.textButton(overflow); HubTheme.text(overflow, 0xffedf2f2); overflow.setTag("hub:library-overflow");
        LinearLayout.LayoutParams overflowParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        overflowParams.setMarginStart(dp(8)); top.addView(overflow, overflowParams); p.addView(top);
        libraryQuickFilters(p);
        if (all) libraryViewChoices(p); else p.addView(homeContinueShelf);
        if (!all) librarySectionHeading(p);
        homeCount = text("", 12, 0xffa2b2bc); p.addView(homeCount); homeCards = null;
        ((android.widget.ScrollView) p.getParent()).removeView(p);
        a.content.removeAllViews();
        homePage = new LinearLayout(a);
        homePage.setTag(all ? "hub:library-all-works" : "hub:library-shelf");
        homePage.setOrientation(LinearLayout.VERTICAL);
        a.content.addView(homePage);
        homeList = new ListView(a);
        LibraryScrollPane scrollPane = new LibraryScrollPane(this, homeList);
        float scale = a.getResources().getConfiguration().fontScale;
        // Large font scales get extra bottom padding on the all-works page
        p.setPadding(dp(16), dp(8), dp(16), all ? dp(((libraryMode == 2 || libraryMode == 3) ? 12 : 6) + (scale > 1.5F ? 4 : 0)) : dp(6));
        p.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        homeHeader = new FixedLibrarySection(a);
        homeHeader.setOrientation(LinearLayout.VERTICAL);
        homeHeader.addView(p);
        // Both headers and the footer are added as non-selectable; the status view comes first,
        // then the filter header, and homeEmpty sits after the items to hold any empty-state
        // content.
        homeList.addHeaderView(new HubLibraryStatusUi(this), null, false);
        homeList.addHeaderView(homeHeader, null, false);
        homeEmpty = new FixedLibrarySection(a);
        homeEmpty.setOrientation(LinearLayout.VERTICAL);
        homeEmpty.setPadding(dp(20), dp(30), dp(20), dp(32));
        homeList.addFooterView(homeEmpty, null, false);
        homeList.setDivider(null);
        homeList.setFastScrollEnabled(false);
        homeList.setClipToPadding(false);
        // The expanded layout splits width 3:2 between list and detail pane; otherwise there is no
        // detail pane and homeDetail is null, which later code checks.
        if (expanded()) {
            LinearLayout split = new LinearLayout(a);
            split.setOrientation(LinearLayout.HORIZONTAL);
            homePage.addView(split, new LinearLayout.LayoutParams(-1, 0, 1));
            split.addView(scrollPane, new LinearLayout.LayoutParams(0, -1, 3));
            android.widget.ScrollView detailScroll = new HubScrollView(a);
            detailScroll.setFillViewport(true);
            homeDetail = new LinearLayout(a);
            homeDetail.setOrientation(LinearLayout.VERTICAL);
            homeDetail.setPadding(dp(22), dp(8), dp(22), dp(18));
            detailScroll.addView(homeDetail);
            split.addView(detailScroll, new LinearLayout.LayoutParams(0, -1, 2));
            label(homeDetail, "Выберите произведение", 16, 0xffa2b2bc);
        } else {
            homeDetail = null;
            homePage.addView(scrollPane, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        homeSelectionBar = new LinearLayout(a);
        homeSelectionBar.setOrientation(LinearLayout.VERTICAL);
        homePage.addView(homeSelectionBar, new LinearLayout.LayoutParams(-1, -2));
        // The listener compares against this snapshot, so after a later renderHome installs a new
        // adapter, listeners left on old lists do nothing.
        homeAdapter = new HomeAdapter(); HomeAdapter homeAdapterSnapshot = homeAdapter;
        homeList.addOnLayoutChangeListener((rootView, left, top1, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The adapter is refreshed only when the width really changed and the column count for
            // the new width differs from the one it was built with.
            if (homeAdapter == homeAdapterSnapshot && (right - left) != (oldRight - oldLeft)
                    && homeAdapterSnapshot.columns != homeColumns()) homeAdapterSnapshot.notifyDataSetChanged();
        });
        homeList.setAdapter(homeAdapter);
        // Contents must be rebuilt before restoreHome can scroll to the saved anchor; homeData
        // then records librarySnapshot for this rendering.
        rebuildHome(sum); restoreHome(); homeData = librarySnapshot();
        // The detail pane reselects the group containing the last shown url if it still matches
        // the filters, and falls back to the first match otherwise.
        if (homeDetail != null && !homeMatching.isEmpty()) {
            JSONObject selected = homeMatching.get(0);
            if (!homeDetailUrl.isEmpty()) for (JSONObject candidate : homeMatching) {
                if (LibraryWorkGroups.contains(candidate, homeDetailUrl)) { selected = candidate; break; }
            }
            showHomeDetail(selected);
        }
        LinearLayout page = homePage;
        int readyCount = homeMatching.size();
        // Runs after layout; it reports only if this page is still current, timed from
        // coldHomeStarted when set, else from this call. It then clears coldHomeStarted, so only
        // the first render counts from the cold start.
        page.post(() -> {
            if (homeActive && homePage == page) {
                SkazkaReporter.feature(a, "library.home.ready", SkazkaReporter.layout(a),
                        "ready", SystemClock.elapsedRealtime() - (coldHomeStarted > 0 ? coldHomeStarted : started),
                        Math.max(1, readyCount));
            }
            coldHomeStarted = 0;
        });
        homeList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int s) {
                // Dragging means the indicator is held or the list is moving; once both stop, the
                // position is saved and redraw is rescheduled 500 ms out, cancelling any pending
                // one.
                libraryDragging = scrollPane.indicator.dragging || s != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                if (s != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) scrollPane.indicator.show();
                if (!libraryDragging) { saveHome(); a.handler.removeCallbacks(redraw); a.handler.postDelayed(redraw, 500); }
            }
            public void onScroll(AbsListView v, int first, int visible, int total) {
                // Converts the first visible row to an item index. For example, first 5 with 2
                // header views and 3 columns gives (5 − 2) × 3 = 9; rows still inside the headers
                // clamp to 0.
                homeOffset = Math.max(0, first - homeList.getHeaderViewsCount()) * homeColumns(); scrollPane.update();
            }
        });
        q.addTextChangedListener(new TextWatcher() {
            Runnable apply; public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                libraryQuery = s.toString();
                // Debounces typing by 250 ms: each keystroke cancels the previous apply. The apply
                // checks that the screen is still active and the field attached before resetting
                // the scroll to the top and rebuilding.
                if (apply != null) a.handler.removeCallbacks(apply);
                apply = () -> { if (homeActive && q.isAttachedToWindow()) { homeAnchor = ""; homeTop = 0; rebuildHome();
                    SkazkaReporter.feature(a, "library.search.apply", SkazkaReporter.layout(a),
                            q.length() == 0 ? "empty" : "query", -1, Math.max(1, homeMatching.size())); homeList.setSelection(0); saveHome(); } };
                a.handler.postDelayed(apply, 250);
            }
            public void afterTextChanged(Editable s) {}
        });
    }

    void renderCards(LinearLayout grid, List<JSONObject> source, Map<String, Integer> read, String q, int offset) {
        a.openGeneration += 1;
        if (grid == homeCards) homeOffset = offset;
        grid.removeAllViews(); List<JSONObject> filtered = new ArrayList<>();
        // Sorts the caller's list in place, so the source order changes for later calls too.
        source.sort((first, second) -> { int r = sort == 1 ? Long.compare(second.optLong("readAt"), first.optLong("readAt"))
                    : sort == 2 ? Integer.compare(read.getOrDefault(second.optString("url"), 0), read.getOrDefault(first.optString("url"), 0)) : 0;
            return r == 0 ? first.optString("title").compareToIgnoreCase(second.optString("title")) : r; });
        for (JSONObject item : source) {
            String itemCategory = item.optString("category", "Без категории"); int total = read.getOrDefault(item.optString("url"), 0);
            // The title is lowercased with Locale.ROOT before the substring test, so q must
            // already be lowercase to match.
            if (item.optString("title").toLowerCase(Locale.ROOT).contains(q) && (category.equals("Скачанное") ? total != 0 : category.equals("Все") || category.equals(itemCategory))) filtered.add(item);
        }
        // start is clamped to 0..size−1. For example, offset 100 over 45 matches gives start 44
        // and end 45, labelled "45–45 из 45"; pages are 40 items.
        int start = Math.max(0, Math.min(offset, Math.max(0, filtered.size() - 1)));
        int end = Math.min(start + 40, filtered.size());
        if (filtered.isEmpty()) { label(grid, "Нет произведений с выбранным фильтром. Добавьте их через каталог или по ссылке.", 15, 0xffa2b2bc); return; }
        label(grid, start + 1 + "–" + end + " из " + filtered.size(), 13, 0xffa2b2bc);
        // Paging re-enters renderCards with the same arguments, which clears the grid and re-sorts
        // before drawing the new page.
        if (start > 0) action(grid, "Предыдущие 40", () -> renderCards(grid, source, read, q, Math.max(0, start - 40)));
        if (end < filtered.size()) action(grid, "Следующие 40", () -> renderCards(grid, source, read, q, end));
        // Counts complete history entries per work url; works missing from the map show 0.
        Map<String, Integer> completed = new HashMap<>(); for (JSONObject h : db.all("history:"))
            if (h.optBoolean("complete")) completed.put(h.optString("work"), completed.getOrDefault(h.optString("work"), 0) + 1);
        int columns = AppSettings.coverColumns(a); LinearLayout row = null;
        List<JSONObject> installedMedia = a.contentStore.summaries();
        for (int i = start; i < end; i++) {
            // A new row starts every columns items, counted from start, so each page begins on a
            // fresh row.
            if ((i - start) % columns == 0) { row = new LinearLayout(a); row.setGravity(Gravity.TOP); grid.addView(row); }
            JSONObject work = filtered.get(i); poster(row, work, read.getOrDefault(work.optString("url"), 0),
                    completed.getOrDefault(work.optString("url"), 0), columns, installedMedia);
        }
        // Pads the last row with weighted empty views so posters keep equal widths. For example, 7
        // items in 3 columns leave remainder 1 and add 2 spacers; remainder 0 adds none.
        if (row != null) for (int i = (end - start) % columns; i > 0 && i < columns; i++) row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
    }

    GradientDrawable surface(int fill, int stroke) {
        return HubTheme.shape(a, fill, stroke, false);
    }

    TextView text(String value, int size, int color) {
        TextView v = new TextView(a); v.setText(value); HubTheme.linearTextSize(v, size); HubTheme.text(v, color); return v;
    }
    String progressPosition(String workUrl) {
        // Non-site works have no position; while indexing, the value comes from homePositions with
        // an empty default.
        if (!siteWork(workUrl)) return ""; if (indexingHome) return homePositions.getOrDefault(workUrl, "");
        JSONObject synchronizedProgress = progressState(a, db, workUrl);
        JSONObject[] latest = new JSONObject[1];
        // Keeps the history entry with the greatest readAt; on equal readAt the first one seen
        // stays.
        db.forEach("history:", (key, item) -> { if (workUrl.equals(item.optString("work")) && (latest[0] == null || item.optLong("readAt") > latest[0].optLong("readAt"))) latest[0] = item; });
        return progressPosition(a, db, workUrl, synchronizedProgress, latest[0]);
    }

    static JSONObject progressState(Context context, LocalState state, String workUrl) {
        // Private-API adapters supply progress themselves; the "zazaza" source reads synced state
        // for the current account; any other source gets an empty object.
        SourceAccounts.Adapter adapter = SourceAccounts.get(SourceLinkData.source(workUrl));
        if (adapter != null && adapter.privateApi()) return adapter.progressState(context, workUrl);
        return "zazaza".equals(SourceLinkData.source(workUrl))
                ? state.sync(new SessionStore(context).account(), workUrl) : new JSONObject();
    }

    static String progressPosition(Context context, LocalState state, String workUrl,
                                   JSONObject synchronizedProgress, JSONObject latestHistory) {
        SourceAccounts.Adapter adapter = SourceAccounts.get(SourceLinkData.source(workUrl));
        // For private-API sources, the "local" or "remote" sub-object is chosen by dirtyPosition
        // and its position is read; other sources pick the local or remote string by dirty.
        JSONObject privateProgress = adapter != null && adapter.privateApi()
                ? synchronizedProgress.optJSONObject(synchronizedProgress.optBoolean("dirtyPosition") ? "local" : "remote") : null;
        String position = adapter != null && adapter.privateApi()
                ? (privateProgress == null ? "" : privateProgress.optString("position"))
                : (synchronizedProgress.optBoolean("dirty") ? synchronizedProgress.optString("local") : synchronizedProgress.optString("remote"));
        // An empty position falls back to the restored backup position. The timestamp passed on is
        // the later of changedAt and the history's readAt, with 0 when there is no history.
        return SkazkaCloudSync.position(state, workUrl, position.isEmpty()
                        ? BackupData.restoredPosition(state, workUrl, latestHistory) : position,
                Math.max(synchronizedProgress.optLong("changedAt"),
                        latestHistory == null ? 0 : latestHistory.optLong("readAt")));
    }

    static String progressLabel(String position) {
        return ChapterTitle.position(position);
    }

    static String chapterDisplayTitle(JSONObject chapter) {
        return ChapterTitle.compactLabel(chapter);
    }

    String localProgressLabel(String workUrl) {
        // While indexing, only the work's latest history record is scanned; otherwise all history
        // is.
        List<JSONObject> records = indexingHome
                ? (homeLatestHistory.get(workUrl) == null ? Collections.emptyList() : Collections.singletonList(homeLatestHistory.get(workUrl)))
                : db.all("history:");
        return localProgressLabel(workUrl, records);
    }

    static String localProgressLabel(String workUrl, List<JSONObject> records) {
        JSONObject history = null;
        for (JSONObject item : records) { ContentKind itemKind = ContentProgress.fromJson(item).kind;
            // Only text, mixed or media-core records for this work count, and the one with the
            // latest readAt wins.
            if (workUrl.equals(item.optString("work")) && (itemKind == ContentKind.TEXT || itemKind == ContentKind.MIXED || ContentEngine.usesMediaCore(itemKind)) && (history == null || item.optLong("readAt") > history.optLong("readAt"))) history = item; }
        if (history == null) return "";
        ContentProgress progress = ContentProgress.fromJson(history); boolean mediaKind = ContentEngine.usesMediaCore(progress.kind);
        // Media shows episode heading and elapsed time, adding the total only when it is known.
        if (mediaKind) { String episode = EpisodeTitle.heading(history.optString("url"), history.optString("title")); return episode + " · " + MediaCore.time(progress.position) + (progress.total > 0 ? " / " + MediaCore.time(progress.total) : ""); }
        String kind = progress.kind == ContentKind.MIXED ? "Смешанное" : "Текст";
        if (progress.complete) return kind + " · дочитано";
        // For example, position 37 of 120 gives 30.83, rounded to 31 %; a zero total shows 0 %,
        // and the result is clamped to 0..100.
        long percent = progress.total > 0 ? Math.max(0, Math.min(100, Math.round(progress.position * 100.0 / progress.total))) : 0; return kind + " · " + percent + " %";
    }

    int knownTotal(JSONObject work, List<JSONObject> downloads) {
        List<JSONObject> chapters = new ArrayList<>(); JSONArray embedded = work.optJSONArray("chapters");
        if (embedded != null) for (int i = 0; i < embedded.length(); i++) { JSONObject chapter = embedded.optJSONObject(i); if (chapter != null) chapters.add(chapter); }
        // Chapters combine those embedded in the work with downloads whose owning work matches its
        // url; chapterCount produces the total from this merged list.
        for (JSONObject download : downloads) if (a.workOf(download).equals(work.optString("url"))) chapters.add(download);
        return chapterCount(chapters);
    }

    java.util.Set<String> completedPaths(String workUrl, List<JSONObject> downloads) {
        java.util.Set<String> completed = new java.util.HashSet<>(); String cached = progressPosition(workUrl);
        JSONObject cachedWork = indexingHome && worksReady ? workCache.getOrDefault("work:" + workUrl, new JSONObject()) : db.get("work:" + workUrl);
        String readThrough = cachedWork.optString("readThrough"); String readThroughKey = ReadOrder.key(readThrough);
        // A chapter key counts as complete if its path is before the saved position, equals the
        // readThrough key, or is before readThrough; empty keys are never added.
        for (JSONObject download : downloads) { String path = download.optString("url"), key = progressKey(download); if (!key.isEmpty() && !path.isEmpty() && ReadOrder.before(path, cached)) completed.add(key); if (!key.isEmpty() && !readThrough.isEmpty() && (!readThroughKey.isEmpty() && key.equals(readThroughKey) || !path.isEmpty() && ReadOrder.before(path, readThrough))) completed.add(key); }
        // Complete history entries add their keys too, taken from the precomputed set while
        // indexing.
        if (indexingHome) completed.addAll(homeCompleted.getOrDefault(workUrl, Collections.emptySet())); else db.forEach("history:", (key, item) -> { if (workUrl.equals(item.optString("work")) && item.optBoolean("complete")) { String path = progressKey(item); if (!path.isEmpty()) completed.add(path); } });
        // When downloads exist, the result keeps only keys present among them; with no downloads
        // every collected key is kept.
        if (!downloads.isEmpty()) { java.util.Set<String> available = new java.util.HashSet<>(); for (JSONObject download : downloads) { String key = progressKey(download); if (!key.isEmpty()) available.add(key); } completed.retainAll(available); }
        return completed;
    }

    static final class FixedLibrarySection extends LinearLayout {
        FixedLibrarySection(Context context) { super(context); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A hidden section reports zero height but full width, so a gone header or footer
            // takes no vertical space in the list.
            if (getVisibility() == GONE) { setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), 0); return; }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
