/*
 * Builds the views for a work card from a work's JSON object: label text (format, publication
 * status, summary), headings, padded sections, tap rows, collapsible disclosures, label/value
 * facts, a cover-and-title header and compact list rows. Callers pass a LibraryUi for its activity
 * and its text, surface and dp helpers, plus a parent LinearLayout; each builder appends to that
 * parent and tags what it adds so the views can be found later by tag. compact derives one detail
 * line from format, publication and SourceCatalog.title and binds it to a WorkRow inside a
 * HubRowGroup. A WorkRow keeps its click action and divider state between binds.
 */
package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

final class HubWorkCardUi {
    /**
     * The checks run in priority order: a video URL beats kind "anime", which beats the
     * HubWorkModel type. Only an "unknown" type falls back to the generic work label; any other
     * type is labelled by HubTaxonomy, in English when the effective language is "en".
     */
    static String format(LibraryUi ui, JSONObject object) {
        if (EpisodeUi.video(object.optString("url"))) {
            return Localization.text(ui.a, "Видео");
        }
        if (object.optString("kind").equals("anime")) {
            return Localization.text(ui.a, "Аниме");
        }
        String type = HubWorkModel.type(object);
        return type.equals("unknown") ? Localization.text(ui.a, "Произведение")
                : HubTaxonomy.typeLabel(type, "en".equals(Localization.effectiveLanguage(ui.a)));
    }

    /**
     * An empty publicationStatus lets the "completed" flag decide through HubTaxonomy.publication.
     * A normalized "unknown" becomes an empty string so callers can leave it out; compact skips
     * empty details.
     */
    static String publication(LibraryUi ui, JSONObject object) {
        String publication = object.optString("publicationStatus");
        publication = HubTaxonomy.publication(publication,
                publication.isEmpty() && object.optBoolean("completed"));
        return publication.equals("unknown") ? ""
                : Localization.text(ui.a, HubMetadataUi.statusLabel(publication));
    }

    /**
     * Appends the category, as EpisodeUi.category adjusts it for the URL, to the format label. The
     * default "Без категории" key adds nothing, so an uncategorized work yields the format label
     * alone.
     */
    static String summary(LibraryUi ui, JSONObject object) {
        String category = EpisodeUi.category(object.optString("url"),
                object.optString("category", "Без категории"));
        return format(ui, object)
                + (category.equals("Без категории") ? "" : " · "
                + Localization.text(ui.a, category));
    }

    /**
     * The value is set literally, not translated, and long titles are cut to maxLines with an
     * ending ellipsis.
     */
    static TextView title(LibraryUi ui, String value, int size, int maxLines) {
        TextView title = ui.text("", size, -1182990);
        Localization.literalText(title, value);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMaxLines(maxLines);
        title.setEllipsize(TextUtils.TruncateAt.END);
        return title;
    }

    /**
     * Spaces children with a transparent divider of the given dp height, shown only between
     * children. No gap appears before the first or after the last child, and child margins stay
     * untouched.
     */
    static void gaps(LinearLayout layout, int size) {
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(Color.TRANSPARENT);
        divider.setSize(1, HubTheme.dp(layout.getContext(), size));
        layout.setDividerDrawable(divider);
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
    }

    static TextView sectionHeading(LibraryUi ui, LinearLayout layout, String value) {
        TextView heading = ui.text("", 19, -1182990);
        Localization.formattedText(heading, "{label}", "label", Localization.uiLabel(value));
        heading.setTypeface(Typeface.create(Typeface.DEFAULT, 750, false));
        HubTheme.lineBox(heading, 1.24f);
        heading.setMinimumHeight(ui.dp(42));
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setAccessibilityHeading(true);
        layout.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        return heading;
    }

    /**
     * Adds a padded rounded card with a 12dp bottom margin and returns it for content. An empty
     * value adds no title, which disclosure relies on so its toggle is the first child.
     */
    static LinearLayout section(LibraryUi ui, LinearLayout layout, String value, String tag) {
        LinearLayout section = new LinearLayout(ui.a);
        section.setOrientation(LinearLayout.VERTICAL);
        section.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        section.setTag(tag);
        section.setBackground(ui.surface(-15129813, 16));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2);
        parameters.setMargins(0, 0, 0, ui.dp(12));
        layout.addView(section, parameters);
        if (!value.isEmpty()) {
            TextView title = ui.text(Localization.text(ui.a, value), 17,
                    -1182990);
            title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            title.setPadding(0, 0, 0, ui.dp(10));
            title.setAccessibilityHeading(true);
            section.addView(title);
        }
        return section;
    }

    /**
     * The whole row is the click target, and action runs with no null check, so callers must pass
     * one. The detail line is left out when empty. The label column takes the spare width so the
     * chevron stays at the end.
     */
    static void row(LibraryUi ui, LinearLayout layout, String title,
            String detail, Runnable action, String tag) {
        LinearLayout row = new LinearLayout(ui.a);
        row.setTag(tag);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(ui.dp(48));
        row.setPadding(0, ui.dp(7), 0, ui.dp(7));
        HubTheme.touchBackground(row, -15129813, 8);
        LinearLayout labels = new LinearLayout(ui.a);
        labels.setOrientation(LinearLayout.VERTICAL);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView name = ui.text(Localization.text(ui.a, title), 14,
                -1182990);
        labels.addView(name);
        if (!detail.isEmpty()) {
            TextView hint = ui.text(Localization.text(ui.a, detail), 12,
                    -6114628);
            hint.setPadding(0, ui.dp(3), ui.dp(8), 0);
            labels.addView(hint);
        }
        TextView chevron = ui.text("›", 22, -6114628);
        chevron.setPadding(ui.dp(8), 0, ui.dp(4), 0);
        row.addView(chevron);
        row.setFocusable(true);
        row.setOnClickListener(view -> action.run());
        layout.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    static LinearLayout disclosure(LibraryUi ui, LinearLayout layout,
            String summary, String tag) {
        return disclosure(ui, layout, summary, tag, null);
    }

    /**
     * Returns the body, which starts hidden, so callers may also fill it eagerly. build runs only
     * on an expand while the body has no children. Content added eagerly therefore suppresses
     * build, and collapsing and re-expanding never rebuilds. The toggle and body get tag +
     * ":toggle" and tag + ":body".
     */
    static LinearLayout disclosure(LibraryUi ui, LinearLayout layout, String summary,
            String tag, Consumer<LinearLayout> build) {
        LinearLayout section = section(ui, layout, "", tag);
        LinearLayout toggle = new LinearLayout(ui.a);
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        toggle.setMinimumHeight(ui.dp(48));
        toggle.setFocusable(true);
        TextView label = ui.text(Localization.text(ui.a, summary), 16,
                -1182990);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        toggle.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView indicator = ui.text("⌄", 20, -6114628);
        toggle.addView(indicator);
        section.addView(toggle);
        LinearLayout body = new LinearLayout(ui.a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setVisibility(View.GONE);
        body.setTag(tag + ":body");
        section.addView(body);
        toggle.setTag(tag + ":toggle");
        toggle.setContentDescription(Localization.text(ui.a, summary) + " · "
                + Localization.text(ui.a, "Развернуть"));
        toggle.setOnClickListener(view -> {
            // The decision reads the current visibility, so each click flips the state. The
            // indicator glyph and the spoken expand/collapse hint are updated to match.
            boolean expand = body.getVisibility() != View.VISIBLE;
            body.setVisibility(expand ? View.VISIBLE : View.GONE);
            if (expand && build != null && body.getChildCount() == 0) {
                build.accept(body);
            }
            indicator.setText(expand ? "⌃" : "⌄");
            toggle.setContentDescription(Localization.text(ui.a, summary) + " · "
                    + Localization.text(ui.a, expand ? "Свернуть" : "Развернуть"));
        });
        return body;
    }

    static void fact(LibraryUi ui, LinearLayout layout, String label, String value) {
        fact(ui, layout, label, value, false);
    }

    static void uiFact(LibraryUi ui, LinearLayout layout, String label, String value) {
        fact(ui, layout, label, value, true);
    }

    /**
     * Null or blank values add nothing, so callers need not check for missing metadata. The label
     * always goes through uiLabel. translateValue, set by uiFact, passes the value through uiLabel
     * too; fact sets it literally. The tag is "hub:fact:" + label, so two facts with the same
     * label share a tag.
     */
    private static void fact(LibraryUi ui, LinearLayout layout, String label, String value,
            boolean translateValue) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        LinearLayout fact = new LinearLayout(ui.a);
        fact.setOrientation(LinearLayout.VERTICAL);
        fact.setTag("hub:fact:" + label);
        fact.setPadding(0, ui.dp(5), 0, ui.dp(9));
        TextView key = ui.text("", 12, -6114628);
        Localization.formattedText(key, "{label}", "label", Localization.uiLabel(label));
        fact.addView(key);
        TextView data = ui.text("", 14, -1182990);
        if (translateValue) {
            Localization.formattedText(data, "{value}", "value", Localization.uiLabel(value));
        } else {
            Localization.literalText(data, value);
        }
        data.setPadding(0, ui.dp(3), 0, 0);
        fact.addView(data);
        layout.addView(fact);
    }

    static void identity(LibraryUi ui, LinearLayout layout, JSONObject object,
            String source, String publication) {
        identity(ui, layout, object, source, publication, 64);
    }

    /**
     * The cover is coverWidth by coverWidth × 3 / 2 dp; the default 64 gives 64×96. The title uses
     * size 14 only when coverWidth is exactly 48, otherwise 16. A font scale above 1.5 allows 4
     * title lines instead of 2.
     */
    static void identity(LibraryUi ui, LinearLayout layout, JSONObject object,
            String source, String publication, int coverWidth) {
        LinearLayout header = new LinearLayout(ui.a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(header, new LinearLayout.LayoutParams(-1, -2));
        ImageView cover = new ImageView(ui.a);
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackground(ui.surface(-14401990, 10));
        cover.setClipToOutline(true);
        cover.setContentDescription(Localization.text(ui.a, "Обложка: ")
                + object.optString("title"));
        header.addView(cover, new LinearLayout.LayoutParams(
                ui.dp(coverWidth), ui.dp(coverWidth * 3 / 2)));
        CoverLoader.load(ui.a, cover, object);
        LinearLayout summary = new LinearLayout(ui.a);
        summary.setOrientation(LinearLayout.VERTICAL);
        summary.setPadding(ui.dp(12), 0, 0, 0);
        header.addView(summary, new LinearLayout.LayoutParams(0, -2, 1f));
        summary.addView(title(ui, object.optString("title"), coverWidth == 48 ? 14 : 16,
                ui.a.getResources().getConfiguration().fontScale > 1.5f ? 4 : 2));
        TextView info = ui.text(source, 12, -6114628);
        info.setPadding(0, ui.dp(5), 0, ui.dp(3));
        summary.addView(info);
        TextView status = ui.text(publication, 12, -6114628);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        summary.addView(status);
    }

    /**
     * Details are the trimmed status first, then type, publication and source. Each one is skipped
     * when empty or when it already appears as a substring of the joined text. For example, status
     * "Reading", type "Manga", empty publication and source "Manga" give "Reading · Manga",
     * because the source is already contained.
     */
    static void compact(LibraryUi ui, LinearLayout layout, JSONObject object,
            String status, Runnable action) {
        HubRowGroup group = HubRowGroup.obtain(ui, layout);
        group.dense = true;
        WorkRow row = new WorkRow(ui);
        group.addRow(row);
        String type = format(ui, object);
        String publication = publication(ui, object);
        String source = SourceCatalog.title(object);
        String lead = status == null ? "" : status.trim();
        List<String> details = new ArrayList<>();
        if (!lead.isEmpty()) {
            details.add(lead);
        }
        for (String detail : new String[] { type, publication, source }) {
            if (!detail.isEmpty()
                    && !String.join(" · ", details).contains(detail)) {
                details.add(detail);
            }
        }
        row.bind(object, String.join(" · ", details), action);
    }

    private HubWorkCardUi() {}

    /**
     * A row with a rounded clipped cover frame, a title/status column and a trailing arrow, reused
     * through bind. Screen readers see only the row itself: the labels hide their descendants and
     * the cover and arrow are excluded, so the delegate supplies the spoken text.
     */
    static class WorkRow extends LinearLayout {
        final ImageView arrow;
        final ImageView cover;
        final LibraryUi ui;
        final Paint divider = new Paint();
        final TextView status;
        final TextView title;
        /**
         * Replaced on every bind; a click does nothing while it is null.
         */
        Runnable open;
        boolean drawDivider;
        WorkRow(LibraryUi ui) {
            super(ui.a);
            this.ui = ui;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(HubTheme.dp(this.ui.a, 60));
            setPadding(HubTheme.dp(this.ui.a, 12), HubTheme.dp(this.ui.a, 5),
                    HubTheme.dp(this.ui.a, 12), HubTheme.dp(this.ui.a, 5));
            HubTheme.touchBackground(this, -15129813, 0);
            // Needed so onDraw runs and paints the divider; otherwise the layout may skip its own
            // drawing.
            setWillNotDraw(false);
            setFocusable(true);
            FrameLayout coverFrame = new FrameLayout(this.ui.a);
            coverFrame.setBackground(HubTheme.shape(this.ui.a,
                    -14401990, 8, false));
            coverFrame.setClipToOutline(true);
            LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(
                    HubTheme.dp(this.ui.a, 39), HubTheme.dp(this.ui.a, 54));
            coverParams.setMarginEnd(HubTheme.dp(this.ui.a, 8));
            addView(coverFrame, coverParams);
            cover = new ImageView(this.ui.a);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            coverFrame.addView(cover, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout labels = new LinearLayout(this.ui.a);
            labels.setOrientation(VERTICAL);
            labels.setImportantForAccessibility(
                    IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
            title = this.ui.text("", 15, -1182990);
            labels.addView(title);
            status = this.ui.text("", 12, -6114628);
            labels.addView(status);
            HubTheme.rowTypography(title, status, labels);
            arrow = new ImageView(this.ui.a);
            arrow.setImageDrawable(new HubTheme.Icon(this.ui.a, "next",
                    -1182990));
            arrow.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                    HubTheme.dp(this.ui.a, 18), HubTheme.dp(this.ui.a, 18));
            arrowParams.setMarginStart(HubTheme.dp(this.ui.a, 8));
            addView(arrow, arrowParams);
            setOnClickListener(view -> {
                if (open != null) open.run();
            });
            // The cover and title forward their clicks to the row, so tapping either one runs the
            // same open action.
            cover.setOnClickListener(view -> performClick());
            title.setOnClickListener(view -> performClick());
            // Announces the row as a button whose description is the title, plus the status only
            // while the status is visible.
            setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host,
                        AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                    info.setText(title.getText());
                    info.setContentDescription(title.getText()
                            + (status.getVisibility() == VISIBLE
                            ? ", " + status.getText() : ""));
                }
            });
        }
        void bind(JSONObject object, String meta, Runnable action) {
            bind(object, object.optString("title"), meta, action);
        }
        /**
         * The tag uses the url, falling back to workId. An empty meta hides the status, which also
         * drops it from the spoken description.
         */
        void bind(JSONObject object, String value, String meta, Runnable action) {
            open = action;
            Localization.literalText(title, value);
            Localization.literalText(status, meta);
            status.setVisibility(meta.isEmpty() ? GONE : VISIBLE);
            setTag("hub:work-card:" + object.optString("url", object.optString("workId")));
            CoverLoader.load(ui.a, cover, object);
        }
        /**
         * Starts at -1 so the first call always applies, since real values are 0..3.
         */
        int edges = -1;
        /**
         * Encodes top as bit 1 and bottom as bit 2, and returns early on an unchanged combination
         * so the background and padding are not rebuilt. A row that is not at the bottom draws a
         * divider and gets 6dp bottom padding instead of 5. For example, top=true, bottom=false
         * gives 1 and a divider.
         */
        void edges(boolean top, boolean bottom) {
            int next = (top ? 1 : 0) | (bottom ? 2 : 0);
            if (next == edges) return;
            edges = next;
            drawDivider = !bottom;
            setPadding(HubTheme.dp(ui.a, 12), HubTheme.dp(ui.a, 5),
                    HubTheme.dp(ui.a, 12), HubTheme.dp(ui.a, drawDivider ? 6 : 5));
            setBackground(HubTheme.groupedRowBackground(ui.a, top, bottom));
            invalidate();
        }
        /**
         * The stroke is one dp wide, equal to the density in pixels, and centred half a stroke
         * above the bottom edge so it stays inside the view. At density 3 that is a 3px line at
         * height − 1.5.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!drawDivider) return;
            float scale = getResources().getDisplayMetrics().density;
            divider.setColor(HubTheme.color(16777221));
            divider.setStrokeWidth(scale);
            float lineY = getHeight() - scale / 2f;
            canvas.drawLine(0, lineY, getWidth(), lineY, divider);
        }
    }
}
