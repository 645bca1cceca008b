/*
 * Re-exports two raw resource IDs from the app's generated R class.
 */
package calendar2;

import com.quatefen.agenda.R;

public final class CalendarColorIds {
	
	public static final int caption_unchecked = R.raw.caption_unchecked;
	
	public static final int caption_checked = R.raw.caption_checked;
}
