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
package me.zaza.reader;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {
    /**
     * Set by chaptersFrom, which also makes it the back action in workBack.
     */
    Runnable directChaptersOrigin;
    /**
     * Offset from the last chapters() call; when no scroll anchor is remembered, the list opens
     * near this offset.
     */
    int workCardOffset;
    /**
     * Maps an anchor key to {first visible list position, top pixel of the first child}. It is
     * overwritten on every scroll event and kept for the life of this object.
     */
    final Map<String, int[]> chapterAnchors = new HashMap<>();
    /**
     * Cleared whenever chapters() renders a plain list or a selection for a work other than
     * selectionWork.
     */
    final Set<String> selectedChapters = new HashSet<>();
    String selectionWork = "";
    /**
     * The default is none of the three values tested in chapters(), so the removeIf there keeps
     * every chapter. setChapterFilter also persists it.
     */
    String chapterFilter = "\u0412\u0441\u0435";
    /**
     * Back action for the work screen; it defaults to home and chaptersFrom replaces it with the
     * caller's origin.
     */
    Runnable workBack = () -> home();
    String directChaptersWork = "";
    final MainActivity a;
    /**
     * When set, the list is reversed after filtering; it is also part of the scroll anchor key.
     */
    boolean descending;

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
        new AlertDialog.Builder(a)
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
}
