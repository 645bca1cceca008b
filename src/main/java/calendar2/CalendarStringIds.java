/*
 * Re-exports one style resource ID from the app's generated R class.
 */
package calendar2;

import com.quatefen.agenda.R;

public final class CalendarStringIds {
	
	public static final int calendar_header_week_label = R.style.calendar_header_week_label;
}
