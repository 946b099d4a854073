package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** How reading positions are compared and how a local and a site position are merged. */
public class SyncPolicyRulesTest {
    private static final String WORK = "https://a.zazaza.me/some_title";
    private static final String CH1 = WORK + "/vol1/1", CH2 = WORK + "/vol1/2", CH3 = WORK + "/vol2/1";

    @Test
    public void positionsCompareByChapterThenPage() {
        // A chapter link and its page 0 are the same position; another page is not.
        assertTrue(SyncPolicy.samePosition(CH2, CH2 + "#page=0"));
        assertFalse(SyncPolicy.samePosition(CH2 + "#page=1", CH2 + "#page=2"));
        assertFalse(SyncPolicy.samePosition(CH2, ""));
        // A link no source accepts matches only itself.
        assertTrue(SyncPolicy.samePosition("https://other.example/x", "https://other.example/x"));
        assertFalse(SyncPolicy.samePosition("https://other.example/x", "https://other.example/x#page=0"));

        assertEquals(Integer.valueOf(-1), SyncPolicy.comparePositions(CH2 + "#page=3", CH2 + "#page=7"));
        assertTrue(SyncPolicy.comparePositions(CH3, CH2 + "#page=40") > 0);
        // Pages of different translations of one chapter cannot be ordered.
        assertNull(SyncPolicy.comparePositions(CH2 + "?tran=1#page=3", CH2 + "?tran=2#page=7"));
        assertNull(SyncPolicy.comparePositions(CH2, ""));
    }

    @Test
    public void decisionsFollowTheBaselineAndThenReadingOrder() throws Exception {
        JSONObject clean = new JSONObject().put("local", CH1).put("baseline", CH1).put("baselineKnown", true);
        assertEquals(SyncPolicy.Action.ACCEPT_REMOTE, SyncPolicy.decide(clean, CH2));

        JSONObject dirty = new JSONObject(clean.toString()).put("dirty", true).put("local", CH2);
        // The site still shows the baseline, so the phone's newer position goes out.
        assertEquals(SyncPolicy.Action.SEND_LOCAL, SyncPolicy.decide(dirty, CH1));
        assertEquals(SyncPolicy.Action.ACKNOWLEDGE, SyncPolicy.decide(dirty, CH2));
        // Both moved past the baseline: the one further along wins.
        assertEquals(SyncPolicy.Action.ACCEPT_REMOTE, SyncPolicy.decide(dirty, CH3));
        assertEquals(SyncPolicy.Action.SEND_LOCAL,
                SyncPolicy.decide(new JSONObject(dirty.toString()).put("local", CH3), CH2));
        // The site moved backwards from the baseline: that stays a conflict for the user.
        JSONObject ahead = new JSONObject(dirty.toString()).put("baseline", CH2).put("local", CH3);
        assertEquals(SyncPolicy.Action.CONFLICT, SyncPolicy.decide(ahead, CH1));

        // A caller-supplied order replaces the URL order; an unknown order keeps the conflict.
        List<String> stored = Arrays.asList(CH1, CH3, CH2);
        assertEquals(SyncPolicy.Action.SEND_LOCAL, SyncPolicy.decide(dirty, CH3, (left, right) ->
                Integer.compare(stored.indexOf(left), stored.indexOf(right))));
        assertEquals(SyncPolicy.Action.CONFLICT, SyncPolicy.decide(dirty, CH3, (left, right) -> null));
    }

    @Test
    public void phoneReadingIsRecoveredFromHistoryAndLinkedChaptersAreReachedByOrder() throws Exception {
        JSONObject legacy = new JSONObject().put("dirty", true).put("work", WORK).put("local", CH2 + "#page=4");
        assertTrue(SyncPolicy.needsPhoneReading(legacy));
        JSONObject history = new JSONObject().put("work", WORK).put("url", CH2).put("page", 4).put("readAt", 1234L);
        JSONObject recovered = SyncPolicy.recoverPhoneReading(legacy, history);
        assertNotSame(legacy, recovered);
        assertEquals("forward", recovered.getString("progressIntent"));
        assertEquals(1234L, recovered.getLong("changedAt"));
        assertFalse(SyncPolicy.needsPhoneReading(recovered));
        assertFalse(legacy.has("changedAt"));
        // History of another page proves nothing, and the same instance comes back.
        assertSame(legacy, SyncPolicy.recoverPhoneReading(legacy, new JSONObject(history.toString()).put("page", 5)));

        JSONObject linked = new JSONObject().put("local", CH2 + "#page=0").put("chapter", new JSONObject()
                .put("url", CH2).put("chapterCheckpoint", true).put("sourceLinkedFrom", "https://other.example/w/2"));
        assertTrue(SyncPolicy.linkedChapterReached(linked, CH2 + "#page=9"));
        assertTrue(SyncPolicy.linkedChapterReached(linked, CH3));
        assertFalse(SyncPolicy.linkedChapterReached(linked, CH1 + "#page=30"));
        assertFalse(SyncPolicy.linkedChapterReached(linked, ""));
        linked.getJSONObject("chapter").remove("sourceLinkedFrom");
        assertFalse(SyncPolicy.linkedChapterReached(linked, CH3));
    }

    @Test
    public void aRunWithoutResultsHasNothingToReconcile() throws Exception {
        // count() reads such a run as empty, and changed() agrees instead of failing.
        JSONObject run = new JSONObject().put("state", "issues");
        assertEquals(0, SyncRunPolicy.count(run, "error"));
        assertFalse(SyncRunPolicy.changed(run, Arrays.asList(new JSONObject().put("work", WORK))));
    }
}
