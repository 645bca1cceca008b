package calendarfilter;

import android.util.Pair;

/**
 * Names one calendar: first is its type value (a CalendarType value), second its number. Equal
 * pairs name the same calendar, so it serves as a map key.
 */
public class CalendarFilter extends Pair<String, Long> {
    public CalendarFilter(String type, Long number) {
        super(type, number);
    }
}
