package calendar2;

import com.quatefen.agenda.R;

/**
 * String resources of the calendar views: relative day labels, duration units and the month and
 * year units of the month header.
 */
public final class CalendarStrings {

	public static final int datePickerTitle = R.string.calendar_date_picker_title;
	public static final int dayToday = R.string.calendar_day_today;
	public static final int dayTomorrow = R.string.calendar_day_tomorrow;
	public static final int dayYesterday = R.string.calendar_day_yesterday;
	public static final int daysAgo = R.string.calendar_days_ago;
	public static final int daysLater = R.string.calendar_days_later;
	public static final int defaultFontName = R.string.calendar_default_font_name;
	public static final int durationDay = R.string.calendar_duration_day;
	public static final int durationDays = R.string.calendar_duration_days;
	public static final int durationHour = R.string.calendar_duration_hour;
	public static final int durationHours = R.string.calendar_duration_hours;
	public static final int durationMinute = R.string.calendar_duration_minute;
	public static final int durationMinutes = R.string.calendar_duration_minutes;
	public static final int durationSuffix = R.string.calendar_duration_suffix;
	public static final int durationWeek = R.string.calendar_duration_week;
	public static final int durationWeeks = R.string.calendar_duration_weeks;
	public static final int durationZero = R.string.calendar_duration_zero;
	public static final int monthUnit = R.string.calendar_month_unit;
	public static final int yearUnit = R.string.calendar_year_unit;
	public static final int relativeDayCount = R.string.calendar_relative_day_count;
	public static final int relativeDaysAfter = R.string.calendar_relative_days_after;
	public static final int relativeHoursAfter = R.string.calendar_relative_hours_after;
	public static final int relativeImminent = R.string.calendar_relative_imminent;
	public static final int relativeMinutesAfter = R.string.calendar_relative_minutes_after;
	public static final int relativeStartDay = R.string.calendar_relative_start_day;

	private CalendarStrings() {
	}
}
