/*
 * Lists calendar types by code: the stored types plus several that are not persisted to SQLite. It
 * also builds the set of displayable types. valueOfSelf matches codes ignoring case and falls back
 * to UNKNOWN. The displayable arrays are filled in a static block from CalendarStoreType.READABLE,
 * converted by code, followed by the non-persisted types.
 */
package db;

import java.util.ArrayList;
import java.util.List;

public enum CalendarType {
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
	
	/** GMail/Google公式カレンダー（SQLiteには永続化しない） */
	GOOGLE_CALENDARS("google/calendars"),
	/** 六曜カレンダー（SQLiteには永続化しない） */
	ROKUYO("quatefen/rokuyo"),
	/** 旧暦カレンダー（SQLiteには永続化しない） */
	OLDCAL("quatefen/oldcal"),
	/** 週番カレンダー（SQLiteには永続化しない） */
	WEEKNUM("quatefen/weeknum"),
	/** 月齢（SQLiteには永続化しない） */
	MOONAGE("quatefen/moonage"),
	/** イスラム暦*/
	ISLAMICCAL("quatefen/islamiccal"),
	
	;
	
	private final String code;
	
	private CalendarType(String aCode) {
		code = aCode;
	}
	
	public static CalendarType valueOfSelf(String v) {
		for (CalendarType calendar : values()) {
			if (calendar.code.equalsIgnoreCase(v)) {
				return calendar;
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * True for every type except UNKNOWN, THIRDPARTY_CALENDARS and GOOGLE_CALENDARS.
	 */
	public boolean isQuatefen() {
		return CALENDARS.equals(this)
				|| CalendarType.QUATEFEN_CALENDARS.equals(this) 
				|| CalendarType.QUATEFEN_HOLIDAY.equals(this)
				|| CalendarType.NATIONAL_HOLIDAY.equals(this)
				|| CalendarType.ROKUYO.equals(this)
				|| CalendarType.MOONAGE.equals(this)
				|| CalendarType.OLDCAL.equals(this)
				|| CalendarType.ISLAMICCAL.equals(this)
				|| CalendarType.WEEKNUM.equals(this)
				;
	}
	
	public String value() {
		return code;
	}

	/**
	 * 表示可能なカレンダータイプ。
	 */
	public static final CalendarType[] DISPLAYABLE;
	public static final String[] DISPLAYABLE_TYPE_STR;
	static {
		List<CalendarType> ts = new ArrayList<CalendarType>();
		for (CalendarStoreType t : CalendarStoreType.READABLE) {
			// Conversion goes through the code string, so a readable store type with no
			// CalendarType of the same code would be added as UNKNOWN.
			ts.add(CalendarType.valueOfSelf(t.value()));
		}
		ts.add(GOOGLE_CALENDARS);
		ts.add(ROKUYO);
		ts.add(OLDCAL);
		ts.add(WEEKNUM);
		ts.add(MOONAGE);
		ts.add(ISLAMICCAL);
		// With four readable store types and six added types, both arrays get ten entries in the
		// same order.
		DISPLAYABLE = new CalendarType[ts.size()];
		DISPLAYABLE_TYPE_STR = new String[ts.size()];
		for (int i=0; i<ts.size(); i++) {
			DISPLAYABLE[i] = ts.get(i);
			DISPLAYABLE_TYPE_STR[i] = ts.get(i).value();
		}
	}
}
