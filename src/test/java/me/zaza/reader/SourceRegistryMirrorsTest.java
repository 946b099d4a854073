/*
 * Robolectric tests of SourceRegistry and its helpers. Registry rows are applied with a revision
 * and a time, then the tests ask which hosts count as endpoints or sites and in what order
 * requestUrls tries them, before and after local health records. The second test follows a host
 * seen by SourceCandidateReporter from observation through review to activation. The registry is
 * static state, so resetRegistry applies an empty row set after each test.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Registry rows, local health and candidate review decide which mirrors serve the source. */
@RunWith(RobolectricTestRunner.class)
public class SourceRegistryMirrorsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void resetRegistry() {
        SourceRegistry.applyTrusted(context, new JSONArray(), 0L, 0L);
    }

    /**
     * Builds one registry row; the tests pass status in mixed case, and the lower-case "active"
     * row still serves as an endpoint.
     */
    private static JSONObject row(String source, String host, String status, int priority)
            throws Exception {
        return new JSONObject().put("sourceId", source).put("host", host)
                .put("status", status).put("priority", priority);
    }

    @Test
    public void trustedMirrorsServeTheSourceInLocalAndGlobalRankOrder() throws Exception {
        JSONArray rows = new JSONArray()
                .put(row("zazaza", "m1.example.org", "ACTIVE", 5))
                .put(row("zazaza", "m2.example.org", "active", 0))
                .put(row("zazaza", "old.example.org", "HISTORICAL", 9))
                .put(row("zazaza", "cand.example.org", "CANDIDATE", 9))
                .put(row("other", "x.example.org", "ACTIVE", 9));
        long now = System.currentTimeMillis();
        // The two numbers after the rows are the registry revision, 3 here, and the current time.
        SourceRegistry.applyTrusted(context, rows, 3L, now);
        assertTrue(SourceRegistry.endpoint("https://m2.example.org/t"));
        // A HISTORICAL host still counts as a site of the source but not as an endpoint; CANDIDATE
        // rows and rows of another source are neither.
        assertTrue(SourceRegistry.site("https://old.example.org/t"));
        assertFalse(SourceRegistry.endpoint("https://old.example.org/t"));
        assertFalse(SourceRegistry.site("https://cand.example.org/t"));
        assertFalse(SourceRegistry.site("https://x.example.org/t"));
        // A mirror's work is the same work as on the canonical site.
        assertEquals("https://a.zazaza.me/some_title",
                SyncPolicy.work("https://m1.example.org/some_title/vol1/2"));
        // The canonical host comes first, then ACTIVE mirrors by priority, m1 at 5 before m2 at 0,
        // whichever host the URL names.
        assertEquals(Arrays.asList("https://a.zazaza.me/t", "https://m1.example.org/t",
                "https://m2.example.org/t"), SourceRegistry.requestUrls("https://m2.example.org/t"));

        // Two recent failures outweigh m1's higher registry priority; a success restores it.
        SourceLocalHealth.failure(context, "m1.example.org", "timeout", 12000L);
        SourceLocalHealth.failure(context, "m1.example.org", "dns", 30L);
        SourceRegistry.applyTrusted(context, rows, 3L, now);
        assertEquals(Arrays.asList("https://a.zazaza.me/t", "https://m2.example.org/t",
                "https://m1.example.org/t"), SourceRegistry.requestUrls("https://m1.example.org/t"));
        // One success after the two failures puts m1 back second.
        SourceLocalHealth.success(context, "m1.example.org", 0L);
        SourceRegistry.applyTrusted(context, rows, 3L, now);
        assertEquals("https://m1.example.org/t",
                SourceRegistry.requestUrls("https://m1.example.org/t").get(1));
    }

    @Test
    public void anObservedMirrorIsFollowedThroughReview() throws Exception {
        JSONObject item = new JSONObject().put("state", "error")
                .put("sourcePendingHost", "cand.example.org");
        // Two hosts are observed: a candidate mirror and a loopback address; only the first yields
        // a review message, the loopback one gets "".
        SourceCandidateReporter.observe(context, "https://cand.example.org/some_title/vol1/2?d=x");
        SourceCandidateReporter.observe(context, "https://127.0.0.1/some_title");
        assertTrue(SourceCandidateReporter.reviewMessage(context, item).contains("будет отправлен"));
        assertEquals("", SourceCandidateReporter.reviewMessage(context,
                new JSONObject().put("sourcePendingHost", "127.0.0.1")));
        // Nothing awaits review until the registry lists the host as CANDIDATE, which happens at
        // revision 5 below.
        assertFalse(SourceCandidateReporter.awaitingReview(context));

        long now = System.currentTimeMillis();
        SourceRegistry.applyTrusted(context, new JSONArray()
                .put(row("zazaza", "cand.example.org", "CANDIDATE", 0)), 5L, now);
        Host.until("not awaiting review", () -> SourceCandidateReporter.awaitingReview(context));
        assertTrue(SourceCandidateReporter.reviewMessage(context, item)
                .startsWith("Новый адрес отправлен в Skazka на проверку"));
        // A status from an older revision changes nothing.
        SourceCandidateReporter.registryStatus(context, "cand.example.org", 4L, now, true);
        assertTrue(SourceCandidateReporter.awaitingReview(context));

        // At revision 6 the host is ACTIVE: review ends, its message becomes empty and the host
        // serves requests.
        SourceRegistry.applyTrusted(context, new JSONArray()
                .put(row("zazaza", "cand.example.org", "ACTIVE", 0)), 6L, now);
        Host.until("still awaiting review", () -> !SourceCandidateReporter.awaitingReview(context));
        assertEquals("", SourceCandidateReporter.reviewMessage(context, item));
        assertTrue(SourceRegistry.endpoint("https://cand.example.org/t"));
    }
}
