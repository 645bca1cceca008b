package calendar2;

import com.quatefen.agenda.R;

/**
 * Raw resources of the calendar views.
 */
public final class CalendarRawResources {

	/** XML list of the built-in fonts that FontManager reads (a "font" element per font). */
	public static final int font = R.raw.font;
}
