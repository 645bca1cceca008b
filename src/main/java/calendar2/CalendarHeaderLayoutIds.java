package calendar2;

public final class CalendarHeaderLayoutIds {
	
	/**
	 * Inlined into every caller at compile time; recompile users after any change.
	 */
	public static final int calendarHeaderLayout = 2130968864;

}
