/*
 * Wraps the library ListView in a frame and draws a custom ScrollIndicator over it in place of the
 * platform scrollbar. update() turns the first visible row and how far it has scrolled off into a
 * fraction and a visible proportion for the indicator. Dragging the indicator calls seekTo, which
 * maps the fraction to a row and hands it to HubListSeek. A touch that starts on the indicator is
 * intercepted for the whole gesture. When the rail width changes during layout, the home position
 * is saved before the padding changes and restored afterwards, but only while this pane's list is
 * the home list.
 */
package me.zaza.reader;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

final class LibraryScrollPane extends FrameLayout {
    final LibraryUi ui;
    final ListView list;
    final HubListSeek seeker;
    final ScrollIndicator indicator;
    /**
     * True from an ACTION_DOWN that hit the indicator until the matching ACTION_UP or
     * ACTION_CANCEL; while true, every event of the gesture goes to the indicator instead of the
     * list.
     */
    boolean barSequence;
    /**
     * Rail width in pixels last applied, or 0 when the library scrollbar setting is off; onLayout
     * compares against it to notice a changed setting.
     */
    int lastRail = -1;

    LibraryScrollPane(LibraryUi ui, ListView list) {
        super(ui.activity);
        this.ui = ui;
        this.list = list;
        seeker = new HubListSeek(list);
        indicator = new ScrollIndicator(this, new ScrollIndicator.Host() {
            @Override
            public int color(ReaderHost.ColorRole role) {
                // Accent and track roles take one hub theme colour; every other role defers to
                // HubReaderHost.
                return role == ReaderHost.ColorRole.ACCENT
                        || role == ReaderHost.ColorRole.SCROLL_TRACK
                        ? HubTheme.color(16777221)
                        : HubReaderHost.INSTANCE.color(role);
            }

            @Override
            public String label() {
                return positionLabel();
            }

            @Override
            public void seek(float fraction) {
                seekTo(fraction);
            }

            @Override
            public void dragging(boolean active) {
                // Drag state and saving apply only while this pane's list is the active home list.
                if (ui.homeList != list) {
                    return;
                }
                ui.libraryDragging = active;
                if (active) {
                    // A zero-distance smoothScrollBy is the usual way to halt a fling in progress,
                    // so the list stops moving under the drag.
                    list.smoothScrollBy(0, 0);
                }
                if (!active) {
                    // On release the position is saved and the redraw is rescheduled 500 ms later;
                    // removing it first keeps only one redraw queued.
                    ui.saveHome();
                    ui.activity.handler.removeCallbacks(ui.redraw);
                    ui.activity.handler.postDelayed(ui.redraw, 500L);
                }
            }
        }, true);
        // Both platform scroll aids are turned off so only the custom indicator is drawn.
        list.setFastScrollEnabled(false);
        list.setVerticalScrollBarEnabled(false);
        SharedPreferences p = AppSettings.prefs(getContext());
        boolean visible = p.getBoolean("scrollbar.library", true);
        lastRail = visible ? Math.round(indicator.railWidth()) : 0;
        list.setPadding(0, 0, 0, ui.homeBottomPadding());
        addView(list, new LayoutParams(-1, -1));
        setTag("hub:library-scroll");
    }

    /**
     * Counts adapter rows, not items; positionLabel multiplies by columns to reach an item index.
     */
    int rows() {
        return ui.homeAdapter == null ? 0 : ui.homeAdapter.getCount();
    }

    /**
     * Adapter row of the first visible position with header views excluded, clamped to 0..rows-1;
     * with one header and position 0 showing, 0 - 1 = -1 becomes 0.
     */
    int firstRow() {
        int header = list.getHeaderViewsCount();
        return Math.max(0,
                Math.min(Math.max(0, rows() - 1), list.getFirstVisiblePosition() - header));
    }

    /**
     * Under sort 0 the label is the uppercase first letter of the top row's first title, or "#"
     * for a non-letter; blank titles and other sorts fall through to a count. With 3 columns and
     * firstRow 4, item is 12, giving "13", the localized separator, then the total. Item is
     * clamped because a last row may be partial.
     */
    String positionLabel() {
        if (ui.homeAdapter == null || ui.homeAdapter.items.isEmpty()) {
            return "";
        }
        int item = Math.min(ui.homeAdapter.items.size() - 1,
                firstRow() * ui.homeAdapter.columns);
        if (ui.sort == 0) {
            String title = ui.homeAdapter.items.get(item).optString("title").trim();
            if (!title.isEmpty()) {
                int code = title.codePointAt(0);
                if (Character.isLetter(code)) {
                    return new String(Character.toChars(Character.toUpperCase(code)));
                }
                return "#";
            }
        }
        return (item + 1) + Localization.text(ui.activity, " из ")
                + ui.homeAdapter.items.size();
    }

    /**
     * Bumping homeRestoreGeneration and clearing homeRestorePending invalidates a pending home
     * restore before seeking. The middle case rounds: 11 rows at fraction 0.34 gives round(3.4) =
     * 3, offset by the header count. The exact ends use seek(0, 0) and seekEnd so headers and the
     * true bottom are reachable.
     */
    void seekTo(float fraction) {
        if (ui.homeList == list) {
            ui.homeRestoreGeneration++;
            ui.homeRestorePending = false;
        }
        int count = rows();
        if (count == 0) {
            return;
        }
        int row = Math.max(0,
                Math.min(count - 1, Math.round((count - 1) * fraction)));
        if (fraction <= 0f) {
            seeker.seek(0, 0);
        } else if (fraction >= 1f) {
            seeker.seekEnd();
        } else {
            seeker.seek(list.getHeaderViewsCount() + row, 0);
        }
        // The thumb keeps the raw fraction, not the rounded row, so it stays under the finger.
        indicator.fraction = fraction;
    }

    /**
     * Fraction is (row + share of the first child scrolled off) / (count - 1), forced to 0 or 1
     * when the list cannot scroll further that way. Example: row 4, child top -30, height 120
     * gives 0.25, so with 11 rows 4.25 / 10 = 0.425. While dragging the indicator keeps its own
     * fraction.
     */
    void update() {
        int count = rows();
        int header = list.getHeaderViewsCount();
        boolean visible = AppSettings.prefs(getContext())
                .getBoolean("scrollbar.library", true)
                && count > 1
                && (list.canScrollVertically(-1) || list.canScrollVertically(1));
        float fraction = 0f;
        if (count > 1 && list.getChildCount() > 0) {
            int first = list.getFirstVisiblePosition();
            View child = list.getChildAt(0);
            int row = Math.max(0, first - header);
            float offset = Math.max(0, -child.getTop())
                    / (float) Math.max(1, child.getHeight());
            fraction = (row + offset) / (count - 1);
            if (!list.canScrollVertically(-1)) {
                fraction = 0f;
            }
            if (!list.canScrollVertically(1)) {
                fraction = 1f;
            }
        }
        // Counts visible positions from the first non-header one to the last, at least 1, so the
        // thumb size is visible rows over all rows.
        int visibleCount = Math.max(1,
                list.getLastVisiblePosition()
                        - Math.max(header, list.getFirstVisiblePosition()) + 1);
        indicator.metrics(indicator.dragging ? indicator.fraction : fraction,
                visibleCount / (float) Math.max(1, count), visible);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        SharedPreferences p = AppSettings.prefs(getContext());
        int rail = p.getBoolean("scrollbar.library", true)
                ? Math.round(indicator.railWidth()) : 0;
        boolean railChanged = rail != lastRail;
        if (railChanged) {
            // Saving is skipped while a restore is pending so the position awaiting restore is not
            // overwritten; it must run before the padding change moves the list.
            if (ui.homeList == list && !ui.homeRestorePending) {
                ui.saveHome();
            }
            lastRail = rail;
            list.setPadding(0, 0, 0, ui.homeBottomPadding());
        }
        super.onLayout(changed, left, top, right, bottom);
        update();
        // Restoring after super.onLayout puts the saved position back once the list has the new
        // padding.
        if (railChanged && ui.homeList == list) {
            ui.restoreHome();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        indicator.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Each new gesture stops any seek in progress and decides once whether this gesture
        // belongs to the indicator.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            seeker.cancel();
            barSequence = indicator.hit(event.getX(), event.getY());
        }
        return barSequence || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!barSequence) {
            return super.onTouchEvent(event);
        }
        indicator.touch(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            barSequence = false;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops pending seeks and drag state so nothing runs against a detached view.
        seeker.cancel();
        indicator.cancel();
        barSequence = false;
        super.onDetachedFromWindow();
    }
}
