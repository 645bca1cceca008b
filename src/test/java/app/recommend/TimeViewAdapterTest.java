package app.recommend;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.astro.DateTimeUtil;
import app.calendar.view.MonthItem;

@RunWith(RobolectricTestRunner.class)
public class TimeViewAdapterTest {

    @Test
    public void scrollingToEitherEndLoadsTheMonthsBeyondIt() {
        TimeViewAdapter adapter = new TimeViewAdapter(RuntimeEnvironment.getApplication());
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        adapter.onViewReady(list);
        list.setAdapter(adapter);
        // 15 March 2024: the list is built from September 2023 to September 2024.
        int day = DateTimeUtil.getJulianDayOfCalendar(new GregorianCalendar(2024, Calendar.MARCH, 15));
        adapter.onValueChanged(day);
        adapter.refresh2();
        layOut(list);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layOut(list);
        adapter.setLoadCheckEnabled(true);
        // A check away from both ends lets the next check at an end load.
        list.setSelection(6);
        layOut(list);
        adapter.autoLoadIfNeeded();

        list.setSelection(0);
        layOut(list);
        adapter.autoLoadIfNeeded();
        // Six earlier months are added in front: March to August 2023.
        assertMonth(2023, Calendar.MARCH, adapter.getItem(1));

        list.setSelection(10);
        layOut(list);
        adapter.autoLoadIfNeeded();
        list.setSelection(adapter.getCount() - 1);
        layOut(list);
        adapter.autoLoadIfNeeded();
        // Later months are added behind, up to January 2025.
        assertMonth(2025, Calendar.JANUARY, adapter.getItem(adapter.getCount() - 2));
    }

    private static void assertMonth(int year, int month, MonthItem item) {
        assertEquals(year, item.getYear());
        assertEquals(month, item.getMonth());
    }

    private static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }
}
