/*
 * Wraps a ListView in a FrameLayout and paints a ScrollIndicator over it, keeping the indicator's
 * thumb position and size in step with the list. Heights of rows seen on screen are recorded in a
 * sparse map and blended with an average row estimate to approximate pixel offsets, which both the
 * indicator metrics and drag seeking rely on. Scroll changes, layout and every draw recompute the
 * metrics. Touch sequences that begin on the indicator are kept by this pane until up or cancel,
 * and seeks are handed to HubListSeek. Adapter changes drop recorded heights and any pending seek.
 */
package me.zaza.reader;

import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.Consumer;
import java.util.function.Supplier;

final class HubListScrollPane extends FrameLayout {
  final ListView list;
  final ScrollIndicator indicator;
  final HubListSeek seeker;
  final int originalLeft;
  final int originalRight;
  final boolean gutterReserved;
  /**
   * Held as a field so the very instance added on attach can be removed on detach.
   */
  final ViewTreeObserver.OnScrollChangedListener observer = this::update;
  /**
   * Mean height in pixels of measured content rows, starting at 64dp; stands in for every content
   * row not yet measured.
   */
  int rowEstimate;
  /**
   * Starts at -1 so the first onLayout always applies padding.
   */
  int lastRail = -1;
  /**
   * Row count the heights map belongs to; -1 makes the next remember() clear the map.
   */
  int measuredCount = -1;
  /**
   * Row height plus divider height, keyed by adapter position.
   */
  final SparseIntArray heights = new SparseIntArray();
  ViewTreeObserver attachedObserver;
  ListAdapter observed;
  /**
   * Decided on ACTION_DOWN only: true while the current touch sequence started on the indicator.
   */
  boolean barSequence;
  final DataSetObserver changes =
      new DataSetObserver() {
        @Override
        public void onChanged() {
          // Positions may now refer to other rows, so a pending seek and all cached heights are
          // discarded.
          seeker.cancel();
          heights.clear();
          measuredCount = -1;
        }

        @Override
        public void onInvalidated() {
          onChanged();
        }
      };

  HubListScrollPane(
      final LibraryUi ui,
      ListView list,
      String tag,
      final Supplier<String> label,
      final Consumer<Boolean> drag) {
    this(ui, list, tag, label, drag, false);
  }

  HubListScrollPane(
      final LibraryUi ui,
      ListView list,
      String tag,
      final Supplier<String> label,
      final Consumer<Boolean> drag,
      boolean gutterReserved) {
    super(ui.activity);
    this.gutterReserved = gutterReserved;
    this.list = list;
    seeker = new HubListSeek(list);
    originalLeft = list.getPaddingLeft();
    originalRight = list.getPaddingRight();
    rowEstimate = ui.dp(64);
    indicator =
        new ScrollIndicator(
            this,
            new ScrollIndicator.Host() {
              @Override
              public int color(final ReaderHost.ColorRole role) {
                // Accent and track roles take a HubTheme colour; every other role is passed
                // through to HubReaderHost.
                return role == ReaderHost.ColorRole.ACCENT
                        || role == ReaderHost.ColorRole.SCROLL_TRACK
                    ? HubTheme.color(0x01000005)
                    : HubReaderHost.INSTANCE.color(role);
              }

              @Override
              public String label() {
                return label.get();
              }

              @Override
              public void seek(final float value) {
                seekTo(value);
              }

              @Override
              public void dragging(final boolean value) {
                // A zero-distance smooth scroll halts any list motion before the bar takes over.
                if (value) list.smoothScrollBy(0, 0);
                drag.accept(value);
              }
            },
            true);
    // Built-in fast scroll and scroll bar are off so only the indicator is drawn.
    list.setFastScrollEnabled(false);
    list.setVerticalScrollBarEnabled(false);
    addView(list, new LayoutParams(-1, -1));
    setTag(tag);
  }

  boolean scrollbarEnabled() {
    // Tags other than the news and downloads ones fall back to the library key; a missing
    // preference counts as enabled.
    var value = String.valueOf(getTag());
    var view = value.equals("hub:news-scroll")
        ? "news"
        : value.equals("hub:downloads-scroll") ? "downloads" : "library";
    return AppSettings.prefs(getContext()).getBoolean("scrollbar." + view, true);
  }

  void seekTo(final float value) {
    var rows = list.getCount();
    if (rows == 0) return;
    // Ends go straight to the first or last row; values in between map to a pixel target over the
    // scrollable range. Example: 10 rows of 100px, viewport 400, value 0.5 gives range 600, target
    // 300, the search lands on row 3 (pixelBefore 300) and offset 0.
    if (value <= 0f) seeker.seek(0, 0);
    else if (value >= 1f) seeker.seekEnd();
    else {
      // Measures on-screen rows first so the estimate used below is as current as possible.
      remember();
      var range = Math.max(0, pixelBefore(rows) - viewport());
      var target = Math.round(range * value);
      // Binary search for the last row starting at or above the target pixel.
      int low = 0, high = rows - 1;
      while (low < high) {
        var middle = (low + high) / 2;
        if (pixelBefore(middle + 1) <= target) low = middle + 1;
        else high = middle;
      }
      // Offset is negative: the row's top sits above the top padding by however far the target
      // lies inside it.
      seeker.seek(low, -(int) Math.min(Integer.MAX_VALUE, target - pixelBefore(low)));
    }
    // Stored so metrics() can show the dragged fraction instead of the estimated one.
    indicator.fraction = value;
  }

  int viewport() {
    // Never below 1, so later divisions by it cannot divide by zero.
    return Math.max(1, list.getHeight() - list.getPaddingTop() - list.getPaddingBottom());
  }

  void remember() {
    var rows = list.getCount();
    if (measuredCount != rows) {
      heights.clear();
      measuredCount = rows;
    }
    var total = 0;
    var count = 0;
    for (var index = 0; index < list.getChildCount(); index++) {
      var row = list.getChildAt(index);
      var position = list.getFirstVisiblePosition() + index;
      var height = row.getHeight() + list.getDividerHeight();
      // Rows with no height yet are skipped so they never enter the map or the average.
      if (height < 1) continue;
      heights.put(position, height);
      // Only content rows feed the average; headers and footers still get stored heights.
      if (position >= list.getHeaderViewsCount() && position < rows - list.getFooterViewsCount()) {
        total += height;
        count++;
      }
    }
    if (count > 0) rowEstimate = Math.max(1, total / count);
  }

  /** Estimated pixel offset of the given row, using measured heights where known. */
  long pixelBefore(final int row) {
    // Starts from estimates (48dp per header or footer, rowEstimate per content row), then swaps
    // each measured row before `row` for its real height. Example: row 3, no headers, estimate
    // 100, row 1 measured 130 gives 300 + 30 = 330.
    var leading = list.getHeaderViewsCount();
    var trailing = list.getCount() - list.getFooterViewsCount();
    var fallback = Math.max(1, Math.round(indicator.dp(48f)));
    var result = (long) Math.min(row, leading) * fallback;
    result += (long) Math.max(0, Math.min(row, trailing) - leading) * rowEstimate;
    result += (long) Math.max(0, row - trailing) * fallback;
    // SparseIntArray keys are ascending, so the loop can stop at the first key at or past `row`.
    for (var index = 0; index < heights.size() && heights.keyAt(index) < row; index++) {
      var position = heights.keyAt(index);
      result +=
          heights.valueAt(index)
              - ((position < leading || position >= trailing) ? fallback : rowEstimate);
    }
    return result;
  }

  void metrics() {
    remember();
    var rows = list.getCount();
    var scrollable =
        scrollbarEnabled()
            && (list.canScrollVertically(-1) || list.canScrollVertically(1));
    var scroll = 0f;
    if (rows > 1 && list.getChildCount() > 0) {
      var first = list.getChildAt(0);
      var range = Math.max(1, pixelBefore(rows) - viewport());
      var offset = pixelBefore(list.getFirstVisiblePosition());
      // Adds how much of the first visible row is hidden above the top padding.
      offset += Math.max(0, list.getPaddingTop() - first.getTop());
      scroll = offset / (float) range;
      // Real scroll ability overrides the estimate at both ends, so the thumb reaches exactly 0 or
      // 1.
      if (!list.canScrollVertically(-1)) scroll = 0f;
      if (!list.canScrollVertically(1)) scroll = 1f;
    }
    // Thumb size is viewport over estimated total height; while dragging, the thumb stays on the
    // finger's fraction.
    indicator.metrics(
        indicator.dragging ? indicator.fraction : scroll,
        viewport() / (float) Math.max(1, pixelBefore(rows)),
        scrollable);
  }

  void update() {
    metrics();
    invalidate();
  }

  @Override
  protected void onLayout(
      final boolean changed, final int left, final int top, final int right, final int bottom) {
    // With the bar on, the rail is at least the original right padding.
    var rail =
        scrollbarEnabled() ? Math.max(originalRight, Math.round(indicator.railWidth())) : originalRight;
    // Padding is only touched when the rail width changes, so repeated layouts do not reset it.
    if (rail != lastRail) {
      lastRail = rail;
      list.setPadding(
          gutterReserved || !scrollbarEnabled()
              ? originalLeft
              : Math.max(originalLeft, Math.round(indicator.railWidth())),
          list.getPaddingTop(),
          gutterReserved ? originalRight : rail,
          list.getPaddingBottom());
    }
    super.onLayout(changed, left, top, right, bottom);
    // Runs after children are placed so their tops and heights are current.
    metrics();
  }

  @Override
  protected void dispatchDraw(final Canvas canvas) {
    super.dispatchDraw(canvas);
    metrics();
    indicator.draw(canvas);
  }

  @Override
  public boolean onInterceptTouchEvent(final MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // A new touch stops any pending seek from re-applying its selection against the user.
      seeker.cancel();
      barSequence = indicator.hit(event.getX(), event.getY());
    }
    // Returning true takes the rest of the sequence away from the list.
    return barSequence || super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (!barSequence) return super.onTouchEvent(event);
    indicator.touch(event);
    if (event.getActionMasked() == MotionEvent.ACTION_UP
        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      barSequence = false;
    }
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attachedObserver = getViewTreeObserver();
    attachedObserver.addOnScrollChangedListener(observer);
    observed = list.getAdapter();
    if (observed != null) observed.registerDataSetObserver(changes);
  }

  @Override
  protected void onDetachedFromWindow() {
    if (observed != null) {
      observed.unregisterDataSetObserver(changes);
      observed = null;
    }
    if (attachedObserver != null) {
      // Removing from an observer that is no longer alive throws, hence the check.
      if (attachedObserver.isAlive()) attachedObserver.removeOnScrollChangedListener(observer);
      attachedObserver = null;
    }
    seeker.cancel();
    indicator.cancel();
    barSequence = false;
    super.onDetachedFromWindow();
  }
}
