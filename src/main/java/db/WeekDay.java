package db;

/**
 * A day of the week as stored in the "start_day_of_week" preference: 0 for Sunday up to 6 for
 * Saturday (Calendar.DAY_OF_WEEK minus one).
 */
public enum WeekDay {
	SUNDAY(0),
	MONDAY(1),
	TUESDAY(2),
	WEDNESDAY(3),
	THURSDAY(4),
	FRIDAY(5),
	SATURDAY(6),
	;
	private final Integer code;

	WeekDay(int code) {
		this.code = code;
	}

	/**
	 * Unknown or null input gives null.
	 */
	public static WeekDay valueOfSelf(Integer v) {
		for (WeekDay self : WeekDay.values()) {
			if (self.code.equals(v)) {
				return self;
			}
		}
		return null;
	}

	public Integer value() {
		return code;
	}
}
