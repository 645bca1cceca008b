package calendarfilter;

/**
 * Creates the CalendarFilter keys of calendars.
 */
public class CalendarKeys {
    public static CalendarFilter makeKey(String type, Long number) {
        return new CalendarFilter(type, number);
    }
}
