package calendar2;

/**
 * Each value is inlined into callers, so a change needs them recompiled.
 */
public final class CalendarDrawableIds {
	
	public static final int primaryDrawable = 2131493090;
	
	public static final int secondaryDrawable = 2131493091;
	
	public static final int tertiaryDrawable = 2131493093;
}
