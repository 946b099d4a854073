/*
 * Holds the library screen's state and runs the cold load of the library home. The constructor
 * restores filters, sort, mode and the scroll anchor from preferences. It also registers a
 * LocalState listener that bumps revision counters, marks dirty works and schedules a debounced
 * redraw. startHome shows a loading shell and builds a HomeIndex on a single-thread executor. It
 * posts a cached startup snapshot first and the fresh index second, each applied on the main
 * handler only while a.openGeneration still matches loadingGeneration. The static compact helpers
 * shrink work and history JSON to the fields the list needs, and saveHome/persistHome write the
 * restored state back.
 */
package me.zaza.reader;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {
    static final String[] CATEGORIES = {"Без категории", "Буду читать", "Читаю", "Отложено", "Прочитано"};
    boolean allWorksPage;
    HomeIndex appliedHomeIndex;
    Button backButton;
    HubWorkSnapshot cachedCardSnapshot;
    long coldHomeStarted;
    int continueRenderGeneration;
    Runnable directChaptersOrigin;
    boolean homeActive;
    HomeAdapter homeAdapter;
    LinearLayout homeCards;
    LinearLayout homeContinueShelf;
    TextView homeCount;
    LinearLayout homeDetail;
    LinearLayout homeEmpty;
    LinearLayout homeHeader;
    ListView homeList;
    int homeOffset;
    LinearLayout homePage;
    HomeRestore homeRestore;
    int homeRestoreGeneration;
    boolean homeRestorePending;
    LinearLayout homeSelectionBar;
    LinearLayout homeUndoBar;
    boolean indexInFlight;
    boolean indexingHome;
    long lastLibraryScroll;
    boolean libraryDragging;
    volatile boolean libraryEditBusy;
    long loadingGeneration;
    Runnable pendingUndoCommit;
    HubWorkCardState pendingWorkPresentation;
    HubProfileAvatar profileButton;
    HubWorkCardState readerCardPresentation;
    HubReadingHistoryUi readingHistory;
    HubPageHeader screenHeader;
    boolean selectionMode;
    boolean selectionRoute;
    int shelfTop;
    HomeIndex startupIndex;
    boolean syncShowAll;
    long tileRevision;
    Runnable undoExpiry;
    HubCoverGallery.State workCardCover;
    WeakReference<HubCoverGallery> workCardGallery;
    int workCardOffset;
    Runnable workCardOrigin;
    long workCardRevision;
    HubLibrarySelectionUi workSelection;
    int workSelectionTop;
    boolean worksLoading;
    boolean worksReady;
    String work = "";
    /**
     * Single-thread executor, so index reads, signing, startup-cache writes and reading-index
     * upgrades from one load run in order and never overlap.
     */
    final ExecutorService indexWorker = Executors.newSingleThreadExecutor();
    final Map<String, int[]> chapterAnchors = new HashMap<>();
    String category = "Все";
    String statusFilter = "Все";
    String kindFilter = "";
    String tagFilter = "";
    String languageFilter = "";
    String sourceFilter = "";
    int sort = 0;
    int libraryMode = 0;
    int downloadFilter = 0;
    int unreadFilter = 0;
    int newFilter = 0;
    String shelfAnchor = "";
    String workSelectionAnchor = "";
    String libraryQuery = "";
    final Set<String> selectedChapters = new HashSet<>();
    String selectionWork = "";
    String chapterFilter = "Все";
    final Set<String> selectedWorks = new LinkedHashSet<>();
    final Set<String> pendingDeleteIds = new HashSet<>();
    String workSelectionOwner = "";
    String workSelectionSession = "";
    String homeData = "";
    List<JSONObject> homeMatching = new ArrayList<>();
    Map<String, String> homePositions = new HashMap<>();
    Map<String, JSONObject> homeLatestHistory = new HashMap<>();
    Map<String, Set<String>> homeCompleted = new HashMap<>();
    Map<String, Integer> homeDownloads = new HashMap<>();
    Map<String, Integer> homeNews = new HashMap<>();
    Map<String, Long> homeLastRead = new HashMap<>();
    Map<String, JSONObject> offlineWorks = new HashMap<>();
    /**
     * Starts at -1 while libraryRevision starts at 0, so the first cachedWorks check always sees a
     * difference once works are ready.
     */
    long indexedRevision = -1L;
    String homeAnchor = "";
    String homeDetailUrl = "";
    /**
     * Empty placeholder index under the "guest" owner until a real grouping is built.
     */
    LibraryWorkGroups.Index libraryGroups = new LibraryWorkGroups.Index(Collections.emptyList(), "guest");
    final Map<String, LibraryTile.InfoTask> tileTasks = new HashMap<>();
    // Access-ordered cache that keeps at most 256 tile infos.
    final Map<String, LibraryTile.Info> tileInfo = new LinkedHashMap<String, LibraryTile.Info>(128, 0.75F, true) {
        // With access order enabled, every get moves an entry to the tail, so the eldest entry is
        // the least recently used one.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, LibraryTile.Info> entry) {
            // Checked after each insert: the 257th entry makes size() 257, which evicts the eldest
            // and brings the map back to 256.
            return size() > 256;
        }
    };
    /**
     * Insertion-ordered, so cachedWorks returns works in the order the index put them.
     */
    final Map<String, JSONObject> workCache = new LinkedHashMap<>();
    /**
     * A concurrent set, because the import listener adds keys to it that the index rebuild reads.
     */
    final Set<String> dirtyWorks = ConcurrentHashMap.newKeySet();
    /**
     * Incremented once per library-affecting change, and compared against indexedRevision to
     * decide whether the visible index is stale.
     */
    final AtomicLong libraryRevision = new AtomicLong();
    final Object indexStateLock = new Object();
    /**
     * Highest revision whose change had no single work key, which means a full rebuild rather than
     * a per-work update; -1 means no such change.
     */
    final AtomicLong fullIndexRevision = new AtomicLong(-1L);
    long startupIndexRevision = -1L;
    String indexedVisualSignature = "";
    final Runnable libraryBack = this::reopenLibrary;
    Runnable workBack = () -> home();
    String continueSelectedUrl = "";
    String homeContinueSignature = "";
    String homePrimaryContinueUrl = "";
    String filtersSavedSignature = "";
    String viewSettingsSignature = "";
    String workCardUrl = "";
    String workCardSection = "main";
    String workCardParentTab = "library";
    /**
     * Bumped for every library-affecting or queue change, even the ones that trigger no redraw.
     */
    final AtomicLong cardProjectionRevision = new AtomicLong();
    String directChaptersWork = "";
    Runnable accountBack = () -> more();
    final MainActivity a;
    final LocalState db;
    int continueSelectedIndex;
    int homeTop;
    boolean descending;
    final Runnable redraw;
    final Runnable contentStructureRedraw;
    final LocalState.Listener importListener;
    SharedPreferences.OnSharedPreferenceChangeListener selectionOwnerListener;

    LibraryUi(MainActivity a) {
        this.a = a;
        db = new LocalState(a);
        HubViewSettings.restoreLibrary(a);
        SharedPreferences prefs = a.getPreferences(Context.MODE_PRIVATE);
        continueSelectedUrl = prefs.getString("libraryContinueWork", "");
        // Clamped so that a negative stored index becomes 0.
        continueSelectedIndex = Math.max(0, prefs.getInt("libraryContinueIndex", 0));
        libraryQuery = prefs.getString("libraryQuery", "");
        category = prefs.getString("libraryCategory", "Все");
        // The key is removed both here and in persistHome, so it never survives a start.
        prefs.edit().remove("libraryQuick").apply();
        statusFilter = prefs.getString("libraryStatusFilter", "Все");
        kindFilter = prefs.getString("libraryKindFilter", "");
        tagFilter = prefs.getString("libraryTagFilter", "");
        languageFilter = prefs.getString("libraryLanguageFilter", "");
        sourceFilter = prefs.getString("librarySourceFilter", "");
        // The download, unread and new filters are clamped to 0..2, sort to 0..5 and mode to 0..3,
        // so a stored 7 for libraryMode becomes 3 and a stored -1 becomes 0.
        downloadFilter = Math.max(0, Math.min(2, prefs.getInt("libraryDownloadFilter", 0)));
        unreadFilter = Math.max(0, Math.min(2, prefs.getInt("libraryUnreadFilter", 0)));
        newFilter = Math.max(0, Math.min(2, prefs.getInt("libraryNewFilter", 0)));
        sort = Math.max(0, Math.min(5, prefs.getInt("librarySort", 0)));
        libraryMode = Math.max(0, Math.min(3, prefs.getInt("libraryMode", 0)));
        homeAnchor = prefs.getString("libraryAnchor", "");
        homeTop = prefs.getInt("libraryTop", 0);
        chapterFilter = AppSettings.prefs(a).getString("chapterFilter", "Все");
        descending = AppSettings.prefs(a).getBoolean("chapterDescending", false);
        // Kept as a single Runnable field so the listener can remove a pending instance before
        // posting it again.
        redraw = this::refreshLibrary;
        contentStructureRedraw = this::refreshContentStructure;
        importListener = name -> {
            // Runs before the affectsLibrary early return, so "queue:" changes still invalidate
            // card projections.
            if (affectsLibrary(name) || name.startsWith("queue:")) cardProjectionRevision.incrementAndGet();
            // Only the view-filter key for the current owner is handled here; the library reopens
            // only if loadViewFilters reports a change and the home is active.
            if (name.equals("cloud:view-filters:" + HubViewSettings.owner(a))) {
                a.handler.post(() -> { if (loadViewFilters() && homeActive) reopenLibrary(); });
                return;
            }
            if (!affectsLibrary(name)) return;
            if (name.startsWith("content:")) {
                // Drops the 8-character "content:" prefix, so "content:abc" refreshes the
                // downloaded work "abc" without touching the revision counters.
                String workKey = name.substring(8);
                a.handler.post(() -> refreshDownloadedWork(workKey));
                return;
            }
            String workKey = changedWorkKey(name);
            // The lock keeps the revision bump together with its dirty-work or full-rebuild mark,
            // so a reader holding the same lock never sees one without the other.
            synchronized (indexStateLock) {
                long revision = libraryRevision.incrementAndGet();
                if (!workKey.isEmpty()) dirtyWorks.add(workKey);
                else fullIndexRevision.accumulateAndGet(revision, Math::max);
            }
            // Redraw only while the library or the work selection is visible.
            if (homeActive || selectionShowing()) {
                // Removing and re-posting debounces: a burst of changes arriving within 400 ms
                // collapses into one refreshLibrary call.
                a.handler.removeCallbacks(redraw);
                a.handler.postDelayed(redraw, 400);
            }
        };
        db.register(importListener);
        // Fires on any key change in the account preferences; the work selection ends once its
        // recorded owner no longer matches the current identity.
        selectionOwnerListener = (changedPrefs, key) -> a.handler.post(() -> {
            if (!workSelectionOwner.equals(ReaderStateWrites.identity(a))) finishWorkSelection();
        });
        a.getSharedPreferences("grouple-account", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(selectionOwnerListener);
    }

    void startHome() {
        // selectionRoute is saved before screen and selectTab and restored after them, so those
        // calls cannot leave it changed.
        boolean preserveRoutine = selectionRoute;
        LinearLayout shell = screen(allWorksPage ? "Моя библиотека" : "Библиотека", "", true);
        a.selectTab("library");
        selectionRoute = preserveRoutine;
        // A back action exists only on the all-works page, where it returns to home.
        setBack(allWorksPage ? this::home : null);
        a.setAppearanceScreen("library");
        HubLibraryStateUi.loading(this, shell);
        // Records which screen opening this load serves; results for an older opening are stashed
        // or merged instead of reopening the library.
        loadingGeneration = a.openGeneration;
        // Only one load runs at a time; a repeated call just redraws the loading shell and updates
        // the generation the running load will report to.
        if (worksLoading) return;
        worksLoading = true;
        coldHomeStarted = SystemClock.elapsedRealtime();
        // Captured before reading, so any change made during the read leaves libraryRevision ahead
        // and makes a later cachedWorks call request a new index.
        long loadRevision = libraryRevision.get();
        // A copy, so the worker reads a fixed set of pending deletions while the main thread goes
        // on changing pendingDeleteIds.
        Set<String> localDeletes = new HashSet<>(pendingDeleteIds);
        indexWorker.execute(() -> {
            try {
                HomeIndex cached = HubStartupCache.read(a);
                // The cached snapshot is shown first if it has works; startupIndexRevision -1
                // marks it as matching no revision, so it counts as stale until the fresh index
                // arrives.
                if (cached != null && !cached.indexedWorks.isEmpty()) a.handler.post(() -> {
                    if (a.isDestroyed() || a.openGeneration != loadingGeneration) return;
                    workCache.clear(); workCache.putAll(cached.indexedWorks);
                    startupIndex = cached; startupIndexRevision = -1;
                    // loadingGeneration is read again after reopenLibrary, so the fresh result
                    // posted later compares against the current opening.
                    worksReady = true; reopenLibrary(); loadingGeneration = a.openGeneration;
                });
                // Migrations and failure recovery run before the index read, so the index reflects
                // their changes.
                SourceDataMigration.onUpgrade(a);
                HubLibraryMigration.apply(a);
                DownloadQueue.recoverSourceFailures(a);
                // Passes mutateDisk false, so this cold read does not write to disk.
                HomeIndex index = readHomeIndex(localDeletes, false);
                Map<String, JSONObject> works = index.indexedWorks;
                a.handler.post(() -> {
                    if (a.isDestroyed()) return;
                    worksLoading = false; worksReady = true;
                    // If the user moved on to another screen, the index is only stashed, unless
                    // the library or the selection is still showing; then it is applied and the
                    // home rebuilt in place.
                    if (a.openGeneration != loadingGeneration) {
                        if (!homeActive && !selectionShowing()) {
                            workCache.clear(); workCache.putAll(works);
                            startupIndex = index; startupIndexRevision = loadRevision;
                        } else { applyHomeIndex(index, loadRevision); rebuildHome(); if (selectionShowing()) workSelection.refresh(); }
                    } else { startupIndex = index; startupIndexRevision = loadRevision; reopenLibrary(); }
                });
                // Signing happens on the worker after the index is posted; the signature is kept
                // only if that same index is still the applied one.
                signHomeIndex(index);
                a.handler.post(() -> { if (appliedHomeIndex == index) indexedVisualSignature = index.visualSignature; });
                // Writes the cache that the next cold start reads at the top of this task.
                HubStartupCache.write(a, index);
                upgradeReadingIndex(index);
            } catch (Exception error) {
                a.handler.post(() -> {
                    worksLoading = false;
                    if (!a.isDestroyed() && a.openGeneration == loadingGeneration) {
                        if (a.startup != null) a.startup.ready();
                        HubLibraryStateUi.error(this, shell, this::startHome);
                    }
                });
            }
        });
    }

    /**
     * Copies the listed fields verbatim when present and skips the rest; an exception partway
     * returns whatever was copied so far.
     */
    static JSONObject compactHistory(JSONObject source) {
        JSONObject compact = new JSONObject();
        try {
            for (String field : new String[]{"id", "contentId", "url", "work", "title", "kind", "contentKind", "positionUnit", "page", "total", "position", "positionTotal", "duration", "readAt", "updatedAt", "complete"}) {
                if (source.has(field)) compact.put(field, source.get(field));
            }
        } catch (Exception ignored) {}
        return compact;
    }

    /**
     * String fields are kept only when non-empty, booleans and longs whenever the key exists, and
     * a null source gives an empty object.
     */
    static JSONObject compactFields(JSONObject source) {
        JSONObject compact = new JSONObject();
        if (source == null) return compact;
        try {
            for (String field : new String[]{"url", "title", "category", "cover", "catalogCover", "kind", "source", "sourceId", "contentKind", "language", "lang", "importAccount", "readThrough", "publicationStatus", "status", "siteStatus", "sourceLinksOwner", "librarySearch"}) {
                String value = source.optString(field);
                if (!value.isEmpty()) compact.put(field, value);
            }
            for (String field : new String[]{"libraryMember", "hiddenFromLibrary", "completed"}) if (source.has(field)) compact.put(field, source.optBoolean(field));
            for (String field : new String[]{"readAt", "updatedAt", "addedAt"}) if (source.has(field)) compact.put(field, source.optLong(field));
            for (String field : LibraryWorkGroups.SHARED_LISTS) {
                JSONArray values = source.optJSONArray(field);
                if (values != null) compact.put(field, values);
            }
            JSONArray userCategories = source.optJSONArray("userCategories");
            if (userCategories != null) compact.put("userCategories", userCategories);
            JSONArray sourceLinks = source.optJSONArray("sourceLinks");
            if (sourceLinks != null) compact.put("sourceLinks", sourceLinks);
            JSONObject overrides = source.optJSONObject("metadataOverrides");
            if (overrides != null) {
                // Keep only the shared lists, kind and publication status of the overrides.
                JSONObject bounded = new JSONObject();
                // The bounded copy holds only the shared list fields, kind and publicationStatus
                // from the overrides.
                for (String field : LibraryWorkGroups.SHARED_LISTS)
                    if (overrides.has(field)) bounded.put(field, overrides.get(field));
                for (String field : new String[]{"kind", "publicationStatus"})
                    if (overrides.has(field)) bounded.put(field, overrides.get(field));
                compact.put("metadataOverrides", bounded);
            }
            if (source.has("internalWorkId")) compact.put("internalWorkId", source.getString("internalWorkId"));
            // The model is stored in compacted form, and its raw sourceMetadata kind and
            // publication status are kept as separate library fields; a workModel that is not an
            // object throws, so the later fields are skipped.
            if (source.has("workModel")) {
                JSONObject model = source.getJSONObject("workModel");
                compact.put("workModel", HubWorkProjection.compact(model));
                JSONObject raw = model.optJSONObject("sourceMetadata");
                if (raw != null) compact.put("libraryRawKind", raw.optString("kind"))
                        .put("librarySourcePublicationStatus", raw.optString("publicationStatus"));
            }
        } catch (Exception ignored) {}
        return compact;
    }

    static JSONObject compactWork(JSONObject source) {
        // Adds chapterCount to the compact fields, and only when a chapters array exists.
        JSONObject compact = compactFields(source);
        if (source == null) return compact;
        try {
            JSONArray chapters = source.optJSONArray("chapters");
            if (chapters != null) {
                // Counts distinct chapter progress keys.
                Set<String> unique = new HashSet<>();
                // Chapters sharing a progress key count once and empty keys are skipped, so keys
                // "a", "a" and "" give a chapterCount of 1.
                for (int index = 0; index < chapters.length(); index++) {
                    String chapterKey = progressKey(chapters.optJSONObject(index));
                    if (!chapterKey.isEmpty()) unique.add(chapterKey);
                }
                compact.put("chapterCount", unique.size());
            }
        } catch (Exception ignored) {}
        return compact;
    }

    static JSONObject compactWork(JSONObject source, String url, Set<String> completed, int unreadOverride) {
        // Summary building is delegated to HubReadingProjection, with progressKey as the way to
        // identify chapters.
        return HubReadingProjection.summarize(source, compactFields(source), url, completed, unreadOverride, LibraryUi::progressKey);
    }

    List<JSONObject> cachedWorks() {
        // A stale index is only re-requested while the library or the selection is visible; the
        // caller still gets the current, possibly stale, cache right away.
        if (worksReady && indexedRevision != libraryRevision.get() && (homeActive || selectionShowing()))
            requestHomeIndex();
        // Returns a copy, so callers can sort or filter it without touching workCache.
        return new ArrayList<>(workCache.values());
    }

    boolean expanded() {
        return a.expandedLayout();
    }

    int libraryWidthDp() {
        // Subtracts the side rail and padding: an 800 dp expanded screen gives 800-132-48 = 620,
        // and a 400 dp compact screen gives 400-36 = 364, with 360 as the floor.
        return Math.max(360, a.getResources().getConfiguration().screenWidthDp - (expanded() ? 132 : 0) - (expanded() ? 48 : 36));
    }

    int homeColumns() {
        // Modes 2 and 3 are single-column list layouts.
        if (libraryMode == 2 || libraryMode == 3) return 1;
        int dp = homeList != null && homeList.getWidth() > 0
            ? Math.round(homeList.getWidth() / a.getResources().getDisplayMetrics().density)
            : libraryWidthDp();
        // Before the list has been laid out, an expanded screen assumes the list gets three fifths
        // of the width.
        if (expanded() && (homeList == null || homeList.getWidth() == 0)) dp = dp * 3 / 5;
        int base = 2;
        int manual = AppSettings.prefs(a).getInt("coverColumns", 0);
        if (manual > 0) base = AppSettings.coverColumns(a);
        else if (libraryMode == 1) base = Math.max(3, AppSettings.coverColumns(a) + 1);
        else if (dp >= 600) base = 4;
        // Expanded screens without a manual column setting may exceed the base count, up to 5
        // columns, or 6 in mode 1.
        int max = expanded() && manual == 0 ? (libraryMode == 1 ? 6 : 5) : base;
        int tile = manual > 0 ? 80 : (libraryMode == 1 ? 90 : 124);
        // The column count is the usable width over the tile width, capped by max. For a 1000 dp
        // expanded screen with no list width yet: 1000-180 = 820, then 820*3/5 = 492, and
        // (492-32)/124 = 3 columns in mode 0.
        return Math.max(1, Math.min(max, Math.max(1, (dp - 32) / tile)));
    }

    void saveHome() {
        // Skipped while a restore is pending, so a half-restored scroll position does not
        // overwrite the saved anchor.
        if (!homeActive || homeRestorePending) return;
        if (homeList != null && homeList.getChildCount() > 0) {
            int columns = homeAdapter == null ? homeColumns() : homeAdapter.columns;
            // Converts the first visible row to an item index: row 5 with one header and 3 columns
            // gives (5-1)*3 = 12.
            int first = (homeList.getFirstVisiblePosition() - homeList.getHeaderViewsCount()) * columns;
            List<JSONObject> works = homeAdapter == null ? homeMatching : homeAdapter.items;
            homeAnchor = first >= 0 && first < works.size() ? works.get(first).optString("url") : "";
            // Pixel offset of the first visible child, which is negative when that row is partly
            // scrolled off.
            homeTop = homeList.getChildAt(0).getTop();
        }
        persistHome();
    }
    void persistHome() {
        a.getPreferences(Context.MODE_PRIVATE).edit()
            .putString("libraryContinueWork", continueSelectedUrl)
            .putInt("libraryContinueIndex", continueSelectedIndex)
            .putString("libraryQuery", libraryQuery)
            .putString("libraryCategory", category)
            .remove("libraryQuick")
            .putString("libraryStatusFilter", statusFilter)
            .putString("libraryKindFilter", kindFilter)
            .putString("libraryTagFilter", tagFilter)
            .putString("libraryLanguageFilter", languageFilter)
            .putString("librarySourceFilter", sourceFilter)
            .putInt("libraryDownloadFilter", downloadFilter)
            .putInt("libraryUnreadFilter", unreadFilter)
            .putInt("libraryNewFilter", newFilter)
            .putInt("librarySort", sort)
            .putInt("libraryMode", libraryMode)
            .putString("libraryAnchor", homeAnchor)
            .putInt("libraryTop", homeTop).apply();
        // Everything set in the constructor is written back, plus the view settings through
        // HubViewSettings.
        HubViewSettings.saveLibrary(this);
    }

    /**
     * A self-contained snapshot built on the index worker and handed to the main thread;
     * visualSignature is volatile because the worker sets it after the index is posted and the
     * main thread reads it.
     */
    static final class HomeIndex {
        volatile String visualSignature = "";
        String sourceAccount = "";
        Map<String, String> homePositions = new HashMap<>();
        Map<String, JSONObject> homeLatestHistory = new HashMap<>();
        Map<String, Set<String>> homeCompleted = new HashMap<>();
        Map<String, Integer> homeDownloads = new HashMap<>();
        Map<String, Integer> homeNews = new HashMap<>();
        Map<String, Long> homeLastRead = new HashMap<>();
        Map<String, JSONObject> offlineWorks = new HashMap<>();
        Map<String, JSONObject> indexedWorks = new LinkedHashMap<>();
        Map<String, String[]> indexUpgrades = new LinkedHashMap<>();
    }

    HomeIndex readHomeIndex(Set<String> localBookmarkDeletions) {
        // One-argument form writes to disk by default.
        return readHomeIndex(localBookmarkDeletions, true);
    }

    HomeIndex readHomeIndex(Set<String> localBookmarkDeletions, boolean mutateDisk) {
        // Passes no known works and no dirty keys, which asks for a full read.
        return readHomeIndex(localBookmarkDeletions, null, Collections.emptySet(), mutateDisk);
    }

    HomeIndex readHomeIndex(Set<String> localBookmarkDeletions,
                            Map<String, JSONObject> knownWorks,
                            Set<String> dirtyKeys) {
        // Incremental form that writes to disk, reusing knownWorks and refreshing the dirtyKeys
        // entries.
        return readHomeIndex(localBookmarkDeletions, knownWorks, dirtyKeys, true);
    }

}
