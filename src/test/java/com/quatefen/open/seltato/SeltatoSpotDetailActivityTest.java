/*
 * Tests the spot detail and comment screens, which take their spot from StampUtils' static fields.
 * With no spot set, both screens finish. With a ListItem set, the detail screen shows the spot's
 * title and its like state. tearDown clears the stamp result, and the comment case resets its own
 * fields, so no spot carries over to the next case.
 */
package com.quatefen.open.seltato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import api.model.Event;
import app.files.CalendarApiClient;

import com.quatefen.agenda.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeltatoSpotDetailActivityTest {

    @After
    public void tearDown() {
        StampUtils.setStampResult(null);
    }

    @Test
    public void withoutAHandedOverSpotTheScreenCloses() {
        // Only create runs, so finishing is checked straight after onCreate.
        SeltatoSpotDetailActivity a = Robolectric.buildActivity(SeltatoSpotDetailActivity.class).create().get();
        assertTrue(a.isFinishing());
    }

    @Test
    public void showsTheHandedOverSpot() {
        Event spot = new Event();
        spot.id = "s1";
        spot.title = "Castle gate";
        spot.summary = "An old gate";
        // The spot reaches the screen through StampUtils, not through the intent.
        StampUtils.setStampResult(new SeltatoListAdapter.ListItem(spot, true));
        SeltatoSpotDetailActivity a = Robolectric.buildActivity(SeltatoSpotDetailActivity.class).create().get();
        assertEquals("Castle gate", ((TextView) a.findViewById(R.id.sakachodetail_header_tv)).getText().toString());
    }

    /** A spot as the calendar API sends it ("like": "true"): its detail shows the filled like button. */
    @Test
    public void likedSpotShowsLiked() throws Exception {
        // Parsed with the API client's own mapper so that "like" comes in as the string "true". A
        // visible enabled button and a gone disabled button show it was read as liked.
        Event spot = CalendarApiClient.createMapper().readValue("{\"id\":\"s1\",\"title\":\"Castle gate\",\"like\":\"true\"}", Event.class);
        StampUtils.setStampResult(new SeltatoListAdapter.ListItem(spot, true));
        SeltatoSpotDetailActivity a = Robolectric.buildActivity(SeltatoSpotDetailActivity.class).create().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.seltato_spotdetail_iine_enable).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.seltato_spotdetail_iine_disable).getVisibility());
    }

    /** A spot's comment opened while no spot is handed over closes instead of crashing. */
    @Test
    public void commentScreenWithoutAHandedOverSpotCloses() {
        // Stamp info is set but no stamp result; the static fields are reset before the assertion
        // so that later cases do not see them.
        StampUtils.setStampInfo(new StampUtils.StampInfo("5/3 Ann", "Nice view", null, null));
        SeltatoSpotCommentActivity a = Robolectric.buildActivity(SeltatoSpotCommentActivity.class).setup().get();
        StampUtils.setStampInfo(null);
        StampUtils.setFlag(false);
        assertTrue(a.isFinishing());
    }
}
