/*
 * Builds and keeps current the downloads screen: a list of queue tasks, saved chapters and
 * per-work groups, with an optional side pane on wide layouts and a child instance per opened
 * work. show() assembles the views and registers a store listener. Data changes bump dataRevision
 * and schedule a debounced refresh(), and a one-second ticker refreshes while the page is attached
 * and in the foreground. refresh() loads queue rows and saved content on the single IO thread and
 * folds them into Group objects and counters. It then posts back to the main thread, where
 * project() flattens the groups into Entry rows for the adapter. User actions go through
 * DownloadQueue or the content store, then clear signature so the next refresh rebuilds the list.
 */
package me.zaza.reader;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/** Downloads screen: the current queue, saved chapters and per-work groups. */
final class DownloadsUi {
    /**
     * The first five values are adapter view types and must stay 0..4 to match getViewTypeCount()
     * of 5. The action flags are distinct powers of two so groupActions() can OR them into one
     * mask; for example RESUME|RETRY|CANCEL is 2|4|8 = 14.
     */
    static final int TASK = 0, WORK = 1, SAVED = 2, SECTION = 3, EMPTY = 4,
            PAUSE = 1, RESUME = 2, RETRY = 4, CANCEL = 8, DELETE = 16;
    /**
     * Shared by every instance, so refresh loads from all DownloadsUi objects run one at a time in
     * submission order.
     */
    static final ExecutorService IO =
            Executors.newSingleThreadExecutor();
    /**
     * Separate single thread for maintenance and deletions, so a long cleanup never delays a list
     * load on IO and deletions run in order.
     */
    static final ExecutorService CLEAN =
            Executors.newSingleThreadExecutor();
    final MainActivity activity; final LibraryUi ui; final LocalState db;
    /**
     * Works whose chapter lists are expanded; it is carried across a trip to the reader by
     * saveReaderReturn().
     */
    final Set<String> expanded = new HashSet<>();
    /**
     * Per-work count of chapters renderChapters() shows before its "more" button; works without an
     * entry get 30.
     */
    final Map<String, Integer> limits = new HashMap<>();
    final List<Group> groups = new ArrayList<>();
    /**
     * Content summaries from the last load, reused while the content store's summary revision
     * stays the same.
     */
    List<JSONObject> localContent = Collections.emptyList();
    /**
     * Saved records keyed by content key, built by savedRecord(); it is replaced as a whole
     * unmodifiable map, never edited in place.
     */
    Map<String, JSONObject> localSavedRecords =
            Collections.emptyMap();
    /**
     * localRevision starts at Long.MIN_VALUE so the first load always differs from the store
     * revision and reads summaries. refreshGeneration is bumped by pause() to drop loads already
     * in flight, and nextRowId feeds stable adapter ids.
     */
    long localRevision = Long.MIN_VALUE, refreshGeneration, nextRowId;
    /**
     * filter holds one of the filter keys matched in matchesFor(). signature is the stamp of the
     * list last rendered, and the empty string forces a rebuild. statistics holds the text shown
     * by the metrics sheet.
     */
    String filter = "Все", signature = "",
            selectedWork = "", statistics = "";
    /**
     * View references rebuilt by every show(); they are only valid for the page that show()
     * created.
     */
    LinearLayout page, queueNotice, detailPane; TextView queueCounts, summary,
            empty, detailTitle, detailSource, detailCount; Button queueToggle;
    /**
     * resumeMode and kickMode choose what the queue button does. dragging suppresses list rebuilds
     * while the user scrolls. observing and refreshPosted are guarded by refreshLock. The saved
     * and parent positions are scroll anchors for going back and for the reader return.
     */
    BaseAdapter adapter; ListView list; boolean resumeMode, kickMode, pendingQueue, loading,
            dragging, observing, refreshPosted; int lastErrorCount, savedFirst, savedTop, parentFirst, parentTop;
    /**
     * detailBack returns from a child work view to its parent screen, and sourceBack returns to
     * the source accounts screen when the list is scoped to one source.
     */
    TextView sectionTitle; Runnable ticker, detailBack, sourceBack; final List<Entry> entries = new ArrayList<>();
    /**
     * Maps each entry key to a long id that survives rebuilds, which lets the adapter report
     * stable ids.
     */
    final Map<String, Long> rowIds = new HashMap<>();
    /**
     * Insertion order keeps the filter buttons in the order they were added, so updateFilters()
     * walks them in screen order.
     */
    final Map<String, Button> primaryFilters = new LinkedHashMap<>();
    /**
     * detailWork is empty on the root screen and holds a work key in a child instance.
     * parentFilter is the filter restored on going back, and sourceFilter scopes rows to one
     * source id.
     */
    String detailWork = "", parentFilter = "Все",
            sourceFilter = "";
    /**
     * Bumped from the store listener's thread and read on the main thread, hence the atomic.
     */
    final AtomicLong dataRevision = new AtomicLong();
    /**
     * Revision of the data behind the current list; -1 never matches a real revision, so the first
     * refresh always loads.
     */
    long renderedRevision = -1L;
    /**
     * Last value of runtimeOwners(); a change means which rows count as owned may have changed.
     */
    String renderedOwners = "";
    final Object refreshLock = new Object();
    /**
     * Runs the debounced refresh. The posted flag is cleared under the lock before checking
     * observing, so a change arriving during the refresh can post a new one. refresh() itself runs
     * outside the lock.
     */
    final Runnable changedRefresh = () -> {
        synchronized (refreshLock) {
            refreshPosted = false;
            if (!observing) return;
        }
        refresh();
    };
    /**
     * Registered with db in show() and unregistered in close().
     */
    final LocalState.Listener changeListener;

    /**
     * The filter starts from the persisted setting; restoreReaderReturn() or openGroup() may
     * overwrite it before show().
     */
    DownloadsUi(MainActivity activity) { this.activity = activity; ui = activity.library;
        db = new LocalState(activity);
        filter = HubViewSettings.downloadFilter(activity);
        // May be called off the main thread, so view work is posted to the handler and the refresh
        // flag is guarded by refreshLock.
        changeListener = key -> {
            // A change to this owner's synced view filters is reapplied only on the root screen,
            // because a child work view always uses its own filter.
            if (key.equals("cloud:view-filters:" + HubViewSettings.owner(activity))) {
                activity.handler.post(() -> {
                    if (detailWork.isEmpty()) selectFilter(HubViewSettings.downloadFilter(
                            activity));
                });
                return;
            }
            // Only queue, auto-queue, work, content and restored keys affect the list; other keys
            // are ignored.
            if (key.startsWith("queue:") || key.startsWith("autoqueue:")
                    || key.startsWith("work:")
                    || key.startsWith("content:")
                    || key.startsWith("restored:")) {
                // Bumped before the refresh is posted, so refresh() sees a revision different from
                // renderedRevision and does not skip the load.
                dataRevision.incrementAndGet();
                // Debounce: several changes within 150 ms post a single refresh, because
                // refreshPosted stays true until changedRefresh runs.
                synchronized (refreshLock) {
                    if (observing && !refreshPosted) {
                        refreshPosted = true;
                        activity.handler.postDelayed(changedRefresh, 150L);
                    }
                }
            }
        }; }

    /**
     * True only while the reader is not paused, the activity is alive and this instance's page is
     * attached; refresh() and the ticker do nothing otherwise.
     */
    boolean foreground() { return !activity.readerPaused && !activity.isFinishing()
            && !activity.isDestroyed() && page != null && page.isAttachedToWindow(); }

    /**
     * Stops observing and drops any queued refresh. Bumping refreshGeneration makes the
     * main-thread half of an in-flight load return early. Clearing loading lets a later refresh()
     * start a new load at once.
     */
    void pause() { synchronized (refreshLock) {
            observing = false; refreshPosted = false; activity.handler.removeCallbacks(changedRefresh); }
        refreshGeneration++; loading = false;
        if (ticker != null) activity.handler.removeCallbacks(ticker); }
    /**
     * pause() is called first so a stale posted refresh or ticker cannot run twice. Resetting
     * signature and localRevision forces both a content summary reload and a full list rebuild.
     */
    void resume() { if (!foreground()) return; pause();
        synchronized (refreshLock) { observing = true; }
        signature = ""; localRevision = Long.MIN_VALUE;
        dataRevision.incrementAndGet(); refresh();
        // The ticker reposts itself every second while its page is shown and in the foreground.
        if (ticker != null) activity.handler.postDelayed(ticker, 1000); }
    /**
     * Called when the page detaches; after this the instance no longer reacts to store changes.
     */
    void close() { pause(); db.unregister(changeListener); }
    /**
     * Builds the action mask from every row of the group. DELETE is set from the start when any
     * saved file exists, and confirmed-unavailable rows add nothing. For example, one "paused" row
     * and one "error" row give RESUME|CANCEL|RETRY = 14, plus DELETE = 16 if the group has files.
     */
    static int groupActions(Group group) { int mask = group.files > 0 ? DELETE : 0;
        for (JSONObject row : group.all()) {
            // These rows only offer "check again" from their own card, so they must not enable
            // group pause, resume or retry.
            if (DownloadFailurePolicy.confirmedUnavailable(row)) continue;
            switch (row.optString("state")) {
                case "running": case "verifying": case "waiting":
                case "network": case "retry": mask |= PAUSE | CANCEL; break;
                case "paused": mask |= RESUME | CANCEL; break;
                case "error": mask |= RETRY | CANCEL; break;
                case "done": mask |= DELETE; break;
                default: mask |= CANCEL;
            }
        }
        return mask; }
    /**
     * Saves the navigation state into the bundle so restoreReaderReturn() can rebuild the same
     * screen after the reader closes. The owner is stored so that state from another account is
     * not applied.
     */
    void saveReaderReturn(Bundle saved, String work) {
        saved.putString("downloadsReturn.owner", HubViewSettings.owner(activity));
        saved.putString("downloadsReturn.sourceFilter", sourceFilter);
        saved.putString("downloadsReturn.parentFilter", parentFilter);
        saved.putInt("downloadsReturn.parentFirst", parentFirst);
        saved.putInt("downloadsReturn.parentTop", parentTop);
        saved.putString("downloadsReturn.detail", detailWork);
        saved.putString("downloadsReturn.filter", filter);
        saved.putString("downloadsReturn.selected", selectedWork);
        saved.putInt("downloadsReturn.first", savedFirst);
        saved.putInt("downloadsReturn.top", savedTop);
        ArrayList<String> rememberedExpanded =
                new ArrayList<>();
        // Character budget for expanded work keys; with at most 128 keys, this bounds how much the
        // bundle grows.
        int expandedBytes = 16384;
        // The work being opened is saved first so it survives the budget. For example, a
        // 20-character key leaves 16364 characters for the others.
        if (expanded.contains(work) && work.length() <= expandedBytes) {
            rememberedExpanded.add(work);
            expandedBytes -= work.length();
        }
        // Later keys are skipped, not truncated, once the list holds 128 or the remaining budget
        // is smaller than the key.
        for (String key : expanded)
            if (!key.equals(work) && rememberedExpanded.size() < 128
                    && key.length() <= expandedBytes) {
                rememberedExpanded.add(key); expandedBytes -= key.length();
            }
        saved.putStringArrayList("downloadsReturn.expanded", rememberedExpanded);
        // Limits are saved only for the remembered keys, so a restored limit never refers to a
        // dropped work.
        Bundle saveLimits = new Bundle();
        for (String key : rememberedExpanded)
            if (limits.containsKey(key))
                saveLimits.putInt(key, limits.get(key));
        saved.putBundle("downloadsReturn.limits", saveLimits);
    }
    /**
     * Counterpart of saveReaderReturn(); it must run before show() so the restored filter,
     * positions and detail work take effect.
     */
    void restoreReaderReturn(Bundle saved) {
        // State saved under another owner is discarded; only the filter is reset to the current
        // owner's saved setting.
        if (saved.containsKey("downloadsReturn.owner")
                && !HubViewSettings.owner(activity).equals(saved.getString(
                        "downloadsReturn.owner"))) {
            filter = HubViewSettings.downloadFilter(activity);
            return;
        }
        // A source id no longer in SourceCatalog is dropped, because show() looks up its name and
        // would fail on null.
        sourceFilter = saved.getString("downloadsReturn.sourceFilter", "");
        if (!sourceFilter.isEmpty()) {
            if (SourceCatalog.get(sourceFilter) == null) sourceFilter =
                    "";
            else sourceBack = () -> new SourceAccountsUi(activity,
                    () -> activity.library.home()).source(sourceFilter);
        }
        parentFilter = saved.getString("downloadsReturn.parentFilter",
                "Все");
        // Scroll positions are clamped at 0, since a missing key reads as 0 and a negative
        // position is not a list index.
        parentFirst = Math.max(0, saved.getInt("downloadsReturn.parentFirst"));
        parentTop = saved.getInt("downloadsReturn.parentTop");
        detailWork = saved.getString("downloadsReturn.detail", "");
        filter = saved.getString("downloadsReturn.filter", "Все");
        selectedWork = saved.getString("downloadsReturn.selected", "");
        savedFirst = Math.max(0, saved.getInt("downloadsReturn.first"));
        savedTop = saved.getInt("downloadsReturn.top");
        ArrayList<String> savedExpanded =
                saved.getStringArrayList("downloadsReturn.expanded");
        // Restored keys are added to the existing set, not replacing it.
        if (savedExpanded != null) expanded.addAll(savedExpanded);
        Bundle saveLimits = saved.getBundle("downloadsReturn.limits");
        if (saveLimits != null) for (String key : saveLimits.keySet())
            limits.put(key, saveLimits.getInt(key));
    }

    /**
     * Rebuilds the whole page from scratch. The same method serves the root screen, where
     * detailWork is empty, and a child work screen. Many header views are shown or hidden by that
     * flag.
     */
    void show() {
        activity.downloadsUi = this;
        // Decides titles, visible sections, the back action and which footers are added below.
        boolean downloadsRoot = detailWork.isEmpty();
        LinearLayout controls = ui.screen(downloadsRoot ? "Загрузки" : "Задания произведения", sourceFilter.isEmpty() ? "" : SourceCatalog.get(sourceFilter).name());
        // On the root, back goes to the source screen if one was restored, and otherwise
        // sourceBack is null. In a child without detailBack, back restores the parent filter and
        // scroll anchor in this instance and rebuilds.
        activity.selectTab("downloads"); ui.setBack(downloadsRoot ? sourceBack : () -> { if (detailBack != null) detailBack.run(); else { detailWork = ""; filter = parentFilter; savedFirst = parentFirst;
                    savedTop = parentTop; show(); } });
        // The side pane is recreated only on wide layouts. Clearing signature makes the next
        // refresh rebuild entries for the new views.
        detailPane = null; signature = "";
        if (downloadsRoot) controls.addView(HubLibraryStatusUi.cachedPane(ui), new LinearLayout.LayoutParams(-1,-2));
        LinearLayout included = HubWorkCardUi.section(ui, controls, "", "hub:downloads-summary");
        summary = ui.text("Подготовка списка…", 23, -1182990);
        summary.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
        HubTheme.lineBox(summary, 1.22F);
        included.addView(summary);
        included.setVisibility(downloadsRoot ? View.VISIBLE : View.GONE);
        TextView device = ui.text(Localization.text(activity,
                "Готовы к чтению на этом устройстве"), 12, -6114628);
        HubTheme.lineBox(device, 1.38F);
        LinearLayout.LayoutParams deviceParams = new LinearLayout.LayoutParams(
                -1, -2); deviceParams.topMargin = ui.dp(8);
        deviceParams.bottomMargin = ui.dp(8); included.addView(device,
                deviceParams);
        HubActionRow contentTransfers =
                new HubActionRow(activity, 8);
        included.addView(contentTransfers);
        textAction(contentTransfers, "Хранилище", () ->
                new SettingsUi(activity, this::show).storage());
        textAction(contentTransfers, "Квота", () ->
                new HubCommunityUi(activity).quota(this::show));
        included = HubWorkCardUi.section(ui, controls, "",
                "hub:downloads-work-summary");
        included.setVisibility(downloadsRoot ? View.GONE : View.VISIBLE);
        detailTitle = ui.text("", 18, -1182990);
        detailTitle.setTypeface(Typeface.create(Typeface.DEFAULT, 750,
                false)); included.addView(detailTitle);
        detailSource = ui.text("", 12, -6114628);
        included.addView(detailSource);
        detailCount = ui.text("", 12, -6114628);
        included.addView(detailCount); HubWorkCardUi.gaps(included, 8);
        detailTitle.setIncludeFontPadding(false); HubTheme.linearTextSize(detailTitle, 18); HubTheme.lineBox(detailTitle, 1.24F);
        for (TextView text : new TextView[] { detailSource, detailCount }) {
            text.setIncludeFontPadding(false); HubTheme.linearTextSize(text, 12); HubTheme.lineBox(text, 1.38F);
        }
        queueNotice = new LinearLayout(activity); queueNotice.setTag("hub:downloads-notice");
        queueNotice.setGravity(Gravity.TOP);
        queueNotice.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        queueNotice.setBackground(ui.surface(-14401990, 12)); queueNotice.setVisibility(View.GONE);
        LinearLayout.LayoutParams noticeParams =
                new LinearLayout.LayoutParams(-1, -2);
        noticeParams.bottomMargin = ui.dp(12); controls.addView(queueNotice, noticeParams);
        ImageView noticeIcon = new ImageView(activity);
        noticeIcon.setImageDrawable(new HubTheme.Icon(activity, "paused",
                -1182990)); noticeIcon.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams iconParams =
                new LinearLayout.LayoutParams(ui.dp(18), ui.dp(18));
        iconParams.setMarginEnd(ui.dp(8)); queueNotice.addView(noticeIcon,
                iconParams);
        LinearLayout noticeText = new LinearLayout(activity);
        noticeText.setOrientation(LinearLayout.VERTICAL);
        queueNotice.addView(noticeText, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView noticeTitle = ui.text(Localization.text(activity,
                "Очередь на паузе"), 14, -1182990);
        noticeTitle.setTypeface(Typeface.create(Typeface.DEFAULT, 650, false));
        noticeTitle.setIncludeFontPadding(false);
        noticeTitle.setLineHeight(Math.round(noticeTitle.getTextSize() * 1.38F));
        noticeTitle.setMinimumHeight(Math.round(
                noticeTitle.getTextSize() * 1.38F));
        LinearLayout.LayoutParams noticeTitleParams =
                new LinearLayout.LayoutParams(-1, -2);
        noticeTitleParams.bottomMargin = ui.dp(2);
        noticeText.addView(noticeTitle, noticeTitleParams);
        TextView noticeBody = ui.text(Localization.text(activity,
                "Задания сохранены. Продолжите очередь, чтобы возобновить работу."),
                14, -1182990);
        noticeBody.setIncludeFontPadding(false);
        noticeBody.setLineHeight(Math.round(noticeBody.getTextSize() * 1.38F));
        noticeText.addView(noticeBody);
        queueNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        HubActionRow controlsRow = new HubActionRow(activity,
                8); controlsRow.setTag("hub:downloads-filters");
        controls.addView(controlsRow); primaryFilters.clear();
        // Keys are what matchesFor() and the persisted setting use; labels are only display text,
        // matched to keys by index.
        String[] primaryKeys = { "Все", "В работе",
            "Требуют внимания", "Готово" };
        String[] primaryLabels = { "Все", "В работе", "Нужны действия",
            "Скачанные" };
        // target is copied per iteration so each button's lambda captures its own key.
        for (int filterIndex = 0; filterIndex < primaryKeys.length; filterIndex++) {
            String target = primaryKeys[filterIndex];
            Button filterButton = compact(controlsRow,
                    primaryLabels[filterIndex], () -> selectFilter(target));
            primaryFilters.put(target, filterButton);
        }
        // Short press opens the global sheet; the long press set below opens the advanced menu.
        Button more = textAction(controlsRow, "", this::globalMenu);
        Button moreActions = more;
        moreActions.setTag("hub:downloads-menu");
        moreActions.setContentDescription(Localization.text(activity,
                "Действия загрузок"));
        moreActions.setCompoundDrawablesWithIntrinsicBounds(
                new HubTheme.Icon(activity, "more", -1182990), null, null, null);
        // Horizontal padding that centres the 21 dp icon in the 48 dp button; half the difference
        // is about 13.5 dp per side.
        int moreInset = (ui.dp(48) - ui.dp(21)) / 2;
        moreActions.setPadding(moreInset, 0, moreInset, 0);
        moreActions.setLayoutParams(new ViewGroup.LayoutParams(ui.dp(48),
                ui.dp(48))); moreActions.setTooltipText(Localization.text(
                        activity, "Дополнительные действия: нажмите и удерживайте"));
        moreActions.setOnLongClickListener(ignored -> { advancedMenu(); return true; });
        // Announces the long press as a named action so accessibility services can reach the
        // advanced menu without a physical long press.
        moreActions.setAccessibilityDelegate(
                new View.AccessibilityDelegate() {
                    @Override public void onInitializeAccessibilityNodeInfo(
                            View host, AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(host, info);
                        info.addAction(new AccessibilityNodeInfo
                                .AccessibilityAction(AccessibilityNodeInfo
                                        .ACTION_LONG_CLICK, Localization.text(
                                                activity,
                                                "Дополнительные действия")));
                    }
                });
        controlsRow.setVisibility(downloadsRoot ? View.VISIBLE : View.GONE);
        HubActionRow header = new HubActionRow(activity,
                8);
        header.alignLastToEnd = true; header.setTag(
                "hub:downloads-queue-heading");
        LinearLayout.LayoutParams headerParams =
                new LinearLayout.LayoutParams(-1, -2);
        headerParams.topMargin = ui.dp(12); headerParams.bottomMargin =
                ui.dp(12); controls.addView(header, headerParams);
        header.setVisibility(downloadsRoot ? View.VISIBLE : View.GONE);
        sectionTitle = ui.text("", 19, -1182990);
        sectionTitle.setTypeface(Typeface.create(Typeface.DEFAULT, 750,
                false));
        sectionTitle.setIncludeFontPadding(false);
        sectionTitle.setAccessibilityHeading(true);
        sectionTitle.setMinimumHeight(ui.dp(48));
        sectionTitle.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(sectionTitle);
        // kickMode means jobs are in flight but none is running and nothing blocks them, so the
        // button wakes the queue instead of toggling pause. The empty work applies the pause or
        // resume to the whole queue.
        queueToggle = textAction(header, "Пауза очереди", () -> {
            if (kickMode) DownloadQueue.wake(activity, true, true,
                    "continue");
            else control("", resumeMode ? "resume" : "pause");
        });
        // Disabled until the first refresh finds at least one current job.
        queueToggle.setEnabled(false); updateFilters();

        queueCounts = ui.text("", 12, -6114628);
        queueCounts.setTag("hub:downloads-queue-counts");
        queueCounts.setIncludeFontPadding(false);
        HubTheme.lineBox(queueCounts, 1.38F);
        LinearLayout.LayoutParams countsParams =
                new LinearLayout.LayoutParams(-1, -2);
        countsParams.bottomMargin = ui.dp(12);
        controls.addView(queueCounts, countsParams); queueCounts.setVisibility(
                downloadsRoot ? View.VISIBLE : View.GONE);
        // ui.screen() places controls inside a ScrollView; they are taken out so they can become
        // the ListView's header and scroll with the rows.
        ScrollView scroll = (ScrollView) controls.getParent();
        scroll.removeView(controls); activity.content.removeAllViews();
        page = new LinearLayout(activity); page.setOrientation(LinearLayout.VERTICAL);
        activity.content.addView(page);
        LinearLayout split = new LinearLayout(activity);
        // Wide layouts put a fixed 430 dp list column beside a detail pane; narrow layouts stack
        // them and give the list all the height.
        split.setOrientation(ui.expanded() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        page.addView(split, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout listColumn = new LinearLayout(activity);
        listColumn.setOrientation(LinearLayout.VERTICAL);
        split.addView(listColumn, ui.expanded()
                ? new LinearLayout.LayoutParams(ui.dp(430), -1)
                : new LinearLayout.LayoutParams(-1, 0, 1));
        list = new ListView(activity); list.setDividerHeight(0);
        list.setDivider(new ColorDrawable(-15722724));
        list.setPadding(ui.dp(ui.expanded() ? 24 : 16), 0,
                ui.dp(ui.expanded() ? 24 : 16), 0);
        // The indicator text reports the first visible entry as "n of total", with the index
        // clamped into range after subtracting header views. Its drag callback sets dragging so
        // refreshes pause while the thumb is held.
        HubListScrollPane queueIndicatorPane = new HubListScrollPane(ui, list,
                "hub:downloads-scroll", () -> entries.isEmpty() ? "" : (Math.max(0,
                Math.min(entries.size() - 1, list.getFirstVisiblePosition()
                        - list.getHeaderViewsCount())) + 1) + Localization.text(
                activity, " из ") + entries.size(), held -> dragging = held);
        listColumn.addView(queueIndicatorPane, new LinearLayout.LayoutParams(
                -1, 0, 1));
        controls.setPadding(0, ui.dp(8),
                0, ui.dp(8)); controls.setLayoutParams(new AbsListView
                        .LayoutParams(-1, -2));
        // Header and footers are added before setAdapter(), and with isSelectable false they take
        // no clicks.
        list.addHeaderView(controls, null, false); empty = ui.text("Очередь пуста", 15, -6114628);
        empty.setPadding(0, ui.dp(20), 0, ui.dp(20)); list.addFooterView(empty, null, false);
        // Root-only footer; a child work screen gets the group action footer instead.
        if (downloadsRoot) {
            HubActionRow cleanupRow = new HubActionRow(activity, 8);
            textAction(cleanupRow,
                    "Очистить прочитанные главы", () ->
                    ReadChaptersCleanupUi.open(activity));
            list.addFooterView(cleanupRow, null, false);
        }
        // Both buttons look the work up in groups at click time, so they do nothing until a
        // refresh has filled groups.
        if (!downloadsRoot) {
            LinearLayout footer = new LinearLayout(activity);
            footer.setOrientation(LinearLayout.VERTICAL);
            HubActionRow actions = new HubActionRow(activity);
            footer.addView(actions); compact(actions, "Действия группы",
                            () -> { for (Group group : groups)
                                if (group.work.equals(detailWork)) { workMenu(group);
                                    break; } });
            compact(actions, "Произведение", () -> { for (Group group :
                            groups) if (group.work.equals(detailWork)) {
                                openWork(group); break; } });
            list.addFooterView(footer, null, false); }
        // Adapter over entries. Every entry has an id because project() assigns one for each key
        // it emits.
        adapter = new BaseAdapter() { @Override public int getCount() { return entries.size(); }
            @Override public Object getItem(int i) { return entries.get(i); }
            // Unboxes the id from rowIds; project() guarantees an id for every live key.
            @Override public long getItemId(int i) { return rowIds.get(entries.get(i).key); }
            @Override public int getViewTypeCount() { return 5; }
            @Override public boolean hasStableIds() { return true; }
            @Override public int getItemViewType(int i) { return entries.get(i).kind; }
            @Override public View getView(int i, View convertView, ViewGroup parent) {
                Entry entry = entries.get(i);
            // Section headers and the empty row share one plain TextView, restyled on every bind
            // because a recycled view may have been the other kind.
            if (entry.kind == SECTION || entry.kind == EMPTY) { TextView text = convertView instanceof TextView ? (TextView) convertView : ui.text("", entry.kind == SECTION ? 19 : 15, entry.kind == SECTION ? -1182990 : -6114628);
                        text.setText(Localization.text(activity, entry.label));
                        text.setAccessibilityHeading(entry.kind == SECTION);
                        text.setTypeface(Typeface.create(Typeface.DEFAULT, entry.kind == SECTION ? 750 : 400, false));
                        text.setMinHeight(ui.dp(entry.kind == SECTION ? 66 : 80));
                        text.setGravity(Gravity.CENTER_VERTICAL);
                        text.setTag(entry.kind == EMPTY ? "hub:downloads-empty" : "hub:downloads-section:" + entry.key);
                        return text; }
                    // Work cards learn whether they open or close a run of consecutive work rows,
                    // for first and last edge styling.
                    if (entry.kind == WORK) {
                        DownloadCard card = (DownloadCard) card(entry.group, convertView);
                        card.edges(i == 0 || entries.get(i - 1).kind != WORK, i + 1 == entries.size() || entries.get(i + 1).kind != WORK); return card; }
                    TaskCard card;
                // SavedCard extends TaskCard, so a recycled SavedCard is refused for a task row;
                // otherwise a task would show a delete button.
                if (entry.kind == SAVED) card = convertView instanceof SavedCard ? (SavedCard) convertView : new SavedCard();
                        else card = convertView instanceof TaskCard && !(convertView instanceof SavedCard) ? (TaskCard) convertView : new TaskCard();
                        card.bind(entry); return card; } };
        // Position values are copied into finals so the posted restore uses the position from
        // before any scroll events fire.
        list.setAdapter(adapter); empty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE); final int first = savedFirst, top = savedTop;
        // Posted so the selection is applied after the list has a layout.
        list.post(() -> list.setSelectionFromTop(first, top));
        if (ui.expanded()) {
            ScrollView detail = new HubScrollView(activity);
            detail.setFillViewport(true);
            detailPane = new LinearLayout(activity);
            detailPane.setOrientation(LinearLayout.VERTICAL);
            detailPane.setPadding(ui.dp(24), ui.dp(8), ui.dp(20), ui.dp(20));
            detail.addView(detailPane); split.addView(detail, new LinearLayout.LayoutParams(0, -1, 1));
            ui.label(detailPane, "Выберите произведение в очереди", 16, -6114628);
        }
        // Records the first visible position and its top offset so show(), the parent return and
        // the reader return can restore the exact scroll.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                if (!view.isAttachedToWindow() || view.getChildCount() <= 0) return;
                savedFirst = first;
                savedTop = view.getChildAt(0).getTop();
            }
            @Override public void onScrollStateChanged(AbsListView view, int state) {
                // Also stays true while the scroll indicator thumb is held, not only during a
                // fling or touch scroll.
                dragging = state != SCROLL_STATE_IDLE || queueIndicatorPane.indicator
                        .dragging;
            }
        });

        // Maintenance runs off the main thread when the page is built, then requests a refresh so
        // recovered or resumed jobs appear.
        CLEAN.execute(() -> { DownloadMaintenance.cleanup(activity, false);
            DownloadQueue.recoverSourceFailures(activity);
            DownloadQueue.resumeVisible(activity);
            // shown pins the page created by this call. A later show() replaces page, and the
            // listeners and ticker below then stop acting for the old one.
            activity.handler.post(this::refresh); }); LinearLayout shown = page;
            // Registered on every show(); close() on detach unregisters it, so a detached page
            // does not keep refreshing.
            db.register(changeListener); page.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                // Each attach resumes observing and each detach closes this instance. A child
                // instance opened by openGroup() therefore stops the parent's listener while the
                // child owns the content.
                @Override public void onViewAttachedToWindow(View view) { if (page == shown) resume(); }
                @Override public void onViewDetachedFromWindow(View view) { if (page == shown) close(); }
            });
        // Self-rescheduling one-second refresh, so progress text and the throughput line stay live
        // even without store events.
        ticker = new Runnable() { @Override public void run() { if (page == shown && foreground()) { refresh(); activity.handler.postDelayed(this, 1_000); } } };
        // Starts observing immediately; resume() returns early if the page is not attached yet,
        // and the attach listener then calls it.
        resume(); }
    /**
     * Creates a themed button with at least a 48 dp minimum width and adds it to parent with
     * wrap-content size.
     */
    Button compact(ViewGroup parent, String text, Runnable action) { Button button = new Button(activity);
        button.setText(Localization.text(activity, text)); HubTheme.button(button, false); button.setTextSize(14); button.setMinWidth(ui.dp(48));
        button.setMinimumWidth(ui.dp(48));
        button.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8)); button.setOnClickListener(view -> action.run());
        parent.addView(button, new ViewGroup.LayoutParams(-2, -2)); return button; }

    /**
     * Same as compact() but styled as a borderless text button.
     */
    Button textAction(ViewGroup parent, String text, Runnable action) {
        Button button = compact(parent, text, action); HubTheme.textButton(button); return button; }

    /**
     * Selecting the current filter does nothing. A new one resets the scroll to the top and forces
     * a rebuild. Only the root screen persists the filter, so a child work view never changes the
     * saved setting.
     */
    void selectFilter(String value) { if (filter.equals(value)) return;
        filter = value; if (detailWork.isEmpty()) HubViewSettings.downloadFilter(activity,
                filter);
        savedFirst = 0; savedTop = 0;
        signature = ""; updateFilters();
        if (list != null) list.setSelection(0);
        refresh(); }

    /**
     * Updates the section heading and marks the selected filter button. The heading depends on
     * both detailWork and filter, so it is refreshed whenever either changes.
     */
    void updateFilters() {
        if (sectionTitle != null) sectionTitle.setText(Localization.text(
                activity, !detailWork.isEmpty()
                        ? "Главы и задания"
                        : filter.equals("Готово")
                                ? "На устройстве"
                                : "Текущая очередь")); for (Map.Entry<String, Button> item : primaryFilters.entrySet()) {
            boolean selected = item.getKey().equals(filter);
            item.getValue().setSelected(selected);
            HubTheme.selectedButton(item.getValue(), selected);
            item.getValue().setMinWidth(ui.dp(48)); item.getValue().setMinimumWidth(ui.dp(48)); }
    }
    /**
     * Offers the finer filters that matchesFor() also understands; the primary row only shows four
     * of them.
     */
    void advancedFilters() { String[] values = { "Все", "Незавершённые", "Скачиваются", "Ожидают",
            "Требуют внимания", "Готово" }, names = new String[values.length];
        for (int i = 0; i < values.length; i++) names[i] = Localization.text(activity, values[i]);
        // indexOf() gives -1 when the current filter is not in the list, so no item starts
        // checked.
        new AlertDialog.Builder(activity).setTitle(Localization.text(activity,
                "Другие фильтры"))
                .setSingleChoiceItems(names, Arrays.asList(values).indexOf(filter), (dialog, choice) -> { dialog.dismiss(); selectFilter(values[choice]); })
                .setNegativeButton(Localization.text(activity, "Назад"), null).show(); }

    /**
     * Flattens groups into entries, and its order is the on-screen order. It must run on the main
     * thread after groups is replaced and before notifyDataSetChanged(). Detail mode lists current
     * jobs, then a saved-chapters section per group.
     */
    void project() { entries.clear();
        // The "Готово" branch lists every saved record. The default branch shows the active queue
        // preview and then the work list.
        if (!detailWork.isEmpty()) for (Group group : groups) { for (JSONObject job : group.rows) if (currentJob(job)) entries.add(new Entry(group, job));
                if (!group.savedRows.isEmpty()) { entries.add(new Entry(SECTION, "saved:" + group.work, "Скачанные главы"));
                    for (JSONObject saved : group.savedRows) entries.add(new Entry(group, saved)); } }
        else if (filter.equals("Готово")) { for (Group group : groups) for (JSONObject job : group.savedRows) entries.add(new Entry(group, job)); }
        else { List<Entry> active = new ArrayList<>();
            // currentJob() excludes confirmed-unavailable rows, so those only appear in the
            // recovery section added at the end.
            for (Group group : groups) { for (JSONObject job : group.rows)
                    if (currentJob(job)) active.add(new Entry(group, job)); }
            // Owned running or verifying jobs come first, then the rest by creation time, falling
            // back to detectedAt. Jobs held by another queue owner are therefore not shown as
            // leading.
            active.sort(Comparator
                    .comparingInt((Entry entry) -> owns(entry.job) && Arrays
                            .asList("running", "verifying").contains(entry.job
                                    .optString("state")) ? 0 : 1)
                    .thenComparingLong(entry -> entry.job.optLong("created",
                            entry.job.optLong("detectedAt"))));
            // The root list shows only the first four current jobs; the rest are reached through
            // the per-work groups.
            int visibleLimit = 4; entries.addAll(active.subList(0,
                    Math.min(visibleLimit, active.size())));
            // The empty entry is added only when there are no current jobs; the works section can
            // still follow it.
            if (active.isEmpty()) entries.add(new Entry(EMPTY, "empty-jobs",
                    "Очередь пуста"));
            // Only groups with a current job or a saved file get a work row.
            List<Group> saved = new ArrayList<>();
            for (Group group : groups) if (group.jobs > 0 || group.files > 0)
                saved.add(group);
            if (!saved.isEmpty()) { entries.add(new Entry(SECTION,
                    "works", "По произведениям")); for (Group group : saved)
                entries.add(new Entry(group, null)); } }
        // Added in every mode, newest first by updatedAt, falling back to created.
        List<Entry> recoveryEntries = new ArrayList<>();
        for (Group group : groups) for (JSONObject job : group.rows)
        if (DownloadFailurePolicy.confirmedUnavailable(job))
                    recoveryEntries.add(new Entry(group, job));
        if (!recoveryEntries.isEmpty()) {
            recoveryEntries.sort(
                    Comparator.comparingLong((Entry entry) -> entry.job.optLong(
                            "updatedAt", entry.job.optLong("created")))
                            .reversed());
            entries.add(new Entry(SECTION, "unavailable",
                    "Недоступные главы"));
            entries.addAll(recoveryEntries);
        }
        // Assigns an id to each new key and drops ids of keys no longer shown, so the map does not
        // grow over time. A key that returns later gets a fresh id.
        Set<String> liveKeys = new HashSet<>();
        for (Entry entry : entries) {
            liveKeys.add(entry.key);
            if (!rowIds.containsKey(entry.key))
                rowIds.put(entry.key, ++nextRowId);
        }
        rowIds.keySet().retainAll(liveKeys);
    }
    /**
     * Turns a content-store summary into a synthetic "done" queue row so saved chapters can flow
     * through the same grouping and cards as jobs. The JSON is copied through toString(), so the
     * store's object is not changed. An empty work key falls back to activity.workOf().
     */
    JSONObject savedRecord(JSONObject row) throws JSONException {
        return new JSONObject(row.toString()).put("state", "done").put("created",
                row.optLong("savedAt")).put("contentKind", ContentDescriptor
                        .from(row).kind.name()).put("contentId",
                                row.optString("id")).put("work",
                                        DownloadQueue.workKey(row).isEmpty() ? activity.workOf(row)
                                                : DownloadQueue.workKey(row)).put("synthetic", true); }

    /**
     * On wide layouts the group opens in the side pane. Otherwise a child instance takes over the
     * content and returns here through detailBack, carrying this screen's filter and scroll so
     * back can restore them.
     */
    void openGroup(Group group) { if (detailPane != null) { selectGroup(group); return; }
        // The child starts on the "Все" filter and with its work expanded, whatever the parent
        // shows.
        DownloadsUi child = new DownloadsUi(activity); child.detailWork = group.work;
        child.filter = "Все";
        child.parentFilter = filter; child.parentFirst = savedFirst;
        child.parentTop = savedTop;
        child.expanded.add(group.work); child.detailBack = this::show; child.show(); }

    /**
     * Button that fills the width in a vertical parent, or shares the width by weight in a
     * horizontal one; selectGroup() picks the orientation from the font scale.
     */
    Button small(LinearLayout parent, String text, Runnable action) {
        Button button = new Button(activity); button.setText(Localization.text(
                activity, text)); HubTheme.button(button, false);
        button.setTextSize(14);
        button.setGravity(Gravity.CENTER);
        button.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        button.setOnClickListener(view -> action.run());
        // Width 0 with weight 1 in a row gives equal widths; -1 with weight 0 in a column fills
        // the line.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                parent.getOrientation() == LinearLayout.VERTICAL ? -1 : 0, -2,
                parent.getOrientation() == LinearLayout.VERTICAL ? 0 : 1);
        params.setMarginEnd(ui.dp(4)); parent.addView(button, params); return button;
    }
    /**
     * Two-phase load: the IO thread builds groups and counters, then the main thread updates
     * headers and, only when the stamp changed, rebuilds entries. It is re-entered from the
     * ticker, store events and every user action.
     */
    void refresh() {
        // One load at a time. A drag defers the refresh to the next tick or event, and a hidden
        // page never loads.
        if (loading || dragging || !foreground()) return;
        String owners = runtimeOwners();
        // A change in owners or in the pause setting changes how rows are counted and labelled
        // even with no store event, so it forces a rebuild.
        if (!owners.equals(renderedOwners)) { renderedOwners = owners; dataRevision.incrementAndGet(); signature = ""; }
        long revision = dataRevision.get();
        // Skips the load when no data changed and the list has been built; clearing signature is
        // how callers force a rebuild.
        if (revision == renderedRevision && !signature.isEmpty()) return;
        // These snapshots let the posted result detect a pause (generation), a new page or a
        // filter change made while loading.
        loading = true; long generation = refreshGeneration; LinearLayout shown = page; String viewFilter = filter;
        IO.execute(() -> {
            // Content summaries are reread only when the store's summary revision changes. The
            // derived saved records are then rebuilt and stale queue entries pruned against the
            // fresh content.
            try { long cacheRevision = activity.contentStore.summaryRevision(); if (cacheRevision != localRevision) { List<JSONObject> content = activity.contentStore.summaries(); Map<String, JSONObject> savedByContent = new LinkedHashMap<>();
                    for (JSONObject item : content) { String key = LibraryUi.contentKey(item); if (!key.isEmpty()) savedByContent.put(key, savedRecord(item)); }
                    localContent = content; localSavedRecords = Collections.unmodifiableMap(savedByContent);
                    localRevision = cacheRevision;
                    DownloadQueue.prune(activity, content); }
                List<JSONObject> rows = DownloadQueue.rows(activity); Map<String, JSONObject> saved = localSavedRecords;
                // With a source scope, queue rows and saved records from other sources are dropped
                // before any counting.
                if (!sourceFilter.isEmpty()) {
                    rows.removeIf(row -> !sourceFilter.equals(
                            DownloadQueue.sourceId(row)));
                    Map<String, JSONObject> scopedSaved =
                            new LinkedHashMap<>();
                    for (Map.Entry<String, JSONObject> item : saved
                            .entrySet())
                        if (sourceFilter.equals(DownloadQueue.sourceId(
                                item.getValue())))
                            scopedSaved.put(item.getKey(), item.getValue());
                    saved = scopedSaved;
                }
                // A saved record is added as a row only when no queue row has the same content
                // key, so a chapter that is both queued and saved appears once as a row.
                Set<String> savedContentIds = new HashSet<>();
                for (JSONObject row : rows) { String key = LibraryUi.contentKey(row); if (!key.isEmpty()) savedContentIds.add(key); }
                for (Map.Entry<String, JSONObject> item : saved.entrySet()) if (savedContentIds.add(item.getKey())) rows.add(item.getValue());
                // Rows are put in creation order, falling back to detectedAt, so group order and
                // row order follow queue age.
                rows.sort(Comparator.comparingLong(job -> job.optLong("created", job.optLong("detectedAt"))));
                Map<String, Group> result = new LinkedHashMap<>();
                Set<String> counted = new HashSet<>();
                // Per-work totals of saved files and bytes; records with a size of zero or less
                // are counted as unknown and add nothing to the byte total.
                Map<String, Integer> savedFiles = new HashMap<>();
                Map<String, Integer> savedUnknown = new HashMap<>();
                Map<String, Long> savedBytes = new HashMap<>();
                int totalUnknown = 0; long totalBytes = 0;
                for (JSONObject record : saved.values()) { long bytes = record.optLong("bytes");
                    totalBytes += Math.max(0, bytes); if (bytes <= 0) totalUnknown++;
                    String work = DownloadQueue.workKey(record);
                    if (work.isEmpty()) work = activity.workOf(record);
                    savedFiles.merge(work, 1, Integer::sum);
                    savedBytes.merge(work, Math.max(0, bytes), Long::sum);
                    if (bytes <= 0) savedUnknown.merge(work, 1, Integer::sum); }
                // Content keys that still have an unfinished row; a done row for such a key is
                // skipped below.
                Set<String> currentContent = new HashSet<>();
                for (JSONObject row : rows) { if (!row.optString("state").equals("done")) { String key = LibraryUi.contentKey(row); if (!key.isEmpty()) currentContent.add(key); } }
                // Queue-wide counters for the header and the metrics sheet. Each content key is
                // counted once, even if several rows share it.
                int jobs = 0, paused = 0, errors = 0, running = 0, inFlight = 0, network = 0, retrying = 0, waiting = 0;
                for (JSONObject row : rows) {
                    String key = LibraryUi.contentKey(row); JSONObject local = saved.get(key);
                    // A done row is skipped while the same content is still queued, or when there
                    // is no saved record behind it.
                    if ("done".equals(row.optString("state")) && (currentContent.contains(key) || local == null)) continue;
                    // Rows with an empty content key are never deduplicated; every other key
                    // counts only at its first row.
                    if (!key.isEmpty() && !counted.add(key)) continue; String state = row.optString("state");
                    state.equals("done");
                    if (currentJob(row)) jobs++;
                    if ("error".equals(state) && !DownloadFailurePolicy.confirmedUnavailable(row)) errors++;
                    Arrays.asList("waiting", "network", "paused", "retry").contains(state);
                    if (Arrays.asList("running", "verifying", "waiting", "network", "retry").contains(state)) inFlight++;
                    if ("paused".equals(state)) paused++;
                    // Running counts only jobs owned by the current queue owner while the queue is
                    // not paused; other in-flight rows end up as queued or paused in the header.
                    if (Arrays.asList("running", "verifying").contains(state)
                            && !ChapterUpdates.prefs(activity).getBoolean("paused", false) && owns(row)) running++;
                    if ("network".equals(state)) network++;
                    if ("retry".equals(state)) retrying++;
                    if ("waiting".equals(state)) waiting++;
                    // A row without a work key borrows the one derived from its saved record. With
                    // no record it stays empty and groups under the empty work.
                    String work = DownloadQueue.workKey(row);
                    if (work.isEmpty() && local != null) work = activity.workOf(local);
                    Group group = result.get(work);
                    // The group is created on the first row of its work, with saved totals from
                    // the maps above and a cover copied from the work cache when one exists.
                    if (group == null) { group = new Group(); group.work = work; group.files = savedFiles.getOrDefault(work, 0);
                        group.bytes = savedBytes.getOrDefault(work, 0L);
                        group.unknownBytes = savedUnknown.getOrDefault(work, 0);
                        JSONObject cached = ui.workCache.get("work:" + work); group.info = new JSONObject();
                        if (cached != null && !cached.optString("cover").isEmpty()) try { group.info.put("cover", cached.optString("cover")).put("catalogCover", cached.optString("catalogCover")); } catch (Exception ignored) {}
                        // Title precedence: row workTitle, then the saved record's, then the work
                        // key, and a cached work title overrides all three.
                        String title = row.optString("workTitle"); if (title.isEmpty() && local != null) title = local.optString("workTitle"); if (title.isEmpty()) title = work; if (cached != null) title = cached.optString("title", title); group.title = title; result.put(work, group); }
                    // allRows keeps every counted row so actions and summaries see the whole work;
                    // rows keeps only those matching the view filter and the detail work.
                    group.allRows.add(row);
                    if (matchesFor(row, viewFilter) && (detailWork.isEmpty() || detailWork.equals(work))) group.rows.add(row);
                    // Group counters count only current jobs. Running rows count as waiting when
                    // the queue is paused or another owner holds them. Any state other than
                    // running, verifying and error counts as waiting.
                    if (currentJob(row)) { group.jobs++; switch (state) {
                        case "running": case "verifying":
                            if (ChapterUpdates.prefs(activity).getBoolean("paused", false)
                                    || !owns(row)) group.waiting++;
                        else group.active++; break;
                            case "error": group.errors++; break;
                            default: group.waiting++; break;
                        } if ("running".equals(state)) group.pageProgress = row.optString("progress", "получение списка"); }
                    }
                // Every saved record lands in its work's group. A work with only saved chapters
                // gets a group here, with title and cover from the record.
                for (JSONObject record : saved.values()) {
                    String work = DownloadQueue.workKey(record);
                    if (work.isEmpty()) work = activity.workOf(record);
                    Group group = result.get(work);
                    if (group == null) { group = new Group(); group.work = work;
                        group.title = record.optString("workTitle", work);
                        group.info = new JSONObject().put("cover", record.optString("cover"));
                        group.files = savedFiles.getOrDefault(work, 0);
                        group.bytes = savedBytes.getOrDefault(work, 0L);
                        group.unknownBytes = savedUnknown.getOrDefault(work, 0);
                        result.put(work, group); }
                    group.savedRows.add(record);
                }
                // Outside detail mode, groups are dropped when nothing in them matches the view.
                // "Готово" needs saved rows. "Все" keeps groups that have matching rows or saved
                // rows, and every other filter needs matching rows.
                result.values().removeIf(group -> (!detailWork.isEmpty() && !detailWork.equals(group.work)) || (viewFilter.equals("Готово")
                        ? group.savedRows.isEmpty() : group.rows.isEmpty() && (!viewFilter.equals("Все") || group.savedRows.isEmpty())));
                // Replaces rows with a sorted copy, so allRows keeps queue order.
                for (Group group : result.values()) group.rows = unfinishedFirst(group.rows);
                // The throughput line is empty when the meter reports no rate.
                long throughput = DownloadMeter.rate(); String header = (throughput > 0 ? Formatter.formatFileSize(activity, throughput) + Localization.text(activity, "/с") : "");
                JSONObject next = DownloadQueue.head(rows);
                // Explains a stall: nothing running, a head job that is not confirmed unavailable
                // and not eligible now. For example, running 0 with a head whose retry time is
                // still ahead adds "Причина ожидания: " and DownloadQueue.reason() on a new line.
                boolean noCapacity = running == 0 && next != null
                        && !DownloadFailurePolicy.confirmedUnavailable(next)
                        && !DownloadQueue.eligible(next, System.currentTimeMillis());
                String waitingHeader = noCapacity ? header + (header.isEmpty() ? "" : "\n") + Localization.text(activity, "Причина ожидания: ") + DownloadQueue.reason(activity, next) : header;
                int localFiles = saved.size();
                boolean queuePaused = ChapterUpdates.prefs(activity).getBoolean("paused", false);
                // The cache revision is appended so new content store data forces a rebuild even
                // when groups hash the same.
                String stamp = stamp(viewFilter, result.values()) + ":" + cacheRevision;
                Handler handler = activity.handler;
                // Copies into effectively final locals for the posted lambda.
                int jobCount = jobs, pausedCount = paused, errorCount = errors, runningCount = running,
                        inFlightCount = inFlight, networkCount = network, retryCount = retrying, waitingCount = waiting;
                long localBytes = totalBytes;
                int unknownFiles = totalUnknown;
                // A pause() since the load started drops the result and leaves loading to the new
                // generation. Otherwise loading is cleared before the page check so a stale page
                // cannot block later loads.
                handler.post(() -> { if (generation != refreshGeneration) return; loading = false;
                            // A filter change during the load discards this result, since the rows
                            // were filtered for the old value.
                            if (page != shown || !foreground() || !viewFilter.equals(filter)) return;
                            Localization.literalText(summary, activity.getResources().getQuantityString(
                                    R.plurals.hub_downloaded_count, localFiles, localFiles));
                            TextView status = ui.text("", 14, -1182990);
                            Localization.formattedText(status, "Скачанные главы: {files} · {size}\n"
                                    + "Текущая очередь · задания: {jobs}\n" + "Активны: {running} · В очереди: {queued} · Ожидание сети: {network}\n"
                                            + "Повтор: {retries} · Пауза: {paused} · Ошибки: {errors}",
                                            "files", localFiles, "size", Localization.uiLabel(sizeLabel(localBytes, localFiles, unknownFiles)),
                                            "jobs", jobCount, "running", runningCount, "queued", waitingCount, "network", networkCount,
                                            "retries", retryCount, "paused", pausedCount, "errors", errorCount); statistics = status.getText().toString() + (waitingHeader.isEmpty() ? "" : "\n" + waitingHeader);
                            boolean history = filter.equals("Готово");
                            // Queued is in-flight minus running, clamped at 0, and a paused queue
                            // moves all in-flight jobs to the paused count. For example, 5 in
                            // flight, 2 running and 1 paused give queued 3, active 2 and paused 1;
                            // with the queue paused they give queued 0, active 2 and paused 6.
                            LibraryTile.set(queueCounts,
                                    countSummary(activity,
                                            queuePaused ? 0 : Math.max(0, inFlightCount - runningCount),
                                            runningCount, errorCount, pausedCount + (queuePaused ? inFlightCount : 0)));
                            queueCounts.setVisibility(
                                    detailWork.isEmpty()
                                    && !history ? View.VISIBLE : View.GONE);
                            // Resume is offered when the queue is paused, or when nothing is in
                            // flight but some jobs are paused.
                            resumeMode = queuePaused || (inFlightCount == 0 && pausedCount > 0);
                            // Kick mode: jobs are in flight, none is running and nothing reports a
                            // wait reason, so the button wakes the queue.
                            kickMode = !resumeMode && !noCapacity && runningCount == 0 && inFlightCount > 0;
                            queueToggle.setText(Localization.text(activity,
                                    sourceFilter.isEmpty() ? (resumeMode
                                            ? "Продолжить очередь"
                                            : "Пауза очереди")
                                    : (resumeMode ? "Продолжить всю очередь"
                                            : "Пауза всей очереди")));
                            queueToggle.setVisibility(detailWork.isEmpty() && !history
                                    ? View.VISIBLE : View.GONE);
                            // pendingQueue and lastErrorCount feed the advanced menu's conditional
                            // entries.
                            queueToggle.setEnabled(jobCount > 0); pendingQueue = jobCount > 0; lastErrorCount = errorCount;
                            // The paused notice only appears when there is still work left to
                            // resume.
                            queueNotice.setVisibility(queuePaused
                                    && pendingQueue ? View.VISIBLE : View.GONE);
                            // In a child screen the header describes the single remaining group,
                            // using the source of its first row.
                            if (!detailWork.isEmpty() && !result.isEmpty()) {
                                Group first = result.values().iterator().next();
                                Localization.literalText(detailTitle, first.title);
                                List<JSONObject> firstRows = first.all();
                                Localization.literalText(detailSource, firstRows.isEmpty()
                                        ? "" : SourceCatalog.title(firstRows.get(0)));
                                Localization.literalText(detailCount, workSummary(activity, first.all()));
                            }
                            // Headers are updated even during a drag, but the list is not rebuilt.
                            // renderedRevision is recorded only once a rebuild is possible, so a
                            // drag keeps refresh() from skipping the next load.
                            if (dragging) return; renderedRevision = revision;
                            // An unchanged stamp means the same visible rows, so the adapter is
                            // left untouched and the scroll does not jump.
                            if (stamp.equals(signature)) return;
                            // The first visible entry's key and offset are captured before the
                            // rebuild so the same row can be put back at the same place
                            // afterwards.
                            int anchor = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
                            String anchorKey = anchor >= 0 && anchor < entries.size() ? entries.get(anchor).key : "";
                            int top = list.getChildCount() > 0 ? list.getChildAt(0).getTop() : 0;
                            groups.clear(); groups.addAll(result.values()); project(); signature = stamp;
                            empty.setText(Localization.text(activity, !history && jobCount == 0
                                            ? "Очередь пуста"
                                            : "В этом разделе загрузок нет"));
                            empty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
                            // Looks the anchor key up in the new entries; if that row is gone, the
                            // list keeps whatever position notifyDataSetChanged() left.
                            adapter.notifyDataSetChanged(); for (int keep = 0; keep < entries.size(); keep++) if (entries.get(keep).key.equals(anchorKey)) { list.setSelectionFromTop(keep + list.getHeaderViewsCount(), top); break; }
                            // The side pane keeps the previously selected work when it is still
                            // listed, else falls back to the first group, else shows the empty
                            // message.
                            if (detailPane != null) { Group selected = null; for (Group group : groups) if (group.work.equals(selectedWork)) { selected = group; break; }
                                if (selected == null && !groups.isEmpty()) selected = groups.get(0);
                                if (selected != null) selectGroup(selected); else { detailPane.removeAllViews(); ui.label(detailPane, "Очередь пуста", 16, -6114628); } }
                        });
            } catch (Exception error) { activity.handler.post(() -> { if (generation == refreshGeneration) loading = false; }); }
        }); }
    /** Hash of the filter and the visible groups and rows; an unchanged value skips rebuilding the list. */
    String stamp(String viewFilter, Collection<Group> values) { long value = mix(1469598103934665603L, viewFilter); int groupCount = 0, rowCount = 0;
        // FNV-1a style fold (64-bit offset basis and prime) over each group's work, title, bytes
        // and file count, then over every row's key, state, progress, error fields and timestamp.
        // Any visible change to a row changes the result.
        for (Group group : values) { groupCount++; value = ((mix(mix(value, group.work), group.title) ^ group.bytes) * 0x100000001b3L ^ group.files) * 0x100000001b3L;
            for (JSONObject row : group.all()) { rowCount++; value = mix(value, LibraryUi.contentKey(row)); value = mix(value, row.optString("state")); value = mix(value, row.optString("progress")); value = mix(value, row.optString("error")); value = mix(value, row.optString("errorKind")); value = (value ^ row.optLong("updatedAt", row.optLong("retryAt"))) * 0x100000001b3L; } }
        // Group and row counts are appended so lists with different sizes cannot share a stamp
        // through a hash collision alone.
        return Long.toHexString(value) + ":" + groupCount + ":" + rowCount; }
    /**
     * One FNV-1a step per character; a null text hashes like an empty one.
     */
    long mix(long value, String text) { if (text == null) text = ""; for (int i = 0; i < text.length(); i++) value = (value ^ text.charAt(i)) * 0x100000001b3L; return value; }
    /**
     * Counts for one work's card or header. For example, with 2 waiting, 3 active and 1 owned
     * running row, it reports waiting 4 and active 1. With the queue paused, waiting is 0 and
     * waiting plus active move to paused.
     */
    static String workSummary(MainActivity activity, List<JSONObject> rows) {
        DownloadGroupStats stats = DownloadGroupStats.from(rows);
        boolean paused = ChapterUpdates.prefs(activity).getBoolean("paused", false);
        int moving = 0; for (JSONObject row : rows) if (!paused && Arrays.asList("running", "verifying").contains(row.optString("state")) && owns(row)) moving++;
        int waiting = paused ? 0 : stats.waiting + stats.active - moving, blockedPaused = stats.paused + (paused ? stats.waiting + stats.active : 0); return countSummary(activity, waiting, moving, stats.errors, blockedPaused); }
    /**
     * The template is localized first and the placeholders replaced afterwards, so translations
     * must keep the four brace names.
     */
    static String countSummary(MainActivity activity, int waiting, int moving, int errors, int paused) {
        return Localization.text(activity, "Ожидают: {waiting} · Активны: {active} · Ошибки: {errors} · Пауза: {paused}").replace("{waiting}", String.valueOf(waiting)).replace("{active}", String.valueOf(moving)).replace("{errors}", String.valueOf(errors)).replace("{paused}", String.valueOf(paused)); }
    /**
     * A current job is one still pending, or stopped by an error or a pause; done rows never
     * count.
     */
    static boolean currentJob(String state) {
        return DownloadQueue.pending(state) || "error".equals(state) || "paused".equals(state); }
    /**
     * Confirmed-unavailable rows are never current jobs, whatever their state.
     */
    static boolean currentJob(JSONObject row) {
        return !DownloadFailurePolicy.confirmedUnavailable(row)
                && currentJob(row.optString("state"));
    }

    /**
     * When every file's size is unknown no number is shown. When only some are unknown the total
     * is a lower bound, so "≥ " is added; for example 3 files with 1 unknown and 2 MB known gives
     * "≥ 2.00 MB".
     */
    String sizeLabel(long bytes, int files, int unknown) { if (unknown > 0 && unknown == files) return "Объём неизвестен";
        return (unknown > 0 ? "≥ " : "") + Formatter.formatFileSize(activity, bytes); }

    /**
     * The pages line and its placeholder are added only while the group has a running job's
     * progress text.
     */
    void groupStatus(TextView text, Group group) { Localization.formattedText(text,
                    "Главы на устройстве: {files} · {size}\n" + "Текущие задания: {jobs}\n"
                            + "Ожидают: {waiting} · Активны: {running} · Ошибки: {errors}"
                            + (group.pageProgress.isEmpty() ? "" : "\nСтраницы: {pages}"), "files",
                            group.files, "size", Localization.uiLabel(sizeLabel(group.bytes, group.files, group.unknownBytes)), "jobs", group.jobs,
                            "waiting", group.waiting, "running", group.active, "errors", group.errors, "pages", Localization.uiLabel(group.pageProgress)); }

    /**
     * Decides whether a row belongs to the current filter view. The && clauses bind tighter than
     * ||, so each clause pairs one filter key with its state test, and unknown filter keys match
     * nothing.
     */
    boolean matchesFor(JSONObject row, String value) {
        // Confirmed-unavailable rows are visible only under "Все"; every other filter hides them.
        if (DownloadFailurePolicy.confirmedUnavailable(row))
            return value.equals("Все"); String state = row.optString("state");
        return value.equals("Все")
                || value.equals("В работе")
                && DownloadQueue.pending(state)
                || value.equals("Незавершённые")
                && !state.equals("done") || value.equals("Скачиваются")
                && Arrays.asList("running", "verifying").contains(state)
                || value.equals("Ожидают") && Arrays
                .asList("waiting", "network", "paused", "retry").contains(state)
                || value.equals("Требуют внимания") && (state.equals("error")
                || state.equals("paused") || state.equals("network"))
                || value.equals("Готово")
                && state.equals("done"); }

    /**
     * rows holds the rows matching the view, allRows every counted row, and savedRows the saved
     * records. all() falls back to rows when allRows is empty, which is the case for groups made
     * only from saved records.
     */
    static final class Group { String work, title, pageProgress = ""; JSONObject info; int jobs, active, waiting, errors, files; long bytes; int unknownBytes; List<JSONObject> rows = new ArrayList<>();
        List<JSONObject> allRows = new ArrayList<>(); List<JSONObject> savedRows = new ArrayList<>(); List<JSONObject> all() { return allRows.isEmpty() ? rows : allRows; } }
    /**
     * Entry keys are prefixed by kind and, for jobs and files, combine content key and URL; they
     * feed both rowIds and the scroll anchor. A row whose state is "done" becomes a SAVED entry
     * even when it came from the queue.
     */
    static final class Entry { final Group group; final JSONObject job; final int kind; final String key, label; Entry(Group group, JSONObject job) { this.group = group; this.job = job; label = ""; kind = job == null ? WORK : job.optString("state").equals("done") ? SAVED : TASK; key = (kind == WORK ? "work:" : kind == SAVED ? "file:" : "job:") + (job == null ? group.work : LibraryUi.contentKey(job) + ":" + job.optString("url")); } Entry(int kind, String key, String label) { group = null; job = null; this.kind = kind; this.key = "section:" + key; this.label = label; } }
    /**
     * card() reuses a recycled DownloadCard when one is given. runtimeOwners() joins the current
     * presentation keys and the queue pause flag, so refresh() notices when row ownership or
     * pausing changes.
     */
    View card(Group group, View reuse) { DownloadCard card = reuse instanceof DownloadCard ? (DownloadCard) reuse : new DownloadCard(); card.bind(group); return card; } String runtimeOwners() { return DownloadService.presentationKey() + "|" + ChapterAutoJob.presentationKey("queue:") + "|" + ChapterAutoJob.presentationKey("autoqueue:") + "|" + ChapterUpdates.prefs(activity).getBoolean("paused", false); }
    /**
     * A row without queueKey is treated as owned by the manual queue under "queue:" plus its URL.
     * A row is owned when its key equals the service's presentation key, or the auto job's key for
     * its prefix.
     */
    static boolean owns(JSONObject row) { String owner = row.optString("queueKey"); if (owner.isEmpty()) owner = "queue:" + row.optString("url"); return owner.equals(DownloadService.presentationKey()) || owner.equals(ChapterAutoJob.presentationKey(owner.startsWith("autoqueue:") ? "autoqueue:" : "queue:")); }

    /**
     * Display state of a task row; action is matched by its exact text in TaskCard's click
     * handler, so new labels need a branch there.
     */
    static final class RowState { String label = "В очереди", detail = "", action = "Детали"; String icon = "clock";
        int tone = -6114628; boolean active; }
    RowState rowState(JSONObject row) { return rowState(activity, row); }
    /**
     * Resolves labels in layers: first by state, then quota and HTTP overrides for blocked states,
     * then the site confirmation case, and finally confirmed unavailability, which always wins.
     * The detail starts as the queue's reason text.
     */
    static RowState rowState(MainActivity activity, JSONObject row) { RowState result = new RowState(); String state = row.optString("state"), error = row.optString("error").toLowerCase(Locale.ROOT); int code = HubSourceFailure.legacyHttpStatus(error); boolean paused = ChapterUpdates.prefs(activity).getBoolean("paused", false); result.detail = DownloadQueue.reason(activity, row); switch (state) {
            // Running or verifying rows show as paused when the whole queue is paused, as active
            // when owned, and otherwise only as a saved task.
            case "running": case "verifying":
                if (paused) { result.label = "Очередь на паузе"; result.icon = "paused"; result.detail = Localization.text(activity, "Возобновите очередь"); }
                else if (owns(row)) { result.label = state.equals("running") ? "Скачивается" : "Проверка файлов"; result.icon = state.equals("running") ? "download" : "check"; result.tone = -6496565; result.active = state.equals("running"); result.action = result.active ? "Пауза" : "Детали"; result.detail = result.active ? row.optString("progress") : Localization.text(activity, "Файлы фиксируются в хранилище"); }
                else result.detail = Localization.text(activity, "Задание сохранено"); break; case "network":
                result.label = "Ожидает сеть"; result.icon = "network"; result.tone = -12404; break; case "retry":
                result.label = row.optLong("retryAt") > 0 ? "Повтор запланирован" : "Ожидает повтор"; result.icon = "retry"; result.tone = -12404; break; case "paused":
                result.label = DownloadQueue.userPaused(row) ? "Пауза вручную" : "Пауза"; result.icon = "paused"; if (!paused && DownloadQueue.userPaused(row)) result.action = "Продолжить"; break; case "error":
                result.label = "Ошибка загрузки"; result.icon = "warning"; result.tone = 16777219; if (!paused) result.action = "Повторить"; break; case "done":
                result.label = "Скачано"; result.icon = "check"; result.tone = 16777218; result.action = "Читать"; result.detail = Localization.text(activity, "Доступна на устройстве"); break;
            default: break;
        } if (Arrays.asList("paused", "error", "retry", "waiting", "network").contains(state)) {
            // Override order matters: daily quota, then the offline limit, then account action
            // (HTTP 401 or access denied for this owner), then 403, then 429, 503 or an active
            // throttle backoff.
            String hubReason = row.optString("quotaReason");
            if (hubReason.equals("daily")) { result.label = "Суточная квота"; result.icon = "info"; result.tone = -12404; result.action = "Детали"; }
            else if (hubReason.equals("offline")) { result.label = "Лимит офлайн-произведений"; result.icon = "info"; result.tone = -12404; result.action = "Детали"; }
            else if (code == 401 || !row.optString("quotaAccessDeniedOwner").isEmpty()
                    && row.optString("quotaAccessDeniedOwner").equals(HubCommunityClient.owner(activity))) { result.label = "Нужно действие аккаунта"; result.icon = "warning"; result.tone = 16777219; }
            else if (code == 403) { result.label = "Источник ограничил доступ"; result.icon = "warning"; result.tone = -12404; }
            else if (code == 429 || code == 503 || !paused && DownloadNetwork.allowed(activity)
                    && DownloadThrottle.backoffUntil(activity, row.optString("url")) > System.currentTimeMillis()) {
                result.label = "Ограничение источника";
                result.icon = "retry";
                result.tone = -12404;
            }
        } if ("error".equals(state) && "source_confirmation".equals(row.optString("errorKind"))
                && UrlPolicy.site(row.optString("url"))) {
            result.label = "Нужны действия";
            result.tone = -12404;
            result.action = "Открыть на сайте";
        }
        // Applied last so a confirmed-unavailable chapter always offers a new check, whatever its
        // state or error.
        if (DownloadFailurePolicy.confirmedUnavailable(row)) {
            result.label = "Глава недоступна"; result.icon = "info";
            result.tone = -6114628; result.action = "Проверить снова";
        }
        // A detail that merely repeats the label or the generic status text is blanked so the card
        // does not show the same words twice.
        String label = Localization.text(activity, result.label);
        if (result.detail.equals(label)
                || result.detail.equals(Localization.text(activity,
                        DownloadQueue.status(state)))) result.detail = "";
        return result; }
    /**
     * While a row is actively downloading and reports a page total, the page count replaces the
     * detail text. Pages done are clamped into 0..total, so 12 of 10 shows as 10 of 10.
     */
    void bindReason(TextView reason, JSONObject row, RowState rowState) {
        Localization.literalText(reason, rowState.detail); if (rowState.active && row.optInt("pagesTotal") > 0)
                    Localization.formattedText(reason, "{done} из {total} страниц", "done",
                    Math.max(0, Math.min(row.optInt("pagesDone"), row.optInt("pagesTotal"))), "total", row.optInt("pagesTotal"));
        // An empty reason collapses the view, so cards without detail keep a compact height.
        reason.setVisibility(reason.length() == 0 ? View.GONE : View.VISIBLE);
    }
    /**
     * Sheet showing the same icon, label and reason as the card, plus a cancel action for
     * unfinished rows.
     */
    void taskDetails(JSONObject row) {
        RowState rowState = rowState(row);
        HubSheet.panel(activity, Localization.text(activity,
                LibraryUi.chapterDisplayTitle(row)), (dialog, panel) -> {
            LinearLayout summary = new LinearLayout(activity);
            summary.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
            summary.setBackground(HubTheme.shape(activity, -14401990, 12, false));
            panel.addView(summary); ImageView icon = new ImageView(activity);
            icon.setImageDrawable(new HubTheme.Icon(activity, rowState.icon, rowState.tone));
            summary.addView(icon, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(34)));
            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            summary.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView state = ui.text(Localization.text(activity, rowState.label),
                    15, -1182990);
            state.setTypeface(Typeface.create(Typeface.DEFAULT, 650, false));
            text.addView(state);
            TextView reason = ui.text("", 12, -6114628);
            text.addView(reason); bindReason(reason, row, rowState);
            HubActionRow actions = new HubActionRow(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = ui.dp(12); panel.addView(actions, params);
            compact(actions, "Закрыть", dialog::dismiss);
            // Done rows have nothing to cancel, so only Close is shown for them.
            if (!row.optString("state").equals("done"))
                HubTheme.text(compact(actions, "Отменить задание", () -> {
                    dialog.dismiss(); confirmCancel(row);
                }), 16777219);
        });
    }
    /**
     * Cancels a single job by URL, after confirmation, then forces a list rebuild.
     */
    void confirmCancel(JSONObject row) { HubSheet.panel(activity, Localization.text(activity,
            "Отменить задание?"), (dialog, panel) -> {
        panel.addView(ui.text(Localization.text(activity,
                "Сохранённые главы сохраняют доступность."), 14, -6114628));
        HubActionRow actions = new HubActionRow(activity); panel.addView(actions);
        compact(actions, "Назад", dialog::dismiss);
        HubTheme.text(compact(actions, "Отменить задание", () -> {
            dialog.dismiss();
            DownloadQueue.controlUrl(activity, row.optString("url"), "cancel");
            signature = ""; refresh();
        }), 16777219);
    }); }
    /**
     * Returns a sorted copy: unfinished rows first, then done, then confirmed unavailable.
     * List.sort is stable, so creation order is kept within each band.
     */
    static List<JSONObject> unfinishedFirst(List<JSONObject> rows) {
        List<JSONObject> result = new ArrayList<>(rows);
        result.sort(Comparator.comparingInt(row -> DownloadFailurePolicy.confirmedUnavailable(row) ? 2 : "done".equals(row.optString("state")) ? 1 : 0));
        return result;
    }

    /**
     * Lists a group's chapters as buttons in the side pane: a tap opens or explains the chapter, a
     * long press opens its menu. A collapsed list shows up to the work's limit and ends with a
     * button that raises it by 30.
     */
    void renderChapters(LinearLayout content, Group group, boolean expanded) { List<JSONObject> files = group.rows;
        // Default limit 30; for example, a work with 75 rows shows 30, then 60, then all 75 after
        // two presses.
        int visibleCount = expanded ? files.size() : Math.min(limits.getOrDefault(group.work, 30), files.size());
        boolean unavailableHeading = false;
        for (int i = 0; i < visibleCount; i++) {
            JSONObject row = files.get(i);
            boolean unavailable = DownloadFailurePolicy.confirmedUnavailable(row);
            // Unavailable rows are sorted last by unfinishedFirst(), so one heading before the
            // first of them covers them all.
            if (unavailable && !unavailableHeading) {
                HubWorkCardUi.sectionHeading(ui, content, "Недоступные главы");
                unavailableHeading = true;
            }
            String label = LibraryUi.chapterDisplayTitle(row) + " · " + Localization.text(activity, unavailable
                    ? "Глава недоступна" : DownloadQueue.status(row.optString("state")));
            String reason = DownloadQueue.reason(activity, row);
            // The reason is added only when it says more than the plain status text.
            if (!reason.equals(Localization.text(activity,
                    DownloadQueue.status(row.optString("state")))))
                label += "\n" + reason;
            if (row.optString("state").equals("running"))
                label += "\nСтраницы: " + row.optString("progress",
                        "получение списка");
            if (row.optBoolean("sourcePaused"))
                label += "\n" + Localization.text(activity,
                        "Доступно только сохранённое содержимое");
            Button button = ui.action(content, label, () -> openOrInfo(row));
            button.setTextSize(13);
            HubTheme.tint(button, -15129813);
            button.setOnLongClickListener(view -> {
                chapterMenu(row);
                return true;
            });
        } if (!expanded && visibleCount < files.size()) { int nextVisible = visibleCount; ui.action(content, "Ещё 30 глав", () -> { limits.put(group.work, nextVisible + 30); selectGroup(group); }); }
    }
    /**
     * Shows a group in the side pane and remembers it in selectedWork so later refreshes keep it
     * selected. Only called on wide layouts; without a side pane it does nothing.
     */
    void selectGroup(Group group) { if (detailPane == null) return; selectedWork = group.work; detailPane.removeAllViews();
        ui.label(detailPane, group.title, 22, -1182990); TextView status = ui.text("", 14, -6114628); groupStatus(status, group); detailPane.addView(status);
        int mask = groupActions(group);
        // Above 1.5× font scale the action buttons stack vertically so their labels are not
        // squeezed.
        LinearLayout controls = new LinearLayout(activity); controls.setOrientation(activity.getResources().getConfiguration().fontScale > 1.5f ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        controls.setBaselineAligned(false); detailPane.addView(controls); if ((mask & PAUSE) != 0) small(controls, "Пауза", () -> control(group.work, "pause"));
        if ((mask & RESUME) != 0) small(controls, "Продолжить", () -> control(group.work, "resume"));
        if ((mask & RETRY) != 0) small(controls, "Повторить", () -> control(group.work, "retry"));
        // The overflow button appears whenever any action is possible, so cancel and delete stay
        // reachable through workMenu().
        if (mask != 0) small(controls, "⋮", () -> workMenu(group)); renderChapters(detailPane, group, false); adapter.notifyDataSetChanged(); }
    /**
     * Opens the work's details page with this screen as its back target; an empty work key is
     * ignored.
     */
    void openWork(Group group) { if (group == null || group.work.isEmpty()) return; ui.workBack = this::show; ui.details(group.work); }
    /**
     * Looks up the saved copy by contentId first and falls back to a URL lookup; null means
     * nothing is saved on the device.
     */
    JSONObject localFor(JSONObject row) { JSONObject local = row.optString("contentId").isEmpty() ? null : activity.contentStore.find(row.optString("contentId"));
        return local != null ? local : ui.find(row.optString("url")); }
    /**
     * Opens the saved copy when there is one. Otherwise it shows the queue's reason with one
     * action. The action runs by state, not by label: error retries, paused resumes, and anything
     * else opens chapterMenu().
     */
    void openOrInfo(JSONObject row) { JSONObject local = localFor(row); if (local != null) { ui.workBack = this::show; activity.openOffline(local, "downloads"); return; }
        String state = row.optString("state"); AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle(LibraryUi.chapterDisplayTitle(row))
                .setMessage(DownloadQueue.reason(activity, row)).setNegativeButton(Localization.text(activity, "Закрыть"), null);
        String action = DownloadFailurePolicy.confirmedUnavailable(row)
                ? "Проверить снова"
                : state.equals("error") ? "Повторить"
                        : state.equals("paused") ? "Продолжить"
                                : "Действия загрузки";
        dialog.setPositiveButton(Localization.text(activity, action),
                (ignored, which) -> { if (state.equals("error") || state.equals("paused")) DownloadQueue.controlUrl(activity, row.optString("url"), state.equals("error") ? "retry" : "resume");
                    else chapterMenu(row); });
        // The site button appears only for URLs that UrlPolicy accepts as site pages.
        if (UrlPolicy.site(row.optString("url"))) dialog.setNeutralButton(
                Localization.text(activity, "Открыть на сайте"),
                (ignored, which) -> activity.showSite(row.optString("url")));
        dialog.show(); }
    /**
     * A saved chapter offers open and delete. A queued one offers a state action, move to front,
     * and cancel, then forces a rebuild. The state action retries on error, pauses active jobs and
     * resumes the rest.
     */
    void chapterMenu(JSONObject row) { JSONObject local = localFor(row); AlertDialog.Builder dialog;
        if (local != null) dialog = new AlertDialog.Builder(activity).setTitle(LibraryUi.chapterDisplayTitle(row)).setItems(
                        new String[] { "Открыть", "Удалить с устройства" },
                        (ignored, which) -> { if (which == 0) { ui.workBack = this::show; activity.openOffline(local, "downloads"); } else confirmDelete(local); });
        else { String state = row.optString("state"); String action = DownloadFailurePolicy.confirmedUnavailable(row) ? "Проверить снова"
                : state.equals("error") ? "Повторить" : DownloadQueue.active(state) ? "Приостановить" : "Продолжить";
            dialog = new AlertDialog.Builder(activity).setTitle(LibraryUi.chapterDisplayTitle(row)).setItems(new String[] { action, "В начало очереди", "Отменить" },
                    (ignored, which) -> { if (which == 0) DownloadQueue.controlUrl(activity, row.optString("url"), state.equals("error") ? "retry" : DownloadQueue.active(state) ? "pause" : "resume");
                        if (which == 1) DownloadQueue.promote(activity, row.optString("url"));
                        if (which == 2) DownloadQueue.controlUrl(activity, row.optString("url"), "cancel");
                        signature = ""; refresh(); }); }
        dialog.show(); }
    /**
     * Deletes one saved chapter on the CLEAN thread after confirmation, then refreshes on the main
     * thread.
     */
    void confirmDelete(JSONObject row) { HubSheet.panel(activity, Localization.text(activity,
            "Удалить скачанную главу?"), (dialog, panel) -> {
        panel.addView(ui.text(Localization.text(activity,
                "История чтения и позиция останутся."), 14, -6114628));
        HubActionRow actions = new HubActionRow(activity); panel.addView(actions);
        compact(actions, "Отмена", dialog::dismiss);
        HubTheme.text(compact(actions, "Удалить", () -> {
            dialog.dismiss(); CLEAN.execute(() -> { activity.contentStore.delete(row); activity.handler.post(() -> { signature = ""; refresh(); });
            });
        }), 16777219);
    }); }
    /**
     * Offers every group action as a row and dims the ones the mask does not allow. Retry is the
     * exception and is added only when the mask allows it. Priority depends on whether any row can
     * be moved up at this moment.
     */
    void workMenu(Group group) { if (group == null || group.work == null || group.work.isEmpty()) return;
        int mask = groupActions(group); long now = System.currentTimeMillis();
        boolean canPromote = false; for (JSONObject row : group.all()) if (DownloadQueue.canPrioritize(row, now)) { canPromote = true; break; }
        boolean priority = canPromote;
        HubSheet.panel(activity, Localization.text(activity, "Действия группы"),
                (dialog, panel) -> { panel.setTag("hub:downloads-group-menu");
        HubRowGroup actions = HubRowGroup.dense(ui, panel);
                    groupAction(dialog, actions, "pause", "Пауза группы", "", (mask & PAUSE) != 0, () -> control(group.work, "pause"));
                    groupAction(dialog, actions, "resume", "Продолжить группу", "",
                            (mask & RESUME) != 0, () -> control(group.work, "resume"));
                    groupAction(dialog, actions, "priority", "Поднять приоритет", "Для доступных заданий", priority,
                            () -> DownloadQueue.promoteWork(activity, group.work));
                    groupAction(dialog, actions, "cancel", "Отменить задания",
                            "Скачанные файлы доступны", (mask & CANCEL) != 0, () ->
                            groupConfirm("cancel", "Отменить задания произведения?",
                                    "Доступ к скачанным главам сохраняется.",
                                    "Отменить задания",
                                    () -> control(group.work, "cancel")));
                    groupAction(dialog, actions, "delete",
                            "Удалить скачанные главы",
                            "Файлы выбранного произведения", (mask & DELETE) != 0,
                            () -> deleteWork(group));
                    if ((mask & RETRY) != 0) groupAction(dialog, actions,
                            "retry", "Повторить ошибки", "", true,
                            () -> control(group.work, "retry"));
        }); }
    /**
     * Adds one navigation row to the sheet. Disabled rows stay visible but ignore taps and are
     * drawn at 45% opacity. The delete label comes from a localization key and falls back to the
     * given label when that lookup is empty.
     */
    void groupAction(Dialog dialog, HubRowGroup group,
                     String key, String label, String detail, boolean enabled,
                     Runnable action) {
        String displayLabel;
        if (key.equals("delete"))
            displayLabel = Localization.valueForKey(activity,
                    "hubui.group.removeSaved",
                    Localization.effectiveLanguage(activity));
        else displayLabel = Localization.text(activity, label);
        if (displayLabel.isEmpty()) displayLabel = Localization.text(activity, label);
        // The tag and enabled state go on the row container two levels above the returned view.
        View row = (View) HubRowGroup.navigation(ui, group, displayLabel, detail, () -> {
            if (!enabled) return; dialog.dismiss(); action.run(); },
                true).getParent().getParent();
        row.setTag("hub:downloads-group-action:" + key); row.setEnabled(enabled);
        row.setAlpha(enabled ? 1f : .45f);
    }

    /**
     * Generic two-button confirmation sheet; the task runs only after the sheet is dismissed, on
     * the main thread.
     */
    void groupConfirm(String key, String title, String message, String action, Runnable task) {
        HubSheet.panel(activity, Localization.text(activity, title), (dialog, panel) -> { panel.setTag("hub:downloads-group-" + key + "-confirm");
            HubWorkCardUi.gaps(panel, 12); TextView text = ui.text(Localization.text(activity, message), 14, -6114628); text.setIncludeFontPadding(false); HubTheme.linearTextSize(text, 14); HubTheme.lineBox(text, 1.45F); panel.addView(text, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout actions = new LinearLayout(activity); actions.setBaselineAligned(false); panel.addView(actions, new LinearLayout.LayoutParams(-1, -2));
            Button cancel = ui.chip("Отмена", dialog::dismiss); HubTheme.button(cancel, false); cancel.setTag("hub:downloads-group-confirm:" + key + ":cancel"); actions.addView(cancel, new LinearLayout.LayoutParams(0, -1, 1));
            Button confirm = ui.chip(action, () -> { dialog.dismiss(); task.run(); }); HubTheme.dangerButton(confirm); confirm.setTag("hub:downloads-group-confirm:" + key + ":accept");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1); params.setMarginStart(ui.dp(8)); actions.addView(confirm, params);
        }); }

    /**
     * After confirmation, deletes on the CLEAN thread every saved summary whose work matches the
     * group, then forces a rebuild. Work matching uses activity.workOf(), not the queue's work
     * key.
     */
    void deleteWork(Group group) { groupConfirm("delete", "Удалить скачанные главы?",
            "Будут удалены локальные файлы выбранного произведения. История и прогресс сохраняются.",
            "Удалить файлы",
            () -> CLEAN.execute(() -> { for (JSONObject saved : activity.contentStore.summaries()) if (group.work.equals(activity.workOf(saved))) activity.contentStore.delete(saved); activity.handler.post(() -> { signature = ""; refresh(); }); })); }
    /**
     * The three arrays are matched by index; the quota row has a null icon.
     */
    void globalMenu() { HubSheet.panel(activity, Localization.text(activity, "Действия загрузок"),
            (dialog, panel) -> { HubRowGroup actions = HubRowGroup.dense(ui, panel);
                    String[] labels = { "Хранилище", "Очистить прочитанные главы",
                                    "Уведомления", "Квота и устройства" }; String[] icons = { "folder", "trash", "bell", null };
                    Runnable[] handlers = { () -> new SettingsUi(activity, this::show).storage(), () -> ReadChaptersCleanupUi.open(activity),
                            () -> new SettingsUi(activity, this::show).notifications(), () -> new HubCommunityUi(activity).quota(this::show) };
                            for (int i = 0; i < labels.length; i++) { final Runnable action = handlers[i]; HubRowGroup.navigation(ui, actions,
                                        Localization.text(activity, labels[i]), "", () -> { dialog.dismiss(); action.run(); }, true, icons[i]); } }); }
    /**
     * Labels and actions are added in pairs so their indexes stay aligned. Retry and cancel-all
     * appear only when the last refresh saw errors or current jobs.
     */
    void advancedMenu() {
        List<String> labels = new ArrayList<>();
        List<Runnable> runnables = new ArrayList<>();
        labels.add("Другие фильтры"); runnables.add(this::advancedFilters);
        if (lastErrorCount > 0) { labels.add("Повторить ошибки");
            runnables.add(() -> control("", "retry")); }
        if (pendingQueue) { labels.add("Отменить все незавершённые");
            runnables.add(this::confirmCancelAll); }
        labels.add("Очистить временные файлы и старые записи");
        runnables.add(this::cleanup);
        labels.add("Настройки скачивания");
        runnables.add(() -> new SettingsUi(activity, this::show).downloads());
        labels.add("Показатели загрузок");
        runnables.add(() -> HubSheet.panel(activity, Localization.text(
                activity, "Показатели загрузок"),
                (dialog, panel) -> panel.addView(ui.text(statistics + "\n\n"
                        + Localization.text(activity, "Скачанные главы — проверенные файлы на этом устройстве. "
                                + "Текущая очередь — незавершённые задания. Страницы считаются отдельно внутри "
                                + "скачиваемой главы; частичные файлы не входят в готовые главы."), 14,
                        -1182990))));
        // Labels are localized in place just before the sheet is shown.
        for (int i = 0; i < labels.size(); i++) labels.set(i,
                Localization.text(activity, labels.get(i)));
        HubSheet.choices(activity, Localization.text(activity,
                "Дополнительные действия"),
                labels.toArray(new String[0]), runnables.toArray(new Runnable[0]));
    }
    /**
     * Cancels the whole queue after confirmation; saved chapters are not touched.
     */
    void confirmCancelAll() { HubSheet.panel(activity, Localization.text(activity,
            "Отменить всю очередь?"), (dialog, panel) -> {
        panel.addView(ui.text(Localization.text(activity,
                "Уже скачанные главы останутся."), 14, -6114628));
        HubActionRow actions = new HubActionRow(activity); panel.addView(actions);
        compact(actions, "Назад", dialog::dismiss);
        HubTheme.text(compact(actions, "Отменить очередь", () -> {
            dialog.dismiss(); control("", "cancel");
        }), 16777219);
    }); }
    /**
     * Runs a full maintenance pass on the CLEAN thread and reports partial downloads, records and
     * bytes removed, then forces a rebuild.
     */
    void cleanup() { CLEAN.execute(() -> { DownloadMaintenance.Result result = DownloadMaintenance.cleanup(activity, true);
            activity.handler.post(() -> { activity.toast("Очистка: " + result.partials + " временных загрузок · " + result.records + " записей · " + Formatter.formatFileSize(activity, result.bytes)); signature = ""; refresh(); }); }); }
    /**
     * Set.add() returns false when the work is already present, so one call flips the expanded
     * state.
     */
    void toggle(String work) { if (!expanded.add(work)) expanded.remove(work); adapter.notifyDataSetChanged(); }
    /**
     * Every queue command ends by clearing signature and refreshing so the result shows without
     * waiting for the store event. The whole-queue buttons pass an empty work.
     */
    void control(String work, String action) { DownloadQueue.control(activity, work, action); signature = ""; refresh(); }

    /** Saved-chapter row with its own delete button. */
    final class SavedCard extends TaskCard {
        /**
         * 48 dp icon-only button; its accessible name is set in bind() to include the chapter
         * title.
         */
        final Button delete;
        /**
         * Unlike a task row, tapping the title opens the chapter itself instead of its group.
         */
        SavedCard() { super(); setGravity(Gravity.CENTER_VERTICAL); setPadding(0, ui.dp(5), 0, ui.dp(5));
            title.setOnClickListener(view -> openOrInfo(entry.job));
            delete = new Button(activity); HubTheme.textButton(delete); delete.setText("");
            int pad = (ui.dp(48) - ui.dp(21)) / 2; delete.setPadding(pad, 0, pad, 0);
            delete.setCompoundDrawablesWithIntrinsicBounds(new HubTheme.Icon(activity, "trash", -1182990), null, null, null);
            addView(delete, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
            // A chapter with no saved copy found at tap time is left as is.
            delete.setOnClickListener(view -> { JSONObject local = localFor(entry.job); if (local != null) confirmDelete(local); }); }
        /**
         * Hides status and progress, which saved rows do not use. The reason line shows the work
         * title on the root list and a "on device" note inside a work, where the title is already
         * in the header.
         */
        @Override void bind(Entry entry) { super.bind(entry); setTag("hub:saved-chapter:" + entry.job.optString("url"));
            title.setText(LibraryUi.chapterDisplayTitle(entry.job)); status.setVisibility(GONE); progress.setVisibility(GONE);
            Localization.literalText(reason, detailWork.isEmpty() ? entry.group.title
                    : Localization.text(activity, "На устройстве")); reason.setVisibility(VISIBLE);
            stateMark.setImageDrawable(new HubTheme.Icon(activity, "check", -6114628));
            delete.setContentDescription(Localization.text(activity, "Удалить файл главы") + ": " + LibraryUi.chapterDisplayTitle(entry.job)); }
    }

    /**
     * Row for one queue task: state icon, title, status, reason, optional progress bar and one
     * action button. It is also the base of SavedCard.
     */
    class TaskCard extends LinearLayout { final ImageView stateMark; final TextView title, status, reason; final ProgressBar progress; final Button action;
        Entry entry; final Paint line = new Paint();
        /**
         * setWillNotDraw(false) is needed because onDraw() paints the bottom divider.
         */
        boolean divider = true; TaskCard() { super(DownloadsUi.this.activity); setOrientation(HORIZONTAL); setGravity(Gravity.TOP); setMinimumHeight(ui.dp(60)); setPadding(0, ui.dp(8), 0, ui.dp(8));
            HubTheme.touchBackground(this, -15722724, 0); setWillNotDraw(false);
            stateMark = new ImageView(activity);
            stateMark.setPadding(ui.dp(7), ui.dp(8), ui.dp(7), ui.dp(8));
            stateMark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            stateMark.setBackground(HubTheme.shape(activity, -14401990, 9, false));
            addView(stateMark, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(34))); LinearLayout textColumn = new LinearLayout(activity);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            textColumn.setPadding(0, ui.dp(2), 0, 0);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
            textParams.setMarginStart(ui.dp(8));
            textParams.setMarginEnd(ui.dp(8));
            addView(textColumn, textParams); title = ui.text("", 15, -1182990); title.setIncludeFontPadding(false); title.setTypeface(Typeface.create(Typeface.DEFAULT, 650, false));
            title.setLineHeight(Math.round(title.getTextSize() * 1.38F));
            textColumn.addView(title); title.setOnClickListener(view -> openGroup(entry.group)); status = ui.text("", 12, -6114628); status.setIncludeFontPadding(false);
            status.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
            status.setLineHeight(Math.round(status.getTextSize() * 1.3F)); textColumn.addView(status);
            reason = ui.text("", 12, -6114628); reason.setIncludeFontPadding(false);
            reason.setLineHeight(Math.round(reason.getTextSize() * 1.38F));
            textColumn.addView(reason); progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal); HubTheme.applyTree(progress);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, ui.dp(4));
            progressParams.topMargin = ui.dp(6);
            textColumn.addView(progress, progressParams); action = new Button(activity); HubTheme.textButton(action); action.setMaxWidth(ui.dp(100)); addView(action, new LinearLayout.LayoutParams(-2, -2));
            // The action is recomputed from the row at tap time, so it follows pause changes made
            // since binding. "Детали", "Читать" and the site action open views; every other label
            // sends retry, resume or pause for the row's URL.
            action.setOnClickListener(view -> { JSONObject row = entry.job; String target = rowState(row).action; if (target.equals("Открыть на сайте")) activity.showSite(row.optString("url")); else if (target.equals("Детали")) taskDetails(row); else if (target.equals("Читать")) openOrInfo(row); else { DownloadQueue.controlUrl(activity, row.optString("url"), target.equals("Повторить") || target.equals("Проверить снова") ? "retry" : target.equals("Продолжить") ? "resume" : "pause"); signature = ""; refresh(); } });
            // The divider is a 1 dp line drawn half a stroke above the bottom edge so it stays
            // inside the view.
            setOnLongClickListener(view -> { chapterMenu(entry.job); return true; }); } @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (divider) { line.setColor(HubTheme.color(16777221)); line.setStrokeWidth(ui.dp(1)); canvas.drawLine(0, getHeight() - ui.dp(1) / 2f, getWidth(), getHeight() - ui.dp(1) / 2f, line); } }
        /**
         * On the root list the title carries the work title too, because rows from many works are
         * mixed there.
         */
        void bind(Entry entry) { this.entry = entry; JSONObject row = entry.job; RowState state = rowState(row); setTag("hub:download-task:" + row.optString("url")); LibraryTile.set(title, LibraryUi.chapterDisplayTitle(row) + (detailWork.isEmpty() ? " · " + entry.group.title : ""));
            stateMark.setImageDrawable(new HubTheme.Icon(activity, state.icon, state.tone));
            stateMark.setContentDescription(null); HubTheme.text(status, state.tone);
            LibraryTile.set(status, Localization.text(activity, state.label));
            // With no page total the bar is indeterminate, and the visibility check below hides it
            // unless the row is active with a known total.
            bindReason(reason, row, state); int total = row.optInt("pagesTotal"), done = row.optInt("pagesDone"); progress.setIndeterminate(total <= 0); if (total > 0) { progress.setMax(total); progress.setProgress(Math.max(0, Math.min(done, total))); }
            progress.setVisibility(state.active && total > 0 ? View.VISIBLE : View.GONE); LibraryTile.set(action, Localization.text(activity, state.action));
            action.setContentDescription(Localization.text(activity, state.action) + ": " + LibraryUi.chapterDisplayTitle(row)); }
    }
    /**
     * Work row in the list; a long press opens the group's action sheet and a tap opens the group.
     */
    final class DownloadCard extends HubWorkCardUi.WorkRow { Group group; DownloadCard() { super(DownloadsUi.this.ui); setOnLongClickListener(view -> { if (group != null) DownloadsUi.this.workMenu(group); return true; }); }
        void bind(Group group) { this.group = group; for (JSONObject job : group.rows) DownloadsUi.currentJob(job);
            String summary = Localization.text(DownloadsUi.this.activity, "Скачанные главы");
            // Groups with current jobs show live counts and the source of their first row;
            // saved-only groups just say they hold saved chapters.
            if (group.jobs > 0) {
                summary = DownloadsUi.workSummary(DownloadsUi.this.activity, group.all());
                List<JSONObject> content = group.all();
                if (!content.isEmpty()) {
                    String source = SourceCatalog.title(content.get(0));
                    if (!source.isEmpty()) summary += " · " + source;
                }
            }
            // WorkRow is fed a small JSON object built from the group. The JSONException from
            // put() is turned into an unchecked exception.
            try { super.bind(new JSONObject().put("url", group.work).put("title", group.title).put("cover", group.info == null ? "" : group.info.optString("cover")).put("catalogCover", group.info == null ? "" : group.info.optString("catalogCover")), summary, () -> DownloadsUi.this.openGroup(this.group)); setTag("hub:download-work:" + group.work); }
            catch (JSONException error) { throw new IllegalStateException(error); } }
    }
}
