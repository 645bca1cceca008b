package app.recommend;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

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
}
