/*
 * Maps calendar system codes to constants; valueOfSelf compares ignoring case and returns null for
 * an unknown or null code.
 */
package db;

public enum CalendarSystem {
	/** グレゴリオ暦 */
	GREGORIAN("gregorian"),
	
	;
	private final String code;
	
	private CalendarSystem(String aCode) {
		code = aCode;
	}
	
	public static CalendarSystem valueOfSelf(String v) {
		for (CalendarSystem calendar : values()) {
			if (calendar.code.equalsIgnoreCase(v)) {
				return calendar;
			}
		}
		return null;
	}
	
	public String value() {
		return code;
	}
}
