package app.calendar.view;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.astro.DateTimeUtil;
import db.WeekDay;

@RunWith(RobolectricTestRunner.class)
public class MonthLayoutTest {

    private static int julian(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day);
        return DateTimeUtil.getJulianDayOfCalendar(cal);
    }

    @Test
    public void sundayGridOfFebruary2026StartsOnTheFirstAndHasSixWeeks() {
        // 1 February 2026 is a Sunday, so a Sunday-start grid begins on it.
        MonthLayout layout = new MonthLayout();
        layout.columnCount = 7; // as initLayout sets it
        layout.setMonthWithWeekStart(2026, Calendar.FEBRUARY, WeekDay.SUNDAY);
        assertEquals(julian(2026, Calendar.FEBRUARY, 1), layout.julianAt(0, 0).intValue());
        assertEquals(julian(2026, Calendar.FEBRUARY, 28), layout.julianAt(6, 3).intValue());
        assertEquals(julian(2026, Calendar.MARCH, 14), layout.julianAt(6, 5).intValue());
    }

    @Test
    public void weekStartWrittenByTheViewsMovesTheGridBack() {
        // JCalendar and MonthlyDrawer store the preference as Calendar.DAY_OF_WEEK (value + 1).
        MonthLayout layout = new MonthLayout();
        layout.columnCount = 7; // as initLayout sets it
        layout.firstDayOfWeek = WeekDay.MONDAY.value() + 1;
        layout.setMonth(2026, Calendar.FEBRUARY);
        assertEquals(julian(2026, Calendar.JANUARY, 26), layout.julianAt(0, 0).intValue());
    }

    @Test
    public void columnWeekdaysFollowTheGridStart() {
        MonthLayout layout = new MonthLayout();
        layout.columnCount = 7; // as initLayout sets it
        layout.weekdayOffset = layout.computeWeekStart();
        layout.setMonthWithWeekStart(2026, Calendar.FEBRUARY, WeekDay.MONDAY);
        // Header labels are looked up by weekday index (0 = Sunday): Monday first, Sunday last.
        assertEquals(1, layout.getDayOfWeekIndex(layout.julianAt(0, 0)));
        assertEquals(0, layout.getDayOfWeekIndex(layout.julianAt(6, 0)));
    }
}
