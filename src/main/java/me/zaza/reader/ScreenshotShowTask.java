/*
 * Holds the item list, selection array, text views, buttons, container, activity and flag so they
 * can be passed later to UpdateScreenshotViewer._lambda$show$3 from a Runnable. The constructor
 * stores every argument once in final fields, and run forwards them unchanged.
 */
package me.zaza.reader;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

/** Runs a deferred step of UpdateScreenshotViewer.show with the captured views and state. */
public final class ScreenshotShowTask implements Runnable {
    public final List items;
    /**
     * The array reference itself is stored, so any change to its elements by other holders shows
     * up when run executes.
     */
    public final int[] selection;
    public final TextView titleView;
    public final TextView subtitleView;
    public final Button previousButton;
    public final Button nextButton;
    public final FrameLayout container;
    public final MainActivity activity;
    public final boolean flag;

    public ScreenshotShowTask(List items, int[] selection, TextView titleView, TextView subtitleView, Button previousButton, Button nextButton, FrameLayout container, MainActivity activity, boolean flag) {
        this.items = items;
        this.selection = selection;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.previousButton = previousButton;
        this.nextButton = nextButton;
        this.container = container;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Every call passes the same stored references, so repeated runs see the current contents
        // of items and selection.
        UpdateScreenshotViewer._lambda$show$3(items, selection, titleView, subtitleView, previousButton, nextButton, container, activity, flag);
    }
}
