package app.paging2;

import com.quatefen.open.define.CalendarId;

/**
 * Notified with the ID of a calendar that has changed.
 */
public interface CalendarChangeListener {
	/**
	 * カレンダー変更
	 * @param id カレンダーID
	 */
	void onCalendarChanged(CalendarId id);
}
