/*
 * Receives the list of calendar ids after the calendars change.
 */
package app.paging2;

import com.quatefen.open.define.CalendarId;

import java.util.List;

public interface CalendarListCallback {
    void onCalendarsChanged(List<CalendarId> calIds);
}
