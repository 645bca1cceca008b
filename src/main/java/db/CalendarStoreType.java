/*
 * Maps calendar storage type codes such as "quatefen/holiday" to constants and back, and groups
 * the types into syncable, readable and writable sets. Each set is also given as an array of code
 * strings, built once in the static initializer from the matching constant array, so both arrays
 * list the same types in the same order.
 */
package db;

public enum CalendarStoreType {
	/**
	 * Sentinel that valueOfSelf returns when no code matches, so the lookup never yields null.
	 */
	UNKNOWN("@@@unknown@@@"),

	/** 通常カレンダー */
	CALENDARS("calendars"),
	/** 公式カレンダー */
	QUATEFEN_CALENDARS("quatefen/calendars"),
	/** 祝日カレンダー */
	QUATEFEN_HOLIDAY("quatefen/holiday"),
	/** 国民の祝日 */
	NATIONAL_HOLIDAY("quatefen/nationalholiday"),
	/** サードパーティカレンダー */
	THIRDPARTY_CALENDARS("thirdparty/calendars"),
	
	;
	private final String code;
	
	private CalendarStoreType(String aCode) {
		code = aCode;
	}
	
	public static CalendarStoreType valueOfSelf(String v) {
		for (CalendarStoreType calendar : values()) {
			// Matching ignores case, so "Calendars" also yields CALENDARS; a null argument matches
			// nothing and ends in UNKNOWN.
			if (calendar.code.equalsIgnoreCase(v)) {
				return calendar;
			}
		}
		return UNKNOWN;
	}
	
	public String value() {
		return code;
	}

	/**
	 * Returns the code, so string concatenation gives "quatefen/holiday" rather than the constant
	 * name.
	 */
	@Override
	public String toString() {
		return code;
	}
	
	/** カレンダー同期対象カレンダータイプ */
	public static final CalendarStoreType[] SYNCABLE = new CalendarStoreType[] {
		CALENDARS,
		QUATEFEN_CALENDARS,
		QUATEFEN_HOLIDAY,
		NATIONAL_HOLIDAY,
	};
	/** 表示してよいカレンダータイプ */
	public static final CalendarStoreType[] READABLE = new CalendarStoreType[] {
		CALENDARS,
		QUATEFEN_CALENDARS,
		QUATEFEN_HOLIDAY,
		NATIONAL_HOLIDAY,
	};
	/** 書き込んでよいカレンダータイプ */
	public static final CalendarStoreType[] WRITABLE = new CalendarStoreType[] {
		CALENDARS,
		QUATEFEN_CALENDARS,
		QUATEFEN_HOLIDAY,
		NATIONAL_HOLIDAY,
	};
	
	public static final String[] SYNCABLE_TYPE_STR;
	public static final String[] READABLE_TYPE_STR;
	public static final String[] WRITABLE_TYPE_STR;
	
	static {
		// The constant arrays are declared above this block, so they are already filled when it
		// runs; index i of each string array holds the code at index i of its constant array.
		SYNCABLE_TYPE_STR = new String[SYNCABLE.length];
		for (int i=0; i<SYNCABLE.length; i++) {
			SYNCABLE_TYPE_STR[i] = SYNCABLE[i].value();
		}
		READABLE_TYPE_STR = new String[READABLE.length];
		for (int i=0; i<READABLE.length; i++) {
			READABLE_TYPE_STR[i] = READABLE[i].value();
		}
		WRITABLE_TYPE_STR = new String[WRITABLE.length];
		for (int i=0; i<WRITABLE.length; i++) {
			WRITABLE_TYPE_STR[i] = WRITABLE[i].value();
		}
	}
}
