/*
 * Records where the user was on an open work card, read from the views currently shown, so the
 * card can be rebuilt at the same section, scroll position and open panels. capture reads the
 * first child of the activity content. bundle and read convert the state to a Bundle and back,
 * checking the owner and value ranges. reopen shows the card again, and restore replays panels,
 * description, history anchor and scroll. Restoring works only while the same account identity is
 * active and the activity is alive. Posted scroll steps are dropped if another card was opened in
 * between.
 */
package me.zaza.reader;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

// Saved position and disclosure state of an open work card, tied to one
// account identity so that another account cannot reopen it.
final class HubWorkCardState {
    /**
     * These are the only sections a state may name; any other section makes capture and read
     * return null.
     */
    static final Set<String> SECTIONS = new HashSet<>(Arrays.asList(
            "main", "details", "preview", "history", "history-latest",
            "chapters", "selection"));
    /**
     * Each tag has a ":body" view and a ":toggle" view inside the card. expanded is indexed in the
     * same order as this array.
     */
    static final String[] DISCLOSURES = {
            "hub:work-facts", "hub:work-sources", "hub:work-device"};

    final String owner;
    final String url;
    final String section;
    final String parent;
    /**
     * offset is passed back to showWorkCardSection. first and top are a list position and the
     * pixel top of its first visible row. scrollY is the ScrollView position.
     */
    final int offset;
    final int first;
    final int top;
    final int scrollY;
    final boolean[] expanded;
    final boolean description;

    HubWorkCardState(String owner, String url, String section,
                     String parent, int offset, int first, int top,
                     int scrollY, boolean[] expanded,
                     boolean description) {
        this.owner = owner;
        this.url = url;
        this.section = section;
        this.parent = parent;
        this.offset = offset;
        this.first = first;
        this.top = top;
        this.scrollY = scrollY;
        this.expanded = expanded;
        this.description = description;
    }

    static HubWorkCardState capture(LibraryUi ui) {
        // Returns null when no card URL is set, the section is unknown or the content shows
        // nothing.
        if (ui.workCardUrl.isEmpty() || !SECTIONS.contains(ui.workCardSection)
                || ui.activity.content.getChildCount() == 0) return null;
        View card = ui.activity.content.getChildAt(0);
        // The shown view must really be this section: a chapter list for chapters or selection, or
        // a view (or the card itself) tagged "hub:work-card:" plus the section. Otherwise a card
        // for some other screen would be captured.
        if (!(((ui.workCardSection.equals("chapters")
                || ui.workCardSection.equals("selection"))
                && card.findViewWithTag("hub:chapters") != null)
                || card.findViewWithTag("hub:work-card:"
                + ui.workCardSection) != null
                || Objects.equals(card.getTag(),
                "hub:work-card:" + ui.workCardSection)))
            return null;
        String section = ui.workCardSection;
        int offset = ui.workCardOffset;
        int scroll = card instanceof ScrollView
                ? ((ScrollView) card).getScrollY() : 0;
        // For scrolled sections other than the two list sections, the live scroll replaces the
        // stored offset.
        if (card instanceof ScrollView && !section.equals("chapters")
                && !section.equals("selection")) offset = scroll;
        int first = 0;
        int top = 0;
        // History records its own anchor when it is scoped to this work. The section becomes
        // history or history-latest depending on which list is showing, and first and top come
        // from that list's pair.
        if (section.equals("history") && ui.readingHistory != null
                && ui.readingHistory.scopeWork.equals(ui.workCardUrl)) {
            HubReadingHistoryUi history = ui.readingHistory;
            history.saveAnchor();
            offset = history.offset;
            section = history.all ? "history" : "history-latest";
            first = history.all ? history.allFirst : history.latestFirst;
            top = history.all ? history.allTop : history.latestTop;
        } else if (section.equals("chapters")
                || section.equals("selection")) {
            ListView list = card.findViewWithTag("hub:chapters");
            if (list != null && list.getChildCount() > 0) {
                first = list.getFirstVisiblePosition();
                // For example, with row 12 first and 30 pixels of it scrolled off the top, first
                // is 12 and top is -30.
                top = list.getChildAt(0).getTop();
            }
        }
        boolean[] expanded = new boolean[DISCLOSURES.length];
        for (int index = 0; index < DISCLOSURES.length; index++) {
            View panel = card.findViewWithTag(DISCLOSURES[index] + ":body");
            // A panel counts as expanded only when it exists and is visible.
            expanded[index] = panel != null
                    && panel.getVisibility() == View.VISIBLE;
        }
        // A description with unlimited max lines was expanded by the user.
        TextView summary = card.findViewWithTag("hub:work-description-text");
        // The captured offset is written back so the UI and the state hold the same value.
        ui.workCardOffset = offset;
        return new HubWorkCardState(ReaderStateWrites.identity(ui.activity),
                ui.workCardUrl, section, ui.workCardParentTab, offset, first,
                top, scroll, expanded,
                summary != null && summary.getMaxLines() == Integer.MAX_VALUE);
    }

    boolean owns(LibraryUi ui) {
        // The captured identity must still match, and the activity must be neither finishing nor
        // destroyed.
        return owner.equals(ReaderStateWrites.identity(ui.activity))
                && !ui.activity.isDestroyed() && !ui.activity.isFinishing();
    }

    void reopen(LibraryUi ui) {
        if (!owns(ui)) return;
        ui.showWorkCardSection(url, section, offset);
        // The parent is set after showWorkCardSection, so the saved parent replaces whatever that
        // call left.
        ui.workCardParentTab = parent;
        restore(ui);
    }

    void restore(LibraryUi ui) {
        // Does nothing when the card now shown belongs to a different URL.
        if (!owns(ui) || !url.equals(ui.workCardUrl)) return;
        View card = ui.activity.content.getChildCount() == 0
                ? null : ui.activity.content.getChildAt(0);
        if (card == null) return;
        // The generation is captured so posted steps can tell whether another card was opened
        // before they ran.
        final long generation = ui.activity.openGeneration;
        for (int index = 0; index < expanded.length; index++) {
            if (!expanded[index]) continue;
            View panel = card.findViewWithTag(DISCLOSURES[index] + ":body");
            View toggle = card.findViewWithTag(DISCLOSURES[index]
                    + ":toggle");
            // A toggle is clicked only for a panel that is hidden, so a panel that is already open
            // is not collapsed by a second click.
            if (panel != null && panel.getVisibility() != View.VISIBLE
                    && toggle != null) toggle.performClick();
        }
        TextView summary = card.findViewWithTag("hub:work-description-text");
        View more = card.findViewWithTag("hub:work-description-toggle");
        if (description && summary != null
                && summary.getMaxLines() != Integer.MAX_VALUE && more != null)
            more.performClick();
        // The saved first and top go into the pair for whichever list the history currently shows.
        if (section.equals("history") || section.equals("history-latest")) {
            HubReadingHistoryUi history = ui.readingHistory;
            if (history != null && url.equals(history.scopeWork)) {
                if (history.all) {
                    history.allFirst = first;
                    history.allTop = top;
                } else {
                    history.latestFirst = first;
                    history.latestTop = top;
                }
            }
        }
        // Scrolling is posted so it runs after layout, and only while the card is still the
        // content's child.
        if (card instanceof ScrollView) card.post(() -> {
            if (owns(ui) && generation == ui.activity.openGeneration
                    && card.getParent() == ui.activity.content)
                ((ScrollView) card).scrollTo(0, scrollY);
        });
        if (section.equals("chapters") || section.equals("selection")) {
            ListView list = (ListView) card.findViewWithTag("hub:chapters");
            // Seeking also waits for layout and needs the list still attached. The scroll pane is
            // found by its own tag.
            if (list != null) list.post(() -> {
                if (owns(ui) && generation == ui.activity.openGeneration
                        && list.isAttachedToWindow()) {
                    HubListScrollPane pane = (HubListScrollPane)
                            card.findViewWithTag("hub:chapters-scroll");
                    if (pane != null) {
                        pane.seeker.seek(first, top);
                    }
                }
            });
        }
    }

    Bundle bundle() {
        Bundle out = new Bundle();
        out.putString("owner", owner);
        out.putString("url", url);
        out.putString("section", section);
        out.putString("parent", parent);
        out.putInt("offset", offset);
        out.putInt("first", first);
        out.putInt("top", top);
        out.putInt("scrollY", scrollY);
        out.putBooleanArray("expanded", expanded);
        out.putBoolean("description", description);
        return out;
    }

    static HubWorkCardState read(LibraryUi ui, Bundle in) {
        // A missing bundle, or one saved under another identity, gives null.
        if (in == null || !ReaderStateWrites.identity(ui.activity)
                .equals(in.getString("owner", ""))) return null;
        String url = in.getString("url", "");
        String section = in.getString("section", "");
        String parent = in.getString("parent", "library");
        if (url.isEmpty() || url.length() > 4096
                || !SECTIONS.contains(section)) return null;
        int offset = in.getInt("offset");
        int first = in.getInt("first");
        int top = in.getInt("top");
        // scrollY defaults to offset for bundles that lack it.
        int scrollY = in.getInt("scrollY", offset);
        boolean[] expanded = in.getBooleanArray("expanded");
        // Each value is bounded by 1,000,000, and top may be negative. The long cast matters: as
        // an int, Math.abs of Integer.MIN_VALUE stays negative and would pass this check.
        if (offset < 0 || offset > 1_000_000 || scrollY < 0
                || scrollY > 1_000_000 || first < 0 || first > 1_000_000
                || Math.abs((long) top) > 1_000_000L || expanded == null
                || expanded.length != DISCLOSURES.length) return null;
        // An unknown parent falls back to "library". A "global-work:" parent needs a suffix of 1
        // to 4096 characters; the prefix is 12 characters long, so "global-work:" alone is
        // replaced.
        if (!Arrays.asList("library", "downloads", "catalog",
                "updates", "community", "source-search").contains(parent)
                && (!parent.startsWith("global-work:") || parent.length() <= 12
                || parent.length() > "global-work:".length() + 4096))
            parent = "library";
        // The owner is the identity already matched above.
        return new HubWorkCardState(in.getString("owner"), url, section,
                parent, offset, first,
                top, scrollY, expanded, in.getBoolean("description"));
    }
}
