/*
 * Builds a paginated reading-history screen. It shows either the newest record per work or every
 * record, globally or limited to one work. show() resets state, mounts a fresh Page and calls
 * load(). load() runs read() on ui.indexWorker to build a Snapshot, then posts back to the main
 * handler, where render() fills a ListView with a header, the Adapter rows and a paging footer.
 * Page registers the changed listener with LocalState only while the screen is eligible, and
 * changes to matching keys schedule a debounced refresh. The generation and owner captured in
 * show() let results that arrive after a newer screen opened be dropped.
 */
package me.zaza.reader;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Paginated reading history screen. */
final class HubReadingHistoryUi {
  /**
   * Rows per page; read() keeps up to requested offset plus PAGE plus one records in all-records
   * mode.
   */
  static final int PAGE = 100;
  /**
   * Orders newest first by time(), breaking ties by ascending id, or url when id is absent. For
   * example, two records both at time 500 with ids "a" and "b" sort "a" before "b", which keeps
   * the order stable across loads.
   */
  static final Comparator<JSONObject> NEWEST = (left, right) -> {
    int byTime = Long.compare(time(right), time(left));
    return byTime != 0 ? byTime
        : left.optString("id", left.optString("url"))
            .compareTo(right.optString("id", right.optString("url")));
  };

  final LibraryUi ui;
  final MainActivity activity;
  final LocalState localState;
  /**
   * Empty means global history; otherwise only records whose work() equals this value are shown,
   * under that work's card.
   */
  final String scopeWork;
  /**
   * Selects all-records mode; each mode keeps its own scroll anchor in allFirst/allTop or
   * latestFirst/latestTop.
   */
  boolean all;
  int offset;
  int allFirst;
  int allTop;
  int latestFirst;
  int latestTop;
  /**
   * Offset of the latest-mode page, so back from all records returns to the same page.
   */
  int latestOffset;
  String owner;
  /**
   * Copy of activity.openGeneration taken in show(); posted results compare against it to drop
   * stale work.
   */
  long generation;
  /**
   * Volatile because changed() reads it; changed() takes a local copy before testing it.
   */
  volatile Page page;
  Snapshot snapshot;
  Adapter adapter;
  ListView list;
  LinearLayout footer;
  LinearLayout scopeHeader;
  HubListScrollPane scrollPane;
  Runnable parentBack;
  boolean watchingWork;
  boolean mounted;
  /**
   * Guards against stacking refresh posts: only the caller that flips it from false to true posts,
   * and refresh() clears it.
   */
  final AtomicBoolean posted = new AtomicBoolean();
  final Runnable refresh = this::refresh;
  final LocalState.Listener changed = this::changed;
  /**
   * Set whenever data may be stale; load() clears it, and it is checked again after a load to
   * trigger another one.
   */
  volatile boolean dirty = true;
  boolean loading;
  boolean failed;
  /**
   * Minus one means nothing has loaded since show(); observe() relies on this to tell first
   * registration from a re-registration.
   */
  long loadedRevision = -1;
  /**
   * Signature of the last rendered state; null forces the next render() to rebuild.
   */
  String rendered;

  HubReadingHistoryUi(LibraryUi ui, String scopeWork) {
    this.ui = ui;
    activity = ui.a;
    localState = ui.db;
    this.scopeWork = scopeWork;
  }

  /**
   * Clears posted first so changes arriving during this load can schedule another refresh.
   */
  void refresh() {
    posted.set(false);
    if (eligible() && !failed) load();
  }

  /**
   * Reacts only to history, work and content keys, and posts only while the page observes.
   * Repeated changes within 100 ms fold into one refresh because of posted.
   */
  void changed(String key) {
    if (key.startsWith("history:") || key.startsWith("work:") || key.startsWith("content:")) {
      dirty = true;
      Page current = page;
      if (current != null && current.observing && posted.compareAndSet(false, true)) {
        activity.handler.postDelayed(refresh, 100);
      }
    }
  }

  /**
   * Global history with no work scope.
   */
  HubReadingHistoryUi(LibraryUi ui) { this(ui, ""); }
  /**
   * Returns the second argument when the effective language is "en", otherwise the first.
   */
  String tr(String ru, String en) { return "en".equals(Localization.effectiveLanguage(activity)) ? en : ru; }
  /**
   * True only while the page exists, the activity is alive, and the generation and owner still
   * match what show() captured.
   */
  boolean owns() {
    return page != null && !activity.isDestroyed() && !activity.isFinishing()
        && generation == activity.openGeneration && owner.equals(SourceWorkLinks.owner(activity));
  }
  /**
   * Adds that the page is attached, shown, in a visible window that has focus; loads and results
   * are applied only then.
   */
  boolean eligible() {
    return owns() && page.isAttachedToWindow() && page.isShown()
        && page.getWindowVisibility() == View.VISIBLE && activity.hasWindowFocus();
  }

  /**
   * Stores the first visible list position and its top edge relative to the padding, for the
   * current mode. The header counts as position zero, so the anchor may be the header.
   */
  void saveAnchor() {
    if (list == null || list.getChildCount() == 0) return;
    int first = list.getFirstVisiblePosition();
    int top = list.getChildAt(0).getTop() - list.getPaddingTop();
    if (all) { allFirst = first; allTop = top; } else { latestFirst = first; latestTop = top; }
  }

  /**
   * Only latest mode captures nativeBack, so paging or switching to all records keeps the original
   * parent as the back target.
   */
  void rememberParent() { if (!all) parentBack = activity.nativeBack; }

  /**
   * Resets all per-screen state and rebuilds the page; every navigation inside this screen goes
   * through here.
   */
  void show(int requestedOffset, boolean allRecords) {
    ui.readingHistory = this;
    scopeHeader = null;
    watchingWork = false;
    saveAnchor();
    // Moving to another page in the same mode starts that page at the top; switching mode keeps
    // the other mode's anchor.
    if (all == allRecords && offset != Math.max(0, requestedOffset)) {
      if (allRecords) { allTop = 0; allFirst = 0; } else { latestTop = 0; latestFirst = 0; }
    }
    all = allRecords;
    offset = Math.max(0, requestedOffset);
    if (!all) latestOffset = offset;
    if (scopeWork.isEmpty()) {
      ui.screen(tr(all ? "\u0412\u0441\u0435 \u0437\u0430\u043f\u0438\u0441\u0438" : "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0447\u0442\u0435\u043d\u0438\u044f",
          all ? "All records" : "Reading history"), "");
      ui.work = "";
      activity.selectTab("library");
      // Falls back to the library home when no parent back action was remembered.
      if (parentBack == null) parentBack = ui::home;
      // Back from all records returns to latest mode at the remembered offset.
      ui.setBack(all ? () -> show(latestOffset, false) : parentBack);
    } else {
      // The work card is built by ui and detached from its parent so it can become the list header
      // in render().
      scopeHeader = ui.workCard(scopeWork, "history");
      ui.workCardOffset = offset;
      ((android.view.ViewGroup) scopeHeader.getParent()).removeView(scopeHeader);
      scopeHeader.setPadding(0, 0, 0, 0);
      new HubWorkDetailsUi(ui, scopeWork, ui.workItem(scopeWork)).context(scopeHeader);
    }
    // Captured before load() so its posted result can be matched against this show().
    generation = activity.openGeneration;
    owner = SourceWorkLinks.owner(activity);
    loading = false;
    failed = false;
    dirty = true;
    mounted = false;
    // These resets make render() build a new list instead of reusing one from the previous page.
    loadedRevision = -1;
    snapshot = null;
    adapter = null;
    list = null;
    page = new Page();
    page.setTag(!scopeWork.isEmpty()
        ? "hub:work-card:history"
        : all ? "hub:history-all-records" : "hub:history-page");
    activity.content.removeAllViews();
    activity.content.addView(page,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // addView can fire onAttachedToWindow while mounted is still false, so observe() is called
    // explicitly once mounted is set.
    mounted = true;
    loadingSurface();
    load();
    page.observe();
  }
  void reopen() { show(offset, all); }

  /**
   * Short date and time, in the UK locale for English and Russian otherwise.
   */
  DateFormat dateFormat() {
    return DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT,
        "en".equals(Localization.effectiveLanguage(activity)) ? java.util.Locale.UK
            : new java.util.Locale("ru"));
  }

  /**
   * Works only when a list is already showing. It refreshes the date format and re-renders; the
   * signature includes language, font scale and theme, so any of these changes forces a rebuild.
   */
  void configurationChanged() {
    if (!mounted || !owns() || !page.isAttachedToWindow() || !page.isShown()
        || snapshot == null || list == null || adapter == null) return;
    saveAnchor();
    adapter.date = dateFormat();
    render();
  }

  /**
   * Marks dirty even when it returns early, so a later observe() sees the pending change.
   */
  void request() {
    dirty = true;
    if (failed || !mounted || !eligible() || !posted.compareAndSet(false, true)) return;
    activity.handler.postDelayed(refresh, 100);
  }

  /**
   * Clearing rendered and list makes the next render() build a fresh list over this placeholder.
   */
  void loadingSurface() {
    rendered = null;
    page.removeAllViews();
    list = null;
    adapter = null;
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(22));
    page.addView(content, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    HubLibraryStateUi.loading(ui, content);
  }

  /**
   * Runs one read at a time; a call during a read only sets dirty, and the completion then calls
   * request().
   */
  void load() {
    if (!owns() || failed) return;
    if (loading) { dirty = true; return; }
    loading = true;
    dirty = false;
    long scheduled = generation;
    // Revision is captured before reading so a write that happens during the read is detected
    // afterwards.
    long revision = LocalState.READING_REVISION.get();
    boolean allRecords = all;
    int requested = offset;
    ui.indexWorker.execute(() -> {
      try {
        Snapshot nextSnapshot = read(localState, allRecords, requested);
        activity.handler.post(() -> {
          // Drops the result if show() ran again or the screen no longer belongs to this activity
          // state.
          if (scheduled != generation || !owns()) return;
          loading = false;
          // A hidden screen keeps its old view and marks dirty so observe() reloads once it is
          // visible again.
          if (!eligible()) { dirty = true; return; }
          loadedRevision = revision;
          // The anchor is saved before the snapshot swap so render() restores the same scroll
          // position.
          saveAnchor();
          snapshot = nextSnapshot;
          // read() may clamp the offset, for example to the last page when records were removed.
          offset = nextSnapshot.offset;
          render();
          // Reloads when changes arrived during the read.
          if (dirty || LocalState.READING_REVISION.get() != revision) request();
        });
      } catch (Exception ignored) {
        activity.handler.post(() -> {
          if (scheduled != generation || !owns()) return;
          loading = false;
          dirty = true;
          if (!eligible()) return;
          failed = true;
          rendered = null;
          page.removeAllViews();
          list = null;
          adapter = null;
          LinearLayout content = new LinearLayout(activity);
          content.setOrientation(LinearLayout.VERTICAL);
          content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(22));
          page.addView(content, new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT));
          // Retry clears failed and shows the loading placeholder before reading again.
          HubLibraryStateUi.error(ui, content, () -> {
            if (!eligible()) return;
            failed = false;
            loadingSurface();
            load();
          });
        });
      }
    });
  }

  /**
   * Uses readAt when positive, else updatedAt floored at zero; readAt 0 and updatedAt -5 gives 0.
   */
  static long time(JSONObject json) {
    long readAt = json.optLong("readAt");
    return readAt > 0 ? readAt : Math.max(0, json.optLong("updatedAt"));
  }
  /**
   * Uses the explicit work field, else derives it from url; if derivation throws, the url itself
   * becomes the work.
   */
  static String work(JSONObject json) {
    String raw = json.optString("work");
    if (!raw.isEmpty()) return raw;
    String url = json.optString("url");
    try { return SyncPolicy.work(url); }
    catch (Exception ignored) { return url; }
  }

  /**
   * Builds one page of entries from every history record. In all-records mode it keeps a bounded
   * heap of the newest records; in latest mode it keeps the newest record per work.
   */
  Snapshot read(LocalState state, boolean allRecords, int requested) {
    if (ReaderStateWrites.main()) throw new IllegalStateException("history projection must run off main");
    // With requested 200 the limit is 301, one more than the page end; the long arithmetic and cap
    // avoid int overflow.
    int limit = (int) Math.min(Integer.MAX_VALUE, Math.max(0, requested) + PAGE + 1L);
    Map<String, JSONObject> heads = new HashMap<>();
    // Reversed NEWEST makes the heap head the oldest record, so poll() evicts it and the newest
    // limit records remain.
    PriorityQueue<JSONObject> all = new PriorityQueue<>(Math.min(limit, 256), NEWEST.reversed());
    // Counts every matching record, including evicted ones, so total reflects the full history; an
    // array lets the lambda update it.
    int[] entries = {0};
    state.forEach("history:", (key, value) -> {
      JSONObject compact = LibraryUi.compactHistory(value);
      if (!scopeWork.isEmpty() && !scopeWork.equals(work(compact))) return;
      if (allRecords) {
        entries[0]++;
        all.add(compact);
        if (all.size() > limit) all.poll();
      } else {
        String work = work(compact);
        // Records without a work group under their own history key, so each stays a separate row.
        String head = work.isEmpty() ? key : work;
        JSONObject current = heads.get(head);
        if (current == null || NEWEST.compare(compact, current) < 0) heads.put(head, compact);
      }
    });
    List<JSONObject> rows = new ArrayList<>(!allRecords ? heads.values() : all);
    rows.sort(NEWEST);
    int total = allRecords ? entries[0] : rows.size();
    // Clamps the offset to the last page start. With total 250 that is (249 / 100) * 100 = 200, so
    // a request for 500 becomes 200; total 0 gives 0.
    int current = Math.max(0, Math.min(requested, Math.max(0, ((total - 1) / PAGE) * PAGE)));
    // Since current never exceeds requested, the kept rows always cover a full page when enough
    // records exist.
    int end = Math.min(current + PAGE, rows.size());
    List<Entry> result = new ArrayList<>();
    Set<String> pending = new HashSet<>();
    Map<String, Long> coverStamps = new HashMap<>();
    for (JSONObject compact : rows.subList(current, end)) {
      String rowWork = work(compact);
      JSONObject item = LibraryUi.compactFields(state.get("work:" + rowWork));
      // The row's work replaces any stored url so covers and navigation use the work key.
      try { item.put("url", rowWork); } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
      if (item.optString("title").isEmpty() && !rowWork.isEmpty()) pending.add(rowWork);
      // Cover timestamps are looked up once per work; an empty work gives 0. The stamp is part of
      // the signature, so a changed cover file forces a rebuild.
      long coverStamp = coverStamps.computeIfAbsent(rowWork,
          (Function<String, Long>) key -> key.isEmpty() ? 0L
              : CoverLoader.saved(activity, key).lastModified());
      result.add(new Entry(compact, item, coverStamp));
    }
    // Untitled works take a title from content summaries, preferring workTitle. A work leaves
    // pending on its first usable title, and every row of that work receives it.
    if (!pending.isEmpty()) {
      try {
        activity.contentStore.forEachSummary(summary -> {
          String summaryWork = activity.workOf(summary);
          if (!pending.contains(summaryWork)) return;
          String title = summary.optString("workTitle").trim();
          if (title.isEmpty()) title = summary.optString("title").trim();
          if (title.isEmpty()) return;
          pending.remove(summaryWork);
          for (Entry row : result) {
            if (row.work.equals(summaryWork) && row.item.optString("title").isEmpty()) {
              try { row.item.put("title", title); }
              catch (JSONException impossible) { throw new IllegalStateException(impossible); }
            }
          }
        });
      } catch (RuntimeException ignored) { }
    }
    // Fallback title: the history workTitle, else the history title when there is no work, else
    // the work string itself.
    for (Entry row : result) {
      if (row.item.optString("title").isEmpty()) {
        try {
          row.item.put("title", row.history.optString("workTitle",
              row.work.isEmpty() ? row.history.optString("title") : row.work));
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
      }
    }
    return new Snapshot(Collections.unmodifiableList(result), total, current);
  }

  /**
   * First non-empty id, contentId or url; otherwise the whole JSON text acts as the key.
   */
  static String recordKey(JSONObject json) {
    for (String key : new String[]{"id", "contentId", "url"}) {
      String value = json.optString(key);
      if (!value.isEmpty()) return value;
    }
    return json.toString();
  }
  /**
   * All-records rows are tagged per record and latest rows per work; refreshVisibleActions()
   * matches rows to entries by these tags.
   */
  String tag(Entry entry) {
    return all ? "hub:history-record:" + recordKey(entry.history)
        : "hub:history-open:" + entry.work;
  }

  /**
   * Global rows show the chapter title and progress; scoped rows show progress only, because the
   * chapter title is already the row title.
   */
  String caption(Entry entry) {
    return scopeWork.isEmpty()
        ? Localization.text(activity, LibraryUi.chapterDisplayTitle(entry.history))
            + " \u00b7 " + progress(entry.history)
        : progress(entry.history);
  }

  /**
   * Encodes everything render() draws. Time and completion count only in all-records or scoped
   * mode, the only modes whose rows show them.
   */
  String signature() {
    JSONArray value = new JSONArray().put(scopeWork).put(all).put(offset).put(snapshot.total)
        .put(Localization.effectiveLanguage(activity))
        .put(Float.toString(activity.getResources().getConfiguration().fontScale))
        .put(HubTheme.mode(activity));
    for (Entry entry : snapshot.rows) {
      value.put(new JSONArray().put(tag(entry)).put(entry.item.optString("title"))
          .put(CatalogCoverPolicy.url(entry.item)).put(entry.coverStamp)
          .put(LibraryUi.chapterDisplayTitle(entry.history)).put(caption(entry))
          .put(all || !scopeWork.isEmpty() ? time(entry.history) : 0L)
          .put((all || !scopeWork.isEmpty()) && entry.history.optBoolean("complete")));
    }
    return value.toString();
  }

  /**
   * When nothing visible changed, rebinds the open action of on-screen rows to the entries of the
   * new snapshot, whose history objects may be newer.
   */
  void refreshVisibleActions() {
    if (list == null) return;
    Map<String, Entry> visible = new HashMap<>();
    for (Entry entry : snapshot.rows) visible.put(tag(entry), entry);
    for (int index = 0; index < list.getChildCount(); index++) {
      View child = list.getChildAt(index);
      if (child instanceof HubWorkCardUi.WorkRow) {
        Entry entry = visible.get(String.valueOf(child.getTag()));
        if (entry != null) ((HubWorkCardUi.WorkRow) child).open = () -> open(entry);
      }
    }
  }

  void render() {
    String signature = signature();
    if (signature.equals(rendered)) { refreshVisibleActions(); return; }
    rendered = signature;
    // An empty global history replaces the list with an empty card; a scoped screen keeps the list
    // so the work card header stays, and the card goes into the footer.
    if (snapshot.rows.isEmpty() && scopeWork.isEmpty()) { empty(); return; }

    // The list, header, footer and adapter are built once per show() or placeholder and reused by
    // later renders.
    if (list == null) {
      page.removeAllViews();
      list = new ListView(activity);
      list.setTag("hub:history-list");
      list.setDivider(null);
      list.setDividerHeight(0);
      list.setClipToPadding(false);
      list.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(22));
      LinearLayout header = scopeHeader;
      if (scopeWork.isEmpty()) {
        header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.VERTICAL);
        HubLibraryStatusUi status = new HubLibraryStatusUi(ui, false, null);
        status.setPadding(0, 0, 0, 0);
        ((LinearLayout.LayoutParams) status.notice.getLayoutParams()).topMargin = 0;
        ((LinearLayout.LayoutParams) status.notice.getLayoutParams()).bottomMargin =
            ui.dp(gap());
        status.notice.setLayoutParams(status.notice.getLayoutParams());
        header.addView(status, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView section = HubWorkCardUi.sectionHeading(ui, header, tr(
            all ? "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u043f\u043e\u0437\u0438\u0446\u0438\u044f \u0432 \u043a\u0430\u0436\u0434\u043e\u0439 \u043e\u0442\u043a\u0440\u044b\u0442\u043e\u0439 \u0433\u043b\u0430\u0432\u0435"
                : "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0435 \u0447\u0442\u0435\u043d\u0438\u0435",
            all ? "Latest position in every opened chapter" : "Recent reading"));
        section.setTag("hub:history-heading");
        ((LinearLayout.LayoutParams) section.getLayoutParams()).bottomMargin = ui.dp(gap());
        section.setLayoutParams(section.getLayoutParams());
      }
      header.setLayoutParams(new AbsListView.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));
      // The header is not selectable, so taps on it are not list item clicks.
      list.addHeaderView(header, null, false);
      footer = new LinearLayout(activity);
      footer.setOrientation(LinearLayout.VERTICAL);
      list.addFooterView(footer, null, false);
      adapter = new Adapter();
      list.setAdapter(adapter);
      scrollPane = new HubListScrollPane(ui, list, "hub:history-scroll",
          () -> tr("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0447\u0442\u0435\u043d\u0438\u044f", "Reading history"), progress -> { });
      page.addView(scrollPane, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // The footer is rebuilt on every render because paging buttons and the range depend on offset
    // and total.
    footer.removeAllViews();
    if (snapshot.rows.isEmpty()) emptyCard(footer);
    if (offset > 0) {
      ui.action(footer, tr("\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0438\u0435 ", "Previous ") + PAGE, () -> {
        rememberParent();
        show(Math.max(0, offset - PAGE), all);
      }).setTag("hub:history-previous");
    }
    // With offset 100, 100 rows and total 250, next is offered and the label reads 101–200 of 250.
    if (offset + snapshot.rows.size() < snapshot.total) {
      ui.action(footer, tr("\u0421\u043b\u0435\u0434\u0443\u044e\u0449\u0438\u0435 ", "Next ") + PAGE, () -> {
        rememberParent();
        show(offset + PAGE, all);
      }).setTag("hub:history-next");
    }
    if (snapshot.total > PAGE) {
      ui.label(footer, tr("\u041f\u043e\u043a\u0430\u0437\u0430\u043d\u044b \u0437\u0430\u043f\u0438\u0441\u0438 ", "Showing records ")
          + (offset + 1) + "\u2013" + (offset + snapshot.rows.size()) + tr(" \u0438\u0437 ", " of ")
          + snapshot.total, 13, -6114628);
    }
    adapter.notifyDataSetChanged();
    HubTheme.applyTree(page);
    // Restores the anchor of the current mode after the data change.
    scrollPane.seeker.seek(all ? allFirst : latestFirst, all ? allTop : latestTop);
    // The work card is watched only once per show(); a change reopens at the same offset and mode.
    if (!scopeWork.isEmpty() && !watchingWork) {
      watchingWork = true;
      ui.watchWorkCard(page, scopeWork, this::reopen);
    }
  }

  /**
   * Larger gaps above font scale 1.5.
   */
  int gap() { return activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12; }
  /**
   * Replaces the whole page with a standalone empty card and drops the list so a later render
   * rebuilds it.
   */
  void empty() {
    page.removeAllViews();
    list = null;
    adapter = null;
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(22));
    page.addView(content, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    emptyCard(content);
  }

  void emptyCard(LinearLayout parent) {
    HubLibraryStateUi.Card card = new HubLibraryStateUi.Card(ui);
    card.setTag("hub:history-empty");
    // A polite live region makes accessibility services announce the card when it appears.
    card.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    parent.addView(card, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    FrameLayout iconTile = new FrameLayout(activity);
    iconTile.setBackground(ui.surface(-14401990, 14));
    iconTile.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    ImageView icon = new ImageView(activity);
    icon.setImageDrawable(new HubTheme.Icon(activity, "clock", -6496565));
    iconTile.addView(icon, new FrameLayout.LayoutParams(
        ui.dp(21), ui.dp(21), Gravity.CENTER));
    card.addView(iconTile, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
    TextView title = ui.text(tr("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u043e\u043a\u0430 \u043f\u0443\u0441\u0442\u0430", "No reading history yet"),
        18, -1182990);
    title.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
    HubTheme.lineBox(title, 1.24f);
    title.setAccessibilityHeading(true);
    HubLibraryStateUi.add(ui, card, title, 10);
    TextView detail = ui.text(tr("\u0417\u0434\u0435\u0441\u044c \u043f\u043e\u044f\u0432\u0438\u0442\u0441\u044f \u043c\u0435\u0441\u0442\u043e, \u043d\u0430 \u043a\u043e\u0442\u043e\u0440\u043e\u043c \u0432\u044b \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u043b\u0438\u0441\u044c.",
        "Your reading positions will appear here."), 14, -6114628);
    HubTheme.lineBox(detail, 1.5f);
    HubLibraryStateUi.add(ui, card, detail, 10);
  }

  /**
   * Scoped screens offer one choice that toggles between modes; the global screen offers the
   * work's own history or all records.
   */
  void menu(Entry entry) {
    if (!eligible()) return;
    rememberParent();
    saveAnchor();
    if (!scopeWork.isEmpty()) {
      HubSheet.choices(activity, entry.item.optString("title"),
          new String[]{tr(all ? "\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u043f\u043e\u0437\u0438\u0446\u0438\u044f" : "\u0412\u0441\u0435 \u0437\u0430\u043f\u0438\u0441\u0438",
              all ? "Latest position" : "All records")},
          new Runnable[]{() -> {
            if (!owns()) return;
            // Entering all-records mode from here starts at the top of its first page.
            if (!all) { allTop = 0; allFirst = 0; }
            show(0, !all);
          }});
    } else HubSheet.choices(activity, entry.item.optString("title"),
        new String[]{tr("\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u044f", "Work history"),
            tr("\u0412\u0441\u0435 \u0437\u0430\u043f\u0438\u0441\u0438", "All records")},
        new Runnable[]{() -> {
          // Returning from the work's history reopens this screen at the same offset and mode.
          ui.workBack = this::reopen;
          ui.history(entry.work);
        }, () -> {
          allTop = 0;
          allFirst = 0;
          show(0, true);
        }});
  }

  /**
   * Resolves the local source off the main thread, then checks eligibility, generation and owner
   * again before navigating. With a source it opens the reader and records where it came from;
   * otherwise it shows the work details.
   */
  void open(Entry entry) {
    if (!eligible()) return;
    rememberParent();
    saveAnchor();
    long scheduled = generation;
    String scheduledOwner = owner;
    ui.indexWorker.execute(() -> {
      JSONObject source = ui.historyLocal(entry.history);
      activity.handler.post(() -> {
        if (!eligible() || generation != scheduled || !owner.equals(scheduledOwner)) return;
        boolean plain = scopeWork.isEmpty();
        if (source != null) {
          if (plain) ui.workBack = this::reopen;
          ui.openHistory(source, entry.history);
          activity.readerOriginTab = "";
          activity.readerWorkUrl = entry.work;
          activity.readerWorkSection = scopeWork.isEmpty()
              ? (all ? "global-history-all" : "global-history")
              : (all ? "history" : "history-latest");
          activity.readerWorkOffset = offset;
        } else {
          if (plain) ui.workBack = this::reopen;
          ui.details(entry.work);
        }
      });
    });
  }

  /**
   * Media shows time of total. Image shows a page number from position plus one, at least one, so
   * position 4 of 20 shows page 5 of 20. Text and mixed show a rounded percent clamped to 0–100,
   * so 333 of 1000 gives 33. Other kinds use the library label.
   */
  String progress(JSONObject value) {
    ContentProgress progress = ContentProgress.fromJson(value);
    if (progress.unit == ContentProgress.Unit.MEDIA_TIME_MS) {
      return MediaCore.time(progress.position)
          + (progress.total > 0 ? tr(" \u0438\u0437 ", " of ") + MediaCore.time(progress.total) : "");
    }
    if (progress.kind == ContentKind.IMAGE) {
      long page = Math.max(1, progress.position + 1);
      long total = progress.total;
      return tr("\u0441\u0442\u0440. ", "page ") + page + (total > 0 ? tr(" \u0438\u0437 ", " of ") + total : "");
    }
    if (progress.kind == ContentKind.TEXT || progress.kind == ContentKind.MIXED) {
      if (progress.complete || progress.total > 0) {
        long percent = progress.complete ? 100
            : Math.max(0, Math.min(100, Math.round(progress.position * 100.0 / progress.total)));
        return tr(progress.kind == ContentKind.MIXED ? "\u0441\u043c\u0435\u0448\u0430\u043d\u043d\u043e\u0435" : "\u0442\u0435\u043a\u0441\u0442",
            progress.kind == ContentKind.MIXED ? "mixed" : "text") + " \u00b7 " + percent + " %";
      }
      return tr("\u041f\u043e\u0437\u0438\u0446\u0438\u044f \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430", "Position saved");
    }
    return ui.historyProgressLabel(value);
  }

  /**
   * One loaded page: unmodifiable rows, the full record count used for paging, and the clamped
   * offset.
   */
  static final class Snapshot {
    final List<Entry> rows;
    final int total;
    final int offset;
    Snapshot(List<Entry> rows, int total, int offset) {
      this.rows = rows;
      this.total = total;
      this.offset = offset;
    }
  }

  /**
   * A row pairing the compact history record with compact work fields whose url and title read()
   * filled in.
   */
  static final class Entry {
    final JSONObject history;
    final JSONObject item;
    final String work;
    final long coverStamp;
    Entry(JSONObject history, JSONObject item, long coverStamp) {
      this.history = history;
      this.item = item;
      work = work(history);
      this.coverStamp = coverStamp;
    }
  }

  /**
   * Reads the outer snapshot field directly, so a swap shows only after notifyDataSetChanged() in
   * render().
   */
  final class Adapter extends BaseAdapter {
    DateFormat date = dateFormat();
    @Override public int getCount() { return snapshot == null ? 0 : snapshot.rows.size(); }
    @Override public Object getItem(int position) { return snapshot.rows.get(position); }
    /**
     * Ids are plain positions and change when rows shift.
     */
    @Override public long getItemId(int position) { return position; }
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      Entry entry = snapshot.rows.get(position);
      // Reuses recycled WorkRow views and creates one only when none is offered.
      HubWorkCardUi.WorkRow row = convertView instanceof HubWorkCardUi.WorkRow
          ? (HubWorkCardUi.WorkRow) convertView : new HubWorkCardUi.WorkRow(ui);
      boolean scoped = !scopeWork.isEmpty();
      String caption = caption(entry);
      if (scoped) {
        caption += entry.history.optBoolean("complete")
            ? tr(" \u00b7 \u0434\u043e\u0447\u0438\u0442\u0430\u043d\u043e", " \u00b7 finished")
            : tr(" \u00b7 \u0432 \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0435", " \u00b7 in progress");
        // Scoped rows add the read time on its own line when a time is known.
        if (time(entry.history) > 0) caption += "\n" + date.format(new Date(time(entry.history)));
      } else if (all) {
        caption += (time(entry.history) > 0
            ? " \u00b7 " + date.format(new Date(time(entry.history))) : "")
            + (entry.history.optBoolean("complete") ? tr(" \u00b7 \u0434\u043e\u0447\u0438\u0442\u0430\u043d\u043e", " \u00b7 finished") : "");
      }
      row.bind(entry.item, scoped
          ? Localization.text(activity, LibraryUi.chapterDisplayTitle(entry.history))
          : entry.item.optString("title"),
          caption, () -> open(entry));
      if (scoped) {
        row.title.setMaxLines(Integer.MAX_VALUE);
        row.status.setMaxLines(Integer.MAX_VALUE);
      }
      row.setTag(tag(entry));
      // Marks the first and last rows so their edges draw as the ends of the group.
      row.edges(position == 0, position + 1 == getCount());
      row.setOnLongClickListener(ignored -> { menu(entry); return true; });
      return row;
    }
  }

  /**
   * Root view of one show(); its window callbacks keep the LocalState listener registered only
   * while the screen is eligible.
   */
  final class Page extends LinearLayout {
    volatile boolean observing;
    Page() { super(HubReadingHistoryUi.this.activity); setOrientation(LinearLayout.VERTICAL); }
    /**
     * Unregisters and cancels pending refreshes whenever this page is not the current mounted,
     * eligible one. Otherwise it registers and requests a load if data may be stale.
     */
    void observe() {
      boolean active = this == page && mounted && eligible();
      if (!active) {
        if (observing) { observing = false; localState.unregister(changed); }
        activity.handler.removeCallbacks(refresh);
        posted.set(false);
        return;
      }
      if (!observing) {
        observing = true;
        localState.register(changed);
        // Changes during an unregistered gap may have been missed, so a page that has loaded
        // before is marked dirty.
        if (loadedRevision >= 0) dirty = true;
      }
      if ((dirty || loadedRevision != LocalState.READING_REVISION.get()) && !loading) request();
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); observe(); }
    /**
     * Leaving the window always drops the listener and any queued refresh so no work runs for a
     * detached page.
     */
    @Override protected void onDetachedFromWindow() {
      if (observing) { observing = false; localState.unregister(changed); }
      activity.handler.removeCallbacks(refresh);
      posted.set(false);
      super.onDetachedFromWindow();
    }
    @Override public void onWindowFocusChanged(boolean value) {
      super.onWindowFocusChanged(value);
      observe();
    }
    @Override protected void onWindowVisibilityChanged(int value) {
      super.onWindowVisibilityChanged(value);
      if (activity != null) observe();
    }
    @Override protected void onVisibilityChanged(View changedView, int value) {
      super.onVisibilityChanged(changedView, value);
      if (activity != null) observe();
    }
  }
}
