/*
 * Converts between Julian day numbers, minutes after midnight and epoch milliseconds in named time
 * zones, and formats or parses ISO 8601 strings. Day-and-minute inputs are written into a
 * TzDateTime, and its computeMillis turns those fields into an instant. toJulianDay and
 * julianToMillis do the reverse arithmetic against the Unix epoch's Julian day, 2440587.5.
 * Formatting and parsing share one formatter per format type per thread through getFormat, so a
 * zone set on it stays for that thread's later calls. The default zone id comes from AuthManager.
 */
package app.util;

import range.DateRange;
import range.DateRanges;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateTimeUtils {
    /** UTCタイムゾーン定数 */
    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Month lengths indexed 0 to 11 from January, matching Calendar's zero-based months; February
     * is listed as 28 with no leap-year handling in this array.
     */
    public final static int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    /**
     * 指定タイムゾーンのユリウス日と時刻をEPOCHミリ秒に変換する
     * @param zoneId タイムゾーンID
     * @param julianTime ユリウス日
     * @param epoctime 0:00からの経過分
     * @param isEndOfDate 時刻未指定時に23:59:59とするか
     * @return EPOCHミリ秒
     */
    public static Long parseToMillis(final String zoneId, final Integer julianTime,  final Integer epoctime, final boolean isEndOfDate) {
        // Builds a fresh TzDateTime in the given zone and delegates to toMillis, so no
        // caller-owned object is changed; an empty zone id falls back to the default zone in the
        // TzDateTime constructor.
        return toMillis(new TzDateTime(zoneId), julianTime, epoctime, isEndOfDate);
    }
    /**
     * ユリウス日と時刻をEPOCHミリ秒に変換する
     * @param time date
     * @param julianTime ユリウス日
     * @param epoctime 0:00からの経過分
     * @param isEndOfDate 時刻未指定時に23:59:59とするか
     * @return EPOCHミリ秒
     */
    public static Long toMillis(final TzDateTime time, final Integer julianTime, final Integer epoctime, final boolean isEndOfDate) {
        // Sets the date from the Julian day first; the time fields written next replace the hour,
        // minute and second that setTimeOfDay left. An epoctime of 615 gives 10:15:00, and null
        // gives 00:00:00 or 23:59:59 depending on isEndOfDate.
        time.setTimeOfDay(julianTime);
        if(epoctime==null) {
            if(isEndOfDate) {
                time.hour = 23;
                time.minute = 59;
                time.second = 59;
            }else{
                time.hour = 0;
                time.minute = 0;
                time.second = 0;
            }
        }else{
            time.hour = epoctime / 60;
            time.minute = epoctime % 60;
            time.second = 0;
        }
        // computeMillis(false) rebuilds the instant from the fields in time's zone and reloads the
        // normalised fields into time, so the passed object is modified.
        return time.computeMillis(false);
    }

    /**
     * 開始日(時刻未指定時は0:00)から終了日(時刻未指定時は23:59:59)までの範囲情報を返す。
     * @param zID_j 開始タイムゾーンID
     * @param zID_j_m 開始ユリウス日
     * @param zID_j_m2 開始時刻(0:00からの経過分)
     * @param zID_m_e 終了タイムゾーンID
     * @param zID_m_e_m 終了ユリウス日
     * @param zID_m_e_m2 終了時刻(0:00からの経過分)
     * @return 範囲
     */
    public static DateRange toTimeRange(final String zID_j, final int zID_j_m, final Integer zID_j_m2, final String zID_m_e, final int zID_m_e_m, final Integer zID_m_e_m2) {
        // Both zones are required. The start and end are each resolved in their own zone, so one
        // range may begin in one zone and end in another.
        if(zID_j==null||zID_m_e==null) {
            throw new IllegalArgumentException("Timezone do not allow null");
        }
        final TzDateTime t_j = new TzDateTime(zID_j);
        t_j.setTimeOfDay(zID_j_m);
        // A missing start time means 00:00:00 of the start day and a missing end time means
        // 23:59:59 of the end day, so two all-day dates cover both days whole.
        if(zID_j_m2==null) {
            t_j.hour = 0;
            t_j.minute = 0;
            t_j.second = 0;
        }else{
            t_j.hour = zID_j_m2 / 60;
            t_j.minute = zID_j_m2 % 60;
            t_j.second = 0;
        }
        final long d_j = t_j.computeMillis(false);
        final TzDateTime t_e = new TzDateTime(zID_m_e);
        t_e.setTimeOfDay(zID_m_e_m);
        if(zID_m_e_m2==null) {
            t_e.hour = 23;
            t_e.minute = 59;
            t_e.second = 59;
        }else{
            t_e.hour = zID_m_e_m2 / 60;
            t_e.minute = zID_m_e_m2 % 60;
            t_e.second = 0;
        }
        final long d_e = t_e.computeMillis(false);
        return DateRanges.create(d_j, d_e);
    }

    /**
     * Takes a calendar date and optional minutes after midnight as seen in zone zID_f, and returns
     * the Julian day that instant falls on in target's own zone. target is used as scratch: its
     * fields are overwritten, and it ends back in its original zone.
     */
    public static int resolveDate(final int year, final int month, final int day, final Integer epocTime, final String zID_f, final TzDateTime target) {
        final String zID_t = target.zoneId;
        target.zoneId = zID_f;
        target.year = year;
        target.month = month;
        target.day = day;
        if(epocTime==null) {
            target.hour = 0;
            target.minute = 0;
            target.second = 0;
        }else{
            target.hour = epocTime / 60;
            target.minute = epocTime % 60;
            target.second = 0;
        }
        // 同一タイムゾーンで24時以降が指定された場合は1日戻す
        final boolean fromNext = zID_f.equals(zID_t) && target.hour >= 24;
        // computeMillis normalises an hour of 24 or more into the next day, so day 10 with 1500
        // minutes becomes day 11 at 01:00. fromNext, captured before this call, lets the return
        // step back to day 10 when both zones match.
        final long dt_j = target.computeMillis(false);
        // changeZone re-expresses the same instant in the original zone, which refreshes
        // target.utcOffset (in seconds) used for the day number below.
        target.changeZone(zID_t);
        if(fromNext) {
            return TzDateTime.getJulianDayWithOffset(dt_j, target.utcOffset)-1;
        }else{
            return TzDateTime.getJulianDayWithOffset(dt_j, target.utcOffset);
        }
    }
    /**
     * ISO8601_DT prints the date, the time and a numeric offset; ISO8601_DT_NOFF prints the date
     * and time only; ISO8601_D prints the date only.
     */
    public enum DateFormatType {
        ISO8601_DT,
        ISO8601_DT_NOFF,
        ISO8601_D
    }

    /**
     * 日付書式を作成する。
     * @return 日付書式
     */
    public static DateFormat createFormat(final DateFormatType type) {
        // The switch covers every constant, so the final throw is reached only for a constant with
        // no case. A null type throws NullPointerException at the switch.
        switch(type) {
        case ISO8601_DT:
            // Each call builds a new, unshared formatter in Locale.US and the default zone; Z prints
            // the offset as +hhmm.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        case ISO8601_DT_NOFF:
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        case ISO8601_D:
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
        throw new IllegalArgumentException("Unknown date format: " + type.toString());
    }

    /**
     * dateOnly picks the date-only pattern. With a null timeZone, this thread's cached formatter
     * keeps whatever zone an earlier call set, or the default zone if none has.
     */
    public static String formatDate(final long millis, final boolean dateOnly, final TimeZone timeZone) {
        final DateFormat df = DateTimeUtils.getFormat(dateOnly ? DateFormatType.ISO8601_D : DateFormatType.ISO8601_DT);
        if(timeZone != null){
            df.setTimeZone(timeZone);
        }
        return df.format(new Date(millis));
    }

    /**
     * target's zone id is assigned directly, then the Julian day is applied, then the minutes. A
     * null epocTime formats as a date only; a value formats as a date-time, with or without offset
     * per withOffset.
     */
    public static String formatDateTime(final int julianDay, final Integer epocTime, final boolean withOffset, final TimeZone timeZone, final TzDateTime target) {
        target.zoneId = timeZone.getID();
        target.setTimeOfDay(julianDay);
        long time;
        if(epocTime==null) {
            target.hour = 0;
            target.minute = 0;
            target.second = 0;
            time = target.computeMillis(false);
            return formatWith(time, false, withOffset, timeZone);
        }else{
            target.hour = epocTime / 60;
            target.minute = epocTime % 60;
            target.second = 0;
            time = target.computeMillis(false);
            return formatWith(time, true, withOffset, timeZone);
        }
    }

    /**
     * Picks one of the three cached formatters and sets timeZone on it on every call, so earlier
     * calls do not affect the result. hasTime false ignores withOffset.
     */
    public static String formatWith(final Long epoch, final boolean hasTime, final boolean withOffset, final TimeZone timeZone) {
        DateFormat format;
        if(hasTime) {
            if(withOffset) {
                format = getFormat(DateFormatType.ISO8601_DT);
            }else{
                format = getFormat(DateFormatType.ISO8601_DT_NOFF);
            }
        }else{
            format = getFormat(DateFormatType.ISO8601_D);
        }
        format.setTimeZone(timeZone);

        Date date = new Date(epoch);
        return format.format(date);
    }

    /**
     * One ThreadLocal is kept per format type, created lazily. Each thread then builds its own
     * SimpleDateFormat, which is not safe to share between threads.
     */
    private static final Map<DateFormatType, ThreadLocal<DateFormat>> formatCache = new HashMap<DateTimeUtils.DateFormatType, ThreadLocal<DateFormat>>();
    private static final Object calendarLock = new Object();
    private static final Object formatLock = new Object();
    /**
     * スレッドセーフに日付書式を保持する
     * 日付書式はスレッドローカルで管理する。
     * @return 日付書式
     */
    public static DateFormat getFormat(final DateFormatType type) {
        // The first lookup is unlocked. On a miss the lookup repeats under calendarLock, so two
        // threads do not each install a ThreadLocal for the same type.
        ThreadLocal<DateFormat> format = formatCache.get(type);
        if(format==null) {
            synchronized (calendarLock) {
                format = formatCache.get(type);
                if(format==null) {
                    format = new ThreadLocal<DateFormat>();
                    formatCache.put(type, format);
                }
            }
        }
        // A ThreadLocal value belongs to one thread, so the formatter created here is only seen by
        // the current thread.
        DateFormat fmt = format.get();
        if(fmt==null) {
            synchronized (formatLock) {
                fmt = format.get();
                if(fmt==null) {
                    fmt = createFormat(type);
                    format.set(fmt);
                }
            }
        }
        return fmt;
    }

    /**
     * isAllDate true selects a date-and-time pattern and false the date-only one; for example
     * "2020-01-02" with isAllDate false parses to midnight of that day in timeZone. Unparseable
     * text throws ParseException.
     */
    public static long parseDate(final String dateString, final boolean isAllDate, final boolean withOffset, final TimeZone timeZone) throws ParseException {
        DateFormat format;
        if(isAllDate) {
            if(withOffset) {
                format = getFormat(DateFormatType.ISO8601_DT);
            }else{
                format = getFormat(DateFormatType.ISO8601_DT_NOFF);
            }
        }else{
            format = getFormat(DateFormatType.ISO8601_D);
        }
        // 指定タイムゾーンで解析する
        format.setTimeZone(timeZone);
        Date date = format.parse(dateString);
        return date.getTime();
    }

    /**
     * ユリウス(ステップ)日付をミリ秒に変換する
     * @param day Julian date
     * @param offset オフセット(ミリ秒)
     * @return ミリ秒
     */
    public static final long julianToMillis(final int day, final long offset) {
        // Julian days begin at noon, so subtracting 0.5 gives midnight UTC, and subtracting offset
        // then gives local midnight. Day 2440588 gives 0 ms; with a +9 h offset (32400000) it
        // gives -32400000.
        final double timeDay = (double)day - 0.5;
        return julianDayToMillis(timeDay) - offset;
    }

    /**
     * Converts a Julian day number (which is a double) back to milliseconds since the epoch.
     *
     * @param timeDay Julian day.
     * @return milliseconds since the epoch.
     */
    private static final long julianDayToMillis(double timeDay) {
        final double SECONDS_PER_DAY = 24 * 60 * 60;
        final double MILLIS_PER_DAY = 1000 * SECONDS_PER_DAY;
        // Scales the days elapsed since the Unix epoch's Julian day to milliseconds; the cast to
        // long truncates toward zero.
        return (long) ((timeDay - UNIX_EPOCH_JULIAN_DAY) * MILLIS_PER_DAY);
    }

    /**
     * Julian day of 1970-01-01 00:00 UTC.
     */
    private static final double UNIX_EPOCH_JULIAN_DAY = 2440587.5d;

    /**
     * 既定タイムゾーンの標準オフセットを取得する。
     * @return offset
     */
    public static long getRawOffset() {
        // The raw offset in ms excludes daylight saving time.
        return TimeZone.getTimeZone(getDefaultZoneId()).getRawOffset();
    }

    /**
     * 既定のタイムゾーンIDを取得する。
     * @return zone id
     */
    public static String getDefaultZoneId() {
        return AuthManager.getInstance().getDefaultTimeZoneId();
    }

    /**
     * エポック時間をユリウス日付に変換する。
     * @param julianDay epoc
     * @param gmtoff GMT offset millis
     * @return Julian date
     */
    public static final int toJulianDay(final long julianDay, final long gmtoff) {
        // Adds the offset to shift into local time, then adds 0.5 and truncates, so the day
        // starting at local midnight is returned. Millis 0 with offset 0 gives 2440587.5 + 0.5,
        // which is 2440588, the inverse of julianToMillis.
        return (int)(millisToJulian(julianDay + gmtoff) + 0.5);
    }

    /**
     * ミリ秒(EPOC)からユリウス日付に変換する。
     */
    private static final double millisToJulian(final long millis) {
        final double SECONDS_PER_DAY = 24 * 60 * 60;
        final double MILLIS_PER_DAY = 1000 * SECONDS_PER_DAY;
        return (double) millis / MILLIS_PER_DAY + UNIX_EPOCH_JULIAN_DAY;
    }
}
