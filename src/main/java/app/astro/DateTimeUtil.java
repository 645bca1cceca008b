/*
 * Formats calendar times, Julian day numbers and minute-of-day values into display strings for a
 * calendar UI, built on Android DateUtils, SimpleDateFormat, the app's TzDateTime and cached
 * LocalizedDateNames. One eagerly created instance holds the localized weekday and month names,
 * rebuilt when the language or default locale changes, while static state holds a per-thread Time,
 * a five-character time buffer used by two class-synchronized methods, and cached am/pm markers.
 * formatEventTimeRange is the main composite path: it turns start and end days into date text,
 * either Japanese-style or through formatDateRelative, and turns minutes through
 * formatResolvedTime, formatMinutes and formatTimeWithAmPm into clock text, then joins them with "
 * - ". buildRelativeLabel feeds buildRelativeDaySpan, which returns a styled relative phrase or
 * null.
 */
package app.astro;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import com.quatefen.sdk_ui.util.FontTypefaceSpan;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import app.theme.ThemeManager;
import app.calendar.LocalizedDateNames;
import app.util.AuthManager;
import app.util.LegacyTimeFormat;
import app.util.LocaleUtils;
import app.util.TzDateTime;
import calendar.model.ClockFormat;
import calendar.model.EventKind;
import calendar2.CalendarStrings;

/**
 * Delegate {@link Calendar} methods with providing performance-tuned caches.
 */
public class DateTimeUtil {
    /**
     * Created at class load and returned by getInstance; it exists so the localeStrings cache has
     * an object to live on and to lock.
     */
    private static DateTimeUtil instance = new DateTimeUtil();

    /**
     * Each thread gets its own Calendar held through a SoftReference, so the garbage collector may
     * clear it under memory pressure.
     */
    private static final ThreadLocal<Reference<Calendar>> calendarCache = new ThreadLocal<Reference<Calendar>>() {
        @Override
        protected Reference<Calendar> initialValue() {
            return new SoftReference<Calendar>(Calendar.getInstance());
        }
    };

    /**
     * Backing store for getSharedTime; the initial value only guarantees a reference exists, not
     * that it still holds a Time.
     */
    private static final ThreadLocal<Reference<Time>> timeCache = new ThreadLocal<Reference<Time>>() {
        @Override
        protected Reference<Time> initialValue() {
            return new SoftReference<Time>(new Time());
        }
    };

    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Five-character scratch buffer overwritten in place by formatTimeFields and formatMinutes;
     * both are static synchronized, so they never write it at the same time, and toString hands
     * back an independent String.
     */
    private static StringBuilder timeBuffer = new StringBuilder("00:00");
    /**
     * Adding a digit from 0 to 9 to this character yields that digit's character.
     */
    private static char zeroChar = '0';
    private static StringBuilder hourBuffer = new StringBuilder("00");
    static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

    /**
     * Key of the am/pm cache: the default locale and 24-hour setting that cachedAmPmStrings was
     * computed for; null means nothing has been computed yet.
     */
    private static Locale cachedLocale = null;
    private static Boolean cachedIs24Hour = null;
    /**
     * Index 0 holds the morning marker text and index 1 the afternoon marker text, both filled by
     * getAmPmStrings.
     */
    private static final String[] cachedAmPmStrings = new String[2];

    /**
     * Replaced by getLocaleStrings whenever the resources language or the default locale no longer
     * match the cached names.
     */
    private LocalizedDateNames localeStrings = null;

    /**
     * Private so the static instance field is the only object of this class.
     */
    private DateTimeUtil() {
    }


    /**
     * Formats a time according to the local conventions.
     *
     * @param context the context is required only if the time is shown
     * @param millis a point in time
     * @return a formatted time string
     * @see DateUtils#formatDateTime(Context, long, int)
     */
    public static String formatTimeOfDay(Context context, long millis) {
        // FORMAT_24HOUR is added only when the system clock setting is 24-hour; with 0 DateUtils
        // uses its 12-hour form.
        int flags =android.text.format.DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : 0;
        flags |= DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, millis, flags);
    }
    /**
     * Returns a thread-unique instance of {@link Time} object.
     *
     * @return a thread-unique instance of {@link Time} object
     */
    public static Time getSharedTime() {
        // Returns the same mutable Time for every call on one thread, so a later call on that
        // thread overwrites the fields a caller may still be reading.
        Time object;
        Reference<Time> reference = timeCache.get();
        // The SoftReference may have been cleared by the collector, so a missing object is
        // recreated and stored back in the ThreadLocal.
        if (reference == null || (object = reference.get()) == null) {
            object = new Time();
            reference = new SoftReference<Time>(object);
            timeCache.set(reference);
        }
        return object;
    }

    public static Time getTimeForJulianDay(int julianDay) {
        Time time = DateTimeUtil.getSharedTime();
        // The zone is set to the device zone before setJulianDay so the day is placed in local
        // time; the returned object is the thread's shared Time.
        time.timezone = Time.getCurrentTimezone();
        time.setJulianDay(julianDay);
        return time;
    }

    /**
     * Formats a time according to the local conventions.
     */
    public static String formatTimeOfDayLocal(Context context, long millis) {
        int flags = android.text.format.DateFormat.is24HourFormat(context) ? DateUtils.FORMAT_24HOUR : 0;
        flags |= DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(context, millis, flags);
    }

    /**
     * Format minutes of day to string
     * 1140 ->  7:00pm
     */
    public static String formatMinutesOfDay(Context context, Integer minuteOfDay) {
        String result = null;
        if(minuteOfDay != null) {
            // Below 24 hours the time goes through TzDateTime on today's date and is formatted per
            // the system clock setting; above that it is printed raw, e.g. 1500 gives "25:00", so
            // it is not wrapped into the next day.
            if(minuteOfDay / 60 < 24) {
                // The date part comes from today's Julian day through setTimeOfDay, then hour,
                // minute and second are overwritten; for 1140 that gives hour 19 and minute 0.
                TzDateTime tzDateTime = new TzDateTime();
                tzDateTime.setTimeOfDay(DateTimeUtil.getTodayJulianDay());
                tzDateTime.hour = minuteOfDay / 60;
                tzDateTime.minute = minuteOfDay % 60;
                tzDateTime.second = 0;

                // Millis are recomputed from the edited fields before getMillis reads them.
                tzDateTime.computeMillis(false);

                result = DateTimeUtil.formatTimeOfDayLocal(context, tzDateTime.getMillis(false));
            } else {
                result = String.format("%02d:%02d", (minuteOfDay / 60), (minuteOfDay % 60));
            }
        } else {
            // A null minute value shows as a placeholder rather than a time.
            result = "--:--";
        }
        return result;
    }

    /**
     * Returns a string for day of week based on the system calendar.
     *
     * @param context the context of formatting
     * @param millis a point in time
     * @return a weekday name
     * @see Calendar#DAY_OF_WEEK
     */
    public static String getWeekdayName(Context context, long millis) {
        DateTimeUtil util = DateTimeUtil.getInstance();
        LocalizedDateNames localeStr = util.getLocaleStrings(context);

        // A fresh Calendar in the default zone and locale is used per call, not the thread cache.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int wday = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the 0-based
        // index into weekdayLabels.
        return localeStr.weekdayLabels[wday - 1];
    }

    /**
     * Returns a string of day of week based on the system calendar.
     */
    public static String getWeekdayOf(Context context, TzDateTime date) {
        DateTimeUtil util = DateTimeUtil.getInstance();
        LocalizedDateNames localeStr = util.getLocaleStrings(context);
        // Unlike getWeekdayName, weekday is used directly as a 0-based index with no adjustment.
        return localeStr.weekdayLabels[date.weekday];
    }

    /**
     * Formats a date with the given pattern.
     */
    public static String formatDate(Date date, String format){
        // A new SimpleDateFormat per call, using the default locale and the JVM default time zone,
        // so no formatter object is shared between callers.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    public static String formatDateOf(TzDateTime date, String format){
        // The TzDateTime is reduced to its instant; SimpleDateFormat then formats that instant in
        // the JVM default time zone.
        Date d = new Date(date.getMillis(false));
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    /**
     * Chooses a relative phrase by comparing a target instant and day with a range. Before the
     * range it tries whole days, then whole hours, then whole minutes, then an imminent phrase
     * with 0. Inside the range, or after it on the begin day, it gives a start-day or day-count
     * phrase with 0. Otherwise it returns null. Begin later than end, in millis or days, throws
     * IllegalArgumentException. The number in the text is enlarged, set in the theme's default
     * typeface and optionally coloured.
     */
    private static CharSequence buildRelativeDaySpan(
            Context context, float scaleDensity, long mobileBeginMillis, int mobileBeginDay, boolean mobileBeginDuplicated, long mobileEndMillis, int mobileEndDay, boolean mobileEndDuplicated,
            long targetBeginMillis, int targetBeginDay, Integer color) {
        if(mobileBeginMillis > mobileEndMillis) throw new IllegalArgumentException("beginMillis > endMillis");
        if(mobileBeginDay > mobileEndDay) throw new IllegalArgumentException("beginDay > endDay");

        Integer string = null;
        Integer timeValue = null;
        if(targetBeginMillis < mobileBeginMillis) {
            // Days are tried first, and only when the begin day is strictly later than the target
            // day; on the same day the hour and minute branches decide.
            if(mobileBeginDay - targetBeginDay > 0) {
                string = CalendarStrings.relativeDaysAfter;
                timeValue = mobileBeginDay - targetBeginDay;
            }
            if(string == null || timeValue == null) {
                // Integer division truncates, so a target 119 minutes before the begin gives 1
                // hour and one 59 minutes before gives 0, falling through to minutes.
                int diffHour = (int)((mobileBeginMillis - targetBeginMillis) / 1000/ 60 / 60);
                if(diffHour > 0) {
                    string = CalendarStrings.relativeHoursAfter;
                    timeValue = diffHour;
                }
            }
            if(string == null || timeValue == null) {
                int diffMin = (int)((mobileBeginMillis - targetBeginMillis) / 1000/ 60);
                if(diffMin > 0) {
                    string = CalendarStrings.relativeMinutesAfter;
                    timeValue = diffMin;
                }
            }
            // Within the last minute before the begin, nothing above matched, so the imminent
            // phrase is used with 0.
            if(string == null || timeValue == null) {
                string = CalendarStrings.relativeImminent;
                timeValue = 0;
            }
        } else if(targetBeginMillis >= mobileBeginMillis && targetBeginMillis <= mobileEndMillis) {
            // A target on the begin day gets the start-day phrase unless the begin is marked
            // duplicated; any other instant in the range gets the day-count phrase.
            string = (!mobileBeginDuplicated && targetBeginDay == mobileBeginDay) ? CalendarStrings.relativeStartDay : CalendarStrings.relativeDayCount;
            timeValue = 0;
        } else if(targetBeginMillis > mobileEndMillis) {
            if(!mobileBeginDuplicated && targetBeginDay == mobileBeginDay) {
                string = CalendarStrings.relativeStartDay;
                timeValue = 0;
            }
            // only for a single-day range
            if((string == null || timeValue == null) && !mobileEndDuplicated && mobileBeginMillis == mobileEndMillis && mobileBeginDay == targetBeginDay) {
                string = CalendarStrings.relativeDayCount;
                timeValue = 0;
            }
        }

        if(string != null && timeValue != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // The resource text is a format pattern filled with the number using the locale of the
            // resources configuration.
            String value = context.getResources().getString(string);
            builder.append(String.format(
                    context.getResources().getConfiguration().locale,
                    value,
                    timeValue));

            // The span starts at the placeholder's position in the raw pattern and covers as many
            // characters as the number has; for a pattern "in %1$s days" with 3, head is 3 and
            // tail 4.
            int formatHead = value.indexOf("%1$s");
            int formatTail = formatHead + String.valueOf(timeValue).length();
            // AbsoluteSizeSpan takes pixels here, so a scale density of 3.0 gives a 6-pixel size.
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(Math.round(scaleDensity * 2.0f));
            // A pattern without "%1$s" gives indexOf -1, and the text is returned without size,
            // typeface or colour spans.
            if(formatHead >= 0) {
                builder.setSpan(sizeSpan, formatHead, formatTail, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.setSpan(new FontTypefaceSpan(ThemeManager.getInstance().getDefaultTypeface()), formatHead, formatTail, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if(color != null && formatHead >= 0) {
                ForegroundColorSpan fcs = new ForegroundColorSpan(color);
                builder.setSpan(fcs, formatHead, formatTail, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return builder;
        } else {
            return null;
        }
    }

    public static CharSequence buildRelativeLabel(Context context, float scaleDensity,
            Long mobileBeginMillis, Integer mobileBeginDay, Integer mobileBeginDuplicated, Long mobileEndMillis, Integer mobileEndDay, Integer mobileEndDuplicated, Long timeMillis, Integer color, long nowMillis, TzDateTime date) {
        CharSequence ret = null;
        // Any null among the range bounds or timeMillis returns null; timeMillis serves only as
        // this presence check and is not passed on.
        if(mobileBeginMillis != null && mobileBeginDay != null
                && mobileEndMillis != null && mobileEndDay != null
                && timeMillis != null) {
                // The supplied date is reset to now and used only to compute today's Julian day
                // with its own offset; the caller's object is changed by this call.
                date.setNow();
                int today = TzDateTime.getJulianDayWithOffset(date.getMillis(false), date.utcOffset);
                // A duplicated flag counts as set whenever the Integer is non-null, whatever its
                // value, and the target instant is nowMillis.
                ret = DateTimeUtil.buildRelativeDaySpan(context, scaleDensity,
                        mobileBeginMillis, mobileBeginDay, mobileBeginDuplicated != null, mobileEndMillis, mobileEndDay, mobileEndDuplicated != null,
                        nowMillis, today, color);
        }
        return ret;
    }

    public static String formatEventTimeRange(
            Context context,
            Integer dtstart, Integer dtstartMin, String dtstartTimezone,
            Integer dtend, Integer dtendMin, String dtendTimezone,
            String delimDate, String delimDay, String calendarType, Integer endDayJdWithoutOverray, boolean omitstd, boolean omitToday, Long timeMillis
    ) {
        // The Japanese-style branches are taken only when the whole default locale equals ja_JP or
        // ja; other Japanese variants use the formatDateRelative branches.
        Locale locale = Locale.getDefault();

        // Reference date for deciding which date parts to show; when timeMillis is null the
        // non-Japanese branches fall back to the current year and month.
        TzDateTime dateTarge = null;
        if(timeMillis != null) {
            dateTarge = new TzDateTime();
            dateTarge.setMillis(timeMillis);
        }

        TzDateTime now = new TzDateTime();
        now.setNow();

        DateTimeUtil dateTimeUtil = DateTimeUtil.getInstance();
        LocalizedDateNames localeStrings = dateTimeUtil.getLocaleStrings(context);
        // A 24-hour system setting selects HOUR_36, which drops am/pm markers in
        // formatTimeWithAmPm; otherwise HOUR_12 adds them.
        ClockFormat clockFormat = ClockFormat.HOUR_36;
        if(!android.text.format.DateFormat.is24HourFormat(context)) {
            clockFormat = ClockFormat.HOUR_12;
        }

        boolean omitStartDate = omitstd;
        boolean omitEndDate = omitstd;
        if(dtstart != null && dtend != null) {
            // A multi-day event with endDayJdWithoutOverray set always shows both dates, whatever
            // omitstd says.
            if(endDayJdWithoutOverray != null && !dtstart.equals(dtend)) {
                omitStartDate = false;
                omitEndDate = false;
            }
            // For a single-day event the end date is never repeated.
            if(dtstart.equals(dtend)) {
                omitEndDate = true;
            }
        }
        String start = "";
        String end = "";
        TzDateTime ds = null;
        if(dtstart != null) {
            ds = new TzDateTime();
            long dtstartMillis = ds.setTimeOfDay(dtstart);
            int sYear = ds.year;
            String sDay_ = String.valueOf(ds.day);
            String sDate = "";
            if(!omitStartDate) {
                if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
                  if(dateTarge != null && dateTarge.year == sYear) {
                      // In the reference year the month is shown only when omitToday is set or the
                      // month differs; with reference month March, start April 5, delimDate "/"
                      // and delimDay "" this gives "4/5(weekday) ", since month is 0-based and int
                      // addition happens before concatenation.
                      sDate += (omitToday || (dateTarge.year == ds.year && dateTarge.month != ds.month) ? (ds.month+1 + delimDate) : "") +
                              sDay_ + delimDay +
                              "(" + localeStrings.weekdayLabels[ds.weekday] + ")" +
                              " ";
                  } else {
                      // Outside the reference year, or with no reference, the full date with year
                      // is used.
                      sDate += formatFullDateOf(context, ds) + " ";
                  }
                } else {
                    if (dateTarge != null) {
                        // formatDateRelative drops the year and month when they equal the base, so
                        // a start in the base month shows only its day and weekday.
                        sDate += formatDateRelative(context, dtstartMillis, dateTarge.year, dateTarge.month) + " ";
                    } else {
                        sDate += formatDateRelative(context, dtstartMillis, now.year, now.month) + " ";
                    }
                }
            }
            String sTime = "";
            if(dtstartMin == null) {
            } else {
                // Both zone arguments are the system zone, so resolveMinutes leaves the minute
                // value unchanged and formatMinutes produces "HH:mm" before the clock format is
                // applied.
                String s = formatResolvedTime(ds, dtstartMin, TzDateTime.getSystemZoneId(), TzDateTime.getSystemZoneId());
                if(!TextUtils.isEmpty(s)) {
                    sTime = formatTimeString(context, s, clockFormat);
                }
            }
            start = sDate + sTime;

        }

        if(dtend != null) {
            TzDateTime de = new TzDateTime();
            long dtendMillis = de.setTimeOfDay(dtend);
            String sDate = "";
            String eDate = "";
            // The end date text is built when there is no start, when the days differ, or when
            // they match but the end has a time; in that last case omitEndDate is true, so only
            // the end time appears.
            if((ds == null || !dtstart.equals(dtend)) || (ds != null && dtstart.equals(dtend) && dtendMin != null)) {
                String de_ = String.valueOf(de.day);
                if(!omitEndDate) {
                    if (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) {
                        if((dateTarge != null && dateTarge.year == de.year) || (ds != null && ds.year == de.year)) {
                            // The month prefix appears when a reference exists in the end's year
                            // with a different month, or when there is no reference and the start
                            // is in the end's year; a reference in another year with a start in
                            // the end's year gives the day only.
                            sDate = (dateTarge != null && dateTarge.year == de.year && dateTarge.month != de.month) || (dateTarge == null && ds != null && ds.year == de.year) ? (de.month+1 + delimDate) : "";
                            eDate += sDate +
                                    de_ + delimDay +
                                    "(" + localeStrings.weekdayLabels[de.weekday] + ")"+
                                    " ";
                        } else {
                            eDate = formatFullDateOf(context, de) + " ";
                        }
                    } else {
                        if (dateTarge != null) {
                            sDate += formatDateRelative(context, dtendMillis, dateTarge.year, dateTarge.month) + " ";
                        } else {
                            sDate += formatDateRelative(context, dtendMillis, now.year, now.month) + " ";
                        }
                        eDate = sDate;
                    }
                }
            }
            String eTime = "";
            if(dtendMin == null) {
                eTime = "";
            } else {
                String s = formatResolvedTime(de, dtendMin, TzDateTime.getSystemZoneId(), TzDateTime.getSystemZoneId());
                if(!TextUtils.isEmpty(s)) {
                    eTime = formatTimeString(context, s, clockFormat);
                }
            }
            end = eDate + eTime;

        }

        // Tasks get no dangling " - " when only one side of the range exists.
        boolean eve = EventKind.TASK.equals(EventKind.valueOfSelf(calendarType));

        String label = "";
        // Both parts give "start - end"; a start alone with a time gets a trailing " - " for
        // non-tasks; an end alone gets a leading " - " for non-tasks.
        if(!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {
            label = start+ " - " + end;
        } else if(!TextUtils.isEmpty(start)) {
            label = start;
            if(dtstartMin != null) {
                label = label + (eve ? "" : " - ");
            }
        } else if(!TextUtils.isEmpty(end)) {
            label = (eve ? "" : " - ") + end;
        }

        return label;
    }

    public static String formatEventTimeRangeSimple(Context context,
            Integer dtstart, Integer dtstartMin, String dtstartTimezone,
            Integer dtend, Integer dtendMin, String dtendTimezone,
            String delimDate, String delimDay, String calendarType, boolean omitToday
            ) {
        return formatEventTimeRange(
                context,
                dtstart, dtstartMin, dtstartTimezone,
                dtend, dtendMin, dtendTimezone,
                delimDate, delimDay, calendarType, null, omitToday, false, null
        );
    }

    public static CharSequence getRelativeDayLabel(Context context, int day) {
        // Both values are Julian day numbers in the device zone, so today, tomorrow and yesterday
        // are exact day matches.
        int now = DateTimeUtil.getTodayJulianDay();

        if (day == now) {
            return context.getResources().getString(CalendarStrings.dayToday);
        } else if(day == now + 1) {
            return context.getResources().getString(CalendarStrings.dayTomorrow);
        } else if(day == now - 1) {
            return context.getResources().getString(CalendarStrings.dayYesterday);
        } else if (day < now){
            return String.format(
                    context.getResources().getConfiguration().locale,
                    context.getResources().getString(CalendarStrings.daysAgo),
                    (now - day));
        } else {
            return String.format(
                    context.getResources().getConfiguration().locale,
                    context.getResources().getString(CalendarStrings.daysLater),
                    (day - now));

        }
    }

    /**
     * Format a minute duration in the largest whole unit of weeks, days, hours or minutes.
     */
    public static CharSequence formatDuration(Context context, int minutes) {
        String duration;

        // Zero returns its own phrase without the suffix appended to every other result.
        if (minutes == 0) {
            return context.getString(CalendarStrings.durationZero);
        } else if (minutes > 0 && minutes%(60*24*7) == 0) {
            int time = minutes/(60*24*7);
            duration = time + " "
                    + ( time == 1 ?
                    getResourceString(context, CalendarStrings.durationWeek) :
                    getResourceString(context, CalendarStrings.durationWeeks)
            );
        } else if (minutes > 0 && minutes%(60*24) == 0) {
            int time = minutes/(60*24);
            duration = time + " "
                    + ( time == 1 ?
                      getResourceString(context, CalendarStrings.durationDay) :
                      getResourceString(context, CalendarStrings.durationDays)
                    );
        } else if (minutes > 0 && minutes%60 == 0) {
            int time = minutes/60;
            duration = time + " "
                            + ( time == 1 ?
                              getResourceString(context, CalendarStrings.durationHour) :
                              getResourceString(context, CalendarStrings.durationHours)
                            );
        } else {
            duration = minutes + " "
                    + ( minutes == 1 ?
                      getResourceString(context, CalendarStrings.durationMinute) :
                      getResourceString(context, CalendarStrings.durationMinutes)
                    );
        }
        duration += getResourceString(context, CalendarStrings.durationSuffix);
        return duration;
    }

    /**
     * Format a time string for given hour and minutes.
     *
     * @param date a date object for which we need to extract hour of day and minute of hour
     * @return string representation of time value
     */
    public static synchronized String formatTimeFields(TzDateTime date) {
        // Each field is written as two digits, so hour 7 and minute 5 give "07:05"; this holds for
        // fields from 0 to 99.
        timeBuffer.setCharAt(0, (char)(zeroChar + (date.hour / 10)));
        timeBuffer.setCharAt(1, (char)(zeroChar + (date.hour % 10)));
        timeBuffer.setCharAt(2, ':');
        timeBuffer.setCharAt(3, (char)(zeroChar + (date.minute / 10)));
        timeBuffer.setCharAt(4, (char)(zeroChar + (date.minute % 10)));
        return timeBuffer.toString();
    }

    public static TzDateTime newTimeOfMinutes(int minutes) {
        // Returns a new TzDateTime rather than a shared one, after passing the argument to
        // setTimeOfDay.
        TzDateTime date = new TzDateTime();
        date.setTimeOfDay(minutes);
        return date;
    }
    /**
     * Format a time string for given minutes
     *
     * @return The time/clock form like 00:00;
     */
    public static synchronized String formatMinutes(int minutes) {
        // 1140 gives hour 19 and minute 0, so "19:00"; values of a day or more are not wrapped, so
        // 1500 gives "25:00".
        int hour = minutes / 60;
        int min  = minutes % 60;
        timeBuffer.setCharAt(0, (char)(zeroChar + (hour / 10)));
        timeBuffer.setCharAt(1, (char)(zeroChar + (hour % 10)));
        timeBuffer.setCharAt(2, ':');
        timeBuffer.setCharAt(3, (char)(zeroChar + (min  / 10)));
        timeBuffer.setCharAt(4, (char)(zeroChar + (min  % 10)));
        return timeBuffer.toString();
    }

    /**
     * 期間を指定してフォーマットする。
     */
    public static String formatDateRange(
            Context context, long startMillis, long endMillis, int flags) {
        String timezone;
        // FORMAT_UTC forces UTC; otherwise the account's default zone id from AuthManager is used
        // instead of the device zone.
        if ((flags & DateUtils.FORMAT_UTC) != 0) {
            timezone = "UTC";
        } else {
            timezone = AuthManager.getInstance().getDefaultTimeZoneId();
        }
        StringBuilder dateRange = new StringBuilder(50);
        // The Formatter writes into dateRange with the default locale, and DateUtils returns text
        // built in it.
        Formatter f = new Formatter(dateRange, Locale.getDefault());
        dateRange.setLength(0);
        return DateUtils.formatDateRange(context, f, startMillis, endMillis, flags, timezone).toString();
    }

    /**
     * Pads an hour field to two digits, converting it to the 12-hour clock
     * unless the format is a 24- or 36-hour one.
     */
    public static String formatHourField(Context context, String time, ClockFormat clockFormat) {
        String ret = null;
        if(TextUtils.isEmpty(time)) {
            ret = null;
        } else {
            boolean twentyFourHour = ClockFormat.HOUR_24.equals(clockFormat) || ClockFormat.HOUR_36.equals(clockFormat);
            // A non-numeric field throws NumberFormatException to the caller.
            int hour = Integer.parseInt(time);
            if(!twentyFourHour) {
                // On the 12-hour clock 0 becomes 12, 1 to 12 stay, 13 to 23 lose 12, so "19" gives
                // "07", and any value outside 0 to 23, such as "25", gives "00".
                switch(hour) {
                case 0:
                    hour = 12;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    hour = hour - 12;
                    break;
                default:
                    hour = 0;
                }
                ret = LegacyTimeFormat.formatNumber(hour, "00");
            } else {
                // On the 24- and 36-hour clocks the hour is only padded, so "25" stays "25".
                ret = LegacyTimeFormat.formatNumber(hour, "00");
            }
        }
        return ret;
    }

    public static String padTwoDigits(String field) {
        // Null or empty input gives null; non-numeric input throws NumberFormatException.
        if (TextUtils.isEmpty(field)) {
            return null;
        } else {
            return LegacyTimeFormat.formatNumber(Integer.parseInt(field), "00");
        }
    }

    /**
     * With HOUR_24 the input is returned unchanged apart from omitZeroMinutes. With HOUR_12, "19:00"
     * becomes "07:00pm" when the input carries no marker, and hours of 24 or more keep their
     * number with a marker from hour minus 24, so "25:30" becomes "25:30am". With HOUR_36 no
     * marker is appended.
     */
    public static String formatTimeWithAmPm(Context context, String time, ClockFormat clockFormat, boolean omitZeroMinutes) {
        String ret = time;
        if(TextUtils.isEmpty(time)) {
            // Null or empty input returns null for every clock format.
            return null;
        }
        boolean hour24 = ClockFormat.HOUR_24.equals(clockFormat);
        boolean hour36 = ClockFormat.HOUR_36.equals(clockFormat);
        try {
            if (!hour24) {
                String[] fields = time.split(":");
                // digestAp holds the default locale's am/pm symbols appended to the result; ap
                // holds the markers from device-formatted times and is used only to detect a
                // marker already in the input.
                String[] digestAp = new DateFormatSymbols().getAmPmStrings();
                String[] ap = getAmPmStrings(context);
                int apIndex = -1;

                if (time.contains(ap[0])) {
                    apIndex = 0;
                } else if (time.contains(ap[1])) {
                    apIndex = 1;
                }

                // the 36-hour clock ignores any am/pm marker of the input
                if (hour36) {
                    apIndex = -1;
                }

                String apStr = null;
                // When no marker was found, the hour decides it: below 12 is morning, otherwise
                // afternoon.
                if (apIndex < 0) {
                    String[] hourFields = time.split(":");
                    if (hourFields.length == 2) {
                        int hour = Integer.parseInt(hourFields[0]);
                        if (hour < 12) {
                            apIndex = 0;
                        } else {
                            apIndex = 1;
                            hour = hour - 12;
                            hourFields[0] = String.format("%02d", hour);
                        }
                    }
                }

                try {
                    if (fields.length > 1) {
                        // The minutes field is stripped of non-digits, so "07:30pm" gives "30".
                        fields[1] = fields[1].replaceAll("[^0-9]", "");
                    }
                    // With HOUR_12, "19:00" has hour 19, not below 12 or 24, so it goes to the
                    // last branch with index 1 and gives "07:00" plus the lowercase afternoon
                    // symbol.
                    if (Integer.parseInt(fields[0]) < 12) {
                        apStr = (hour36) ? "" : digestAp[apIndex].toLowerCase();
                        ret = formatHourField(context, fields[0], clockFormat) + ":" + padTwoDigits(fields[1]) + apStr;
                    } else {
                        // Hours of 24 or more keep their number and take the marker of hour minus
                        // 24, so 25 counts as morning and 37 as afternoon.
                        if (Integer.parseInt(fields[0]) >= 24) {
                            if(!hour36) {
                                if (Integer.parseInt(fields[0]) - 24 < 12) {
                                    apStr = digestAp[0];
                                } else {
                                    apStr = digestAp[1];
                                }
                            }
                            apStr = (hour36) ? "" : apStr.toLowerCase();
                            ret = padTwoDigits(fields[0]) + ":" + padTwoDigits(fields[1]) + apStr;
                        } else {
                            apStr = (hour36) ? "" : digestAp[apIndex].toLowerCase();
                            ret = formatHourField(context, fields[0], clockFormat) + ":" + padTwoDigits(fields[1]) + apStr;
                        }
                    }
                } catch (NumberFormatException ne) {
                    // A non-numeric hour returns the raw first field instead of a formatted time.
                    if(!TextUtils.isEmpty(fields[0])) {
                        ret = fields[0];
                    }
                }
            }
            // omitZeroMinutes removes every ":00", so "07:00pm" becomes "07pm" and "10:00" becomes
            // "10".
            return omitZeroMinutes ? ret.replaceAll(":00", "") : ret;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String[] getAmPmStrings(Context context) {
        // The cache is recomputed when the default locale or the 24-hour setting differs from the
        // key; the second check inside the lock stops two threads from both rebuilding.
        final boolean is24Hour = android.text.format.DateFormat.is24HourFormat(context);
        if (cachedLocale == null || !cachedLocale.equals(Locale.getDefault()) || cachedIs24Hour == null || !cachedIs24Hour.equals(is24Hour)) {
            synchronized (DateTimeUtil.class) {
                if (cachedLocale == null || !cachedLocale.equals(Locale.getDefault()) || cachedIs24Hour == null || !cachedIs24Hour.equals(is24Hour)) {
                    // Times at 00:00 and 13:00 today are formatted with the device's time style,
                    // and stripping digits, colons and hyphens leaves only the surrounding marker
                    // text.
                    Time midnight = new Time();
                    Time afternoon = new Time();
                    midnight.setToNow();
                    afternoon.setToNow();
                    midnight.hour = 0;
                    afternoon.hour = 13;
                    afternoon.minute = 0;
                    midnight.minute = 0;
                    afternoon.second = 0;
                    midnight.second = 0;
                    Time[] list = {midnight, afternoon};
                    int index = 0;
                    for (int i = 0; i < list.length; i++, index++) {
                        Time time = list[i];
                        // normalize computes the instant from the edited hour, minute and second
                        // fields.
                        long millis = time.normalize(false);
                        cachedAmPmStrings[index] = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
                        cachedAmPmStrings[index] = cachedAmPmStrings[index].replaceAll("[0-9:-]", "");
                    }
                    final Locale locale = Locale.getDefault();
                    // The locale is stored as a new Locale with the same language, country and
                    // variant, so later checks compare by value.
                    cachedLocale = new Locale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
                    cachedIs24Hour = android.text.format.DateFormat.is24HourFormat(context);
                }
            }
        }

        // The shared array itself is returned, so callers must not change its entries.
        return cachedAmPmStrings;

    }

    public static String formatDateInLocale(String format, long milliSeconds, Locale locale) {
        // The given locale sets names and symbols only; the time zone is the JVM default.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
        return formatter.format(calendar.getTime());
    }

    /**
     * ある1日のeventにおいて最終的に別タイムゾーンに変換された後の時刻を取る
     */
    public static Integer resolveMinutes(TzDateTime dateTime, Integer minuteOfDay, String startTimezone, String targetTimezone) {
        Integer minuteOfDayResolved = minuteOfDay;

        // With no minute value the time of dateTime is used, so 19:30 becomes 1170.
        if(minuteOfDayResolved == null && dateTime != null) {
            minuteOfDayResolved = getMinutesOfDay(dateTime);
        }

        if(TextUtils.isEmpty(startTimezone)) {
        } else {
            // Conversion happens only when the start zone is non-empty, a minute value exists and
            // the zones differ; otherwise the value comes back as is.
            if(minuteOfDayResolved == null || startTimezone.equals(targetTimezone)) {
            } else {
                TzDateTime date = new TzDateTime(startTimezone);
                // dateTime must be non-null here, since its day, month and year place the time in
                // the start zone.
                date.setDateTime(0, minuteOfDayResolved % 60, minuteOfDayResolved / 60, dateTime.day, dateTime.month, dateTime.year);
                date.changeZone(targetTimezone);
                // Only the time of day survives the zone change; with a target zone one hour
                // ahead, 1410 (23:30) becomes 30 and the day change is dropped.
                minuteOfDayResolved = getMinutesOfDay(date);
            }
        }
        return minuteOfDayResolved;
    }

    /**
     * ある1日のeventにおいて最終的に別タイムゾーンに変換された後の時刻を文字列として取る。
     */
    public static String formatResolvedTime(TzDateTime dateTime, Integer minuteOfDay, String startTimezone, String targetTimezone) {
        Integer minuteOfDayResolved = resolveMinutes(dateTime, minuteOfDay, startTimezone, targetTimezone);

        String s = null;
        // No resolvable minute gives null, which callers treat as no time.
        if(minuteOfDayResolved == null) {
            s = null;
        } else {
            s = formatMinutes(minuteOfDayResolved);
        }

        return s;
    }

    public static int getJulianDayOfCalendar(Calendar cal) {
        // The shared Time only supplies the device zone's offset for that instant, so the Julian
        // day is the local day, not the UTC day.
        Time time = DateTimeUtil.getSharedTime();
        time.timezone = Time.getCurrentTimezone();
        time.set(cal.getTimeInMillis());
        return Time.getJulianDay(cal.getTimeInMillis(), time.gmtoff);
    }

    public static int getJulianDay(Date date) {
        Time time = getSharedTime();
        time.timezone = Time.getCurrentTimezone();
        // Same approach as getJulianDayOfCalendar, through the same per-thread Time.
        time.set(date.getTime());
        return Time.getJulianDay(date.getTime(), time.gmtoff);
    }

    public static String formatDateLong(Context context, Date date) {
        String ret = null;
        // Japanese gives a year-month-day pattern followed by the weekday in brackets; other
        // languages get DateUtils with abbreviated month and weekday.
        if(LocaleUtils.isJapaneseLanguage(context)) {
            String day = getWeekdayNameForDate(context, date);
            ret = formatDate(date, "yyyy年M月d日") + " [" + day + "]";
        } else {
            ret =  DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY);
        }
        return ret;
    }

    /**
     * Returns a month label of the given date based on the system Locale settings.
     */
    public static String getMonthName(Context context, TzDateTime date) {
        DateTimeUtil util = DateTimeUtil.getInstance();
        LocalizedDateNames localeStr = util.getLocaleStrings(context);
        // Returns the shortMonthLabels entry; month is used as a 0-based index.
        return localeStr.shortMonthLabels[date.month];
    }

    public static String formatDateLongOf(Context context, TzDateTime date) {
        String ret = null;
        if(LocaleUtils.isJapaneseLanguage(context)) {
            String day = getWeekdayOf(context, date);
            ret = formatDateOf(date, "yyyy年M月d日") + " [" + day + "]";
        } else {
            ret =  DateUtils.formatDateTime(context, date.getMillis(false), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY);
        }
        return ret;
    }
    /**
     * Returns a month label of the given date based on the system Locale settings.
     */
    public static String getMonthShortName(Context context, TzDateTime date) {
        DateTimeUtil util = DateTimeUtil.getInstance();
        LocalizedDateNames localeStr = util.getLocaleStrings(context);
        // Returns the monthLabels entry, indexed by the 0-based month.
        return localeStr.monthLabels[date.month];
    }
    /**
     * Returns a month label of the given date based on the system Locale settings.
     */
    public static String getMonthNarrowName(Context context, TzDateTime date) {
        DateTimeUtil util = DateTimeUtil.getInstance();
        LocalizedDateNames localeStr = util.getLocaleStrings(context);
        // Returns the monthLabelsFull entry, indexed by the 0-based month.
        return localeStr.monthLabelsFull[date.month];
    }

    public static String formatShortDate(Context context, long millis) {
        // Chinese, Japanese and Korean get a numeric month/day plus the abbreviated weekday, so
        // the fifth of March gives "3/5 " followed by the weekday; others get DateUtils with
        // abbreviated month and weekday.
        if(LocaleUtils.isChineseOrJapanese(context) || LocaleUtils.isKorean(context)) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(millis);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            String format = (month+1) + "/" + day;
            format += (" " + DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY));
            return format;
        } else {
            return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY);
        }
    }

    /**
     * baseMonth is 0-based like Calendar.MONTH; parts equal to the base are dropped, so the second
     * of April with the same base year and base month 2 gives "4/2[weekday]" in Chinese, Japanese
     * and Korean, and the weekday then "Apr 2" elsewhere.
     */
    public static String formatDateRelative(Context context, long millis, int baseYear, int baseMonth) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        String format = "";
        if(LocaleUtils.isChineseOrJapanese(context) || LocaleUtils.isKorean(context)) {
            if(year == baseYear) {
                if(month == baseMonth) {
                    format += cal.get(Calendar.DAY_OF_MONTH);
                } else {
                    format += (month+1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
                }
            } else {
                format += year + "/" + (month+1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
            }
            String day = getWeekdayNameForDate(context, cal.getTime());
            format += "[" + day + "]";
        } else {
            String date = null;
            if(year == baseYear) {
                if(month == baseMonth) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(millis);
                    date = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    date = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
                }
            } else {
                date = DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
            }
            format = getWeekdayNameForDate(context, cal.getTime()) + " " + date;
        }
        return format;
    }



    public LocalizedDateNames getLocaleStrings(Context context) {
        Locale locale = Locale.getDefault();
        String lang = context.getResources().getConfiguration().locale.getLanguage();
        // The names are rebuilt when the resources language or the default locale differs; the
        // repeat inside the lock stops two threads from both rebuilding.
        if(localeStrings == null || !lang.equals(localeStrings.language) || !locale.equals(localeStrings.locale)) {
            synchronized(this) {
                if(localeStrings == null || !lang.equals(localeStrings.language) || !locale.equals(localeStrings.locale)) {
                    localeStrings = new LocalizedDateNames(context);
                }
            }
        }
        return localeStrings;
    }


    public static String formatDateTimeFull(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    /**
     * 本日の通算日を返す
     */
    public static int getTodayJulianDay() {
        // Today's day number in the device zone, from the same path as getJulianDay.
        return getJulianDay(new Date());
    }

    @Deprecated
    public static String getWeekdayNameForDate(Context context, Date date) {
        return getWeekdayName(context, date.getTime());
    }


    /**
     * Plain arithmetic on the given object, so 19:30 gives 1170.
     */
    public static synchronized int getMinutesOfDay(TzDateTime dateTime) {
        return dateTime.hour * 60 + dateTime.minute;
    }

    /**
     * ユリウス日からDate型に変更
     */
    public static Date julianDayToDate(int day) {
        // 2440587.5 is the Julian Day number of the Unix epoch, so day 2440588 gives 43,200,000
        // ms, twelve hours after the epoch.
        return new Date((long)((day - 2440587.5) * 24 * 60 * 60 * 1000));
    }

    public static String formatTimeString(Context context, String timeStr, ClockFormat clockFormat) {
        // No zero minutes are dropped on this path.
        return formatTimeWithAmPm(context, timeStr, clockFormat, false);
    }

    public static String formatJulianDay(Context contxt, Integer day) {
        // A null day gives an empty string instead of throwing.
        if (day == null)
            return "";
        return formatFullDate(contxt, julianDayToDate(day));
    }

    public static String formatFullDate(Context context, Date date) {
        if (date == null)
            return "";
        // The weekday is taken before the language check; Japanese gets the year-month-day pattern
        // with the weekday in brackets, others get DateUtils.
        String day = getWeekdayNameForDate(context, date);
        if (date != null && LocaleUtils.isJapaneseLanguage(context)) {
            return formatDate(date, "yyyy年M月d日") + " [" + day + "]";
        }
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY);
    }

    public static String formatFullDateOf(Context context, TzDateTime date) {
        // A null TzDateTime gives an empty string; otherwise its instant is formatted like any
        // Date.
        if (date != null)
            return formatFullDate(context, new Date(date.getMillis(false)));
        return "";
    }

    public static DateTimeUtil getInstance() {
        return instance;
    }

    public static int getJulianDayOfTime(TzDateTime time) {
        // Uses the TzDateTime's own UTC offset, not the device zone, to decide which day the
        // instant falls on.
        return TzDateTime.getJulianDayWithOffset(time.getMillis(false), time.utcOffset);
    }

    private static String getResourceString(Context context, int resourceId) {
        return context.getResources().getString(resourceId);
    }

}
