/*
 * Lays out visible children left to right, mirrored in RTL, and wraps to a new row when the next
 * child would not fit. onMeasure and onLayout repeat the same wrapping rule, with gap between
 * items and rowGap between rows, so the measured size matches the laid-out rows. GONE children are
 * skipped everywhere. alignLastToEnd pushes the final visible child to the far edge, and
 * centerRows centres each child vertically within its row's height.
 */
package me.zaza.reader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class HubActionRow extends ViewGroup {
    /**
     * Read only in onLayout, so they do not change the measured size; a change needs a new layout
     * pass to show.
     */
    boolean alignLastToEnd, centerRows;
    private final int gap;
    private final int rowGap;

    HubActionRow(Context context) {
        // Rows default to 4dp apart, while the gap between items is always 8dp.
        this(context, 4);
    }

    HubActionRow(Context context, int rowGapDp) {
        super(context);
        gap = HubTheme.dp(context, 8);
        rowGap = HubTheme.dp(context, rowGapDp);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Available width inside the padding, at least 1; with a zero-size spec every child wraps
        // onto its own row.
        int width = Math.max(1, MeasureSpec.getSize(widthSpec)
                - getPaddingLeft() - getPaddingRight());
        int rowWidth = 0;
        int rowHeight = 0;
        int total = getPaddingTop();
        int rowsWidth = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The rowWidth > 0 test keeps a child wider than the row on a row of its own instead
            // of leaving an empty row. Example: width 300, gap 8, two 150px children: 150+8+150 =
            // 308 > 300, so the second wraps.
            if (rowWidth > 0 && rowWidth + gap + childWidth > width) {
                rowsWidth = Math.max(rowsWidth, rowWidth);
                total += rowHeight + rowGap;
                rowWidth = rowHeight = 0;
            }
            if (rowWidth > 0) rowWidth += gap;
            rowWidth += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        rowsWidth = Math.max(rowsWidth, rowWidth);
        total += rowHeight + getPaddingBottom();
        // Width is the widest row rather than the available width, so with WRAP_CONTENT the view
        // shrinks to its content.
        setMeasuredDimension(
                resolveSize(rowsWidth + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(Math.max(getSuggestedMinimumHeight(), total), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int limit = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        int y = getPaddingTop();
        int rowWidth = 0;
        int rowHeight = 0;
        int placed = 0;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (rowWidth > 0 && rowWidth + gap + childWidth > limit) {
                y += rowHeight + rowGap;
                rowWidth = rowHeight = 0;
            }
            if (rowWidth > 0) rowWidth += gap;
            // placed > 0 keeps a lone first child at the start. If no visible child follows,
            // rowWidth is raised so this child's right edge lands on limit. Example: limit 300,
            // child 80, rowWidth 120: max(120, 220) = 220.
            if (alignLastToEnd && placed > 0) {
                boolean last = true;
                for (int next = index + 1; next < getChildCount(); next++) {
                    if (getChildAt(next).getVisibility() != GONE) {
                        last = false;
                        break;
                    }
                }
                if (last) rowWidth = Math.max(rowWidth, limit - childWidth);
            }
            // In RTL the same offset is measured from the right padding edge.
            int x = rtl ? width - getPaddingRight() - rowWidth - childWidth
                    : getPaddingLeft() + rowWidth;
            int offset = 0;
            // Looks ahead through the rest of this row with the same fit rule to find its tallest
            // child; earlier children already count in rowHeight. The child is then offset by half
            // the height difference.
            if (centerRows) {
                int used = rowWidth + childWidth;
                int height = Math.max(rowHeight, childHeight);
                for (int next = index + 1; next < getChildCount(); next++) {
                    View nextChild = getChildAt(next);
                    if (nextChild.getVisibility() == GONE) continue;
                    if (used + gap + nextChild.getMeasuredWidth() > limit) break;
                    used += gap + nextChild.getMeasuredWidth();
                    height = Math.max(height, nextChild.getMeasuredHeight());
                }
                offset = Math.max(0, (height - childHeight) / 2);
            }
            child.layout(
                    x, y + offset,
                    x + childWidth, y + offset + childHeight);
            // Gap is not included here; it is added only when another child joins the row.
            rowWidth += childWidth;
            placed++;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
