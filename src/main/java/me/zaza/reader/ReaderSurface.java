/*
 * Defines what a reading surface offers the host: its view, progress snapshots and restore,
 * callbacks, viewport motion and lifecycle. Default methods leave optional features such as
 * resource status, page retry and auto-reading switched off.
 */
package me.zaza.reader;

import android.view.View;

public interface ReaderSurface extends ReaderSession {

    ContentKind kind();

    View view();

    ReaderState snapshot();

    void restore(ReaderState state, boolean animate);

    void callbacks(Runnable end, Runnable outside, Runnable interaction);

    default boolean isRestoring() {
        return false;
    }

    /**
     * A checkpoint is allowed only while the surface is ready, not closed, not restoring and not
     * interacting, so a snapshot never captures a half-restored or moving position.
     */
    default boolean canCheckpoint() {
        return isReady() && !isClosed() && !isRestoring() && !isInteracting();
    }

    void moveViewport(int deltaPx);

    @Override
    boolean atEnd();

    @Override
    boolean isClosed();

    void stopMotion();

    boolean isReady();

    default void applyReadingPreferences() {}

    default void resourcesActive(boolean active) {}

    default String resourceStatus() {
        return "";
    }

    default void resourceStatusListener(Runnable listener) {}

    default void retryCurrentPage() {}

    ContentProgress progress();

    void destroy();

    /**
     * These defaults return false, meaning the surface does not support auto-reading.
     */
    default boolean autoScrollPixels(int pixels) {
        return false;
    }

    default boolean autoTurnPage() {
        return false;
    }

    default boolean supportsAutoReading() {
        return false;
    }
}
