/*
 * Drives saved searches end to end: the first test saves a query from the catalog's source search,
 * reopens it from the saved list and removes it with a long press. The second calls
 * HubSavedSearches.save directly to check deduplication, the LIMIT and a cancelled save. Both
 * tests read the same "public" bucket, and the UI test also reads the last search that LocalState
 * keeps under "search:last".
 */
package me.zaza.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.widget.EditText;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A source search is saved, listed, opened again and removed. */
@RunWith(RobolectricTestRunner.class)
public class SavedSearchesJobTest {
    @Test
    public void savedSearchIsListedReopenedAndRemoved() throws Exception {
        MainActivity a = (MainActivity) Host.start(Host.launcher());
        Host.tap("Пропустить");
        Host.tap("Catalog");
        Host.tap("Search sources");
        // The input is found by its tag on the activity's content view; setText alone only fills
        // it, and the save happens on the button tap that follows.
        EditText input = a.content.findViewWithTag("hub:source-search-input");
        input.setText("ninja village");
        Host.tap("Save search");
        // The save finishes off the test thread, so the test waits for its toast before going on.
        Host.until("no toast Search saved", () -> "Search saved".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the field before reopening means the later check on the input proves the text
        // came back from the saved entry, not from leftover input.
        input.setText("");
        Host.tap("Saved searches");
        Host.waitFor("All sources · By meaning");
        Host.tap("ninja village");
        // The search runs again with the saved query, source and mode.
        Host.until("the search did not run again", () -> new LocalState(a).get("search:last").optString("query").equals("ninja village"));
        EditText reopened = a.content.findViewWithTag("hub:source-search-input");
        assertEquals("ninja village", reopened.getText().toString());
        assertTrue(new LocalState(a).get("search:last").getBoolean("byMeaning"));

        reopened.setText("");
        Host.tap("Saved searches");
        Host.waitFor("All sources · By meaning");
        // Removal is reached by a long press on the row, not a tap.
        Host.hold("ninja village");
        Host.tap("Remove saved search");
        // The list reloads; the query is left only as the last search on this device.
        Host.waitFor("Last search on this device");
        // The bucket is read directly, so the removal must have reached storage and not only the
        // screen.
        assertTrue(HubSavedSearches.list(a, "public").isEmpty());
    }

    @Test
    public void savingAgainRefreshesOneEntryAndTheLimitHoldsForNewOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HubSavedSearches.save(context, "public", "naruto", "all", true, () -> true);
        // This call differs from the one above only by surrounding spaces; the count of two after
        // the next save shows it refreshed the first entry instead of adding one.
        HubSavedSearches.save(context, "public", " naruto ", "all", true, () -> true);
        // Another mode is another search.
        HubSavedSearches.save(context, "public", "naruto", "all", false, () -> true);
        List<JSONObject> saved = HubSavedSearches.list(context, "public");
        assertEquals(2, saved.size());
        // Fills the bucket up to LIMIT with distinct queries, counting the two already saved.
        for (int i = saved.size(); i < HubSavedSearches.LIMIT; i++)
            HubSavedSearches.save(context, "public", "query " + i, "all", true, () -> true);
        try {
            HubSavedSearches.save(context, "public", "one more", "all", true, () -> true);
            fail();
        } catch (Exception expected) {
            // A new query past LIMIT throws with the message "saved_query_limit" rather than
            // returning false.
            assertEquals("saved_query_limit", expected.getMessage());
        }
        // An existing query is still accepted at the limit, because it refreshes its entry instead
        // of adding one.
        assertTrue(HubSavedSearches.save(context, "public", "naruto", "all", true, () -> true));
        // A search cancelled before it is written leaves the bucket alone.
        assertEquals(false, HubSavedSearches.save(context, "public", "x1", "all", true, () -> false));
        // The count is still exactly LIMIT: neither the refresh nor the cancelled save added a
        // row.
        assertEquals(HubSavedSearches.LIMIT, HubSavedSearches.list(context, "public").size());
    }
}
