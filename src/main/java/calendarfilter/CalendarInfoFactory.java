package calendarfilter;

/**
 * Creates CalendarInfo entries.
 */
public class CalendarInfoFactory {
    public static CalendarInfo create(String tag, Integer color) {
        return new CalendarInfo(tag, color);
    }
}
