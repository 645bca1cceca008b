/*
 * Mutable date-time whose public fields mirror a private Calendar and a cached millis. The fields
 * are year, zero-based month, day, hour, minute and second, plus the derived weekday, dayOfYear,
 * utcOffset in seconds and inDst. Setters that take an instant (setMillis, setTimeOfDay, setNow)
 * load the fields from the Calendar. After the fields are edited directly, computeMillis,
 * getMillis or changeZone write them back through applyTimeZone, and computeMillis and changeZone
 * then reload the normalised values. Zones are looked up by id from AuthManager, with a timeout of
 * timeoutSeconds in ms.
 */
package app.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * タイムゾーンに関するモデルクラス
 */
public class TzDateTime {
    public String zoneId;

    /**
     * 年月日
     */
    public int year, month, day;
    /** 時分秒 */
    public int hour, minute, second;
    /** 曜日、通日、GMTオフセット、DST有無、 */
    public int weekday, dayOfYear, utcOffset, inDst;

    /**
     * Last instant computed or set. getJulianDay, formatIso and toString read it without
     * recomputing, so direct field edits are not seen until computeMillis or getMillis runs.
     */
    private long millis;

    /**
     * Multiplied by 1000 as the timeout for each AuthManager zone lookup. It is still 0 inside the
     * constructor, because field initialisers run before the constructor body.
     */
    public int timeoutSeconds = 0;

    private Calendar calendar;

    public TzDateTime() {
        this(DateTimeUtils.getDefaultZoneId());
    }

    /**
     * コンストラクタ
     * @param zoneId Timezone ID
     */
    public TzDateTime(String zoneId) {
        // A null or empty id falls back to the default zone.
        if(TextUtils.isEmpty(zoneId)) {
            zoneId = DateTimeUtils.getDefaultZoneId();
        }
        synchronized (this) {
            AuthManager auth = AuthManager.getInstance();
            this.zoneId = zoneId;
            TimeZone timezone = auth.getTimeZone(zoneId, timeoutSeconds * 1000);
            this.zoneId = zoneId;
            this.calendar = Calendar.getInstance(timezone);
            // A week counts toward a year only if that year holds at least four of its days; this
            // affects getWeekOfYear.
            this.calendar.setMinimalDaysInFirstWeek(4);
            // A new Calendar holds the current time, so a freshly built instance reads as now in
            // the chosen zone.
            this.loadFrom(calendar);
        }
    }

    /**
     * コンストラクタ
     */
    public TzDateTime(final long epoc) {
        this();
        setMillis(epoc);
    }

    public TzDateTime(final int julianDay) {
        this();
        this.setTimeOfDay(julianDay);
    }

    /** Timezone情報を格納する */
    private void loadFrom(Calendar cal) {
        millis = cal.getTimeInMillis();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);
        second = cal.get(Calendar.SECOND);
        // DAY_OF_WEEK starts at Sunday = 1, so weekday runs from 0 (Sunday) to 6. dayOfYear is
        // likewise 0-based, and month keeps Calendar's 0-based value.
        weekday = cal.get(Calendar.DAY_OF_WEEK)-1;
        dayOfYear = cal.get(Calendar.DAY_OF_YEAR) - 1;
        // Sum of the standard and DST offsets, converted from ms to seconds; a 9 h zone gives
        // 32400.
        utcOffset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 1000;
        inDst = (cal.getTimeZone().inDaylightTime(new Date(millis)))?1:0;
    }

    /**
     * カレンダーにタイムゾーンと年月日時分秒を設定する
     * <pre>
     * wipeDSTの場合はDST差分を0とするタイムゾーンを使用する。
     * </pre>
     *
     * @param wipeDST DST差分を無視するか
     */
    private void applyTimeZone(Calendar target, final boolean wipeDST) {
        target.setTimeZone(AuthManager.getInstance().getTimeZone(this.zoneId, timeoutSeconds * 1000));
        final TimeZone localZone = target.getTimeZone();

        // With wipeDST, the zone is wrapped in one that reports 0 DST savings and is set on
        // this.calendar, which is the target in every call within this class.
        final int dstFactor = wipeDST?-1:0;
        if(wipeDST) {
            TimeZone fakeZone =
                new TimeZone() {
                    {
                        this.setRawOffset(localZone.getRawOffset());
                        this.setID(localZone.getID());
                    }
                    /**
                     * DST保持しないタイムゾーンを作る.
                     */
                    public int getOffset(int era, int year, int month, int day,
                            int dayOfWeek, int milliseconds) {
                        return localZone.getOffset(era, year, month, day, dayOfWeek, milliseconds);
                    }
                    public int getDSTSavings() {
                        return (dstFactor == -1)?0:localZone.getDSTSavings();
                    }
                    public int getRawOffset() {
                        return localZone.getRawOffset();
                    }
                    public boolean inDaylightTime(Date date) {
                        return localZone.inDaylightTime(date);
                    }
                    public void setRawOffset(int offsetMillis) {
                        localZone.setRawOffset(offsetMillis);
                    }
                    public boolean useDaylightTime() {
                        return localZone.useDaylightTime();
                    }
                };
            calendar.setTimeZone(fakeZone);
        }
        // clear() drops the cached instant and all fields, so only the six values set next define
        // the time.
        target.clear();
        target.set(year, month, day, hour, minute, second);
    }

    /**
     * 指定フォーマットで文字列化する
     * @param fmt yyyy年MM月dd日HH時MM分などなど
     * @return フォーマット後文字列
     */
    public String formatWithPattern(final String fmt) {
        Calendar cal = this.calendar;
        // Rebuilds the Calendar from the current fields before formatting, so direct field edits
        // are reflected in the output.
        this.applyTimeZone(cal, false);
        PatternFormatter formatter = new PatternFormatter(fmt, Locale.getDefault());
        return formatter.format(new Date(getMillis(false)));
    }

    /**
     * ISO8601で文字列化する
     * @return フォーマット後文字列
     */
    public String formatIso(final boolean b) {
        // Formats the cached millis, not the fields. b true gives a date only; false adds
        // milliseconds and an offset such as +0900.
        Date date = new Date(millis);
        SimpleDateFormat format =
            new SimpleDateFormat( b?"yyyy-MM-dd":"yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US );
        format.setTimeZone(AuthManager.getInstance().getTimeZone(this.zoneId, timeoutSeconds*1000));
        return format.format(date);
    }

    /**
     * 構造体からミリ秒を取得
     * @param withDst DST差分を無視するか
     * @return ミリ秒
     */
    public long computeMillis(final boolean withDst) {
        // The lenient Calendar normalises out-of-range fields: hour 24 on January 31 becomes
        // February 1 at 00:00, and loadFrom copies the normalised values back. withDst true
        // applies the DST-free zone.
        synchronized(this) {
            Calendar cal = this.calendar;
            applyTimeZone(cal, withDst);
            final long toMillis = cal.getTimeInMillis();
            millis = toMillis;
            cal.setTimeInMillis(toMillis);
            loadFrom(this.calendar);
            return toMillis;
        }
    }

    /**
     * 年月日を設定する
     * @param day
     * @param month
     * @param year
     */
    public void setDate(final int day, final int month, final int year) {
        // Only the fields change: the time and derived values are zeroed, while millis and the
        // Calendar keep their old state until computeMillis or getMillis runs. The argument order
        // is day, month, year.
        this.year = year;
        this.month = month;
        this.day = day;
        hour = 0;
        minute = 0;
        second = 0;
        weekday = 0;
        dayOfYear = 0;
        utcOffset = 0;
    }

    /**
     * 日付をセットする。
     */
    public void setDateTime(final int second, final int minute, final int hour, final int day, final int month, final int year) {
        // Arguments run from second up to year; like setDate, this leaves millis unchanged.
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        weekday = 0;
        dayOfYear = 0;
        utcOffset = 0;
    }

    public void setMillis(long epoc) {
        synchronized(this) {
            Calendar cal = calendar;
            AuthManager auth = AuthManager.getInstance();
            // The Calendar's zone is refreshed from zoneId first, so a zoneId changed by direct
            // assignment takes effect here.
            cal.setTimeZone(auth.getTimeZone(zoneId, timeoutSeconds * 1000));
            millis = epoc;
            cal.setTimeInMillis(millis);
            loadFrom(cal);
        }
    }

    public long setTimeOfDay(final int julianDay) {
        synchronized(this) {
            final TimeZone zone = calendar.getTimeZone();
            // Computes local midnight of the Julian day with the raw offset. If the zone observes
            // DST and the offset at that instant differs, it recomputes with the full offset. For
            // a +1 h zone in summer (+2 h), the first try gives 23:00 UTC on the previous day and
            // the second gives 22:00 UTC.
            long rawOffset = zone.getRawOffset();
            millis = DateTimeUtils.julianToMillis(julianDay, rawOffset);
            if(zone.useDaylightTime()) {
                long dst = zone.getOffset(millis);
                if(dst - rawOffset != 0) {
                    millis = DateTimeUtils.julianToMillis(julianDay, dst);
                }
            }
            calendar.setTimeInMillis(millis);
            loadFrom(calendar);
            return millis;
        }
    }

    public void setZoneId(final String zoneId) {
        synchronized(this) {
            // Keeps the instant and reads it in the new zone, so the fields change but millis does
            // not; 00:00 in a +9 h zone read in UTC becomes 15:00 on the previous day.
            this.zoneId = zoneId;
            final Calendar cal = this.calendar;
            cal.setTimeZone(AuthManager.getInstance().getTimeZone(zoneId, timeoutSeconds*1000));
            cal.setTimeInMillis(this.millis);
            this.loadFrom(cal);
        }
    }

    public void changeZone(final String neozid) {
        synchronized(this) {
            Calendar cal = calendar;
            // The instant is first taken from the fields in the old zone, then re-expressed in
            // neozid. Unlike setZoneId, field edits made since the last load are carried over as
            // wall time.
            this.applyTimeZone(cal, false);
            millis = cal.getTimeInMillis();
            cal.setTimeZone(AuthManager.getInstance().getTimeZone(neozid, timeoutSeconds*1000));
            cal.setTimeInMillis(millis);
            this.zoneId = neozid;
            this.loadFrom(cal);
        }
    }

    public long getMillis(boolean b) {
        synchronized(this) {
            final Calendar cal = calendar;
            // Rebuilds the instant from the fields without reloading them, and stores the result
            // in millis.
            this.applyTimeZone(cal, b);
            final TimeZone zone = cal.getTimeZone();
            millis = cal.getTimeInMillis();
            if(!b || zone.useDaylightTime()) {
                if(zone.useDaylightTime()) {
                    int offset = zone.getRawOffset();
                    int offsetDst = zone.getOffset(millis);
                    if(offsetDst - offset != 0) {
                        offset = zone.getOffset(millis - zone.getDSTSavings() + 1);
                    }
                }
            }
            return millis;
        }
    }

    /**
     * Returns day number in JULIAN_DAY using the stored UTC offset.
     */
    public int getJulianDay() {
        // utcOffset is in seconds and is multiplied by 1000 downstream; it comes from the last
        // load, which may not match the current fields.
        return TzDateTime.getJulianDayWithOffset(millis, this.utcOffset);
    }

    public int getWeekOfYear() {
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    public void setNow() {
        this.setMillis(System.currentTimeMillis());
    }

    @Override
    public String toString() {
      SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
      timeFormat.setTimeZone(this.calendar.getTimeZone());
      // Basic ISO form followed directly by the zone id, such as 20200102T101500 and then the id.
      return String.format("%s%s", timeFormat.format(new Date(millis)), this.zoneId);
    }

    public static int getJulianDayWithOffset(long millis, int offset) {
        // Converts the offset from seconds to ms for DateTimeUtils.toJulianDay.
        return DateTimeUtils.toJulianDay(millis, offset*1000);
    }

    public static int getJulianDayOf(long time) {
        // Uses the default zone's full offset at that instant, DST included.
        return DateTimeUtils.toJulianDay(time,
            TimeZone.getTimeZone(DateTimeUtils.getDefaultZoneId()).getOffset(time));
    }

    public static String getSystemZoneId() {
        // The zone is taken from the JVM, not from AuthManager.
        return TimeZone.getDefault().getID();
    }
}
