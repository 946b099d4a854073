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
package me.zaza.reader;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import org.json.JSONObject;

final class LibraryUi {
    final MainActivity a;
    /**
     * A single thread runs snapshot builds one at a time, in the order they are submitted.
     */
    final ExecutorService indexWorker =
            Executors.newSingleThreadExecutor();
    /**
     * Holds the raw, untranslated value: the "Все" default, a built-in category, or "Коллекция: "
     * plus a custom name; categoryPicker finds the current choice by comparing against this raw
     * form.
     */
    String category = "Все";
    String statusFilter = "Все";
    String kindFilter = "";
    String tagFilter = "";
    String languageFilter = "";
    String sourceFilter = "";
    /**
     * Index into the six sort labels, so it must stay in the range 0 to 5.
     */
    int sort;
    /**
     * 0 grid, 1 compact grid, 2 list, 3 compact, in the order viewMode offers them.
     */
    int libraryMode;
    int downloadFilter;
    int unreadFilter;
    int newFilter;
    String shelfAnchor = "";
    int shelfTop;
    boolean selectionMode;
    boolean selectionRoute;
    HubLibrarySelectionUi workSelection;
    final Set<String> selectedWorks =
            new LinkedHashSet<>();
    String workSelectionOwner = "";
    String workSelectionSession = "";
    LinearLayout homePage;
    String homeAnchor = "";
    int homeTop;
    /**
     * One final instance, so savePresentation can check whether workBack points to the library
     * with ==; a new this::reopenLibrary reference is not guaranteed to compare equal.
     */
    final Runnable libraryBack = this::reopenLibrary;
    boolean homeActive;
    boolean allWorksPage;
    Runnable workBack = this::home;
    String filtersSavedSignature = "";
    String viewSettingsSignature = "";
    HubWorkCardState pendingWorkPresentation;
    HubWorkCardState readerCardPresentation;
    String workCardUrl = "";
    HubWorkSnapshot cachedCardSnapshot;
    /**
     * Read together with the reading revision when a snapshot is requested; a change to either
     * makes the cached card snapshot stale.
     */
    final AtomicLong cardProjectionRevision =
            new AtomicLong();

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
        downloadFilter = prefs.getInt("libraryDownloadFilter", 0);
        unreadFilter = prefs.getInt("libraryUnreadFilter", 0);
        newFilter = prefs.getInt("libraryNewFilter", 0);
        sort = prefs.getInt("librarySort", 0);
        libraryMode = prefs.getInt("libraryMode", 0);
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

}
