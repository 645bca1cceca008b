/*
 * Re-exports one attribute resource ID from the app's generated R class.
 */
package calendar2;

import com.quatefen.agenda.R;

public final class CalendarHeaderLayoutIds {
	
	public static final int calendarHeaderLayout = R.attr.calendarHeaderLayout;

}
