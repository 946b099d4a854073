/*
 * Shows an editions-and-links screen for one work URL, with the current source, source
 * information, chapter matches, an optional suggest-link chip and a source picker. The constructor
 * captures the reader-state identity and the work card's return action. Every entry point and
 * deferred callback checks current(), so nothing runs once the activity is finishing or destroyed
 * or the identity has changed. Sub-screens receive this::show so they return here.
 */
package me.zaza.reader;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

final class HubWorkEditionsUi {
    final LibraryUi ui;
    final MainActivity activity;
    final String url;
    final String section;
    final String owner;
    final Runnable back;
    HubWorkEditionsUi(LibraryUi ui, String url, String section) {
        this.ui = ui;
        this.activity = ui.a;
        this.url = url;
        this.section = section;
        this.owner = ReaderStateWrites.identity(activity);
        this.back = ui.workCardReturn(url);
    }

    String localize(String russian, String english) {
        return "en".equals(Localization.effectiveLanguage(activity)) ? english : russian;
    }

    /**
     * True only while the activity is alive and the reader-state identity still equals the one
     * captured at construction.
     */
    boolean current() {
        return !activity.isDestroyed() && !activity.isFinishing()
                && owner.equals(ReaderStateWrites.identity(activity));
    }

    /**
     * The action is wrapped in a current() check. The tag goes on the returned view's grandparent,
     * so tag lookups find that container rather than the inner view.
     */
    void row(HubRowGroup group, String title, String detail, String tag,
            Runnable action, String symbol) {
        View row = HubRowGroup.navigation(ui, group, title, detail, () -> {
            if (current()) action.run();
        }, true, symbol);
        ((View) row.getParent().getParent()).setTag(tag);
    }

    /**
     * The gap widens from 12 to 16 at font scales above 1.5. Back is set to the work card before
     * the rows are built.
     */
    void show() {
        if (!current()) return;
        LinearLayout page =
                ui.screen(localize("Издания и связи", "Editions and links"), "");
        page.setTag("hub:work-editions");
        HubWorkCardUi.gaps(page, activity.getResources()
                .getConfiguration().fontScale > 1.5f ? 16 : 12);
        ui.setBack(back);
        HubWorkCardUi.sectionHeading(ui, page, localize("Текущее издание", "Current edition"));
        HubRowGroup edition = HubRowGroup.dense(ui, page);
        String source = ui.sourceLabel(url);
        row(edition, source.isEmpty() ? localize("Локальный контент", "Local content") : source,
                localize("Выбрано для чтения", "Selected for reading"),
                "hub:editions-current", this::choose, "check");
        row(edition, localize("Сведения об источнике", "Source information"),
                localize("Подключение и доступные данные", "Connection and available data"),
                "hub:editions-source", () -> new SettingsUi(activity, this::show).sourcesConnections(),
                null);
        row(edition, localize("Соответствия глав", "Chapter matches"),
                localize("Проверить доступные связи", "Inspect available links"),
                "hub:editions-matches", this::matches, null);
        // Shown only for URLs that SourceLinkData.work accepts and when the account has a
        // non-empty user id. Selecting a link opens a confirm step, and both steps return to this
        // screen.
        if (SourceLinkData.work(url) && !new SkazkaAccountStore(activity).userId().isEmpty()) {
            Button suggest = ui.chip(localize("Предложить связь", "Suggest link"), () -> {
                if (current()) new SourceLinksUi(activity, this::show)
                        .select(url, linked ->
                                new SourceLinksUi(activity, this::show)
                                        .confirm(url, linked));
            });
            HubTheme.button(suggest, false);
            suggest.setTag("hub:editions-suggest");
            page.addView(suggest, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * With fewer than two URLs in the group there is nothing to pick, so it returns to the card.
     * Each label gets the progress label when progress exists. The selection defaults to 0 if url
     * is not in the list. Picking the current url returns; any other URL switches the card's
     * source.
     */
    void choose() {
        if (!current()) return;
        List<String> urls = new ArrayList<>(ui.libraryGroups.urls(url));
        if (urls.size() < 2) { back.run(); return; }
        String[] labels = new String[urls.size()];
        int selected = 0;
        for (int i = 0; i < labels.length; i++) {
            String item = urls.get(i);
            labels[i] = ui.sourceLabel(item);
            if (url.equals(item)) selected = i;
            String progress = ui.progressPosition(item);
            if (!progress.isEmpty()) {
                labels[i] += " · " + LibraryUi.progressLabel(progress);
            }
        }
        HubSheet.singleChoice(activity, localize("Источник произведения", "Work source"),
                labels, selected, index -> {
                    if (!current()) return;
                    String chosen = urls.get(index);
                    if (url.equals(chosen)) back.run();
                    else ui.switchWorkCardSource(url, chosen, section);
                });
    }

    /**
     * Back is set after opening the matches view, so leaving it returns to this screen.
     */
    void matches() {
        if (!current()) return;
        new SourceLinksUi(activity, this::show).work(url);
        ui.setBack(this::show);
    }
}
