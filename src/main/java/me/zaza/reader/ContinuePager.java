/*
 * Shows horizontal pages that snap one full page at a time and reports the selected page through a
 * callback. onMeasure gives every page the view's content width, onSizeChanged stores that width
 * and reapplies the requested page once it is known, and select clamps the index, hides other
 * pages from accessibility, scrolls to page times width and calls back. dispatchTouchEvent locks
 * each gesture to one axis and, on release, selects at most one page away from where the touch
 * began. Counter is a separate label that shows the localized position.
 */
package me.zaza.reader;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class ContinuePager extends HorizontalScrollView {
    final LinearLayout pages;
    /**
     * Called with the clamped page on every select, even when the page did not change.
     */
    final IntConsumer changed;
    /**
     * Page width in pixels; 0 until the first size change, and while it is 0 select updates state
     * without scrolling.
     */
    int width;
    int page;
    /**
     * Page to show once the width is known; set by the constructor and by every select.
     */
    int requested;
    /**
     * Page at touch-down, so a gesture moves relative to where it began rather than where free
     * scrolling left the content.
     */
    int touchPage;
    // 0 — направление жеста ещё не определено, 1 — горизонталь, 2 — вертикаль.
    int direction;
    float downX;
    float downY;

    ContinuePager(MainActivity activity, int selected, IntConsumer pageChanged) {
        super(activity);
        changed = pageChanged;
        requested = selected;
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        setTag("hub:continue-pager");
        pages = new LinearLayout(activity);
        // Wrap-content width lets the row hold all pages side by side.
        addView(pages, new FrameLayout.LayoutParams(-2, -2));
    }

    void add(View view) {
        // onMeasure replaces this width with the content width before each measure pass.
        pages.addView(view, new LinearLayout.LayoutParams(1, -2));
    }

    int count() {
        return pages.getChildCount();
    }

    void select(int value, boolean smooth) {
        if (count() == 0) return;
        // Out-of-range values are clamped: 5 with three pages selects page 2.
        page = Math.max(0, Math.min(count() - 1, value));
        requested = page;
        // Невидимые страницы исключены из дерева доступности.
        for (int index = 0; index < count(); index++)
            pages.getChildAt(index).setImportantForAccessibility(
                    index == page ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                            : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (width > 0) {
            // With width 1080, page 2 starts at x = 2160.
            int x = page * width;
            if (smooth) smoothScrollTo(x, 0);
            else scrollTo(x, 0);
        }
        changed.accept(page);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is subtracted so each page fills exactly the visible area.
        int contentWidth = MeasureSpec.getSize(widthMeasureSpec)
                - getPaddingLeft() - getPaddingRight();
        if (contentWidth > 0)
            for (int index = 0; index < count(); index++)
                pages.getChildAt(index).getLayoutParams().width = contentWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real width change repositions; post runs select after the current layout pass.
        if (w <= 0 || w == width) return;
        width = w;
        post(() -> select(requested, false));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            touchPage = page;
            direction = 0;
        } else if (action == MotionEvent.ACTION_MOVE && direction == 0) {
            float dx = Math.abs(event.getX() - downX);
            float dy = Math.abs(event.getY() - downY);
            if (Math.max(dx, dy)
                    > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // Once movement passes the touch slop, the larger axis wins and stays locked for
                // the rest of the gesture; a horizontal lock stops the parent from taking the
                // events.
                direction = dx > dy ? 1 : 2;
                if (direction == 1 && getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        boolean handled = super.dispatchTouchEvent(event);
        // Snapping runs after the scroll view has handled the event, so it overrides the free
        // scroll position.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (direction == 1 && width > 0) {
                float distance = downX - event.getX();
                int delta = 0;
                // Контейнер принимает горизонталь только от заметного жеста:
                // крошечная дельта не должна превращаться в полный шаг и
                // ложную смену страницы.
                float threshold = Math.min(width * 0.15f,
                        HubTheme.dp(getContext(), 72));
                // A cancelled gesture always returns to touchPage. With width 400 px and a larger
                // 72 dp limit the threshold is 60 px: a 100 px drag to the left gives a positive
                // distance and the next page, while a 40 px drag springs back.
                if (action == MotionEvent.ACTION_UP
                        && Math.abs(distance) > threshold)
                    delta = distance > 0 ? 1 : -1;
                // select clamps, so dragging past the first or last page stays on it.
                select(touchPage + delta, true);
            }
            // Parent interception is restored after every gesture, vertical ones included.
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(false);
            direction = 0;
        }
        return handled;
    }

    @Override
    public void fling(int velocityX) {
        // Полная страница всегда доезжает до ближайшей границы, а не
        // останавливается на случайном дробном кадре.
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
            // Returns false at the edges so accessibility services learn that no further scroll is
            // possible.
            if (page + 1 >= count()) return false;
            select(page + 1, true);
            return true;
        }
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
            if (page <= 0) return false;
            select(page - 1, true);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Scroll actions are offered only toward sides where a page exists.
        info.setScrollable(count() > 1);
        if (page + 1 < count())
            info.addAction(AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_SCROLL_FORWARD);
        if (page > 0)
            info.addAction(AccessibilityNodeInfo.AccessibilityAction
                    .ACTION_SCROLL_BACKWARD);
    }

    /** Счётчик позиции; обновляет текст при смене конфигурации. */
    static final class Counter extends TextView {
        /**
         * current and total are kept so the text can be rebuilt when the configuration changes.
         */
        int current;
        int total;

        Counter(MainActivity activity) {
            super(activity);
            setTextSize(12);
            setGravity(Gravity.CENTER);
            setIncludeFontPadding(false);
            // Line height and minimum height are both 1.38 times the text size in pixels.
            setLineHeight(Math.round(getTextSize() * 1.38f));
            setMinimumHeight(Math.round(getTextSize() * 1.38f));
            HubTheme.text(this, 0xffa2b2bc);
            setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        }

        void position(int currentPage, int pageCount) {
            current = currentPage;
            total = pageCount;
            Localization.literalText(this, Localization.text(getContext(), "{current} из {total}")
                    .replace("{current}", String.valueOf(currentPage))
                    .replace("{total}", String.valueOf(pageCount)));
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            position(current, total);
        }
    }
}
