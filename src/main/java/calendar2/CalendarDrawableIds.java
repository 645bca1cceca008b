/*
 * Gives calendar code three layout resource IDs from the app's generated R class as constants.
 */
package calendar2;

import com.quatefen.agenda.R;

public final class CalendarDrawableIds {
	
	public static final int primaryDrawable = R.layout.primary_drawable;
	
	public static final int secondaryDrawable = R.layout.secondary_drawable;
	
	public static final int tertiaryDrawable = R.layout.tertiary_drawable;
}
