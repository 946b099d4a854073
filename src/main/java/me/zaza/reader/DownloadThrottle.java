/*
 * Spaces out requests per host and records per-host backoff deadlines after 429 or 503 replies.
 * One lazily created HostThrottle enforces the request delay from AppSettings and learns from
 * rejections. Deadlines are kept in the download-throttle SharedPreferences through
 * AndroidBackoffStore, and snapshot with deadline reads them in bulk for many tasks. Hosts are
 * lower-cased everywhere, so one host always maps to one key.
 */
package me.zaza.reader;

import android.content.Context;

import com.talnotia.skazka.download.HostThrottle;
import com.talnotia.skazka.download.RetryAfter;
import com.talnotia.skazka.download.android.AndroidBackoffStore;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

/** Ограничивает частоту запросов к хостам и хранит их backoff в SharedPreferences. */
final class DownloadThrottle {
    private static final String PREFS = "download-throttle";
    private static final String BACKOFF = "backoff:";
    private static volatile HostThrottle shared;
    private static final Object STORE_LOCK = new Object();

    /**
     * The wrapper lets a deadline only move later and removes it only once it has passed.
     * STORE_LOCK makes each read-compare-write step atomic within this process.
     */
    private static HostThrottle.BackoffStore store(Context context) {
        AndroidBackoffStore delegate = new AndroidBackoffStore(context.getApplicationContext(), PREFS, BACKOFF);
        return new HostThrottle.BackoffStore() {
            @Override public long read(String host) { return delegate.read(host); }
            @Override public void write(String host, long until) {
                synchronized (STORE_LOCK) {
                    if (until > delegate.read(host)) delegate.write(host, until);
                }
            }
            @Override public void remove(String host) {
                synchronized (STORE_LOCK) {
                    if (delegate.read(host) <= System.currentTimeMillis()) delegate.remove(host);
                }
            }
        };
    }

    /**
     * Double-checked lazy initialisation on a volatile field. The first caller's context supplies
     * the store, and later contexts are ignored.
     */
    private static HostThrottle throttle(Context context) {
        HostThrottle local = shared;
        if (local != null) return local;
        synchronized (DownloadThrottle.class) {
            if (shared == null) shared = new HostThrottle(store(context));
            return shared;
        }
    }

    static long backoffUntil(Context context, String url) {
        URI uri = uri(url);
        // Urls that cannot be parsed or have no host report 0, meaning no backoff.
        return uri == null ? 0 : store(context).read(uri.getHost().toLowerCase(Locale.ROOT));
    }

    /** Читает все сохранённые сроки backoff одним снимком. */
    static Map<String, ?> snapshot(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
    }

    /** Возвращает активный backoff из snapshot без открытия хранилища для каждой задачи. */
    static long deadline(Map<String, ?> values, String url) {
        URI uri = uri(url);
        if (uri == null) return 0;
        // Looks up BACKOFF plus the lower-cased host. Missing or non-numeric values count as 0,
        // and negative values are clamped to 0.
        Object stored = values.get(BACKOFF + uri.getHost().toLowerCase(Locale.ROOT));
        return stored instanceof Number ? Math.max(0, ((Number) stored).longValue()) : 0;
    }

    static void deferUntil(Context context, String url, long until) {
        URI uri = uri(url);
        // Deadlines that are not in the future are ignored, and write keeps only a deadline later
        // than the stored one.
        if (uri != null && until > System.currentTimeMillis()) {
            store(context).write(uri.getHost().toLowerCase(Locale.ROOT), until);
        }
    }

    /** Учитывает отказ источника с кодом 429 или 503 для адреса запроса и фактического адреса. */
    static void sourceFailure(Context context, String url, Exception error) {
        if (!(error instanceof HubSourceFailure.HttpInfo)) return;
        HubSourceFailure.HttpInfo info = (HubSourceFailure.HttpInfo) error;
        int status = info.status();
        if (status != 429 && status != 503) return;
        // The wait is rounded up to whole seconds in header form, so 1500 ms becomes 2 and 3000 ms
        // becomes 3. A zero or negative wait passes null.
        long wait = Math.max(0, info.retryAfterMillis());
        String retryAfter = wait == 0 ? null
                : Long.toString(wait / 1_000 + (wait % 1_000 == 0 ? 0 : 1));
        rejected(context, url, status, retryAfter);
        // When the error carries a non-empty address, that host is penalised as well.
        if (!info.address().isEmpty()) rejected(context, info.address(), status, retryAfter);
    }

    static void before(Context context, String url) throws IOException {
        URI uri = uri(url);
        if (uri == null) return;
        try {
            // Blocks as HostThrottle requires before the host may be requested; an interruption is
            // rethrown as a plain IOException with a cancellation message.
            throttle(context).before(uri, AppSettings.requestDelay(context));
        } catch (InterruptedIOException cancelled) {
            throw new IOException("Загрузка отменена", cancelled);
        }
    }

    static void rejected(Context context, String url, int status, String retryAfter) {
        URI uri = uri(url);
        if (uri == null) return;
        throttle(context).rejected(uri, status, retryAfter, AppSettings.requestDelay(context));
        // Besides informing HostThrottle, a 429 or 503 with a positive parsed Retry-After stores a
        // deadline of now plus the wait.
        if (status == 429 || status == 503) {
            long now = System.currentTimeMillis();
            long wait = SyncPlan.retryAfterMs(retryAfter, now);
            if (wait > 0) deferUntil(context, url, now + wait);
        }
    }

    /** Преобразует Retry-After через общую логику движка. */
    static long retryAfterMillis(String header) {
        return RetryAfter.millis(header, System.currentTimeMillis());
    }

    /**
     * Returns null for strings URI.create rejects and for URIs without a host, such as relative
     * paths, so callers treat them as unthrottled.
     */
    private static URI uri(String value) {
        try {
            URI uri = URI.create(value);
            return uri.getHost() == null ? null : uri;
        } catch (Exception ignored) {
            return null;
        }
    }
}
