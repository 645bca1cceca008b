package app.calendar.render;

import android.content.Context;

import app.util.LegacyTimeFormat;
import app.util.TzDateTime;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.chrono.IslamicChronology;

/**
 * Islamic calendar label (day of the Islamic month) of a date.
 */
public class DateLabelFormatter {

    /**
     * 日付表示ラベルを返す.
     * @param context Context
     * @param date 対象日付
     * @return 日付表示ラベル
     */
    public static String formatLabel(Context context, int date) {
        final TzDateTime tzd = new TzDateTime(date);

        // buildDate takes a one-based month, so tzd.month is shifted by one.
        return LegacyTimeFormat.formatNumber(buildDate(tzd.year, tzd.month + 1, tzd.day).getDayOfMonth(), "0");
    }

    /**
     * 日時を生成する.
     * @param year 年
     * @param month 月
     * @param day 日
     * @return 日時
     */
    public static DateTime buildDate(int year, int month, int day) {
        // The time is the start of the day, so only the date affects the label.
        return new LocalDate(year, month, day).toDateTimeAtStartOfDay().withChronology(IslamicChronology.getInstance());
    }
}
