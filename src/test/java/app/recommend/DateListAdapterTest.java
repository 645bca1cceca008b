package app.recommend;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import app.paging2.IntegerCallback;
import app.paging2.Refreshable;
import app.paging2.TerminusAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateListAdapterTest {

    @Test
    public void refreshBuildsFortyOneDaysCentredOnTheSelectedDay() {
        DateListAdapter adapter = new DateListAdapter(RuntimeEnvironment.getApplication());
        int day = 2460000;
        adapter.onValueChanged(day);
        adapter.refresh2();

        // The rows sit between the two termini at both ends of the list.
        assertEquals(43, adapter.getCount());
        for (int i = 1; i <= 41; i++) {
            assertEquals(day - 21 + i, adapter.getItem(i).toJulianDay());
        }
    }

    @Test
    public void scrollingToEitherEndLoadsTheDaysBeyondIt() {
        DateListAdapter adapter = new DateListAdapter(RuntimeEnvironment.getApplication());
        int day = 2460000;
        ListView list = shown(adapter, day);
        // A check away from both ends lets the next check at an end load.
        adapter.autoLoadIfNeeded();

        checkAt(list, adapter, 0);
        assertEquals(day - 40, adapter.getItem(1).toJulianDay());

        checkAt(list, adapter, 30);
        checkAt(list, adapter, adapter.getCount() - 1);
        assertEquals(day + 39, adapter.getItem(adapter.getCount() - 2).toJulianDay());
    }

    /** Shows the adapter's list built around the day, with loading at its ends turned on. */
    static <A extends TerminusAdapter<?> & IntegerCallback & Refreshable> ListView shown(A adapter, int day) {
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        adapter.onViewReady(list);
        list.setAdapter(adapter);
        adapter.onValueChanged(day);
        adapter.refresh2();
        layOut(list);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layOut(list);
        adapter.setLoadCheckEnabled(true);
        return list;
    }

    /** Scrolls the list to the position and lets the adapter check its ends. */
    static void checkAt(ListView list, TerminusAdapter<?> adapter, int position) {
        list.setSelection(position);
        layOut(list);
        adapter.autoLoadIfNeeded();
    }

    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
