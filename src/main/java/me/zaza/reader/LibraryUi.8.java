/*
 * Drives the library screen: selecting several works and applying bulk edits, an undo bar that
 * delays a commit, and the state behind the work card and its tabs. Bulk actions expand the
 * selected works through libraryGroups, then hand each edit to libraryEdit or, for metadata
 * refresh, to background fetches that report back on a.handler. Dialog and background callbacks
 * first check that the same reader identity is active and the activity still exists, so a change
 * of account or a closed screen drops their results. The work-card fields keep the URL, section,
 * back target and cover gallery state across redraws of one card.
 */
package me.zaza.reader;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryUi {
    final MainActivity a;
    final LocalState db;
    String work = "";
    /**
     * Chapter selection on the current work card; workCard clears it for every section except
     * "selection".
     */
    final Set<String> selectedChapters = new HashSet<>();
    /**
     * Insertion-ordered, so the snapshot copies in selectedWorkActions and markSelectedRead keep
     * the order in which works were picked.
     */
    final Set<String> selectedWorks = new LinkedHashSet<>();
    final Set<String> pendingDeleteIds = new HashSet<>();
    String workSelectionOwner = "";
    LibraryWorkGroups.Index libraryGroups =
            new LibraryWorkGroups.Index(Collections.emptyList(), "guest");
    /**
     * Counter copied into workCardRevision whenever a card is built.
     */
    final AtomicLong libraryRevision = new AtomicLong();

    LinearLayout homeUndoBar;
    /**
     * Commit waiting behind the visible undo bar; it runs when the bar expires or is replaced, and
     * is dropped when the user taps undo.
     */
    Runnable pendingUndoCommit;
    Runnable undoExpiry;

    LinearLayout homeSelectionBar;
    HubLibrarySelectionUi workSelection;
    Runnable workBack = this::home;
    String workCardUrl = "";
    String workCardSection = "main";
    String workCardParentTab = "library";
    String directChaptersWork = "";
    Runnable directChaptersOrigin;
    HubCoverGallery.State workCardCover;
    WeakReference<HubCoverGallery> workCardGallery;
    int workCardOffset;
    long workCardRevision;
    Runnable workCardOrigin;
    boolean allWorksPage;
    LinearLayout homePage;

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
        new AlertDialog.Builder(a)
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
        new AlertDialog.Builder(a)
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
        new AlertDialog.Builder(a)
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
}
