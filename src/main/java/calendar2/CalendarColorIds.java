package calendar2;

/**
 * Both constants are inlined at compile time; recompile callers after editing either.
 */
public final class CalendarColorIds {
	
	public static final int caption_unchecked = 2131624424;
	
	public static final int caption_checked = 2131624425;
}
