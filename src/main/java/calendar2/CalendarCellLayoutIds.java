/*
 * Exposes a drawable resource ID from the app's generated R class as a constant here.
 */
package calendar2;

import com.quatefen.agenda.R;

public final class CalendarCellLayoutIds {
	
	public static final int calendarCellLayout = R.drawable.calendarCellLayout;

}
