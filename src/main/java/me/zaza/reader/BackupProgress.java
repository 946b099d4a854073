/*
 * Lets backup code deep inside a worker report progress without passing a callback around. attach
 * binds a listener to the current thread, stage and update forward to it with negative counts
 * raised to 0, and nothing happens when no listener is attached.
 */
package me.zaza.reader;

final class BackupProgress {
    interface Listener { void update(String stage, long done, long total, String unit); }
    private static final ThreadLocal<Listener> listener = new ThreadLocal<>();
    static void attach(Listener progressListener) { listener.set(progressListener); }
    static void detach() { listener.remove(); }
    static void stage(String text) { update(text, 0, 0, ""); }
    static void update(String stage, long done, long total, String unit) {
        Listener progressListener = listener.get();
        if(progressListener!=null) progressListener.update(stage, Math.max(0, done), Math.max(0, total), unit);
    }
}
