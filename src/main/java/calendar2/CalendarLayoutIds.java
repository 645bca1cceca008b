/*
 * Re-exports one array resource ID from the app's generated R class.
 */
package calendar2;

import com.quatefen.agenda.R;

public final class CalendarLayoutIds {
	
	public static final int calendarLayout = R.array.calendarLayout;

}
