package app.recommend;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.astro.DateTimeUtil;
import app.calendar.view.MonthItem;

@RunWith(RobolectricTestRunner.class)
public class TimeViewAdapterTest {

    @Test
    public void scrollingToEitherEndLoadsTheMonthsBeyondIt() {
        TimeViewAdapter adapter = new TimeViewAdapter(RuntimeEnvironment.getApplication());
        // 15 March 2024: the list is built from September 2023 to September 2024.
        ListView list = DateListAdapterTest.shown(adapter, DateTimeUtil.getJulianDayOfCalendar(new GregorianCalendar(2024, Calendar.MARCH, 15)));
        // A check away from both ends lets the next check at an end load.
        DateListAdapterTest.checkAt(list, adapter, 6);

        DateListAdapterTest.checkAt(list, adapter, 0);
        // Six earlier months are added in front: March to August 2023.
        assertMonth(2023, Calendar.MARCH, adapter.getItem(1));

        DateListAdapterTest.checkAt(list, adapter, 10);
        DateListAdapterTest.checkAt(list, adapter, adapter.getCount() - 1);
        // Later months are added behind, up to January 2025.
        assertMonth(2025, Calendar.JANUARY, adapter.getItem(adapter.getCount() - 2));
    }

    private static void assertMonth(int year, int month, MonthItem item) {
        assertEquals(year, item.getYear());
        assertEquals(month, item.getMonth());
    }
}
