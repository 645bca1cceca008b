package calendar2;

/**
 * Callers hold a compiled-in copy of this value; recompile them when it changes.
 */
public final class CalendarStringIds {
	
	public static final int calendar_header_week_label = 2131755205;
}
