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
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
        this.activity = a;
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
                // Signed and cached before the index is posted, so the main thread never edits
                // works that the worker is still serializing.
                signHomeIndex(index);
                // Writes the cache that the next cold start reads at the top of this task.
                HubStartupCache.write(a, index);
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
                // The signature is kept only if that same index is still the applied one.
                a.handler.post(() -> { if (appliedHomeIndex == index) indexedVisualSignature = index.visualSignature; });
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

    /*
     * Builds the library home index and applies it to the screen. A background pass gathers reading
     * history, restored, synced and cloud positions, downloads, chapter news and the stored library
     * projection into a HomeIndex, signs its visible state and posts it back to the UI thread. Writers
     * add "work:" keys to dirtyWorks and bump libraryRevision under indexStateLock. requestHomeIndex
     * snapshots both, runs readHomeIndex on indexWorker, and then calls applyHomeIndex, which swaps in
     * the live maps. Whenever indexedRevision falls behind libraryRevision another pass is requested.
     * The static helpers derive keys, labels, counts and filter matches for tiles.
     */

    /**
     * Order matters. History sets lastRead, latest entries and default positions first. A restored
     * position wins only over older history, sync and site-account positions then override, and a
     * cloud position needs a newer readAt. The projection runs last because it reads positions,
     * completions and downloads. With a null base every index record is projected; otherwise base
     * is copied and only changedIds are re-projected.
     */
    HomeIndex readHomeIndex(Set<String> skipped, Map<String,JSONObject> base, Set<String> changedIds, boolean sign) {
        HomeIndex result = new HomeIndex(); db.forEach("history:",(key,value)-> {
            String url = value.optString("work"); if (url.isEmpty()) return;
            long at = value.optLong("readAt");
            // lastRead keeps the largest readAt per work across all history records.
            result.homeLastRead.put(url,Math.max(result.homeLastRead.getOrDefault(url,0L),at));
            JSONObject latest = result.homeLatestHistory.get(url);
            // Only a strictly newer readAt replaces the stored entry, so on a tie the first record
            // seen stays.
            if (latest == null || at > latest.optLong("readAt"))
                result.homeLatestHistory.put(url,compactHistory(value));
            // Completed chapters are grouped per work by progressKey, and records whose key is
            // empty are dropped.
            if (value.optBoolean("complete")) { String completedKey=progressKey(value); if(!completedKey.isEmpty())
                result.homeCompleted.computeIfAbsent(url,k->new HashSet<>()).add(completedKey); } });
        for (Map.Entry<String,JSONObject> entry : result.homeLatestHistory.entrySet()) {
            String url = entry.getValue().optString("url");
            // The position is built from the latest history entry. For example, url X and page 3
            // give "X#page=3", and a missing page gives "#page=0".
            if (!url.isEmpty()) result.homePositions.put(entry.getKey(),
                    url+"#page="+entry.getValue().optInt("page"));
        }
        db.forEach("restored:",(key,value)-> { try {
            String url = key.substring("restored:".length());
            long at = value.optLong("restoredAt"); JSONObject latest = result.homeLatestHistory.get(url);
            // The restored position applies only when no history exists or restoredAt is strictly
            // later than the latest history readAt.
            if (!value.optString("position").isEmpty() && (latest == null || at > latest.optLong("readAt")))
                result.homePositions.put(url,value.optString("position")); } catch (Exception ignored) {} });
        result.sourceAccount = new SessionStore(a).account();
        // Dirty sync records contribute their local position, others their remote one. They are
        // applied after history and restores and so override them.
        db.forEach("sync:"+result.sourceAccount+":",(key,value)-> { String position =
                value.optString(value.optBoolean("dirty") ? "local" : "remote"); if (!position.isEmpty())
                result.homePositions.put(value.optString("work"),position); });
        for (SourceCatalog.Provider p : SourceCatalog.connected(a)) {
            SourceAccounts.Adapter adapter = SourceAccounts.get(p.id());
            // Only adapters that use the private API and are connected contribute positions.
            if (adapter == null || !adapter.privateApi() || !adapter.connected(a)) continue;
            db.forEach(SiteAccountSync.prefix(adapter.partition(a)),(k,v)-> {
                // Records marked as a conflict are skipped, so the position set earlier stays.
                if (v.optBoolean("conflict")) return;
                JSONObject state = v.optJSONObject(v.optBoolean("dirtyPosition") ? "local" : "remote");
                if (state != null && !state.optString("position").isEmpty())
                    result.homePositions.put(v.optString("work"),state.optString("position")); });
        }
        String signedUid = new SkazkaAccountStore(a).userId();
        db.forEach("cloud:position:",(key,value)-> {
            // Облачная позиция учитывается только для текущего вошедшего пользователя.
            if (signedUid.isEmpty() || !signedUid.equals(value.optString("userId"))) return;
            String url = key.substring("cloud:position:".length());
            // The cloud record must beat the larger of history lastRead and the sync record's
            // changedAt. With lastRead 100 and changedAt 150, a cloud readAt of 120 is ignored; at
            // 200 it sets the position and lastRead becomes 200.
            long readAt = Math.max(result.homeLastRead.getOrDefault(url,0L),
                    db.sync(result.sourceAccount,url).optLong("changedAt"));
            if (value.optLong("readAt") > readAt &&
                    !value.optString("position").isEmpty()) {
                result.homePositions.put(url,value.optString("position"));
                result.homeLastRead.put(url,value.optLong("readAt")); }
        });
        // Each remaining content summary adds one download to its work. Summaries with no work are
        // ignored.
        a.contentStore.forEachSummary(content -> { if (skipped.contains(content.optString("id"))) return;
            String work = a.workOf(content); if (work.isEmpty()) return;
            result.homeDownloads.put(work,1+result.homeDownloads.getOrDefault(work,0));
            // The first summary for a work creates its offline entry. The title falls back from
            // workTitle to title to the "Без названия" default.
            if (!result.offlineWorks.containsKey(work)) { try { String title=content.optString("workTitle").trim();
                    result.offlineWorks.put(work,new JSONObject().put("url",work)
                    .put("title",title.isEmpty()?content.optString("title","Без названия"):title)
                    .put("libraryMember",true)); } catch (Exception ignored) {} } });
        db.forEach("chapter-news:",(key,value)-> { String url=value.optString("work");
            // Counts one news item per chapter-news record for its work.
            if (!url.isEmpty()) result.homeNews.put(url,1+result.homeNews.getOrDefault(url,0)); });
        // A record with no url removes its key from indexedWorks. Records with an old
        // libraryReadingIndex or a changed recipe are queued for rewriting only if they carry
        // chapters, and the work is still projected from its current content.
        BiConsumer<String, JSONObject> readProjection = (url,value)-> {
            String workUrl=value.optString("url"); if (workUrl.isEmpty()) { result.indexedWorks.remove(url); return; }
            // Записи со старой схемой индекса чтения переписываются позже.
            if (value.optInt("libraryReadingIndex") != 2 ||
                    !ReadOrder.recipe(workUrl).equals(value.optString("libraryReadingRecipe")))
                if (value.optJSONArray("chapters") != null)
                    try { result.indexUpgrades.put(url,new String[]{ value.toString(), null }); }
                    catch (Exception ignored) {}
            JSONObject work = compactWork(value,result.homePositions.getOrDefault(workUrl,""),
                    result.homeCompleted.getOrDefault(workUrl,Collections.emptySet()),
                    result.homeDownloads.getOrDefault(workUrl,0));
            JSONObject latest = result.homeLatestHistory.get(workUrl);
            try { work.put("libraryLastComplete",latest != null && latest.optBoolean("complete")); }
            catch (Exception ignored) {}
            if (work.has("url")) result.indexedWorks.put(url,work);
        };
        // The incremental path starts from the base copy, so works whose keys are not in
        // changedIds keep their earlier projection.
        if (base == null) db.forEachLibraryIndex(readProjection);
        else { result.indexedWorks.putAll(base); for (String url : changedIds)
            readProjection.accept(url,db.libraryIndex(url)); }
        if (sign) signHomeIndex(result);
        return result;
    }

    // Подпись видимого состояния полки: SHA-256 от канонического JSON.
    void signHomeIndex(HomeIndex result) {
        // All maps that feed the tiles, plus owner, account and provider titles, go into one
        // object. Any change there yields a new digest, which makes applyHomeIndex reset the tile
        // caches.
        try {
            Map<String,String> titles = new HashMap<>(); for (JSONObject v : result.indexedWorks.values())
                titles.put(v.optString("url"),SourceCatalog.title(v));
            // Прочитано не позже, чем 30 дней назад.
            Map<String,Boolean> aged = new HashMap<>();
            long signatureNow = System.currentTimeMillis();
            // A work is aged when its readAt is positive and at least 30 × 86,400,000 ms old.
            // Because this uses the current time, the signature can change with no new data once a
            // work crosses the threshold.
            for (Map.Entry<String,Long> seen : result.homeLastRead.entrySet())
                aged.put(seen.getKey(),seen.getValue() > 0 &&
                        signatureNow - seen.getValue() >= 2592000000L);
            JSONObject visual = new JSONObject()
                    .put("owner",SourceWorkLinks.owner(a))
                    .put("sourceAccount",result.sourceAccount)
                    .put("aged",new JSONObject(aged))
                    .put("providerTitles",new JSONObject(titles))
                    .put("works",new JSONObject(result.indexedWorks))
                    .put("offline",new JSONObject(result.offlineWorks))
                    .put("positions",new JSONObject(result.homePositions))
                    .put("history",new JSONObject(result.homeLatestHistory))
                    .put("downloads",new JSONObject(result.homeDownloads))
                    .put("news",new JSONObject(result.homeNews))
                    .put("lastRead",new JSONObject(result.homeLastRead));
            // Any failure here is rethrown as IllegalStateException. requestHomeIndex swallows it,
            // so the pass simply produces no result.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(SkazkaCloudData.canonical(visual).getBytes(StandardCharsets.UTF_8));
            result.visualSignature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception error) { throw new IllegalStateException("library_projection_signature",error); }
    }

    /**
     * Hands the queued records to the store and then clears the queue, so a second call does
     * nothing. It runs on the worker after the result has been posted.
     */
    void upgradeReadingIndex(HomeIndex result) {
        if (result.indexUpgrades.isEmpty()) return;
        db.store.upgradeReadingIndex(result.indexUpgrades); result.indexUpgrades.clear();
    }

    boolean applyHomeIndex(HomeIndex result, long revisionSnapshot) {
        // An empty signature always counts as changed, so an unsigned index always resets the tile
        // caches.
        boolean visualChanged = result.visualSignature.isEmpty() ||
                !result.visualSignature.equals(indexedVisualSignature);
        appliedHomeIndex = result;
        if (visualChanged) tileRevision++;
        if (visualChanged) { tileInfo.clear(); tileTasks.clear(); }
        indexedVisualSignature = result.visualSignature;
        // workCache mirrors indexedWorks and serves as the base for the next incremental pass.
        workCache.clear(); workCache.putAll(result.indexedWorks);
        synchronized (indexStateLock) {
            // Dirty keys are cleared only if nothing changed after the snapshot. If the revision
            // moved from 5 to 6 meanwhile, the keys stay for the next pass.
            if (libraryRevision.get() == revisionSnapshot) dirtyWorks.clear();
        }
        homePositions=result.homePositions;
        homeLatestHistory=result.homeLatestHistory;
        homeCompleted=result.homeCompleted; homeDownloads=result.homeDownloads;
        homeNews=result.homeNews; homeLastRead=result.homeLastRead;
        offlineWorks=result.offlineWorks;
        // Recording the snapshot revision lets callers detect staleness by comparing it with
        // libraryRevision.
        indexedRevision=revisionSnapshot;
        return visualChanged; }

    /**
     * Applies the startup index at most once, then requests a fresh pass if the published revision
     * is newer than what was applied.
     */
    void indexHome() {
        long publishedRevision = libraryRevision.get();
        if (startupIndex != null) applyHomeIndex(startupIndex,startupIndexRevision);
        startupIndex = null; startupIndexRevision = -1;
        if (!worksLoading && indexedRevision!=publishedRevision) requestHomeIndex();
    }

    /**
     * Returns early while works are loading, a pass is running or the activity is gone. The skip
     * set, revision, dirty keys and base are all captured before the worker starts.
     */
    void requestHomeIndex() {
        if (worksLoading || indexInFlight || a.isDestroyed()) return;
        indexInFlight = true;
        Set<String> skipped = new HashSet<>(pendingDeleteIds);
        long requestedRevision; Set<String> changed; Map<String,JSONObject> base;
        synchronized(indexStateLock) { requestedRevision=libraryRevision.get();
            changed=new HashSet<>(dirtyWorks);
            // Reuse workCache only when works are ready, an index was applied, no full reindex is
            // newer, and between 1 and 64 keys changed. For example, 65 dirty keys force a full
            // scan.
            base=worksReady && indexedRevision>=0 && fullIndexRevision.get()<=indexedRevision
                && !changed.isEmpty() && changed.size()<=64
                ? new LinkedHashMap<>(workCache) : null; }
        indexWorker.execute(() -> {
            // Exceptions leave result null, and the posted block then only clears indexInFlight.
            HomeIndex result=null; try { result=readHomeIndex(skipped,base,changed); }
            catch (Exception ignored) {}
            HomeIndex built=result;
            a.handler.post(() -> {
            indexInFlight=false;
            // The result is discarded when neither home nor the selection screen is showing, and
            // indexedRevision is not updated.
            if (a.isDestroyed() || (!homeActive && !selectionShowing())) return;
            // If the visuals are unchanged, only homeData is refreshed, and another pass follows
            // if the revision moved meanwhile.
            if(built==null)return; if(!applyHomeIndex(built,requestedRevision)){ homeData=librarySnapshot();
                if(libraryRevision.get()!=requestedRevision) requestHomeIndex(); return; }
            if(selectionShowing()){ rebuildHome(); workSelection.refresh(); if(libraryRevision.get()!=requestedRevision) requestHomeIndex(); return; }
            // While dragging, the redraw is rescheduled for 500 ms later. Removing the pending
            // callback first keeps only one redraw queued.
            if(libraryDragging){a.handler.removeCallbacks(redraw);a.handler.postDelayed(redraw,500);return;}
            // The current home state is saved before the rebuild unless a restore is still
            // pending.
            if(!homeRestorePending) saveHome();
            rebuildHome(); homeData=librarySnapshot(); restoreHome();
            if(libraryRevision.get()!=requestedRevision) requestHomeIndex();
            });
            // Writing the startup cache and upgrading records happen on the worker after the post,
            // so the UI may apply the result before they finish.
            if(built!=null){ HubStartupCache.write(a,built); upgradeReadingIndex(built); }
        });
    }

    /**
     * True for keys under any prefix that feeds the home index; null gives false.
     */
    static boolean affectsLibrary(String key) {
        if (key == null) return false;
        for (String prefix : new String[] {
                "content:", "work:", "history:", "restored:", "sync:",
                "site-state:", "cloud:position:", "chapter-news:", "import:" })
            if (!key.startsWith(prefix)) continue;
            else return true;
        return false;
    }

    /**
     * Maps a changed store key to its "work:" key. "restored:abc" gives "work:abc", sync and
     * history records use their stored work field, and "work:" alone or any other key gives "".
     */
    String changedWorkKey(String key) {
        if (key==null) return "";
        if (key.startsWith("work:")&&key.length()>5) return key;
        if (key.startsWith("restored:")) { String u=key.substring(9); if(!u.isEmpty())return "work:"+u; }
        if (key.startsWith("sync:")||key.startsWith("history:")) {
            String u=db.get(key).optString("work"); if(!u.isEmpty())return "work:"+u; }
        return "";
    }

    void refreshDownloadedWork(String url) {
        if (url == null || url.isEmpty() || a.isDestroyed()) return;
        // The dirty key and the revision bump happen under one lock so a concurrent snapshot
        // cannot take one without the other. The redraw is debounced to 400 ms.
        synchronized (indexStateLock) { dirtyWorks.add("work:" + url); libraryRevision.incrementAndGet(); }
        if (homeActive || selectionShowing()) { a.handler.removeCallbacks(redraw);
            a.handler.postDelayed(redraw,400); }
    }

    /**
     * Rebuilds from the current maps without a new index pass, skipping while dragging.
     */
    void refreshContentStructure() {
        if (!homeActive || a.isDestroyed() || homeList==null) return;
        if(libraryDragging)return;
        saveHome();
        rebuildHome();
        homeData=librarySnapshot(); restoreHome();
    }

    /**
     * Counts summaries per work as readHomeIndex does, but without excluding pending deletions.
     */
    Map<String,Integer> downloadCounts() { Map<String,Integer> counts = new HashMap<>();
        for (JSONObject item : a.contentStore.summaries()) { String work = a.workOf(item);
            if (!work.isEmpty()) counts.put(work,1+counts.getOrDefault(work,0)); } return counts; }

    /**
     * Trims the url and normalizes it as a chapter url. If normalization throws, the trimmed text
     * is returned.
     */
    static String urlKey(String url) {
        if (url == null) return "";
        String value = url.trim();
        if (value.isEmpty()) return "";
        try { return UrlPolicy.chapterUrl(value); } catch (Exception ignored) { return value; }
    }

    /**
     * Prefers "url:" plus the normalized url. Otherwise it uses "id:site:id", taking
     * sourceContentId before id; an empty site gives "id::x", and no id gives "".
     */
    static String contentKey(JSONObject item) {
        if (item == null) return "";
        String url = urlKey(item.optString("url"));
        if (!url.isEmpty()) return "url:" + url;
        String site = item.optString("sourceId").trim();
        String id = item.optString("sourceContentId").trim();
        if (id.isEmpty()) id = item.optString("id").trim();
        return id.isEmpty() ? "" : "id:" + site + ":" + id;
    }

    /**
     * Uses the ReadOrder key of the url, falling back to contentKey when that key is empty.
     */
    static String progressKey(JSONObject item) {
        if (item == null) return "";
        String url = ReadOrder.key(item.optString("url"));
        return url.isEmpty() ? contentKey(item) : url;
    }

    static boolean downloadable(JSONObject item) {
        ContentDownloadSpec spec = ContentDownloadSpec.fromItem(item);
        return spec.downloadableNow()
                || ContentDownloadExecutors.available(spec.plan);
    }

    static boolean siteWork(String url) {
        try { return UrlPolicy.site(url); } catch (Exception error) { return false; }
    }

    /**
     * Text and mixed content get fixed labels. Otherwise the count comes from the pages array
     * length or pageCount: 12 gives "✓ Скачано · 12 стр.", and 0 gives no suffix.
     */
    static String savedLabel(JSONObject item) {
        if (item == null) return "";
        ContentKind kind = ContentDescriptor.from(item).kind;
        if (kind == ContentKind.TEXT) return "✓ Скачано · текст";
        if (kind == ContentKind.MIXED) return "✓ Скачано · смешанное";
        JSONArray pages = item.optJSONArray("pages");
        int count = pages != null ? pages.length() : item.optInt("pageCount", 0);
        return "✓ Скачано" + (count > 0 ? " · " + count + " стр." : "");
    }

    /**
     * Counts distinct non-empty progress keys, so duplicate chapters count once.
     */
    static int chapterCount(Collection<JSONObject> items) {
        Set<String> chapters = new HashSet<>(); for (JSONObject item : items) {
            String key = progressKey(item); if (!key.isEmpty()) chapters.add(key);
        } return chapters.size();
    }

    /**
     * Revision plus the hash codes of positions, downloads and news. An unchanged string lets
     * refreshLibrary skip the rebuild.
     */
    String librarySnapshot() { return libraryRevision.get() + ":" + homePositions.hashCode() + ":" + homeDownloads.hashCode() + ":" + homeNews.hashCode(); }

    /**
     * With the selection shown, a stale index triggers a pass, otherwise the selection just
     * updates. Home refreshes only when it is visible, no chapter is open and the list exists.
     */
    void refreshLibrary() {
        if (selectionShowing()) {
            if(indexedRevision!=libraryRevision.get()) requestHomeIndex();
            else workSelection.update(); return;
        }
        if (!homeActive || a.isDestroyed() || a.activeChapter != null || homeList == null) return;
        if (libraryDragging){a.handler.postDelayed(redraw,500);return;}
        if (indexedRevision != libraryRevision.get()) { requestHomeIndex(); return; }
        String next = librarySnapshot(); if (next.equals(homeData)) return;
        saveHome(); rebuildHome(); homeData = next; restoreHome();
    }

    /**
     * Deduplicates chapters by contentKey. A later duplicate replaces the value but keeps the
     * first one's position in the order.
     */
    List<JSONObject> homeKnown(JSONObject compact) {
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        JSONArray chapters = compact.optJSONArray("chapters");
        if (chapters != null) {
            for (int index = 0; index < chapters.length(); index++) {
                JSONObject value = chapters.optJSONObject(index);
                if (value == null) continue;
                String key = contentKey(value);
                if (!key.isEmpty()) merged.put(key, value);
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Uses libraryUnreadCount when present. Otherwise it takes the largest of the distinct known
     * chapters, chapterCount and downloads, minus completed paths: 10, 12 and 3 with 4 completed
     * gives 8. The result is never below 0.
     */
    int unreadCount(JSONObject item) {
        int unread;
        if (item.has("libraryUnreadCount")) unread = item.optInt("libraryUnreadCount");
        else { String url = item.optString("url"); List<JSONObject> known = homeKnown(item);
            unread = Math.max(Math.max(chapterCount(known), item.optInt("chapterCount",0)),
                homeDownloads.getOrDefault(url,0)) - completedPaths(url,known).size(); }
        return Math.max(0, unread); }

    /**
     * Trimmed, non-empty labels in first-seen order, with exact duplicates dropped.
     */
    Set<String> userCategories(JSONObject card) {
        Set<String> result = new LinkedHashSet<>(); JSONArray values = card.optJSONArray("userCategories");
        if (values != null) for (int i=0;i<values.length();i++) { String label=values.optString(i).trim();
            if(!label.isEmpty()) result.add(label); }return result;    }

    /**
     * Sorted ignoring case. Among case variants, the first spelling met is kept.
     */
    List<String> customCategories() { Set<String> result=new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for(JSONObject work:works())result.addAll(userCategories(work)); return new ArrayList<>(result); }

    boolean categoryMatch(JSONObject work) { if(category.equals("Все"))return true;
        // The "Коллекция: " prefix is 11 characters, so substring(11) yields the collection label.
        // Any other category is compared with the work's category, which defaults to "Без
        // категории".
        if(category.startsWith("Коллекция: "))return userCategories(work).contains(category.substring(11));
        return category.equals(work.optString("category","Без категории")); }

    /**
     * Joins the named fields with a leading space each, expands array items one by one, and
     * lowercases with the root locale.
     */
    String fieldText(JSONObject item,String...keys){StringBuilder text=new StringBuilder();for(String key:keys){Object value=item.opt(key);if(value instanceof JSONArray array)for(int i=0;i<array.length();i++)text.append(' ').append(array.optString(i));else if(value!=null)text.append(' ').append(String.valueOf(value));}return text.toString().toLowerCase(Locale.ROOT);}
    /**
     * A blank needle matches everything. Otherwise the trimmed, lowercased needle must occur in
     * fieldText.
     */
    boolean containsFilter(JSONObject item,String needle,String...keys){return needle.trim().isEmpty()||fieldText(item,keys).contains(needle.trim().toLowerCase(Locale.ROOT));}
    // 0 — любой, 1 — только с признаком, 2 — только без признака.
    boolean tri(int mode,boolean enabled){return mode==0||mode==1&&enabled||mode==2&&!enabled;}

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
        // Until any index, cached or fresh, is applied only the loading message is shown and the
        // shelf is emptied, so stale cards never show with a zero count.
        if (indexedRevision < 0 && appliedHomeIndex == null) {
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

    /*
     * Builds the library home pieces: a paged "continue reading" shelf with one card per work, the
     * selection look of those cards, a library actions menu, and a row of quick filter chips.
     * continueShelf keeps works that have a saved position or a last-read time, passes them through
     * libraryGroups, sorts them newest-first, caps them at ten, and renders each with continueCard.
     * The home* maps are per-url lookups that callers fill before rendering; the shelf reads them to
     * filter the works and to build its change signature. Cards read selectedWorks and
     * currentWorkSelection() at tap time, so one tap either opens a work or toggles its selection.
     */
    final MainActivity activity;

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

    /*
     * Builds and drives the library home screen: its heading, category, sort and view-mode pickers,
     * and the inline multi-selection of works. Filter and view settings load from preferences only
     * when the owner identity or the synced library section changes, and each picker writes its
     * choice, persists it and rebuilds the page through reopenLibrary. Selection state is tied to the
     * current owner identity and a random session id, and it is dropped as soon as that identity
     * changes or the activity is going away. Presentation state goes into a Bundle with its owner and
     * is restored only for the same owner. Work-card snapshots are built on one background thread and
     * delivered back through the activity handler.
     */

    /**
     * Adds a row with a title that fills the spare width (width 0, weight 1) and an "all works"
     * chip; above 1.5 font scale the row stacks vertically and the chip moves to the end edge, 4dp
     * under the title.
     */
    void librarySectionHeading(LinearLayout page) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, 0);
        TextView title = text("Моя библиотека",
                19, 0xffedf2f2);
        title.setTypeface(Typeface.create(
                Typeface.DEFAULT, 750, false));
        HubTheme.lineBox(title, 1.24f);
        title.setAccessibilityHeading(true);
        title.setTag("hub:library-heading");
        row.addView(title, new LinearLayout.LayoutParams(
                0, -2, 1));
        Button all = chip("Все работы",
                this::allWorks);
        all.setMaxWidth(dp(160));
        HubTheme.textButton(all);
        LinearLayout.LayoutParams allParams;
        if (a.getResources().getConfiguration()
                .fontScale > 1.5f) {
            row.setOrientation(LinearLayout.VERTICAL);
            title.setLayoutParams(
                    new LinearLayout.LayoutParams(-1, -2));
            allParams = new LinearLayout.LayoutParams(-2, -2);
            allParams.gravity = Gravity.END;
            allParams.topMargin = dp(4);
        } else {
            allParams = new LinearLayout.LayoutParams(-2, -2);
        }
        row.addView(all, allParams);
        page.addView(row);
    }

    /**
     * Lists "Все", the five built-in categories and then one "Коллекция: " entry per custom
     * category. Only the displayed names are translated, so the stored category keeps its raw
     * form. If the current category is gone from the list, indexOf gives -1 and the sheet
     * preselects index 0.
     */
    void categoryPicker() {
        List<String> items = new ArrayList<>(Arrays.asList(
                "Все", CATEGORIES[0], CATEGORIES[1], CATEGORIES[2],
                CATEGORIES[3], CATEGORIES[4]));
        for (String one : customCategories()) {
            items.add("Коллекция: " + one);
        }
        String[] names = items.toArray(new String[0]);
        for (int index = 0; index < names.length; index++) {
            names[index] = Localization.text(a, names[index]);
        }
        HubSheet.singleChoice(a,
                Localization.text(a, "Категории"), names,
                Math.max(0, items.indexOf(category)), which -> {
                    category = items.get(which);
                    SkazkaReporter.feature(a,
                            "library.category_filter",
                            SkazkaReporter.layout(a),
                            category.startsWith("Коллекция: ")
                                    ? "custom" : "builtin", -1, 1);
                    // A new category gives a different set of works, so the saved scroll anchor is
                    // cleared and the rebuilt page opens at the top.
                    homeAnchor = "";
                    homeTop = 0;
                    persistHome();
                    reopenLibrary();
                });
    }

    /**
     * Must list labels in the same order as sortPicker, because both are indexed by sort.
     */
    String sortLabel() {
        String[] values = {"Название", "Последнее чтение",
                "Последнее обновление", "Новые главы",
                "Дата добавления", "Непрочитанные"};
        return values[sort];
    }

    /**
     * The scroll position is saved first; unlike a sort or category change, a view change keeps
     * homeAnchor so the rebuilt page can return to the same place.
     */
    void viewMode() {
        saveHome();
        String[] labels = {
                "Сетка", "Компактная сетка", "Список", "Компактно"
        };
        for (int index = 0; index < labels.length; index++) {
            labels[index] = Localization.text(a, labels[index]);
        }
        HubSheet.singleChoice(a,
                Localization.text(a, "Вид библиотеки"), labels,
                libraryMode, the -> {
                    libraryMode = the;
                    SkazkaReporter.feature(a,
                            "library.view_mode",
                            SkazkaReporter.layout(a),
                            the == 0 ? "grid" : the == 1 ? "compact_grid"
                                    : the == 2 ? "list" : "compact", -1, 1);
                    persistHome();
                    reopenLibrary();
                });
    }

    /**
     * The chosen index becomes sort directly, so this label order is the sort code; it must match
     * sortLabel.
     */
    void sortPicker() {
        String[] names = {
                "Название", "Последнее чтение",
                "Последнее обновление", "Новые главы",
                "Дата добавления", "Непрочитанные"
        };
        for (int index = 0; index < names.length; index++) {
            names[index] = Localization.text(a, names[index]);
        }
        HubSheet.singleChoice(a,
                Localization.text(a, "Сортировка"), names,
                sort, the -> {
                    sort = the;
                    SkazkaReporter.feature(a,
                            "library.sort", SkazkaReporter.layout(a),
                            String.valueOf(the), -1, 1);
                    homeAnchor = "";
                    homeTop = 0;
                    persistHome();
                    reopenLibrary();
                });
    }

    void displayMenu() {
        // The three labels line up by position with the three actions passed after the array.
        choices("Библиотека", new String[]{
                "Категория / коллекция",
                "Сортировка: " + sortLabel(),
                "Вид библиотеки"
        }, this::categoryPicker, this::sortPicker, this::viewMode);
    }

    /**
     * Returns true only when it actually reloaded. The marker joins the owner with the canonical
     * form of the synced library section, so a second call with nothing changed returns false and
     * leaves in-memory filters alone. After a reload the saved-filters signature is cleared, so it
     * no longer matches any earlier value.
     */
    boolean loadViewFilters() {
        HubViewSettings.initialize(a);
        String marker = HubViewSettings.owner(a) + ':'
                + SkazkaCloudData.canonical(HubViewSettings.section(a, "library"));
        if (marker.equals(viewSettingsSignature)) {
            return false;
        }
        HubViewSettings.restoreLibrary(a);
        SharedPreferences prefs = a.getPreferences(0);
        category = prefs.getString("libraryCategory", "Все");
        statusFilter = prefs.getString("libraryStatusFilter", "Все");
        kindFilter = prefs.getString("libraryKindFilter", "");
        tagFilter = prefs.getString("libraryTagFilter", "");
        languageFilter = prefs.getString("libraryLanguageFilter", "");
        sourceFilter = prefs.getString("librarySourceFilter", "");
        downloadFilter = Math.max(0, Math.min(2, prefs.getInt("libraryDownloadFilter", 0)));
        unreadFilter = Math.max(0, Math.min(2, prefs.getInt("libraryUnreadFilter", 0)));
        newFilter = Math.max(0, Math.min(2, prefs.getInt("libraryNewFilter", 0)));
        sort = Math.max(0, Math.min(5, prefs.getInt("librarySort", 0)));
        libraryMode = Math.max(0, Math.min(3, prefs.getInt("libraryMode", 0)));
        viewSettingsSignature = marker;
        filtersSavedSignature = "";
        return true;
    }

    void home() {
        renderHome(false);
    }

    void allWorks() {
        renderHome(true);
    }

    boolean selectionShowing() {
        return workSelection != null && workSelection.showing();
    }

    /**
     * Has side effects: if the owner identity changed or the activity is finishing or destroyed,
     * it wipes the selection, the owner and the session before returning false.
     */
    boolean currentWorkSelection() {
        if (!selectionMode) return false;
        if (workSelectionOwner.equals(ReaderStateWrites.identity(a))
                && !a.isDestroyed() && !a.isFinishing()) {
            return true;
        }
        selectedWorks.clear();
        selectionMode = false;
        workSelectionOwner = "";
        workSelectionSession = "";
        return false;
    }

    /**
     * A selection that is still current keeps its works and session id; otherwise a new UUID
     * session starts empty. When home is not on screen the page is rendered again; when it is,
     * only the selection views are updated.
     */
    void selectWorks() {
        if (a.isDestroyed() || a.isFinishing()) return;
        if (!currentWorkSelection()) {
            selectedWorks.clear();
            workSelectionSession = UUID.randomUUID().toString();
        }
        workSelectionOwner = ReaderStateWrites.identity(a);
        selectionMode = true;
        selectionRoute = false;
        workSelection = null;
        if (!homeActive) {
            renderHome(allWorksPage);
        } else {
            refreshWorkSelection();
        }
    }

    void finishWorkSelection() {
        selectedWorks.clear();
        selectionMode = false;
        workSelectionOwner = "";
        workSelectionSession = "";
        selectionRoute = false;
        workSelection = null;
        refreshWorkSelection();
    }

    /**
     * True only when home is active, no chapter is open and homePage is still attached directly to
     * the activity content.
     */
    boolean currentLibraryScene() {
        return homeActive && !a.isDestroyed()
                && !a.isFinishing() && a.activeChapter == null
                && homePage != null && homePage.getParent() == a.content;
    }

    void refreshWorkSelection() {
        if (!currentLibraryScene()) return;
        refreshSelectionViews(homePage);
        updateSelectionBar();
    }

    /**
     * Walks the view tree depth first. A LibraryTile updates itself and its children are not
     * visited. A tag such as "hub:continue-work:abc" yields the key "abc"; a view with that prefix
     * is expected to be a LinearLayout, because of the cast.
     */
    void refreshSelectionViews(View view) {
        if (view == null) return;
        if (view instanceof LibraryTile) {
            ((LibraryTile) view).updateSelection();
            return;
        }
        Object identity = view.getTag();
        if (identity instanceof String
                && ((String) identity).startsWith(
                "hub:library-legacy-work:")) {
            updateLegacySelection(view, ((String) identity)
                    .substring("hub:library-legacy-work:".length()));
        }
        if (identity instanceof String
                && ((String) identity).startsWith("hub:continue-work:")) {
            bindContinueSelection((LinearLayout) view,
                    ((String) identity).substring("hub:continue-work:".length()));
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index
                    < ((ViewGroup) view).getChildCount(); index++) {
                refreshSelectionViews(((ViewGroup) view).getChildAt(index));
            }
        }
    }

    void reopenLibrary() {
        selectionRoute = false;
        renderHome(allWorksPage);
    }

    /**
     * Writes libraryWorkSelection as false every time; the live flag is libraryInlineSelection,
     * and it is true only on the home page with a current selection.
     */
    void savePresentation(Bundle out) {
        boolean inlineSelection = homeActive && currentWorkSelection();
        out.putBoolean("libraryInlineSelection", inlineSelection);
        out.putBoolean("libraryWorkSelection", false);
        if (inlineSelection) {
            out.putStringArrayList("librarySelectedWorks", new ArrayList<>(selectedWorks));
            out.putString("librarySelectionSession", workSelectionSession);
        }
        HubWorkCardState card = HubWorkCardState.capture(this);
        // While a chapter is open no card can be captured, so the card remembered from the last
        // restore is saved instead.
        if (card == null && a.activeChapter != null) card = readerCardPresentation;
        if (card != null && card.owns(this)) {
            out.putBundle("libraryWorkPresentation", card.bundle());
            if (card.parent.equals("source-search")) out.putInt("libraryWorkSourceScroll",
                    Math.max(0, Math.min(1_000_000, a.catalog.savedSourceScroll)));
            if ("downloads".equals(card.parent) && a.downloadsUi != null)
                a.downloadsUi.saveReaderReturn(out, card.url);
        }
        out.putBoolean("libraryAllWorks", allWorksPage);
        out.putBoolean("libraryWorkCardParent", workBack == libraryBack);
        out.putString("libraryPresentationOwner",
                ReaderStateWrites.identity(a));
        out.putString("libraryShelfAnchor", shelfAnchor);
        out.putInt("libraryShelfTop", shelfTop);
    }

    /**
     * A bundle with no owner or a different owner is ignored completely. The inline-selection flag
     * falls back to the libraryWorkSelection key when it is missing, and an empty session id is
     * replaced with a new UUID. Saved works are added to whatever selectedWorks already holds.
     */
    void restorePresentation(Bundle in) {
        if (in == null || !ReaderStateWrites.identity(a).equals(
                in.getString("libraryPresentationOwner", ""))) return;
        pendingWorkPresentation = HubWorkCardState.read(
                this, in.getBundle("libraryWorkPresentation"));
        readerCardPresentation = pendingWorkPresentation;
        selectionRoute = false;
        selectionMode = in.getBoolean("libraryInlineSelection",
                in.getBoolean("libraryWorkSelection", false));
        if (selectionMode) {
            workSelectionOwner = ReaderStateWrites.identity(a);
            workSelectionSession = in.getString("librarySelectionSession", "");
            if (workSelectionSession.isEmpty()) workSelectionSession = UUID.randomUUID().toString();
            ArrayList<String> works = in.getStringArrayList("librarySelectedWorks");
            if (works != null) selectedWorks.addAll(works);
        }
        allWorksPage = in.getBoolean("libraryAllWorks", false);
        if (in.getBoolean("libraryWorkCardParent", false)) workBack = libraryBack;
        shelfAnchor = in.getString("libraryShelfAnchor", "");
        shelfTop = in.getInt("libraryShelfTop", 0);
    }

    /**
     * Uses the pending card once: it is cleared before the check, so a second call returns false.
     * The back route is set before the card reopens.
     */
    boolean restoreWorkPresentation(Bundle in) {
        HubWorkCardState card = pendingWorkPresentation;
        pendingWorkPresentation = null;
        if (card == null || !card.owns(this)) return false;
        restoreWorkParent(in, card);
        card.reopen(this);
        return true;
    }

    /**
     * Picks workBack from the card's parent. For example, the parent "global-work:x" opens the
     * global work page for slug "x", and that page's back action points workBack to the library
     * and shows details for "x". Any parent it does not recognise goes back to the library.
     */
    void restoreWorkParent(Bundle in, HubWorkCardState card) {
        if (card == null || !card.owns(this)) return;
        if ("downloads".equals(card.parent)) {
            if (a.downloadsUi == null) a.downloadsUi = new DownloadsUi(a);
            a.downloadsUi.restoreReaderReturn(in);
            workBack = a.downloadsUi::show;
        } else if (card.parent.equals("source-search")) {
            // Uses the same 0 to 1,000,000 clamp that savePresentation applied on save; a missing
            // key reads as 0.
            a.catalog.savedSourceScroll = Math.max(0,
                    Math.min(1_000_000, in.getInt("libraryWorkSourceScroll")));
            workBack = a.catalog::home;
        } else if (card.parent.startsWith("global-work:")) {
            String slug = card.parent.substring("global-work:".length());
            workBack = () -> new GlobalWorkUi(a, slug,
                    () -> {
                        workBack = libraryBack;
                        details(slug);
                    }).show();
        } else if ("catalog".equals(card.parent)) workBack = a.hubBrowse::home;
        else if ("updates".equals(card.parent)) workBack = a.chapterUpdatesUi::show;
        else if ("community".equals(card.parent)) workBack =
                () -> new HubCommunityUi(a).home();
        else workBack = libraryBack;
    }

    /**
     * The owner, generation and both revisions are read before the background build, so a snapshot
     * carries the values of its request. A cached snapshot that matches the owner, url and both
     * revisions is delivered at once on the caller's thread.
     */
    void workSnapshot(String url, JSONObject meta,
                              Consumer<HubWorkSnapshot> active) {
        String owner = ReaderStateWrites.identity(a);
        long generation = a.openGeneration;
        long revision = cardProjectionRevision.get();
        long readingRevision = LocalState.READING_REVISION.get();
        HubWorkSnapshot cached = cachedCardSnapshot;
        if (cached != null && cached.owner.equals(owner) && cached.url.equals(url)
                && cached.revision == revision && cached.readingRevision == readingRevision) {
            active.accept(cached);
            return;
        }
        indexWorker.execute(() -> {
            try {
                HubWorkSnapshot snapshot = new HubWorkSnapshot(
                        this, url, meta, owner, revision, readingRevision);
                // Caches the result whenever the activity is alive and the owner is unchanged, but
                // only hands it on if no newer open has happened and the card for this url is
                // still the one shown.
                a.handler.post(() -> {
                    if (a.isDestroyed() || !owner.equals(
                            ReaderStateWrites.identity(a))) return;
                    cachedCardSnapshot = snapshot;
                    if (generation == a.openGeneration && url.equals(workCardUrl)) {
                        active.accept(snapshot);
                    }
                });
            } catch (Exception ignored) {
                // On failure the callback gets null, under the same generation, owner and url
                // checks, so the card can show that it has no data.
                a.handler.post(() -> {
                    if (!a.isDestroyed() && generation == a.openGeneration
                            && owner.equals(ReaderStateWrites.identity(a))
                            && url.equals(workCardUrl)) active.accept(null);
                });
            }
        });
    }

    /**
     * Offers three chips for modes 0, 2 and 3; mode 1 (compact grid) has no chip, so none is
     * highlighted when it is active. Above 1.5 font scale the top margin grows from 12dp to 16dp.
     */
    void libraryViewChoices(LinearLayout parent) {
        HubActionRow row = new HubActionRow(a, 8);
        row.setTag("hub:library-view-choices");
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = dp(a.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12);
        parent.addView(row, rowParams);
        String[] labels = {"Сетка", "Список", "Компактно"};
        String[] tags = {"grid", "list", "compact"};
        String[] icons = {"grid", "list", ""};
        int[] modes = {0, 2, 3};
        for (int index = 0; index < 3; index++) {
            final int mode = modes[index];
            Button chip = chip(labels[index], () -> {
                // The scroll position is saved before the mode changes, so the rebuilt page keeps
                // its place.
                saveHome();
                libraryMode = mode;
                persistHome();
                reopenLibrary();
            });
            chip.setTag("hub:library-view:" + tags[index]);
            if (libraryMode == mode) HubTheme.selectedButton(chip, true);
            else HubTheme.button(chip, false);
            // The compact chip has an empty icon name, so it gets no drawable and no padding.
            if (!icons[index].isEmpty()) {
                chip.setCompoundDrawablePadding(dp(6));
                chip.setCompoundDrawablesRelativeWithIntrinsicBounds(new HubTheme.Icon(a,
                        icons[index], 0xffedf2f2), null, null, null);
            }
            row.addView(chip, new ViewGroup.LayoutParams(-2, -2));
        }
    }

    /*
     * Builds the library home screen and works out the reading progress shown on it. renderHome hands
     * off to startHome until works are loaded. After that it builds a search bar, filters and a
     * header, and places them in a ListView with status, header and footer views; on expanded layouts
     * the list sits beside a detail pane. The scroll anchors, category, sort and query live in fields,
     * so a rebuild keeps the user's place, and the scroll and typing handlers post debounced work on
     * a.handler. The progress helpers read the precomputed home maps while indexingHome is true and
     * read LocalState otherwise.
     */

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

    /*
     * Builds the library screens for saved works: grid cards and list rows with progress and badges,
     * an inline home detail panel, a source picker for works grouped across several source URLs, a
     * multi-select mode, and batched background edits with undo. Cards read work JSON from
     * libraryGroups and homeKnown, and taps and long presses route through workTap and workHold either
     * to selection toggles or to detail views. The chosen source per group is stored in activity
     * preferences under an owner-and-group key that both preferredSources and selectSource use.
     * libraryEdit writes on ReaderStateWrites.EXEC under LocalState.LOCK, then posts back to the
     * handler to reindex and redraw.
     */

    /**
     * Mutates a stored work in place inside the write transaction; a thrown exception aborts that
     * chunk's batch.
     */
    interface WorkEdit {
        void apply(JSONObject work) throws Exception;
    }

    /**
     * Tries three sources in order: a local label, then the saved position label with any " ·
     * стр." tail cut and " из total" appended, then read/total counts worded for video or text.
     * With a label "Глава 5 · стр. 3" and total 20 the result is "Глава 5 из 20". When there is no
     * position and total is 0, it returns the "not yet updated" text.
     */
    String cardProgress(JSONObject w, int total, int read) {
        String url = w.optString("url");
        String local = localProgressLabel(url);
        if (!local.isEmpty()) return local;
        String position = progressPosition(url);
        if (!position.isEmpty()) {
            String label = progressLabel(position);
            // Requiring an index above 0 keeps a label that begins with the separator whole.
            int stateSeparator = label.indexOf(" · стр.");
            if (stateSeparator > 0) label = label.substring(0, stateSeparator);
            return total > 0 ? label + " из " + total : label;
        }
        boolean video = EpisodeUi.video(url);
        return total > 0
                ? (video ? "Просмотрено " : "Прочитано ") + read + " из " + total
                : (video ? "Серии ещё не обновлены" : "Главы ещё не обновлены");
    }

    /**
     * Returns group key to stored source URL, visiting each group once and only for groups with at
     * least two URLs; empty stored values are left out.
     */
    Map<String, String> preferredSources() {
        Map<String, String> out = new HashMap<>();
        String owner = SourceWorkLinks.owner(a);
        Set<String> seen = new HashSet<>();
        for (String url : libraryGroups.rows.keySet()) {
            String key = libraryGroups.key(url);
            // seen.add is false for later URLs of an already handled group, so they are skipped
            // before any preference read.
            if (!seen.add(key) || libraryGroups.urls(url).size() < 2) continue;
            String chosen = a.getPreferences(Context.MODE_PRIVATE)
                    .getString("library.source." + owner + ":" + key, "");
            if (!chosen.isEmpty()) out.put(key, chosen);
        }
        return out;
    }

    /**
     * Falls back to workItem for URLs that are not in the indexed rows.
     */
    String sourceLabel(String url) {
        JSONObject w = libraryGroups.rows.get(url);
        return SourceCatalog.title(w == null ? workItem(url) : w);
    }

    /**
     * Returns an empty string for fewer than two source URLs; otherwise the labels are
     * deduplicated in order, so two sources with the same title show one label.
     */
    String cardSources(JSONObject w) {
        JSONArray output = w.optJSONArray("librarySourceUrls");
        if (output == null || output.length() < 2) return "";
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < output.length(); i++) {
            String label = sourceLabel(output.optString(i));
            if (!labels.contains(label)) labels.add(label);
        }
        return String.join(" · ", labels);
    }

    /**
     * Stores the choice under the key format preferredSources reads, then reopens the requested
     * tab for the chosen URL. Tabs accept Russian or English names, "selection" opens chapters in
     * selection form, and any other value opens details.
     */
    void selectSource(String url, String tab) {
        a.getPreferences(Context.MODE_PRIVATE).edit()
                .putString("library.source." + SourceWorkLinks.owner(a)
                        + ":" + libraryGroups.key(url), url)
                .apply();
        if ("Библиотека".equals(tab)) { rebuildHome();
            JSONObject w = libraryGroups.rows.get(url);
            // The home panel is reused only when the new URL is among the indexed rows; otherwise
            // the full details screen opens.
            if (w != null) showHomeDetail(w); else details(url); }
        else if ("Главы".equals(tab) || "chapters".equals(tab)) chapters(url);
        else if ("История".equals(tab) || "history".equals(tab)) history(url);
        else if ("selection".equals(tab)) chapters(url, 0, true);
        else details(url);
    }

    /**
     * Adds nothing for a single source. On tap, the dialog lists each source with its progress,
     * preselects the current URL (index 0 if absent), and passes the same tab on to selectSource.
     */
    void sourceSelector(LinearLayout parent, String url, String tab) {
        List<String> sources = libraryGroups.urls(url);
        if (sources.size() < 2) return;
        navigationRow(parent, "Источник: " + sourceLabel(url),
                "Выбрать из " + sources.size() + " источников", () -> {
            // Labels are built inside the click handler, so progress reflects the moment the
            // dialog opens rather than when the row was built.
            String[] labels = new String[sources.size()];
            int selected = 0;
            for (int i = 0; i < sources.size(); i++) {
                String current = sources.get(i);
                labels[i] = sourceLabel(current);
                if (current.equals(url)) selected = i;
                String progress = progressPosition(current);
                if (!progress.isEmpty()) labels[i] += " · " + progressLabel(progress);
            }
            new android.app.AlertDialog.Builder(a)
                    .setTitle("Источник произведения")
                    .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                        dialog.dismiss(); selectSource(sources.get(which), tab);
                    })
                    .setNegativeButton("Отмена", null)
                    .show();
        });
    }

    /**
     * In selection mode a tap only toggles membership. Otherwise it reports an open event and
     * shows the inline panel when home is active and the panel exists, or else the details screen.
     */
    void workTap(JSONObject w) {
        String url = w.optString("url");
        if (currentWorkSelection()) {
            toggleWork(url);
            return;
        }
        SkazkaReporter.feature(a, "library.title.open",
                SkazkaReporter.layout(a), "open", -1L, 1);
        if (homeDetail != null && homeActive) showHomeDetail(w);
        else details(url);
    }

    /**
     * Replaces the panel contents for one work. An explicit libraryKnownCount wins over derived
     * counts, with negatives clamped to 0; libraryReadCount is clamped into 0..total, so 12 read
     * of 10 shows 10. Without these fields the total is the largest of counted chapters,
     * chapterCount and downloads, and read is the number of completed paths.
     */
    void showHomeDetail(JSONObject work) {
        if (homeDetail == null || work == null) return;
        String url = work.optString("url");
        // Recorded before the panel is rebuilt, so it names the work the panel currently shows.
        homeDetailUrl = url;
        homeDetail.removeAllViews();
        HubWorkCardUi.compact(this, homeDetail, work, "", () -> details(url));
        sourceSelector(homeDetail, url, "Библиотека");
        LinearLayout group = HubWorkCardUi.section(this, homeDetail, "", "hub:library-detail-reading");
        List<JSONObject> chapters = homeKnown(work);
        int totalValue = work.has("libraryKnownCount")
                ? Math.max(0, work.optInt("libraryKnownCount"))
                : Math.max(Math.max(chapterCount(chapters),
                work.optInt("chapterCount", 0)),
                homeDownloads.getOrDefault(url, 0));
        int readValue = work.has("libraryReadCount")
                ? Math.max(0, Math.min(totalValue, work.optInt("libraryReadCount")))
                : completedPaths(url, chapters).size();
        label(group, cardProgress(work, totalValue, readValue), 14, 0xff9cdecb);
        // Captured once when the panel is built. The button opens the chapter list only when there
        // is no position and findFirst finds nothing; otherwise it resumes.
        String position = progressPosition(url);
        primary(group, EpisodeUi.video(url) ? "Продолжить просмотр" : "Продолжить чтение", () -> {
            if (position.isEmpty() && findFirst(url) == null) chapters(url); else resume(url);
        });
        HubWorkCardUi.row(this, group, partsLabel(url), "", () -> chapters(url), "hub:library-detail-chapters");
        HubWorkCardUi.row(this, group, "Открыть карточку", "", () -> details(url), "hub:library-detail-open");
    }

    /**
     * Enters selection mode on the first long press, then toggles. Returns false for a work
     * without a URL, so that press is not consumed.
     */
    boolean workHold(JSONObject w) {
        if (w == null || w.optString("url").isEmpty()) return false;
        if (!currentWorkSelection()) selectWorks();
        toggleWork(w.optString("url"));
        return true;
    }

    /**
     * Ignored outside selection mode or for an empty URL; each change calls refreshWorkSelection.
     */
    void toggleWork(String url) {
        if (!currentWorkSelection() || url == null || url.isEmpty()) return;
        if (selectedWorks.contains(url)) selectedWorks.remove(url); else selectedWorks.add(url);
        refreshWorkSelection();
    }

    /**
     * List-row variant of a work. The total is the largest of three counts, so 10 counted,
     * chapterCount 12 and 8 downloads give 12; with 5 read, 7 show as unread.
     */
    void listPoster(LinearLayout body, JSONObject w, int offline) {
        String url = w.optString("url");
        List<JSONObject> chapters = homeKnown(w);
        int totalChapters = Math.max(Math.max(chapterCount(chapters), w.optInt("chapterCount", 0)),
                homeDownloads.getOrDefault(url, 0));
        int read = completedPaths(url, chapters).size();
        // The floor keeps unread from going negative when more paths are completed than the total
        // counts.
        int unread = Math.max(0, totalChapters - read);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(7), dp(8), dp(7));
        if (selectedWorks.contains(url)) row.setBackground(surface(0xff243e3a, 12));
        body.addView(row, new LinearLayout.LayoutParams(-1, -2));
        ImageView poster = new ImageView(a);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setBackground(surface(0xff243e3a, 8));
        poster.setClipToOutline(true);
        row.addView(poster, new LinearLayout.LayoutParams(dp(62), dp(88)));
        CoverLoader.load(a, poster, w);

        LinearLayout meta = new LinearLayout(a);
        meta.setOrientation(LinearLayout.VERTICAL);
        meta.setPadding(dp(12), 0, 0, 0);
        row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView title = text(w.optString("title"), 15, 0xffedf2f2);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);
        meta.addView(title);

        meta.addView(text(cardProgress(w, totalChapters, read), 13, 0xffa2b2bc));
        if (unread > 0) {
            meta.addView(text((EpisodeUi.video(url)
                    ? "Не просмотрено: " : "Непрочитано: ") + unread, 12, 0xff9cdecb));
        }
        if (offline > 0) meta.addView(text("Доступно офлайн", 12, 0xff9cdecb));
        row.setOnClickListener(v -> workTap(w));
        row.setOnLongClickListener(v -> workHold(w));
        bindLegacySelection(row, w);
    }

    /**
     * Grid card. Overlays on the cover show the unread count at the top end, an offline arrow at
     * the bottom start, a selection check at the top start and a progress bar along the bottom.
     */
    void poster(LinearLayout row, JSONObject w, int offline, int position, int count,
            List<JSONObject> chapterBaseline) {
        String url = w.optString("url");
        List<JSONObject> chapters = homeKnown(w);
        int cachedChapterCount = Math.max(Math.max(chapterCount(chapters), w.optInt("chapterCount", 0)),
                homeDownloads.getOrDefault(url, 0));
        int total = cachedChapterCount;
        int read = completedPaths(url, chapters).size();
        int unread = Math.max(0, total - read);

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(expanded() ? 6 : 4), dp(5),
                dp(expanded() ? 6 : 4), dp(12));
        if (selectedWorks.contains(url)) card.setBackground(surface(0xff243e3a, 12));
        row.addView(card, new LinearLayout.LayoutParams(0, -2, 1.0F));

        // Cover area keeps a 2:3 portrait ratio of its measured width.
        FrameLayout media = new FrameLayout(a) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // Height is width × 3 / 2 with a minimum of 1, so a 200 px wide cover measures 300
                // px tall.
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                        Math.max(1, MeasureSpec.getSize(widthSpec) * 3 / 2),
                        MeasureSpec.EXACTLY));
            }
        };
        media.setBackground(surface(0xff243e3a, 12));
        media.setClipToOutline(true);
        card.addView(media, new LinearLayout.LayoutParams(-1, -2));
        ImageView cover = new ImageView(a);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setContentDescription("Обложка: " + w.optString("title"));
        media.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        CoverLoader.load(a, cover, w);

        if (unread > 0) {
            TextView unreadBadge = text(String.valueOf(unread), 12, 0x01000001);
            unreadBadge.setPadding(dp(7), dp(3), dp(7), dp(3));
            unreadBadge.setBackground(surface(0xff9cdecb, 8));
            FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                    -2, -2, Gravity.TOP | Gravity.END);
            badgeParams.setMargins(0, dp(5), dp(5), 0);
            media.addView(unreadBadge, badgeParams);
        }
        if (offline > 0) {
            TextView marker = text("↓", 12, 0xffedf2f2);
            marker.setGravity(Gravity.CENTER);
            marker.setBackground(surface(0xff19232b, 8));
            FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(
                    dp(28), dp(26), Gravity.BOTTOM | Gravity.START);
            markerParams.setMargins(dp(5), 0, 0, dp(6));
            media.addView(marker, markerParams);
        }
        // Tagged so that updateLegacySelection can find it later with findViewWithTag and show or
        // hide it without rebuilding the card.
        View selectionMark = text("✓", 18, 0x01000001);
        selectionMark.setTag("hub:legacy-selection-mark");
        selectionMark.setVisibility(currentWorkSelection() && selectedWorks.contains(url)
                ? View.VISIBLE : View.GONE);
        ((TextView) selectionMark).setGravity(Gravity.CENTER);
        selectionMark.setBackground(surface(0xff9cdecb, 12));
        FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                dp(34), dp(34), Gravity.TOP | Gravity.START);
        markParams.setMargins(dp(5), dp(5), 0, 0);
        media.addView(selectionMark, markParams);

        // Progress is capped at total, so a read count above the total shows a full bar rather
        // than overflowing.
        if (total > 0) {
            ProgressBar progress = new ProgressBar(a, null,
                    android.R.attr.progressBarStyleHorizontal);
            progress.setMax(total); progress.setProgress(Math.min(total, read));
            media.addView(progress, new FrameLayout.LayoutParams(-1, dp(4), Gravity.BOTTOM));
        }

        TextView title = text(w.optString("title"), libraryMode == 1 ? 12 : 14, 0xffedf2f2);
        title.setTypeface(null, Typeface.BOLD);
        title.setMinLines(2); title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, dp(6), 0, dp(2));
        card.addView(title);
        TextView progress = text(cardProgress(w, total, read),
                libraryMode == 1 ? 11 : 12, 0xffa2b2bc);
        progress.setSingleLine(true);
        progress.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(progress);
        // Lets screen readers announce the title, the unread count and offline availability as one
        // item.
        card.setContentDescription(w.optString("title") + ", непрочитано "
                + unread + (offline > 0 ? ", доступно офлайн" : ""));
        card.setFocusable(true);
        card.setOnClickListener(v -> workTap(w));
        card.setOnLongClickListener(v -> workHold(w));
        bindLegacySelection(card, w);
    }

    /**
     * The tag carries the URL so the view can be located per work. The delegate rereads selection
     * mode each time node info is built, so the same view reports as a checkbox with a checked
     * state while selecting and as a button otherwise.
     */
    void bindLegacySelection(View view, JSONObject work) {
        String url = work.optString("url");
        view.setTag("hub:library-legacy-work:" + url);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                boolean selecting = currentWorkSelection();
                info.setClassName((selecting ? CheckBox.class : Button.class).getName());
                info.setCheckable(selecting);
                info.setChecked(selecting && selectedWorks.contains(url));
            }
        });
        updateLegacySelection(view, url);
    }

    /**
     * Outside selection mode both the state description and the background are cleared to null,
     * which also removes the highlight poster and listPoster may have set.
     */
    void updateLegacySelection(View view, String url) {
        boolean selecting = currentWorkSelection();
        boolean selected = selecting && selectedWorks.contains(url);
        view.setSelected(selected);
        view.setStateDescription(selecting ? editText(
                selected ? "Выбрано" : "Не выбрано",
                selected ? "Selected" : "Not selected") : null);
        view.setBackground(selected ? surface(0xff243e3a, 12) : null);
        View mark = view.findViewWithTag("hub:legacy-selection-mark");
        if (mark != null) mark.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * English only when the effective language is exactly "en"; every other language gets the
     * Russian text.
     */
    String editText(String ru, String en) {
        return "en".equals(Localization.effectiveLanguage(a)) ? en : ru;
    }

    /**
     * Rejects a new edit while one is running. It deduplicates URLs, snapshots the account,
     * personal owner and open generation, ends selection and queues the work. After the writes it
     * posts back to refresh the UI and either reports an error, offers undo, or shows the status
     * text.
     */
    void libraryEdit(Collection<String> rawUrls, String status, boolean preserveUndo,
            WorkEdit edit) {
        if (libraryEditBusy) {
            a.toast(editText("Изменения ещё сохраняются", "Changes are still saving"));
            return;
        }
        // LinkedHashSet drops duplicates but keeps first-seen order, so chunks and undo entries
        // follow the caller's order.
        List<String> urls = new ArrayList<>(new LinkedHashSet<>(rawUrls));
        if (urls.isEmpty()) return;
        // Capture the account snapshot before queueing so an edit requested by
        // one account cannot be applied after a switch to another.
        final String initialAccount = ReaderStateWrites.identity(a);
        final String initialPersonalOwner = HubPersonalSync.owner(a);
        final long initialGeneration = a.openGeneration;
        libraryEditBusy = true; finishWorkSelection();
        ReaderStateWrites.EXEC.execute(() -> {
            Map<String, JSONObject> undo = new LinkedHashMap<>();
            String error = "";
            try {
                // Chunks of 32 each get their own lock and transaction: 70 URLs give ranges 0–31,
                // 32–63 and 64–69. A failure stops later chunks, but earlier chunks stay
                // committed.
                for (int start = 0; start < urls.size(); start += 32) {
                    int first = start;
                    int end = Math.min(urls.size(), start + 32);
                    synchronized (LocalState.LOCK) {
                        db.transaction(() -> {
                            // Checked before any edit, so a chunk that starts after an account
                            // switch writes nothing.
                            if (!initialAccount.equals(ReaderStateWrites.identity(a))
                                    || !initialPersonalOwner.equals(HubPersonalSync.owner(a))) {
                                throw new IOException("account_changed");
                            }
                            Map<String, JSONObject> changed = new LinkedHashMap<>();
                            for (int index = first; index < end; index++) {
                                String url = urls.get(index);
                                JSONObject work = db.get("work:" + url);
                                // Skips URLs whose stored record does not carry the same url, such
                                // as works with no record.
                                if (!url.equals(work.optString("url"))) continue;
                                // The undo baseline copies only these five library fields, taken
                                // before the edit changes the work.
                                JSONObject before = preserveUndo
                                        ? new JSONObject(work, new String[]{"category", "libraryMember",
                                        "hiddenFromLibrary", "userCategories", "readThrough"}) : null;
                                edit.apply(work);
                                if (preserveUndo) undo.put(url,
                                        HubLibraryUndoData.capture(before, work));
                                changed.put("work:" + url, work);
                            }
                            // Checked again after the edits, so a switch that happened during them
                            // prevents the batch write.
                            if (!initialAccount.equals(ReaderStateWrites.identity(a))
                                    || !initialPersonalOwner.equals(HubPersonalSync.owner(a))) {
                                throw new IOException("account_changed");
                            }
                            db.batch(changed);
                        });
                    }
                }
            } catch (Exception e) {
                // On any error no undo is offered; the user gets one generic message and the
                // exception is reported.
                error = editText("Не удалось сохранить все изменения",
                        "Could not save all changes");
                SkazkaReporter.error(a, "library", e, "library_edit");
            }
            String result = error;
            Map<String, JSONObject> undoBackup = undo;
            // busy is cleared before the checks below, so a destroyed activity or an account
            // switch cannot leave later edits blocked.
            a.handler.post(() -> {
                libraryEditBusy = false;
                // Skips the refresh and messages when the screen was closed, reopened or switched
                // to another account while the edit ran.
                if (a.isDestroyed() || initialGeneration != a.openGeneration
                        || !initialAccount.equals(ReaderStateWrites.identity(a))) return;
                indexHome();
                if (homeActive) rebuildHome();
                else if (selectionShowing()) workSelection.update();
                if (!result.isEmpty()) a.toast(result);
                else if (preserveUndo) showUndo(status, () -> {
                    // Restore only while the same account is still signed in.
                    if (initialAccount.equals(ReaderStateWrites.identity(a)))
                        restoreWorks(undoBackup);
                }, () -> { });
                else if (!status.isEmpty()) a.toast(status);
            });
        });
    }

    /**
     * Takes full copies through a toString round trip, in input order. Works with no stored url
     * get a marker object instead, and a URL that throws is simply left out.
     */
    Map<String, JSONObject> workSnapshots(Collection<String> rawUrls) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        for (String url : rawUrls) try {
            JSONObject work = db.get("work:" + url);
            if (!work.has("url")) out.put(url, new JSONObject()
                    .put("_snapshotMissing", true));
            else out.put(url, new JSONObject(work.toString()));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Reapplies backups through libraryEdit with no undo and no status. Each work finds its backup
     * by its own url field, and the restore is rejected with the busy toast if another edit is
     * still running.
     */
    void restoreWorks(Map<String, JSONObject> backups) {
        libraryEdit(backups.keySet(), "", false, work -> {
            JSONObject backup = backups.get(work.optString("url"));
            if (backup != null) HubLibraryUndoData.restore(work, backup);
        });
    }

    /*
     * Drives the library screen: selecting several works and applying bulk edits, an undo bar that
     * delays a commit, and the state behind the work card and its tabs. Bulk actions expand the
     * selected works through libraryGroups, then hand each edit to libraryEdit or, for metadata
     * refresh, to background fetches that report back on a.handler. Dialog and background callbacks
     * first check that the same reader identity is active and the activity still exists, so a change
     * of account or a closed screen drops their results. The work-card fields keep the URL, section,
     * back target and cover gallery state across redraws of one card.
     */

    /**
     * Shows a new undo bar with two outcomes: undo runs at once if tapped, otherwise delayedAction
     * runs after 6500 ms. Only one delayed action is ever pending, so an older one is run before
     * being replaced.
     */
    void showUndo(String message, Runnable undo, Runnable delayedAction) {
        // Cancels the previous timer so it cannot fire later and commit the new action early.
        if (undoExpiry != null) {
            a.handler.removeCallbacks(undoExpiry);
        }
        // A still-pending action from an earlier undo bar is committed before it is replaced.
        if (pendingUndoCommit != null) {
            pendingUndoCommit.run();
        }
        pendingUndoCommit = delayedAction;
        if (homeUndoBar != null) {
            homeUndoBar.setVisibility(View.GONE);
        }
        homeUndoBar = new LinearLayout(a);
        homeUndoBar.setGravity(Gravity.CENTER_VERTICAL);
        homeUndoBar.setPadding(dp(12), dp(6), dp(8), dp(6));
        homeUndoBar.setBackground(surface(-15129813, 12));
        TextView statusText = text(message, 14, -1182990);
        homeUndoBar.addView(statusText, new LinearLayout.LayoutParams(0, dp(48), 1));
        // The tap handler set here is a placeholder; the real one is attached below, once the
        // expire runnable exists and can be cancelled by the same tap.
        Button undoButton = chip("Отменить", () -> {
        });
        homeUndoBar.addView(undoButton, new LinearLayout.LayoutParams(-2, dp(44)));
        LinearLayout destination;
        // The bar goes to the selection page when selection mode is showing, otherwise to the home
        // page; with neither page built it is created but never attached.
        if (selectionShowing()) {
            destination = workSelection.page;
        } else {
            destination = homePage;
        }
        if (destination != null) {
            destination.addView(homeUndoBar);
        }
        // Clears pendingUndoCommit before running it, so a commit that shows another undo bar
        // cannot run it a second time.
        Runnable expire = () -> {
            if (homeUndoBar != null) {
                homeUndoBar.setVisibility(View.GONE);
                homeUndoBar = null;
            }
            Runnable action = pendingUndoCommit;
            pendingUndoCommit = null;
            if (action != null) {
                action.run();
            }
        };
        undoExpiry = expire;
        a.handler.postDelayed(expire, 6500);
        undoButton.setOnClickListener(view -> {
            a.handler.removeCallbacks(expire);
            // Drops the delayed action so a later showUndo cannot commit what the user has just
            // undone.
            pendingUndoCommit = null;
            if (homeUndoBar != null) {
                homeUndoBar.setVisibility(View.GONE);
            }
            homeUndoBar = null;
            undo.run();
        });
    }

    /**
     * Rebuilds the bar from scratch on each call; it does nothing unless the library scene is
     * current and the bar is still attached to homePage.
     */
    void updateSelectionBar() {
        if (!currentLibraryScene() || homeSelectionBar == null
                || homeSelectionBar.getParent() != homePage) {
            return;
        }
        boolean active = currentWorkSelection();
        // Back ends selection mode while selecting, returns home from the all-works page, and
        // otherwise is cleared.
        setBack(active
                ? this::finishWorkSelection : allWorksPage
                ? this::home : null);
        homeSelectionBar.removeAllViews();
        homeSelectionBar.setTag("hub:library-selection");
        homeSelectionBar.setVisibility(active ? View.VISIBLE : View.GONE);
        if (!active) {
            return;
        }
        homeSelectionBar.setPadding(dp(16), dp(6), dp(16), dp(8));
        homeSelectionBar.setBackground(surface(-15129813, 0));
        LinearLayout countRow = new LinearLayout(a);
        countRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView count = text(Localization.text(a, "Выбрано: {count}")
                .replace("{count}", String.valueOf(selectedWorks.size())), 14, -1182990);
        count.setTag("hub:work-selection:count");
        count.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        countRow.addView(count, new LinearLayout.LayoutParams(0, -2, 1));
        Button done = chip("Готово", this::finishWorkSelection);
        done.setTag("hub:work-selection:done");
        HubTheme.textButton(done);
        countRow.addView(done, new LinearLayout.LayoutParams(-2, dp(48)));
        homeSelectionBar.addView(countRow);
        boolean bulkBusy = HubLibraryBulkDownloads.busy(this);
        // Both buttons stay disabled when nothing is selected or a bulk download is being
        // prepared.
        boolean enabled = selectedWorks.size() > 0 && !bulkBusy;
        Button download = chip(bulkBusy ? "Подготовка загрузок…" : "Скачать непрочитанные",
                () -> {
                    // Re-checked at tap time, because the bar can outlive the selection mode that
                    // drew it.
                    if (currentWorkSelection()) {
                        downloadSelectedUnread();
                    }
                });
        download.setTag("hub:work-selection:download");
        HubTheme.button(download, true);
        download.setEnabled(enabled);
        download.setAlpha(enabled ? 1f : .56f);
        download.setSingleLine(false);
        download.setEllipsize(null);
        homeSelectionBar.addView(download,
                new LinearLayout.LayoutParams(-1, -2));
        Button actions = chip("Другие действия", this::selectedWorkActions);
        actions.setTag("hub:work-selection:more");
        HubTheme.textButton(actions);
        actions.setEnabled(enabled);
        actions.setAlpha(enabled ? 1f : .56f);
        actions.setSingleLine(false);
        homeSelectionBar.addView(actions, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Offers the bulk actions in a choice list; labels and actions are parallel arrays, so a new
     * entry needs the same index in both.
     */
    void selectedWorkActions() {
        if (!currentWorkSelection() || selectedWorks.isEmpty() || HubLibraryBulkDownloads.busy(this)) {
            return;
        }
        // Owner and selection are captured now so that a tap arriving after the selection changed
        // does nothing.
        String owner = workSelectionOwner;
        Set<String> expected = new LinkedHashSet<>(selectedWorks);
        String[] labels = {
                "Отметить прочитанным",
                "Статус чтения",
                "Добавить в коллекцию",
                "Обновить сведения",
                "Убрать из библиотеки",
        };
        Runnable[] actions = {
                this::markSelectedRead,
                this::statusSelected,
                this::categorySelected,
                this::refreshSelected,
                () -> new HubLibrarySelectionUi(this).confirmRemoval(),
        };
        Runnable[] guarded = new Runnable[actions.length];
        for (int index = 0; index < actions.length; index++) {
            labels[index] = Localization.text(a, labels[index]);
            Runnable action = actions[index];
            // Runs only while the same selection is still shown.
            guarded[index] = () -> {
                if (currentWorkSelection() && owner.equals(workSelectionOwner)
                        && expected.equals(selectedWorks)) {
                    action.run();
                }
            };
        }
        choices(Localization.text(a, "Действия с выбранными"), labels, guarded);
    }

    void downloadSelectedUnread() {
        HubLibraryBulkDownloads.start(this);
    }

    void markSelectedRead() {
        // Copied before libraryEdit runs, since the edit callback checks membership against this
        // set later.
        Set<String> selected = new LinkedHashSet<>(selectedWorks);
        libraryEdit(libraryGroups.expand(selected),
                editText("Отмечено прочитанным", "Marked as read"), true, object -> {
            String workUrl = object.optString("url");
            // Only works picked directly get readThrough moved to their last chapter; works added
            // by expand just get the category and library flags. A work with no chapters keeps its
            // readThrough.
            if (selected.contains(workUrl)) {
                List<JSONObject> chapters = chapterList(workUrl);
                if (!chapters.isEmpty()) {
                    object.put("readThrough", chapters.get(chapters.size() - 1)
                            .optString("url"));
                }
            }
            object.put("category", "Прочитано").put("libraryMember", true)
                    .remove("hiddenFromLibrary");
        });
    }

    /**
     * Lets the user pick one reading status for every expanded selected work; the dialog index
     * maps straight to CATEGORIES because labels is a translated clone in the same order.
     */
    void statusSelected() {
        Set<String> works = libraryGroups.expand(selectedWorks);
        if (works.isEmpty()) {
            return;
        }
        String owner = ReaderStateWrites.identity(a);
        String[] labels = CATEGORIES.clone();
        for (int index = 0; index < labels.length; index++) {
            labels[index] = Localization.text(a, labels[index]);
        }
        new android.app.AlertDialog.Builder(a)
                .setTitle(Localization.text(a, "Статус чтения"))
                .setItems(labels, (dialog, index) -> {
                    // A status picked after the reader identity changed or the activity closed is
                    // ignored.
                    if (owner.equals(ReaderStateWrites.identity(a)) && !a.isDestroyed()) {
                        applyStatus(works, CATEGORIES[index], true);
                    }
                })
                .setNegativeButton(Localization.text(a, "Отмена"), null)
                .show();
    }

    /**
     * Marks each target as a library member, sets its category and removes hiddenFromLibrary;
     * hideFromTabs is passed through to libraryEdit unchanged.
     */
    void applyStatus(Collection<String> targets, String category, boolean hideFromTabs) {
        libraryEdit(targets, editText("Статус изменён", "Status changed"), hideFromTabs,
                object -> object.put("libraryMember", true)
                .put("category", category).remove("hiddenFromLibrary"));
    }

    /**
     * The item list is the custom collections plus one extra entry for a new collection.
     */
    void categorySelected() {
        Set<String> works = libraryGroups.expand(selectedWorks);
        if (works.isEmpty()) {
            return;
        }
        String owner = ReaderStateWrites.identity(a);
        List<String> categories = customCategories();
        List<String> labels = new ArrayList<>(categories);
        labels.add(Localization.text(a, "Новая коллекция…"));
        new android.app.AlertDialog.Builder(a)
                .setTitle(Localization.text(a, "Добавить в коллекцию"))
                .setItems(labels.toArray(new String[0]), (dialog, index) -> {
                    if (!owner.equals(ReaderStateWrites.identity(a)) || a.isDestroyed()) {
                        return;
                    }
                    // The extra entry sits one past the last collection: with 3 collections, index
                    // 3 opens newCategory and 0 to 2 add to an existing one.
                    if (index == categories.size()) {
                        newCategory(works);
                    } else {
                        addCategory(works, categories.get(index));
                    }
                })
                .setNegativeButton(Localization.text(a, "Отмена"), null)
                .show();
    }

    /**
     * Adds a collection name to each target's userCategories, rebuilding the JSON array from the
     * set returned by userCategories; blank names after trimming are ignored.
     */
    void addCategory(Collection<String> targets, String raw) {
        String category = raw.trim();
        if (category.isEmpty()) {
            return;
        }
        String toast = editText("Добавлено в коллекцию «", "Added to collection “")
                + category + ("en".equals(Localization.effectiveLanguage(a)) ? "”" : "»");
        libraryEdit(targets, toast, false, object -> {
            Set<String> updated = userCategories(object);
            updated.add(category);
            JSONArray array = new JSONArray();
            for (String value : updated) {
                array.put(value);
            }
            object.put("userCategories", array).put("libraryMember", true)
                    .remove("hiddenFromLibrary");
        });
    }

    /**
     * Asks for a collection name; the identity captured when the dialog opens must still be
     * current when Add is tapped.
     */
    void newCategory(Collection<String> targets) {
        String owner = ReaderStateWrites.identity(a);
        EditText input = new EditText(a);
        input.setHint(Localization.text(a, "Название коллекции"));
        input.setSingleLine(true);
        new android.app.AlertDialog.Builder(a)
                .setTitle(Localization.text(a, "Новая коллекция"))
                .setView(input)
                .setPositiveButton(Localization.text(a, "Добавить"), (dialog, index) -> {
                    if (owner.equals(ReaderStateWrites.identity(a)) && !a.isDestroyed()) {
                        addCategory(targets, input.getText().toString());
                    }
                })
                .setNegativeButton(Localization.text(a, "Отмена"), null)
                .show();
    }

    /**
     * Fetches fresh details for every expanded selected work on CatalogUi.EXEC and reports once
     * after all of them finish.
     */
    void refreshSelected() {
        // Expanded before finishWorkSelection runs below, because that call may clear the
        // selection.
        Set<String> selected = libraryGroups.expand(selectedWorks);
        if (selected.isEmpty()) {
            return;
        }
        String owner = ReaderStateWrites.identity(a);
        finishWorkSelection();
        // Counts down once per work; with 3 works only the task whose decrement reaches 0 posts
        // the refresh and toast, whichever finishes last.
        AtomicInteger pending = new AtomicInteger(selected.size());
        AtomicInteger failed = new AtomicInteger();
        for (String url : selected) {
            CatalogUi.EXEC.execute(() -> {
                try {
                    SourceCatalog.Provider provider = SourceCatalog.forUrl(url);
                    // Identity is checked before the network fetch and again under LocalState.LOCK
                    // before writing, so details fetched for one reader are not stored for
                    // another.
                    if (provider != null && owner.equals(ReaderStateWrites.identity(a))) {
                        JSONObject details = HubSourceGateway.details(a, provider, url);
                        synchronized (LocalState.LOCK) {
                            if (owner.equals(ReaderStateWrites.identity(a))) {
                                db.catalog(details);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Any exception counts as a failure; a URL with no provider is skipped without
                    // being counted.
                    failed.incrementAndGet();
                }
                if (pending.decrementAndGet() == 0) {
                    a.handler.post(() -> {
                        if (!a.isDestroyed()
                                && owner.equals(ReaderStateWrites.identity(a))) {
                            indexHome();
                            refreshLibrary();
                            a.toast(failed.get() == 0
                                    ? "Выбранные произведения обновлены"
                                    : "Обновлено с ошибками: " + failed.get());
                        }
                    });
                }
            });
        }
    }

    /**
     * Hides the expanded selected works from the library instead of deleting their records, so
     * their other saved fields are left in place.
     */
    void removeSelected() {
        libraryEdit(libraryGroups.expand(selectedWorks),
                editText("Удалено из библиотеки", "Removed from library"), true,
                object -> object.put("libraryMember", false).put("hiddenFromLibrary", true));
    }

    /**
     * Removes a downloaded chapter behind an undo bar: the id is marked pending and home is
     * redrawn at once, while the real delete waits for the bar to expire.
     */
    void deleteDownloadedWithUndo(String id) {
        JSONObject summary = null;
        for (JSONObject item : a.contentStore.summaries()) {
            if (id.equals(item.optString("id"))) {
                summary = item;
                break;
            }
        }
        // A summary already gone means there is nothing to undo, so only a toast is shown.
        if (summary == null) {
            a.toast("Скачанная глава уже удалена");
            home();
            return;
        }
        pendingDeleteIds.add(id);
        home();
        JSONObject item = summary;
        // The delete runs on StorageUi.EXEC; the pending mark is cleared and the screen reindexed
        // back on the main handler whether or not the delete succeeded.
        Runnable commit = () -> StorageUi.EXEC.execute(() -> {
            boolean deleted = a.contentStore.delete(item);
            a.handler.post(() -> {
                pendingDeleteIds.remove(id);
                if (!a.isDestroyed()) {
                    indexHome();
                    refreshLibrary();
                    if (!deleted) {
                        a.toast("Не удалось удалить локальный контент.");
                    }
                }
            });
        });
        // Undo just forgets the pending id and redraws; nothing was deleted yet.
        showUndo("Скачанная глава удалена", () -> {
            pendingDeleteIds.remove(id);
            indexHome();
            rebuildHome();
        }, commit);
    }

    /**
     * Non-video works always get the chapters label; a video work with exactly one entry is
     * labelled as a single video, and one with none or several as episodes.
     */
    String partsLabel(String url) {
        if (!EpisodeUi.video(url)) {
            return "Главы";
        }
        JSONArray episodes = workItem(url).optJSONArray("chapters");
        return episodes != null && episodes.length() == 1 ? "Видео" : "Серии";
    }
    /**
     * Tabs are compared with selected by their raw label, so callers pass the untranslated label
     * even though the chapters button shows partsLabel text.
     */
    void tabs(LinearLayout screen, String url, String selected) {
        sourceSelector(screen, url, selected);
        LinearLayout row = new LinearLayout(a);
        screen.addView(row);
        for (String label : new String[]{"Описание", "Главы", "История"}) {
            Button button = new Button(a);
            button.setText(label.equals("Главы") ? partsLabel(url) : label);
            button.setAllCaps(false);
            button.setTextSize(13);
            button.setMinWidth(0);
            button.setPadding(0, 0, 0, 0);
            HubTheme.text(button, label.equals(selected) ? -6496565 : -6114628);
            HubTheme.tint(button, label.equals(selected) ? -14401990 : -15722724);
            row.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));
            button.setOnClickListener(view -> {
                if (label.equals("Описание")) details(url);
                else if (label.equals("Главы")) chapters(url);
                else history(url);
            });
        }
    }

    /**
     * Falls back to scanning works() when the stored record has no title, and returns the stored
     * record if no work matches.
     */
    JSONObject workItem(String url) {
        JSONObject item = db.get("work:" + url);
        if (item.optString("title").isEmpty()) {
            for (JSONObject work : works()) {
                if (work.optString("url").equals(url)) {
                    return work;
                }
            }
        }
        return item;
    }

    /**
     * Collects progress keys of finished history entries for this work, skipping entries whose key
     * is empty, and passes them with the current position to compactWork.
     */
    JSONObject detailReadingSummary(JSONObject source, int updateCount) {
        String workUrl = source.optString("url");
        Set<String> complete = new HashSet<>();
        db.forEach("history:", (key, item) -> {
            if (workUrl.equals(item.optString("work")) && item.optBoolean("complete")) {
                String identity = progressKey(item);
                if (!identity.isEmpty()) {
                    complete.add(identity);
                }
            }
        });
        return compactWork(source, progressPosition(workUrl), complete, updateCount);
    }

    /**
     * Builds the work-card screen for a section, keeping enough state to return where the user
     * came from.
     */
    LinearLayout workCard(String url, String section) {
        boolean chapterMode = section.equals("chapters") || section.equals("selection");
        // The direct link from a chapter list is kept only for the same work and back target and
        // only in non-main, non-preview sections.
        if (!url.equals(directChaptersWork) || directChaptersOrigin != workBack
                || section.equals("main") || section.equals("preview")) {
            directChaptersWork = "";
            directChaptersOrigin = null;
        }
        // The gallery's snapshot is taken before the weak reference is dropped, so the cover
        // position can be carried over into the new card.
        HubCoverGallery gallery = workCardGallery == null ? null : workCardGallery.get();
        workCardCover = gallery == null ? null : gallery.snapshot();
        workCardGallery = null;
        if (!url.equals(workCardUrl) || workCardOrigin != workBack) {
            // The parent tab is worked out again only when the back target changed or no card was
            // open; moving between sections of the same card keeps it.
            if (workCardOrigin != workBack || workCardUrl.isEmpty()) {
                View activeScreen = a.content.getChildCount() == 0
                        ? null : a.content.getChildAt(0);
                workCardParentTab = activeScreen != null
                        && "hub:source-search".equals(activeScreen.getTag()) ? "source-search"
                        : a.selectedNavigation == null ? "library"
                        : a.selectedNavigation;
            }
            workCardUrl = url;
            workCardOrigin = workBack;
        }
        workCardSection = section;
        workCardOffset = 0;
        workCardRevision = libraryRevision.get();
        if (!section.equals("selection")) {
            selectedChapters.clear();
        }
        Runnable historyBack = workCardOrigin;
        LinearLayout screen = chapterMode ? screen("Главы", "")
                : screen("Произведение", "");
        work = url;
        a.selectTab("library");
        screen.setTag("hub:work-card:" + section);
        setBack(() -> {
            // From main, or from a chapter list opened directly from the same origin, Back leaves
            // the card and restores workBack; from other sections it returns to the details view.
            if (section.equals("main") || (section.equals("chapters")
                    && url.equals(directChaptersWork) && directChaptersOrigin == historyBack)) {
                directChaptersWork = "";
                directChaptersOrigin = null;
                workCardUrl = "";
                workCardOrigin = null;
                workBack = historyBack;
                if (historyBack != null) {
                    historyBack.run();
                } else {
                    home();
                }
            } else {
                details(url);
            }
        });
        return screen;
    }

    /*
     * Drives the library's work-card screens: it remembers which work, section and scroll offset are
     * showing, and routes a section name to the matching details, preview, history or chapter view.
     * After each rebuild it restores the scroll position, and it watches stored work and content
     * records so the card refreshes when they change. It also decides whether opening a chapter should
     * replay a saved history position. It runs the status, collection and add-by-link dialogs, and
     * merges published and downloaded chapters into one list sorted by the numbers in their URLs.
     */

    /**
     * Origin, snapshot, section and offset are copied now, so the returned runnable brings back
     * this moment's card even after the fields change. If the snapshot is for the same URL it
     * reopens that exact state; otherwise it rebuilds from the saved section and offset.
     */
    Runnable workCardReturn(String workUrl) {
        Runnable origin = workCardOrigin;
        HubWorkCardState snapshot = HubWorkCardState.capture(this);
        String section = workCardSection;
        int offset = workCardOffset;
        return () -> {
            workBack = origin;
            if (snapshot != null && snapshot.url.equals(workUrl)) snapshot.reopen(this);
            else showWorkCardSection(workUrl, section, offset);
        };
    }

    void showWorkCardSection(String workUrl, String section, int offset) {
        // Global history sections reuse readingHistory only when it is unscoped (empty scopeWork);
        // a work-scoped instance is replaced.
        if (section.equals("global-history")
                || section.equals("global-history-all")) {
            if (readingHistory == null || !readingHistory.scopeWork.isEmpty()) readingHistory = new HubReadingHistoryUi(this);
            readingHistory.show(offset, section.equals("global-history-all"));
            return;
        }
        // History and chapter sections return early because they take the offset themselves; only
        // details, preview and main reach the posted scroll below.
        if (section.equals("details")) workDetails(workUrl);
        else if (section.equals("preview")) chapterPreview(workUrl);
        else if (section.equals("history-latest")) { historyScoped(workUrl, offset, false); return; }
        else if (section.equals("history")) { history(workUrl, offset); return; }
        else if (section.equals("chapters") || section.equals("selection")) { chapters(workUrl, offset, section.equals("selection")); return; }
        else details(workUrl);
        // The scroll is posted so it runs after layout. It is dropped if another screen opened
        // (generation changed), the card now shows another work, or the root was detached.
        // workCardOffset then stores the position the ScrollView actually accepted.
        long revision = a.openGeneration; View root = a.content.getChildCount() == 0 ? null : a.content.getChildAt(0);
        if (root instanceof ScrollView) root.post(() -> {
            if (revision != a.openGeneration || !workUrl.equals(workCardUrl) || root.getParent() != a.content) return;
            ((ScrollView) root).scrollTo(0, Math.max(0, offset)); workCardOffset = ((ScrollView) root).getScrollY();
        });
    }

    /**
     * Moves the open card to a linked source of the same work, keeping section and scroll.
     */
    void switchWorkCardSource(String origin, String target, String section) {
        if (origin.equals(target)) return;
        // A history view scoped to the origin in latest-only mode (all false) stays latest-only on
        // the target instead of widening to full work history.
        String actualSection = section.equals("history") && readingHistory != null
                && !readingHistory.all && readingHistory.scopeWork.equals(origin) ? "history-latest" : section;
        HubWorkCardState snapshot = HubWorkCardState.capture(this);
        int nextOffset = snapshot == null ? workCardOffset : snapshot.offset;
        selectedChapters.clear(); selectionWork = target;
        // The chosen source is remembered per owner and per work group, keyed
        // library.source.<owner>:<group key>.
        a.getPreferences(0).edit().putString("library.source."
                + SourceWorkLinks.owner(a) + ":" + libraryGroups.key(target), target).apply();
        showWorkCardSection(target, actualSection, nextOffset);
    }

    /**
     * Subscribes the card to the work: and content: records of every URL in the work's group, so a
     * change in any linked source refreshes it.
     */
    void watchWorkCard(View card, String workUrl, Runnable listener) {
        List<String> urls = libraryGroups.urls(workUrl); List<String> keys = new ArrayList<>();
        for (String url : urls) { keys.add("work:" + url); keys.add("content:" + url); }
        LibraryRecordWatch watch = new LibraryRecordWatch(a, db, card, () -> {
            // The snapshot and identity are taken before the listener rebuilds the card. The
            // snapshot is restored only if the identity is unchanged afterwards, so another
            // account's view never gets this scroll state.
            HubWorkCardState snapshot = HubWorkCardState.capture(this); String signature = ReaderStateWrites.identity(a);
            if (!workUrl.equals(workCardUrl) || !card.isAttachedToWindow()) return;
            listener.run(); if (snapshot != null && signature.equals(ReaderStateWrites.identity(a)))
                snapshot.restore(this);
        }, keys.toArray(new String[0]));
        // A stale revision means records changed before the watch existed, so the change handler
        // is fired once right away.
        if (workCardRevision != libraryRevision.get()) watch.onChanged("work:" + workUrl);
        for (String url : urls) ChapterUpdates.hydrate(a, url, null);
    }

    /**
     * details, chapterPreview and workDetails each build the card shell for their section via
     * workCard, then fill it with HubWorkDetailsUi.
     */
    void details(String workUrl) {
        LinearLayout card = workCard(workUrl, "main");
        new HubWorkDetailsUi(this, workUrl, workItem(workUrl)).main(card);
    }

    void chapterPreview(String workUrl) {
        LinearLayout card = workCard(workUrl, "preview");
        new HubWorkDetailsUi(this, workUrl, workItem(workUrl)).chapterPreview(card);
    }

    void workDetails(String workUrl) {
        LinearLayout card = workCard(workUrl, "details");
        new HubWorkDetailsUi(this, workUrl, workItem(workUrl)).show(card);
    }

    /**
     * Returns the full content of the first stored summary belonging to the work whose content is
     * still found, in the store's summary order; null when none qualifies.
     */
    JSONObject findFirst(String workUrl) {
        for (JSONObject item : a.contentStore.summaries()) {
            if (a.workOf(item).equals(workUrl)) {
                JSONObject content = a.contentStore.find(item.optString("id"));
                if (content != null) return content;
            }
        }
        return null;
    }

    void openChapterFile(JSONObject content) {
        String contentId = content.optString("id");
        SharedPreferences preferences = a.getPreferences(0);
        // Any locally saved reader field for this chapter means local progress exists and history
        // must not override it.
        boolean hasField = !preferences.getString("readerState:" + contentId, "").isEmpty()
                || preferences.contains("page:" + contentId) || preferences.contains("anchor:" + contentId)
                || preferences.contains("position:" + contentId);
        JSONObject history = db.get("history:" + contentId);
        ContentKind kind = ContentDescriptor.from(content).kind;
        JSONArray pages = content.optJSONArray("pages");
        int page = history.optInt("page", -1);
        // Progress is valid only when it can be applied. For an image, 10 pages with history page
        // 10 is out of range, so the chapter opens normally. Text and mixed content need a stored
        // position of 0 or more.
        boolean progress = kind == ContentKind.IMAGE
                ? pages != null && page >= 0 && page < pages.length()
                : (kind == ContentKind.TEXT || kind == ContentKind.MIXED)
                && history.has("position")
                && history.optLong("position", -1L) >= 0L;
        // A history entry without an id counts as this chapter's; an entry for a different id
        // never restores.
        if (!hasField && history.optString("id", contentId).equals(contentId) && progress) openHistory(content, history);
        else a.openOffline(content);
    }

    /**
     * Opens the chapter, then retries every 100 ms while the reader is still restoring, up to 100
     * tries (about ten seconds), before giving up with a toast. It stops silently if another open
     * started or a different chapter object became active.
     */
    void openHistory(JSONObject item, int page) {
        a.remoteRestoring = true; a.openOffline(item); long revision = a.openGeneration;
        Runnable restore = new Runnable() {
            int attempts;
            @Override
            public void run() {
                if (revision != a.openGeneration || a.activeChapter != item) return;
                if (a.restoring) {
                    if (++attempts < 100) a.handler.postDelayed(this, 100);
                    else { a.remoteRestoring = false; a.toast("Не удалось восстановить позицию истории"); }
                    return;
                }
                a.applyRemotePage(item, page); a.remoteRestoring = false;
                // observedPage is reset to -1 and readerTouched set before savePosition, so the
                // applied page is saved as the new position.
                a.readerTouched = true; a.observedPage = -1; a.savePosition();
            }
        };
        a.handler.post(restore);
    }

    /**
     * Video shows episode heading and play time. Text and mixed show a rounded percent clamped to
     * 0–100, with 0 when total is unknown and 100 when complete; 333 of 1000 gives 33 %. Others
     * show a 1-based page: stored page 4 with total 20 gives "5 / 20".
     */
    String historyProgressLabel(JSONObject entry) {
        ContentProgress progress = ContentProgress.fromJson(entry);
        if (progress.kind == ContentKind.VIDEO) return EpisodeTitle.heading(entry.optString("url"),
                entry.optString("title")) + " · " + MediaCore.time(progress.position);
        if (progress.kind == ContentKind.TEXT || progress.kind == ContentKind.MIXED) {
            long percent = progress.total > 0
                    ? Math.max(0, Math.min(100, Math.round(progress.position * 100d / progress.total))) : 0;
            String kind = progress.kind == ContentKind.MIXED ? "смешанное" : "текст";
            return kind + " · " + (progress.complete ? 100 : percent) + " %";
        }
        int page = Math.max(1, entry.optInt("page") + 1), total = entry.optInt("total");
        boolean en = "en".equals(Localization.effectiveLanguage(a));
        return total > 0 ? page + " / " + total + (en ? " pages" : " стр.")
                : (en ? "Page " : "Стр. ") + page;
    }

    JSONObject historyLocal(JSONObject entry) {
        // The id comes from "id", falling back to "contentId"; an empty id skips the store and
        // looks the entry up by its url.
        String id = entry.optString("id", entry.optString("contentId"));
        JSONObject content = id.isEmpty() ? null : a.contentStore.find(id);
        return content == null ? find(entry.optString("url")) : content;
    }

    /**
     * Image-style kinds restore by page. For text and mixed, the history progress is written under
     * the same readerState key openChapterFile checks, before the chapter opens. If building that
     * state fails, the chapter still opens without it.
     */
    void openHistory(JSONObject item, JSONObject entry) {
        ContentKind kind = ContentDescriptor.from(item).kind;
        if (kind != ContentKind.TEXT && kind != ContentKind.MIXED) {
            openHistory(item, entry.optInt("page")); return;
        }
        try {
            ReaderState state = new ReaderState(ContentProgress.fromJson(entry), null);
            a.getPreferences(0).edit().putString("readerState:"
                    + item.optString("id"), state.toJson().toString()).apply();
        } catch (Exception ignored) {}
        a.openOffline(item);
    }

    void history(String historyWork) { history(historyWork, 0); }

    void history(String historyWork, int offset) {
        // An empty work always gets a new unscoped history rather than reusing a scoped one.
        if (historyWork.isEmpty()) { readingHistory = new HubReadingHistoryUi(this); readingHistory.show(offset, false); return; }
        historyScoped(historyWork, offset, true);
    }

    void historyLatest(String historyWork) { historyScoped(historyWork, 0, false); }

    void historyScoped(String historyWork, int offset, boolean fullWork) {
        // The existing history view is reused only when scoped to the same work; fullWork picks
        // full or latest-only listing.
        if (readingHistory == null || !readingHistory.scopeWork.equals(historyWork)) readingHistory = new HubReadingHistoryUi(this, historyWork);
        readingHistory.show(offset, fullWork);
    }

    void category(String workUrl) {
        // The labels are adjusted per work on a clone, so CATEGORIES keeps the canonical values.
        // The picked index maps back to CATEGORIES[which] and is applied to every URL in the
        // group.
        String[] statuses = CATEGORIES.clone();
        for (int statusIndex = 0; statusIndex < statuses.length; statusIndex++) {
            statuses[statusIndex] = EpisodeUi.category(workUrl, statuses[statusIndex]);
        }
        choices("Организация произведения", new String[]{
                (EpisodeUi.video(workUrl) ? "Статус просмотра" : "Статус чтения"), "Коллекции", "Новая коллекция"},
                () -> new AlertDialog.Builder(a).setTitle(EpisodeUi.video(workUrl)
                ? "Статус просмотра" : "Статус чтения").setItems(statuses,
                (d, which) -> { applyStatus(libraryGroups.urls(workUrl), CATEGORIES[which], false); details(workUrl); })
                        .setNegativeButton("Отмена", null).show(), () -> editCollections(workUrl),
                () -> newCategoryForWork(workUrl));
    }

    void editCollections(String workUrl) {
        List<String> names = customCategories();
        // With no custom collections yet, the user goes straight to creating one.
        if (names.isEmpty()) { newCategoryForWork(workUrl); return; }
        Set<String> current = userCategories(workItem(workUrl));
        boolean[] checked = new boolean[names.size()];
        // The checked array is changed by the dialog's listener and read on save, so it holds the
        // final ticks.
        for (int categoryIndex = 0; categoryIndex < checked.length; categoryIndex++) checked[categoryIndex] = current.contains(names.get(categoryIndex));
        new AlertDialog.Builder(a).setTitle("Коллекции")
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (d, index, isChecked) -> checked[index] = isChecked)
                .setPositiveButton("Сохранить", (d, which) -> {
                    for (String url : libraryGroups.urls(workUrl)) try {
                        // Each linked URL gets a copy of the work item with its own url.
                        // Collections are replaced wholesale, the work becomes a library member
                        // and any hidden mark is removed. A failing URL is skipped and the others
                        // are still saved.
                        JSONObject item = new JSONObject(workItem(url).toString());
                        item.put("url", url); JSONArray selected = new JSONArray();
                        for (int nameIndex = 0; nameIndex < names.size(); nameIndex++) if (checked[nameIndex]) selected.put(names.get(nameIndex));
                        item.put("userCategories", selected).put("libraryMember", true).remove("hiddenFromLibrary");
                        db.put("work:" + url, item);
                    } catch (Exception ignored) {}
                    details(workUrl);
                }).setNeutralButton("Новая", (d, which) -> newCategoryForWork(workUrl))
                .setNegativeButton("Отмена", null).show();
    }

    void newCategoryForWork(String workUrl) {
        EditText input = new EditText(a);
        input.setHint("Название коллекции"); input.setSingleLine(true);
        new AlertDialog.Builder(a).setTitle("Новая коллекция").setView(input)
                .setPositiveButton("Добавить", (d, which) -> {
                    // The new collection is added for every URL in the group, then the details
                    // card is rebuilt to show it.
                    addCategory(libraryGroups.urls(workUrl), input.getText().toString());
                    details(workUrl);
                }).setNegativeButton("Отмена", null).show();
    }

    void add() {
        // The identity is captured when the sheet opens; Open ignores taps once the activity is
        // ending, the identity changed or the sheet closed.
        String identity = ReaderStateWrites.identity(a);
        HubSheet.panel(a, Localization.text(a, "Добавить по ссылке"), (dialog, c) -> {
            c.setTag("hub:library-add"); String intent = Localization.text(a, "Ссылка на произведение");
            TextView intentLabel = text(intent, 14, 0xFFEDF2F2); HubTheme.linearTextSize(intentLabel, 14f);
            HubTheme.lineBox(intentLabel, 1.38f); c.addView(intentLabel, new LinearLayout.LayoutParams(-1, -2));
            EditText url = new EditText(a); url.setSingleLine(true);
            url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            url.setHint("https://…"); url.setContentDescription(intent); url.setTag("hub:library-add:url");
            HubTheme.input(url); HubTheme.linearTextSize(url, 14f); HubTheme.lineBox(url, 1.38f);
            // Extra padding is added to the padding the input style already set, not put in its
            // place.
            url.setPadding(dp(11), dp(9) + url.getPaddingTop(), dp(11), dp(9) + url.getPaddingBottom());
            LinearLayout.LayoutParams fi = new LinearLayout.LayoutParams(-1, -2); fi.topMargin = dp(5); c.addView(url, fi);
            // The ring is drawn on the sheet surface's overlay, two levels above the container,
            // sized to the whole surface. The field rectangle is mapped into surface coordinates
            // and grown 3 dp outward, so the ring sits outside the field.
            ViewGroup surface = (ViewGroup) c.getParent().getParent();
            // Focus ring drawn in the sheet's overlay around the URL field
            Drawable focus = new Drawable() {
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Rect rect = new Rect(); final RectF outline = new RectF();
                @Override public void draw(Canvas canvas) { if (!url.hasFocus()) return; url.getDrawingRect(rect);
                    surface.offsetDescendantRectToMyCoords(url, rect); outline.set(rect); outline.inset(-dp(3), -dp(3));
                    paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2)); paint.setColor(HubTheme.color(0xFF9CDECB));
                    canvas.drawRoundRect(outline, dp(15), dp(15), paint); }
                @Override public void setAlpha(int value) {} @Override public void setColorFilter(ColorFilter filter) {}
                @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; } };
            url.setOnFocusChangeListener((view, focused) -> {
                if (focused) { focus.setBounds(0, 0, surface.getWidth(), surface.getHeight());
                    surface.getOverlay().add(focus); } else surface.getOverlay().remove(focus); });
            // The overlay has fixed bounds, so they follow surface layout changes while the field
            // is focused.
            surface.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (url.hasFocus()) focus.setBounds(0, 0, right - left, bottom - top); });
            LinearLayout actions = new LinearLayout(a); actions.setBaselineAligned(false);
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(-1, -2); row.topMargin = dp(10); c.addView(actions, row);
            Button cancel = chip("Отмена", dialog::dismiss); cancel.setTag("hub:library-add:cancel");
            HubTheme.button(cancel, false); actions.addView(cancel, new LinearLayout.LayoutParams(0, -1, 1));
            Button open = chip("Открыть", () -> {
                if (a.isDestroyed() || a.isFinishing()
                        || !identity.equals(ReaderStateWrites.identity(a)) || !dialog.isShowing()) return;
                // Only an enabled supported site goes further. The address is reduced to its work
                // URL and must pass workUrl, otherwise the thrown exception leads to the toast.
                // Membership is recorded before the catalog opens.
                String address = url.getText().toString().trim(); if (UrlPolicy.site(address)
                        && SourceConnections.urlEnabled(a, address)) { try {
                            String work = SyncPolicy.work(address);
                            if (!ZazaSource.workUrl(work)) throw new Exception(); dialog.dismiss();
                            db.member(work); a.catalog.open(new JSONObject().put("url", work));
                        } catch (Exception invalid) {
                            a.toast("Нужна ссылка на произведение подключённого источника"); }
                } else if (!address.matches("https?://\\S+")) {
                    String prompt = Localization.text(a, "Введите полную ссылку");
                    intentLabel.setText(prompt); url.setContentDescription(prompt); url.setHint("");
                } else a.toast("Нужна HTTPS-ссылка поддерживаемого источника"); });
            open.setTag("hub:library-add:open"); HubTheme.button(open, true);
            LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(0, -1, 1);
            openParams.setMarginStart(dp(8)); actions.addView(open, openParams); });
    }

    /**
     * Published chapters from the work record come first; downloaded summaries with the same key
     * then replace them, keeping the earlier position in the map. Summaries with an empty key are
     * dropped. The merged list is sorted by natural URL order; the sort is stable, so ties keep
     * insertion order.
     */
    List<JSONObject> chapterList(String workUrl) {
        Map<String, JSONObject> byKey = new LinkedHashMap<>();
        JSONArray published = db.get("work:" + workUrl).optJSONArray("chapters");
        if (published != null) for (int index = 0; index < published.length(); index++) {
            JSONObject item = published.optJSONObject(index);
            if (item != null) byKey.put(contentKey(item), item);
        }
        for (JSONObject summary : a.contentStore.summaries()) {
            if (!a.workOf(summary).equals(workUrl)) continue;
            String key = contentKey(summary);
            if (!key.isEmpty()) byKey.put(key, summary);
        }
        List<JSONObject> result = new ArrayList<>(byKey.values());
        result.sort((left, right) -> natural(left.optString("url"), right.optString("url")));
        return result;
    }

    /**
     * Compares numbers found in both strings pair by pair, decimals included. "ch-2" sorts before
     * "ch-10", since 2 < 10, while "1.5" sorts after "1.10", since 1.5 > 1.1. When one string runs
     * out of numbers or all pairs are equal, plain string order decides.
     */
    static int natural(String left, String right) {
        Matcher leftMatcher = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(left);
        Matcher rightMatcher = Pattern.compile("\\d+(?:\\.\\d+)?").matcher(right);
        while (leftMatcher.find() && rightMatcher.find()) {
            int compared = Double.compare(Double.parseDouble(leftMatcher.group()), Double.parseDouble(rightMatcher.group()));
            if (compared != 0) return compared;
        }
        return left.compareTo(right);
    }

    /*
     * Builds a work's chapter list screen and the bulk download batches behind it. chapters() keys
     * stored summaries and pending queue rows by contentKey and groups chapter variants by
     * progressKey. It keeps one variant per chapter, filters and orders them, and binds them through
     * an anonymous BaseAdapter in a ListView whose header is the work card. Instance fields carry the
     * filter, the order, the selection and per-screen scroll anchors across re-renders.
     * unreadDownloads and allDownloads build enqueue batches that skip stored or queued chapters, and
     * downloadUnread and downloadAll enqueue them and open the queue. Video works are handed to
     * EpisodeUi.
     */

    /** Groups chapter variants that share one progress key, keeping list order. */
    static Map<String, List<JSONObject>> chapterGroups(List<JSONObject> chapters) {
        // LinkedHashMap keeps groups in first-seen order: keys A, B, A give {A: [1st, 3rd], B:
        // [2nd]}.
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject chapter : chapters) {
            groups.computeIfAbsent(progressKey(chapter), key -> new ArrayList<>()).add(chapter);
        }
        return groups;
    }

    /**
     * Picks one variant per chapter: a saved one first, then a queued one, and among equals the
     * one whose query matches the current reading position.
     */
    static List<JSONObject> displayChapters(List<JSONObject> chapters, Map<String, JSONObject> saved,
            Map<String, JSONObject> queued, String position) {
        // Stays empty if the position cannot be parsed. getRawQuery returns null when there is no
        // query, so a query-less position then matches query-less variants.
        String positionQuery = "";
        try {
            positionQuery = URI.create(position).getRawQuery();
        } catch (Exception e) {}
        List<JSONObject> result = new ArrayList<>();
        for (List<JSONObject> variants : chapterGroups(chapters).values()) {
            int bestScore = -1;
            JSONObject best = null;
            for (JSONObject variant : variants) {
                String variantQuery = null;
                try {
                    variantQuery = URI.create(variant.optString("url")).getRawQuery();
                } catch (Exception e) {}
                // A saved variant (4) always beats a queued one, even one that matches the
                // position (2 + 1 = 3). The position match only breaks ties. Because of the strict
                // >, equal scores keep the earliest variant.
                int score = (saved.containsKey(contentKey(variant)) ? 4 : queued.containsKey(contentKey(variant)) ? 2 : 0)
                        + (Objects.equals(positionQuery, variantQuery) ? 1 : 0);
                if (score > bestScore) {
                    best = variant;
                    bestScore = score;
                }
            }
            // Every score is at least 0 and bestScore starts at -1, so the first variant of a
            // non-empty group is always taken.
            if (best != null) {
                result.add(best);
            }
        }
        return result;
    }

    /**
     * Lists every variant of one chapter. Picking a saved variant opens its stored copy if the
     * content store still finds it and otherwise does nothing. Picking an unsaved variant opens
     * the download menu with no saved row and its queue row, if any.
     */
    void chapterVariantsMenu(List<JSONObject> variants, Map<String, JSONObject> saved, Map<String, JSONObject> queued) {
        List<String> labels = new ArrayList<>();
        int index = 0;
        while (index < variants.size()) {
            JSONObject savedRow = saved.get(contentKey(variants.get(index)));
            String kind = savedRow != null
                    ? "\u0421\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0439 \u0432\u0430\u0440\u0438\u0430\u043d\u0442"
                    : "\u0412\u0430\u0440\u0438\u0430\u043d\u0442 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435";
            String kindText = Localization.text(a, kind);
            // Incremented before the label is built, so the labels are numbered from 1 while get()
            // still used the 0-based index.
            index++;
            labels.add(kindText + " " + index + (savedRow != null ? " \u00b7 " + savedLabel(savedRow) : ""));
        }
        new android.app.AlertDialog.Builder(a)
                .setTitle(Localization.text(a,
                "\u0412\u0430\u0440\u0438\u0430\u043d\u0442\u044b \u0433\u043b\u0430\u0432\u044b"))
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
            JSONObject variant = variants.get(which);
            JSONObject savedRow = saved.get(contentKey(variant));
            if (savedRow != null) {
                JSONObject stored = a.contentStore.find(savedRow.optString("id"));
                if (stored != null) {
                    a.openOffline(stored);
                }
            } else {
                chapterDownloadMenu(variant, null, queued.get(contentKey(variant)));
            }
        }).setNegativeButton(Localization.text(a, "\u041e\u0442\u043c\u0435\u043d\u0430"), null).show();
    }

    /**
     * Records where the list was opened from, makes that the back action and renders from offset
     * 0.
     */
    void chaptersFrom(String directChaptersWork, Runnable directChaptersOrigin) {
        this.directChaptersWork = directChaptersWork;
        this.directChaptersOrigin = directChaptersOrigin;
        workBack = directChaptersOrigin;
        chapters(directChaptersWork);
    }

    void chapters(String work) {
        chapters(work, 0);
    }

    void chapters(String work, int offset) {
        chapters(work, offset, false);
    }

    void chapters(String selectionWork, int workCardOffset, boolean selecting) {
        // Video works use EpisodeUi, and none of the state below is touched.
        if (EpisodeUi.video(selectionWork)) {
            EpisodeUi.chapters(a, selectionWork, workCardOffset);
            return;
        }
        // A plain list, or a selection for another work, starts with nothing selected
        if (!selecting || !this.selectionWork.equals(selectionWork)) {
            selectedChapters.clear();
            this.selectionWork = selectionWork;
        }
        LinearLayout card = workCard(selectionWork, selecting ? "selection" : "chapters");
        // Stored before rendering so later code and re-renders see the offset this screen was
        // built with.
        this.workCardOffset = workCardOffset;
        card.addView(HubLibraryStatusUi.cachedPane(this), new LinearLayout.LayoutParams(-1, -2));
        HubChapterListUi listUi = new HubChapterListUi(this, selectionWork, workCardOffset, selecting);
        TextView header = listUi.header(card);
        if (selecting) {
            // In selection mode, back returns to the plain list of the same work at the same
            // offset.
            setBack(() -> chapters(selectionWork, workCardOffset));
        }
        // Keyed by contentKey, so for duplicate keys the last summary wins.
        Map<String, JSONObject> saved = new HashMap<>();
        for (JSONObject row : a.contentStore.summaries()) {
            saved.put(contentKey(row), row);
        }
        // Only rows whose state DownloadQueue.pending accepts count as queued for display and
        // scoring.
        Map<String, JSONObject> queued = new HashMap<>();
        for (JSONObject row : DownloadQueue.rows(a)) {
            if (DownloadQueue.pending(row.optString("state"))) {
                queued.put(contentKey(row), row);
            }
        }
        List<JSONObject> allChapters = chapterList(selectionWork);
        Map<String, List<JSONObject>> variantsByChapter = chapterGroups(allChapters);
        // displayed is copied before filtering, so the selection UI works with every chapter
        // whatever the current filter. shown itself is narrowed below.
        List<JSONObject> shown = displayChapters(allChapters, saved, queued, progressPosition(selectionWork));
        ArrayList<JSONObject> displayed = new ArrayList<>(shown);
        Set<String> completedDisplayed = completedPaths(selectionWork, displayed);
        listUi.filters(card);
        // Completion is computed before removeIf, so the read filters test against the unfiltered
        // set.
        Set<String> completed = completedPaths(selectionWork, shown);
        Set<String> savedKeys = new HashSet<>();
        // Filled only for the first filter value, the only branch of the removeIf that reads it.
        if (chapterFilter.equals("\u0421\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0435")) {
            for (JSONObject row : a.contentStore.summaries()) {
                savedKeys.add(contentKey(row));
            }
        }
        // The first value keeps only chapters whose content key is stored. The second keeps only
        // completed chapters. The third drops completed ones. Any other value keeps everything.
        shown.removeIf(chapter -> chapterFilter.equals("\u0421\u043a\u0430\u0447\u0430\u043d\u043d\u044b\u0435")
                ? !savedKeys.contains(contentKey(chapter))
                : chapterFilter.equals("\u0414\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u0435")
                ? !completed.contains(progressKey(chapter))
                : chapterFilter.equals("\u041d\u0435\u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u0435")
                && completed.contains(progressKey(chapter)));
        // Reversed after filtering, so descending order applies to the filtered rows only.
        if (descending) {
            Collections.reverse(shown);
        }
        HubChapterSelectionUi selection = selecting
                ? new HubChapterSelectionUi(this, selectionWork, workCardOffset, displayed, saved, queued, completedDisplayed)
                : null;
        // Computed on the final filtered list and used to mark each row as read.
        Set<String> completedChapterRows = completedPaths(selectionWork, shown);
        String chapterPosition = progressPosition(selectionWork);
        JSONObject chapterWork = workItem(selectionWork);
        header.setContentDescription(header.getText() + ", " + Localization.text(a, "\u0413\u043b\u0430\u0432\u044b") + ": "
                + shown.size());
        // An array holder lets the selection footer callback reach the adapter, which is created
        // only after the footer is built.
        BaseAdapter[] adapterHolder = {null};
        ListView listView = new ListView(a);
        listView.setTag("hub:chapters");
        listView.setDivider(null);
        listView.setPadding(dp(expanded() ? 24 : 16), 0, dp(expanded() ? 24 : 16), dp(22));
        // The position text is the first visible data row minus header views, clamped to
        // 0..size-1, plus 1, then the localized separator and the count. With one header and first
        // visible position 5, it reads 5 of N. An empty list gives an empty string.
        HubListScrollPane pane = new HubListScrollPane(this, listView, "hub:chapters-scroll",
                () -> shown.isEmpty() ? ""
                : Math.max(0, Math.min(shown.size() - 1, listView.getFirstVisiblePosition() - listView.getHeaderViewsCount()))
                + 1 + Localization.text(a, " \u0438\u0437 ") + shown.size(), b -> {});
        // The work card scrolls with the list as its header
        ((ScrollView) card.getParent()).removeView(card);
        card.setPadding(0, dp(8), 0, dp(4));
        card.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        // Header rows are passed as not selectable, so tapping the card does not act as a list
        // item click.
        listView.addHeaderView(card, null, false);
        if (!selecting) {
            // The selection footer is hidden only when the work has no chapters at all, not when
            // the filter empties the list.
            listUi.selectionFooter(listView).setVisibility(allChapters.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            selection.footer(listView, () -> {
                if (adapterHolder[0] != null) {
                    adapterHolder[0].notifyDataSetChanged();
                }
            });
        }
        // shown is captured by reference, so the adapter reflects the same list the header count
        // and position text use.
        adapterHolder[0] = new BaseAdapter() {
            @Override
            public int getCount() {
                return shown.size();
            }

            @Override
            public Object getItem(int position) {
                return shown.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled items keep the row as child 0 and an optional variants button as child
                // 1. The code below reuses these children rather than rebuilding them.
                LinearLayout item = convertView instanceof LinearLayout ? (LinearLayout) convertView
                        : new LinearLayout(LibraryUi.this.a);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setPadding(0, 0, 0, 0);
                JSONObject chapter = shown.get(position);
                String key = LibraryUi.contentKey(chapter);
                JSONObject savedRow = saved.get(key);
                JSONObject queuedRow = queued.get(key);
                boolean canDownload = LibraryUi.downloadable(chapter);
                if (queuedRow != null && DownloadQueue.active(queuedRow.optString("state"))) {}
                LibraryUi.chapterDisplayTitle(chapter);
                if (selecting) {
                    // In selection mode, the selection UI binds the row. A new row is added only
                    // when none could be reused.
                    HubChapterRow reused = item.getChildCount() > 0 && item.getChildAt(0) instanceof HubChapterRow
                            ? (HubChapterRow) item.getChildAt(0) : null;
                    HubChapterRow bound = selection.bind(reused, chapter, chapterPosition,
                            completedChapterRows.contains(LibraryUi.progressKey(chapter)),
                            ContentDescriptor.from(savedRow == null ? chapterWork : savedRow).kind,
                            position == shown.size() - 1);
                    if (reused == null) {
                        item.removeAllViews();
                        item.addView(bound, new LinearLayout.LayoutParams(-1, -2));
                    }
                } else {
                    HubChapterRow row;
                    if (item.getChildCount() > 0 && item.getChildAt(0) instanceof HubChapterRow) {
                        row = (HubChapterRow) item.getChildAt(0);
                    } else {
                        row = null;
                    }
                    if (row == null) {
                        item.removeAllViews();
                        row = new HubChapterRow(LibraryUi.this);
                        item.addView(row, new LinearLayout.LayoutParams(-1, -2));
                    }
                    // A stored chapter opens its file, or a toast appears if the store no longer
                    // has it. An unsaved chapter that is not queued is enqueued if downloadable;
                    // otherwise the tap does nothing. In both unsaved cases the queue screen is
                    // then shown.
                    Runnable open = () -> {
                        if (savedRow != null) {
                            JSONObject stored = LibraryUi.this.a.contentStore.find(savedRow.optString("id"));
                            if (stored != null) {
                                LibraryUi.this.openChapterFile(stored);
                            } else {
                                LibraryUi.this.a.toast("\u0421\u043a\u0430\u0447\u0430\u043d\u043d\u0430\u044f \u0433\u043b\u0430\u0432\u0430 \u0443\u0436\u0435 \u0443\u0434\u0430\u043b\u0435\u043d\u0430");
                            }
                        } else {
                            if (queuedRow == null) {
                                if (!canDownload) {
                                    return;
                                }
                                LibraryUi.this.a.enqueue(new JSONArray().put(chapter));
                            }
                            LibraryUi.this.queue();
                        }
                    };
                    // A failed download is retried from the row instead of being opened
                    Runnable openOrRetry = () -> {
                        // A retry is sent only when the row state's action equals the retry label.
                        // Either way, the queue screen is opened instead of the chapter.
                        if (savedRow == null && queuedRow != null && queuedRow.optString("state").equals("error")) {
                            if (DownloadsUi.rowState(LibraryUi.this.a, queuedRow).action
                                    .equals("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c")) {
                                DownloadQueue.controlUrl(LibraryUi.this.a, queuedRow.optString("url"), "retry");
                            }
                            LibraryUi.this.queue();
                        } else {
                            open.run();
                        }
                    };
                    boolean read = completedChapterRows.contains(LibraryUi.progressKey(chapter));
                    // The content kind comes from the saved row when there is one, and otherwise
                    // from the work.
                    ContentKind kind = ContentDescriptor.from(savedRow == null ? chapterWork : savedRow).kind;
                    boolean last = position == shown.size() - 1;
                    Runnable showMenu = () -> LibraryUi.this.chapterDownloadMenu(chapter, savedRow, queuedRow);
                    row.bind(chapter, savedRow, queuedRow, chapterPosition, read, kind, last, open, openOrRetry, showMenu);
                    List<JSONObject> variants = variantsByChapter.get(LibraryUi.progressKey(chapter));
                    // Variants are looked up by progressKey, so the button appears only for
                    // chapters with more than one variant. It is hidden rather than removed, so a
                    // recycled item never shows a stale count.
                    Button variantsButton = item.getChildCount() > 1 && item.getChildAt(1) instanceof Button
                            ? (Button) item.getChildAt(1) : null;
                    if (variants != null && variants.size() > 1) {
                        if (variantsButton == null) {
                            variantsButton = new Button(LibraryUi.this.a);
                            HubTheme.textButton(variantsButton);
                            item.addView(variantsButton, new LinearLayout.LayoutParams(-1, -2));
                        }
                        variantsButton.setVisibility(View.VISIBLE);
                        variantsButton.setText(Localization.text(LibraryUi.this.a,
                                "\u0412\u0430\u0440\u0438\u0430\u043d\u0442\u044b \u0433\u043b\u0430\u0432\u044b")
                                + " \u00b7 " + variants.size());
                        variantsButton.setOnClickListener(clicked -> LibraryUi.this.chapterVariantsMenu(variants, saved,
                                queued));
                    } else if (variantsButton != null) {
                        variantsButton.setVisibility(View.GONE);
                    }
                }
                // Runs on every bind, so reused views are localized again after their text
                // changes.
                Localization.install(item);
                return item;
            }
        };
        listView.setAdapter(adapterHolder[0]);
        // The whole content area is replaced by the list pane.
        a.content.removeAllViews();
        a.content.addView(pane, new FrameLayout.LayoutParams(-1, -1));
        // Scroll positions are remembered per work, filter, order and mode
        String anchorKey = selectionWork + "|" + chapterFilter + "|" + descending + "|" + selecting;
        int[] anchor = chapterAnchors.get(anchorKey);
        if (anchor != null) {
            // A remembered anchor wins. Otherwise an offset n seeks list position n + 1, capped at
            // the row count: offset 3 with 10 rows gives 4, and offset 20 gives 10.
            pane.seeker.seek(anchor[0], anchor[1]);
        } else if (workCardOffset > 0) {
            pane.seeker.seek(Math.min(shown.size(), workCardOffset + 1), 0);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildCount() > 0) {
                    // Saved only while a child is laid out; the top can be negative when the first
                    // row is partly scrolled off.
                    LibraryUi.this.chapterAnchors.put(anchorKey, new int[]{firstVisibleItem, view.getChildAt(0).getTop()});
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}
        });
        if (shown.isEmpty()) {
            // The message tells a work with no chapters apart from one whose chapters were all
            // filtered out.
            label(card,
                    allChapters.isEmpty()
                    ? "\u0413\u043b\u0430\u0432 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0441\u043f\u0438\u0441\u043e\u043a \u0447\u0435\u0440\u0435\u0437 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0441 \u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u0435\u043c."
                    : "\u041d\u0435\u0442 \u0433\u043b\u0430\u0432 \u043f\u043e \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u043c\u0443 \u0444\u0438\u043b\u044c\u0442\u0440\u0443.",
                    15, -6114628);
            // The show-all action resets and persists the default filter, then re-renders the
            // plain list from offset 0.
            if (!selecting && !allChapters.isEmpty()) {
                action(card,
                        "\u041f\u043e\u043a\u0430\u0437\u0430\u0442\u044c \u0432\u0441\u0435 \u0433\u043b\u0430\u0432\u044b",
                        () -> {
                    setChapterFilter("\u0412\u0441\u0435");
                    chapters(selectionWork);
                }).setTag("hub:work-show-all-chapters");
            }
        }
        // Re-renders with the same work, offset and mode when the work card changes.
        watchWorkCard(pane, selectionWork, () -> chapters(selectionWork, workCardOffset, selecting));
    }

    /**
     * Persists the filter under "chapterFilter" but does not re-render; callers must call
     * chapters() afterwards.
     */
    void setChapterFilter(String chapterFilter) {
        this.chapterFilter = chapterFilter;
        AppSettings.prefs(a).edit().putString("chapterFilter", chapterFilter).apply();
    }

    /** Unread chapters that are neither saved nor queued, one variant per chapter. */
    JSONArray unreadDownloads(String work) {
        List<JSONObject> chapters = chapterList(work);
        Set<String> completed = completedPaths(work, chapters);
        Set<String> savedKeys = new HashSet<>();
        Set<String> queuedKeys = new HashSet<>();
        // Keyed by progressKey, unlike allDownloads, so any stored variant marks the whole chapter
        // as handled.
        for (JSONObject row : a.contentStore.summaries()) {
            savedKeys.add(progressKey(row));
        }
        for (JSONObject row : DownloadQueue.rows(a)) {
            // A queue row counts only while active, or when done and DownloadQueue.saved confirms
            // it; any other state leaves the chapter eligible.
            if (!DownloadQueue.active(row.optString("state"))
                    && (!"done".equals(row.optString("state")) || !DownloadQueue.saved(a, row))) {
                continue;
            }
            queuedKeys.add(progressKey(row));
        }
        // Stays null if the position cannot be parsed. getRawQuery also gives null for a position
        // without a query.
        String positionQuery = null;
        try {
            positionQuery = URI.create(progressPosition(work)).getRawQuery();
        } catch (Exception e) {}
        Map<String, JSONObject> picked = new LinkedHashMap<>();
        for (JSONObject chapter : chapters) {
            if (!downloadable(chapter)) {
                continue;
            }
            String url = UrlPolicy.chapterUrl(chapter.optString("url"));
            String key = progressKey(chapter);
            // The first downloadable variant of a chapter is taken, then replaced by any later one
            // whose query matches the position. With variants ?a and ?b and position ?b, the
            // chapter ends up with ?b. LinkedHashMap keeps the chapter's first-seen place even
            // when its value is replaced.
            if (!completed.contains(key) && !savedKeys.contains(key) && !queuedKeys.contains(key)
                    && (!picked.containsKey(key) || Objects.equals(positionQuery, URI.create(url).getRawQuery()))) {
                picked.put(key, chapter);
            }
        }
        return new JSONArray(picked.values());
    }

    void downloadUnread(String work) {
        JSONArray chapters = unreadDownloads(work);
        // An empty batch gives a toast that separates a work with no chapter list from one with
        // nothing left to fetch.
        if (chapters.length() == 0) {
            a.toast(chapterList(work).isEmpty()
                    ? "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u043b\u0430\u0432"
                    : "\u041d\u0435\u0442 \u043d\u0435\u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u0445 \u0433\u043b\u0430\u0432 \u0432\u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0437\u043e\u043a \u0438 \u043e\u0447\u0435\u0440\u0435\u0434\u0438");
            return;
        }
        // The batch is enqueued first and the queue screen opened after.
        a.enqueue(chapters);
        queue();
    }

    /** Every downloadable chapter that is neither saved nor queued. */
    JSONArray allDownloads(String work) {
        List<JSONObject> chapters = chapterList(work);
        Set<String> savedKeys = new HashSet<>();
        Set<String> queuedKeys = new HashSet<>();
        // Keyed by contentKey, so other variants of a chapter with one stored variant are still
        // offered. Empty keys are skipped on both sides.
        for (JSONObject row : a.contentStore.summaries()) {
            String key = contentKey(row);
            if (!key.isEmpty()) {
                savedKeys.add(key);
            }
        }
        for (JSONObject row : DownloadQueue.rows(a)) {
            // Same queue rule as unreadDownloads: only active rows, or done rows that
            // DownloadQueue.saved confirms, block a chapter.
            if (!DownloadQueue.active(row.optString("state"))
                    && (!"done".equals(row.optString("state")) || !DownloadQueue.saved(a, row))) {
                continue;
            }
            String key = contentKey(row);
            if (!key.isEmpty()) {
                queuedKeys.add(key);
            }
        }
        Map<String, JSONObject> picked = new LinkedHashMap<>();
        for (JSONObject chapter : chapters) {
            if (!downloadable(chapter)) {
                continue;
            }
            String key = contentKey(chapter);
            if (!key.isEmpty() && !savedKeys.contains(key) && !queuedKeys.contains(key)) {
                // putIfAbsent keeps the first chapter for each content key, so duplicates in the
                // list are enqueued once.
                picked.putIfAbsent(key, chapter);
            }
        }
        return new JSONArray(picked.values());
    }

    void downloadAll(String work) {
        JSONArray chapters = allDownloads(work);
        // The toast separates a work with no chapter list from one whose downloadable chapters are
        // all stored or queued.
        if (chapters.length() == 0) {
            a.toast(chapterList(work).isEmpty()
                    ? "\u0421\u043d\u0430\u0447\u0430\u043b\u0430 \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0441\u043f\u0438\u0441\u043e\u043a \u0433\u043b\u0430\u0432"
                    : "\u0412\u0441\u0435 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0435 \u0433\u043b\u0430\u0432\u044b \u0443\u0436\u0435 \u0441\u043a\u0430\u0447\u0430\u043d\u044b \u0438\u043b\u0438 \u043d\u0430\u0445\u043e\u0434\u044f\u0442\u0441\u044f \u0432 \u043e\u0447\u0435\u0440\u0435\u0434\u0438");
            return;
        }
        a.enqueue(chapters);
        queue();
    }

    /*
     * Drives the library's chapter flows: a per-chapter menu for opening, deleting or queueing
     * downloads, finding a stored copy of a chapter by URL, and resuming a work at the account's
     * reading position. Lookups start with exact URL matches, then try positions reported by sync,
     * then looser same-position matches, then copies in the same reading-order slot. The resume path
     * can wait for a network sync before using cached data. Background work runs on StorageUi.EXEC or
     * SyncEngine.EXEC and posts back to a.handler. Each callback compares a.openGeneration with the
     * value captured beforehand, so a result that arrives late never redraws a screen the user has
     * left.
     */

    /**
     * Picks one of three menus. A downloaded copy (local) can be opened or deleted. A queued
     * download (active) can be paused, resumed, retried, promoted or cancelled. Otherwise the
     * chapter can be queued if downloadable. When local is non-null it wins over active.
     */
    void chapterDownloadMenu(JSONObject chapter, JSONObject local, JSONObject active) {
        String name = chapterDisplayTitle(chapter);
        String ownerWork = a.workOf(chapter);
        if (local != null) {
            new AlertDialog.Builder(a)
                    .setTitle(name)
                    .setItems(new String[]{"Открыть", "Удалить с устройства"}, (dialog, which) -> {
                        if (which == 0) {
                            // Looks the copy up again by id because it may have been deleted after
                            // the menu was built; null shows a toast instead of opening.
                            JSONObject saved = a.contentStore.find(local.optString("id"));
                            if (saved != null) {
                                a.openOffline(saved);
                            } else {
                                a.toast("Скачанная глава уже удалена");
                            }
                        } else {
                            new AlertDialog.Builder(a)
                                    .setTitle("Удалить скачанную главу?")
                                    .setMessage("История чтения и позиция останутся.")
                                    .setPositiveButton("Удалить", (confirm, optionIndex) -> {
                                        // Captured so the chapter list is redrawn only if no other
                                        // screen was opened while the deletion ran in the
                                        // background.
                                        long generation = a.openGeneration;
                                        StorageUi.EXEC.execute(() -> {
                                            a.contentStore.delete(local);
                                            a.handler.post(() -> {
                                                if (!a.isDestroyed() && !a.isFinishing()
                                                        && a.openGeneration == generation) {
                                                    chapters(ownerWork);
                                                }
                                            });
                                        });
                                    })
                                    .setNegativeButton("Отмена", null)
                                    .show();
                        }
                    })
                    .show();
            return;
        }
        if (active != null) {
            String state = active.optString("state");
            // The label follows the state: "error" gives retry, an active state gives pause,
            // anything else gives resume. The command sent for item 0 repeats the same mapping
            // from the captured state, so the two must stay in step.
            String primary = state.equals("error") ? "Повторить"
                    : DownloadQueue.active(state) ? "Приостановить" : "Продолжить";
            new AlertDialog.Builder(a)
                    .setTitle(name)
                    .setItems(new String[]{primary, "В начало очереди", "Отменить"}, (dialog, which) -> {
                        if (which == 0) {
                            DownloadQueue.controlUrl(a, active.optString("url"),
                                    state.equals("error") ? "retry" : DownloadQueue.active(state) ? "pause" : "resume");
                        }
                        if (which == 1) DownloadQueue.promote(a, active.optString("url"));
                        if (which == 2) DownloadQueue.controlUrl(a, active.optString("url"), "cancel");
                        // Redraws the work's chapter list after any of the three choices so it
                        // reflects the changed queue.
                        chapters(ownerWork);
                    }).show();
            return;
        }
        if (!downloadable(chapter)) {
            a.toast("Для этого типа контента загрузчик источника ещё не подключён");
            return;
        }
        new AlertDialog.Builder(a)
                .setTitle(name)
                .setItems(new String[]{"Скачать", "Скачать в начало очереди"}, (dialog, which) -> {
                    // Both items enqueue the chapter first; the second item then promotes the
                    // entry just added, and either way the queue screen opens.
                    a.enqueue(new JSONArray().put(chapter));
                    if (which == 1) DownloadQueue.promote(a, chapter.optString("url"));
                    queue();
                })
                .show();
    }

    /**
     * Compares normalized URL keys rather than raw strings and returns the first stored item that
     * still loads. A summary whose item is gone is skipped. An empty url returns null without
     * scanning.
     */
    JSONObject findExact(String url) {
        if (url.isEmpty()) return null;
        String key = urlKey(url);
        for (JSONObject summary : a.contentStore.summaries()) {
            if (!urlKey(summary.optString("url")).equals(key)) continue;
            JSONObject item = a.contentStore.find(summary.optString("id"));
            if (item != null) return item;
        }
        return null;
    }

    /**
     * Widens the search in stages. It tries the exact URL first. Next it takes sync's local
     * position if it is the same position as url. Then it tries the newest stored copy at the same
     * position. Last, it takes sync's local position when the account's remote position is this
     * url and the content fingerprints match. Any exception ends the search with null.
     */
    JSONObject find(String url) {
        JSONObject exact = findExact(url);
        if (exact != null) return exact;
        try {
            // Sync record for this work under the current account; only its remote, local and
            // contentMatch fields are used here.
            JSONObject sync = db.sync(new SessionStore(a).account(), SyncPolicy.work(url));
            String remote = sync.optString("remote");
            String localPosition = sync.optString("local");
            JSONObject remoteMatch = sync.optJSONObject("contentMatch");
            if (SyncPolicy.samePosition(urlKey(url), urlKey(localPosition))) {
                JSONObject item = findExact(localPosition);
                if (item != null) return item;
            }

            List<JSONObject> candidates = new ArrayList<>();
            for (JSONObject summary : a.contentStore.summaries()) {
                if (SyncPolicy.samePosition(urlKey(url), urlKey(summary.optString("url")))) {
                    candidates.add(summary);
                }
            }
            // Most recently saved copies first.
            candidates.sort((first, second) -> Long.compare(
                    second.optLong("savedAt"), first.optLong("savedAt")));
            for (JSONObject summary : candidates) {
                JSONObject item = a.contentStore.find(summary.optString("id"));
                if (item != null) return item;
            }

            // The local copy is accepted only if its content fingerprint equals the one recorded
            // in the validated match, so a differing copy at that URL is not opened.
            if (urlKey(url).equals(urlKey(remote))
                    && SyncContentMatch.valid(sync, remoteMatch, localPosition, remote)) {
                JSONObject item = findExact(localPosition);
                if (item != null && SyncContentMatch.fingerprint(item)
                        .equals(remoteMatch.optString("fingerprint"))) return item;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Finds a stored copy in the same ReadOrder slot as group, even if its URL differs. It first
     * tries the URL most recently read in the history records (largest readAt). Failing that, it
     * takes the first stored summary with the same key. An empty key returns null.
     */
    JSONObject savedVariant(String group) {
        String key = ReadOrder.key(group);
        if (key.isEmpty()) return null;
        JSONObject newest = null;
        for (JSONObject item : db.all("history:")) {
            if (key.equals(ReadOrder.key(item.optString("url")))
                    && (newest == null || item.optLong("readAt") > newest.optLong("readAt"))) {
                newest = item;
            }
        }
        if (newest != null) {
            JSONObject exact = findExact(newest.optString("url"));
            if (exact != null) return exact;
        }
        for (JSONObject summary : a.contentStore.summaries()) {
            if (key.equals(ReadOrder.key(summary.optString("url")))) {
                JSONObject item = a.contentStore.find(summary.optString("id"));
                if (item != null) return item;
            }
        }
        return null;
    }

    void resume(String url) {
        resume(url, false);
    }

    /**
     * Opens cached data at once when the first copy found is TEXT or MIXED without syncParagraphs,
     * when url is not a site work or is an API source, when there is no validated network, or when
     * no session exists. Otherwise it refreshes through sync first.
     */
    void resume(String url, boolean exactFirst) {
        JSONObject initial = findFirst(url);
        if (initial != null && !initial.has("syncParagraphs")) {
            ContentKind kind = ContentDescriptor.from(initial).kind;
            if (kind == ContentKind.TEXT || kind == ContentKind.MIXED) {
                resumeCached(url, exactFirst);
                return;
            }
        }
        if (!siteWork(url) || ApiSourceUrls.site(url)) {
            resumeCached(url, exactFirst);
            return;
        }
        ConnectivityManager manager = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // 16: validated internet connection
        if (capabilities == null || !capabilities.hasCapability(16)
                || new SessionStore(a).get() == null) {
            resumeCached(url, exactFirst);
            return;
        }
        // The generation check and compareAndSet let whichever comes first win: sync completion or
        // the 2500 ms timer. For example, if sync ends at 800 ms, the timer's later run finds
        // resumed already true and does nothing.
        long generation = a.openGeneration;
        AtomicBoolean resumed = new AtomicBoolean();
        // Runs once: after the sync finishes or after the timeout, whichever comes first.
        Runnable fallback = () -> {
            if (!a.isDestroyed() && generation == a.openGeneration
                    && resumed.compareAndSet(false, true)) {
                resumeCached(url, exactFirst);
            }
        };
        a.status.setText("Получение последней позиции…");
        SyncEngine.EXEC.execute(() -> {
            SyncEngine.run(a);
            // Posting to the handler keeps resumeCached on the main thread even though the sync
            // itself ran on SyncEngine.EXEC.
            a.handler.post(fallback);
        });
        a.handler.postDelayed(fallback, 2500);
    }

    /**
     * Returns the account position unless it equals the position last shown on home; in that case
     * the cached libraryContinuePosition is preferred, falling back to the account position.
     * Example: account "Z", home "X" gives "Z"; account "X", home "X", cache "Y" gives "Y".
     */
    String shelfPosition(String work) {
        String account = progressPosition(work);
        String homePosition = homePositions.getOrDefault(work, "");
        if (!account.equals(homePosition)) return account;

        JSONObject details = workCache.getOrDefault("work:" + work, new JSONObject());
        return details.optString("libraryContinuePosition", account);
    }

    void resumeCached(String url) {
        resumeCached(url, false);
    }

    void resumeCached(String url, boolean exactFirst) {
        String saved = shelfPosition(url);
        // For a video work with no shelf position, uses the URL of the latest history entry whose
        // work field is this url.
        if (EpisodeUi.video(url) && saved.isEmpty()) {
            JSONObject progress = null;
            for (JSONObject item : db.all("history:")) {
                if (url.equals(item.optString("work"))
                        && (progress == null || item.optLong("readAt") > progress.optLong("readAt"))) {
                    progress = item;
                }
            }
            if (progress != null) saved = progress.optString("url");
        }
        if (EpisodeUi.video(url)) {
            try {
                // A saved position wins, then the first episode; an empty list shows the episode
                // list instead. Any failure, including loading the list, ends in a toast.
                List<JSONObject> episodes = chapterList(url);
                if (!saved.isEmpty()) {
                    EpisodeUi.open(a, new JSONObject()
                            .put("url", UrlPolicy.chapterUrl(saved)));
                    return;
                }
                if (episodes.isEmpty()) {
                    chapters(url);
                    return;
                }
                EpisodeUi.open(a, episodes.get(0));
            } catch (Exception e) {
                a.toast("Обновите список серий");
            }
            return;
        }
        if (!saved.isEmpty()) {
            final String savedPosition = saved;
            JSONObject local = find(savedPosition);
            if (local != null) {
                boolean text = ContentDescriptor.from(local).kind == ContentKind.TEXT;
                // Compares the copy's current page with the account page. For TEXT the page comes
                // from the reader state via GroupleBook.page; otherwise it comes from the stored
                // "page:" + id preference, which is -1 if missing. If they are equal the copy
                // opens as is; if not, restoreRemote jumps to the account page.
                boolean localCurrent = text
                        ? GroupleBook.page(local, a.loadReaderState(local).progress.position)
                        == a.remotePage(savedPosition)
                        : a.getPreferences(0)
                        .getInt("page:" + local.optString("id"), -1)
                        == a.remotePage(savedPosition);
                if (localCurrent) {
                    a.openOffline(local);
                } else {
                    a.restoreRemote(local, a.remotePage(savedPosition));
                }
                return;
            }
            JSONObject variant = savedVariant(savedPosition);
            // A different variant opens without asking only when the account page is 0, so no
            // progress beyond the start is skipped; otherwise the user decides.
            if (variant != null && a.remotePage(savedPosition) == 0) {
                a.openOffline(variant);
                return;
            }
            // Queues the account position's chapter URL with a placeholder title, then shows the
            // queue; JSON errors are swallowed.
            Runnable download = () -> {
                try {
                    a.enqueue(new JSONArray().put(new JSONObject()
                            .put("url", UrlPolicy.chapterUrl(savedPosition))
                            .put("title", "Продолжение чтения")));
                    queue();
                } catch (Exception ignored) {
                }
            };
            if (variant != null) {
                new AlertDialog.Builder(a)
                        .setTitle("Другой вариант главы")
                        .setMessage("Позиция аккаунта: " + SyncStatus.position(saved) + "\nНа телефоне"
                                + " скачан другой вариант этой главы. Его позиция чтения сохранена.")
                        .setPositiveButton("Читать скачанную", (dialog, which) -> a.openOffline(variant))
                        .setNeutralButton("Скачать вариант аккаунта", (dialog, which) -> download.run())
                        .setNegativeButton("Отмена", null)
                        .show();
            } else {
                new AlertDialog.Builder(a)
                        .setTitle("Глава ещё не скачана")
                        .setMessage("Позиция аккаунта: " + SyncStatus.position(saved) + "\nПродолжение"
                                + " из аккаунта ещё не скачано.")
                        .setPositiveButton("Скачать", (dialog, which) -> download.run())
                        .setNeutralButton("Открыть на сайте", (dialog, which) -> a.showSite(savedPosition))
                        .setNegativeButton("Отмена", null)
                        .show();
            }
            return;
        }
        // With no shelf position, tries the last opened offline file if it belongs to this work,
        // then the first stored chapter of the work in reading order.
        String preferredFile = a.getPreferences(0).getString("lastOffline", "");
        List<JSONObject> stored = a.contentStore.summaries();
        for (JSONObject item : stored) {
            if (item.optString("id").equals(preferredFile) && a.workOf(item).equals(url)) {
                JSONObject local = a.contentStore.find(item.optString("id"));
                if (local != null) {
                    a.openOffline(local);
                    return;
                }
            }
        }
        // Reading order first, plain URL order where it is unknown.
        stored.sort((first, second) -> {
            Integer chapter = ReadOrder.compare(first.optString("url"), second.optString("url"));
            return chapter == null ? first.optString("url").compareTo(second.optString("url")) : chapter;
        });
        for (JSONObject item : stored) {
            if (a.workOf(item).equals(url)) {
                JSONObject local = a.contentStore.find(item.optString("id"));
                if (local != null) {
                    a.openOffline(local);
                    return;
                }
            }
        }
        // Reached only when no stored copy of this work could be loaded.
        a.toast("Сначала скачайте главу");
    }

    void more() {
        // Captured before the hub is shown, so closing it restores the tab that was selected when
        // it opened.
        String navigation = a.selectedNavigation;
        new HubProfileUi(a, () -> a.restoreNavigation(navigation)).show();
    }

    /**
     * Reopens the queue after 400 ms unless the activity is destroyed or another screen was opened
     * in the meantime.
     */
    void refreshQueueLater() {
        long generation = a.openGeneration;
        a.handler.postDelayed(() -> {
            if (!a.isDestroyed() && generation == a.openGeneration) queue();
        }, 400);
    }

    void sync(Runnable back) {
        accountBack = back;
        sync();
    }

    void queue() {
        // Created on first use and reused afterwards, so the same DownloadsUi instance is shown
        // every time.
        if (a.downloadsUi == null) a.downloadsUi = new DownloadsUi(a);
        a.downloadsUi.show();
    }

    void sync() {
        new SyncUi(a).show();
    }

    /**
     * Re-renders target when records under the given prefixes change, keeping the scroll offset.
     * The offset is read from target's parent before rendering and reapplied after layout through
     * post to the page's ScrollView, the first child of a.content. A parent that is not a
     * ScrollView gives offset 0.
     */
    void watch(LinearLayout target, Runnable render, String... prefixes) {
        new LibraryRecordWatch(a, db, target, () -> {
            int scroll = target.getParent() instanceof ScrollView
                    ? ((ScrollView) target.getParent()).getScrollY() : 0;
            render.run();
            View page = a.content.getChildAt(0);
            if (page instanceof ScrollView) {
                page.post(() -> ((ScrollView) page).scrollTo(0, scroll));
            }
        }, prefixes);
    }

    void syncSummary(LinearLayout target) {
        syncSummary(target, false);
    }

    /**
     * Compact mode shows only the summary's first line and opens the sync screen on tap, returning
     * home. Details mode shows the full summary and is not clickable.
     */
    void syncSummary(LinearLayout target, boolean details) {
        TextView status = text("", 13, Color.rgb(162, 178, 188));
        status.setPadding(0, dp(6), 0, dp(8));
        target.addView(status);
        if (!details) {
            status.setOnClickListener(view -> sync(this::home));
        }
        status.setContentDescription("Состояние фоновой синхронизации");
        Runnable updater = new Runnable() {
            @Override
            public void run() {
                if (a.isDestroyed() || status.getParent() == null
                        || !status.isAttachedToWindow()) return;
                String next = SyncStatus.summary(a);
                // "split" with limit 2 keeps the text before the first newline, and the whole
                // string when there is none.
                if (!details) next = next.split("\n", 2)[0];
                // Setting text only on change avoids relayout on each 2000 ms tick.
                if (!next.contentEquals(status.getText())) status.setText(next);
                a.handler.postDelayed(this, 2000);
            }
        };
        status.setText(details ? SyncStatus.summary(a)
                : SyncStatus.summary(a).split("\n", 2)[0]);
        // Posting through the view delays the first tick until the view is attached, so the attach
        // check does not end the loop at once; it stops once the view is detached or the activity
        // is destroyed.
        status.post(updater);
    }

    /*
     * Backs the library screen: it shows per-work facts, offers a chapter-range download dialog,
     * applies the user's sync-conflict choice and keeps the home grid's scroll position. Blocking
     * lookups run on one background executor, and their results come back through a.handler to the
     * main thread. There each result is checked against the open generation, account identity and
     * current card before it touches any view. The home grid reads homeMatching through HomeAdapter,
     * which copies it into rows of several tiles, and HomeRestore scrolls that list back to an
     * anchored work over several draws. HomeIndex holds a separate set of the same home maps plus
     * indexed works and upgrades.
     */

    /**
     * Fills section in two async stages: workSnapshot supplies local counts, then the cloud status
     * is fetched on indexWorker and both are rendered on the main thread. A null snapshot replaces
     * the placeholder with an error and a retry action that clears the section and calls workFacts
     * again.
     */
    void workFacts(LinearLayout section, String url, JSONObject work) {
        label(section, "Подсчёт…", 14, 0xffa2b2bc);
        // Generation and identity are captured before any async work so the final callback can
        // detect a reopened screen or switched account.
        long generation = a.openGeneration;
        String identity = ReaderStateWrites.identity(a);
        workSnapshot(url, work, snap -> {
            if (snap == null) {
                section.removeAllViews();
                label(section, "Не удалось получить локальные сведения", 14, 0xffffcf8c);
                action(section, "Повторить", () -> {
                    section.removeAllViews();
                    workFacts(section, url, work);
                });
                return;
            }
            // The status lookup runs on the background executor; its result is posted back to the
            // handler because views may only be changed on the main thread.
            indexWorker.execute(() -> {
                String status = SkazkaCloudExtras.status(a, url);
                a.handler.post(() -> {
                    // Drop stale results: the screen, account or card may have changed meanwhile.
                    if (a.isDestroyed() || generation != a.openGeneration
                            || !identity.equals(ReaderStateWrites.identity(a))
                            || !url.equals(workCardUrl) || !section.isAttachedToWindow()) {
                        return;
                    }
                    section.removeAllViews();
                    // Counts and size are shown only for non-video works, and zero counts are left
                    // out, so 3 downloads with 2 page chapters give "Офлайн-глав: 3 · страниц: 2 ·
                    // " followed by the size.
                    if (!EpisodeUi.video(url)) {
                        label(section, "Офлайн-глав: " + snap.downloads.size()
                                + (snap.pages > 0 ? " · страниц: " + snap.pages : "")
                                + (snap.texts > 0 ? " · текстовых: " + snap.texts : "")
                                + (snap.mixed > 0 ? " · смешанных: " + snap.mixed : "")
                                + " · " + Formatter.formatFileSize(a, snap.bytes), 14,
                                0xffa2b2bc);
                    }
                    // A lastRead of 0 or less hides this line; video works get the viewing
                    // wording.
                    if (snap.lastRead > 0)
                        label(section,
                                (EpisodeUi.video(url) ? "Последний просмотр: " : "Последнее чтение: ")
                                        + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                        .format(new Date(snap.lastRead)),
                                14, 0xffa2b2bc);
                    // Taken from the work JSON itself, so a missing or zero updatedAt hides the
                    // line.
                    long stateUpdated = work.optLong("updatedAt");
                    if (stateUpdated > 0)
                        label(section, "Сведения обновлены: "
                                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                .format(new Date(stateUpdated)), 13, 0xffa2b2bc);
                    label(section, status, 14, 0xffa2b2bc);
                });
            });
        });
    }

    /**
     * Needs a loaded chapter list; when it is empty, only a toast is shown. Chapters are listed
     * from 1, and the end spinner starts on the last chapter.
     */
    void downloadRange(String url) {
        List<JSONObject> chapters = chapterList(url);
        if (chapters.isEmpty()) {
            a.toast("Сначала обновите список глав");
            return;
        }
        LinearLayout form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), 0, dp(20), 0);
        String[] names = new String[chapters.size()];
        for (int i = 0; i < names.length; i++) names[i] = (i + 1) + ". "
                + chapters.get(i).optString("title");
        label(form, "От главы (включительно)", 14, 0xffa2b2bc);
        Spinner from = new Spinner(a);
        from.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, names));
        form.addView(from);
        label(form, "До главы (включительно)", 14, 0xffa2b2bc);
        Spinner to = new Spinner(a);
        to.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, names));
        to.setSelection(names.length - 1);
        form.addView(to);
        label(form, "Скачанные главы и уже ожидающие в очереди будут пропущены.", 13, 0xffa2b2bc);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(a)
                .setTitle("Скачать диапазон").setView(form)
                .setPositiveButton("Скачать", null).setNegativeButton("Отмена", null).create();
        // The positive button is rewired so invalid input keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(button -> {
                    // Spinner positions are zero-based indexes in the same chapterList order that
                    // rangeSelection reads again.
                    int start = from.getSelectedItemPosition(), end = to.getSelectedItemPosition();
                    if (start > end) {
                        a.toast("Конечная глава должна идти после начальной");
                        return;
                    }
                    JSONArray range = rangeSelection(url, start, end);
                    if (range.length() == 0) {
                        a.toast("Все главы уже скачаны или находятся в очереди");
                        return;
                    }
                    // Only a non-empty, ordered range gets here; it is queued, the dialog closes,
                    // and queue() is called.
                    a.enqueue(range);
                    dialog.dismiss();
                    queue();
                }));
        dialog.show();
    }

    /**
     * Returns the chapters from index from to index to, both inclusive, that are downloadable and
     * neither stored nor already queued. Reversed or out-of-range bounds give an empty array. For
     * example, from 2 to 4 with chapter 3 already stored returns chapters 2 and 4.
     */
    JSONArray rangeSelection(String url, int from, int to) {
        List<JSONObject> chapters = chapterList(url);
        JSONArray out = new JSONArray();
        if (from < 0 || to < from || to >= chapters.size()) return out;
        Set<String> occupied = new HashSet<>();
        // Occupied keys are stored content, queue rows still active, and finished rows whose
        // content is still saved; a finished row whose content is no longer saved does not block a
        // new download.
        for (JSONObject item : a.contentStore.summaries()) occupied.add(contentKey(item));
        for (JSONObject item : DownloadQueue.rows(a))
            if (DownloadQueue.active(item.optString("state"))
                    || "done".equals(item.optString("state")) && DownloadQueue.saved(a, item))
                occupied.add(contentKey(item));
        for (int index = from; index <= to; index++) {
            JSONObject item = chapters.get(index);
            // Set.add returns false for a key seen before, so two chapters sharing a contentKey
            // are queued only once.
            if (downloadable(item) && occupied.add(contentKey(item))) out.put(item);
        }
        return out;
    }

    /**
     * Runs under LocalState.LOCK. If the stored revision or remote value differs from the row the
     * user decided on, the choice is dropped and sync() refreshes the view so they can decide
     * again.
     */
    void resolve(JSONObject row, boolean keepLocal) {
        synchronized (LocalState.LOCK) {
            try {
                String key = db.syncKey(row.getString("account"), row.getString("work"));
                JSONObject current = db.get(key);
                if (current.optLong("revision") != row.optLong("revision")
                        || !current.optString("remote").equals(row.optString("remote"))) {
                    a.toast("Позиция обновилась. Проверьте её ещё раз.");
                    sync();
                    return;
                }
                db.put(key, SyncPlan.resolve(current, keepLocal));
                // Keeping the local side starts sync through SyncEngine.manual, the other choice
                // through SyncEngine.kick; sync() runs after either.
                if (keepLocal) SyncEngine.manual(a);
                else SyncEngine.kick(a);
                sync();
            } catch (Exception ignored) {
                a.toast("Не удалось сохранить выбор");
            }
        }
    }

    /**
     * Scrolls the list until the row holding the anchor work sits at pixel offset top, trying
     * again on each pre-draw. It stops when placed, at the bottom, after 8 attempts, on detach, or
     * after 5 seconds through run().
     */
    final class HomeRestore implements ViewTreeObserver.OnPreDrawListener,
            View.OnAttachStateChangeListener, Runnable {
        final ListView view;
        final String anchor;
        final int top;
        final int generation;
        int attempts;
        ViewTreeObserver observer;
        boolean removed;

        HomeRestore(ListView view, String anchor, int top, int generation) {
            this.view = view;
            this.anchor = anchor;
            this.top = top;
            this.generation = generation;
        }

        void start() {
            view.addOnAttachStateChangeListener(this);
            // Timeout: run() removes this restore after 5000 ms even if it never placed the row.
            a.handler.postDelayed(this, 5000);
            // When not yet attached, onViewAttachedToWindow calls attach later.
            if (view.isAttachedToWindow()) attach();
            view.invalidate();
        }

        void attach() {
            // Safe to call twice, and it never revives a removed restore.
            if (removed || observer != null) return;
            observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(this);
            view.invalidate();
        }

        /**
         * Safe to call twice; the shared fields are cleared only if this is still the current
         * restore, so a newer one is left alone.
         */
        void remove() {
            if (removed) return;
            removed = true;
            if (observer != null) {
                // A ViewTreeObserver that is no longer alive throws if used, hence the isAlive
                // check.
                if (observer.isAlive()) observer.removeOnPreDrawListener(this);
                observer = null;
            }
            view.removeOnAttachStateChangeListener(this);
            a.handler.removeCallbacks(this);
            if (homeRestore == this) {
                homeRestore = null;
                homeRestorePending = false;
            }
        }

        @Override public void onViewAttachedToWindow(View attached) { attach(); }
        @Override public void onViewDetachedFromWindow(View detached) { remove(); }
        @Override public void run() { remove(); }

        @Override public boolean onPreDraw() {
            if (removed) return true;
            // Stops if home is inactive, the list was replaced, or the generation was bumped.
            if (!homeActive || homeList != view || homeRestoreGeneration != generation) {
                remove();
                return true;
            }
            int columns = homeAdapter == null ? homeColumns() : homeAdapter.columns;
            List<JSONObject> rows = homeAdapter == null ? homeMatching : homeAdapter.items;
            // Row index of the anchor: item 7 with 3 columns and 1 header gives 7/3+1 = 3. An
            // anchor not found leaves position 0.
            int position = 0;
            for (int index = 0; index < rows.size(); index++)
                if (LibraryWorkGroups.contains(rows.get(index), anchor)) {
                    position = index / columns + view.getHeaderViewsCount();
                    break;
                }
            View first = view.getChildAt(0);
            boolean placed = first != null && view.getFirstVisiblePosition() == position
                    && Math.abs(first.getTop() - top) <= 1;
            // After the first try, if the list cannot scroll further down and the target row is
            // visible, the requested offset cannot be reached, so it is accepted.
            boolean bottom = attempts > 0 && !view.canScrollVertically(1)
                    && position >= view.getFirstVisiblePosition()
                    && position <= view.getLastVisiblePosition();
            // attempts counts the scroll tries, so at most 8 are made before giving up.
            if (placed || bottom || attempts++ >= 8) {
                remove();
                return true;
            }
            view.setSelectionFromTop(position, top);
            // Returning false cancels this draw, so the list lays out at the new position before
            // the next check.
            return false;
        }
    }

    final class HomeAdapter extends BaseAdapter {
        int mode, columns = 1;
        List<JSONObject> items = Collections.emptyList();

        /**
         * getView reads only this copy, so it must be called after homeMatching changes. If hiding
         * the primary work leaves nothing, the full list is restored so the grid is never blank.
         */
        @Override public void notifyDataSetChanged() {
            items = new ArrayList<>(homeMatching);
            columns = homeColumns();
            mode = libraryMode;
            if (!allWorksPage && mode == 0 && !libraryFiltering() && !homePrimaryContinueUrl.isEmpty()) {
                items.removeIf(row -> LibraryWorkGroups.contains(row, homePrimaryContinueUrl));
                if (items.isEmpty()) items = new ArrayList<>(homeMatching);
            }
            super.notifyDataSetChanged();
        }
        /**
         * Ceiling division: 7 items in 3 columns give 3 rows.
         */
        @Override public int getCount() { return (items.size() + columns - 1) / columns; }
        /**
         * A row's item is its first tile.
         */
        @Override public Object getItem(int position) { return items.get(position * columns); }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View reuse, ViewGroup parent) {
            LibraryTile.Row row = reuse instanceof LibraryTile.Row
                    ? (LibraryTile.Row) reuse : new LibraryTile.Row(LibraryUi.this);
            // The finally block resets indexingHome even if bind throws.
            indexingHome = true;
            try { row.bind(position, items, columns, mode); }
            finally { indexingHome = false; }
            return row;
        }
    }

}
