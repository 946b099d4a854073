package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talnotia.skazka.download.DownloadState;
import com.talnotia.skazka.download.DownloadTask;
import com.talnotia.skazka.download.QueuePlan;
import com.talnotia.skazka.download.QueueRepository;
import com.talnotia.skazka.download.QueueStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which queued chapter runs next, and how user commands and failures move queued chapters. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueRulesTest {
    private static final long NOW = 1_000_000L;

    @Test
    public void planStartsOneReadyRowAndSleepsUntilTheNextRetry() throws Exception {
        JSONObject running = row("queue:a", "a", "running", 1);
        JSONObject waiting = row("queue:b", "b", "waiting", 2);
        JSONObject later = row("queue:c", "c", "retry", 3).put("retryAt", NOW + 60_000L);
        // Nothing else starts while one row is running.
        QueuePlan busy = DownloadQueue.plan(Arrays.asList(running, waiting), NOW);
        assertFalse(busy.hasCandidate());
        assertFalse(busy.hasWakeUp());
        // A waiting row goes before a retry that is not due yet.
        List<JSONObject> rows = Arrays.asList(later, waiting);
        assertSame(waiting, DownloadQueue.candidate(rows, DownloadQueue.plan(rows, NOW)));
        // Only a future retry: no candidate, wake at its time; once due it is the candidate.
        QueuePlan sleep = DownloadQueue.plan(Arrays.asList(later), NOW);
        assertFalse(sleep.hasCandidate());
        assertEquals(NOW + 60_000L, sleep.wakeAt());
        assertSame(later, DownloadQueue.candidate(Arrays.asList(later),
                DownloadQueue.plan(Arrays.asList(later), NOW + 60_000L)));
        // A host backoff turns a waiting row into a retry at the host's deadline.
        JSONObject held = row("queue:d", "d", "waiting", 4).put("_sourceNotBefore", NOW + 5_000L);
        assertFalse(DownloadQueue.eligible(held, NOW));
        assertEquals(NOW + 5_000L, DownloadQueue.plan(Arrays.asList(held), NOW).wakeAt());
        // Done and skipped rows end the queue; a user pause keeps it unfinished.
        assertTrue(DownloadQueue.plan(Arrays.asList(row("queue:e", "e", "done", 5),
                row("queue:f", "f", "manual", 6)), NOW).allTerminal());
        QueuePlan paused = DownloadQueue.plan(Arrays.asList(row("queue:g", "g", "paused", 7)), NOW);
        assertFalse(paused.allTerminal() || paused.hasCandidate() || paused.hasWakeUp());
    }

    @Test
    public void commandsFitTheRowStateAndFailuresRetryThenStop() throws Exception {
        LocalState state = new LocalState(RuntimeEnvironment.getApplication());
        state.put("queue:a", row("queue:a", "a", "waiting", 1));
        state.put("queue:b", row("queue:b", "b", "error", 2).put("error", "HTTP 500").put("retry", 3));
        state.put("queue:c", row("queue:c", "c", "done", 3));
        List<String> keys = Arrays.asList("queue:a", "queue:b", "queue:c");

        // Retry applies to the failed row only and gives it fresh attempts.
        assertEquals(new LinkedHashSet<>(Arrays.asList("queue:b")),
                DownloadQueueState.applyCommand(state, keys, "retry"));
        assertEquals("waiting", state.get("queue:b").optString("state"));
        assertEquals(0, state.get("queue:b").optInt("retries"));
        assertEquals("", state.get("queue:b").optString("error"));
        // Pause stops every unfinished row, resume brings them back, cancel ends one.
        assertEquals(new LinkedHashSet<>(Arrays.asList("queue:a", "queue:b")),
                DownloadQueueState.applyCommand(state, keys, "pause"));
        assertEquals("paused", state.get("queue:a").optString("state"));
        assertEquals("done", state.get("queue:c").optString("state"));
        assertEquals(new LinkedHashSet<>(Arrays.asList("queue:a", "queue:b")),
                DownloadQueueState.applyCommand(state, keys, "resume"));
        assertTrue(DownloadQueueState.applyCommand(state, keys, "resume").isEmpty());
        DownloadQueueState.applyCommand(state, Arrays.asList("queue:a"), "cancel");
        assertEquals("cancelled", state.get("queue:a").optString("state"));
        assertTrue(state.get("queue:a").has("cancelledAt"));

        // Three failures are retried after 30, 60 and 120 s; the fourth is an error.
        long[] delays = { 30_000L, 60_000L, 120_000L };
        for (int attempt = 1; attempt <= 3; attempt++) {
            long before = System.currentTimeMillis();
            assertEquals(DownloadState.RETRY, DownloadQueueState.afterFailure(state, "queue:b", "timeout"));
            JSONObject task = state.get("queue:b");
            assertEquals(attempt, task.optInt("retries"));
            long wait = task.optLong("retryAt") - before;
            assertTrue(wait >= delays[attempt - 1] && wait < delays[attempt - 1] + 5_000L);
        }
        assertEquals(DownloadState.ERROR, DownloadQueueState.afterFailure(state, "queue:b", "timeout"));
        assertFalse(state.get("queue:b").has("retryAt"));
        // A cancelled row takes no more failures.
        assertEquals(DownloadState.CANCELLED, DownloadQueueState.afterFailure(state, "queue:a", "late"));
        assertNull(DownloadQueueState.afterFailure(state, "queue:missing", "x"));
    }

    @Test
    public void aTaskTheStoreCouldNotSaveStaysOutOfTheQueue() throws Exception {
        // The store holds one task and refuses every write, as on a full disk.
        QueueRepository queue = QueueRepository.open(new QueueStore() {
            @Override public Collection<DownloadTask> load() {
                return List.of(new DownloadTask("a", DownloadState.WAITING, 0, 0, 1));
            }
            @Override public void replace(Collection<DownloadTask> tasks) throws IOException {
                throw new IOException("disk full");
            }
        });
        assertThrows(IOException.class, () -> queue.put(new DownloadTask("b", DownloadState.WAITING, 0, 0, 2)));
        assertFalse(queue.get("b").isPresent());
    }

    private static JSONObject row(String key, String work, String state, long created) throws Exception {
        return new JSONObject().put("queueKey", key).put("url", "https://a.zazaza.me/" + work + "/vol1/1")
                .put("work", work).put("state", state).put("created", created);
    }
}
