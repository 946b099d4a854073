/*
 * Builds and runs the new-chapters screen: show() rebuilds a page holding a ListView whose header
 * carries status, warning and tool chips, whose footer carries the settings, failure and empty
 * cards, and whose adapter draws one NewsCard per grouped work. A LocalState listener bumps the
 * revision counter when relevant keys change. While the page is in the foreground, a tick repeats
 * every 1500 ms and calls updateStatus and refresh. refresh compares the revision, the
 * content-store summary revision and the owner with those of the last load, and only on a
 * difference rebuilds the groups on the IO thread before swapping them in on the handler. Card
 * actions route to open, download and enqueue, which hand chapters to the download service and
 * bump the revision so the next refresh shows the new queue state.
 */
package me.zaza.reader;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChapterUpdatesUi {
  final MainActivity activity;
  final LibraryUi ui;
  final LocalState db;

LinearLayout page, pending, settings;
LinearLayout header, failureCard, emptyCard;
HubLibraryStatusUi network;
ListView list;
TextView status, warning, empty;
Button warningToggle, checkNow, sourceChoices;
HubActionRow tools;
BaseAdapter adapter;
/**
 * Static single-thread executor shared by every instance, so loads, content lookups, download
 * scans and enqueues run one at a time in submission order.
 */
static final ExecutorService IO = Executors.newSingleThreadExecutor();
/**
 * Works whose chapter list is open inside their card; toggled from the card menu and cleared when
 * the owner changes.
 */
final Set<String> expanded = new HashSet<>();
/**
 * Per-work cap on rendered chapter rows; a missing entry means 30, and each "more" tap raises it
 * by 30.
 */
final Map<String, Integer> limits = new HashMap<>();
final List<ChapterNewsModel.Group> groups = new ArrayList<>();
/**
 * Compared by refresh with loadedRevision to decide whether to reload; atomic so increments from
 * the listener and from UI actions are all counted without a lock.
 */
final AtomicLong revision = new AtomicLong();
/**
 * Only keys with these prefixes count as a change; any other storage write leaves the revision
 * alone and does not cause a reload.
 */
final LocalState.Listener changes = key -> {
  if (key.startsWith("cloud:view-filters:")) revision.incrementAndGet();
  else if (key.startsWith("chapter-news:")
      || key.startsWith("work:")
      || key.startsWith("queue:")
      || key.startsWith("autoqueue:")
      || key.startsWith("content:")
      || key.startsWith("restored:")) revision.incrementAndGet();
};
/**
 * The revision starts at 0 and only grows, so -1 never matches it and the first refresh after
 * construction always loads.
 */
long loadedRevision = -1;
long contentRevision = -1;
List<JSONObject> localContent = Collections.emptyList();
/**
 * Holds "revision:contentRevision" of the last applied load; NewsCard folds it into its render key
 * so open chapter lists are rebuilt after every load.
 */
String signature = "";
/**
 * Account key the current groups were loaded for; a mismatch in show discards groups, expansion,
 * limits and scroll position.
 */
String owner = "";
/**
 * Scroll position recorded by the scroll listener and restored after show rebuilds the list.
 */
int savedTop, savedFirst;
boolean warningExpanded, loading, ready, dragging, failed;
/**
 * Registers the storage listener; close must be called to unregister it, otherwise the listener
 * keeps bumping this instance's revision.
 */
ChapterUpdatesUi(MainActivity activity) {
  this.activity = activity;
  ui = activity.library;
  db = new LocalState(activity);
  db.register(changes);
}
void close() {
  db.unregister(changes);
  if (page instanceof VisiblePage) ((VisiblePage) page).stopTick();
}
/**
 * True only while the activity is alive and the view is attached, visible and focused, so a page
 * behind a dialog or another window counts as not in the foreground; the tick stops and load
 * results are dropped in that case.
 */
boolean foreground(View view) {
  return !activity.isDestroyed()
      && !activity.isFinishing()
      && view != null
      && view.isAttachedToWindow()
      && view.getWindowVisibility() == View.VISIBLE
      && view.hasWindowFocus();
}

/**
 * Rebuilds the whole view tree on every call; other screens return here through this::show as
 * their back callback.
 */
void show() {
  // With the same owner the old groups are kept, so the list shows the previous data while the
  // reload runs instead of a spinner.
  if (!owner.equals(SourceWorkLinks.owner(activity))) {
    groups.clear();
    expanded.clear();
    limits.clear();
    savedTop = 0;
    savedFirst = 0;
  }
  // Clearing ready makes visibility() show the loading block, but only when there are no groups
  // yet.
  ready = false;
  failed = false;
  header = ui.screen(tr("Новые главы", "New chapters"), "");
  activity.selectTab("updates");
  ui.setBack(null);
  network = new HubLibraryStatusUi(ui, false, null);
  network.setTag("hub:news-network");
  network.setPadding(0, 0, 0, 0);
  // Reuses the notice's existing params so only its margins change.
  LinearLayout.LayoutParams networkParams =
      (LinearLayout.LayoutParams) network.notice.getLayoutParams();
  networkParams.topMargin = 0;
  networkParams.bottomMargin = ui.dp(gap());
  network.notice.setLayoutParams(networkParams);
  header.addView(network, new LinearLayout.LayoutParams(-1, -2));
  pending = new LinearLayout(activity);
  pending.setOrientation(LinearLayout.VERTICAL);
  pending.setTag("hub:news-loading");
  HubLibraryStateUi.loading(ui, pending);
  header.addView(pending, new LinearLayout.LayoutParams(-1, -2));
  status = ui.text(tr("Загружаем данные…", "Loading data…"), 12, -6114628);
  status.setTag("hub:news-status");
  header.addView(status);
  warningToggle =
      ui.action(
          header,
          "",
          () -> {
            warningExpanded = !warningExpanded;
            updateStatus();
          });
  warningToggle.setVisibility(View.GONE);
  warning = ui.text("", 13, -6114628);
  header.addView(warning);
  tools = new HubActionRow(activity, 8);
  tools.setTag("hub:news-tools");
  header.addView(tools, new LinearLayout.LayoutParams(-1, -2));
  checkNow = toolbar(tools,
      tr("Проверить сейчас", "Check now"),
      "retry",
      true,
      () -> ChapterUpdates.kick(activity, true));
  checkNow.setTag("hub:news-check-now");
  Button notifications = toolbar(tools,
      tr("Уведомления", "Notifications"),
      "bell",
      false,
      () -> new SettingsUi(activity, this::show).notifications());
  notifications.setTag("hub:news-notifications");
  sourceChoices = toolbar(tools,
      tr("Источники", "Sources"),
      "filter",
      false,
      this::sourceFilters);
  sourceChoices.setTag("hub:news-source-filters");
  // An empty selection means all sources and keeps the plain label; with two sources chosen the
  // chip reads "Sources: 2".
  int selected = HubViewSettings.newsSources(activity).size();
  if (selected > 0) {
    sourceChoices.setText(tr("Источники: ", "Sources: ") + selected);
  }
  ((ScrollView) header.getParent()).removeView(header);
  activity.content.removeAllViews();
  page = new VisiblePage();
  page.setOrientation(LinearLayout.VERTICAL);
  activity.content.addView(page);
  list = new ListView(activity);
  list.setTag("hub:news-list");
  list.setDividerHeight(0);
  list.setDivider(new ColorDrawable(-15722724));
  list.setPadding(ui.dp(ui.expanded() ? 24 : 16), ui.dp(8), ui.dp(ui.expanded() ? 24 : 16), ui.dp(22));
  // The indicator label clamps the first visible position to 1..groups.size(): with 12 groups and
  // the header at the top, position 0 becomes 1, giving "1 of 12" with the localized separator.
  // The busy callback sets dragging so refresh holds off while the thumb is dragged.
  HubListScrollPane indicator =
      new HubListScrollPane(ui, list, "hub:news-scroll",
          () -> groups.isEmpty()
              ? ""
              : Math.max(1, Math.min(groups.size(), list.getFirstVisiblePosition()))
                  + Localization.text(activity, " из ")
                  + groups.size(),
          busy -> dragging = busy);
  page.addView(indicator, new LinearLayout.LayoutParams(-1, 0, 1));
  header.setPadding(0, 0, 0, ui.dp(gap()));
  list.addHeaderView(header, null, false);
  LinearLayout footer = new LinearLayout(activity);
  footer.setOrientation(LinearLayout.VERTICAL);
  list.addFooterView(footer, null, false);
  settings = new LinearLayout(activity);
  settings.setOrientation(LinearLayout.VERTICAL);
  settings.setTag("hub:news-settings");
  settings.setPadding(0, ui.dp(gap()), 0, 0);
  footer.addView(settings, new LinearLayout.LayoutParams(-1, -2));
  HubWorkCardUi.sectionHeading(
      ui, settings, tr("Настройки обновлений", "Update settings"));
  HubRowGroup settingsCard =
      HubRowGroup.card(ui, settings, "hub:news-settings-card");
  LinearLayout.LayoutParams settingsParams =
      (LinearLayout.LayoutParams) settingsCard.getLayoutParams();
  settingsParams.topMargin = ui.dp(gap());
  settingsCard.setLayoutParams(settingsParams);
  new SettingsUi(activity, this::show)
      .canonicalToggle(
          settingsCard,
          tr("Автоскачивание новых глав", "Auto-download new chapters"),
          tr("Использует действующие условия загрузок.",
              "Uses your existing download conditions."),
          "autoNewChapters",
          false,
          "hub:news-automatic");
  failureCard = new LinearLayout(activity);
  failureCard.setOrientation(LinearLayout.VERTICAL);
  failureCard.setTag("hub:news-failure");
  HubLibraryStateUi.error(ui, failureCard, this::show);
  footer.addView(failureCard, new LinearLayout.LayoutParams(-1, -2));
  emptyCard = emptyCard();
  footer.addView(emptyCard, new LinearLayout.LayoutParams(-1, -2));
  // getCount returns 0 when failed, so no cards are drawn and only the footer's failure card
  // remains; ids come from the work URL's hash.
  adapter =
      new BaseAdapter() {
        public int getCount() {
          return failed ? 0 : groups.size();
        }

        public Object getItem(int position) {
          return groups.get(position);
        }

        public long getItemId(int position) {
          return groups.get(position).work.hashCode();
        }

        // Reuses a recycled NewsCard; bind skips rebuilding its chapter rows when their render key
        // is unchanged.
        public View getView(int position, View value, ViewGroup parent) {
          NewsCard row =
              value instanceof NewsCard
                  ? (NewsCard) value
                  : new NewsCard();
          row.bind(groups.get(position), position);
          return row;
        }
      };
  list.setAdapter(adapter);
  visibility();
  // onScrollStateChanged keeps dragging true during any scroll or thumb drag, which stops refresh
  // from swapping data under the user's finger.
  list.setOnScrollListener(
      new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int first, int visible, int total) {
          if (view.getChildCount() > 0) {
            savedFirst = first;
            savedTop = view.getChildAt(0).getTop();
          }
        }

        public void onScrollStateChanged(AbsListView view, int state) {
          dragging = state != SCROLL_STATE_IDLE || indicator.indicator.dragging;
        }
      });
  // Copied into locals so the posted restore uses the position saved before the rebuild, and
  // posted so it runs after the new list has been laid out.
  int first = savedFirst, top = savedTop;
  list.post(() -> list.setSelectionFromTop(first, top));
  // Forces the next refresh to reload even when storage did not change since the last load.
  revision.incrementAndGet();
  // The tick stops itself once another page replaces this one, openGeneration changes, or the page
  // leaves the foreground; otherwise it runs updateStatus and refresh and reschedules itself 1500
  // ms later.
  var shown = page;
  var generation = activity.openGeneration;
  Runnable tick = new Runnable() {
    public void run() {
      if (activity.openGeneration != generation || page != shown || !foreground(shown))
        ((VisiblePage) shown).stopTick();
      else {
        updateStatus();
        refresh();
        activity.handler.postDelayed(this, 1500);
      }
    }
  };
  ((VisiblePage) shown).bindTick(tick);
}
/**
 * The dialog edits a copy of the saved source set, in saved order; Cancel discards the copy. Apply
 * and All sources both save the set, reset groups, scroll and load markers, then call show to
 * rebuild and reload.
 */
void sourceFilters() {
  List<SourceCatalog.Provider> connected =
      new ArrayList<>(SourceCatalog.connected(activity));
  String[] labels = new String[connected.size()];
  boolean[] checked = new boolean[connected.size()];
  Set<String> selected =
      new LinkedHashSet<>(HubViewSettings.newsSources(activity));
  for (int index = 0; index < connected.size(); index++) {
    var provider = connected.get(index);
    labels[index] = provider.name();
    checked[index] = selected.contains(provider.id());
  }
  new android.app.AlertDialog.Builder(activity)
      .setTitle(tr("Источники новых глав", "New chapter sources"))
      .setMultiChoiceItems(
          labels,
          checked,
          (dialog, index, enabled) -> {
            String id = connected.get(index).id();
            if (enabled) selected.add(id);
            else selected.remove(id);
          })
      .setPositiveButton(
          tr("Применить", "Apply"),
          (dialog, index) -> {
            HubViewSettings.newsSources(activity, selected);
            groups.clear();
            savedTop = 0;
            savedFirst = 0;
            // Together with the cleared signature, this makes the next refresh bypass its cache
            // check and re-render open chapter lists.
            loadedRevision = -1;
            signature = "";
            show();
          })
      .setNeutralButton(
          tr("Все источники", "All sources"),
          (dialog, index) -> {
            // Saving an empty set turns filtering off, since refresh filters by provider only when
            // the set is not empty.
            HubViewSettings.newsSources(activity, Collections.emptySet());
            groups.clear();
            savedTop = 0;
            savedFirst = 0;
            loadedRevision = -1;
            signature = "";
            show();
          })
      .setNegativeButton(tr("Отмена", "Cancel"), null)
      .show();
}
/**
 * Picks the status line by priority: check running, then error, then never checked (success 0),
 * then the last check time. The status line shows only while a check runs or an error is stored,
 * and only once data is ready or groups exist, so the "checked at" line stays hidden. Check now is
 * disabled while a check runs or the device is offline.
 */
void updateStatus() {
  SharedPreferences preferences = ChapterUpdates.prefs(activity);
  long success = preferences.getLong("success", 0);
  String error = preferences.getString("error", "");
  String line =
      ChapterUpdates.RUNNING.get()
          ? "Проверяем библиотеку…"
          : !error.isEmpty()
          ? "Не все источники удалось проверить"
          : success == 0
          ? "Проверяем наличие новых глав примерно раз в 6 часов"
          : Localization.text(activity, "Проверено: ") + date(success);
  LibraryTile.set(status, Localization.text(activity, line));
  status.setVisibility(
      !failed && (ready || !groups.isEmpty()) && (ChapterUpdates.RUNNING.get() || !error.isEmpty())
          ? View.VISIBLE
          : View.GONE);
  if (checkNow != null) {
    checkNow.setEnabled(
        !ChapterUpdates.RUNNING.get() && SyncStatus.online(activity));
  }
  warningToggle.setVisibility(
      !failed && (ready || !groups.isEmpty()) && !error.isEmpty() ? View.VISIBLE : View.GONE);
  warningToggle.setText(
      Localization.text(activity, warningExpanded
                  ? "Скрыть подробности"
                  : "Подробнее")
          + "  "
          + (warningExpanded ? "⌃" : "⌄"));
  warning.setVisibility(
      !failed && (ready || !groups.isEmpty()) && !error.isEmpty() && warningExpanded
          ? View.VISIBLE
          : View.GONE);
  // When the failing source is known, its name is prefixed to the error text, as "Name · error".
  SourceCatalog.Provider provider =
      SourceCatalog.get(preferences.getString("errorSource", ""));
  warning.setText(
      (provider == null ? "" : provider.name() + " · ")
          + Localization.text(activity, error));
}
/**
 * Skips while failed, already loading, dragging or off screen. The version is captured before the
 * work starts, so a change made during the load leaves revision ahead of loadedRevision and the
 * next tick reloads.
 */
void refresh() {
  if (failed || loading || dragging || !foreground(page)) return;
  long version = revision.get();
  String ownerKey = SourceWorkLinks.owner(activity);
  loading = true;
  View view = page;
  IO.execute(() -> {
    try {
      long content = activity.contentStore.summaryRevision();
      // Nothing changed since the last applied load; only the loading flag is cleared, on the
      // handler thread like every other write to it.
      if (version == loadedRevision && content == contentRevision && owner.equals(ownerKey)) {
        activity.handler.post(() -> loading = false);
        return;
      }
      // Takes every stored chapter-news row, drops rows whose work URL belongs to a disabled
      // source, then, when a source filter is set, drops rows whose provider is unknown or not
      // selected.
      List<JSONObject> news = db.all("chapter-news:");
      news.removeIf(
          row -> !SourceConnections.urlEnabled(activity, row.optString("work")));
      Set<String> selected = HubViewSettings.newsSources(activity);
      if (!selected.isEmpty()) {
        news.removeIf(
            row -> {
              var provider =
                  SourceCatalog.forUrl(row.optString("work"));
              return provider == null || !selected.contains(provider.id());
            });
      }
      // Summaries are reread only when the content revision or the owner changed; otherwise the
      // previous list is reused.
      if (content != contentRevision || !owner.equals(ownerKey)) {
        localContent = activity.contentStore.summaries();
      }
      // Both maps are keyed by contentKey; when two rows share a key, the later one wins.
      Map<String, JSONObject> offline = new HashMap<>();
      Map<String, JSONObject> queue = new HashMap<>();
      for (JSONObject row : localContent) offline.put(LibraryUi.contentKey(row), row);
      for (JSONObject row : DownloadQueue.rows(activity))
        queue.put(LibraryUi.contentKey(row), row);
      List<ChapterNewsModel.Group> result = ChapterNewsModel.group(news);
      for (var group : result) {
        JSONObject work = db.get("work:" + group.work);
        // The title comes from the stored work record, falls back to the grouped title, and
        // finally to the work URL when both are empty.
        group.title = work.optString("title", group.title);
        if (group.title.isEmpty()) group.title = group.work;
        group.cover =
            new JSONObject()
                .put("url", group.work)
                .put("title", group.title)
                .put("cover", work.optString("cover"))
                .put("catalogCover", work.optString("catalogCover"));
        group.source = SourceCatalog.title(group.cover);
        for (var row : group.rows) {
          String id = LibraryUi.contentKey(row.item);
          row.local = offline.get(id);
          var task = queue.get(id);
          // "done" when an offline copy exists, otherwise the queue task's state, otherwise empty,
          // meaning not downloaded and not queued.
          row.state = row.local != null ? "done" : task == null ? "" : task.optString("state");
        }
      }
      activity.handler.post(
          () -> {
            loading = false;
            // The result is dropped when the page was replaced, left the foreground or the owner
            // changed. loadedRevision is not updated, so a later refresh loads again.
            if (page != view
                || !foreground(view)
                || !ownerKey.equals(SourceWorkLinks.owner(activity))) return;
            if (dragging) return;
            // Anchors on the work of the first visible card so the list returns to the same work
            // at the same pixel offset after the swap, even if cards moved. With one header view
            // and first visible position 3, the anchor is groups[2]; when the header itself is
            // first, there is no anchor and the position is left alone.
            int top = list.getFirstVisiblePosition();
            int offset = list.getChildCount() == 0 ? 0 : list.getChildAt(0).getTop();
            int header = list.getHeaderViewsCount();
            String anchor =
                top >= header && top - header < groups.size() ? groups.get(top - header).work : "";
            groups.clear();
            groups.addAll(result);
            loadedRevision = version;
            contentRevision = content;
            owner = ownerKey;
            signature = version + ":" + content;
            ready = true;
            visibility();
            updateStatus();
            adapter.notifyDataSetChanged();
            if (!anchor.isEmpty())
              for (int index = 0; index < groups.size(); index++)
                if (anchor.equals(groups.get(index).work)) {
                  list.setSelectionFromTop(index + header, offset);
                  break;
                }
          });
    } catch (Exception ignored) {
      activity.handler.post(
          () -> {
            loading = false;
            if (page != view
                || !foreground(view)
                || !ownerKey.equals(SourceWorkLinks.owner(activity))) return;
            failure();
          });
    }
  });
}
/**
 * Only the "en" language gets the English text; every other language gets Russian.
 */
String tr(String russian, String english) {
  return "en".equals(Localization.effectiveLanguage(activity)) ? english : russian;
}
/**
 * The icon name is optional: an empty name leaves the chip without a drawable.
 */
Button toolbar(
    ViewGroup parent, String label, String icon, boolean primary, Runnable action) {
  Button button = ui.chip(label, action);
  HubTheme.button(button, primary);
  if (!icon.isEmpty()) {
    button.setCompoundDrawablePadding(ui.dp(6));
    button.setCompoundDrawablesRelativeWithIntrinsicBounds(
        new HubTheme.Icon(
            activity, icon, primary ? 16777217 : -1182990),
        null,
        null,
        null);
  }
  parent.addView(button, new ViewGroup.LayoutParams(-2, -2));
  return button;
}
/**
 * Spacing in dp: 16 when the font scale exceeds 1.5, otherwise 12.
 */
int gap() {
  return activity.getResources().getConfiguration().fontScale > 1.5f ? 16 : 12;
}
/**
 * Three cases. Before the first data (not ready, no groups) only the loading block shows. With a
 * failure or a ready but empty result, every tool chip except Sources is hidden, so the user can
 * still widen the filter, and the settings section is hidden. The empty card shows only for a
 * ready, empty result without failure.
 */
void visibility() {
  boolean empty = !ready && groups.isEmpty();
  boolean emptyResult = !failed && ready && groups.isEmpty();
  pending.setVisibility(empty ? View.VISIBLE : View.GONE);
  failureCard.setVisibility(failed ? View.VISIBLE : View.GONE);
  tools.setVisibility(empty ? View.GONE : View.VISIBLE);
  for (int index = 0; index < tools.getChildCount(); index++) {
    View child = tools.getChildAt(index);
    child.setVisibility(
        !failed && !emptyResult || child == sourceChoices ? View.VISIBLE : View.GONE);
  }
  settings.setVisibility(failed || emptyResult || !ready ? View.GONE : View.VISIBLE);
  emptyCard.setVisibility(emptyResult ? View.VISIBLE : View.GONE);
  network.setVisibility(!empty && !failed ? View.VISIBLE : View.GONE);
  // Bottom spacing is kept only while the tool row is visible, so a hidden row leaves no gap.
  header.setPadding(0, 0, 0, tools.getVisibility() == View.VISIBLE ? ui.dp(gap()) : 0);
}
/**
 * Setting ready hides the loading block; stopping the tick means no automatic retry. The list
 * returns to the top, where the adapter's empty count leaves only header and footer.
 */
void failure() {
  failed = true;
  if (page instanceof VisiblePage) ((VisiblePage) page).stopTick();
  ready = true;
  loading = false;
  visibility();
  updateStatus();
  adapter.notifyDataSetChanged();
  list.setSelection(0);
}
/**
 * Runs the tick only while this page is current, not failed and in the foreground; every attach,
 * visibility or focus change calls observe to start or stop it.
 */
final class VisiblePage extends LinearLayout {
  Runnable tick;
  boolean ticking;

  VisiblePage() {
    super(activity);
  }

  /**
   * Any earlier tick is removed first so two loops never run at once.
   */
  void bindTick(Runnable value) {
    stopTick();
    tick = value;
    observe();
  }

  void stopTick() {
    ticking = false;
    if (tick != null) activity.handler.removeCallbacks(tick);
  }

  void observe() {
    if (tick == null) return;
    boolean visible = page == this && !failed && foreground(this);
    // No change in visibility means no action, which keeps a second copy of the tick from being
    // posted.
    if (visible == ticking) return;
    stopTick();
    if (visible) {
      ticking = true;
      // The first run is posted at once; the tick then reschedules itself.
      activity.handler.post(tick);
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    observe();
  }

  @Override protected void onDetachedFromWindow() {
    stopTick();
    super.onDetachedFromWindow();
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    observe();
  }

  @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    observe();
  }
}
/**
 * Builds the empty-result card and sets the empty field as a side effect. Its check-now button has
 * no icon, and the compound drawables are cleared again before it is stretched to full width.
 */
LinearLayout emptyCard() {
  HubLibraryStateUi.Card card = new HubLibraryStateUi.Card(ui);
  card.setTag("hub:news-empty");
  FrameLayout badge = new FrameLayout(activity);
  badge.setBackground(ui.surface(-14401990, 14));
  badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
  ImageView icon = new ImageView(activity);
  icon.setImageDrawable(new HubTheme.Icon(activity, "new", -6496565));
  badge.addView(icon, new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER));
  card.addView(badge, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
  TextView title = ui.text(
      tr("Новых глав пока нет", "No new chapters yet"), 18, -1182990);
  HubTheme.linearTextSize(title, 18);
  title.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
  HubTheme.lineBox(title, 1.24f);
  title.setAccessibilityHeading(true);
  HubLibraryStateUi.add(ui, card, title, 10);
  empty = ui.text(
      tr("Главы появятся после проверки ваших произведений.",
          "Chapters appear after your works are checked."), 14, -6114628);
  HubTheme.linearTextSize(empty, 14);
  HubTheme.lineBox(empty, 1.5f);
  HubLibraryStateUi.add(ui, card, empty, 10);
  LinearLayout actionRow = new LinearLayout(activity);
  actionRow.setBaselineAligned(false);
  HubLibraryStateUi.add(ui, card, actionRow, 14);
  Button refresh = toolbar(actionRow,
      tr("Проверить сейчас", "Check now"), "", true,
      () -> ChapterUpdates.kick(activity, true));
  refresh.setCompoundDrawables(null, null, null, null);
  refresh.setTag("hub:news-empty-check");
  refresh.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
  return card;
}
/**
 * Formats in the default time zone with Locale.ROOT digits, so two times give equal strings
 * exactly when they fall on the same local calendar day.
 */
String day(long time) {
  return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(time));
}
/**
 * Returns "Today" or "Yesterday" when the time falls on those days, with yesterday found by
 * subtracting one day from now, and otherwise a medium date in the device locale.
 */
String dayTitle(long time) {
  if (day(time).equals(day(System.currentTimeMillis())))
    return tr("Сегодня", "Today");
  Calendar c = Calendar.getInstance();
  c.add(Calendar.DAY_OF_YEAR, -1);
  if (day(time).equals(day(c.getTimeInMillis()))) return tr("Вчера", "Yesterday");
  return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
      .format(new Date(time));
}
void openChapters(ChapterNewsModel.Group group) {
  if (group == null) return;
  ui.chaptersFrom(group.work, this::show);
}
void openWork(ChapterNewsModel.Group group) {
  if (group == null) return;
  ui.workBack = this::show;
  ui.details(group.work);
}
/**
 * Draws at most limit rows: the title, then the detection time with the queue status appended when
 * one is set. The open button reads "Смотреть" for video, "Читать" for a local copy, "В очереди"
 * while queued, and otherwise becomes a download icon; it is disabled only while a non-video
 * chapter without a local copy is queued.
 */
void render(LinearLayout target, ChapterNewsModel.Group group) {
  int limit =
      Math.min(limits.getOrDefault(group.work, 30), group.rows.size());
  for (int i = 0; i < limit; i++) {
    ChapterNewsModel.Row row = group.rows.get(i);
    LinearLayout entry = new LinearLayout(activity);
    entry.setGravity(Gravity.CENTER_VERTICAL);
    target.addView(entry);
    LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    text.setPadding(0, ui.dp(8), ui.dp(8), ui.dp(8));
    entry.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    TextView title =
        ui.text(Localization.text(activity, row.title), 14, -1182990);
    title.setTag("hub:news-chapter:" + row.url);
    text.addView(title);
    text.addView(
        ui.text(
            date(row.item.optLong("detectedAt"))
                + (row.state.isEmpty()
                    ? ""
                    : " · "
                        + Localization.text(activity,
                            DownloadQueue.status(row.state))),
                12,
                -6114628));
    boolean video = EpisodeUi.video(row.url);
    boolean occupied = ChapterNewsModel.occupied(row.state);
    Button open =
        compactButton(
            entry,
            video
                ? "Смотреть"
                : row.local != null
                    ? "Читать"
                    : occupied ? "В очереди" : "",
            () -> open(row));
    open.setEnabled(video || row.local != null || !occupied);
    LinearLayout.LayoutParams openParams =
        (LinearLayout.LayoutParams) open.getLayoutParams();
    // Minimum width is 88 dp for video and 64 dp otherwise; above font scale 1.5 it widens to fit
    // the measured label plus its padding.
    openParams.width =
        Math.max(
            ui.dp(video ? 88 : 64),
            activity.getResources().getConfiguration().fontScale > 1.5f
                ? (int) Math.ceil(open.getPaint().measureText(open.getText().toString()))
                    + open.getCompoundPaddingLeft()
                    + open.getCompoundPaddingRight()
                : 0);
    openParams.weight = 0;
    open.setLayoutParams(openParams);
    if (!video && row.local == null && !occupied) {
      HubTheme.textButton(open);
      HubTheme.text(open, -1182990);
      // Centers a 21 dp icon in a 48 dp button: if dp maps 48 to 96 px and 21 to 42 px, each side
      // gets 27 px.
      int innerPadding = (ui.dp(48) - ui.dp(21)) / 2;
      open.setPadding(innerPadding, 0, innerPadding, 0);
      open.setCompoundDrawablesRelativeWithIntrinsicBounds(
          new HubTheme.Icon(activity, "download", -1182990), null, null, null);
      openParams.width = ui.dp(48);
      open.setLayoutParams(openParams);
    }
    open.setContentDescription(
        Localization.text(activity, row.local == null ? "Скачать главу" : "Читать")
            + ": "
            + Localization.text(activity, row.title));
  }
  // Raising the limit and notifying the adapter rebinds the card; the limit is part of its render
  // key, so the rows are rebuilt with 30 more.
  if (limit < group.rows.size()) {
    ui.action(
        target,
        "Ещё 30 глав",
        () -> {
          limits.put(group.work, limit + 30);
          adapter.notifyDataSetChanged();
        });
  }
}
/**
 * Video opens the episode directly. A local copy is looked up on the IO thread and opened only if
 * it still exists and openGeneration has not changed since the tap. Otherwise the single chapter
 * is queued and the revision bumped so its status refreshes.
 */
void open(ChapterNewsModel.Row row) {
  if (EpisodeUi.video(row.url)) {
    ui.workBack = this::show;
    EpisodeUi.open(activity, row.item);
    return;
  }
  var generation = activity.openGeneration;
  if (row.local != null) IO.execute(() -> {
    JSONObject full = activity.contentStore.find(row.local.optString("id"));
    activity.handler.post(() -> {
      if (full == null || activity.isDestroyed() || activity.openGeneration != generation) {
        activity.toast("Скачанная глава уже удалена");
        return;
      }
      ui.workBack = this::show;
      activity.openOffline(full);
    });
  });
  else {
    enqueue(new JSONArray().put(row.item));
    revision.incrementAndGet();
    refresh();
  }
}
/**
 * Collects the keys of chapters stored offline or occupied in the queue, then keeps each non-video
 * row whose key is new; present.add also drops rows in the group that share a key. Nothing is
 * queued if the owner changed in the meantime.
 */
void download(ChapterNewsModel.Group group) {
  String ownerKey = SourceWorkLinks.owner(activity);
  IO.execute(() -> {
    Set<String> present = new HashSet<>();
    for (JSONObject row : activity.contentStore.summaries())
      present.add(LibraryUi.contentKey(row));
    for (JSONObject row : DownloadQueue.rows(activity))
      if (ChapterNewsModel.occupied(row.optString("state")))
        present.add(LibraryUi.contentKey(row));
    JSONArray result = new JSONArray();
    for (ChapterNewsModel.Row row : group.rows)
      if (!EpisodeUi.video(row.url) && present.add(LibraryUi.contentKey(row.item)))
        result.put(row.item);
    activity.handler.post(
        () -> {
          if (activity.isDestroyed()) return;
          if (!ownerKey.equals(SourceWorkLinks.owner(activity))) return;
          if (result.length() > 0) enqueue(result);
          else activity.toast("Все новые главы уже скачаны или находятся в очереди");
          revision.incrementAndGet();
          refresh();
        });
  });
}
/**
 * Asks for notification permission when it is missing but queues regardless. The owner is checked
 * again on the IO thread; on success it reports the feature and bumps the revision, and on any
 * exception it shows an error toast.
 */
void enqueue(JSONArray chapters) {
  if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
      != android.content.pm.PackageManager.PERMISSION_GRANTED)
    activity.requestPermissions(
        new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 5);
  String ownerKey = SourceWorkLinks.owner(activity);
  IO.execute(() -> {
    try {
      if (!ownerKey.equals(SourceWorkLinks.owner(activity))) return;
      DownloadService.enqueue(activity.getApplicationContext(), chapters);
      activity.handler.post(
          () -> {
            if (activity.isDestroyed()) return;
            activity.toast("Главы добавлены в очередь");
            SkazkaReporter.feature(
                activity,
                "downloads.enqueue",
                SkazkaReporter.layout(activity),
                "queued",
                -1,
                chapters.length());
            revision.incrementAndGet();
            refresh();
          });
    } catch (Exception error) {
      activity.handler.post(() -> {
        if (!activity.isDestroyed())
          activity.toast("Не удалось запустить очередь. Повторите из открытого приложения.");
      });
    }
  });
}
/**
 * In a vertical parent the button fills the width; in a horizontal one it takes weight 1. render
 * overrides both for its open buttons.
 */
Button compactButton(LinearLayout parent, String title, Runnable action) {
  Button button = new Button(activity);
  button.setText(Localization.text(activity, title));
  HubTheme.button(button, false);
  button.setTextSize(14);
  button.setMinWidth(ui.dp(48));
  button.setMinHeight(ui.dp(48));
  button.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
  button.setOnClickListener(value -> action.run());
  LinearLayout.LayoutParams params =
      new LinearLayout.LayoutParams(
          parent.getOrientation() == LinearLayout.VERTICAL ? -1 : 0,
          -2,
          parent.getOrientation() == LinearLayout.VERTICAL ? 0 : 1);
  params.setMargins(0, ui.dp(4), ui.dp(4), ui.dp(4));
  parent.addView(button, params);
  return button;
}
/**
 * One list row: a day heading, the work row with cover, title, summary and download icon, and a
 * container for the chapter list, which is filled only while the work is expanded.
 */
final class NewsCard extends LinearLayout {
  final TextView heading;
  final HubWorkCardUi.WorkRow row;
  final ImageView cover;
  final TextView title, summary;
  final Button download;
  final LinearLayout chapters;
  ChapterNewsModel.Group group;
  String rendered = "";
  NewsCard() {
    super(activity);
    setOrientation(LinearLayout.VERTICAL);
    heading = HubWorkCardUi.sectionHeading(ui, this, "");
    row = new HubWorkCardUi.WorkRow(ui);
    addView(row, new LinearLayout.LayoutParams(-1, -2));
    cover = row.cover;
    title = row.title;
    summary = row.status;
    row.arrow.setVisibility(View.GONE);
    download = new Button(activity);
    HubTheme.textButton(download);
    HubTheme.text(download, -1182990);
    download.setText("");
    int iconPadding = (ui.dp(48) - ui.dp(21)) / 2;
    download.setPadding(iconPadding, 0, iconPadding, 0);
    download.setCompoundDrawablesRelativeWithIntrinsicBounds(
        new HubTheme.Icon(activity, "download", -1182990), null, null, null);
    LinearLayout.LayoutParams action =
        new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48));
    action.setMarginStart(ui.dp(8));
    row.addView(download, action);
    // Reads the group field at click time, so a recycled card acts on the group it was last bound
    // to.
    download.setOnClickListener(value -> ChapterUpdatesUi.this.download(group));
    row.setOnLongClickListener(
        value -> {
          menu();
          return true;
        });
    chapters = new LinearLayout(activity);
    chapters.setOrientation(LinearLayout.VERTICAL);
    chapters.setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(8));
    addView(chapters, new LinearLayout.LayoutParams(-1, -2));
  }
  /**
   * Offers expand or collapse with the chapter count, Download new when the card's download icon
   * is visible, and About work.
   */
  void menu() {
    if (group == null) return;
    var action = group;
    String label =
        tr(expanded.contains(action.work) ? "Свернуть" : "Показать главы",
            expanded.contains(action.work) ? "Collapse" : "Show chapters")
            + " · " + action.rows.size();
    java.util.List<String> labels = new ArrayList<>();
    java.util.List<Runnable> actions = new ArrayList<>();
    labels.add(label);
    actions.add(
        () -> {
          // add returns false when the work is already expanded, so the same action both opens and
          // closes the list.
          if (!expanded.add(action.work)) expanded.remove(action.work);
          adapter.notifyDataSetChanged();
        });
    if (download.getVisibility() == View.VISIBLE) {
      labels.add(tr("Скачать новые", "Download new"));
      actions.add(() -> download(action));
    }
    labels.add(tr("О произведении", "About work"));
    actions.add(() -> openWork(action));
    HubSheet.choices(
        activity, action.title,
        labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
  }
  /**
   * Builds details such as "label · New chapters: 3 · source": the count part appears only for
   * more than one row, the source part only when known.
   */
  void bind(ChapterNewsModel.Group item, int position) {
    group = item;
    setTag("hub:news-card:" + item.work);
    String details =
        item.rows.isEmpty()
            ? ""
            : Localization.text(activity,
                ChapterTitle.compactLabel(item.rows.get(0).item));
    if (item.rows.size() > 1) {
      details += " · " + tr("Новых глав: ", "New chapters: ") + item.rows.size();
    }
    if (!item.source.isEmpty()) {
      details += " · " + item.source;
    }
    row.bind(item.cover, details, () -> ChapterUpdatesUi.this.openChapters(item));
    row.setTag("hub:news-open:" + item.work);
    cover.setContentDescription(
        Localization.text(activity, "Обложка: ") + item.title);
    // Neighbours are compared by local day, so the heading appears once per day and the rounded
    // edges mark each day's block. If positions 0 and 1 share a day, only 0 shows the heading, and
    // row 0 is not the last of its day.
    boolean firstOfDay =
        position == 0
            || !day(item.latest)
                .equals(day(groups.get(position - 1).latest));
    boolean lastOfDay =
        position + 1 == groups.size()
            || !day(item.latest)
                .equals(day(groups.get(position + 1).latest));
    boolean open = expanded.contains(item.work);
    Localization.formattedText(
        heading, "{label}", "label", Localization.uiLabel(dayTitle(item.latest)));
    heading.setVisibility(firstOfDay ? View.VISIBLE : View.GONE);
    LinearLayout.LayoutParams dayParams =
        (LinearLayout.LayoutParams) heading.getLayoutParams();
    dayParams.topMargin = position == 0 ? 0 : ui.dp(gap());
    dayParams.bottomMargin = ui.dp(gap());
    heading.setLayoutParams(dayParams);
    // The bottom edge is rounded only when the row ends its day and is collapsed, since otherwise
    // the chapter container follows and takes that edge.
    row.edges(firstOfDay, lastOfDay && !open);
    chapters.setBackground(HubTheme.groupedRowBackground(activity, false, lastOfDay));
    boolean hasAvailable = false;
    for (ChapterNewsModel.Row chapter : item.rows) {
      if (chapter.local == null && !ChapterNewsModel.occupied(chapter.state)
          && !EpisodeUi.video(chapter.url)) {
        hasAvailable = true;
        break;
      }
    }
    download.setVisibility(hasAvailable ? View.VISIBLE : View.GONE);
    download.setTag("hub:news-download:" + item.work);
    download.setContentDescription(
        item.rows.size() == 1
            ? tr("Скачать главу", "Download chapter")
            : tr("Скачать новые главы", "Download new chapters")
                + " · " + item.rows.size());
    // Render key of work, load signature and limit, such as "url:5:12:30"; it is empty while
    // collapsed, and the rows are rebuilt only when the key changes.
    String nextSignature = open
        ? item.work + ":" + signature + ":" + limits.getOrDefault(item.work, 30)
        : "";
    if (!nextSignature.equals(rendered)) {
      rendered = nextSignature;
      chapters.removeAllViews();
      if (open) {
        render(chapters, item);
      }
    }
    chapters.setVisibility(open ? View.VISIBLE : View.GONE);
  }
}
  /**
   * Short date and short time in the device locale and time zone.
   */
  String date(long milliseconds) {
    return DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
        .format(new java.util.Date(milliseconds));
  }
}
