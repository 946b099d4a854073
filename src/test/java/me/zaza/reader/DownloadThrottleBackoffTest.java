package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.talnotia.skazka.download.RetryAfter;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A host that refused work is held back as its Retry-After says, and requests to it are spaced. */
@RunWith(RobolectricTestRunner.class)
public class DownloadThrottleBackoffTest {
    // One method: the throttle keeps the first context it is given for the whole process.
    @Test
    public void refusalsHoldTheHostAndRequestsWaitTheirTurn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        assertEquals(120_000L, DownloadThrottle.retryAfterMillis("120"));
        long fromDate = DownloadThrottle.retryAfterMillis(DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(90)));
        assertTrue(fromDate > 85_000L && fromDate <= 90_000L);
        assertEquals(0L, DownloadThrottle.retryAfterMillis("soon"));
        assertEquals(0L, DownloadThrottle.retryAfterMillis(null));
        assertEquals(Long.MAX_VALUE, RetryAfter.millis("99999999999999999999", now));

        // A 429 holds every address of the host, whatever the case of its name.
        DownloadThrottle.rejected(context, "https://img.example.org/1.png", 429, "120");
        long until = DownloadThrottle.backoffUntil(context, "https://IMG.example.org/2.png");
        assertTrue(until >= now + 120_000L && until <= System.currentTimeMillis() + 120_000L);
        assertEquals(until, DownloadThrottle.deadline(DownloadThrottle.snapshot(context),
                "https://img.example.org/3.png"));
        // Without Retry-After a 503 still backs off 30 s; a 500 is no throttling reply.
        DownloadThrottle.rejected(context, "https://cdn.example.org/1.png", 503, null);
        long fallback = DownloadThrottle.backoffUntil(context, "https://cdn.example.org/1.png");
        assertTrue(fallback >= now + 30_000L && fallback <= System.currentTimeMillis() + 30_000L);
        DownloadThrottle.rejected(context, "https://api.example.org/1", 500, "60");
        assertEquals(0L, DownloadThrottle.backoffUntil(context, "https://api.example.org/1"));
        // A huge Retry-After holds the host for one hour at most.
        DownloadThrottle.rejected(context, "https://far.example.org/1", 429, "99999999");
        assertTrue(DownloadThrottle.backoffUntil(context, "https://far.example.org/1")
                <= System.currentTimeMillis() + 3_600_000L);

        // before() waits out the deadline and then keeps the configured gap between requests.
        AppSettings.prefs(context).edit().putInt("downloadRequestDelayMs", 200).commit();
        DownloadThrottle.deferUntil(context, "https://slow.example.org/a", System.currentTimeMillis() + 300L);
        long started = System.nanoTime();
        DownloadThrottle.before(context, "https://slow.example.org/a");
        DownloadThrottle.before(context, "https://slow.example.org/b");
        assertTrue((System.nanoTime() - started) / 1_000_000L >= 450L);
        assertEquals(0L, DownloadThrottle.backoffUntil(context, "https://slow.example.org/c"));

        // An interrupted wait ends as a cancelled download.
        DownloadThrottle.deferUntil(context, "https://slow.example.org/a", System.currentTimeMillis() + 60_000L);
        Thread.currentThread().interrupt();
        try {
            DownloadThrottle.before(context, "https://slow.example.org/a");
            fail();
        } catch (IOException expected) {
            assertEquals("Загрузка отменена", expected.getMessage());
        } finally {
            Thread.interrupted();
        }
    }
}
