/*
 * Jumps a ListView to a row at a given top offset, then re-applies that selection during pre-draw
 * passes until the row settles, the list reaches its bottom, or the retries run out. At most one
 * pre-draw listener is pending; every new seek and every cancel() removes the previous one.
 */
package me.zaza.reader;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

final class HubListSeek {
  final ListView list;
  ViewTreeObserver.OnPreDrawListener pending;
  private ViewTreeObserver pendingObserver;

  HubListSeek(final ListView list) {
    this.list = list;
  }

  void cancel() {
    if (pending != null && pendingObserver != null && pendingObserver.isAlive()) {
      pendingObserver.removeOnPreDrawListener(pending);
    }
    pending = null;
    pendingObserver = null;
  }

  void seek(final int position, final int offset) {
    seek(position, offset, false);
  }

  void seekEnd() {
    seek(list.getCount() - 1, 0, true);
  }

  /**
   * `last` places the final row flush with the bottom instead of using an offset.
   */
  private void seek(final int position, final int offset, final boolean last) {
    cancel();
    var rows = list.getCount();
    if (rows == 0) return;
    // Position is clamped into range; the row count and adapter are captured so the listener can
    // spot data changes.
    final var target = Math.max(0, Math.min(rows - 1, position));
    final ListAdapter adapter = list.getAdapter();
    list.setSelectionFromTop(target, offset);
    // A detached list gets no draw passes, so only the single selection above is applied.
    if (!list.isAttachedToWindow()) return;
    // Re-apply the selection for a few frames until the row settles where requested.
    pending =
        new ViewTreeObserver.OnPreDrawListener() {
          int attempts;

          @Override
          public boolean onPreDraw() {
            // A listener replaced by a later seek lets the frame draw and does nothing.
            if (pending != this) return true;
            if (!list.isAttachedToWindow() || list.getAdapter() != adapter || list.getCount() != rows) {
              cancel();
              return true;
            }
            var visibleIndex = target - list.getFirstVisiblePosition();
            View child =
                visibleIndex >= 0 && visibleIndex < list.getChildCount()
                    ? list.getChildAt(visibleIndex)
                    : null;
            // Within one pixel of the requested offset counts as settled; end seeks never settle
            // this way.
            var aligned =
                !last
                    && child != null
                    && Math.abs(child.getTop() - list.getPaddingTop() - offset) <= 1;
            // At the bottom, an end seek is done at once; any other seek is done after a retry
            // once its row sits at or below the requested spot.
            var finished =
                child != null
                    && !list.canScrollVertically(1)
                    && (last
                        || attempts > 0 && child.getTop() >= list.getPaddingTop() + offset);
            // Attempts start at 0, so at most four re-applications happen before giving up on the
            // fifth pass.
            if (aligned || finished || attempts++ >= 4) {
              cancel();
              return true;
            }
            var adjusted = offset;
            if (last && child != null) {
              // Top offset that puts the last row's bottom at the bottom of the padded viewport.
              adjusted =
                  list.getHeight()
                      - list.getPaddingTop()
                      - list.getPaddingBottom()
                      - child.getHeight();
            }
            list.setSelectionFromTop(target, adjusted);
            // Returning false skips this frame so the corrected layout is drawn instead.
            return false;
          }
        };
    pendingObserver = list.getViewTreeObserver();
    pendingObserver.addOnPreDrawListener(pending);
    // Forces a draw so the pre-draw listener gets its first pass.
    list.invalidate();
  }
}
