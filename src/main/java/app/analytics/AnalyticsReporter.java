/*
 * Once per day, gathers five groups of settings, device state and data counts and reports each
 * entry of each group as its own labeled event. sendDailyAnalytics builds one label map per group
 * and passes it to sendEventGroup, which calls sendEvent, then sendEventFiltered, then
 * AnalyticsHelper. A stored Julian day gates the whole run. Each group has its own try block, so
 * an exception loses only that group. The stored day is updated once at the end whether or not any
 * group failed.
 */
package app.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.CursorWrapper;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import agenda.refill.BaseTimeviewFragment;
import app.astro.DateTimeUtil;
import app.calendar.query.CalendarQuery;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.prefs.GeneralPreferences;
import app.prefs.ThemePreferences;
import agreement.DefaultCalendarHelper;
import calendarsync.CalendarEventUtils;
import app.util.AppUtils;
import app.util.LocaleUtils;
import app.util.PrefUtils;
import db.ViewType;
import db.WeekDay;
import types2.TargetGender;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.refill.TimeviewRefillSetting;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.google.calendar.dao.GcalEventDao;
import com.quatefen.open.init.ReferrerReceiver;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventDao;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * アナリティクスレポーター
 */
public class AnalyticsReporter {

    /**
     * Sends one event per map entry under the same category. A null map sends nothing. Entries
     * with null values are still sent, because sendEvent allows nulls. HashMap iteration order is
     * not defined, so events within a group arrive in no fixed order.
     */
    public static void sendEventGroup(String category, Map<String, String> labels) {
        if (labels!=null) {
            for (String label : labels.keySet()) {
                sendEvent(category, label, labels.get(label));
            }
        }
    }

    /**
     * Sends nothing until the day after the first call, and after that at most once per Julian
     * day.
     */
    public static void sendDailyAnalytics(final Context context) {
        // 前回送信日
        int sentDate = PrefUtils.getIntPref(context, "com.quatefen.open.sent_day_analytics_date", -1);
        // Julian day is compared with the stored value, so a second call on the same day returns
        // before any query is made.
        int date = DateTimeUtil.getTodayJulianDay();
        // The first call ever only records today, so the first report goes out on a later day.
        if (sentDate < 0) {
            // 一回も送信していない
            PrefUtils.putIntPref(context, "com.quatefen.open.sent_day_analytics_date", date);
            return;
        } else if (sentDate==date) {
            // 送信済み
            return;
        }
        // インストールデータ
        try {
            // Any exception in this block, including a failed package lookup, is absorbed by the
            // catch below, and the whole install group is dropped.
            Map<String, String> labels = new HashMap<>();
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            Calendar c_install = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c_install.setTimeInMillis(packageInfo.firstInstallTime);
            // Changing the zone keeps the instant but makes the calendar fields read as Japan
            // time, which the formatters and week maths below rely on.
            c_install.setTimeZone(TimeZone.getTimeZone("JST"));

            // インストール週の月曜日
            Calendar c_week = Calendar.getInstance(TimeZone.getTimeZone("JST"));
            c_week.setTimeInMillis(c_install.getTimeInMillis());
            // Moves back to the Monday of the install week, with Sunday counted as the end of the
            // preceding week. DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so diff is 2 minus
            // that value. Wednesday (4) gives -2, so it moves back two days. Monday (2) gives 0
            // and stays. Sunday (1) gives 1, which becomes -6, so it lands on the previous Monday.
            int diff = 1 - (c_week.get(Calendar.DAY_OF_WEEK) - 1);
            c_week.add(Calendar.DAY_OF_MONTH, diff <= 0 ? diff : diff - 7);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Both formatters use the same zone as the calendars, so the date strings match the
            // install calendar's fields.
            sdf.setTimeZone(TimeZone.getTimeZone("JST"));
            SimpleDateFormat sdfm = new SimpleDateFormat("yyyyMM");
            sdfm.setTimeZone(TimeZone.getTimeZone("JST"));

            int jd_install = DateTimeUtil.getJulianDayOfCalendar(c_install);
            // Days since install, counted in whole Julian days.
            int useDay = DateTimeUtil.getTodayJulianDay() - jd_install;
            int useWeek = useDay/7;
            // 30.416666 is about 365/12, an average month. For example, useDay 100 gives useWeek
            // 14 and useMonth 3, since 100/30.42 is about 3.29, truncated.
            int useMonth = (int)(useDay/30.416666f);

            String installDate = sdf.format(c_install.getTime());
            String installMonth = sdfm.format(c_install.getTime());
            String installWeek = sdf.format(c_week.getTime());

            labels.put("install_date", installDate);
            labels.put("install_month", installMonth);
            labels.put("install_week", installWeek);
            labels.put("use_day", String.valueOf(useDay));
            labels.put("use_month", String.valueOf(useMonth));
            labels.put("use_week", String.valueOf(useWeek));
            // The stored version string may be absent, and the label is still sent.
            labels.put("install_version", PrefUtils.getStringPref(context, "com.quatefen.open.init_version_name"));

            // Parsed in its own try block, so a bad referrer string drops only the referrer label
            // and not the install group. The source is added only when it is non-empty.
            try {
                ReferrerReceiver.InstallReferrer installReferrer = new ReferrerReceiver.InstallReferrer(PrefUtils.getStringPref(context, "com.quatefen.open.install_referrer"));
                if (!TextUtils.isEmpty(installReferrer.source)) {
                    labels.put("install_referrer_source", installReferrer.source);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            sendEventGroup("install", labels);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // カスタマイズ設定
        try {
            Map<String, String> labels = new HashMap<>();
            String colorSet = ThemePreferences.getInstance().getStringDefault("active_color_set_id", null);
            String textFont = ThemePreferences.getInstance().getStringDefault("active_text_font_id", null);
            String theme = ThemePreferences.getInstance().getStringDefault("active_theme_product_id", null);

            // Empty ids become null. Null values are still sent as events.
            labels.put("color", TextUtils.isEmpty(colorSet) ? null : colorSet);
            labels.put("font", TextUtils.isEmpty(textFont) ? null : textFont);
            labels.put("theme", TextUtils.isEmpty(theme) ? null : theme);

            sendEventGroup("customize", labels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 利用状態データ
        try {
            Map<String, String> labels = new HashMap<>();
            TimeviewRefillSetting setting = new TimeviewRefillSetting();
            // Loads the saved setting into the object, then resolves its show mode. If nothing
            // matches, the first ShowMode constant is used.
            GeneralPreferences.getInstance().loadRefillSetting(setting);
            BaseTimeviewFragment.ShowMode showMode = BaseTimeviewFragment.ShowMode.valueOfSelf(setting.showModeValue, setting.showModeStatus);
            if (showMode==null) {
                showMode = BaseTimeviewFragment.ShowMode.values()[0];
            }
            // Show modes not listed here leave timeviewState null, and the label then falls back
            // to the "timeview" view type.
            StartView timeviewState = null;
            switch (showMode) {
                case TIMELIST:
                    timeviewState = StartView.TIMEVIEW;
                    break;
                case CALENDAR:
                    timeviewState = StartView.CALENDAR;
                    break;
                case BOTH_EQUIVALENT:
                case BOTH_LIST_EMPHASIS:
                    timeviewState =  StartView.BOTH;
                    break;
            }

            // Gender is read only when the preference key exists. A missing key, or a value that
            // valueOfSelf cannot map, leaves genderValue as UNSET.
            TargetGender gender = GeneralPreferences.getInstance().containsDefault(
                    "recommend_gender") ?
                    TargetGender.valueOfSelf(GeneralPreferences.getInstance().getIntDefault(
                                    "recommend_gender", TargetGender.BOTH.value()))
                    : null;
            Gender genderValue = Gender.UNSET;
            if (gender != null) {
                switch (gender) {
                    case MALE:
                        genderValue = Gender.MALE;
                        break;
                    case FEMALE:
                        genderValue = Gender.FEMALE;
                        break;
                    case BOTH:
                        genderValue = Gender.BOTH;
                        break;
                }
            }
            ToggleState hasAccount = QuatefenApplication.getInstance().hasAccount() ? ToggleState.TRUE : ToggleState.FALSE;
            ToggleState hasGoogleAccount = CalendarEventUtils.isLoggedIn() ? ToggleState.TRUE : ToggleState.FALSE;
            WeekdayValue weekdayValue = null;
            // The default comes from the locale's week start. An unmapped stored value falls back
            // to Sunday.
            WeekDay weekDay = WeekDay.valueOfSelf(ThemePreferences.getInstance().getIntDefault("start_day_of_week", LocaleUtils.getWeekStart(context).value()));
            if (weekDay==null) {
                weekDay = WeekDay.SUNDAY;
            }
            switch (weekDay) {
                case SUNDAY:
                    weekdayValue = WeekdayValue.SUNDAY;
                    break;
                case MONDAY:
                    weekdayValue = WeekdayValue.MONDAY;
                    break;
                case TUESDAY:
                    weekdayValue = WeekdayValue.TUESDAY;
                    break;
                case WEDNESDAY:
                    weekdayValue = WeekdayValue.WEDNESDAY;
                    break;
                case THURSDAY:
                    weekdayValue = WeekdayValue.THURSDAY;
                    break;
                case FRIDAY:
                    weekdayValue = WeekdayValue.FRIDAY;
                    break;
                case SATURDAY:
                    weekdayValue = WeekdayValue.SATURDAY;
                    break;
            }

            // A Google calendar is reported as GOOGLE. A local calendar with no calendar type is
            // AGENDA, and one with a type is QUATEFEN. A missing or other id stays OTHER.
            CalendarSource primaryCalendar = CalendarSource.OTHER;
            CalendarId primaryCalendarId = GeneralPreferences.getInstance().getPrimaryCalendarId();
            if (primaryCalendarId!=null && primaryCalendarId.isGoogleCalendar()) {
                primaryCalendar = CalendarSource.GOOGLE;
            } else if (primaryCalendarId!=null && primaryCalendarId.isLocalCalendar()) {
                if (DefaultCalendarHelper.getCalendarType(CalendarQuery.getCalendarById(context, primaryCalendarId.number))==null) {
                    primaryCalendar = CalendarSource.AGENDA;
                } else {
                    primaryCalendar = CalendarSource.QUATEFEN;
                }
            }

            // The stored refill kind may not map to a ViewType. In that case the refill label is
            // sent as null.
            ViewType refillKind = ViewType.valueOfSelf(GeneralPreferences.getInstance().getLegacyString("last_used_refill_kind_without_seltato"));
            ViewType defaultViewState = ViewType.valueOfSelf("timeview");

            // This has its own try block so that a lookup failure only drops install_quatefen and not
            // the whole use_state group.
            try {
                labels.put("install_quatefen", context.getPackageManager().getLaunchIntentForPackage("jp.co.johospace.quatefen")!=null ? "true" : "false");
            } catch (Exception e) {
                e.printStackTrace();
            }
            labels.put("refill", refillKind==null?null:refillKind.value());
            // Used when the show mode produced no state.
            labels.put("timeview_viewstate", timeviewState==null?defaultViewState.value():timeviewState.value());
            labels.put("gender", genderValue==null?null:genderValue.value());
            labels.put("use_jortecloud", hasAccount==null?null:hasAccount.value());
            labels.put("use_googlecalendar", hasGoogleAccount==null?null:hasGoogleAccount.value());
            labels.put("weekday_start", weekdayValue==null?null:weekdayValue.value());
            labels.put("primary_calendar", primaryCalendar==null?null:primaryCalendar.value());

            sendEventGroup("use_state", labels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 環境設定
        try {
            Map<String, String> labels = new HashMap<>();
            // Either fine or coarse location permission counts as on.
            boolean hasPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean isNetworkConnected = AppUtils.isNetworkConnected(context);
            // Reports only whether the GPS provider is enabled, not the network provider.
            boolean isGpsEnabled = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);

            labels.put("location_permission", hasPermission?"on":"off");
            labels.put("network_state", isNetworkConnected?"on":"off");
            labels.put("gps_state", isGpsEnabled?"on":"off");

            sendEventGroup("device_state", labels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // データ数
        try {
            Map<String, String> labels = new HashMap<>();
            // Slot 0 holds untyped main calendars (pf_*), slot 1 holds typed ones (quatefen_*),
            // and slot 2 holds Google events. A null Integer means nothing was counted, and it
            // falls into the lowest bucket.
            String[] count = new String[3];
            String[] countRange = new String[3];
            Integer[] countInt = new Integer[3];
            Integer[] countRangeWm = new Integer[3];

            // Builds a window that starts at midnight one month ago plus one day and ends one
            // millisecond before the next midnight. For example, on March 15 it runs from Feb 16
            // 00:00:00.000 to Mar 15 23:59:59.999 in the default zone.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -1);
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long from = c.getTimeInMillis();
            c.add(Calendar.MONTH, 1);
            long to = c.getTimeInMillis() - 1;

            boolean isLoggedIn = CalendarEventUtils.isLoggedIn();
            // Google counts need both calendar permissions granted, as well as a signed-in
            // account.
            boolean hasPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
            context.getContentResolver();
            EventDao eventDao = DaoManager.getDao(QuatefenContract.Event.class);
            // One entity object is reused and rebound for each calendar row.
            QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
            TypedCursor calc = null;
            CursorWrapper cursor = null;
            GcalEventDao gcalEventDao = null;
            CursorWrapper gcalCursor = null;

            try {
                // Only calendars flagged main=1 are counted.
                calc = DaoManager.getDao(QuatefenContract.Calendar.class).queryTypedDefault(context,
                        "main=?", SqlUtils.toStringArgs(SqlUtils.booleanToInt(true)), null);
                while (calc!=null && calc.moveToNext()) {
                    calc.bindEntity(calendar);
                    try {
                        // Counts every event in this calendar and adds it to the slot chosen by
                        // calendar type. The same cursor variable is reused for the ranged query,
                        // so each query closes its own cursor in finally.
                        cursor = eventDao.queryTypedDefault(context,
                                "calendar_id=?",
                                SqlUtils.toStringArgs(calendar.rowId),
                                null
                        );
                        if (cursor!=null) {
                            // A calendar with no type fills slot 0, which is sent as pf_*. Any
                            // typed calendar fills slot 1, which is sent as quatefen_*.
                            if (DefaultCalendarHelper.getCalendarType(calendar) == null) {    // Agenda
                                countInt[0] = (countInt[0] == null ? 0 : countInt[0]) + cursor.getCount();
                            } else {                                                            // Quatefen
                                countInt[1] = (countInt[1] == null ? 0 : countInt[1]) + cursor.getCount();
                            }
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    try {
                        // Same split as above, but only events whose begin falls within the
                        // one-month window.
                        cursor = eventDao.queryTypedDefault(context,
                                "calendar_id=? AND begin>=? AND begin<=?",
                                SqlUtils.toStringArgs(calendar.rowId, from, to),
                                null
                        );
                        if (cursor!=null) {
                            if (DefaultCalendarHelper.getCalendarType(calendar) == null) {    // Agenda
                                countRangeWm[0] = (countRangeWm[0] == null ? 0 : countRangeWm[0]) + cursor.getCount();
                            } else {                                                            // Quatefen
                                countRangeWm[1] = (countRangeWm[1] == null ? 0 : countRangeWm[1]) + cursor.getCount();
                            }
                        }
                    } finally {
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
            } finally {
                if (calc != null && !calc.isClosed()) {
                    calc.close();
                }
            }

            // Without sign-in and both permissions, slot 2 stays null and the google_* labels are
            // not added.
            if (isLoggedIn && hasPermission) { // Google
                gcalEventDao = DaoManager.getDao(GcalContract.Event.class);
                try {
                    // No selection, so every Google event row is counted.
                    gcalCursor = gcalEventDao.queryTypedDefault(context, null, null, null);
                    if (gcalCursor != null) {
                        countInt[2] = gcalCursor.getCount();
                    }
                } finally {
                    if (gcalCursor != null && !gcalCursor.isClosed()) {
                        gcalCursor.close();
                    }
                }

                try {
                    // The window is applied to dtstart here, not begin.
                    gcalCursor = gcalEventDao.queryTypedDefault(context,
                            "dtstart>=? AND dtstart<=?",
                            SqlUtils.toStringArgs(from, to),
                            null
                    );
                    if (gcalCursor != null) {
                        countRangeWm[2] = gcalCursor.getCount();
                    }
                } finally {
                    if (gcalCursor != null && !gcalCursor.isClosed()) {
                        gcalCursor.close();
                    }
                }
            }

            // すべて
            for (int i=0; i<3; i++) {
                // Buckets the totals. 37 gives "-49", 75 gives "50-99", 456 gives "400-499"
                // (integer division by 100 gives 4), 2345 gives "2000-2999", and 12000 gives
                // "10000-". Because the division is integer division, Math.floor changes nothing.
                if (countInt[i]==null || countInt[i]<50) {
                    count[i] = "-49";
                } else {
                    if (countInt[i]<100) {
                        count[i] = "50-99";
                    } else if (countInt[i] < 1000) {
                        count[i] = String.format(Locale.US, "%1$d00-%1$d99", (int) Math.floor(countInt[i] / 100));
                    } else if (countInt[i] < 10000) {
                        count[i] = String.format(Locale.US, "%1$d000-%1$d999", (int) Math.floor(countInt[i] / 1000));
                    } else {
                        count[i] = "10000-";
                    }

                }
            }

            // 直近1ヶ月
            for (int i=0; i<3; i++) {
                // Buckets the one-month counts. 2 gives "0-3", 7 gives "4-9", 42 gives "40-49",
                // and 150 gives "100-".
                if (countRangeWm[i]==null || countRangeWm[i]<4) {
                    countRange[i] = "0-3";
                } else {
                    if (countRangeWm[i]<10) {
                        countRange[i] = "4-9";
                    } else if (countRangeWm[i] < 100) {
                        countRange[i] = String.format(Locale.US, "%1$d0-%1$d9", (int) Math.floor(countRangeWm[i] / 10));
                    } else {
                        countRange[i] = "100-";
                    }
                }
            }

            // Slots 0 and 1 are always sent, even when no main calendar exists, as "-49" and
            // "0-3".
            labels.put("pf_total", count[0]);
            labels.put("pf_lastmonth", countRange[0]);
            labels.put("quatefen_total", count[1]);
            labels.put("quatefen_lastmonth", countRange[1]);

            if (isLoggedIn && hasPermission) { // Google
                labels.put("google_total", count[2]);
                labels.put("google_lastmonth", countRange[2]);
            }

            sendEventGroup("data_count", labels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Written even if some groups failed, so a failed group is not retried until the next day.
        PrefUtils.putIntPref(context, "com.quatefen.open.sent_day_analytics_date", date);
    }

    /**
     * Always sends, even when the value is null.
     */
    public static void sendEvent(String category, String label, String value) {
        sendEventFiltered(category, label, value, true);
    }

    /**
     * With nullable false, a null value is dropped. Otherwise the event is passed to
     * AnalyticsHelper as is.
     */
    public static void sendEventFiltered(String category, String label, String value, boolean nullable) {
        if (!nullable && value==null) return;
        AnalyticsHelper.getInstance().sendLabeledEvent(category, label, value);
    }
}
