package app.calendar.render;

import android.icu.util.ChineseCalendar;

import app.util.TzDateTime;

/**
 * The lunisolar (old calendar) month and day of a julian day, from ICU's Chinese calendar.
 */
public final class LunarDate {
    /** Month of the lunar year, 1-12. */
    public final int month;
    /** Day of the lunar month, 1-30. */
    public final int day;
    /** Whether the month is a leap (intercalary) month. */
    public final boolean leapMonth;

    private LunarDate(int month, int day, boolean leapMonth) {
        this.month = month;
        this.day = day;
        this.leapMonth = leapMonth;
    }

    public static LunarDate of(int julianDay) {
        TzDateTime tzd = new TzDateTime(julianDay);
        ChineseCalendar cal = new ChineseCalendar();
        java.util.Calendar gregorian = java.util.Calendar.getInstance();
        gregorian.clear();
        gregorian.set(tzd.year, tzd.month, tzd.day, 12, 0, 0);
        cal.setTimeInMillis(gregorian.getTimeInMillis());
        return new LunarDate(cal.get(ChineseCalendar.MONTH) + 1, cal.get(ChineseCalendar.DAY_OF_MONTH),
                cal.get(ChineseCalendar.IS_LEAP_MONTH) == 1);
    }
}
