/*
 * Represents one calendar month as a list position, with a tag that takes part in equality.
 * Positions count months as year × 12 + zero-based month, and fromMonthIndex and fromFloat turn
 * such a count back into an item.
 */
package app.calendar.view;

import app.astro.DateTimeUtil;
import app.util.TzDateTime;

import java.util.Calendar;

public class MonthItem implements CalendarItem {
    public int tag;
    public int year;
    public int month;

    public MonthItem(int year, int month) {
        this.year = year;
        this.month = month;
        this.tag = 0;
    }

    public MonthItem(TzDateTime dateTime) {
        this(dateTime.year, dateTime.month);
    }

    public MonthItem(Calendar calendar) {
        this(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
    }

    /**
     * Inverse of getPosition for nonnegative indexes: month index 25 gives year 2 and month 1.
     */
    public static MonthItem fromMonthIndex(int month) {
        final int year = month / 12;
        return new MonthItem(year, month % 12);
    }

    @Override
    public int getPosition() {
        return year * 12 + month;
    }

    @Override
    public boolean isWeekBased() {
        return false;
    }

    @Override
    public boolean isMonthBased() {
        return true;
    }

    /**
     * The cast truncates toward zero, so 25.9 gives the same item as 25.
     */
    public static MonthItem fromFloat(float month) {
        return fromMonthIndex((int) month);
    }

    /**
     * Built from toString, which carries the class, year, month and tag that equals compares, so
     * equal items hash alike.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public boolean isDayBased() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MonthItem))
            return false;
        MonthItem item = (MonthItem) o;
        return (this.year == item.year && this.month == item.month && this.tag == item.tag);
    }

    @Override
    public int getMonth() {
        return month;
    }

    @Override
    public int getTag() {
        return tag;
    }

    /**
     * Keeps the tag, which the constructors set to 0.
     */
    @Override
    public MonthItem clone() {
        MonthItem copy = new MonthItem(year, month);
        copy.tag = this.tag;
        return copy;
    }

    @Override
    public int getDay() {
        return 1;
    }

    /**
     * Julian day of the first of the month, through a TzDateTime set from getDay, getMonth and
     * getYear.
     */
    @Override
    public int toJulianDay() {
        TzDateTime t = new TzDateTime();
        t.setDate(getDay(), getMonth(), getYear());
        t.computeMillis(false);
        return DateTimeUtil.getJulianDayOfTime(t);
    }

    /**
     * Ignores day and tag, unlike equals.
     */
    @Override
    public boolean matchesDate(TzDateTime dateTime) {
        return dateTime != null && this.year == dateTime.year
                && this.month == dateTime.month;
    }

    /**
     * Prints the month one-based: year 2, month index 1 gives MonthItem:2/2/1 (0).
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + getYear() + "/"
                + (getMonth() + 1) + "/" + getDay() + " (" + getTag() + ")";
    }
}
