/*
 * Drives the main screen under Robolectric against the replacement servers and checks that the
 * spot page lists spots, news and events. The test marks the spot data loaded, opens the page from
 * the menu, then polls the list's adapter, rendering each row and gathering its visible text,
 * until all expected strings show or 100 rounds pass. Teardown clears the loaded flag before
 * stopping the servers, so the flag set here does not carry into the next test.
 */
package com.quatefen.open.seltato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.MainActivity;
import com.quatefen.open.MainActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpotPageTest {

    @Before
    public void startServers() throws Exception {
        replacement.Servers.start();
    }

    @After
    public void stopServers() {
        // The flag is set through a static setter, so it is reset here; otherwise the next test in
        // the same process would start with it already set.
        StampUtils.setLoaded(false);
        replacement.Servers.stop();
    }

    /**
     * Collects the text of visible TextViews under view, depth first, one line per view.
     * Visibility is checked only on the text views themselves, so text inside a hidden group still
     * counts, and a view that is neither a TextView nor a group gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof check in the loop condition lets one loop serve both cases: for a plain
        // view it runs zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void theTimeViewsSpotButtonShowsTheSpotsNewsAndEvents() throws Exception {
        // Nothing sets the spot data's loaded flag yet, which the time view's spot button waits for.
        StampUtils.setLoaded(true);
        MainActivityTest.firstRunDone();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_seltato).performClick();
        String shown = "";
        // Polls at most 100 times, 50 ms apart (about 5 s), stopping once all three strings show;
        // it ends either way, and the assertions below report the last text gathered.
        for (int i = 0; i < 100 && !(shown.contains("Hilltop shrine") && shown.contains("Road works") && shown.contains("Harbor jazz night")); i++) {
            Thread.sleep(50);
            // The sleep gives background work time to finish; idling the paused main looper then
            // runs the UI tasks it posted, such as adapter updates.
            shadowOf(Looper.getMainLooper()).idle();
            // The list and its adapter are looked up again on every round because either may not
            // exist yet; a null leaves shown empty for that round.
            ListView list = main.findViewById(R.id.listview_sakachomain);
            ListAdapter rows = list == null ? null : list.getAdapter();
            StringBuilder texts = new StringBuilder();
            for (int row = 0; rows != null && row < rows.getCount(); row++) {
                // Rows are built with no recycled view, so the adapter inflates each one fully and
                // texts reads it as it would be displayed.
                texts.append(texts(rows.getView(row, null, list)));
            }
            shown = texts.toString();
        }
        // The spots of the spot calendar, the town's news from its feed, the coming public events.
        assertTrue(shown, shown.contains("Harbour lighthouse") && shown.contains("Hilltop shrine"));
        assertTrue(shown, shown.contains("Road works on the beach road"));
        assertTrue(shown, shown.contains("Harbor jazz night"));
    }
}
