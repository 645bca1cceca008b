package calendarfilter;

/**
 * Creates CalendarInfo entries.
 */
public class CalendarInfoFactory {
    public static CalendarInfo create(String tag, String subSetName) {
        return new CalendarInfo(tag, subSetName);
    }
}
