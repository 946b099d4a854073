/*
 * Hosts the app's top-level destination buttons, either as a vertical side rail or as a horizontal
 * bottom bar. In bar mode each button's share of the width comes from a fixed weight per
 * destination tag. onMeasure decides on every pass whether the bar fits on one weighted row or
 * must fall back to a grid of up to three columns. It stores that choice in wrapped, columns and
 * rowHeights, which onLayout then reads, so a layout always relies on the preceding measure pass.
 * Static helpers map destination tags and visible labels to localisation keys.
 */
package me.zaza.reader;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class HubNavigationBar extends LinearLayout {
    final MainActivity activity;
    final Paint divider = new Paint();
    /**
     * Set on every measure pass; it is only ever true in bar mode, and when true onLayout places
     * children itself instead of deferring to LinearLayout.
     */
    boolean rail;
    boolean wrapped;
    /**
     * Grid column count and per-row heights from the last wrapped measure; onLayout reuses them so
     * positions match the measured sizes.
     */
    int columns;
    int[] rowHeights = new int[0];
    HubNavigationBar(MainActivity activity, boolean rail) {
        super(activity);
        this.activity = activity;
        this.rail = rail;
        setTag("hub:navigation");
        setBaselineAligned(false);
        setOrientation(rail ? VERTICAL : HORIZONTAL);
        setPadding(activity.dp(3), activity.dp(rail ? 2 : 3), activity.dp(3), activity.dp(4));
        // LinearLayout skips onDraw by default, so this is needed for the bar's top divider to
        // appear.
        setWillNotDraw(false);
        HubTheme.background(this, 0xFF19232B);
        if (!rail) setMinimumHeight(activity.dp(72));
    }

    /**
     * Every child is cast to Button, so all children must be Buttons or this throws
     * ClassCastException; requestLayout makes onMeasure recompute the grid decision for the new
     * mode.
     */
    void setRail(boolean value) {
        rail = value; wrapped = false; setOrientation(rail ? VERTICAL : HORIZONTAL);
        setPadding(activity.dp(rail ? 4 : 3), activity.dp(rail ? 8 : 3), activity.dp(rail ? 4 : 3), activity.dp(rail ? 8 : 4));
        setMinimumHeight(rail ? 0 : activity.dp(72));
        for (int i = 0; i < getChildCount(); i++) {
            Button item = (Button) getChildAt(i);
            item.setTextSize(rail ? 12 : 10);
            item.setPadding(rail ? activity.dp(8) : 0, 0, rail ? activity.dp(8) : 0, 0);
            // Rail items span the full width; bar items get zero width and weight 1 here, which
            // onMeasure later replaces with the per-destination weight.
            item.setLayoutParams(rail ? new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            HubTheme.nav(item, String.valueOf(item.getTag()), item.isSelected(), rail);
        }
        requestLayout();
    }

    /**
     * Returns null for any tag outside the five known destinations.
     */
    static String titleKey(String destination) {
        if ("library".equals(destination)) return "polka.nav.library";
        if ("updates".equals(destination)) return "polka.nav.updates";
        if ("catalog".equals(destination)) return "polka.nav.catalog";
        if ("downloads".equals(destination)) return "polka.nav.downloads";
        if ("community".equals(destination)) return "polka.nav.community";
        return null;
    }

    /**
     * A null label throws, since a switch on a String dereferences it; "New chapters" maps to a
     * title key rather than a nav key, unlike the other labels.
     */
    static String titleKeyForLabel(String label) {
        switch (label) {
            case "Библиотека": case "Library": return "polka.nav.library";
            case "Новое": case "New": case "Updates": return "polka.nav.updates";
            case "Новые главы": case "New chapters": return "polka.title.updates";
            case "Каталог": case "Catalog": return "polka.nav.catalog";
            case "Загрузки": case "Downloads": return "polka.nav.downloads";
            case "Сообщество": case "Community": return "polka.nav.community";
            default: return null;
        }
    }

    /**
     * The tag goes through String.valueOf, so a missing tag becomes "null" and gets the default
     * weight 1. With all five destinations visible the weights sum to exactly 5.00.
     */
    private float columnWeight(View item) {
        String destination = String.valueOf(item.getTag());
        if ("library".equals(destination) || "community".equals(destination)) return 1.12f;
        if ("updates".equals(destination)) return 0.80f;
        if ("catalog".equals(destination)) return 0.93f;
        if ("downloads".equals(destination)) return 1.03f;
        return 1f;
    }

    /**
     * The floor of 1 keeps later divisions finite when no child is visible.
     */
    private float visibleWeight() {
        float weight = 0;
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() != GONE) weight += columnWeight(getChildAt(i));
        return Math.max(1f, weight);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!rail) {
            // The divider is drawn only in bar mode, as a 1dp line across the top edge.
            divider.setColor(HubTheme.color(0x01000005));
            canvas.drawRect(0, 0, getWidth(), activity.dp(1), divider);
        }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // At least 1 so that the column and width arithmetic below never divides by or scales from
        // zero.
        int contentWidth = Math.max(1, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight());
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i).getVisibility() != GONE) visible++;
        // Bottom bar falls back to a grid when labels would not fit in a single row.
        wrapped = !rail && (getResources().getConfiguration().fontScale > 1.5f || contentWidth < activity.dp(48) * visible || labelsNeedRoom(contentWidth, visible));
        if (!wrapped) {
            // Weights are reapplied on every single-row pass because setRail installs weight 1 and
            // a previous wrapped pass measured children directly.
            if (!rail) for (int i = 0; i < getChildCount(); i++) {
                View item = getChildAt(i); LayoutParams params = (LayoutParams) item.getLayoutParams();
                params.width = 0; params.height = LayoutParams.WRAP_CONTENT; params.weight = columnWeight(item);
            }
            super.onMeasure(widthSpec, heightSpec);
            // After the weighted pass, each visible button is measured again at the bar's full
            // inner height, so all buttons are as tall as the tallest one.
            if (!rail) {
                int contentHeight = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
                for (int i = 0; i < getChildCount(); i++) {
                    View item = getChildAt(i); if (item.getVisibility() == GONE) continue;
                    item.measure(MeasureSpec.makeMeasureSpec(item.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
                }
            }
            return;
        }
        // Columns are the content width divided by 48dp, clamped to 1..3. For example, 300px of
        // content at 48px per dp unit gives 6, so 3 columns. Five visible items then need (5+2)/3
        // = 2 rows.
        columns = Math.max(1, Math.min(3, contentWidth / Math.max(1, activity.dp(48)))); rowHeights = new int[(visible + columns - 1) / columns]; int index = 0;
        // The first pass measures with unspecified height to find each row's tallest item, with a
        // floor of 64dp. The width formula spreads rounding remainders: 100px over 3 columns gives
        // 33, 33 and 34.
        for (int i = 0; i < getChildCount(); i++) { View item = getChildAt(i); if (item.getVisibility() == GONE) continue; int column = index % columns, row = index / columns; item.measure(MeasureSpec.makeMeasureSpec((column + 1) * contentWidth / columns - column * contentWidth / columns, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)); rowHeights[row] = Math.max(rowHeights[row], Math.max(activity.dp(64), item.getMeasuredHeight())); index++; }
        index = 0;
        // The second pass remeasures every item at its row's exact height so all cells in a row
        // match.
        for (int i = 0; i < getChildCount(); i++) { View item = getChildAt(i); if (item.getVisibility() == GONE) continue; int column = index % columns, row = index / columns; item.measure(MeasureSpec.makeMeasureSpec((column + 1) * contentWidth / columns - column * contentWidth / columns, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rowHeights[row], MeasureSpec.EXACTLY)); index++; }
        // The total height is the padding plus the sum of the row heights; resolveSize still lets
        // the parent's spec cap it.
        int height = getPaddingTop() + getPaddingBottom(); for (int value : rowHeights) height += value; setMeasuredDimension(resolveSize(MeasureSpec.getSize(widthSpec), widthSpec), resolveSize(height, heightSpec));
    }

    /**
     * Compares each label's single-line text width with its weighted slice of the row minus
     * compound padding. For example, 500px of content and weight 0.80 out of 5.00 gives 80px
     * before padding. Only TextView children are checked.
     */
    private boolean labelsNeedRoom(int contentWidth, int visible) {
        float visibleWeight = visibleWeight();
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i); if (item.getVisibility() == GONE || !(item instanceof TextView)) continue;
            TextView label = (TextView) item;
            float textWidth = label.getPaint().measureText(label.getText().toString());
            float allocated = Math.max(1f, contentWidth * columnWeight(item) / visibleWeight - label.getCompoundPaddingLeft() - label.getCompoundPaddingRight());
            if (textWidth > allocated) return true;
        }
        return false;
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!wrapped) { super.onLayout(changed, left, top, right, bottom); return; }
        // Uses getWidth and the columns cached by onMeasure, so cell edges line up with the widths
        // measured there.
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight(), y = getPaddingTop(), index = 0;
        // y advances by the previous row's height each time a new row starts at column 0; x uses
        // the same remainder-spreading split as onMeasure.
        for (int i = 0; i < getChildCount(); i++) { View item = getChildAt(i); if (item.getVisibility() == GONE) continue; int column = index % columns, row = index / columns; if (column == 0 && index > 0) y += rowHeights[row - 1]; int x = getPaddingLeft() + column * contentWidth / columns; item.layout(x, y, getPaddingLeft() + (column + 1) * contentWidth / columns, y + rowHeights[row]); index++; }
    }
}
