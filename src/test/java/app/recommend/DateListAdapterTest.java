package app.recommend;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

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
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        adapter.onViewReady(list);
        list.setAdapter(adapter);
        int day = 2460000;
        adapter.onValueChanged(day);
        adapter.refresh2();
        layOut(list);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layOut(list);
        adapter.setLoadCheckEnabled(true);
        // A check away from both ends lets the next check at an end load.
        adapter.autoLoadIfNeeded();

        list.setSelection(0);
        layOut(list);
        adapter.autoLoadIfNeeded();
        assertEquals(day - 40, adapter.getItem(1).toJulianDay());

        list.setSelection(30);
        layOut(list);
        adapter.autoLoadIfNeeded();
        list.setSelection(adapter.getCount() - 1);
        layOut(list);
        adapter.autoLoadIfNeeded();
        assertEquals(day + 39, adapter.getItem(adapter.getCount() - 2).toJulianDay());
    }

    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
