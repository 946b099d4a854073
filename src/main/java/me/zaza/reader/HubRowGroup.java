/*
 * Lays out settings-style rows in a rounded vertical container and draws thin dividers between
 * them. The static factories choose the mode: obtain reuses or adds a spaced plain group, dense
 * adds a tight full-width one, options adds touch feedback, and card adds padding plus a border
 * under OLED. navigation builds a single row, appends it through addRow, and sets up its
 * accessibility description. addRow's extra padding and dispatchDraw's dividers follow the same
 * dense and card rules, so the two must change together.
 */
package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HubRowGroup extends LinearLayout {
    final LibraryUi ui;
    final Paint divider = new Paint();
    final RectF cardEdge = new RectF();
    /**
     * dense and card are set by the factories right after construction and never change back.
     */
    boolean dense, card;
    /**
     * A value of -1 means no card padding has been applied yet, so the first cardInsets call
     * always sets it.
     */
    int cardInset = -1;

    HubRowGroup(LibraryUi ui) {
        super(ui.a);
        this.ui = ui;
        setOrientation(VERTICAL);
        setTag("hub:row-group");
        setBackground(ui.surface(-15129813, 16));
        setClipToOutline(true);
        setWillNotDraw(false);
    }

    /**
     * Consecutive rows share one group, either because content is itself a group or because its
     * last child is one. A new group is added, with 4dp above and 12dp below, only when neither
     * applies.
     */
    static HubRowGroup obtain(LibraryUi ui, LinearLayout content) {
        if (content instanceof HubRowGroup) return (HubRowGroup) content;
        if (content.getChildCount() > 0 && content.getChildAt(content.getChildCount() - 1) instanceof HubRowGroup)
            return (HubRowGroup) content.getChildAt(content.getChildCount() - 1);
        HubRowGroup group = new HubRowGroup(ui);
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.setMargins(0, ui.dp(4), 0, ui.dp(12));
        content.addView(group, lp);
        return group;
    }

    static HubRowGroup dense(LibraryUi ui, LinearLayout content) {
        HubRowGroup group = new HubRowGroup(ui);
        group.dense = true;
        content.addView(group, new LayoutParams(-1, -2));
        return group;
    }

    static HubRowGroup options(LibraryUi ui, LinearLayout content) {
        HubRowGroup group = dense(ui, content);
        HubTheme.touchBackground(group, -15129813, 16);
        return group;
    }

    static HubRowGroup card(LibraryUi ui, LinearLayout content, String tag) {
        HubRowGroup group = options(ui, content);
        group.card = true;
        group.setTag(tag);
        group.cardInsets();
        HubWorkCardUi.gaps(group, 8);
        return group;
    }

    /**
     * The padding is 14dp, or 15dp while HubTheme.oled is set. It is rechecked on every measure
     * and draw, and setPadding runs only when the value differs from cardInset.
     */
    void cardInsets() {
        if (!card) return;
        int padding = ui.dp(14 + (HubTheme.oled ? 1 : 0));
        if (cardInset == padding) return;
        cardInset = padding;
        setPadding(padding, padding, padding, padding);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        cardInsets();
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        cardInsets();
        // Only an OLED card gets an outline. The stroke is one density unit wide and inset by half
        // of that on each side, so the whole stroke stays inside the view's bounds, and the corner
        // radius shrinks by the same inset.
        if (!card || !HubTheme.oled) return;
        float density = getResources().getDisplayMetrics().density;
        float inset = density / 2f;
        divider.setStyle(Paint.Style.STROKE);
        divider.setStrokeWidth(density);
        divider.setColor(HubTheme.color(16777221));
        cardEdge.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRoundRect(cardEdge, ui.dp(16) - inset, ui.dp(16) - inset, divider);
    }

    /**
     * In dense mode, the previous row gains 1dp of bottom padding before each new row, making room
     * for the divider. A card does this only when the previous child is a ViewGroup, which matches
     * the rows after which dispatchDraw draws a line.
     */
    void addRow(View row) {
        if (dense && getChildCount() > 0 && (!card || getChildAt(getChildCount() - 1) instanceof ViewGroup)) {
            View previous = getChildAt(getChildCount() - 1);
            previous.setPadding(previous.getPaddingLeft(), previous.getPaddingTop(), previous.getPaddingRight(), previous.getPaddingBottom() + HubTheme.dp(ui.a, 1));
        }
        addView(row, new LayoutParams(-1, -2));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Dividers are drawn after the children so they lie on top of row backgrounds. The stroke
        // is at least 1px wide.
        super.dispatchDraw(canvas);
        divider.setColor(HubTheme.color(16777221));
        divider.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        View previous = null;
        boolean first = true;
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // Hidden children are skipped and previous only tracks visible ones, so a GONE row
            // never leaves a doubled or stray divider.
            if (child.getVisibility() == GONE) continue;
            if (!first && (!card || previous instanceof ViewGroup)) {
                // Card dividers sit half a density unit above the previous row's bottom and stay
                // within the padding. Dense dividers sit half a unit above the next row's top and
                // span the full width. Plain dividers sit at the next row's top, inset 16dp on
                // each side.
                float y = card ? previous.getBottom() - getResources().getDisplayMetrics().density / 2f : child.getTop() - (dense ? getResources().getDisplayMetrics().density / 2f : 0f);
                float start = card ? getPaddingLeft() : (dense ? 0 : ui.dp(16));
                float end = getWidth() - (card ? getPaddingRight() : (dense ? 0 : ui.dp(16)));
                canvas.drawLine(start, y, end, y, divider);
            }
            first = false;
            previous = child;
        }
    }

    static TextView navigation(LibraryUi ui, LinearLayout content, String title, String detail, Runnable action, boolean literalTitle) {
        return navigation(ui, content, title, detail, action, literalTitle, null);
    }

    /**
     * Returns the detail view, not the row. The detail is hidden when detail is empty.
     */
    static TextView navigation(LibraryUi ui, LinearLayout content, String title, String detail, Runnable action, boolean literalTitle, String icon) {
        HubRowGroup group = obtain(ui, content);
        LinearLayout row = new LinearLayout(ui.a);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(HubTheme.dp(ui.a, 60));
        // A card supplies horizontal spacing through its own padding, so its rows use 0. Dense
        // rows use 12dp on both sides and 5dp vertically; plain rows use 16dp start, 14dp end and
        // 14dp vertically.
        row.setPadding(ui.dp(group.card ? 0 : (group.dense ? 12 : 16)), ui.dp(group.dense ? 5 : 14),
                ui.dp(group.card ? 0 : (group.dense ? 12 : 14)), ui.dp(group.dense ? 5 : 14));
        HubTheme.touchBackground(row, -15129813, 0);
        group.addRow(row);
        if (icon != null) {
            ImageView imageView = new ImageView(ui.a);
            imageView.setImageDrawable(new HubTheme.Icon(ui.a, icon, -6114628));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setPadding(ui.dp(7), ui.dp(8), ui.dp(7), ui.dp(8));
            imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            imageView.setBackground(ui.surface(-14401990, 9));
            LayoutParams iconParams = new LayoutParams(ui.dp(32), ui.dp(34));
            iconParams.setMarginEnd(ui.dp(8));
            row.addView(imageView, iconParams);
        }
        LinearLayout texts = new LinearLayout(ui.a);
        texts.setOrientation(VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        // The row is the accessible element; its title and detail texts are hidden from traversal.
        texts.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // Zero width with weight 1 lets the texts take all remaining space, which pushes the arrow
        // to the row's end.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        TextView titleView = ui.text("", 15, -1182990);
        titleView.setTypeface(Typeface.create(Typeface.DEFAULT, 650, false));
        titleView.setIncludeFontPadding(false);
        if (literalTitle) Localization.literalText(titleView, title); else titleView.setText(Localization.text(ui.a, title));
        texts.addView(titleView);
        TextView detailView = ui.text(Localization.text(ui.a, detail), 12, -6114628);
        detailView.setIncludeFontPadding(false);
        detailView.setPadding(0, ui.dp(group.dense ? 2 : 4), ui.dp(group.dense ? 0 : 8), 0);
        detailView.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
        texts.addView(detailView);
        if (group.dense) HubTheme.rowTypography(titleView, detailView, texts);
        // The arrow and click listener appear only with an action, but the row is focusable either
        // way so screen readers still stop on it.
        if (action != null) {
            ImageView arrow = new ImageView(ui.a);
            arrow.setImageDrawable(new HubTheme.Icon(ui.a, "next", -1182990));
            arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(arrow, new LayoutParams(HubTheme.dp(ui.a, 18), HubTheme.dp(ui.a, 18)) {{setMarginStart(ui.dp(8));}});
            row.setFocusable(true);
            row.setOnClickListener(v -> action.run());
        } else row.setFocusable(true);
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // The row is announced as a Button only when it has an action. Its description
                // joins the title and visible detail with ", ", for example "Storage, 2 GB used".
                info.setClassName((action != null ? Button.class : TextView.class).getName());
                info.setText(titleView.getText());
                info.setContentDescription(titleView.getText() + (detailView.getVisibility() == View.VISIBLE ? ", " + detailView.getText() : ""));
            }
        });
        return detailView;
    }
}
