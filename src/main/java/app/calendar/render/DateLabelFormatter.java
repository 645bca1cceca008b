package app.calendar.render;

import android.content.Context;

import app.util.LegacyTimeFormat;
import app.util.TzDateTime;

import re.b_2;

import te.t_2;

/**
 * 旧暦表示文字列.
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

        String label;

        // buildDate takes a one-based month, so tzd.month is shifted by one.
        label = LegacyTimeFormat.formatNumber(buildDate(tzd.year, tzd.month + 1, tzd.day).L(), "0");

        return label;
    }

    /**
     * 日時を生成する.
     * @param year 年
     * @param month 月
     * @param day 日
     * @return 日時
     */
    public static b_2 buildDate(int year, int month, int day) {
        // Hours, minutes and seconds are zero, so only the date affects the label.
        return new b_2(year, month, day, 0, 0, 0).V(t_2.I0());
    }
}
