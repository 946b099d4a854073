/*
 * Hosts the whole app in one activity. It builds the view shell in code, switches between tab
 * screens, a site WebView and a reader for downloaded chapters, and keeps reading positions in the
 * activity's preferences. Image chapters open in a NativeReader wrapped by ImageReaderSurface;
 * text and mixed chapters open in a surface from ReaderSurfaces. Progress flows from surface
 * callbacks through a debounced savePosition into preferences, LocalState and the sync jobs.
 * Bookmark sync with the site works by loading the chapter in the WebView, injecting asset scripts
 * and polling their results. openGeneration, activeChapter and readerSurface are shared by every
 * async callback, which checks them before acting.
 */
package me.zaza.reader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Most fields are read and written only from main-thread callbacks; work handed to the worker
 * executor or SyncEngine.EXEC posts back through handler before it touches activity state.
 */
public class MainActivity extends Activity {
    /**
     * Default site address, used as the fallback for showAccount, for the "lastOnline" preference
     * in siteMenu and as the hint of the link dialog.
     */
    static final String HOME = "https://a.zazaza.me/";

    static final String LOCAL = "https://offline.invalid/";
    /**
     * Intent extras that ask for an account screen when the activity is reached from outside;
     * hasReturnNavigation checks them, and consumeReturnNavigation reads and then removes them so
     * they act only once.
     */
    static final String EXTRA_OPEN_SKAZKA_ACCOUNT = "openSkazkaAccount";
    static final String EXTRA_SKAZKA_AUTH_IDENTITY = "skazkaAuthIdentity";
    static final String EXTRA_SKAZKA_AUTH_PENDING_EPOCH = "skazkaAuthPendingEpoch";
    static final String EXTRA_SKAZKA_AUTH_SUCCESS = "skazkaAuthSuccess";
    /**
     * Tab identifiers. They are stored as the navigation buttons' tags, saved under "navigation"
     * in instance state, passed to restoreNavigation and kept in readerOriginTab as the tab the
     * reader returns to.
     */
    static final String NAV_LIBRARY = "library";
    static final String NAV_CATALOG = "catalog";
    static final String NAV_UPDATES = "updates";
    static final String NAV_DOWNLOADS = "downloads";
    static final String NAV_COMMUNITY = "community";
    static final String NAV_MORE = "more";

    /**
     * One thread, so queued background tasks run one at a time in submission order; onDestroy
     * calls shutdownNow, which stops tasks that have not started yet.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Handles requests for the next chapter; it is cancelled when a chapter opens, when the reader
     * closes and in onPause, so a late request cannot switch chapters under a new screen.
     */
    final ReaderContinuation continuation = new ReaderContinuation(new HubReaderContinuation(this));

    /**
     * Created lazily by createOnline and recreated after its renderer process dies; it is null
     * until a site page is first shown.
     */
    WebView online;
    /**
     * Set only while an image chapter is open; text and mixed chapters leave it null, which is how
     * updateReaderPageCount and the image branch of savePosition tell the two apart.
     */
    NativeReader offline;
    ReaderSurface readerSurface;
    /**
     * True between onPause and onResume; the auto-scroll host and persistReaderPosition check it
     * so nothing moves or finishes while the activity is in the background.
     */
    boolean readerPaused;
    /**
     * Becomes true once the reader moves the chapter by touch, volume key, auto-scroll or a jump.
     * Until then savePosition does not write page progress to LocalState and syncOpenedChapter may
     * still apply the server's page.
     */
    boolean readerTouched;

    /** Увеличивается при каждом переходе, чтобы поздний ответ не применился к другой главе. */
    long openGeneration;
    Future<?> download;
    FrameLayout content;
    FrameLayout scene;
    FrameLayout pageHeaderHost;
    HubAppearanceBackdrop appearanceBackdrop;
    HubStartup startup;
    LinearLayout bar;
    LinearLayout body;
    LinearLayout topBar;
    /**
     * Screen kind given to setAppearanceScreen; the value "reader" keeps the page header hidden
     * and leaves reader chrome alone.
     */
    String appearanceScreen = "other";
    /**
     * Last theme signature applied by applyAppearance; clearing it to an empty string forces the
     * next call to reapply the theme.
     */
    String appearanceSignature = "";
    /**
     * True between onResume and onPause; bindAppearanceEvents registers its listener only while it
     * is set.
     */
    boolean appearanceResumed;
    HubAppearanceEvents.Subscription appearanceEvents;
    /**
     * A one-shot refresh for the next onResume, tied to the openGeneration value at the time it
     * was registered.
     */
    private Runnable foregroundUiRefresh;
    private long foregroundUiGeneration;

    /** Выбранная вкладка нижней навигации. */
    String selectedNavigation = NAV_LIBRARY;
    /** Боковая рельса вместо нижней панели на широком экране. */
    boolean expandedNavigation;
    /** Обработчики кнопки назад для подстраничных разделов. */
    Runnable archiveReturn;
    /**
     * Back handler for sub-pages; onBackPressed uses it only when no reader is open and the site
     * view is not on screen.
     */
    Runnable nativeBack;
    Runnable episodeBack;
    /**
     * The top bar's title line. Its setText override decides, on every change, whether the whole
     * top bar is shown.
     */
    TextView status;
    TextView readerPageCount;
    HubReaderChrome readerChrome;
    Button contextAction;
    /**
     * Last button in the navigation bar after onCreate has added its buttons; menu() anchors its
     * popup here.
     */
    Button moreButton;
    /**
     * The open downloaded chapter, or null when no reader is open. Async callbacks compare it by
     * identity with the chapter they started with, so a reopened copy of the same chapter counts
     * as a different one.
     */
    JSONObject activeChapter;
    LibraryUi library;
    ChapterUpdatesUi chapterUpdatesUi;
    CatalogUi catalog;
    HubBrowseUi hubBrowse;
    DownloadsUi downloadsUi;
    ChapterStore store;
    ContentStore contentStore;
    LinearLayout root;
    /**
     * True while a bookmark read or write with the site is in progress; syncChapter refuses to
     * start a second one, and onPageFinished leaves the status text alone.
     */
    boolean syncing;
    Dialog readerEndDialog;
    Dialog quickReaderDialog;
    Dialog coverGalleryDialog;
    BackupUi backupUi;
    Runnable storageReturn;
    /**
     * restoring is true from the start of a chapter open until the surface's restore callback
     * finishes, and savePosition does nothing meanwhile. remoteRestoring is true while a page read
     * from the site is being applied, and it stops local progress writes and the automatic
     * server-page check.
     */
    boolean restoring, remoteRestoring;
    final ReaderEndPolicy readerEndPolicy = new ReaderEndPolicy();
    /**
     * Last page written to LocalState for the open chapter. Setting it to -1 makes the next
     * touched save write again even on the same page.
     */
    int observedPage = -1;
    /**
     * Where back leads from the reader: an origin tab, or a work card with its section and scroll
     * offset. closeReader clears these, and openOffline captures them beforehand and puts them
     * back once the new chapter is active.
     */
    String readerOriginTab = "";
    String readerWorkUrl = "";
    String readerWorkSection = "";
    int readerWorkOffset;
    String episodeReturnWork = "";
    /**
     * Debounce flag for requestPositionSave; it is cleared when the scheduled save runs and
     * whenever savePosition runs directly.
     */
    boolean positionSaveScheduled;
    long autoReadingRequest;
    /**
     * Hidden WebViews that load chapter pages only to read metadata. disposeMetadata removes each
     * from this list before destroying it, so polling for a removed view stops.
     */
    final List<WebView> metadataViews = new ArrayList<>();
    /**
     * Posted 8 seconds after a progress write. Each new write removes and reposts it, so a burst
     * of page turns ends in a single kick of the sync engines.
     */
    final Runnable autoSync = () -> {
        SyncEngine.kick(this);
        SyncJob.schedule(this, true);
        SiteAccountSync.kick(this, false);
        SiteAccountJob.schedule(this, true);
    };
    /**
     * Main-thread handler for every delayed step in the activity; onDestroy removes all of its
     * callbacks and messages.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Время последнего взаимодействия пользователя. */
    long lastReadingInteraction;
    /**
     * History of jump origins within the open chapter; jumpReaderPosition pushes onto it,
     * returnReaderPosition takes from it, and closeReader clears it.
     */
    final ReaderNavigationHistory readerNavigation = new ReaderNavigationHistory();
    final ReadingStatisticsRecorder readingStatistics = new ReadingStatisticsRecorder(this);
    /**
     * Auto-scroll asks this host for the surface and whether it may run, and reports progress and
     * stops back to it.
     */
    final ReaderAutoScroll autoReading = new ReaderAutoScroll(new ReaderAutoScroll.Host() {
        @Override
        public ReaderSurface surface() {
            return readerSurface;
        }

        @Override
        public boolean active() {
            // Auto-scroll runs only in a resumed, live activity with an open chapter and window
            // focus. Losing focus also pauses it in onWindowFocusChanged.
            return !readerPaused && !isDestroyed() && activeChapter != null && hasWindowFocus();
        }

        @Override
        public void progressed() {
            // Auto-scroll counts as reading: the chapter is marked touched and observedPage is
            // reset, so the debounced save records the new page.
            readerTouched = true;
            observedPage = -1;
            requestPositionSave();
        }

        @Override
        public void stopped(boolean end) {
            // The position is saved before the end check so the last page is stored.
            // finishLastChapter returns true only when it showed the end screen; otherwise the
            // toast reports that scrolling stopped at the chapter's end.
            savePosition();
            if (end && !finishLastChapter(readerSurface)) {
                toast("Автолистание завершено: конец главы");
            }
        }
    });
    /**
     * Runs 250 ms after requestPositionSave. The surface is captured before saving, so a chapter
     * switch that happens during the save skips the end check for a surface that is no longer
     * shown.
     */
    final Runnable persistReaderPosition = () -> {
        positionSaveScheduled = false;
        ReaderSurface scheduledSurface = readerSurface;
        savePosition();
        if (scheduledSurface != readerSurface
                || scheduledSurface == null
                || !scheduledSurface.canCheckpoint()
                || readerPaused
                || isDestroyed()
                || isFinishing()) {
            return;
        }
        // Any kind of restore in progress counts as not reaching the end, so landing on the last
        // page while a saved or remote position is applied does not open the end screen.
        if (readerEndPolicy.reached(scheduledSurface.atEnd(), readerTouched,
                restoring || remoteRestoring || scheduledSurface.isRestoring())) {
            finishLastChapter(scheduledSurface);
        }
    };

    /**
     * Registers a refresh to run on the next onResume. Recording openGeneration lets a later
     * navigation cancel it without clearing the field.
     */
    void refreshUiOnResume(Runnable refresh) {
        foregroundUiRefresh = refresh;
        foregroundUiGeneration = openGeneration;
    }

    /**
     * The field is cleared before the check, so a refresh runs at most once, and it is dropped if
     * any chapter or site open has bumped openGeneration since it was registered.
     */
    private void refreshForegroundUi() {
        Runnable refresh = foregroundUiRefresh;
        foregroundUiRefresh = null;
        if (refresh != null && foregroundUiGeneration == openGeneration
                && !isFinishing() && !isDestroyed()) {
            refresh.run();
        }
    }

    /**
     * Builds the shell, restores state and starts background work. The order matters: views and UI
     * helpers must exist before saved presentation is restored, and return-navigation from the
     * intent is consumed last so its screen appears over any restored one.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle state) {
        // The theme is prepared before super.onCreate and again after BackupData.applySettings, so
        // the second pass reflects any settings that call applied.
        HubTheme.initialize(this);
        HubTheme.prepare(this);
        super.onCreate(state);
        applyWindowOrientationPolicy();
        HubChapterAlerts.initialize(this);
        // Start time for the "ui.shell.ready" report posted once the root view has been laid out.
        long startedAt = SystemClock.elapsedRealtime();
        // A failure to apply backed-up settings is ignored and startup goes on with the current
        // settings.
        try { BackupData.applySettings(this); } catch (Exception ignored) {}
        HubTheme.initialize(this);
        HubTheme.prepare(this);
        BackupJob.schedule(this);
        // Runs on the worker so it stays off the main thread during startup.
        worker.execute(() -> SourceConnections.enforceSingleSourceMode(this));
        contentStore = new ContentStore(this);
        store = contentStore.images;
        library = new LibraryUi(this);
        chapterUpdatesUi = new ChapterUpdatesUi(this);
        catalog = new CatalogUi(this);
        hubBrowse = new HubBrowseUi(this);
        // Wide screens (840 dp or more) get a side rail; root then lays out horizontally with the
        // rail beside body.
        expandedNavigation = expandedLayout();
        root = new LinearLayout(this);
        root.setOrientation(expandedNavigation ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        HubTheme.background(root, 0xFF10171C);
        // Pads root by the system bars and the keyboard so content never sits underneath them. The
        // insets are returned unconsumed, so children still receive them.
        root.setOnApplyWindowInsetsListener((v, i) -> {
            Insets bars = i.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return i;
        });
        // Every text change recomputes top-bar visibility. The bar is hidden while reader chrome
        // is visible, when the text is null or empty, or when it equals the app-title literal.
        // Otherwise it is shown, and the new text is passed on to the reader chrome.
        status = new TextView(this) {
            @Override
            public void setText(CharSequence text, BufferType type) {
                super.setText(text, type);
                // topBar is created after status, so any text set before it exists changes only
                // the label.
                if (topBar != null) {
                    topBar.setVisibility(readerChrome != null && readerChrome.visible()
                            || text == null || text.length() == 0
                            || "Skazka Hub".contentEquals(text)
                            ? android.view.View.GONE
                            : android.view.View.VISIBLE);
                }
                if (readerChrome != null) readerChrome.statusChanged(text);
            }
        };
        HubTheme.text(status, 0xFF9CDECB);
        status.setPadding(dp(12), dp(6), dp(6), dp(6));
        status.setTextSize(12);
        status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        // Hidden until an image chapter with a pages array is open; updateReaderPageCount fills
        // and shows it.
        readerPageCount = new TextView(this);
        readerPageCount.setTag("hub:reader-page-count");
        readerPageCount.setTextSize(13);
        readerPageCount.setTypeface(Typeface.MONOSPACE);
        readerPageCount.setPadding(dp(8), dp(6), dp(4), dp(6));
        HubTheme.text(readerPageCount, 0xFF9CDECB);
        readerPageCount.setVisibility(android.view.View.GONE);
        // The "⋮" action stays hidden until contextAction(Runnable) gives it a handler.
        contextAction = new Button(this);
        contextAction.setText("⋮");
        contextAction.setAllCaps(false);
        contextAction.setTextSize(22);
        contextAction.setMinWidth(0);
        contextAction.setPadding(0, 0, 0, 0);
        contextAction.setContentDescription(Localization.text(this, "Действия текущего экрана"));
        contextAction.setVisibility(android.view.View.GONE);
        HubTheme.text(contextAction, 0xFF9CDECB);
        contextAction.setBackgroundTintList(null);
        HubTheme.touchBackground(contextAction, 0xFF19232B, 12);
        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(contextAction, new LinearLayout.LayoutParams(dp(48), dp(44)));
        content = new FrameLayout(this);
        // The scene stacks the appearance backdrop under content. Screens replace only the
        // children of content, so the backdrop stays in place.
        scene = new FrameLayout(this);
        appearanceBackdrop = new HubAppearanceBackdrop(this);
        scene.addView(appearanceBackdrop, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scene.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Startup overlay drawn over the scene; back, onPause and opening the more-menu close it
        // first.
        startup = new HubStartup(this);
        pageHeaderHost = new FrameLayout(this);
        pageHeaderHost.setTag("hub:page-header-holder");
        pageHeaderHost.setVisibility(android.view.View.GONE);
        readerChrome = new HubReaderChrome(this);
        bar = new HubNavigationBar(this, expandedNavigation);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // Column order, top to bottom: status bar, page header, reader header, backup status, the
        // scene (the only row with weight, so it takes the remaining height), reader footer.
        body.addView(topBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(pageHeaderHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(readerChrome.header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(new BackupStatusView(this), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(scene, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body.addView(readerChrome.footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(body);
        // Places the navigation bar before any buttons are added, since button() sizes its items
        // for the current arrangement.
        arrangeShell(expandedNavigation);
        // Buttons are added in this order; each click reports a navigation feature and then opens
        // its screen.
        button(NAV_LIBRARY, "▣", "Библиотека", () -> library.home());
        button(NAV_UPDATES, "✦", "Новое", () -> chapterUpdatesUi.show());
        button(NAV_CATALOG, "⌕", "Каталог", () -> hubBrowse.home());
        button(NAV_DOWNLOADS, "⇩", "Загрузки", () -> library.queue());
        button(NAV_COMMUNITY, "◎", "Сообщество",
                () -> new HubCommunityUi(this).home());
        // The last added button (the community tab) doubles as the anchor for the more-menu popup.
        moreButton = (Button) bar.getChildAt(bar.getChildCount() - 1);
        moreButton.setContentDescription(Localization.text(this, "Сообщество"));
        setContentView(root);
        HubTheme.window(this);
        // Library presentation is restored first. When a reader or episode was saved, the work
        // card behind it is restored too, so back from the reader has somewhere to return.
        library.restorePresentation(state);
        if (state != null &&
                (state.containsKey("readerChapter") || state.containsKey("mediaChapter")))
            library.restoreWorkParent(state, library.readerCardPresentation);
        library.startHome();
        // The startup overlay sees the saved state and the launch intent before any reader is
        // reopened below.
        startup.onLaunch(scene, state, getIntent());
        root.post(() -> SkazkaReporter.feature(this, "ui.shell.ready",
                SkazkaReporter.layout(this), "ready",
                SystemClock.elapsedRealtime() - startedAt, 1));
        // The extra is removed before the delayed prompt is posted, so later reads of this intent
        // object do not prompt again.
        if (getIntent().getBooleanExtra("promptReadyInstall", false)) {
            getIntent().removeExtra("promptReadyInstall");
            handler.postDelayed(() -> UpdateClient.promptReady(this), 700);
        }
        handler.post(() -> HubNotifications.open(this, getIntent()));
        startBackgroundWork();
        ManualDownloadJob.schedule(this);
        HubPersonalJob.schedule(this);
        // Scans the stored queue on the worker. If any job waits in the "network" state, the
        // download service is started once on the main thread; a failed start is ignored.
        worker.execute(() -> {
            for (JSONObject job : new LocalState(this).all("queue:"))
                if ("network".equals(job.optString("state"))) {
                    handler.post(() -> {
                        if (isDestroyed()) return;
                        try { startForegroundService(new Intent(this, DownloadService.class)); }
                        catch (Exception ignored) {}
                    });
                    break;
                }
        });
        // When the intent names a return-navigation screen, saved reader, episode and tab state is
        // not restored, so the requested screen is what the user sees.
        boolean byExternalIntent = hasReturnNavigation(getIntent());
        // Эпизод считается восстановленным, только если открытие сменило поколение экрана.
        boolean restoredEpisode = false;
        // Only the generation check shows whether EpisodeUi actually opened something; a parse
        // failure or a refused open leaves restoredEpisode false.
        if (state != null && !byExternalIntent && state.containsKey("mediaChapter")) {
            try {
                long generation = openGeneration;
                EpisodeUi.open(this, new JSONObject(state.getString("mediaChapter")));
                restoredEpisode = openGeneration != generation;
            } catch (Exception ignored) {}
        }
        // The saved chapter is looked up by id. If it has since been deleted nothing opens, and
        // the tab is not restored either, leaving the home screen started above.
        if (state != null && !byExternalIntent && state.containsKey("readerChapter")) {
            JSONObject restored = contentStore.find(state.getString("readerChapter"));
            if (restored != null) {
                String origin = state.getString("readerOriginTab", "");
                // Downloads needs its own return state restored before the reader opens. Only the
                // downloads and library origins are passed on; any other saved origin opens with
                // none.
                if (NAV_DOWNLOADS.equals(origin)) {
                    downloadsUi = new DownloadsUi(this);
                    downloadsUi.restoreReaderReturn(state);
                }
                openOffline(restored, NAV_DOWNLOADS.equals(origin) || NAV_LIBRARY.equals(origin)
                        ? origin : "");
                // openOffline has already reset the work-return fields in its finally block, so
                // they are overwritten here. The section defaults to "main" and a negative saved
                // offset becomes 0.
                if (!NAV_DOWNLOADS.equals(origin)) {
                    readerWorkUrl = state.getString("readerWorkUrl", "");
                    readerWorkSection = state.getString("readerWorkSection", "main");
                    readerWorkOffset = Math.max(0, state.getInt("readerWorkOffset", 0));
                }
            }
        }
        // Tabs are restored only when nothing else claimed the screen: no saved reader, no
        // reopened episode and no restored work card.
        if (state != null && !byExternalIntent && !state.containsKey("readerChapter")
                && !restoredEpisode && !library.restoreWorkPresentation(state))
            restoreNavigation(state.getString("navigation", NAV_LIBRARY));
        consumeReturnNavigation(getIntent());
    }

    /**
     * Runs work once memory allows. Otherwise it retries after the policy's delay, again and
     * again, until memory permits it or the activity is destroyed.
     */
    void backgroundStep(Runnable work) {
        if (isDestroyed()) return;
        if (!StartupMemoryPolicy.enableIfMemoryAllows(this)) {
            handler.postDelayed(() -> backgroundStep(work),
                    StartupMemoryPolicy.appBackgroundDelay(this));
            return;
        }
        work.run();
    }

    /**
     * Starts four batches at staggered times after the policy's initial delay. For example, with a
     * 2 s delay they run at 2, 5, 9 and 17 seconds, each still gated by backgroundStep.
     */
    void startBackgroundWork() {
        handler.postDelayed(() -> backgroundStep(() -> {
            RuntimePackManager.start(this);
            UpdateClient.auto(this);
        }), StartupMemoryPolicy.initialDelay(this));
        handler.postDelayed(() -> backgroundStep(() -> {
            LocalizationClient.refreshAsync(this);
            SourceRegistryJob.schedule(this, true);
        }), StartupMemoryPolicy.initialDelay(this) + 3_000);
        handler.postDelayed(() -> backgroundStep(() -> {
            SyncJob.schedule(this, false);
            SyncEngine.kick(this);
            SourceWorkMatcher.kick(this, "");
        }), StartupMemoryPolicy.initialDelay(this) + 7_000);
        handler.postDelayed(() -> backgroundStep(() -> {
            ChapterUpdatesJob.schedule(this);
            worker.execute(() -> {
                if (isDestroyed()) return;
                // A missing "attempt" time reads as 0, so the first run always kicks. Otherwise a
                // check starts when the last attempt is older than 6 hours (21,600,000 ms) or
                // metadata is still pending.
                long last = ChapterUpdates.prefs(this).getLong("attempt", 0);
                if (System.currentTimeMillis() - last > 6 * 60 * 60_000L
                        || ChapterUpdates.metadataPending(this))
                    ChapterUpdates.kick(this, false);
            });
        }), StartupMemoryPolicy.initialDelay(this) + 15_000);
    }

    /**
     * The theme is rebuilt on every change. The shell is rearranged only when the width crosses
     * the 840 dp threshold, and only then is the current non-reader screen rebuilt.
     */
    @Override public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        applyWindowOrientationPolicy();
        if (root == null || body == null || bar == null) return;
        HubTheme.initialize(this);
        HubTheme.prepare(this);
        boolean arrangement = expandedNavigation != expandedLayout();
        if (arrangement) arrangeShell(expandedLayout());
        HubTheme.applyTree(root);
        HubTheme.window(this);
        applyAppearance();
        if (library != null && library.readingHistory != null)
            library.readingHistory.configurationChanged();
        // A rearranged shell changes the space available, so the visible downloads or library
        // screen rebuilds itself. An open reader keeps its own layout.
        if (arrangement && activeChapter == null && library != null) {
            if (downloadsUi != null && downloadsUi.foreground()) downloadsUi.show();
            else if (library.homeActive) library.refreshContentStructure();
        }
    }

    /**
     * Keeps the window in portrait. The request is made only when it differs, which avoids a
     * redundant orientation request on every configuration change.
     */
    void applyWindowOrientationPolicy() {
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The bar is removed and added back at a position that suits the layout: first child at 126 dp
     * wide for the rail in a horizontal root, or last child at full width for a bottom bar. body
     * takes weight 1 along whichever axis root uses.
     */
    void arrangeShell(boolean expanded) {
        expandedNavigation = expanded;
        root.removeView(bar);
        root.setOrientation(expanded
                ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        ((HubNavigationBar) bar).setRail(expanded);
        body.setLayoutParams(expanded
                ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        root.addView(bar, expanded ? 0 : root.getChildCount(), expanded
                ? new LinearLayout.LayoutParams(dp(126), LinearLayout.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Applies the same checks as consumeReturnNavigation without removing anything. For the
     * account extra with an identity, that identity must be current and the stored pending epoch
     * must equal the extra. A missing epoch reads as -1, which matches only a stored -1.
     */
    boolean hasReturnNavigation(Intent intent) {
        if (intent == null) return false;
        if (intent.getBooleanExtra("openBackups", false)
                || intent.getBooleanExtra("openUpdates", false)) return true;
        String account = intent.getStringExtra("openSourceAccount");
        if (account != null && SourceAccounts.get(account) != null) return true;
        String identity = intent.getStringExtra(EXTRA_SKAZKA_AUTH_IDENTITY);
        return intent.getBooleanExtra(EXTRA_OPEN_SKAZKA_ACCOUNT, false)
                && (identity == null || SkazkaAuthClient.current(this, identity)
                && new SkazkaAccountStore(this).pendingEpoch()
                == intent.getLongExtra(EXTRA_SKAZKA_AUTH_PENDING_EPOCH, -1));
    }

    /**
     * All extras are read first and then removed, so a redelivered or reused intent cannot open
     * the same screen twice. Only one target is acted on, in this priority: source account, app
     * account, updates, backups.
     */
    void consumeReturnNavigation(Intent intent) {
        if (intent == null) return;
        String account = intent.getStringExtra("openSourceAccount");
        intent.removeExtra("openSourceAccount");
        boolean openSkazka = intent.getBooleanExtra(EXTRA_OPEN_SKAZKA_ACCOUNT, false);
        boolean openUpdates = intent.getBooleanExtra("openUpdates", false);
        boolean openBackups = intent.getBooleanExtra("openBackups", false);
        String identity = intent.getStringExtra(EXTRA_SKAZKA_AUTH_IDENTITY);
        long pendingEpoch = intent.getLongExtra(EXTRA_SKAZKA_AUTH_PENDING_EPOCH, -1);
        boolean success = intent.getBooleanExtra(EXTRA_SKAZKA_AUTH_SUCCESS, false);
        intent.removeExtra(EXTRA_OPEN_SKAZKA_ACCOUNT);
        intent.removeExtra(EXTRA_SKAZKA_AUTH_IDENTITY);
        intent.removeExtra(EXTRA_SKAZKA_AUTH_PENDING_EPOCH);
        intent.removeExtra(EXTRA_SKAZKA_AUTH_SUCCESS);
        intent.removeExtra("openUpdates");
        intent.removeExtra("openBackups");
        if (account != null && SourceAccounts.get(account) != null)
            new SourceAccountsUi(this, () -> new SettingsUi(this).show()).source(account);
        else if (openSkazka) {
            // A stale sign-in return, whose identity is no longer current or whose epoch has moved
            // on, is dropped without opening anything.
            if (identity != null && (!SkazkaAuthClient.current(this, identity)
                    || new SkazkaAccountStore(this).pendingEpoch() != pendingEpoch)) return;
            // After a successful sign-in, the verification flow gets the first chance; when it
            // reports that it handled the return, the account screen is not shown.
            if (identity != null && success
                    && HubAccountDataUi.completeVerification(this)) return;
            new SkazkaAccountUi(this, () -> new SettingsUi(this).show()).show();
        } else if (openUpdates)
            new UpdateUi(this, () -> new SettingsUi(this).show()).show();
        else if (openBackups)
            new BackupUi(this, () -> new SettingsUi(this).show()).show();
    }

    /**
     * Unknown or empty tab names, as well as NAV_LIBRARY, fall through to reopening the library.
     */
    void restoreNavigation(String tab) {
        if (NAV_CATALOG.equals(tab)) hubBrowse.home();
        else if (NAV_DOWNLOADS.equals(tab)) library.queue();
        else if (NAV_UPDATES.equals(tab)) chapterUpdatesUi.show();
        else if (NAV_COMMUNITY.equals(tab)) new HubCommunityUi(this).home();
        else if (NAV_MORE.equals(tab)) library.more();
        else library.reopenLibrary();
    }

    /**
     * Idempotent; it returns early when the view already exists. The WebView's user-agent string
     * is stored in "reader-settings" under "userAgent".
     */
    void createOnline() {
        if (online != null) return;
        online = new WebView(this);
        configure(online, true);
        getSharedPreferences("reader-settings", MODE_PRIVATE).edit()
                .putString("userAgent", online.getSettings().getUserAgentString()).apply();
        online.setWebViewClient(new WebViewClient() {
            // Returning true keeps the app process alive after the renderer dies. A crashed view
            // is detached and destroyed; if it was the main site view, a fresh one is created and
            // the library is shown when the old one was on screen.
            @Override public boolean onRenderProcessGone(
                    WebView view, RenderProcessGoneDetail detail) {
                SkazkaReporter.webViewRenderer(MainActivity.this, detail.didCrash());
                boolean attached = view.getParent() != null;
                if (attached) ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
                if (view == online) {
                    online = null;
                    createOnline();
                    if (attached) library.home();
                }
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe loads go ahead unchecked; only top-level navigations pass through
                // navigate().
                if (!request.isForMainFrame()) return false;
                return navigate(request.getUrl().toString());
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
                // The loading status is shown only when no reader is open and the site view is
                // attached.
                if (activeChapter == null && online.getParent() != null)
                    status.setText("Загрузка · " + Uri.parse(url).getHost());
                // Visiting one of the listed logout paths on a recognised source clears the stored
                // session for the app's home host.
                if (UrlPolicy.navigation(url) && GroupleSources.forUrl(url) != null
                        && Arrays.asList("/internal/logout", "/logout", "/logoff")
                        .contains(Uri.parse(url).getPath()))
                    new SessionStore(MainActivity.this).clearHost("a.zazaza.me");
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Cookies are flushed so a sign-in survives the process. capturePage then starts
                // polling the page for the signed-in session.
                CookieManager.getInstance().flush(); capturePage(url, 0);
                EpisodeUi.focus(MainActivity.this, url);
                if (activeChapter == null && online.getParent() != null && !syncing)
                    status.setText(Uri.parse(url).getHost() + (EpisodeUi.video(url)
                            ? " · просмотр" : " · чтение на сайте"));
                // Site pages whose path contains "/vol" are remembered as "lastOnline", which
                // siteMenu opens again later.
                if (UrlPolicy.site(url) && Uri.parse(url).getPath() != null
                        && Uri.parse(url).getPath().contains("/vol"))
                    getPreferences(MODE_PRIVATE).edit().putString("lastOnline", url).apply();
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Only main-frame failures change the status; failed subresources are ignored.
                if (r.isForMainFrame() && online.getParent() != null)
                    status.setText("Нет доступа к сайту. Скачанные главы — в «Загрузках»");
            }
        });
        online.setWebChromeClient(EpisodeUi.chrome(this));
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(online, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void configure(WebView v, boolean javascript) {
        HubTheme.background(v, 0xFF10171C);
        WebSettings settings = v.getSettings();
        settings.setJavaScriptEnabled(javascript);
        settings.setDomStorageEnabled(javascript);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBlockNetworkLoads(!javascript);
    }

    /**
     * Returns true to cancel the WebView's load. The checks run in order: the auth host opens web
     * sign-in, a disabled source shows a toast, allowed navigation loads in place, any other https
     * link asks before opening outside, and everything else is silently blocked.
     */
    boolean navigate(String url) {
        if (MangaLibUrls.host(url, "auth.lib.social")) {
            SkazkaAuthSurface.openWebAuth(this, Uri.parse("https://mangalib.me/ru"));
            return true;
        }
        if (UrlPolicy.site(url) && !SourceConnections.urlEnabled(this, url)) {
            toast("Источник отключён. Сохранённые главы можно читать офлайн.");
            return true;
        }
        if (UrlPolicy.navigation(url)) return false;
        if (url.startsWith("https://"))
            new AlertDialog.Builder(this).setTitle("Внешняя ссылка").setMessage(Uri.parse(url).getHost())
                    .setPositiveButton("Открыть", (d, w) -> {
                        try { SkazkaWebSurface.openHttps(this, Uri.parse(url)); }
                        catch (Exception error) {
                            toast("Не удалось открыть встроенную вкладку");
                        }
                    })
                    .setNegativeButton("Отмена", null).show();
        return true;
    }

    /**
     * Truncates toward zero. With density 2.75, dp(12) = 33.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    boolean expandedLayout() {
        return getResources().getConfiguration().screenWidthDp >= 840;
    }

    /**
     * Community and every other unlisted tab report as "nav.more".
     */
    String navFeature(String tab) {
        if (NAV_LIBRARY.equals(tab)) return "nav.library";
        if (NAV_CATALOG.equals(tab)) return "nav.catalog";
        if (NAV_UPDATES.equals(tab)) return "nav.updates";
        if (NAV_DOWNLOADS.equals(tab)) return "nav.downloads";
        return "nav.more";
    }

    /**
     * Text size and padding follow expandedNavigation at creation time. The label is localised
     * and, when the bar knows a title key for this tag, bound to that key.
     */
    void button(String tag, String icon, String label, Runnable open) {
        Button item = new Button(this);
        item.setTag(tag);
        item.setText(Localization.text(this, label));
        item.setContentDescription(Localization.text(this, label));
        String labelKey = HubNavigationBar.titleKey(tag);
        if (labelKey != null) Localization.keyText(item, labelKey);
        item.setTextSize(expandedNavigation ? 12 : 10);
        item.setAllCaps(false);
        item.setMinWidth(0);
        HubTheme.text(item, 0xFFA2B2BC);
        HubTheme.tint(item, 0xFF10171C);
        item.setPadding(expandedNavigation ? dp(8) : 0, 0,
                expandedNavigation ? dp(8) : 0, 0);
        HubTheme.nav(item, tag, false, expandedNavigation);
        item.setOnClickListener(v -> {
            SkazkaReporter.feature(this, navFeature(tag),
                    SkazkaReporter.layout(this), "open",
                    -1L, 1);
            open.run();
        });
        item.setMinHeight(dp(64));
        item.setMinimumHeight(dp(64));
        // On the rail each item is a full-width row; on the bottom bar the items share the width
        // equally through weight 1.
        if (expandedNavigation)
            bar.addView(item, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        else
            bar.addView(item, new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * A null tab keeps the previous selectedNavigation, removes every highlight and reports the
     * screen as "other".
     */
    void selectTab(String tab) {
        if (tab != null) selectedNavigation = tab;
        SkazkaReporter.screen(tab == null ? "other" : tab);
        for (int index = 0; index < bar.getChildCount(); index++) {
            Button item = (Button) bar.getChildAt(index);
            boolean active = tab != null && tab.equals(item.getTag());
            item.setSelected(active);
            HubTheme.nav(item, String.valueOf(item.getTag()), active, expandedNavigation);
        }
    }

    /**
     * Setting an action also shows the top bar unless reader chrome is visible; null hides the
     * button and drops its listener.
     */
    void contextAction(Runnable action) {
        if (contextAction == null) return;
        if (action != null && (readerChrome == null || !readerChrome.visible()))
            topBar.setVisibility(android.view.View.VISIBLE);
        contextAction.setVisibility(action == null ? android.view.View.GONE : android.view.View.VISIBLE);
        contextAction.setOnClickListener(action == null ? null : v -> action.run());
    }

    /**
     * A disabled source is refused before any state changes. The position is saved while
     * activeChapter still refers to the open chapter; the generation is then bumped and the reader
     * closed. A null or disallowed URL just shows whatever the view last loaded.
     */
    void showSite(String url) {
        setAppearanceScreen("reader");
        SkazkaReporter.feature(this, "web.open",
                SkazkaReporter.layout(this), "open",
                -1L, 1);
        if (UrlPolicy.site(url) && !SourceConnections.urlEnabled(this, url)) {
            toast("Источник отключён. Сохранённые главы можно читать офлайн.");
            return;
        }
        if (online == null) createOnline();
        savePositionForNavigation();
        openGeneration++;
        remoteRestoring = false;
        activeChapter = null;
        closeReader();
        content.removeAllViews();
        if (online != null && online.getParent() != null)
            ((ViewGroup) online.getParent()).removeView(online);
        content.addView(online, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contextAction(this::contextMenu);
        AppSettings.applyReader(this);
        if (url != null && UrlPolicy.navigation(url)) online.loadUrl(url);
    }

    void saveChapter() {
        // Chapters from API-backed sources skip page extraction and go straight into the download
        // queue with their source id.
        if (online != null && ApiSourceUrls.chapter(online.getUrl())) {
            try {
                enqueue(new JSONArray().put(new JSONObject()
                        .put("url", UrlPolicy.chapterUrl(online.getUrl()))
                        .put("sourceId", ApiSourceUrls.id(online.getUrl()))
                        .put("contentKind", "IMAGE").put("title", "Глава")));
                library.queue();
            } catch (Exception error) {
                toast("Не удалось добавить главу в очередь");
            }
            return;
        }
        if (activeChapter != null) { toast("Эта глава уже скачана"); return; }
        if (download != null && !download.isDone()) { toast("Дождитесь текущей загрузки"); return; }
        // Only one extraction-based download at a time; the open page must be a site page.
        String url = online == null ? null : online.getUrl();
        if (!UrlPolicy.site(url)) { toast("Откройте главу на сайте"); return; }
        try (InputStream input = getAssets().open("extract.js")) {
            String script = new String(Streams.read(input), StandardCharsets.UTF_8);
            online.evaluateJavascript(script, result -> {
                try {
                    // evaluateJavascript returns the script's result JSON-encoded, so the string
                    // is decoded first and then parsed again as a JSON object.
                    JSONObject chapter = new JSONObject((String) new JSONTokener(result).nextValue());
                    // Both the reported URL and the view's current URL must still match the one
                    // captured before the script ran, so a page change during extraction cannot
                    // save the wrong chapter.
                    if (!url.equals(chapter.getString("url")) || !url.equals(online.getUrl())) {
                        toast("Страница изменилась; повторите");
                    } else if (!chapter.optBoolean("complete")) {
                        toast("Откройте главу в режиме ленты и дождитесь всех страниц");
                    } else {
                        new AlertDialog.Builder(this).setTitle("Скачать главу?")
                                .setMessage(chapter.getInt("expected")
                                        + " изображений. Скачивание само по себе не отмечает главу прочитанной.")
                                .setPositiveButton("Скачать", (d, w) -> download(chapter))
                                .setNegativeButton("Отмена", null).show();
                    }
                } catch (Exception error) { toast("Не удалось распознать страницы этой главы"); }
            });
        } catch (Exception error) { toast("Не удалось открыть загрузчик"); }
    }

    void download(JSONObject chapter) {
        enqueue(new JSONArray().put(chapter));
    }

    /**
     * Asks for notification permission with request code 5 but enqueues without waiting for the
     * answer. The report counts at least 1 even for an empty array.
     */
    void enqueue(JSONArray chapters) {
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 5);
        try {
            DownloadService.enqueue(this, chapters);
            SkazkaReporter.feature(this, "downloads.enqueue",
                    SkazkaReporter.layout(this), "queued",
                    -1L, Math.max(1, chapters.length()));
            toast("Главы добавлены в очередь");
        } catch (Exception error) {
            SkazkaReporter.error(this, "downloads.enqueue", error, "enqueue");
            toast("Не удалось запустить очередь. Повторите из открытого приложения.");
        }
    }

    void showDownloads() {
        library.home();
    }

    void openOffline(JSONObject chapter) {
        openOffline(chapter, false);
    }

    /**
     * The return tab is applied only if the open succeeded; a failed open leaves no chapter active
     * and no origin.
     */
    void openOffline(JSONObject chapter, String returnTab) {
        openOffline(chapter);
        if (activeChapter != null) readerOriginTab = returnTab == null ? "" : returnTab;
    }

    /**
     * Return targets are captured before the open, because opening closes the current reader and
     * clears them. The finally block reapplies them only when a chapter is active afterwards, so a
     * failed open leaves none behind.
     */
    void openOffline(JSONObject input, boolean restart) {
        JSONObject chapter = input;
        String returnTab = activeChapter == null ? "" : readerOriginTab;
        // Coming from a visible library scroll saves the library state and makes back return to
        // the library.
        if (activeChapter == null && library != null && library.homeActive) {
            View libraryScroll = content.findViewWithTag("hub:library-scroll");
            if (libraryScroll != null && libraryScroll.isShown()) {
                library.saveHome();
                returnTab = NAV_LIBRARY;
            }
        }
        String workReturn = activeChapter == null ? "" : readerWorkUrl;
        String sectionReturn = activeChapter == null ? "" : readerWorkSection;
        int offsetReturn = activeChapter == null ? 0 : readerWorkOffset;
        // When the chapter belongs to the work card on screen, that card is captured so back can
        // reopen it at the same section and offset.
        if (activeChapter == null && library != null && !library.workCardUrl.isEmpty()
                && library.workCardUrl.equals(workOf(chapter))) {
            HubWorkCardState card = HubWorkCardState.capture(library);
            if (card != null) {
                library.readerCardPresentation = card;
                workReturn = library.workCardUrl;
                sectionReturn = card == null ? library.workCardSection : card.section;
                offsetReturn = card == null ? library.workCardOffset : card.offset;
            }
        }
        try {
            setAppearanceScreen("reader");
            if (readerEndDialog != null) readerEndDialog.dismiss();
            // Text and mixed chapters use the text reader and image chapters the native reader;
            // any other kind, such as video or audio, is refused with a toast.
            ContentKind kind = ContentDescriptor.from(chapter).kind;
            if (kind == ContentKind.TEXT || kind == ContentKind.MIXED) {
                openTextOffline(chapter, restart);
            } else if (kind == ContentKind.IMAGE) {
                OfflineReserve.opened(this, chapter);
                openImageOffline(chapter, restart);
            } else {
                toast("Этот тип контента пока нельзя открыть офлайн");
            }
        } finally {
            readerOriginTab = activeChapter == null ? "" : returnTab;
            readerWorkUrl = activeChapter == null ? "" : workReturn;
            readerWorkSection = activeChapter == null ? "" : sectionReturn;
            readerWorkOffset = activeChapter == null ? 0 : offsetReturn;
        }
    }

    /**
     * beginOpen and endOpen bracket the whole open. When beginOpen refuses, the chapter's files
     * are gone and the user is told in English or Russian, depending on the effective language.
     */
    void openImageOffline(JSONObject chapter, boolean restart) {
        String openId = chapter.optString("id");
        if (!store.beginOpen(openId)) {
            toast("en".equals(Localization.effectiveLanguage(this))
                    ? "The chapter is no longer saved. Refresh your downloads."
                    : "Глава больше не сохранена. Обновите список загрузок.");
            return;
        }
        try {
            SkazkaReporter.feature(this, "reader.open.image",
                    SkazkaReporter.layout(this), restart ? "beginning" : "resume",
                    -1L, 1);
            // The old chapter's position is saved and its reader closed before activeChapter
            // changes, because savePosition writes under the id of the current activeChapter.
            continuation.cancel();
            savePositionForNavigation();
            closeReader();
            activeChapter = chapter;
            SkazkaReporter.screen("reader");
            restoring = true;
            readerTouched = false;
            observedPage = -1;
            // The new generation is kept so syncOpenedChapter can tell whether this open is still
            // current when sync finishes.
            long generation = ++openGeneration;
            boolean archived = ArchiveImport.isLocal(chapter);
            String account = archived ? "" : new SessionStore(this).account();
            LocalState local = new LocalState(this);
            markWorkOpened(chapter);
            // Позиция, сохранённая до входа в аккаунт, переносится в него после восстановления.
            boolean migrate = !archived && !account.isEmpty()
                    && !local.sync(account, chapter.optString("url")).has("account")
                    && getPreferences(MODE_PRIVATE).contains("position:" + chapter.optString("id"));
            // When a migration is pending, tracking is skipped here; the restore callback writes
            // the restored page under the account instead.
            if (!archived && !migrate) local.track(account, chapter);
            if (!archived && chapter.optJSONObject("syncMeta") == null) refreshChapterMetadata(chapter);
            String chapterId = chapter.optString("id");
            offline = new NativeReader(this, chapter, store.folder(chapterId), HubReaderHost.INSTANCE);
            readerSurface = new ImageReaderSurface(offline);
            boolean rememberWorkZoom = AppSettings.prefs(this).getBoolean("rememberWorkZoom", true);
            // Zoom comes from the per-work value, else the per-chapter value, else 1. It is
            // clamped to 1–4, and NaN or infinity becomes 1; a stored 5.0 opens at 4.0.
            float zoom = rememberWorkZoom
                    ? getPreferences(MODE_PRIVATE).getFloat("workZoom:" + workOf(chapter),
                            getPreferences(MODE_PRIVATE).getFloat("zoom:" + chapterId, 1.0F))
                    : 1.0F;
            offline.zoom = Float.isFinite(zoom) ? Math.max(1.0F, Math.min(4.0F, zoom)) : 1.0F;
            NativeReader reader = offline;
            ReaderSurface imageSurface = readerSurface;
            reader.onControls = () -> readerChrome.toggle();
            // Applied once the surface is ready, and ignored if another chapter has replaced this
            // reader. Position is chosen in order: page 0 on restart, a saved page anchor, a saved
            // page for paged mode, or a scroll fraction. With fraction 0.5, content height 10,000
            // and view height 2,000, the scroll goes to 4,000.
            Runnable restore = () -> {
                if (offline != reader || readerSurface != imageSurface) return;
                float pan = restart ? 0.0F : Math.max(0.0F, Math.min(1.0F,
                        getPreferences(MODE_PRIVATE).getFloat("pan:" + chapterId, 0.0F)));
                float position = getPreferences(MODE_PRIVATE).getFloat("position:" + chapterId, 0.0F);
                if (restart) {
                    reader.pageTo(0);
                } else if (getPreferences(MODE_PRIVATE).contains("anchor:" + chapterId)) {
                    reader.restoreAnchor(getPreferences(MODE_PRIVATE).getInt("page:" + chapterId, 0),
                            getPreferences(MODE_PRIVATE).getFloat("anchor:" + chapterId, 0.0F));
                } else if (reader.paged) {
                    reader.pageTo(getPreferences(MODE_PRIVATE).getInt("page:" + chapterId, 0));
                } else {
                    reader.positionTo(position * Math.max(0, reader.getContentHeight() - reader.getHeight()));
                }
                // Pan is stored as a fraction of the maximum pan and scaled back here, so a
                // different screen width keeps the same relative position.
                reader.pan = pan * reader.maxPan();
                reader.clamp();
                // A saved reader-state snapshot is applied last; its zoom is replaced with the
                // clamped zoom already set, so the snapshot cannot undo the clamp.
                String encoded = getPreferences(MODE_PRIVATE).getString("readerState:" + chapterId, "");
                if (!restart && !encoded.isEmpty()) {
                    try {
                        ReaderState saved = ReaderState.fromJson(new JSONObject(encoded));
                        if (saved.belongsTo(chapterId, ContentKind.IMAGE)) {
                            saved.visual.put("zoom", reader.zoom);
                            imageSurface.restore(saved, false);
                        }
                    } catch (Exception ignored) {}
                }
                if (restart && reader.splitActive()) reader.selectPart(0);
                reader.invalidate();
                // The restore ends here. observedPage is set to the restored page, so the next
                // touched save writes only after an actual page change.
                restoring = false;
                readerEndPolicy.restored(imageSurface.atEnd());
                updateReaderPageCount();
                observedPage = offlinePage(chapter);
                ReadingHistory.record(this, chapter, observedPage, false, true);
                // Moving the pre-sign-in position to the account happens once, after the page is
                // known; a write failure stops before any sync.
                if (migrate) {
                    try {
                        local.local(account, chapter, observedPage);
                    } catch (RuntimeException error) {
                        status.setText("Не удалось перенести прогресс");
                        return;
                    }
                }
                // A restart stores page 0 both locally and in preferences and schedules sync. A
                // normal open instead asks the server whether it has a newer page.
                if (restart) {
                    try {
                        if (!archived) local.local(account, chapter, 0);
                        savePosition();
                        if (!archived) SyncJob.schedule(this, true);
                    } catch (RuntimeException error) {
                        status.setText("Не удалось сохранить начало следующей главы");
                    }
                } else if (!archived) syncOpenedChapter(chapter, generation, account, local);
            };
            // The change callback updates the page count and requests a debounced save, except
            // during restore. Continuation requests are posted, so they run after the current
            // event.
            readerSurface.callbacks(restore, () -> {
                if (readerSurface != imageSurface) return;
                updateReaderPageCount();
                if (!restoring) requestPositionSave();
            }, () -> handler.post(() -> continuation.request(imageSurface, true)));
            // The first touch in a chapter resets observedPage, so the next save writes even if
            // the page has not changed.
            readerSurface.view().setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!readerTouched) observedPage = -1;
                    readerTouched = true;
                }
                return false;
            });
            content.removeAllViews();
            content.addView(readerSurface.view(), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            readerChrome.show();
            // The navigation bar is hidden while reading; closeReader shows it again.
            bar.setVisibility(android.view.View.GONE);
            status.setText(Localization.text(this, LibraryUi.chapterDisplayTitle(chapter)));
            updateReaderPageCount();
            status.setOnClickListener(v -> new ReaderQuickSettings(this).show());
            contextAction(this::contextMenu);
            getPreferences(MODE_PRIVATE).edit().putString("lastOffline", chapterId).apply();
            AppSettings.applyReader(this);
        } finally {
            store.endOpen(openId);
        }
    }

    /**
     * Mirrors openImageOffline for text and mixed chapters. LocalState tracking happens only for
     * chapters that carry "syncParagraphs", and a surface that cannot be created clears the
     * chapter and returns home.
     */
    void openTextOffline(JSONObject chapter, boolean restart) {
        SkazkaReporter.feature(this, "reader.open.text",
                SkazkaReporter.layout(this), restart ? "beginning" : "resume",
                -1L, 1);
        continuation.cancel();
        savePositionForNavigation();
        closeReader();
        activeChapter = chapter;
        setAppearanceScreen("reader");
        SkazkaReporter.screen("reader");
        restoring = true;
        readerTouched = false;
        observedPage = -1;
        long generation = ++openGeneration;
        LocalState local = new LocalState(this);
        String account = new SessionStore(this).account();
        if (chapter.has("syncParagraphs"))
            local.track(account, chapter);
        markWorkOpened(chapter);
        ReaderSurface nextSurface = ReaderSurfaces.create(this, chapter, null, HubReaderHost.INSTANCE);
        if (nextSurface == null) { activeChapter = null; restoring = false; toast("Контент этой главы не сохранён"); library.home(); return; }
        readerSurface = nextSurface;
        offline = null;
        String chapterId = chapter.optString("id");
        nextSurface.callbacks(() -> {
            if (readerSurface != nextSurface) return;
            // The restore runs first, and the restored flags are set one frame later, so atEnd and
            // progress are read after the view has handled the restore.
            nextSurface.restore(loadReaderState(chapter), restart);
            nextSurface.view().post(() -> {
                if (readerSurface != nextSurface) return;
                restoring = false; readerEndPolicy.restored(nextSurface.atEnd()); observedPage = offlinePage(chapter);
                updateReaderPageCount();
                ReadingHistory.record(this, chapter, nextSurface.progress(), true);
                // A restart is treated as reading from the beginning: the chapter is marked
                // touched and saved at once.
                if (restart) {
                    readerTouched = true;
                    observedPage = -1; savePosition();
                } else if (chapter.has("syncParagraphs")) syncOpenedChapter(chapter, generation, account, local);
            });
        }, () -> {
            if (readerSurface != nextSurface || restoring) return;
            readerTouched = true; updateReaderPageCount(); requestPositionSave();
        }, () -> handler.post(() -> continuation.request(nextSurface, true)));
        nextSurface.view().setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) readerTouched = true;
            return false;
        });
        content.removeAllViews();
        content.addView(nextSurface.view(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        readerChrome.show();
        status.setText(nextSurface.kind() == ContentKind.MIXED
                ? "Офлайн · смешанный контент · прогресс сохраняется автоматически"
                : "Офлайн · текст · прогресс сохраняется автоматически");
        status.setOnClickListener(v -> new ReaderQuickSettings(this).show());
        contextAction(this::contextMenu);
        getPreferences(MODE_PRIVATE).edit().putString("lastOffline", chapterId).apply();
        AppSettings.applyReader(this);
    }

    /**
     * Shown only for the image reader with a non-empty pages array. The current page is clamped to
     * 1..count, so a page() of 9 with 8 pages shows 8. The formatted text is replaced only when it
     * differs from what is shown.
     */
    void updateReaderPageCount() {
        if (readerPageCount == null) return;
        JSONArray pages = activeChapter == null ? null : activeChapter.optJSONArray("pages");
        if (offline == null || pages == null || pages.length() == 0) {
            readerPageCount.setVisibility(android.view.View.GONE);
            if (readerChrome != null) readerChrome.update();
            return;
        }
        int current = Math.max(1, Math.min(pages.length(), offline.page() + 1));
        String label = Localization.text(this, "Стр. {current} из {total}");
        if (!label.replace("{current}", String.valueOf(current))
                .replace("{total}", String.valueOf(pages.length()))
                .contentEquals(readerPageCount.getText())) {
            Localization.formattedText(readerPageCount, "Стр. {current} из {total}",
                    "current", current, "total", pages.length());
        }
        readerPageCount.setContentDescription(Localization.text(this, "Страница ") + current
                + Localization.text(this, " из ") + pages.length());
        readerPageCount.setVisibility(android.view.View.VISIBLE);
        if (readerChrome != null) readerChrome.update();
    }

    /**
     * Tears down the reader but leaves activeChapter to the caller. Return targets are cleared
     * here, which is why openOffline captures them first. Destroying the surface also destroys the
     * NativeReader inside it; a bare NativeReader is destroyed directly.
     */
    void closeReader() {
        if (readerChrome != null) readerChrome.hide();
        readerOriginTab = "";
        readerWorkUrl = "";
        readerWorkSection = "";
        readerWorkOffset = 0;
        if (readerPageCount != null) readerPageCount.setVisibility(android.view.View.GONE);
        autoReadingRequest++;
        autoReading.pause();
        readingStatistics.close();
        readerNavigation.clear();
        if (quickReaderDialog != null) quickReaderDialog.dismiss();
        bar.setVisibility(android.view.View.VISIBLE);
        continuation.cancel();
        if (readerSurface != null) {
            View surfaceView = readerSurface.view();
            if (surfaceView.getParent() == content) content.removeView(surfaceView);
            readerSurface.destroy(); readerSurface = null;
        } else if (offline != null) offline.destroy();
        offline = null;
        readerEndPolicy.reset();
    }

    /**
     * Prefers the "work" field, then "workId", then the work derived from the chapter URL; if
     * derivation throws, the raw URL is used. A null chapter gives an empty string.
     */
    String workOf(JSONObject chapter) {
        if (chapter == null) return "";
        String work = chapter.optString("work").trim();
        if (!work.isEmpty()) return work;
        work = chapter.optString("workId").trim();
        if (!work.isEmpty()) return work;
        try { return SyncPolicy.work(chapter.optString("url")); }
        catch (Exception error) { return chapter.optString("url"); }
    }

    void markWorkOpened(JSONObject chapter) {
        // The work title falls back to the chapter title when the chapter has no "workTitle".
        ReadingHistory.opened(this, workOf(chapter),
                chapter.optString("workTitle", chapter.optString("title")),
                System.currentTimeMillis());
    }

    /**
     * A saved snapshot wins when it parses. Otherwise a start-of-chapter state is built for the
     * kind: mixed content gets its block count (0 when there are none), video and audio start at
     * zero, and text gets its document length.
     */
    ReaderState loadReaderState(JSONObject chapter) {
        String id = chapter.optString("id");
        String encoded = getPreferences(MODE_PRIVATE).getString("readerState:" + id, "");
        if (!encoded.isEmpty()) {
            try { return ReaderState.fromJson(new JSONObject(encoded)); }
            catch (Exception ignored) {}
        }
        if (ContentDescriptor.from(chapter).kind == ContentKind.MIXED) {
            JSONArray blocks = chapter.optJSONArray("blocks");
            return new ReaderState(ContentProgress.mixed(id, 0,
                    blocks == null ? 0 : blocks.length(), false), null);
        }
        if (ContentDescriptor.from(chapter).kind == ContentKind.VIDEO)
            return new ReaderState(ContentProgress.video(id, 0, 0, false), null);
        if (ContentDescriptor.from(chapter).kind == ContentKind.AUDIO)
            return new ReaderState(ContentProgress.audio(id, 0, 0, false), null);
        TextDocument document = TextDocument.from(chapter);
        return new ReaderState(ContentProgress.text(id, 0, document.length(), false), null);
    }

    void saveReaderState() {
        if (readerSurface == null || activeChapter == null
                || !readerSurface.canCheckpoint()) return;
        saveReaderState(readerSurface.snapshot());
    }

    void saveReaderState(ReaderState state) {
        try {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            saveReaderState(editor, state);
            editor.apply();
        } catch (Exception ignored) {}
    }

    /**
     * The snapshot is stored as JSON under "readerState:" plus the chapter id; serialisation
     * failures are ignored.
     */
    void saveReaderState(SharedPreferences.Editor editor, ReaderState state) {
        try {
            editor.putString("readerState:" + activeChapter.optString("id"),
                    state.toJson().toString());
        } catch (Exception ignored) {}
    }

    WebResourceResponse empty() {
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Shows the end-of-work screen only when continuation considers this surface active, it is at
     * its end and no next chapter exists. Returns whether the screen was shown.
     */
    boolean finishLastChapter(ReaderSession surface) {
        HubReaderContinuation continuation = new HubReaderContinuation(this);
        if (continuation.isActive(surface) && surface.atEnd() && continuation.next(surface) == null) {
            ReaderEndUi.show(this, surface);
            return true;
        }
        return false;
    }

    /**
     * Reading statistics are sampled on every call, but at most one save is pending at a time;
     * twenty scroll events inside 250 ms produce a single save.
     */
    void requestPositionSave() {
        readingStatistics.sample(false);
        if (positionSaveScheduled) return;
        positionSaveScheduled = true;
        handler.postDelayed(persistReaderPosition, 250);
    }

    void savePositionForNavigation() {
        // Non-media surfaces stop any ongoing motion first, so the snapshot records where the view
        // actually rests.
        if (readerSurface != null && !ContentEngine.usesMediaCore(readerSurface.kind()))
            readerSurface.stopMotion();
        savePosition();
    }

    /**
     * Any pending debounced save is cancelled because this call does the work now. Nothing is
     * saved during a restore or when the surface cannot checkpoint. All preference writes share
     * one editor, applied in the finally block.
     */
    void savePosition() {
        handler.removeCallbacks(persistReaderPosition);
        positionSaveScheduled = false;
        if (activeChapter == null || readerSurface == null || restoring
                || !readerSurface.canCheckpoint()) return;
        ReaderState state = readerSurface.snapshot();
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        try {
            saveReaderState(editor, state);
            if (ContentEngine.usesMediaCore(readerSurface.kind())) {
                ReadingHistory.record(this, activeChapter, state.progress,
                        false);
                // For media content the first touched save with a known external id writes page 0
                // to LocalState once; observedPage = 0 stops later saves from repeating it.
                if (readerTouched && !remoteRestoring && observedPage < 0
                        && activeChapter.optJSONObject("syncMeta") != null
                        && activeChapter.optJSONObject("syncMeta")
                        .optLong("externalId") > 0) {
                    new LocalState(this).local(new SessionStore(this).account(),
                            activeChapter, 0);
                    observedPage = 0;
                    SyncEngine.kick(this);
                    SyncJob.schedule(this, true);
                }
                return;
            }
            if (readerSurface.kind() == ContentKind.TEXT
                    || readerSurface.kind() == ContentKind.MIXED) {
                ReadingHistory.record(this, activeChapter, state.progress,
                        false);
                if (readerTouched && !remoteRestoring
                        && readerSurface.kind() == ContentKind.TEXT
                        && activeChapter.has("syncParagraphs")) {
                    // Text progress is mapped from a character position to a page, and LocalState
                    // is written only when that page changes. Sync is delayed by 8 s through
                    // autoSync.
                    int page = GroupleBook.page(activeChapter, state.progress.position);
                    if (page != observedPage) {
                        new LocalState(this).local(new SessionStore(this).account(),
                                activeChapter, page);
                        observedPage = page; handler.removeCallbacks(autoSync);
                        handler.postDelayed(autoSync, 8_000); SyncJob.schedule(this, true);
                    }
                }
                return;
            }
            if (offline == null) return;
            // The scrollable distance in view pixels: content 5,000 at scale 1.5 in a 2,000 px
            // view gives 5,500.
            float overflow = offline.getContentHeight() * offline.getScale() - offline.getHeight();
            if (readerTouched && !remoteRestoring) {
                int page = offlinePage(activeChapter);
                if (page != observedPage) {
                    ReadingHistory.record(this, activeChapter, page,
                            state.progress.complete, false);
                    try {
                        // Imported archives record history but never write sync progress.
                        if (!ArchiveImport.isLocal(activeChapter)) {
                            new LocalState(this).local(new SessionStore(this).account(),
                                    activeChapter, page);
                        }
                        observedPage = page;
                    } catch (RuntimeException error) {
                        status.setText("Не удалось сохранить прогресс. Проверьте свободное место.");
                        return;
                    }
                    if (!ArchiveImport.isLocal(activeChapter)) {
                        handler.removeCallbacks(autoSync);
                        handler.postDelayed(autoSync, 8_000);
                        SyncJob.schedule(this, true);
                    }
                }
            }
            // A completed chapter is recorded as complete whenever a touched save sees completion,
            // even if the page did not change.
            if (readerTouched && !remoteRestoring && state.progress.complete)
                ReadingHistory.record(this, activeChapter,
                        offlinePage(activeChapter), true, false);
            String id = activeChapter.optString("id");
            // Per-chapter keys hold the page, the anchor fraction within the page, zoom (also per
            // work) and pan as a fraction of maximum pan (0 when no pan is possible).
            editor.putInt("page:" + id, offlinePage(activeChapter))
                    .putFloat("anchor:" + id, offline.pageFraction())
                    .putFloat("workZoom:" + workOf(activeChapter), offline.zoom)
                    .putFloat("zoom:" + id, offline.zoom)
                    .putFloat("pan:" + id,
                            offline.maxPan() > 0 ? offline.pan / offline.maxPan() : 0);
            // The scroll fraction is stored only when content is taller than the view, clamped to
            // 0–1; otherwise the previous value is kept.
            if (overflow > 0) editor.putFloat("position:" + activeChapter.optString("id"),
                    Math.min(1, Math.max(0, offline.positionY() / overflow)));
        } finally { editor.apply(); }
    }

    void menu() {
        if (startup != null) startup.close();
        // Labels and actions are parallel arrays, and each menu item's id is its index, which
        // selects the action on click. Every screen returns to the currently selected tab.
        PopupMenu popup = new PopupMenu(this, moreButton == null ? bar : moreButton, Gravity.END);
        String[] labels = {"Настройки", "Источники и аккаунты",
                "Синхронизация закладок", "Резервные копии",
                "История чтения",
                "Обновление приложения", "Поддержка / сообщить о проблеме"};
        Runnable returnHere = () -> restoreNavigation(selectedNavigation);
        Runnable[] actions = {() -> new SettingsUi(this, returnHere).show(),
                () -> new SourceAccountsUi(this, returnHere).show(),
                () -> new SourceAccountsUi(this, returnHere).synchronization(),
                () -> new BackupUi(this, returnHere).show(),
                () -> library.history(""),
                () -> new UpdateUi(this, returnHere).show(),
                () -> new SettingsUi(this, returnHere).service()};
        for (int index = 0; index < 7; index++)
            popup.getMenu().add(0, index, index,
                    Localization.text(this, labels[index]));
        popup.setOnMenuItemClickListener(item -> {
            actions[item.getItemId()].run();
            return true;
        });
        popup.show();
    }

    /**
     * The header is kept even in reader mode but stays hidden until setAppearanceScreen switches
     * to another screen.
     */
    void setPageHeader(android.view.View header) {
        pageHeaderHost.removeAllViews();
        pageHeaderHost.addView(header, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pageHeaderHost.setVisibility("reader".equals(appearanceScreen)
                ? android.view.View.GONE : android.view.View.VISIBLE);
    }

    /**
     * Leaving the reader hides reader chrome. The page header is shown only outside the reader and
     * only if a header was set.
     */
    void setAppearanceScreen(String screen) {
        appearanceScreen = screen;
        if (!"reader".equals(screen) && readerChrome != null) readerChrome.hide();
        if (pageHeaderHost != null) pageHeaderHost.setVisibility(
                "reader".equals(screen) || pageHeaderHost.getChildCount() == 0
                        ? android.view.View.GONE : android.view.View.VISIBLE);
        if (startup != null) startup.screenChanged();
        if (appearanceBackdrop != null) appearanceBackdrop.screen(screen);
    }

    /**
     * The theme is reapplied only when the owner, appearance or profile preference changes; the
     * backdrop is reloaded on every call.
     */
    void applyAppearance() {
        bindAppearanceEvents();
        HubAppearanceStore store = new HubAppearanceStore(this);
        String signature = store.owner + ":" + store.prefs.getString("appearance", "")
                + ":" + store.prefs.getString("profile", "");
        if (!signature.equals(appearanceSignature)) {
            appearanceSignature = signature;
            HubAppearanceSync.applyTheme(this, store.appearance());
            HubTheme.initialize(this);
            HubTheme.prepare(this);
            HubTheme.applyTree(root);
            HubTheme.window(this);
            if (library != null && library.profileButton != null)
                library.profileButton.reload();
        }
        if (appearanceBackdrop != null) appearanceBackdrop.reload();
    }

    /**
     * Registers only while resumed and reuses a subscription that still matches. An event clears
     * both cached signatures, so applyAppearance reapplies everything.
     */
    void bindAppearanceEvents() {
        if (!appearanceResumed) return;
        if (appearanceEvents != null && appearanceEvents.matches(this)) return;
        if (appearanceEvents != null) appearanceEvents.close();
        appearanceEvents = HubAppearanceEvents.register(this, () -> {
            appearanceSignature = "";
            if (appearanceBackdrop != null) appearanceBackdrop.signature = "";
            applyAppearance();
        });
    }

    void stopAppearanceEvents() {
        appearanceResumed = false;
        if (appearanceEvents == null) return;
        appearanceEvents.close();
        appearanceEvents = null;
    }

    /**
     * Auto-scroll is paused while choosing. The list holds reader items when a chapter is open and
     * site items when the site view is attached; when both lists are empty, the action button is
     * hidden instead.
     */
    void contextMenu() {
        autoReading.pause();
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if (activeChapter != null) {
            labels.add(readerSurface != null && (readerSurface.kind() == ContentKind.TEXT
                    || readerSurface.kind() == ContentKind.MIXED)
                    ? "Навигация по главе" : "Страницы и главы");
            actions.add(this::readerControls);
            labels.add("Настройки чтения");
            actions.add(() -> new ReaderQuickSettings(this).show());
            labels.add("Добавить или убрать закладку");
            actions.add(() -> ReaderMarks.toggle(this));
            labels.add("Миниатюры и закладки");
            actions.add(() -> ReaderMarks.show(this));
        }
        if (online != null && online.getParent() != null) {
            if (EpisodeUi.video(online.getUrl())) {
                labels.add("Запомнить эту серию");
                actions.add(() -> EpisodeUi.remember(this));
            } else {
                labels.add("Скачать открытую главу");
                actions.add(this::saveChapter);
            }
            labels.add("Сайт и закладки");
            actions.add(this::siteMenu);
        }
        if (activeChapter != null) {
            String chapter = activeChapter.optString("id");
            labels.add("Удалить скачанную главу");
            actions.add(() -> new AlertDialog.Builder(this).setTitle("Удалить скачанную главу?")
                    .setPositiveButton("Удалить", (d, w) -> deleteDownloaded(chapter))
                    .setNegativeButton("Отмена", null).show());
        }
        if (labels.isEmpty()) { contextAction(null); return; }
        library.choices("Действия", labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    /**
     * Opens account sync and afterwards returns to the open chapter, or to the current site page,
     * or to the default site.
     */
    void showAccount() {
        JSONObject chapter = activeChapter; String site = online == null ? null : online.getUrl();
        library.sync(chapter != null ? () -> openOffline(chapter)
                : () -> showSite(site == null ? HOME : site));
    }

    void deleteDownloaded(String chapterId) {
        library.deleteDownloadedWithUndo(chapterId);
    }

    /**
     * The three choices open the last remembered chapter page, the site's bookmarks and a typed
     * link; a typed link must pass the site policy.
     */
    void siteMenu() {
        library.choices("Сайт", new String[]{"Открыть сайт", "Закладки на сайте", "Открыть ссылку"},
                () -> showSite(getPreferences(MODE_PRIVATE).getString("lastOnline", HOME)),
                () -> showSite("https://3.grouple.co/private/bookmarks"),
                () -> {
            EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            input.setHint(HOME);
            new AlertDialog.Builder(this).setTitle("Ссылка на источник").setView(input)
                    .setPositiveButton("Открыть", (d, w) -> {
                        String typed = input.getText().toString().trim();
                        if (UrlPolicy.site(typed)) showSite(typed);
                        else toast("Нужна HTTPS-ссылка подключённого источника");
                    }).setNegativeButton("Отмена", null).show();
        });
    }

    /**
     * The phone page is captured and saved before readRemote, because readRemote shows the site
     * and closes the reader. Every outcome then reopens the chapter or moves to the site.
     */
    void syncChapter() {
        if (syncing) { toast("Синхронизация уже выполняется"); return; }
        if (activeChapter == null) { toast("Сначала откройте скачанную главу"); return; }
        if (ArchiveImport.isLocal(activeChapter)) {
            toast("Импортированный архив хранится только на устройстве");
            return;
        }
        JSONObject chapter = activeChapter;
        int phonePage = offlinePage(chapter);
        savePosition();
        syncing = true;
        // Сначала читаем закладку с сайта, затем пользователь выбирает направление сверки.
        readRemote(chapter, remoteUrl -> {
            syncing = false;
            String page = "На телефоне: страница " + (phonePage + 1) + ".\n"
                    + (remoteUrl == null ? "На сайте закладка не найдена"
                    : "На сайте: " + Uri.parse(remoteUrl).getPath()
                            + ", страница " + (remotePage(remoteUrl) + 1))
                    + "\n\nВыберите, какую позицию использовать. Запись на сайт обновит закладку в текущем аккаунте.";
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle("Сверка прогресса").setMessage(page)
                    .setPositiveButton("С телефона на сайт", (d, w) -> {
                        // When the site's bookmark points at the same chapter and the local URL
                        // has no "d" parameter, the chapter adopts the site's chapter URL before
                        // the page is written.
                        if (remoteUrl != null && sameChapter(remoteUrl, chapter.optString("url"))
                                && Uri.parse(chapter.optString("url")).getQueryParameter("d") == null) {
                            try { chapter.put("url", UrlPolicy.chapterUrl(remoteUrl)); }
                            catch (Exception ignored) {}
                        }
                        sendRemote(chapter, phonePage);
                    })
                    .setNegativeButton("Отмена", (d, w) -> openOffline(chapter));
            if (remoteUrl != null) dialog.setNeutralButton("С сайта на телефон", (d, w) -> {
                // Looks for the bookmarked chapter first in the open one and then among downloads;
                // only a downloaded match can be read offline.
                JSONObject match = sameChapter(remoteUrl, chapter.optString("url")) ? chapter : null;
                if (match == null) for (JSONObject cached : store.list())
                    if (sameChapter(remoteUrl, cached.optString("url"))) { match = cached; break; }
                if (match != null) {
                    restoreRemote(match, remotePage(remoteUrl));
                } else {
                    // Глава с закладки не скачана: открываем её на сайте.
                    showSite(remoteUrl);
                    new AlertDialog.Builder(this).setTitle("На сайте выбрана другая глава")
                            .setMessage("Эта глава пока не скачана. Открыта серверная закладка: "
                                    + Uri.parse(remoteUrl).getPath() + ", страница "
                                    + (remotePage(remoteUrl) + 1) + ". Для чтения без интернета скачайте её.")
                            .setPositiveButton("Понятно", null).show();
                }
            });
            dialog.show();
        });
    }

    /**
     * Zero-based page of the open chapter: from the image reader, or derived from the text
     * position, else 0.
     */
    int offlinePage(JSONObject chapter) {
        if (offline != null) return offline.page();
        if (readerSurface != null && readerSurface.kind() == ContentKind.TEXT)
            return GroupleBook.page(chapter, readerSurface.progress().position);
        return 0;
    }
    /**
     * Reads a zero-based page from a "page=N" fragment: "#page=12" gives 12, no fragment gives 0,
     * and any other fragment, including a number too big to parse, gives -1.
     */
    int remotePage(String url) {
        String fragment = Uri.parse(url).getFragment();
        if (fragment != null && fragment.matches("page=[0-9]+")) {
            try { return Integer.parseInt(fragment.substring(5)); }
            catch (Exception ignored) {}
        }
        return fragment == null || fragment.isEmpty() ? 0 : -1;
    }
    /** Сравнивает произведение и путь главы. */
    boolean sameChapter(String left, String right) {
        try {
            return SyncPolicy.work(left).equals(SyncPolicy.work(right))
                    && Objects.equals(Uri.parse(left).getPath(), Uri.parse(right).getPath());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Opens the chapter with remote restore set, so its own saved position does not sync out
     * before the server page is applied.
     */
    void restoreRemote(JSONObject chapter, int targetPage) {
        remoteRestoring = true;
        openOffline(chapter);
        applyWhenReady(chapter, targetPage, 0);
    }

    /**
     * Waits until the reader is laid out and restored, checking every 100 ms up to 30 times (about
     * 3 s). It gives up if the chapter changes, and always clears remoteRestoring when finished.
     */
    void applyWhenReady(JSONObject chapter, int targetPage, int attempt) {
        if (activeChapter != chapter || readerSurface == null) {
            remoteRestoring = false;
            return;
        }
        if (restoring || readerSurface.view().getWidth() == 0) {
            if (attempt >= 30) {
                remoteRestoring = false;
                return;
            }
            handler.postDelayed(() -> applyWhenReady(chapter, targetPage, attempt + 1), 100);
            return;
        }
        applyRemotePage(chapter, targetPage);
        remoteRestoring = false;
    }

    /**
     * Text chapters map the page to a character offset, skipping unknown pages (negative offset),
     * and save the snapshot on the next loop. Image chapters must have the page in range.
     */
    void applyRemotePage(JSONObject chapter, int target) {
        if (activeChapter == chapter && readerSurface != null && readerSurface.kind() == ContentKind.TEXT) {
            long offset = GroupleBook.offset(chapter, target);
            if (offset < 0) return;
            if (restoring) {
                applyWhenReady(chapter, target, 0);
                return;
            }
            readerSurface.restore(new ReaderState(ContentProgress.text(
                    chapter.optString("id"), offset,
                    TextDocument.from(chapter).length(), false), null), false);
            observedPage = target;
            handler.post(() -> {
                if (activeChapter == chapter) saveReaderState();
            });
            return;
        }
        JSONArray pages = chapter.optJSONArray("pages");
        if (pages == null || target < 0 || target >= pages.length() ||
                offline == null || activeChapter != chapter) return;
        if (restoring) {
            applyWhenReady(chapter, target, 0);
            return;
        }
        // readerTouched and restoring are forced around pageTo so change callbacks do not save.
        // The explicit save then stores the page in preferences without writing it back to
        // LocalState as new local progress.
        boolean wasTouched = readerTouched;
        readerTouched = false;
        restoring = true;
        offline.pageTo(target);
        observedPage = target;
        restoring = false;
        updateReaderPageCount();
        savePosition();
        readerTouched = wasTouched;
        status.setText(Localization.text(this, LibraryUi.chapterDisplayTitle(chapter)));
    }

    /**
     * Loads the chapter on the site and polls up to 24 times, 700 ms apart (about 17 s), until the
     * page is the chapter's own path and the bookmark element and signed-in user are present. The
     * bookmark script then runs in read-only mode.
     */
    void readRemote(JSONObject chapter, Consumer<String> done) {
        showSite(chapter.optString("url"));
        status.setText("Получение позиции из аккаунта…");
        String pageOnly = "location.origin!==" + JSONObject.quote(GroupleSources.origin(chapter.optString("url"))) + "||location.pathname!==" + JSONObject.quote(Uri.parse(chapter.optString("url")).getPath());
        pollScript("(function(){if(" + pageOnly + ")return '';return document.querySelector('app-bookmark-progress[external-id][vol][num]')&&window.current_user_id&&window.rm_h?.xuser?.getAxiosInstance?'ready':''})()", 0, 24, ready -> {
            if (!"ready".equals(ready)) { readFailure(chapter, "Не удалось получить доступ к аккаунту. Проверьте интернет и вход на сайт."); return; }
            // Операция запускается только на чтение закладки, без записи.
            String operation = UUID.randomUUID().toString();
            online.evaluateJavascript(saveScript(chapter, 0, operation, false, true), ignored -> waitForRead(chapter, operation, 0, done));
        });
    }

    /**
     * Polls the read operation every 700 ms up to 60 times (about 42 s). "found" must give a site
     * URL, "empty" means no bookmark, and anything else is reported with its code and HTTP status.
     */
    void waitForRead(JSONObject chapter, String operation, int attempt, Consumer<String> done) {
        if (isFinishing() || isDestroyed()) return;
        online.evaluateJavascript(saveScript(chapter, 0, operation, true, true), raw -> {
            try {
                JSONObject result = new JSONObject(jsString(raw));
                String state = result.optString("state");
                // Ответ сайта ещё не пришёл: опрашиваем снова.
                if (state.equals("waiting") && attempt < 60) {
                    handler.postDelayed(() -> waitForRead(chapter, operation, attempt + 1, done), 700);
                    return;
                }
                if (state.equals("found")) {
                    String resume = result.getString("resume");
                    if (UrlPolicy.site(resume)) done.accept(resume); else readFailure(chapter, "Сайт вернул неподдерживаемый адрес закладки.");
                }
                else if (state.equals("empty")) done.accept(null);
                else readFailure(chapter, state.equals("waiting") ? "Истекло время ожидания ответа сайта."
                        : "Ошибка чтения: " + result.optString("code", "UNKNOWN")
                                + " (HTTP " + result.optInt("httpStatus") + ").");
            } catch (Exception error) {
                readFailure(chapter, "Не удалось распознать ответ сервера.");
            }
        });
    }

    /**
     * Reopens the chapter the site view replaced and explains that neither side changed.
     */
    void readFailure(JSONObject chapter, String message) {
        syncing = false;
        openOffline(chapter);
        new AlertDialog.Builder(this).setTitle("Не удалось получить закладку")
                .setMessage(message + "\nЗакладки на сайте не изменены. Локальная позиция сохранена.")
                .setPositiveButton("Понятно", null).show();
    }

    String saveScript(JSONObject chapter, int targetPage, String operation, boolean poll) {
        return saveScript(chapter, targetPage, operation, poll, false);
    }

    /**
     * The asset's source is followed by a call with the request as a JSON argument. Any failure,
     * including a missing asset or a chapter without a pages array, returns a script that yields
     * an ASSET_ERROR state.
     */
    String saveScript(JSONObject chapter, int targetPage, String operation, boolean poll, boolean readOnly) {
        try (InputStream input = getAssets().open("bookmark-save.js")) {
            JSONObject request = new JSONObject()
                    .put("chapterUrl", chapter.optString("url"))
                    .put("page", targetPage)
                    .put("count", chapter.optJSONArray("pages").length())
                    .put("operation", operation)
                    .put("poll", poll)
                    .put("readOnly", readOnly);
            return new String(Streams.read(input), StandardCharsets.UTF_8) + "(" + request + ")";
        } catch (Exception error) {
            return "JSON.stringify({state:'error',code:'ASSET_ERROR'})";
        }
    }

    /**
     * The readiness check also requires the site's page selector to have exactly as many options
     * as the local chapter has pages, so a page index means the same thing on both sides.
     */
    void sendRemote(JSONObject chapter, int targetPage) {
        syncing = true;
        showSite(chapter.optString("url"));
        status.setText("Запись страницы " + (targetPage + 1) + " в аккаунт…");
        String pageOnly = "location.origin!==" + JSONObject.quote(GroupleSources.origin(chapter.optString("url"))) + "||location.pathname!==" + JSONObject.quote(Uri.parse(chapter.optString("url")).getPath());
        pollScript("(function(){if(" + pageOnly + ")return '';let s=document.querySelector('select.page-selector');let b=document.querySelector('app-bookmark-progress[external-id][vol][num]');return s&&b&&s.options.length===" + chapter.optJSONArray("pages").length() + "&&window.current_user_id&&window.rm_h?.xuser?.getAxiosInstance?'ready':''})()", 0, 24, ready -> {
            if (!"ready".equals(ready)) { syncError(); return; }
            String operation = UUID.randomUUID().toString();
            online.evaluateJavascript(saveScript(chapter, targetPage, operation, false), ignored -> waitForSave(chapter, targetPage, operation, 0));
        });
    }

    /**
     * Polls like waitForRead. Once the state is final the chapter is reopened, and the result is
     * reported: "verified" in the status line, anything else in a dialog with the saved and reread
     * pages or the error code.
     */
    void waitForSave(JSONObject chapter, int targetPage, String operation, int attempt) {
        if (isFinishing() || isDestroyed()) return;
        online.evaluateJavascript(saveScript(chapter, targetPage, operation, true), raw -> {
            try {
                JSONObject result = new JSONObject(jsString(raw));
                String state = result.optString("state");
                if (state.equals("waiting") && attempt < 60) {
                    handler.postDelayed(() -> waitForSave(chapter, targetPage, operation, attempt + 1), 700);
                    return;
                }
                syncing = false; openOffline(chapter);
                if (state.equals("verified")) status.setText("Подтверждено сайтом: страница " + (targetPage + 1));
                else new AlertDialog.Builder(this).setTitle("Позиция пока не подтверждена")
                        .setMessage("Ожидалась страница " + (targetPage + 1) + ".\n"
                                + (state.equals("mismatch")
                                ? "После сохранения: страница " + (result.optInt("savePage", -1) + 1)
                                + ".\nПовторно получено: страница "
                                + (result.optInt("actualPage", -1) + 1) + ".\n"
                                + result.optString("actualPath") + "\n"
                                : state.equals("waiting")
                                ? "Сервер не ответил вовремя. Результат записи пока неизвестен.\n"
                                : "Ошибка " + result.optString("code", "UNKNOWN")
                                + " (HTTP " + result.optInt("httpStatus") + ").\n")
                                + "Локальная позиция сохранена. Пришлите снимок этого сообщения, если ошибка повторится.")
                        .setPositiveButton("Понятно", null).show();
            } catch (Exception error) { syncError(); }
        });
    }

    void pollScript(String script, int attempt, Consumer<String> done) {
        pollScript(script, attempt, 12, done);
    }

    /**
     * An empty result means "not ready yet" and is retried every 700 ms; any non-empty result ends
     * polling. Running out of attempts delivers an empty string.
     */
    void pollScript(String script, int attempt, int attempts, Consumer<String> done) {
        if (isFinishing() || isDestroyed()) return;
        if (attempt >= attempts) { done.accept(""); return; }
        online.evaluateJavascript(script, raw -> {
            String ready = jsString(raw);
            if (!ready.isEmpty()) done.accept(ready);
            else handler.postDelayed(() -> pollScript(script, attempt + 1, attempts, done), 700);
        });
    }

    /**
     * Decodes the JSON-encoded value from evaluateJavascript; null, numbers, objects and
     * unparsable input all become an empty string.
     */
    String jsString(String raw) {
        try {
            Object value = new JSONTokener(raw).nextValue();
            return value instanceof String ? (String) value : "";
        } catch (Exception error) { return ""; }
    }

    void syncError() {
        syncing = false; status.setText("Синхронизация не завершена");
        toast("Проверьте интернет и вход в аккаунт, затем повторите синхронизацию");
    }

    /**
     * A null message is shown as the generic error text, and every message goes through
     * localisation.
     */
    void toast(String message) {
        Toast.makeText(this, Localization.text(this, message == null ? "Ошибка" : message),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Handled in priority order: startup overlay, media fullscreen, the reader's return target,
     * site history, leaving the site view, a sub-page back handler, then the default.
     */
    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        if (startup != null && !startup.closed) { startup.close(); return; }
        if (readerSurface instanceof MediaCore && ((MediaCore) readerSurface).fullscreen) {
            ((MediaCore) readerSurface).fullscreen(false);
        } else if (activeChapter != null) {
            if (NAV_DOWNLOADS.equals(readerOriginTab)) {
                library.queue();
            } else if (NAV_LIBRARY.equals(readerOriginTab)) {
                library.reopenLibrary();
            } else if (!readerWorkUrl.isEmpty()) {
                String url = readerWorkUrl;
                String section = readerWorkSection;
                int top = readerWorkOffset;
                readerWorkUrl = "";
                if (library.readerCardPresentation != null
                        && library.readerCardPresentation.url.equals(url))
                    library.readerCardPresentation.reopen(library);
                else library.showWorkCardSection(url, section, top);
            } else {
                library.chapters(workOf(activeChapter));
            }
        } else if (online != null && online.getParent() != null && online.canGoBack()) online.goBack();
        else if (online != null && online.getParent() != null) {
            if (!EpisodeUi.returnFromSource(this)) library.home();
        }
        else if (nativeBack != null) nativeBack.run();
        else super.onBackPressed();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results are routed by request code; the three backup codes 720–722 go to one BackupUi,
        // created here when the activity was recreated before the result arrived.
        if (request == 7143)
            HubAccountDataUi.result(this, result, data);
        else if (request == 7421)
            HubProfileUi.result(this, result, data);
        else if (request == 701)
            StorageUi.result(this, result, data);
        else if (request == 702)
            StorageUi.imported(this, result, data);
        else if (request >= 720
                && request <= 722) {
            if (backupUi == null) backupUi = new BackupUi(this, () -> new SettingsUi(this).show());
            backupUi.result(request, result, data);
        }
    }

    /**
     * The new intent replaces the stored one, so later getIntent calls see it; its
     * return-navigation extras are consumed immediately.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        HubNotifications.open(this, intent);
        consumeReturnNavigation(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // appearanceResumed is set before applyAppearance so that call can register for appearance
        // events.
        appearanceResumed = true;
        HubChapterAlerts.initialize(this);
        HubChapterAlerts.request(this);
        applyAppearance();
        handler.postDelayed(() -> HubAppearanceSync.kick(this), 5_000);
        ReadingRetention.foreground(this);
        // A pending refresh runs before the reader is unpaused and before background syncs are
        // kicked.
        refreshForegroundUi();
        readerPaused = false;
        if (downloadsUi != null) downloadsUi.resume();
        readingStatistics.resume();
        if (readerSurface != null) readerSurface.resourcesActive(true);
        SkazkaAuthClient.resumePending(this);
        SkazkaCloudSync.foreground(this);
        SkazkaCloudJob.schedule(this);
        HubCatalogContributionJob.schedule(this);
        HubDailyParticipation.kick(this);
        HubReadingRewards.kick(this);
        SiteAccountJob.schedule(this, false);
        SiteAccountSync.kick(this, false);
        UpdateClient.auto(this);
    }

    /**
     * The reader is paused and its motion stopped before savePosition, so the saved position is
     * final. The delayed autoSync is replaced by an immediate sync kick, and cookies are flushed
     * when a site view exists.
     */
    @Override protected void onPause() {
        if (library != null) library.saveHome();
        stopAppearanceEvents();
        if (startup != null) startup.close();
        autoReading.pause();
        readingStatistics.pause();
        readerPaused = true;
        if (downloadsUi != null) {
            downloadsUi.pause();
        }
        SkazkaCloudSync.stop(this);
        continuation.cancel();
        if (readerSurface != null) readerSurface.resourcesActive(false);
        if (readerSurface != null) readerSurface.stopMotion();
        savePosition();
        SkazkaCloudSync.kick(this);
        handler.removeCallbacks(autoSync);
        SyncEngine.kick(this);
        SyncJob.schedule(this, true);
        if (online != null) CookieManager.getInstance().flush();
        super.onPause();
    }

    /**
     * When the setting is on, volume keys move a non-media reader instead of changing the volume.
     * They count as reading and save immediately; during a restore they fall through to the
     * system.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && readerSurface != null && !ContentEngine.usesMediaCore(readerSurface.kind()) && activeChapter != null
                && !restoring && AppSettings.prefs(this).getBoolean("volumeScroll", false)) {
            autoReadingRequest++; autoReading.pause(); readerTouched = true; observedPage = -1;
            readerSurface.moveViewport(ReaderInputPolicy.volume(
                    keyCode == KeyEvent.KEYCODE_VOLUME_DOWN,
                    HubReaderHost.INSTANCE.flag(this, activeChapter,
                            "readerVolumeInvert", false)));
            savePosition();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The matching key-up is consumed too, so the system does not act on the release.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                && readerSurface != null && !ContentEngine.usesMediaCore(readerSurface.kind()) && activeChapter != null
                && AppSettings.prefs(this).getBoolean("volumeScroll", false)) return true;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Handler callbacks are removed before the reader closes, so no delayed save or poll runs on a
     * dead activity. The metadata list is copied because disposeMetadata removes entries from it.
     */
    @Override protected void onDestroy() {
        HubDialogWindows.close(this);
        HubAccountDataUi.detach(this);
        stopAppearanceEvents();
        if (startup != null) startup.close();
        if (readerEndDialog != null) readerEndDialog.dismiss();
        if (coverGalleryDialog != null) coverGalleryDialog.dismiss();
        library.close();
        chapterUpdatesUi.close();
        if (downloadsUi != null) downloadsUi.close();
        handler.removeCallbacksAndMessages(null);
        for (WebView metadataView : new ArrayList<>(metadataViews)) disposeMetadata(metadataView);
        worker.shutdownNow();
        closeReader();
        if (online != null) { online.destroy(); }
        super.onDestroy();
    }

    /**
     * With a chapter open its work's list is shown. Otherwise a site work page is captured into
     * the catalog first, then the last library work or home is used.
     */
    void showChapterList() {
        if (activeChapter != null) { library.chapters(workOf(activeChapter)); return; }
        String url = online == null ? null : online.getUrl();
        if (online != null && online.getParent() != null && UrlPolicy.site(url) && !Uri.parse(url).getPath().equals("/")) {
            captureCatalog(url, () -> library.chapters(SyncPolicy.work(url)));
        } else if (!library.work.isEmpty()) library.chapters(library.work);
        else library.home();
    }

    /**
     * API sources fetch work details on the worker, and the result is applied only if no
     * navigation bumped openGeneration in the meantime; if it did, next is dropped. Script sources
     * run the catalog asset with the page origin prepended and store the data only if the view is
     * still on that URL. In that case next always runs.
     */
    void captureCatalog(String url, Runnable next) {
        if (!UrlPolicy.site(url)) { next.run(); return; }
        if (ApiSourceUrls.site(url)) {
            long generation = openGeneration;
            worker.execute(() -> {
                try {
                    JSONObject details = HubSourceGateway.details(this,
                            SourceCatalog.get(ApiSourceUrls.id(url)),
                            SyncPolicy.work(url));
                    handler.post(() -> {
                        if (generation == openGeneration) {
                            new LocalState(this).catalog(details);
                            next.run();
                        }
                    });
                } catch (Exception ignored) {
                    handler.post(() -> {
                        if (generation == openGeneration) next.run();
                    });
                }
            });
            return;
        }
        try (InputStream input = getAssets().open("catalog.js")) {
            String script = "(function(){const __SKAZKA_CATALOG_ORIGIN="
                    + JSONObject.quote(GroupleSources.origin(url)) + ";return "
                    + new String(Streams.read(input), StandardCharsets.UTF_8) + "})()";
            online.evaluateJavascript(script, raw -> {
                try {
                    JSONObject data = new JSONObject(jsString(raw));
                    if (!data.has("error") && url.equals(online.getUrl())) {
                        HubCatalogContributions.observed(this, data);
                        new LocalState(this).catalog(data);
                    }
                } catch (Exception ignored) {}
                next.run();
            });
        } catch (Exception ignored) { next.run(); }
    }

    // Снимает сессию аккаунта со страницы источника и привязывает её к локальному прогрессу.
    void capturePage(String url, int attempt) {
        // Returns when destroyed, when the URL is neither a site page nor an account page, or when
        // the view has moved to another URL. An empty script result is retried every 700 ms up to
        // 12 more times.
        if (ApiSourceUrls.site(url)) return;
        if (isDestroyed() || !UrlPolicy.site(url)
                && !GroupleSources.accountPage(url) || !url.equals(online.getUrl())) return;
        captureCatalog(url, () -> {});
        String script = "(function(){if(location.origin!==" + JSONObject.quote(GroupleSources.origin(url)) + "||typeof current_user_id==='undefined')return '';if(!current_user_id)return JSON.stringify({logout:true});if(!window.rm_h?.settings?.getSettingCookie)return '';let t=rm_h.settings.getSettingCookie('gwt');return typeof t==='string'&&t?JSON.stringify({account:String(current_user_id),token:t}):''})()";
        online.evaluateJavascript(script, raw -> {
            if (!url.equals(online.getUrl())) return;
            try {
                String json = jsString(raw);
                if (json.isEmpty()) {
                    if (attempt < 12) handler.postDelayed(() -> capturePage(url, attempt + 1), 700);
                    return;
                }
                JSONObject session = new JSONObject(json);
                SessionStore sessions = new SessionStore(this);
                // A signed-out page or disabled sync leaves stored sessions alone. Outside account
                // pages, a different signed-in user cannot replace the account already stored.
                if (session.optBoolean("logout")) return;
                if (!getSharedPreferences("reader-settings", MODE_PRIVATE).getBoolean("syncEnabled", true)) return;
                if (!GroupleSources.accountPage(url) && !sessions.account().isEmpty()
                        && !sessions.account().equals(session.getString("account"))) return;
                sessions.saveReadManga(session.getString("account"), session.getString("token"),
                        GroupleSources.accountBase());
                // An open chapter is bound to the account: a saved position not yet synced is
                // moved across, otherwise the chapter is just tracked.
                if (activeChapter != null && !restoring) {
                    LocalState local = new LocalState(this);
                    if (!local.sync(sessions.account(), activeChapter.optString("url")).has("account")
                            && getPreferences(MODE_PRIVATE).contains("position:" + activeChapter.optString("id")))
                        local.local(sessions.account(), activeChapter, offlinePage(activeChapter));
                    else local.track(sessions.account(), activeChapter);
                }
                SyncJob.schedule(this, true); SyncEngine.kick(this);
            } catch (Exception ignored) {}
        });
    }

    /**
     * Loads the chapter in a hidden WebView that cannot leave the site. It runs the extract script
     * every 700 ms, up to 36 times (about 25 s), until it sees a valid external id for this
     * chapter's URL.
     */
    void refreshChapterMetadata(JSONObject chapter) {
        if (!SourceConnections.urlEnabled(this, chapter.optString("url"))) return;
        WebView probe = new WebView(this);
        metadataViews.add(probe);
        configure(probe, true);
        final String chapterUrl = chapter.optString("url");
        probe.setWebViewClient(new WebViewClient() {
            @Override public boolean onRenderProcessGone(WebView failed,
                    RenderProcessGoneDetail detail) {
                SkazkaReporter.webViewRenderer(MainActivity.this, detail.didCrash());
                disposeMetadata(failed); return true; }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return r.isForMainFrame() && !UrlPolicy.site(r.getUrl().toString());
            }
        });
        probe.loadUrl(chapterUrl);
        Runnable poll = new Runnable() {
            int attempts;
            @Override public void run() {
                if (!metadataViews.contains(probe)) return;
                if (isDestroyed()) { disposeMetadata(probe); return; }
                if (attempts++ > 35) { disposeMetadata(probe); return; }
                try (InputStream input = getAssets().open("extract.js")) {
                    String script = new String(Streams.read(input), StandardCharsets.UTF_8);
                    probe.evaluateJavascript(script, raw -> {
                        try {
                            JSONObject extracted = new JSONObject(jsString(raw));
                            JSONObject metadata = extracted.optJSONObject("syncMeta");
                            // Metadata is accepted only with an external id of at least 1 and only
                            // when the extracted URL is the same chapter. It is stored on the
                            // chapter, in the image store and in the catalog.
                            if (metadata != null && metadata.optLong("externalId") >= 1
                                    && UrlPolicy.chapterUrl(extracted.getString("url")).equals(
                                            UrlPolicy.chapterUrl(chapterUrl))) {
                                chapter.put("syncMeta", metadata);
                                store.metadata(extracted);
                                new LocalState(MainActivity.this).catalog(extracted);
                                LocalState local = new LocalState(MainActivity.this);
                                String account = new SessionStore(MainActivity.this).account();
                                // The stored sync job keeps its own copy of the chapter, which is
                                // updated under LocalState.LOCK when its id matches.
                                if (!account.isEmpty()) synchronized (LocalState.LOCK) {
                                    String key = local.syncKey(account, chapterUrl);
                                    JSONObject job = local.get(key);
                                    JSONObject stored = job.optJSONObject("chapter");
                                    if (stored != null && stored.optString("id").equals(chapter.optString("id"))) {
                                        stored.put("syncMeta", metadata); job.put("chapter", stored);
                                        local.put(key, job);
                                    }
                                }
                                disposeMetadata(probe);
                                SyncEngine.kick(MainActivity.this);
                            } else handler.postDelayed(this, 700);
                        } catch (Exception ignored) { handler.postDelayed(this, 700); }
                    });
                } catch (Exception ignored) { disposeMetadata(probe); }
            }
        };
        handler.postDelayed(poll, 700);
    }

    /**
     * Jumps only when the reader is settled and the destination belongs to this chapter and kind.
     * The current spot is remembered so returnReaderPosition can go back.
     */
    void jumpReaderPosition(ReaderState destination) {
        if (activeChapter == null || readerSurface == null || restoring
                || readerSurface.isRestoring() || !readerSurface.isReady()
                || !destination.belongsTo(activeChapter.optString("id"),
                readerSurface.kind())) return;
        readerNavigation.remember(readerSurface.snapshot());
        restoreReaderPosition(destination);
    }

    /**
     * A jump counts as reading and is saved 100 ms later, but only if the same surface is still
     * shown.
     */
    void restoreReaderPosition(ReaderState destination) {
        if (activeChapter == null || readerSurface == null
                || !destination.belongsTo(activeChapter.optString("id"),
                readerSurface.kind())) return;
        ReaderSurface currentSurface = readerSurface;
        currentSurface.stopMotion();
        readerTouched = true;
        observedPage = -1;
        currentSurface.restore(destination, false);
        handler.postDelayed(() -> {
            if (readerSurface == currentSurface) savePosition();
        }, 100);
    }

    void returnReaderPosition() {
        if (activeChapter == null || readerSurface == null) return;
        ReaderState previous = readerNavigation.take(activeChapter.optString("id"),
                readerSurface.kind());
        if (previous != null) restoreReaderPosition(previous);
    }

    /**
     * Text and mixed chapters offer start, next chapter and chapter list. Image chapters offer a
     * page number, next chapter and chapter list, and each action checks that the chapter is still
     * open.
     */
    void readerControls() {
        if (activeChapter == null || readerSurface == null) { toast("Откройте скачанную главу"); return; }
        JSONObject chapter = activeChapter;
        String returnWork = workOf(chapter);
        if (readerSurface.kind() == ContentKind.TEXT || readerSurface.kind() == ContentKind.MIXED) {
            new AlertDialog.Builder(this)
                    .setTitle(readerSurface.kind() == ContentKind.MIXED ? "Навигация по главе" : "Навигация по тексту")
                    .setPositiveButton("В начало", (d, w) -> {
                        if (activeChapter != chapter) return;
                        readerNavigation.remember(readerSurface.snapshot());
                        readerSurface.restore(loadReaderState(chapter), true);
                        readerTouched = true; handler.postDelayed(this::savePosition, 100);
                    })
                    .setNeutralButton("Следующая глава", (d, w) -> {
                        if (activeChapter == chapter) continuation.request(readerSurface, false);
                    })
                    .setNegativeButton("Все главы", (d, w) -> {
                        if (returnWork.isEmpty()) library.home();
                        else library.chapters(returnWork);
                    }).show();
            return;
        }
        JSONArray pages = chapter.optJSONArray("pages");
        if (pages == null) { toast("Страницы недоступны"); return; }
        EditText pageInput = new EditText(this); pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pageInput.setHint("Страница 1–" + pages.length());
        new AlertDialog.Builder(this).setTitle("Переход по главе").setView(pageInput)
                .setPositiveButton("Перейти", (d, w) -> {
                    try {
                        // The typed page is one-based: "5" jumps to index 4. Empty, non-numeric or
                        // out-of-range input ends in the toast.
                        int requested = Integer.parseInt(pageInput.getText().toString()) - 1;
                        if (pages == null || requested < 0 || requested >= pages.length()) throw new IllegalArgumentException();
                        if (activeChapter != chapter) return;
                        jumpReaderPosition(new ReaderState(ContentProgress.image(
                                chapter.optString("id"), requested, pages.length(),
                                false), null));
                        readerTouched = true; observedPage = -1; savePosition();
                    } catch (Exception error) { toast("Введите номер существующей страницы"); }
                })
                .setNeutralButton("Следующая глава", (d, w) -> {
                    if (offline != null) continuation.request(readerSurface, false);
                })
                .setNegativeButton("Все главы", (d, w) -> library.chapters(returnWork)).show();
    }

    /**
     * Idempotent: only a view still in the list is stopped and destroyed, so repeated calls from
     * the poll and the crash handler are harmless.
     */
    void disposeMetadata(WebView metadataView) {
        if (!metadataViews.remove(metadataView)) return;
        metadataView.stopLoading();
        metadataView.destroy();
    }

    /**
     * Any touch-down anywhere in the window stops auto-scroll before the event is delivered.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            autoReadingRequest++; autoReading.pause();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override public void onUserInteraction() {
        super.onUserInteraction();
        lastReadingInteraction = SystemClock.elapsedRealtime();
    }

    /**
     * Statistics are sampled with the focus loss flagged, and auto-scroll pauses when focus is
     * lost.
     */
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (readingStatistics != null) readingStatistics.sample(!focused);
        if (!focused && autoReading != null) autoReading.pause();
    }

    /**
     * The position is saved first. The return tab is stored only for downloads or library. Media
     * chapters are stored by URL and title for EpisodeUi; other chapters by id for lookup in
     * contentStore.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        savePositionForNavigation();
        state.putString("navigation", selectedNavigation);
        library.saveHome();
        library.savePresentation(state);
        if (activeChapter != null && (NAV_DOWNLOADS.equals(readerOriginTab)
                || NAV_LIBRARY.equals(readerOriginTab)))
            state.putString("readerOriginTab", readerOriginTab);
        if (activeChapter != null && NAV_DOWNLOADS.equals(readerOriginTab)
                && downloadsUi != null)
            downloadsUi.saveReaderReturn(state, workOf(activeChapter));
        if (activeChapter != null) {
            if (!readerWorkUrl.isEmpty()) {
                state.putString("readerWorkUrl", readerWorkUrl);
                state.putString("readerWorkSection", readerWorkSection);
                state.putInt("readerWorkOffset", readerWorkOffset);
            }
            if (readerSurface instanceof MediaCore) {
                try {
                    state.putString("mediaChapter",
                            new JSONObject().put("url", activeChapter.optString("url"))
                                    .put("title", activeChapter.optString("title")).toString());
                } catch (Exception ignored) {}
            } else state.putString("readerChapter", activeChapter.optString("id"));
        }
        super.onSaveInstanceState(state);
    }

    /** После синхронизации применяет серверную позицию, если читатель ещё не трогал главу. */
    void syncOpenedChapter(JSONObject chapter, long generation, String account, LocalState local) {
        SyncEngine.EXEC.execute(() -> {
            SyncEngine.run(this);
            handler.post(() -> {
                if (generation != openGeneration || activeChapter != chapter
                        || readerTouched || remoteRestoring || isDestroyed()) return;
                JSONObject current = local.sync(account, chapter.optString("url"));
                String server = current.optString("remote");
                if (!current.optBoolean("dirty") && !server.isEmpty()
                        && UrlPolicy.chapterUrl(server).equals(UrlPolicy.chapterUrl(chapter.optString("url")))
                        && remotePage(server) != offlinePage(chapter)) applyRemotePage(chapter, remotePage(server));
            });
        });
    }
}
