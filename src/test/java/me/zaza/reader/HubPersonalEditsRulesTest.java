/*
 * Runs HubPersonalEdits.apply on plain JSON without an Android runtime. The list id argument is
 * "L1" for a list page and "" for the home page, whose items carry entry counts. Each result is
 * fed into the next apply, so queued edits stack the way an outbox replays them. hasDeliverable is
 * checked on outbox rows that carry a state and a body.
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Queued personal-list edits shown on cached pages before the server confirms them. */
public class HubPersonalEditsRulesTest {
    @Test
    public void queuedEditsApplyToTheirOwnListAndChainRevisions() throws Exception {
        JSONObject page = new JSONObject().put("list", new JSONObject().put("id", "L1").put("name", "Old")
                .put("revision", 4)).put("items", new JSONArray().put(new JSONObject().put("id", "e1").put("title", "A")));
        JSONObject rename = new JSONObject().put("action", "rename").put("id", "L1").put("expectedRevision", 4).put("name", "New");
        // The rename expects revision 4; the result shows the new name with revision 5.
        JSONObject shown = HubPersonalEdits.apply(page, "L1", rename);
        assertEquals("New", shown.getJSONObject("list").getString("name"));
        // The next edit is based on the revision the server will give the rename.
        assertEquals(5, shown.getJSONObject("list").getLong("revision"));
        // apply returned a separate object: the input page still holds the old name.
        assertEquals("Old", page.getJSONObject("list").getString("name"));

        JSONObject put = new JSONObject().put("action", "put").put("id", "L1").put("expectedRevision", 5)
                .put("entry", new JSONObject().put("id", "e2").put("title", "B"));
        JSONObject remove = new JSONObject().put("action", "remove").put("id", "L1").put("expectedRevision", 6).put("entryId", "e1");
        // put expects revision 5 and remove expects 6, matching the revisions the rename and then
        // the put produce; e2 is added and e1 dropped, so one item remains.
        shown = HubPersonalEdits.apply(HubPersonalEdits.apply(shown, "L1", put), "L1", remove);
        assertEquals(1, shown.getJSONArray("items").length());
        assertEquals("e2", shown.getJSONArray("items").getJSONObject(0).getString("id"));
        // An edit of another list leaves the page as it is; a deleted list is marked.
        assertEquals(shown.toString(), HubPersonalEdits.apply(shown, "L1", new JSONObject(rename.toString()).put("id", "L2")).toString());
        // A delete of the page's own list returns a page flagged offlineDeleted.
        assertTrue(HubPersonalEdits.apply(shown, "L1", new JSONObject().put("action", "delete").put("id", "L1")).optBoolean("offlineDeleted"));

        JSONObject home = new JSONObject().put("items", new JSONArray().put(new JSONObject().put("id", "L1").put("name", "Old").put("entries", 1)));
        // With "" as list id the home page takes the create, giving two items.
        home = HubPersonalEdits.apply(home, "", new JSONObject().put("action", "create").put("id", "L3").put("name", "Fresh"));
        // The same remove of e1 from L1 is applied to the home page, where it changes an entry
        // count rather than a list of items.
        home = HubPersonalEdits.apply(home, "", remove);
        assertEquals(2, home.getJSONArray("items").length());
        assertEquals(0, home.getJSONArray("items").getJSONObject(0).getInt("entries"));

        JSONArray rows = new JSONArray().put(new JSONObject().put("state", "conflict").put("body", rename));
        // rows.put returns the same array, so the second call sees the conflict row plus a queued
        // row, and only then is something deliverable.
        assertFalse(HubPersonalEdits.hasDeliverable(rows));
        assertTrue(HubPersonalEdits.hasDeliverable(rows.put(new JSONObject().put("state", "queued").put("body", put))));
    }
}
