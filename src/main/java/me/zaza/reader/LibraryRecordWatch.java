/*
 * Redraws a view when any watched `LocalState` key changes. Bursts of changes are debounced into
 * one redraw on the activity's handler. The watch closes itself for good when its view detaches,
 * the activity is destroyed, or the activity's open generation moves on. Redraws that come due
 * while the view is not yet attached or the reader is paused are put off.
 */
package me.zaza.reader;

import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

final class LibraryRecordWatch implements LocalState.Listener, View.OnAttachStateChangeListener {
    final MainActivity activity;
    final LocalState db;
    final View view;
    final Runnable redraw;
    final Set<String> keys;
    /**
     * The activity's generation at construction. A later mismatch closes the watch instead of
     * redrawing.
     */
    final long generation;
    final Runnable dispatch;
    volatile boolean closed;
    boolean dirty;

    LibraryRecordWatch(MainActivity activity, LocalState db, View view,
                       Runnable redraw, String... keys) {
        this.activity = activity;
        this.db = db;
        this.view = view;
        this.redraw = redraw;
        this.keys = new HashSet<>(Arrays.asList(keys));
        generation = activity.openGeneration;
        // A single Runnable instance, so `removeCallbacks` can cancel the one already posted.
        dispatch = this::deliver;
        db.register(this);
        view.addOnAttachStateChangeListener(this);
    }

    void deliver() {
        if (closed) return;
        if (activity.isDestroyed() || generation != activity.openGeneration) { close(); return; }
        // Still unattached (for example, before first attach): `dirty` stays set, and attaching
        // posts the redraw.
        if (!view.isAttachedToWindow()) return;
        if (activity.readerPaused) {
            // While the reader is paused, the check is repeated every second until it can redraw.
            activity.handler.postDelayed(dispatch, 1000); return;
        }
        dirty = false;
        redraw.run();
    }

    @Override public void onChanged(String key) {
        if (closed || !keys.contains(key)) return;
        // The change is handled on the activity's handler. Each change restarts a 150 ms timer, so
        // a burst gives one redraw.
        activity.handler.post(() -> {
            if (closed) return;
            dirty = true;
            activity.handler.removeCallbacks(dispatch);
            activity.handler.postDelayed(dispatch, 150);
        });
    }

    @Override public void onViewAttachedToWindow(View view) {
        if (dirty && !closed) activity.handler.post(dispatch);
    }

    /**
     * Detaching ends the watch. It does not wait for a later reattach.
     */
    @Override public void onViewDetachedFromWindow(View view) { close(); }

    void close() {
        closed = true;
        db.unregister(this);
        view.removeOnAttachStateChangeListener(this);
        activity.handler.removeCallbacks(dispatch);
    }
}
