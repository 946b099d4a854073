/*
 * Read-only reader state; interaction reports false unless an implementation tracks it.
 */
package me.zaza.reader;

public interface ReaderSession {
    boolean atEnd();
    boolean isClosed();
    default boolean isInteracting() { return false; }
}
