/*
 * Drives automatic reading by registering itself as a Choreographer frame callback and posting
 * itself again after each frame while running. start checks the host's current surface, clamps the
 * interval and posts the first callback. doFrame then either turns a page once the page deadline
 * passes, or scrolls by a share of the view height in proportion to the time elapsed. Losing the
 * surface, the host becoming inactive, reaching the end or a move that fails all stop it and
 * report through Host.stopped.
 */
package me.zaza.reader;

import android.view.Choreographer;

import java.util.Objects;

public final class ReaderAutoScroll implements Choreographer.FrameCallback {
    public static final int CONTINUOUS = 0;
    public static final int PAGES = 1;

    public interface Host {
        ReaderSurface surface();
        boolean active();
        void progressed();
        void stopped(boolean unavailable);
    }

    private final Host host;
    private ReaderSurface target;
    private boolean running;
    private int mode;
    private int seconds;
    private long previous;
    private long nextPage;
    private double remainder;

    public ReaderAutoScroll(Host host) { this.host = Objects.requireNonNull(host); }
    public boolean running() { return running; }

    public boolean start(int requestedMode, int requestedSeconds) {
        // Pausing first means a restart drops any posted callback and reports stopped(false)
        // before the new run begins.
        pause();
        ReaderSurface surface = host.surface();
        if (!host.active() || surface == null || !surface.supportsAutoReading()
                || !surface.isReady() || surface.isRestoring() || surface.atEnd()) return false;
        target = surface;
        mode = requestedMode == PAGES ? PAGES : CONTINUOUS;
        // Pages mode clamps to 2–60 seconds per page and continuous mode to 10–120 seconds per
        // screen height: requesting 1 in PAGES gives 2, and 500 in CONTINUOUS gives 120.
        seconds = Math.max(mode == PAGES ? 2 : 10, Math.min(mode == PAGES ? 60 : 120, requestedSeconds));
        previous = 0; nextPage = 0; remainder = 0; running = true;
        surface.stopMotion();
        Choreographer.getInstance().postFrameCallback(this);
        return true;
    }

    public void pause() { stop(false); }

    private void stop(boolean unavailable) {
        if (!running) return;
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        target = null;
        host.stopped(unavailable);
    }

    @Override public void doFrame(long now) {
        if (!running) return;
        if (!host.active() || host.surface() != target || target.isClosed()
                || !target.isReady() || target.isRestoring()) { stop(false); return; }
        if (target.atEnd()) { stop(true); return; }
        // The first frame only sets the baseline, so its elapsed time is 0 and the first page turn
        // comes a full interval later.
        if (previous == 0) { previous = now; nextPage = now + seconds * 1_000_000_000L; }
        // Elapsed time is capped at 100 ms, so a stalled or resumed frame cannot cause a large
        // jump.
        long elapsed = Math.max(0, Math.min(100_000_000L, now - previous));
        previous = now;
        boolean changed = true;
        if (mode == PAGES) {
            if (now >= nextPage) {
                changed = target.autoTurnPage();
                nextPage = now + seconds * 1_000_000_000L;
                if (changed) host.progressed();
            }
        } else {
            // With a height of 2000 px, 20 seconds and a 16 ms frame, this adds 1.6 px: 1 px is
            // scrolled and 0.6 px carries over to the next frame.
            remainder += (elapsed / 1_000_000_000d) * Math.max(1, target.view().getHeight()) / seconds;
            int pixels = (int) remainder;
            if (pixels > 0) { remainder -= pixels; changed = target.autoScrollPixels(pixels); if (changed) host.progressed(); }
        }
        if (!changed) { stop(true); return; }
        // Checked again because host.progressed may have paused the scroller during this frame.
        if (running) Choreographer.getInstance().postFrameCallback(this);
    }
}
