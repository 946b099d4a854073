/*
 * Builds UpdateActivity through its full lifecycle under Robolectric, idles the main looper so
 * posted work runs, then checks the title and check-button texts against their string resources,
 * that the details action shows the export action, and that the back action finishes the activity.
 */
package com.talnotia.skazka.update.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The update screen UpdateUi opens. */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreenTest {
    @Test
    public void screenShowsTitleActionsAndNodeDetails() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.update_title),
                ((TextView) activity.findViewById(R.id.skazka_update_title)).getText().toString());
        Button check = activity.findViewById(R.id.skazka_update_action_check);
        assertEquals(activity.getString(R.string.update_check), check.getText().toString());
        // isShown is true only when the view and every ancestor are visible, so this confirms the
        // details section opened.
        activity.findViewById(R.id.skazka_update_action_details).performClick();
        assertTrue(activity.findViewById(R.id.skazka_update_action_export).isShown());
        activity.findViewById(R.id.skazka_update_action_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
