package app.paging2;

import com.quatefen.open.define.CalendarId;

/**
 * Notified with a calendar's ID and the new name it was given.
 */
public interface CalendarRenameListener {
	/**
	 * カレンダー名変更
	 * @param id カレンダーID
	 */
	void onCalendarRenamed(CalendarId id, String newName);
}
