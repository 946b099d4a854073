/*
 * Builds the library lists screen with rows for the reading category, a favourites collection,
 * local category rules and server rules, plus add-by-link and import buttons. Row actions pass the
 * chosen category or preset to the caller's consumers. When no consumer was given, they update
 * LibraryUi's category or preset and reopen the works list. Each entry point first checks
 * current(), which ties the screen to the identity captured at construction and to a live
 * activity, so actions from a stale screen do nothing.
 */
package me.zaza.reader;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/** Library lists screen: reading, personal collections, local and server category rules. */
final class HubLibraryListsUi {
    final LibraryUi ui;
    final Runnable back;
    /**
     * Receives a chosen category; when null, select applies it to ui directly.
     */
    final Consumer<String> picked;
    /**
     * Receives a local rule preset; when null, HubLibraryCategories.preset applies it.
     */
    final Consumer<String> presetPicked;
    /**
     * current() compares this captured identity with the activity's present one to detect a
     * change.
     */
    final String owner;

    HubLibraryListsUi(LibraryUi ui, Runnable back, Consumer<String> picked) {
        // Without a preset consumer, local rule picks fall back to HubLibraryCategories.preset.
        this(ui, back, picked, null);
    }

    HubLibraryListsUi(LibraryUi ui, Runnable back, Consumer<String> picked, Consumer<String> presetPicked) {
        this.ui = ui;
        this.back = back;
        this.picked = picked;
        this.presetPicked = presetPicked;
        this.owner = ReaderStateWrites.identity(ui.activity);
    }

    boolean current() {
        return owner.equals(ReaderStateWrites.identity(ui.activity))
            && !ui.activity.isDestroyed() && !ui.activity.isFinishing();
    }

    void row(HubRowGroup group, String title, String summary, Runnable action, String tag, boolean filtered) {
        // navigation returns an inner view, and its grandparent is taken as the row container so
        // the tag lands on the whole row; this depends on the nesting HubRowGroup.navigation
        // builds.
        View row = (View) HubRowGroup.navigation(ui, group, title, summary, action, filtered).getParent().getParent();
        row.setTag(tag);
    }

    void show() {
        if (!current()) return;
        LinearLayout root = ui.screen("Коллекции и списки", "");
        root.setTag("hub:library-lists");
        ui.setBack(back);
        // Font scales above 1.5 get a 16 gap between sections instead of 12.
        boolean largeText = ui.activity.getResources().getConfiguration().fontScale > 1.5f;
        HubWorkCardUi.gaps(root, largeText ? 16 : 12);

        HubWorkCardUi.sectionHeading(ui, root, "Мои списки");
        HubRowGroup lists = HubRowGroup.options(ui, root);
        row(lists, "Читаю", "Локальная категория", () -> select("Читаю"),
            "hub:library-lists:reading", false);
        String personal = "";
        // The first custom collection named Избранное or Favorites, ignoring case, becomes the
        // personal row; if none exists, the row opens the full category picker instead.
        for (String existing : ui.customCategories()) {
            if (existing.equalsIgnoreCase("Избранное") || existing.equalsIgnoreCase("Favorites")) {
                personal = existing;
                break;
            }
        }
        String name = personal.isEmpty() ? "Личные коллекции" : personal;
        // chosen is an effectively final copy for the lambda, because personal is reassigned in
        // the loop.
        String chosen = personal;
        Runnable personalAction = personal.isEmpty() ? this::categories : () -> select("Коллекция: " + chosen);
        // The row is drawn as filtered only when it points to a real collection.
        row(lists, name, "Локальный список", personalAction, "hub:library-lists:personal", !personal.isEmpty());
        row(lists, "Правила категорий", "Локальные условия", this::localRules,
            "hub:library-lists:rules", false);
        // Server rules return to this screen through show.
        row(lists, "Автоподборки", "Правила на сервере", () -> new HubCommunityUi(ui.activity).rules(this::show),
            "hub:library-lists:server-rules", false);

        LinearLayout actions = new LinearLayout(ui.activity);
        actions.setBaselineAligned(false);
        root.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        button(actions, "Добавить по ссылке", "link", ui::add, "hub:library-lists:add");
        button(actions, "Импорт", "folder", () -> new SettingsUi(ui.activity, this::show).storage(),
            "hub:library-lists:import");
    }

    void button(LinearLayout row, String text, String icon, Runnable action, String tag) {
        Button b = ui.chip(text, action);
        HubTheme.button(b, false);
        b.setTag(tag);
        b.setCompoundDrawablePadding(ui.dp(6));
        b.setCompoundDrawablesRelativeWithIntrinsicBounds(new HubTheme.Icon(ui.activity, icon, -1182990), null, null, null);
        // Zero width with equal weight splits the row evenly; only buttons after the first get a
        // start margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        if (row.getChildCount() > 0) lp.setMarginStart(ui.dp(8));
        row.addView(b, lp);
    }

    void select(String category) {
        if (!current()) return;
        if (picked != null) picked.accept(category);
        else {
            // Clears the saved scroll anchor and offset so the new category opens at the top, then
            // persists them before rebuilding the list.
            ui.category = category; ui.homeAnchor = ""; ui.homeTop = 0;
            ui.persistHome();
            ui.allWorks();
        }
    }

    /** Quick picker over all built-in categories and custom collections. */
    void categories() {
        // Choices run Все, then the built-in categories, then custom collections prefixed with
        // Коллекция:, the same form the personal row passes to select.
        List<String> named = new ArrayList<>(), labels = new ArrayList<>();
        named.add("Все");
        named.addAll(Arrays.asList(LibraryUi.CATEGORIES));
        for (String custom : ui.customCategories()) named.add("Коллекция: " + custom);
        Runnable[] choices = new Runnable[named.size()];
        for (int i = 0; i < named.size(); i++) {
            String category = named.get(i);
            labels.add(Localization.text(ui.activity, category));
            // Labels are localized, but each lambda passes the raw category name to select.
            choices[i] = () -> select(category);
        }
        HubSheet.choices(ui.activity, Localization.text(ui.activity, "Категории"),
            labels.toArray(new String[0]), choices);
    }

    void localRules() {
        if (!current()) return;
        HubSheet.panel(ui.activity, Localization.text(ui.activity, "Правила категорий"), (dialog, root) -> {
            HubRowGroup rules = HubRowGroup.dense(ui, root);
            String[] titles = {"Скачанные", "Непрочитанные"};
            String[] presets = {"offline", "unread"};
            for (int i = 0; i < titles.length; i++) {
                // index is copied per iteration so each row's lambda keeps its own preset.
                int index = i;
                HubRowGroup.navigation(ui, rules, titles[index], "Локальное условие", () -> {
                    // The sheet is dismissed before the staleness check, so it closes even when
                    // the action is then skipped.
                    dialog.dismiss();
                    if (!current()) return;
                    if (presetPicked != null) presetPicked.accept(presets[index]);
                    else HubLibraryCategories.preset(ui, presets[index], ui::allWorks);
                }, false);
            }
        });
    }
}
