/*
 * Decides when the end-of-content prompt should appear: only on a forward move that newly reaches
 * the end after an earlier call or restored has set a baseline.
 */
package me.zaza.reader;

final class ReaderEndPolicy {
    private boolean ready;
    private boolean previousEnd;

    void reset() { ready = false; previousEnd = false; }

    void restored(boolean atEnd) { ready = true; previousEnd = atEnd; }

    boolean reached(boolean atEnd, boolean forward, boolean continuing) {
        // While continuing, the remembered state is left untouched
        if (continuing) return false;
        boolean shown = ready && !previousEnd && atEnd && forward;
        previousEnd = atEnd;
        ready = true;
        return shown;
    }
}
