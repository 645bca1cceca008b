package app.calendar.render;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.astro.DateTimeUtil;

@RunWith(RobolectricTestRunner.class)
public class RokuyoRendererTest {

    private static int julian(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return DateTimeUtil.getJulianDayOfCalendar(cal);
    }

    @Test
    public void lunarNewYear2026IsSensho() {
        // 17 February 2026 is the first day of the first lunar month; (1 + 1) % 6 names 先勝.
        int day = julian(2026, Calendar.FEBRUARY, 17);
        LunarDate lunar = LunarDate.of(day);
        assertEquals(1, lunar.month);
        assertEquals(1, lunar.day);
        assertEquals("先勝", RokuyoRenderer.nameOf(day));
        // The cycle moves on by one each day within the month.
        assertEquals("友引", RokuyoRenderer.nameOf(day + 1));
    }
}
