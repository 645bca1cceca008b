/*
 * A calendar day made of year, 0-based month (as from Calendar.MONTH) and day, plus a tag in
 * flags. It maps to one int position for cache keys and to a Julian day number.
 */
package app.calendar.view;

import java.util.Calendar;

import app.astro.DateTimeUtil;
import app.util.TzDateTime;

public class CalendarDate implements CalendarItem {
    public int year;
    public int month;
    public int day;
    /**
     * Counts in equals(), hashCode() and toString(), so two equal dates with different flags are
     * different items.
     */
    public int flags = 0;

    public CalendarDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public CalendarDate(TzDateTime time) {
        this(time.year, time.month, time.day);
    }

    public CalendarDate(Calendar time) {
        this(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public boolean matchesDate(TzDateTime time) {
        return time != null && year == time.year && month == time.month && day == time.day;
    }

    @Override
    public boolean isWeekBased() {
        return true;
    }

    @Override
    public boolean isDayBased() {
        return true;
    }

    @Override
    public boolean isMonthBased() {
        return true;
    }

    @Override
    public int getPosition() {
        // Uses 31 slots per month and 372 per year, so days 1–31 and months 0–11 never collide:
        // year 1, month 0, day 5 gives 372 + 0 + 5 = 377.
        return year * 12 * 31 + month * 31 + day;
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonth() {
        return month;
    }

    @Override
    public int getDay() {
        return day;
    }

    @Override
    public int getTag() {
        return flags;
    }

    @Override
    public boolean equals(Object other) {
        // Any non-CalendarDate, including null, is unequal.
        if (!(other instanceof CalendarDate)) return false;
        return year == ((CalendarDate) other).year
                && month == ((CalendarDate) other).month
                && day == ((CalendarDate) other).day
                && flags == ((CalendarDate) other).flags;
    }

    @Override
    public CalendarDate clone() {
        CalendarDate item = new CalendarDate(year, month, day);
        item.flags = flags;
        return item;
    }

    @Override
    public String toString() {
        // Shows the month 1-based, so month 0 prints as 1.
        return getClass().getSimpleName() + ":" + getYear() + "/" + (getMonth() + 1) + "/" + getDay() + " (" + getTag() + ")";
    }

    @Override
    public int hashCode() {
        // Derived from toString(), which holds year, month, day and tag, so it agrees with
        // equals().
        return toString().hashCode();
    }

    @Override
    public int toJulianDay() {
        TzDateTime start = new TzDateTime();
        // setDate takes day, month, year in that order.
        start.setDate(getDay(), getMonth(), getYear());
        start.computeMillis(false);
        return DateTimeUtil.getJulianDayOfTime(start);
    }
}
