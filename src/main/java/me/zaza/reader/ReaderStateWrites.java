/*
 * Runs reader-state writes one at a time on a single background thread and drops any write whose
 * account identity changed after it was queued. The identity combines stored account values with
 * an in-memory epoch per state database. invalidate bumps that epoch, so every write already
 * queued is discarded. submitForSource also requires the source session generation to be
 * unchanged.
 */
package me.zaza.reader;

import android.content.Context;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/** Single ordered, account-fenced state writer. */
final class ReaderStateWrites {
    /**
     * A single thread keeps writes in submission order.
     */
    static final ExecutorService EXEC = Executors.newSingleThreadExecutor(task ->
            new Thread(task, "reader-state-writes"));
    static final ConcurrentMap<String, AtomicLong> EPOCHS = new ConcurrentHashMap<>();

    static boolean main() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Keyed by the database file's absolute path, so every Context for the same file shares one
     * counter.
     */
    static AtomicLong epoch(Context context) {
        return EPOCHS.computeIfAbsent(context.getDatabasePath(
                "reader-state-v2.db").getAbsolutePath(), key -> new AtomicLong());
    }

    static String identity(Context context) {
        Map<String, ?> values = context.getSharedPreferences("grouple-account",
                Context.MODE_PRIVATE).getAll();
        Object user = values.get("userId");
        Object base = values.get("sessionBase");
        Object owner = values.get("readerOwnerEpoch");
        // Values of an unexpected type become an empty string or 0, so a changed type also changes
        // the identity.
        return String.valueOf(user instanceof String ? user : "") + '\n' +
                String.valueOf(base instanceof String ? base : "") + '\n' +
                String.valueOf(owner instanceof Long ? owner : 0L) + '\n' +
                epoch(context).get();
    }

    /**
     * Identity is captured on the calling thread and compared again under LocalState.LOCK just
     * before the write. A RuntimeException is reported instead of thrown, so one failing write
     * does not stop later ones.
     */
    static void submit(Context context, Runnable work) {
        Context app = context.getApplicationContext();
        String identity = identity(app);
        EXEC.execute(() -> {
            synchronized (LocalState.LOCK) {
                if (!identity.equals(identity(app))) return;
                try {
                    work.run();
                } catch (RuntimeException error) {
                    SkazkaReporter.error(app, "reader_state", error, "reader_state_save");
                }
            }
        });
    }

    static void submitForSource(Context context, String url, Runnable work) {
        SourceManifest manifest = SourceAdapters.forUrl(url);
        String sourceId = manifest == null ? "" : manifest.id;
        SourceAccounts.Adapter adapter = SourceAccounts.get(sourceId);
        // The generation is captured at submit time; the write is skipped if the adapter instance
        // changed or its generation moved, for example from 3 to 4 after a new sign-in.
        long generation = adapter == null ? new SessionStore(context).generation()
                : adapter.sessionGeneration(context);
        submit(context, () -> {
            SourceAccounts.Adapter current = SourceAccounts.get(sourceId);
            if (current != adapter || generation != (current == null
                    ? new SessionStore(context).generation()
                    : current.sessionGeneration(context))) return;
            work.run();
        });
    }

    static void invalidate(Context context) {
        epoch(context).incrementAndGet();
    }

    private ReaderStateWrites() {}
}
