/*
 * Reports the name given to the calendar with the given id.
 */
package app.paging2;

import com.quatefen.open.define.CalendarId;

public interface CalendarNameCallback {
    void onCalendarNamed(CalendarId calId, String calName);
}
