/*
 * Represents one calendar year as a list position, where the position is the year itself; a tag
 * takes part in equality. Month and day queries answer 0 and 1, in Calendar numbering the first of
 * January. Because toString and toJulianDay are built from these getters, every year prints and
 * converts as its first day.
 */
package app.calendar.view;

import app.astro.DateTimeUtil;
import app.util.TzDateTime;

import java.util.Calendar;

public class YearItem implements CalendarItem {
    public int tag;
    public int year;

    public YearItem(int year) {
        this.year = year;
        this.tag = 0;
    }

    public YearItem(TzDateTime dateTime) {
        this(dateTime.year);
    }

    public YearItem(Calendar calendar) {
        this(calendar.get(Calendar.YEAR));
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
     * Consistent with equals, since toString carries the class, year and tag.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int getPosition() {
        return year;
    }

    @Override
    public boolean isDayBased() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof YearItem))
            return false;
        YearItem item = (YearItem) o;
        return (this.year == item.year && this.tag == item.tag);
    }

    @Override
    public int getYear() {
        return year;
    }

    @Override
    public int getMonth() {
        return 0;
    }

    @Override
    public int getDay() {
        return 1;
    }

    /**
     * Compares only the year and ignores month, day and tag.
     */
    @Override
    public boolean matchesDate(TzDateTime dateTime) {
        return dateTime != null && this.year == dateTime.year;
    }

    /**
     * Julian day of the year's first day, because getMonth gives 0 and getDay gives 1.
     */
    @Override
    public int toJulianDay() {
        TzDateTime t = new TzDateTime();
        t.setDate(getDay(), getMonth(), getYear());
        t.computeMillis(false);
        return DateTimeUtil.getJulianDayOfTime(t);
    }

    @Override
    public int getTag() {
        return tag;
    }

    /**
     * Keeps the tag, which the constructors set to 0.
     */
    @Override
    public YearItem clone() {
        YearItem copy = new YearItem(year);
        copy.tag = this.tag;
        return copy;
    }

    /**
     * Shows month 1 and day 1 for every year: year 5 prints as YearItem:5/1/1 (0).
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + getYear() + "/"
                + (getMonth() + 1) + "/" + getDay() + " (" + getTag() + ")";
    }
}
