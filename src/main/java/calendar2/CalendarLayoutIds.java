package calendar2;

public final class CalendarLayoutIds {
	
	/**
	 * A constant variable: javac copies the value into callers, so recompile them after changing
	 * it.
	 */
	public static final int calendarLayout = 2130903047;

}
