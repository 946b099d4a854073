/*
 * Gates downloads on connectivity and the Wi-Fi-only preference, and cuts off connections that are
 * no longer allowed. A Transfer adds its connection to the shared active set and polls every 250
 * ms on one daemon thread. It disconnects when the owning thread is interrupted or dead, or when
 * the network is no longer allowed. enforce applies the same network check to every active
 * connection at once. Closing the Transfer cancels the poll, which otherwise keeps running.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.download.NetworkPolicy;
import com.talnotia.skazka.download.android.AndroidNetworkGate;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Couples the shared network policy to the downloader's active HTTP connections. */
final class DownloadNetwork {
    /**
     * A concurrent set, because enforce iterates it while transfers on other threads add and
     * remove entries.
     */
    static final Set<HttpURLConnection> active = ConcurrentHashMap.newKeySet();
    /**
     * One daemon thread runs every transfer's poll in turn and does not keep the process alive.
     */
    private static final ScheduledExecutorService WATCH = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "cached-chapter-network");
        thread.setDaemon(true);
        return thread;
    });

    /** Registers an already opened connection so later network loss cannot be ignored. */
    static Transfer track(Context context, HttpURLConnection connection) {
        return new Transfer(context, connection);
    }

    static boolean permits(boolean wifi, boolean preference, boolean validated, boolean unmetered) {
        return NetworkPolicy.permits(wifi, preference, validated, unmetered);
    }

    /**
     * Both online status and the Android network gate must pass; the Wi-Fi-only preference
     * defaults to false.
     */
    static boolean allowed(Context context) {
        boolean wifi = AppSettings.prefs(context).getBoolean("downloadWifiOnly", false);
        return SyncStatus.online(context) && AndroidNetworkGate.allowed(context, wifi);
    }

    static void require(Context context) throws IOException {
        if (!allowed(context)) throw new IOException(waitingMessage(context));
    }

    /**
     * Reports waiting for Wi-Fi only when online with Wi-Fi-only set; offline always reports
     * waiting for internet.
     */
    static String waitingMessage(Context context) {
        return SyncStatus.online(context)
                && AppSettings.prefs(context).getBoolean("downloadWifiOnly", false)
                ? "Ожидание Wi-Fi" : "Ожидание интернета";
    }

    /** Closes everything still running when the preference or connection becomes unfit. */
    static void enforce(Context context) {
        if (allowed(context)) return;
        for (HttpURLConnection connection : active) connection.disconnect();
    }

    static final class Transfer implements AutoCloseable {
        final HttpURLConnection connection;
        final ScheduledFuture<?> watch;

        Transfer(Context context, HttpURLConnection connection) {
            this.connection = connection;
            // The creating thread is captured so the poll can see when that download thread is
            // interrupted or has ended; the application context is kept instead of the caller's.
            Thread current = Thread.currentThread();
            Context app = context.getApplicationContext();
            active.add(connection);
            if (current.isInterrupted()) connection.disconnect();
            watch = WATCH.scheduleWithFixedDelay(() -> {
                if (current.isInterrupted() || !current.isAlive() || !allowed(app)) {
                    // Closing the socket stops a blocked read immediately, not only the next item.
                    connection.disconnect();
                }
            }, 0, 250, TimeUnit.MILLISECONDS);
        }

        @Override
        public void close() {
            // cancel(false) lets a poll already in progress finish; the final disconnect runs
            // regardless.
            watch.cancel(false);
            active.remove(connection);
            connection.disconnect();
        }
    }
}
