package calendar2;

public final class CalendarCellLayoutIds {
	
	/**
	 * Compile-time constant: a changed value reaches only code compiled against it.
	 */
	public static final int calendarCellLayout = 2131231112;

}
