/*
 * Builds the launch intent and display text for event alerts, and registers the alarms that
 * deliver them to AlertReceiver. formatAlertText compares the Julian day of the target time with
 * today's, both in the user's selected zone, to decide whether to add a date, a next-day label and
 * the zone's short name; DateTimeUtil.formatDateRange formats the time itself. scheduleAlert and
 * scheduleWindowEnd both go through setAlarm, which picks the alarm type and decides whether the
 * time goes into the data URI.
 */
package com.quatefen.open.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.sdk_db.QuatefenContract;

import app.astro.DateTimeUtil;

import java.util.Locale;
import java.util.TimeZone;

import app.util.AuthManager;
import app.util.BuildConfigReader;
import app.util.TzDateTime;

public class AlertHelper {

    /**
     * アラートから起動するintentを生成する。
     */
    public static Intent createEventIntent(Context context, long id, long begin) {
        // The event id and its begin millis travel as extras under fixed keys, and service_type
        // marks the event as this app's own; EventDetailActivity is the target that receives them.
        Intent intent = new Intent(context, EventDetailActivity.class);
        intent.putExtra("service_type", "quatefen");
        intent.putExtra("id", id);
        intent.putExtra("selected_date", begin);
        return intent;
    }

    /**
     * The result depends on the day offset from today. With startDay 100: jd 100 gives the time
     * only, jd 101 gives the time plus the next-day label, and jd 99 or 102 also gets the date. A
     * non-blank tz is appended last, after a comma.
     */
    static String formatAlertText(Context context, long millis, boolean isAllDay, String tz) {
        String selectedTimezone = AuthManager.getInstance().getDefaultTimeZoneId();

        // 今日のユリウス日
        TzDateTime dateTz = new TzDateTime(selectedTimezone);
        dateTz.setNow();
        // Both day numbers come from the same TzDateTime, so they are counted in the selected zone
        // rather than the device zone.
        int startDay = TzDateTime.getJulianDayWithOffset(
                dateTz.getMillis(false),
                dateTz.utcOffset);
        // 対象日時のユリウス日
        dateTz.setMillis(millis);
        // dateTz is reused here, so startDay has to be computed before setMillis replaces the
        // current time.
        int jd = TzDateTime.getJulianDayWithOffset(dateTz.getMillis(false), dateTz.utcOffset);

        int flags;
        if (isAllDay) {
            // 終日の時はUTCで扱う
            flags = DateUtils.FORMAT_UTC | DateUtils.FORMAT_ABBREV_ALL;
        } else {
            flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL;
            if (DateFormat.is24HourFormat(context)) {
                // 24時間表記の場合は24時間表記
                flags |= DateUtils.FORMAT_24HOUR;
            }
        }

        // Only today and tomorrow leave the date out. Those are also the only two cases that can
        // be shown as time-only or as time plus the next-day label.
        if (jd < startDay || jd > startDay + 1) {
            // 過去日と明日より先の日時はすべて日付表記
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }

        // 期間で取得
        StringBuilder dateTimeText = new StringBuilder(DateTimeUtil.formatDateRange(context
                , millis
                , millis
                , flags));

        // フォーマット後のタイムゾーン加算
        if (!isAllDay && !TextUtils.equals(selectedTimezone, TzDateTime.getSystemZoneId())) {
            // The zone name is appended only for timed events, and only when the selected zone
            // differs from the system zone. inDst picks the daylight or standard short name for
            // this instant.
            dateTz.setMillis(millis);
            boolean isDst = (dateTz.inDst != 0);
            TimeZone timezone = TimeZone.getTimeZone(selectedTimezone);
            dateTimeText.append(" ")
                    .append(timezone.getDisplayName(isDst, TimeZone.SHORT, Locale.getDefault()));
        }

        // 明日時の場合は明日という文言を入れる
        if (jd == startDay + 1) {
            // This is the exact next-day case from the range check above, so the label replaces a
            // date that was not shown.
            dateTimeText.append(", ").append("\u660e\u65e5");
        }
        // A null tz and a tz that is whitespace only both add nothing.
        if (null != tz) {
            tz = tz.trim();
            if (!TextUtils.isEmpty(tz)) {
                dateTimeText.append(", ").append(tz);
            }
        }

        return dateTimeText.toString();
    }

    /**
     * Schedules a wakeup alarm keyed by its own time, so alerts at different times coexist.
     */
    public static void scheduleAlert(Context context, AlarmManager manager, long start) {
        setAlarm(context, manager, start, false);
    }

    /** Sets the one alarm, at the end of the alert window, that each call replaces. */
    public static void scheduleWindowEnd(Context context, AlarmManager manager, long when) {
        setAlarm(context, manager, when, true);
    }

    /**
     * With deleteOld false, the alarm is a wakeup alarm and the time is appended to the data URI.
     * Each distinct time therefore gets its own PendingIntent, and scheduling the same time again
     * replaces the earlier one through FLAG_UPDATE_CURRENT. With deleteOld true, no data is set,
     * so all such alarms share one PendingIntent: the window's end is that one alarm.
     */
    private static void setAlarm(Context context, AlarmManager manager, long when, boolean deleteOld) {
        // A null manager falls back to the system AlarmManager, so callers may pass null.
        if(manager == null) {
            manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        Intent intent = new Intent(BuildConfigReader.actionEventReminder);
        intent.setClass(context, AlertReceiver.class);

        int type;
        if(deleteOld) {
            type = AlarmManager.RTC;
        } else {
            type = AlarmManager.RTC_WAKEUP;
            Uri.Builder builder = QuatefenContract.ALERT_URI.buildUpon();
            ContentUris.appendId(builder, when);
            intent.setData(builder.build());
        }
        intent.putExtra("alarmTime", when);

        // PendingIntent matching ignores extras, so with request code 0 the data URI alone
        // separates alarms. FLAG_UPDATE_CURRENT then refreshes the alarmTime extra on the matched
        // intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // On Android 12 and later, without permission for exact alarms, the code uses the inexact
        // set, and the alarm may fire later than when.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.set(type, when, pendingIntent);
        } else {
            // exact and allow while idle
            manager.setExactAndAllowWhileIdle(type, when, pendingIntent);
        }
    }
}
