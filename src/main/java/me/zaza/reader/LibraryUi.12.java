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
package me.zaza.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {
    final MainActivity a;
    final LocalState db;
    /**
     * A single thread, so tasks submitted here run one at a time in the order they were submitted.
     */
    final ExecutorService indexWorker = Executors.newSingleThreadExecutor();
    /**
     * Copied into HomeAdapter.mode on each notify; mode 0, outside the all-works page and without
     * filtering, hides the primary continue work from the grid.
     */
    int libraryMode = 0;
    /**
     * indexingHome is true only while HomeAdapter.getView binds a row; homeRestorePending is
     * cleared whenever the current HomeRestore removes itself.
     */
    boolean indexingHome, homeActive, allWorksPage, homeRestorePending;
    ListView homeList;
    HomeAdapter homeAdapter;
    /**
     * A HomeRestore gives up once this differs from the generation it was built with, so bumping
     * it cancels any pending restore.
     */
    int homeRestoreGeneration;
    HomeRestore homeRestore;
    List<JSONObject> homeMatching = new ArrayList<>();
    Map<String, String> homePositions = new HashMap<>();
    Map<String, JSONObject> homeLatestHistory = new HashMap<>();
    Map<String, Set<String>> homeCompleted = new HashMap<>();
    Map<String, Integer> homeDownloads = new HashMap<>(), homeNews = new HashMap<>();
    Map<String, Long> homeLastRead = new HashMap<>();
    Map<String, JSONObject> offlineWorks = new HashMap<>();
    /**
     * Left empty, nothing is treated as the primary continue work and the adapter keeps every row.
     */
    String homePrimaryContinueUrl = "";
    /**
     * workFacts discards its late results unless this still equals the URL it was called for.
     */
    String workCardUrl = "";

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
        AlertDialog dialog = new AlertDialog.Builder(a)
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
     * Callback that edits a work's JSON in place and may throw.
     */
    interface WorkEdit { void apply(JSONObject work) throws Exception; }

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
     * While GONE it reports the full offered width but zero height, without measuring its
     * children.
     */
    static final class FixedLibrarySection extends LinearLayout {
        FixedLibrarySection(Context context) { super(context); }
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            if (getVisibility() == GONE)
                setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), 0);
            else super.onMeasure(widthSpec, heightSpec);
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

    static final class HomeIndex {
        /**
         * Volatile so a write on one thread is seen by readers on other threads without locking.
         */
        volatile String visualSignature = "";
        String sourceAccount = "";
        Map<String, String> homePositions = new HashMap<>();
        Map<String, JSONObject> homeLatestHistory = new HashMap<>();
        Map<String, Set<String>> homeCompleted = new HashMap<>();
        Map<String, Integer> homeDownloads = new HashMap<>(), homeNews = new HashMap<>();
        Map<String, Long> homeLastRead = new HashMap<>();
        Map<String, JSONObject> offlineWorks = new HashMap<>();
        Map<String, JSONObject> indexedWorks = new LinkedHashMap<>();
        Map<String, String[]> indexUpgrades = new LinkedHashMap<>();
    }
}
