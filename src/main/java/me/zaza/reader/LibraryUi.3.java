/*
 * Drives the library home screen: it filters, groups, sorts and shows the user's works, and builds
 * the common page chrome (header, buttons, rows, chips) used by other hub screens. rebuildHome
 * takes the merged list from works(), rebuilds the group index, runs each work through the search,
 * smart-selection, rule and field filters, then projects and sorts the survivors into
 * homeMatching, which the adapter, detail pane and empty state all read. Filter fields, scroll
 * anchor and per-URL maps such as homeLastRead and homeNews are shared state that callers must
 * fill before a rebuild. screen() resets navigation and reader state before any new page is built,
 * and close() releases listeners, callbacks and the worker.
 */
package me.zaza.reader;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

final class LibraryUi {
    Button backButton;
    boolean homeActive;
    HomeAdapter homeAdapter;
    LinearLayout homeContinueShelf;
    TextView homeCount;
    LinearLayout homeDetail, homeEmpty, homeHeader;
    ListView homeList;
    HomeRestore homeRestore;
    /**
     * Bumped for every restore so a HomeRestore can be told apart from the ones it replaced.
     */
    int homeRestoreGeneration;
    boolean homeRestorePending, indexingHome;
    Runnable pendingUndoCommit;
    HubProfileAvatar profileButton;
    HubPageHeader screenHeader;
    boolean selectionRoute;
    Runnable undoExpiry;
    HubLibrarySelectionUi workSelection;
    /**
     * A single thread, so indexing tasks submitted to it run one at a time in order.
     */
    final ExecutorService indexWorker = Executors.newSingleThreadExecutor();
    /**
     * "Все" in category and statusFilter means no restriction; an empty string does the same for
     * the other text filters.
     */
    String category = "Все", statusFilter = "Все", kindFilter = "", tagFilter = "", languageFilter = "", sourceFilter = "";
    /**
     * sort picks the comparator branch in compareLibraryWorks (0 is title only); the three flag
     * filters are passed to tri and skip nothing when 0.
     */
    int sort = 0, libraryMode = 0, downloadFilter = 0, unreadFilter = 0, newFilter = 0;
    String libraryQuery = "";
    /**
     * Insertion order is kept; rebuildHome drops keys that are no longer library rows.
     */
    final Set<String> selectedWorks = new LinkedHashSet<>();
    List<JSONObject> homeMatching = new ArrayList<>();
    Map<String, String> homePositions = new HashMap<>();
    Map<String, JSONObject> homeLatestHistory = new HashMap<>();
    Map<String, Integer> homeDownloads = new HashMap<>();
    Map<String, Integer> homeNews = new HashMap<>();
    Map<String, Long> homeLastRead = new HashMap<>();
    Map<String, JSONObject> offlineWorks = new HashMap<>();
    /**
     * Stays negative until the first indexing pass; while negative rebuildHome only shows the
     * loading text.
     */
    long indexedRevision = -1L;
    /**
     * homeAnchor and homeTop hold the scroll position that restoreHome brings back; both are
     * cleared when filters reset or the library becomes empty.
     */
    String homeAnchor = "";
    String homeDetailUrl = "";
    LibraryWorkGroups.Index libraryGroups = new LibraryWorkGroups.Index(Collections.emptyList(), "guest");
    final MainActivity a;
    final LocalState db;
    int homeTop;
    final Runnable redraw;
    final Runnable contentStructureRedraw;
    final LocalState.Listener importListener;
    SharedPreferences.OnSharedPreferenceChangeListener selectionOwnerListener;

    /**
     * A grouped work counts as read at the latest time of any of its URLs, taken from either the
     * row's readAt or homeLastRead. With readAt 100 and 300 across two rows and a homeLastRead of
     * 250, the result is 300; missing rows and URLs count as 0.
     */
    long sortRead(JSONObject work) {
        long read = 0;
        for (String url : libraryGroups.urls(work.optString("url"))) {
            JSONObject row = libraryGroups.rows.get(url);
            read = Math.max(read, Math.max(row == null ? 0 : row.optLong("readAt"), homeLastRead.getOrDefault(url, 0L)));
        }
        return read;
    }

    /**
     * Modes 1 to 5 sort newest or largest first by comparing right to left; mode 0 or any unknown
     * value gives 0 and falls through to the title.
     */
    int compareLibraryWorks(JSONObject left, JSONObject right, Map<String, Integer> unreadCounts) {
        int result = sort == 1 ? Long.compare(sortRead(right), sortRead(left))
                : sort == 2 ? Long.compare(right.optLong("updatedAt"), left.optLong("updatedAt"))
                : sort == 3 ? Integer.compare(homeNews.getOrDefault(right.optString("url"), 0),
                homeNews.getOrDefault(left.optString("url"), 0))
                : sort == 4 ? Long.compare(right.optLong("addedAt"), left.optLong("addedAt"))
                : sort == 5 ? Integer.compare(unreadCounts == null ? unreadCount(right)
                : unreadCounts.getOrDefault(right.optString("url"), 0), unreadCounts == null ? unreadCount(left)
                : unreadCounts.getOrDefault(left.optString("url"), 0))
                : 0;
        // Title, case-insensitive, breaks every tie, so equal keys still give a stable order.
        return result == 0 ? left.optString("title").compareToIgnoreCase(right.optString("title")) : result;
    }

    void rebuildHome() {
        rebuildHome(works());
    }

    void rebuildHome(List<JSONObject> currentWorks) {
        // Until the first index arrives only the loading message is shown and the shelf is
        // emptied, so stale cards never show with a zero count.
        if (indexedRevision < 0) {
            if (homeCount != null) {
                homeCount.setText(Localization.text(a, "Загружаем библиотеку…"));
                homeCount.setVisibility(View.VISIBLE);
            }
            if (homeEmpty != null)
                homeEmpty.setVisibility(View.GONE);
            if (homeContinueShelf != null)
                homeContinueShelf.removeAllViews();
            return;
        }
        long started = SystemClock.elapsedRealtime();
        // The previous flag is saved and put back in finally, so a rebuild nested inside another
        // leaves indexingHome true for the outer one.
        boolean nested = indexingHome;
        indexingHome = true;
        try {
            libraryGroups = new LibraryWorkGroups.Index(currentWorks, SourceWorkLinks.owner(a));
            // Selected works that left the library are pruned so actions never target a missing
            // row.
            if (currentWorkSelection()) selectedWorks.retainAll(libraryGroups.rows.keySet());
            homeMatching.clear();
            String[] terms = LibrarySearch.terms(libraryQuery);
            JSONObject selection = SmartSelections.active(this);
            JSONObject rules = HubLibraryRuleStore.load(a);
            long now = System.currentTimeMillis();
            Map<String, Integer> loadedUnreadCounts = new HashMap<>();
            // Each filter below rejects with continue; the cheap text search runs first and the
            // source-text match last.
            for (JSONObject item : currentWorks) {
                JSONObject work = libraryGroups.metadata(item);
                if (!LibrarySearch.matches(work, terms)) continue;
                String url = work.optString("url");
                String loadedLibraryStatus = work.optString("category", "Без категории");
                int downloads = homeDownloads.getOrDefault(url, 0);
                int loadedNews = homeNews.getOrDefault(url, 0);
                try {
                    JSONObject last = homeLatestHistory.get(url);
                    // Records whether the latest history entry was complete so later filters can
                    // read it from the work itself; a failing put is ignored and the work still
                    // goes on.
                    work.put("libraryLastComplete", last != null && last.optBoolean("complete"));
                } catch (Exception ignored) {
                }
                if (!SmartSelections.matches(selection, work, downloads, loadedNews,
                        unreadCount(work), homeLastRead.getOrDefault(url, 0L), now)) {
                    continue;
                }
                if (!HubLibraryFilters.matches(work, rules, downloads, loadedNews,
                        unreadCount(work), homeLastRead.getOrDefault(url, 0L))) {
                    continue;
                }
                if (!categoryMatch(work)) continue;
                if (!statusFilter.equals("Все") && !statusFilter.equals(loadedLibraryStatus))
                    continue;
                if (!tri(downloadFilter, downloads > 0)) continue;
                if (!tri(newFilter, loadedNews > 0)) continue;
                // Unread counts are stored only when the unread filter or sort mode 5 needs them,
                // and only for works that reached this point, which is the set that gets sorted.
                if (unreadFilter != 0 || sort == 5) {
                    int items = unreadCount(work);
                    loadedUnreadCounts.put(url, items);
                    if (!tri(unreadFilter, HubLibraryFilters.hasUnread(
                            work, items, homeLastRead.getOrDefault(url, 0L)))) continue;
                }
                if (!HubLibraryFilters.legacyTypeMatches(work, kindFilter)) continue;
                if (!containsFilter(work, tagFilter, "tags", "genres", "formats"))
                    continue;
                if (!containsFilter(work, languageFilter, "language", "lang"))
                    continue;
                // A blank source filter skips this block, so the URI is parsed only when needed.
                if (!sourceFilter.trim().isEmpty()) {
                    String source = work.optString("source");
                    // With no explicit source, the host of the work URL is used; a malformed URL
                    // makes URI.create throw, and a URL without a host gives null, so the text
                    // becomes empty.
                    if (source.isEmpty()) {
                        try {
                            source = URI.create(url).getHost();
                        } catch (Exception ignored) {
                        }
                    }
                    if (source == null) source = "";
                    String searchText = source + " " + SourceCatalog.title(work) + " "
                            + work.optString("sourceId");
                    // Matching is a lowercase substring test on the joined source, catalog title
                    // and source id, each part separated by a space.
                    if (!sourceFilter.trim().isEmpty() && !searchText.toLowerCase(Locale.ROOT)
                            .contains(sourceFilter.trim().toLowerCase(Locale.ROOT))) continue;
                }
                homeMatching.add(work);
            }
            // Matching works are collapsed into their groups using read times, positions and
            // preferred sources, and the projection replaces the list before sorting.
            List<JSONObject> projected = libraryGroups.project(homeMatching,
                    homeLastRead, homePositions, preferredSources());
            homeMatching.clear();
            homeMatching.addAll(projected);
            homeMatching.sort((left, right) -> compareLibraryWorks(left, right, loadedUnreadCounts));
            if (homeCount != null) {
                homeCount.setText("");
                homeCount.setVisibility(View.GONE);
            }
            // Screen readers hear the heading as shown versus total, e.g. 12 of 40 when filters
            // keep 12 of 40 groups.
            TextView libraryHeading = (TextView) a.content.findViewWithTag("hub:library-heading");
            if (libraryHeading != null) libraryHeading
                    .setContentDescription(Localization.text(a, "Моя библиотека")
                            + ", " + Localization.text(a, "Показано: {shown} из {total}")
                            .replace("{shown}", String.valueOf(homeMatching.size()))
                            .replace("{total}", String.valueOf(libraryGroups.count)));
            // The shelf, adapter and detail pane refresh only while the home screen is active; the
            // empty state and selection bar always update.
            if (homeContinueShelf != null && homeActive) continueShelf(homeContinueShelf, currentWorks);
            if (homeActive && homeAdapter != null) homeAdapter.notifyDataSetChanged();
            updateHomeEmpty(currentWorks.isEmpty());
            updateSelectionBar();
            if (homeActive && homeDetail != null) {
                JSONObject detail = null;
                // The detail pane keeps the work it showed if it is still in a matching group,
                // else falls back to the first match, else shows a no-results message.
                for (JSONObject item : homeMatching)
                    if (LibraryWorkGroups.contains(item, homeDetailUrl)) {
                        detail = item;
                        break;
                    }
                if (detail == null && !homeMatching.isEmpty())
                    detail = homeMatching.get(0);
                if (detail != null)
                    showHomeDetail(detail);
                else {
                    homeDetail.removeAllViews();
                    label(homeDetail, "Нет произведений с выбранными условиями", 16, -6114628);
                }
            }
        } finally {
            indexingHome = nested;
        }
        long duration = SystemClock.elapsedRealtime() - started;
        // Rebuilds of 120 ms or more are reported with their duration; the count is held at 1 or
        // more so an empty result never sends 0.
        if (duration >= 120)
            SkazkaReporter.feature(a, "library.rebuild.slow", SkazkaReporter.layout(a), "slow",
                    duration, Math.max(1, homeMatching.size()));
    }

    void restoreHome() {
        // Any restore already running is removed first, so only the newest one can move the list.
        if (homeRestore != null)
            homeRestore.remove();
        // A hidden header means the library is empty; with nothing matching there is nothing to
        // anchor to, so the list jumps to the top.
        if (homeHeader != null && homeHeader.getVisibility() == View.GONE
                && homeMatching.isEmpty()) {
            homeRestorePending = false;
            if (homeList != null)
                homeList.setSelection(0);
            return;
        }
        homeRestorePending = true;
        homeRestore = new HomeRestore(homeList, homeAnchor, homeTop,
                ++homeRestoreGeneration);
        homeRestore.start();
    }

    void close() {
        // Teardown stops the listener, the restore and the worker before the handler callbacks are
        // removed.
        a.getSharedPreferences("grouple-account", 0)
                .unregisterOnSharedPreferenceChangeListener(selectionOwnerListener);
        if (homeRestore != null) homeRestore.remove();
        indexWorker.shutdownNow();
        db.unregister(importListener);
        a.handler.removeCallbacks(redraw);
        a.handler.removeCallbacks(contentStructureRedraw);
        if (undoExpiry != null) a.handler.removeCallbacks(undoExpiry);
        // The field is cleared before the pending undo commit runs, so it runs once even if close
        // is called again.
        Runnable pending = pendingUndoCommit;
        pendingUndoCommit = null;
        if (pending != null) pending.run();
    }

    int dp(int value) {
        float density = a.getResources().getDisplayMetrics().density;
        // Truncates toward zero: 5 at density 2.75 gives 13.
        return (int) (value * density);
    }

    LinearLayout screen(String title, String subtitle) {
        return screen(title, subtitle, false);
    }

    LinearLayout screen(String title, String subtitle, boolean library) {
        // The old screen's scroll and selection state are saved before any field is reset; after
        // the reset they are gone.
        saveHome();
        if (workSelection != null) workSelection.saveScroll();
        workSelection = null;
        selectionRoute = false;
        homeActive = false;
        a.selectTab(null);
        a.contextAction(null);
        a.status.setOnClickListener(null);
        a.savePositionForNavigation();
        // Bumping openGeneration marks work started for the previous screen as stale.
        a.openGeneration += 1;
        a.setAppearanceScreen(library ? "library" : "other");
        a.remoteRestoring = false;
        a.activeChapter = null;
        a.closeReader();
        AppSettings.applyReader(a);
        a.content.removeAllViews();
        ScrollView scroll = new HubScrollView(a);
        scroll.setFillViewport(true);
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        boolean wide = expanded();
        // Wide layouts get 24 dp side padding, others 16.
        box.setPadding(dp(wide ? 24 : 16), dp(8), dp(wide ? 24 : 16), dp(22));
        scroll.addView(box);
        a.content.addView(scroll);
        screenHeader = new HubPageHeader(this, title);
        backButton = screenHeader.back;
        profileButton = screenHeader.profile;
        a.setPageHeader(screenHeader);
        // Each page built here goes back to home by default; callers can replace this with
        // setBack.
        setBack(this::home);
        if (!subtitle.isEmpty()) label(box, subtitle, 14, -6114628);
        a.status.setText("Skazka Hub");
        // Theme pass runs once the new tree is attached.
        a.content.post(() -> HubTheme.applyTree(a.content));
        return box;
    }

    /**
     * A null action marks a root page: the back button hides, and the profile button and bottom
     * bar show.
     */
    void setBack(Runnable action) {
        a.nativeBack = action;
        if (screenHeader != null) screenHeader.setRoot(action == null);
        if (backButton != null) {
            backButton.setVisibility(action == null ? View.GONE : View.VISIBLE);
        }
        if (profileButton != null) {
            profileButton.setVisibility(action == null ? View.VISIBLE : View.GONE);
        }
        if (a.bar != null) {
            a.bar.setVisibility(action != null ? View.GONE : View.VISIBLE);
        }
    }

    void choices(String title, String[] labels, Runnable... actions) {
        HubSheet.choices(a, title, labels, actions);
    }

    void label(LinearLayout target, String value, int size, int color) {
        TextView row = new TextView(a);
        row.setText(value);
        HubTheme.linearTextSize(row, size);
        HubTheme.text(row, color);
        row.setPadding(0, dp(5), 0, dp(9));
        // Sizes above 20 are treated as headings and drawn bold.
        if (size > 20) row.setTypeface(null, Typeface.BOLD);
        target.addView(row);
    }

    Button action(LinearLayout target, String value, Runnable callback) {
        Button button = new Button(a);
        button.setText(Localization.text(a, value));
        HubTheme.button(button, false);
        button.setOnClickListener(view -> callback.run());
        // Full width, wrapped height.
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.setMargins(0, dp(4), 0, dp(4));
        target.addView(button, parameters);
        return button;
    }

    Button primary(LinearLayout target, String value, Runnable callback) {
        Button button = action(target, value, callback);
        // Restyles the plain action button as the primary variant; the click handler and layout
        // stay as action() set them.
        HubTheme.button(button, true);
        return button;
    }

    TextView navigationRow(LinearLayout target, String title, String detail, Runnable callback) {
        return navigationRow(target, title, detail, callback, false);
    }

    void literalNavigationRow(LinearLayout target, String title, String detail, Runnable callback) {
        navigationRow(target, title, detail, callback, true);
    }

    private TextView navigationRow(LinearLayout target, String title, String detail, Runnable callback,
                           boolean data) {
        return HubRowGroup.navigation(this, target, title, detail, callback, data);
    }

    int homeBottomPadding() {
        // No bottom padding when nothing matches; modes 2 and 3 get 22 dp, all others 16.
        return dp(homeMatching.isEmpty() ? 0
                : libraryMode == 2 || libraryMode == 3 ? 22 : 16);
    }

    void updateHomeEmpty(boolean libraryIsEmpty) {
        if (homeEmpty == null)
            return;
        // Read before the header's visibility changes, since that visibility is the only record of
        // whether the library was empty.
        boolean libraryWasEmpty = homeHeader != null && homeHeader.getVisibility() == View.GONE;
        if (homeHeader != null)
            homeHeader.setVisibility(libraryIsEmpty ? View.GONE : View.VISIBLE);
        // A saved anchor is meaningless when the library becomes or stops being empty, so the
        // scroll is reset.
        if (libraryIsEmpty || libraryWasEmpty) {
            homeAnchor = "";
            homeTop = 0;
        }
        homeEmpty.removeAllViews();
        homeEmpty.setVisibility(homeMatching.isEmpty() ? View.VISIBLE : View.GONE);
        // Padding is set only when it differs, which avoids a needless relayout on each rebuild.
        if (homeList != null && homeList.getPaddingBottom() != homeBottomPadding()) {
            homeList.setPadding(0, 0, 0, homeBottomPadding());
        }
        if (!homeMatching.isEmpty())
            return;
        // An empty library gets 8 dp of top padding; a library that is only filtered gets 0 in
        // modes 2 and 3 and 6 in the others.
        homeEmpty.setPadding(dp(16), dp(libraryIsEmpty ? 8
                : libraryMode == 2 || libraryMode == 3 ? 0 : 6), dp(16), dp(22));
        View state = libraryIsEmpty ? HubLibraryStateUi.empty(this)
                : HubLibraryStateUi.filtered(this);
        homeEmpty.addView(state, new LinearLayout.LayoutParams(-1, -2));
    }

    void resetLibraryFilters() {
        resetLibraryFilters(true);
    }

    /**
     * The rule store, smart selection and all field filters are cleared; the search query is kept
     * when resetProjection is false, and sort and libraryMode are never touched.
     */
    void resetLibraryFilters(boolean resetProjection) {
        HubLibraryRuleStore.save(a, new JSONObject());
        AppSettings.prefs(a).edit().remove("librarySmartActive").apply();
        if (resetProjection) libraryQuery = "";
        statusFilter = "Все";
        category = "Все";
        sourceFilter = "";
        languageFilter = "";
        tagFilter = "";
        kindFilter = "";
        newFilter = 0;
        unreadFilter = 0;
        downloadFilter = 0;
        homeAnchor = "";
        homeTop = 0;
        // The cleared state is saved before reopening, so the reopened library reads it.
        persistHome();
        reopenLibrary();
    }

    List<JSONObject> works() {
        Map<String, JSONObject> byUrl = new LinkedHashMap<>();
        // Works hidden from the library also hide their offline copies.
        Set<String> hiddenUrls = new HashSet<>();
        // A work marked hiddenFromLibrary only records its URL here; works without a libraryMember
        // flag are treated as members.
        for (JSONObject work : cachedWorks()) {
            String url = work.optString("url");
            if (work.optBoolean("hiddenFromLibrary")) {
                hiddenUrls.add(url);
            } else if (work.optBoolean("libraryMember", true)) byUrl.put(url, work);
        }
        for (Map.Entry<String, JSONObject> entry : offlineWorks.entrySet()) {
            // Offline copies fill gaps only: a cached entry for the same URL wins, and hidden URLs
            // are skipped.
            if (!hiddenUrls.contains(entry.getKey())) byUrl.putIfAbsent(entry.getKey(), entry.getValue());
        }
        List<JSONObject> result = new ArrayList<>(byUrl.values());
        for (JSONObject work : result) {
            // Blank titles get the last path segment of the URL, written into the shared JSON
            // object itself; a failing put leaves the title as it was.
            if (work.optString("title").trim().isEmpty()) try {
                work.put("title", Uri.parse(work.optString("url")).getLastPathSegment());
            } catch (Exception ignored) {
            }
        }
        // Sorted by title, case-insensitive, so the order does not follow the order of the cache.
        result.sort((left, right) -> left.optString("title").compareToIgnoreCase(
                        right.optString("title")
                ));
        return result;
    }

    void card(LinearLayout target, JSONObject work, String action, Runnable callback) {
        HubWorkCardUi.compact(this, target, work, action, callback);
    }

    Button chip(String value, Runnable callback) {
        Button button = new Button(a);
        button.setText(Localization.text(a, value));
        HubTheme.button(button, false);
        button.setTextSize(12);
        button.setPadding(dp(12), dp(6), dp(12), dp(6));
        button.setOnClickListener(view -> callback.run());
        return button;
    }

    /**
     * Future times clamp to 0 minutes and read as just now; 90 minutes ago gives 1 hour, and 24
     * hours or more switches to a short date.
     */
    String relative(long time) {
        if (time <= 0) return "ещё не выполнялась";
        long minutes = Math.max(0, (System.currentTimeMillis() - time) / 60000);
        if (minutes < 1) return "только что";
        if (minutes < 60) return minutes + " мин назад";
        long hours = minutes / 60;
        if (hours < 24) return hours + " ч назад";
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time));
    }

    /**
     * True when any restriction is active, including saved rules and a smart selection; sort order
     * does not count, and only the query is trimmed before the check.
     */
    boolean libraryFiltering() {
        return !libraryQuery.trim().isEmpty()
                || HubLibraryRuleStore.load(a).length() > 0
                || !category.equals("Все")
                || !statusFilter.equals("Все") || !kindFilter.isEmpty() || !tagFilter.isEmpty()
                || !languageFilter.isEmpty() || !sourceFilter.isEmpty() || downloadFilter != 0
                || unreadFilter != 0 || newFilter != 0
                || !AppSettings.prefs(a).getString("librarySmartActive", "").isEmpty();
    }

}
