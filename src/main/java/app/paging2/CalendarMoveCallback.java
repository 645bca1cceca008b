/*
 * Reports a calendar moved, or copied, into another, with its name.
 */
package app.paging2;

import com.quatefen.open.define.CalendarId;

public interface CalendarMoveCallback {
    void onCalendarMoved(CalendarId srcCalId, CalendarId dstCalId, String calName, boolean copy);
}
