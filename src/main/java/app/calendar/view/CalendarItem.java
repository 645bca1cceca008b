/*
 * Common contract for calendar positions that report a year, month, day and tag, match dates and
 * convert to Julian days.
 */
package app.calendar.view;

import app.util.TzDateTime;

public interface CalendarItem extends Cloneable {
    boolean isWeekBased();

    boolean isMonthBased();

    boolean isDayBased();

    @Override
    boolean equals(Object o);

    int getPosition();

    int getYear();

    int getMonth();

    int getDay();

    int getTag();

    boolean matchesDate(TzDateTime dateTime);

    int toJulianDay();
}
