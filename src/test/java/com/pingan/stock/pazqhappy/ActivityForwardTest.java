/*
 * Checks ActivityForward.forward under Robolectric. An id mapped to HappyWebView starts that
 * screen. An id with a ":index" suffix and a request code starts it for a result, carrying the id
 * and index as extras. Ids that map to nothing, and null, start nothing.
 */
package com.pingan.stock.pazqhappy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pingan.stock.pazqhappy.common.activitycontrol.ActivityForward;
import com.pingan.stock.pazqhappy.common.activitycontrol.ActivityId;
import com.pingan.stock.pazqhappy.ui.webview.HappyWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Forwarding by activity id. */
@RunWith(RobolectricTestRunner.class)
public class ActivityForwardTest {

    @Test
    public void bothFormsStartMappedActivityAndUnknownIdsNothing() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity shadow = shadowOf(from);

        ActivityForward.forward(from, ActivityId.PAPPYWEBVIEW, null);
        assertEquals(HappyWebView.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Robolectric keeps for-result starts in a second queue, so reading the request code still
        // leaves the same intent to be taken as the next started activity.
        ActivityForward.forward(from, ActivityId.PAPPYWEBVIEW + ":3", null, 7);
        assertEquals(7, shadow.getNextStartedActivityForResult().requestCode);
        Intent started = shadow.getNextStartedActivity();
        assertEquals(HappyWebView.class.getName(), started.getComponent().getClassName());
        // The part before the colon arrives as the "activity_id" extra and the part after it as
        // the string extra "index".
        assertEquals(ActivityId.PAPPYWEBVIEW, started.getStringExtra("activity_id"));
        assertEquals("3", started.getStringExtra("index"));

        ActivityForward.forward(from, "9-9", null);
        ActivityForward.forward(from, null, null);
        ActivityForward.forward(from, "9-9:1", null, 1);
        // One null check covers all three calls, because a start from any of them would leave an
        // intent queued.
        assertNull(shadow.getNextStartedActivity());
    }
}
