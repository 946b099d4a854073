/*
 * Saves the catalog's current query, source and search mode as a saved search, and shows a sheet
 * listing saved searches plus the last search made on this device, from which entries can be
 * opened or removed. All storage work runs on ui.indexWorker and hops back through runOnUiThread.
 * Every callback first rechecks current(generation, owner), so results meant for a closed
 * activity, a newer open generation or a different search owner are dropped. Footer swaps between
 * a save action while a query is typed and a saved-list action when the query is empty. Opening an
 * entry writes its fields into the catalog and re-renders the catalog home.
 */
package me.zaza.reader;

import android.app.Dialog;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class HubSavedSearchesUi {
    final MainActivity activity;
    final CatalogUi catalog;
    final LibraryUi ui;
    /**
     * Set on the UI thread when a save starts and cleared in its UI-thread callback, so a second
     * tap cannot start a parallel save.
     */
    boolean saving;

    HubSavedSearchesUi(CatalogUi catalog) {
        this.catalog = catalog;
        activity = catalog.a;
        ui = catalog.ui;
    }

    /**
     * English is chosen only when the effective language is exactly "en"; any other language gets
     * the first argument.
     */
    String tr(String ru, String en) {
        return "en".equals(Localization.effectiveLanguage(activity)) ? en : ru;
    }

    /**
     * True only while the activity is neither destroyed nor finishing, openGeneration is unchanged
     * since the work began, and the catalog still has the same search owner. It also serves as the
     * cancellation check passed into HubSavedSearches.
     */
    boolean current(long generation, String owner) {
        return !activity.isDestroyed() && !activity.isFinishing() && activity.openGeneration == generation && owner.equals(catalog.searchOwner());
    }

    /**
     * A missing "source" counts as "all" and a missing "byMeaning" as true. An id that
     * SourceCatalog.get cannot resolve shows the unavailable label, so {"source":"all"} reads "All
     * sources · By meaning" in English.
     */
    String caption(JSONObject search) {
        String sourceId = search.optString("source", "all");
        SourceCatalog.Provider source = SourceCatalog.get(sourceId);
        return (sourceId.equals("all") ? tr("\u0412\u0441\u0435 \u0438\u0441\u0442\u043e\u0447\u043d\u0438\u043a\u0438", "All sources") : (source == null ? tr("\u0418\u0441\u0442\u043e\u0447\u043d\u0438\u043a \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d", "Source unavailable") : source.name())) + " \u00b7 " + (search.optBoolean("byMeaning", true) ? tr("\u041f\u043e \u0441\u043c\u044b\u0441\u043b\u0443", "By meaning") : tr("\u041f\u043e \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044e", "By title"));
    }

    void save() {
        String query = catalog.query.trim();
        // Length is checked after trimming, so "a " counts as 1 character and is rejected with a
        // toast before the saving flag is touched.
        if (query.length() < 2 || query.length() > 400) { activity.toast(tr("\u0412\u0432\u0435\u0434\u0438\u0442\u0435 \u043e\u0442 2 \u0434\u043e 400 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", "Enter 2 to 400 characters")); return; }
        if (saving) return;
        saving = true;
        // Catalog state is captured on the UI thread before the worker runs, so later edits cannot
        // change what is saved, and generation plus owner tag which screen the result belongs to.
        String source = catalog.selectedSource;
        String owner = catalog.searchOwner();
        boolean byMeaning = catalog.byMeaning;
        long generation = activity.openGeneration;
        ui.indexWorker.execute(() -> {
            boolean ok = false;
            String error = "";
            try {
                // A false result without an exception leaves the message empty, so the callback
                // shows no toast at all.
                ok = HubSavedSearches.save(activity, owner, query, source, byMeaning, () -> current(generation, owner));
            } catch (Exception exception) {
                error = tr("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441", "Unable to save the search");
                // Only the "saved_query_limit" exception message gets the limit-specific text;
                // every other failure keeps the generic message.
                if ("saved_query_limit".equals(exception.getMessage())) error = tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e 64 \u0437\u0430\u043f\u0440\u043e\u0441\u0430. \u0423\u0434\u0430\u043b\u0438\u0442\u0435 \u043d\u0435\u043d\u0443\u0436\u043d\u044b\u0435.", "64 searches are saved. Remove an unused one.");
            }
            // Copied into effectively final locals so the UI-thread lambda can capture them.
            boolean saved = ok;
            String message = error;
            activity.runOnUiThread(() -> {
                // Cleared before the staleness check, so a dropped result still re-enables saving.
                saving = false;
                if (!current(generation, owner)) return;
                if (saved) activity.toast(tr("\u0417\u0430\u043f\u0440\u043e\u0441 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d", "Search saved"));
                else if (!message.isEmpty()) activity.toast(message);
            });
        });
    }

    void show() {
        String owner = catalog.searchOwner();
        long generation = activity.openGeneration;
        // A one-element array lets the sheet builder hand its body layout to the later UI-thread
        // callback.
        LinearLayout[] content = new LinearLayout[1];
        Dialog sheet = HubSheet.panel(activity, tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0437\u0430\u043f\u0440\u043e\u0441\u044b", "Saved searches"),
                (dialog, body) -> {
                    content[0] = body;
                    body.setTag("hub:saved-searches-panel");
                    // A placeholder label stays until the worker result replaces the body's views.
                    ui.label(body, tr("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026", "Loading\u2026"), 14, 0xffa2b2bc);
                });
        ui.indexWorker.execute(() -> {
            List<JSONObject> loaded = Collections.emptyList();
            JSONObject recent = new JSONObject();
            String error = "";
            try {
                loaded = HubSavedSearches.list(activity, owner);
                // If listing throws, this read is skipped and recent stays an empty object, but
                // the error branch returns before it is used.
                recent = catalog.db.get("search:last");
            } catch (Exception exception) {
                error = tr("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0437\u0430\u043f\u0440\u043e\u0441\u044b", "Unable to read saved searches");
            }
            List<JSONObject> searches = loaded;
            JSONObject last = recent;
            String message = error;
            activity.runOnUiThread(() -> {
                // Results are dropped if the user has already dismissed the sheet or the screen
                // has moved on.
                if (!sheet.isShowing() || !current(generation, owner)) return;
                LinearLayout body = content[0];
                body.removeAllViews();
                if (!message.isEmpty()) {
                    ui.label(body, message, 14, 0x01000003);
                    // Retry dismisses this sheet and calls show() again, which opens a fresh sheet
                    // and reloads.
                    ui.action(body, tr("\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", "Retry"), () -> { sheet.dismiss(); show(); });
                    return;
                }
                HubRowGroup group = HubRowGroup.dense(ui, body);
                for (JSONObject search : searches) add(group, search, sheet, generation, owner, true);
                // The last search belongs to this user when its "owner" equals
                // HubOfflineStore.hash(owner), or when the owner is "public" and the record has no
                // owner field.
                boolean compatible = last.optString("owner").equals(HubOfflineStore.hash(owner)) || (owner.equals("public") && !last.has("owner"));
                boolean saved = false;
                // Both sides are keyed with the current owner, so a last search matching a saved
                // entry's query, source and mode sets saved and is not listed twice.
                if (HubSavedSearches.valid(last)) for (JSONObject search : searches) if (HubSavedSearches.key(owner, search.optString("query"), search.optString("source"), search.optBoolean("byMeaning", true)).equals(HubSavedSearches.key(owner, last.optString("query"), last.optString("source"), last.optBoolean("byMeaning", true)))) saved = true;
                // The last search goes in its own group with saved=false, so it gets no long-press
                // menu; the empty-state label appears only when neither list has anything to show.
                if (compatible && HubSavedSearches.valid(last) && !saved) {
                    ui.label(body, tr("\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0439 \u0437\u0430\u043f\u0440\u043e\u0441 \u043d\u0430 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435", "Last search on this device"), 12, 0xffa2b2bc);
                    add(HubRowGroup.dense(ui, body), last, sheet, generation, owner, false);
                } else if (searches.isEmpty()) ui.label(body, tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0445 \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432 \u043f\u043e\u043a\u0430 \u043d\u0435\u0442", "No saved searches yet"), 14, 0xffa2b2bc);
            });
        });
    }

    void add(HubRowGroup group, JSONObject search, Dialog dialog, long generation, String owner, boolean saved) {
        // The tap handler rechecks current() because the sheet can outlive a change of generation
        // or owner.
        View row = HubRowGroup.navigation(ui, group, search.optString("query"), caption(search), () -> {
            if (current(generation, owner)) { dialog.dismiss(); open(search); }
        }, true);
        // The cast relies on navigation returning the row's TextView.
        Localization.literalText((TextView) row, caption(search));
        // The TextView's grandparent is taken as the whole row, so the tag and listeners attach to
        // the tappable container; this depends on HubRowGroup's nesting.
        row = (View) row.getParent().getParent();
        row.setTag("hub:saved-search:" + search.optString("id"));
        if (saved) {
            // Long press always returns true, consuming the event even when stale so no plain
            // click follows.
            row.setOnLongClickListener(view -> {
                if (!current(generation, owner)) return true;
                HubSheet.choices(activity, tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441", "Saved search"), new String[]{tr("\u041e\u0442\u043a\u0440\u044b\u0442\u044c", "Open"), tr("\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u0437\u0430\u043f\u0440\u043e\u0441", "Remove saved search")},
                        new Runnable[]{() -> { if (current(generation, owner)) { dialog.dismiss(); open(search); } }, () -> remove(search, dialog, generation, owner)});
                return true;
            });
            // Accessibility services see the row as a Button whose text is the query, with the
            // caption in the description and the long-click action labelled "Search actions",
            // exposing the menu.
            row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                    info.setText(search.optString("query")); info.setContentDescription(search.optString("query") + ", " + caption(search));
                    info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, tr("\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0437\u0430\u043f\u0440\u043e\u0441\u0430", "Search actions")));
                }
            });
        }
    }

    /**
     * Uses the same defaults as caption(): source "all" and byMeaning true. The source-list scroll
     * is reset before home(true) re-renders with these fields.
     */
    void open(JSONObject search) {
        catalog.query = search.optString("query");
        catalog.selectedSource = search.optString("source", "all");
        catalog.byMeaning = search.optBoolean("byMeaning", true);
        catalog.savedSourceScroll = 0;
        catalog.home(true);
    }

    void remove(JSONObject search, Dialog dialog, long generation, String owner) {
        ui.indexWorker.execute(() -> {
            boolean ok = false;
            // Any exception is swallowed and treated as a failed removal.
            try { ok = HubSavedSearches.remove(activity, owner, search.optString("id"), () -> current(generation, owner)); } catch (Exception ignored) {}
            boolean removed = ok;
            activity.runOnUiThread(() -> {
                if (!dialog.isShowing() || !current(generation, owner)) return;
                // On success the list sheet is dismissed and show() reopens it so the list reloads
                // without the removed entry.
                if (removed) { dialog.dismiss(); show(); } else activity.toast(tr("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441", "Unable to remove the search"));
            });
        });
    }

    /** Footer row that switches between opening saved searches and saving the current query. */
    final class Footer extends LinearLayout {
        TextView help;
        /**
         * False until the first build, so the first update() always builds the row even though
         * saveMode starts false.
         */
        boolean ready;
        boolean saveMode;
        Footer() {
            super(activity); setOrientation(VERTICAL);
            setTag("hub:source-search-actions");
            update(catalog.query);
        }
        /**
         * Views are rebuilt only when the mode flips. Typing "a" into an empty query rebuilds
         * once, and later keystrokes only refresh the subtitle.
         */
        void update(String query) {
            boolean wantSave = !query.trim().isEmpty();
            if (!ready || wantSave != saveMode) {
                ready = true; saveMode = wantSave; removeAllViews();
                HubRowGroup group = HubRowGroup.options(ui, this);
                help = HubRowGroup.navigation(ui, group, saveMode ? tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0437\u0430\u043f\u0440\u043e\u0441", "Save search") : tr("\u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0437\u0430\u043f\u0440\u043e\u0441\u044b", "Saved searches"), saveMode ? query : tr("\u041d\u0435\u0434\u0430\u0432\u043d\u0438\u0435 \u0438 \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0437\u0430\u043f\u0440\u043e\u0441\u044b", "Recent and saved searches"), saveMode ? HubSavedSearchesUi.this::save : HubSavedSearchesUi.this::show, false, saveMode ? "bookmark" : null);
                ((View) help.getParent().getParent()).setTag(saveMode ? "hub:source-save-query" : "hub:source-saved-queries");
            }
            // In save mode the subtitle shows the live query on every call, including calls that
            // did not rebuild.
            if (saveMode) Localization.literalText(help, query);
        }
    }
}
