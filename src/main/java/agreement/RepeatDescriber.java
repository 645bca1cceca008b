/*
 * Turns iCalendar recurrence rules into localized text, and rewrites them into RRULE strings whose
 * UNTIL carries a time. describeRepeatRule() parses the rule and start into a RecurrenceSet, and
 * describeRRuleValue() passes only supported Gregorian rules on. describeRepeat() then builds the
 * text from the frequency, interval, BYDAY entries, the start in the event's zone and the COUNT or
 * UNTIL limit. normalizeRule() copies a rule and swaps its UNTIL for a FormattedDateTime, with
 * describeAtTime() and describeRule() supplying the time.
 */
package agreement;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.astro.DateTimeUtil;
import app.recurrence.RecurrenceSet;
import app.util.BuildConfigReader;
import app.util.TzDateTime;
import com.quatefen.agenda.R;
import com.quatefen.open.events.ViewTime;
import com.google.ical.util.DTBuilder;
import com.google.ical.values.DateValue;
import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.RRule;
import com.google.ical.values.DateTimeValue;
import com.google.ical.values.TimeValue;
import com.google.ical.values.WeekdayNum;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 繰り返し指定の表記ユーティリティ
 */
public class RepeatDescriber {
	private static final String TAG = "e0";

	/*
	 * 曜日をCalendarの曜日番号に変換する
	 */
	public static int dayNumber(WeekdayNum dow) {
		// Matches Calendar's numbering, Sunday 1 to Saturday 7; callers subtract one to index
		// day_of_week_names, so that array is read Sunday-first.
		switch (dow.wday) {
			case MO:
				return 2;
			case TU:
				return 3;
			case WE:
				return 4;
			case TH:
				return 5;
			case FR:
				return 6;
			case SU:
				return 1;
			case SA:
				return 7;
			default:
				throw new RuntimeException("bad day of week: " + dow);
		}
	}

	/**
	 * 平日の繰り返し検知メソッド
	 * @param byDayList 繰り返し掲載日リスト
	 */
	public static boolean isWeekdays(List<WeekdayNum> byDayList) {
		boolean isWeekdays = false;

		// True only for exactly five entries that are all Monday to Friday. Since entries are only
		// counted, MO, MO, TU, WE, TH also gives 5 matches and true, while four weekdays plus SA
		// gives 4 and false.
		if(byDayList != null && byDayList.size() == 5) {
			int match = 0;
			for(WeekdayNum byDay : byDayList) {
				switch (byDay.wday) {
					case MO:
					case TU:
					case WE:
					case TH:
					case FR:
						match++;
						break;
					default:
						break;
				}
			}
			isWeekdays = match == 5;
		}
		return isWeekdays;
	}

	/**
	 * 繰り返し指定のUNTILに時刻を付けたRRULE文字列を取得する。
	 * @param rrule 繰り返し指定
	 * @param viewTime 開始日時
	 * @return RRULE文字列
	 */
	public static String describeAtTime(RRule rrule, ViewTime viewTime) {
		// A null viewTime leaves minutes null, which puts UNTIL at 00:00:00.
		Integer minutes = viewTime == null ? null : viewTime.minutes;
		return normalizeRule(rrule, minutes);
	}

	/**
	 * 繰り返し指定のUNTILに時刻を付けたRRULE文字列を取得する。※時間をYYYYMMDDTHHMMSSフォーマットに統一。
	 * @param rrule 繰り返し指定
	 * @param minutes 分
	 * @return RRULE文字列
	 */
	public static String normalizeRule(RRule rrule, Integer minutes) {
		//最終日を日付のみから日付+時間に変換する。
		RRule newRrule = new RRule();
		// Fields are set on a new RRule, so replacing UNTIL below leaves the caller's rule
		// unchanged.
		newRrule.setFreq(rrule.getFreq());
		newRrule.setWkSt(rrule.getWkSt());
		newRrule.setUntil(rrule.getUntil());
		newRrule.setCount(rrule.getCount());
		newRrule.setInterval(rrule.getInterval());
		newRrule.setByDay(rrule.getByDay());
		newRrule.setByMonth(rrule.getByMonth());
		newRrule.setByWeekNo(rrule.getByWeekNo());
		newRrule.setByHour(rrule.getByHour());
		newRrule.setByMinute(rrule.getByMinute());
		newRrule.setByMonthDay(rrule.getByMonthDay());
		newRrule.setBySecond(rrule.getBySecond());
		newRrule.setBySetPos(rrule.getBySetPos());
		newRrule.setByYearDay(rrule.getByYearDay());

		DateValue untilDate = newRrule.getUntil();
		if (untilDate != null) {
			int hour = 0;
			int minute = 0;
			if(minutes != null) {
				// Minutes from midnight split into hour and minute: 570 gives 9 and 30, so UNTIL
				// ends in T093000.
				hour = minutes / 60;
				minute = minutes % 60;
			}
			untilDate = new DTBuilder(untilDate.year(), untilDate.month(), untilDate.day(), hour, minute, 0).toDateTime();
			// Wrapping the value in FormattedDateTime gives UNTIL the fixed date-time text from
			// its toString.
			newRrule.setUntil(toDateTimeValue(untilDate));
		}
		return newRrule.toIcal();
	}

	public static String describeRepeat(Context context, RRule rrule, Long dateMills, String tzid) {
		//ふぉーまっと的に成り立っていなかったらなにもせずに帰る
		if (rrule == null || rrule.getFreq() == null) {
			return context.getString(R.string.repeat_none);
		}
		final Resources resources = context.getResources();

		StringBuilder b = new StringBuilder();

		// datetime holds the start instant's fields in the tzid zone, and the MONTHLY and YEARLY
		// branches read them.
		TzDateTime datetime = new TzDateTime(tzid);
		datetime.setMillis(dateMills);
		Calendar tempDate = Calendar.getInstance();
		tempDate.setTimeInMillis(dateMills);

		final int interval = rrule.getInterval();
		switch (rrule.getFreq()) {
			case DAILY: {
				tempDate.add(Calendar.DAY_OF_MONTH, interval * 5);
				if (interval <= 1) {
					//周期1日→1日ごと
					b.append(resources.getString(R.string.repeat_every_day));
				} else {
					//周期2日以上→nn日おき
					b.append(resources.getQuantityString(R.plurals.repeat_other_daily, interval, interval));
				}
				break;
			}
			case WEEKLY: {
				if(interval <= 1) {
					//周期1週→毎週
					b.append(resources.getString(R.string.repeat_weekly));
				} else {
					//周期2週以上→nn週ごと
					tempDate.add(Calendar.DAY_OF_MONTH, interval * 35);
					b.append(resources.getQuantityString(R.plurals.repeat_other_weekly, interval, interval));
				}
				b.append(" ");
				// Weekday-only and seven-day lists get a fixed phrase, and any other list is
				// spelled out day by day.
				if(isWeekdays(rrule.getByDay())) {
					tempDate.add(Calendar.DAY_OF_MONTH, 35);
					//平日繰り返し
					b.append(resources.getString(R.string.repeat_weekday));
				} else if(isEveryDay(rrule.getByDay())) {
					tempDate.add(Calendar.DAY_OF_MONTH, 35);
					//全曜日繰り返し
					b.append(resources.getString(R.string.repeat_week_all));
				} else {
					StringBuilder opt = new StringBuilder();
					//曜日ごとに「, 」区切りで表記したリスト
					final String[] daysOfWeek = context.getResources().getStringArray(R.array.day_of_week_names);
					List<WeekdayNum> days = rrule.getByDay();
					// A null or empty BYDAY list appends nothing after the space; [MO, WE] gives
					// the names at index 1 and 3 joined by ", ".
					int count = (days == null) ? 0 : days.size();
					int i = 0;
					if (count > 0) {
						opt.append(daysOfWeek[dayNumber(days.get(i++)) -1]);

						while (i < count) {
							opt.append(", ");
							opt.append(daysOfWeek[dayNumber(days.get(i++)) -1]);
						}
					}
					b.append(opt.toString());
				}
				break;
			}
			case MONTHLY: {
				if(interval <= 1) {
					//周期1ヶ月→毎月
					b.append(resources.getString(R.string.repeat_monthly));
				} else {
					//周期2ヶ月以上→nnヶ月ごと
					tempDate.add(Calendar.MONTH, interval * 35);
					b.append(resources.getQuantityString(R.plurals.repeat_other_monthly, interval, interval));
				}
				// c takes the event-zone year, month and day as a local date, so its weekday and
				// week-of-month follow the event's zone.
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(datetime.year, datetime.month, datetime.day);
				List<WeekdayNum> days = rrule.getByDay();
				final int dayCount = days == null ? 0 : days.size();
				// With no BYDAY, the start's day of month is shown. With one entry, the start's
				// week-of-month ordinal and weekday are shown, not the BYDAY entry itself, so a
				// third-Tuesday start gives quantity 3 and Tuesday's name. Two or more entries add
				// nothing.
				if (dayCount == 0) {
					b.append(" " + c.get(Calendar.DATE) + resources.getString(R.string.repeat_daily));
				} else if (dayCount == 1) {
					String[] daysOfWeek = resources.getStringArray(R.array.day_of_week_names);
					b.append(resources.getQuantityString(R.plurals.repeat_the_week, c.get(Calendar.DAY_OF_WEEK_IN_MONTH), c.get(Calendar.DAY_OF_WEEK_IN_MONTH)) + " " + daysOfWeek[c.get(Calendar.DAY_OF_WEEK) - 1]);
				}
				break;
			}
			case YEARLY: {
				if(interval <= 1) {
					//周期1年→毎年
					b.append(resources.getString(R.string.repeat_yearly));
				} else {
					//周期2年以上→nn年ごと
					tempDate.add(Calendar.YEAR, interval * 5);
					b.append(resources.getQuantityString(R.plurals.repeat_other_yearly, interval, interval));
				}
				String pattern = resources.getString(R.string.format_date_unit);
				// The day in the event's zone, formatted in the device's.
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(datetime.year, datetime.month, datetime.day);
				b.append(" " + DateTimeUtil.formatDateInLocale(pattern, c.getTimeInMillis(), Locale.getDefault()));
				break;
			}
		}

		int count = rrule.getCount();
		DateValue end = rrule.getUntil();

		// COUNT wins over UNTIL when both are set, so only one limit is shown.
		if (count > 0) {
			// Repeat.COUNT.
			b.append(", ");
			// With COUNT 1 the frequency text is dropped and only the count phrase remains.
			if(count == 1) {
				// 1回の場合はそれまでの表記を消す
				b.delete(0, b.length());
			}
			b.append(resources.getQuantityString(R.plurals.repeat_time, count, count));

		} else if (end != null) {
			TzDateTime date = new TzDateTime(TzDateTime.getSystemZoneId());
			// The month is lowered by one for TzDateTime, and the time is fixed at 00:00:00 in the
			// device's zone, in which the date is formatted.
			date.setDateTime(0, 0, 0, end.day(), end.month() -1, end.year());

			b.append(", ");
			b.append("(" + resources.getString(R.string.repeat_until, DateTimeUtil.formatDateInLocale(resources.getString(R.string.format_date_full), date.getMillis(true), Locale.getDefault())) + ")");
		}

		return b.toString();
	}

	public static String describeRepeatRule(Context context, String rrule, String dtstart, Long dateMills, String tzid) {
		RecurrenceSet cal = new RecurrenceSet(rrule, dtstart);

		return describeRRuleValue(context, cal, dateMills, tzid);
	}

	private static String describeRRuleValue(Context context, RecurrenceSet cal, Long dateMills, String tzid) {
		// Unsupported sets get the no-repetition text.
		if (!cal.isSupported()) {
			return context.getString(R.string.repeat_none);
		}

		String description = null;
		// Only GREGORIAN is handled. Any other scale, or a ParseException from getRule(), leaves
		// description null, which is returned as is; the exception is logged only in debug builds.
		switch (cal.getScale()) {
			case GREGORIAN:
				try {
					RRule rrule = (RRule) cal.getRule();
					description = describeRepeat(context, rrule, dateMills, tzid);
				} catch (ParseException e) {
					if(BuildConfigReader.debug) {
						Log.e(TAG, "Parse error on RRule.", e);
					}
				}
				break;
		}

		return description;
	}

	/**
	 * Returns a FormattedDateTime with the value's date fields, used as the UNTIL of normalized
	 * rules.
	 */
	public static FormattedDateTime toDateTimeValue(DateValue date) {
		int year = date.year();
		int month = date.month();
		int day = date.day();
		int hour = 0,minute = 0,second = 0;
		// Only DateTimeValue values carry time fields. Any other DateValue is rendered at
		// 00:00:00.
		if(date instanceof DateTimeValue) {
			TimeValue timeFields = ((DateTimeValue)date);
			hour = timeFields.hour();
			minute = timeFields.minute();
			second = timeFields.second();
		}
		return new FormattedDateTime(year,month,day,hour,minute,second);
	}

	public static boolean isEveryDay(List<WeekdayNum> byDayList) {
		// Only the size is checked, so any seven entries count as every day.
		return byDayList != null && byDayList.size() == 7;
	}

	public static String describeRule(RRule rrule) {
		// Passing null minutes puts UNTIL at 00:00:00.
		return normalizeRule(rrule, null);
	}

	/*******************************************************************
	 * format utilities
	 ********************************************************************/
	private static class FormattedDateTime extends DateTimeValueImpl {

		/**
		 * RFC表記用の固定ロケール。
		 */
		private static Locale ENGLISH = new java.util.Locale("en");

		@Override
		public String toString() {
			// The fixed English locale keeps the digits ASCII whatever the default locale is; hour
			// 9, minute 5 and second 0 end in T090500.
			return String.format(ENGLISH, "%04d%02d%02dT%02d%02d%02d",year(),month(),day(),hour(),minute(),second());
		}

		public FormattedDateTime(int year, int month, int day,int hour, int minute, int second) {
			super(year,month,day,hour,minute,second);
		}
	}
}
