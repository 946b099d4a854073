/*
 * Caps a read size by a per-thread remaining byte count and throws a Pause IOException once that
 * count is spent.
 */
package me.zaza.reader;

import java.io.IOException;

/** Per-thread byte budget shared by offline payloads; unset means unlimited. */
final class ReserveBudget {
    static final ThreadLocal<Long> remaining = new ThreadLocal<>();

    /**
     * For example, with 100 bytes left a chunk of 8192 gives 100, and with 0 left it throws.
     */
    static long max(long chunk) throws Pause {
        Long left = remaining.get();
        if (left == null) return chunk;
        if (left <= 0) throw new Pause("Офлайн-запас: достигнут лимит памяти. Измените лимит в настройках загрузок.");
        return Math.min(chunk, left);
    }

    static final class Pause extends IOException {
        Pause(String message) { super(message); }
    }
}
