/*
 * Converts between the app's event models and calendar-provider rows, and encodes and decodes the
 * icon and mark strings kept in extended properties. buildEventValues builds a ContentValues row
 * using buildTitle (which strips any status suffix such as " [!]" and appends the current one),
 * buildDuration for recurring events and hasIconMarkOrDecoration, which queries extended
 * properties. encodeMark writes the key form "M,kind,code,enabled,r,g,b/name", and parseMark reads
 * it back. parseExtendedIcon and parseExtendedMark read the extended form. The remaining helpers
 * map access-level codes to roles and check write permission.
 */
package calendarsync;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;

import agreement.PresetIconLoader;

import app.dao.TypedCursor;
import app.db.args.SqlUtils;
import app.gcal.ExtendedPropertyQueries;
import app.prefs.GeneralPreferences;

import access.permission.AccessRole;

import calendar.model.MarkerShape;

import app.util.CompareUtils;
import app.util.TzDateTime;

import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.events.ViewReminder;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_ui.model.CustomIcon;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.model.PresetIcon;

import db.CalendarType;

import java.util.regex.Pattern;
import androidx.core.content.ContextCompat;

public class CalendarEventUtils {
    /**
     * Indexed by the numeric icon code of the extended format. parseIconCode maps codes 0 to 7
     * through this table, so codes 0, 6 and 7 all give NONE.
     */
    private static final MarkerShape[] eventIcons = {MarkerShape.NONE, MarkerShape.CIRCLE, MarkerShape.ROUND_BOX, MarkerShape.BOX, MarkerShape.TRIANGLE, MarkerShape.DOWN_TRIANGLE, MarkerShape.NONE, MarkerShape.NONE};

    public static final String[] HOLIDAY_CALENDAR_IDS = new String[]{"%holiday@group.v.calendar.google.com"};

    /**
     * Index 0 is the fallback key. Indices 1 to 10 match the numeric color codes accepted by
     * toTitleColorKey, so "3" becomes "title_color_03".
     */
    private static final String[] titleColorKeys = {
            "title_color",
            "title_color_01", "title_color_02", "title_color_03", "title_color_04", "title_color_05",
            "title_color_06", "title_color_07", "title_color_08", "title_color_09", "title_color_10",
    };


    /**
     * Each pattern needs a leading space and is anchored at the end of the string, so a mark in
     * the middle of a title is ignored. This pattern matches the suffixes that contain "!".
     */
    private static final Pattern flagMarkPattern  = Pattern.compile(" (" + Pattern.quote("[!]") + "|" + Pattern.quote("[!/C]") + "|" + Pattern.quote("[C/!]") + ")$");
    /**
     * Matches the suffixes that contain "C".
     */
    private static final Pattern colorMarkPattern = Pattern.compile(" (" + Pattern.quote("[C]") + "|" + Pattern.quote("[!/C]") + "|" + Pattern.quote("[C/!]") + ")$");
    /**
     * Matches all four suffixes. markSuffix writes only " [!/C]" for both flags, but " [C/!]" is
     * still recognised here.
     */
    private static final Pattern anyMarkPattern   = Pattern.compile(" (" + Pattern.quote("[!]") + "|" + Pattern.quote("[C]") + "|" + Pattern.quote("[!/C]") + "|" + Pattern.quote("[C/!]") + ")$");


    /**
     * True only when the text ends with " [!]", " [!/C]" or " [C/!]". Null or empty text gives
     * false.
     */
    public static boolean hasBracketMark(String text) {
        if(TextUtils.isEmpty(text)) {
            return false;
        }
        return flagMarkPattern.matcher(text).find();
    }


    /**
     * A mark takes precedence over an icon, and for an icon the preset name wins over the custom
     * name. The result is null when both are null or the icon has neither.
     */
    public static String getIconKey(EventIcon icon, EventMark mark) {
        if(mark != null) {
            return encodeMark(mark);
        } else if(icon != null) {
            if(icon.presetIcon != null) {
                return icon.presetIcon.name;
            } else if(icon.customIcon != null) {
                return icon.customIcon.name;
            }
        }
        return null;
    }

    /**
     * Always writes seven comma-separated fields before the slash and leaves absent values empty,
     * which is the layout parseMark requires. For example, a mark with a color code "c1" and no
     * RGB gives "M,<kind>,c1,<enabled>,,,/<name>", and a mark with neither gives
     * "M,<kind>,,,,,/<name>".
     */
    private static String encodeMark(EventMark eventMark) {
        StringBuffer keyBuilder = new StringBuffer();
        if(eventMark != null) {
            keyBuilder.append("M");
            keyBuilder.append(",");
            keyBuilder.append(eventMark.kind.value());
            keyBuilder.append(",");
            if(eventMark.colorCode != null) {
                if(!TextUtils.isEmpty(eventMark.colorCode.code)) {
                    keyBuilder.append(eventMark.colorCode.code);
                }
                keyBuilder.append(",");
                if(eventMark.colorCode.enabled != null) {
                    keyBuilder.append(SqlUtils.booleanToInt(eventMark.colorCode.enabled));
                }
                keyBuilder.append(",");
            } else {
                keyBuilder.append(",");
                keyBuilder.append(",");
            }
            // RGB is written only when there is no color code, so a mark with both keeps just the
            // code.
            if(eventMark.colorCode == null && eventMark.colorArgb != null) {
                if(eventMark.colorArgb.red != null) {
                    keyBuilder.append(eventMark.colorArgb.red);
                }
                keyBuilder.append(",");
                if(eventMark.colorArgb.green != null) {
                    keyBuilder.append(eventMark.colorArgb.green);
                }
                keyBuilder.append(",");
                if(eventMark.colorArgb.blue != null) {
                    keyBuilder.append(eventMark.colorArgb.blue);
                }
            } else {
                keyBuilder.append(",");
                keyBuilder.append(",");
            }
            // parseMark accepts exactly one slash, so the round trip holds only for names without
            // "/".
            keyBuilder.append("/");
            keyBuilder.append(eventMark.name);
        }
        return keyBuilder.toString();
    }

    /**
     * Removes the dirty flag, _sync_id and sync_data1 to sync_data10 in place, and returns the
     * same instance.
     */
    public static ContentValues removeSyncColumns(ContentValues values) {
        values.remove("dirty");
        values.remove("_sync_id");
        values.remove("sync_data1");
        values.remove("sync_data2");
        values.remove("sync_data3");
        values.remove("sync_data4");
        values.remove("sync_data5");
        values.remove("sync_data6");
        values.remove("sync_data7");
        values.remove("sync_data8");
        values.remove("sync_data9");
        values.remove("sync_data10");
        return values;
    }

    /**
     * An event with neither a begin nor an end minute is all-day and is computed in UTC.
     * Non-recurring events get dtend. Recurring events get rrule and duration instead, and the
     * unused columns are written as explicit nulls.
     */
    public static ContentValues buildEventValues(Context context, ViewEvent event) {
        ContentValues values = new ContentValues();
        if(event.eventId != null) {
            values.put("_id", event.eventId);
        }
        values.put("calendar_id", event.calendarId);
        values.put("title", buildTitle(event.title, event.important, event.complete));
        values.put("eventLocation", event.location);
        values.put("description", event.summary);
        values.put("eventTimezone", event.beginTz);
        values.put("eventEndTimezone", event.endTz);

        boolean allDay = (event.beginMin == null && event.endMin == null);
        values.put("allDay", allDay ? 1 : 0);

        // 開始・終了とも同じインスタンスで計算する
        TzDateTime time = new TzDateTime(allDay ? "UTC" : event.beginTz);
        time.setTimeOfDay(event.beginDay);
        if(event.beginMin != null) {
            time.minute = event.beginMin;
        }
        long startMillis = time.getMillis(true);
        values.put("dtstart", startMillis);

        // Switches to the end time zone before the end day is set. For all-day events both ends
        // stay in UTC.
        time.changeZone(allDay ? "UTC" : event.endTz);
        time.setTimeOfDay(event.endDay);
        // Moves to 00:00 of the day after endDay, so the all-day end is exclusive.
        if(allDay) {
            ++time.day;
            time.hour = 0;
            time.minute = 0;
        } else {
            time.minute = event.endMin;
        }
        // All four columns are nulled first, so an update replaces whichever form, dtend or rrule
        // with duration, no longer applies.
        values.putNull("dtend");
        values.putNull("duration");
        values.putNull("rrule");
        values.putNull("rdate");
        if(TextUtils.isEmpty(event.rrule)) {
            values.put("dtend", time.getMillis(true));
        } else {
            long endMillis = time.getMillis(true);
            String rrule = event.rrule;
            // Stored without the prefix, so "RRULE:FREQ=DAILY" becomes "FREQ=DAILY". The duration
            // is the span of the first occurrence.
            if (!TextUtils.isEmpty(rrule) && rrule.startsWith("RRULE:")) {
                rrule = rrule.substring("RRULE:".length());
            }
            values.put("rrule", rrule);
            values.put("duration", buildDuration(startMillis, endMillis, allDay));
        }
        // For an exception to a recurring event, this links to the parent by id and sync id and
        // records the original instance start. rrulePBMin counts minutes since midnight, so 570
        // becomes 09:30. A null value marks the original as all-day at 00:00.
        if(event.rrulePid != null) {
            values.put("original_id", event.rrulePid);
            values.put("original_sync_id", event.rrulePBId);
            values.put("originalAllDay", event.rrulePBMin == null ? 1 : 0);
            TzDateTime instance = new TzDateTime(event.rrulePBTz);
            instance.setTimeOfDay(event.rrulePBDay);
            if(event.rrulePBMin != null) {
                instance.hour = (event.rrulePBMin / 60);
                instance.minute = (event.rrulePBMin % 60);
            } else {
                instance.hour = 0;
                instance.minute = 0;
            }
            values.put("originalInstanceTime", instance.getMillis(true));
        }
        values.put("hasAlarm", SqlUtils.booleanToInt(event.reminders != null && !event.reminders.isEmpty()));
        // Without both calendar permissions hasExtendedProperties is left unset, because computing
        // it needs a provider query.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return values;
        }
        values.put("hasExtendedProperties", SqlUtils.booleanToInt(hasIconMarkOrDecoration(context, event)));
        return values;
    }

    public static ContentValues buildReminderValues(Long eventId, ViewReminder reminder) {
        ContentValues values = new ContentValues();
        values.put("method", CalendarContract.Reminders.METHOD_ALERT);
        values.put("minutes", reminder.minutes);
        values.put("event_id", eventId);
        return values;
    }

    /**
     * All-day durations round up to whole days: a span of exactly 2 days gives "P2D", and 2 days
     * plus 1 ms gives (2D+1+D-1)/D = "P3D". Timed durations are truncated to whole seconds, so
     * 90,500 ms gives "P90S".
     */
    public static String buildDuration(long start, long end, boolean allDay) {
        if(allDay) {
            long days = end - start + DateUtils.DAY_IN_MILLIS - 1;
            return "P" + (days / DateUtils.DAY_IN_MILLIS) + "D";
        } else {
            return "P" + ((end - start) / 1000) + "S";
        }
    }

    private static String markSuffix(boolean important, boolean complete) {
        if(important && complete) {
            return " [!/C]";
        } else if(important && !complete) {
            return " [!]";
        } else if(!important && complete) {
            return " [C]";
        } else {
            return "";
        }
    }

    /**
     * Stripping first stops a second suffix from piling up: "Lunch [!]" with only complete set
     * becomes "Lunch" + " [C]".
     */
    public static String buildTitle(String origTitle, boolean important, boolean complete) {
        return stripMarkSuffix(origTitle) + markSuffix(important, complete);
    }

    /**
     * Names containing "_quatefen_iconmark" use the extended format, and names containing
     * "com.quatefen.open/iconmark" use the key format. An empty name always takes the extended path
     * when the value is non-empty. Returns null when nothing parses.
     */
    public static Pair<EventIcon, EventMark> parseExtendedIconMark(GcalContract.ExtendedProperties extendedProperties) {
        if(extendedProperties == null) {
            return null;
        }
        String iconmark = TextUtils.isEmpty(extendedProperties.propertyName) || extendedProperties.propertyName.contains("_quatefen_iconmark") ? extendedProperties.propertyValue : null;
        if(!TextUtils.isEmpty(iconmark)) {
            // The extended result is returned as is, even when null, so a value read under a
            // matching name never falls through to the key format.
            return parseExtendedPair(iconmark);
        }
        iconmark = TextUtils.isEmpty(extendedProperties.propertyName) || extendedProperties.propertyName.contains("com.quatefen.open/iconmark") ? extendedProperties.propertyValue : null;
        if(!TextUtils.isEmpty(iconmark)) {
            return parseIconAndMark(iconmark);
        }
        return null;
    }

    /**
     * Removes one trailing suffix together with its leading space, so "Meeting [!/C]" becomes
     * "Meeting". Null or empty input comes back unchanged.
     */
    public static String stripMarkSuffix(String title) {
        if(TextUtils.isEmpty(title)) {
            return title;
        }
        return anyMarkPattern.matcher(title).replaceFirst("");
    }

    /**
     * True when the decoration yields a non-empty icon key. For a saved event with both calendar
     * permissions, it is also true when the provider holds any extended property other than the
     * icon and mark ones.
     */
    public static boolean hasIconMarkOrDecoration(Context context, ViewEvent event) {
        // アイコン/マーク以外の拡張プロパティがあるか
        boolean hasOtherProperty = false;
        if(event.eventId != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            TypedCursor<GcalContract.ExtendedProperties> cursor = null;
            try {
                GcalContract.ExtendedProperties entity = new GcalContract.ExtendedProperties();
                cursor = ExtendedPropertyQueries.queryExtendedProperties(context, event.eventId);
                while(cursor != null && cursor.moveToNext()) {
                    cursor.bindEntity(entity);
                    // Properties whose names end with either icon/mark suffix hold the decoration
                    // itself and are skipped. The first other property ends the scan.
                    if(!TextUtils.isEmpty(entity.propertyName) && (entity.propertyName.endsWith("com.quatefen.open/iconmark")
                            || entity.propertyName.endsWith("_quatefen_iconmark"))
                    ) {
                        continue;
                    }
                    hasOtherProperty = true;
                    break;
                }
            } finally {
                // Closing in finally releases the cursor even if the query loop throws.
                if(cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        // By De Morgan's law this is true when the icon key is non-empty or hasOtherProperty is
        // set.
        return !(TextUtils.isEmpty(event.decoration != null ? getIconKey(event.decoration.icon, event.decoration.mark) : null)
                && !hasOtherProperty);
    }

    /**
     * True when the title ends with " [C]", " [!/C]" or " [C/!]".
     */
    public static boolean hasColorMark(String title) {
        if(TextUtils.isEmpty(title)) {
            return false;
        }
        return colorMarkPattern.matcher(title).find();
    }

    /**
     * アイコン/マークのパースを行う
     * @param iconmark アイコン/マーク文字列
     * @return アイコンとマークのPair。
     */
    private static Pair<EventIcon, EventMark> parseIconAndMark(String iconmark) {
        // At most one result is non-null. A URL contains at least two slashes, so parseMark
        // rejects it, and a mark string does not start with http, so parseIcon rejects it.
        EventIcon icon = parseIcon(iconmark);
        EventMark mark = parseMark(iconmark);
        return (icon != null || mark != null) ? new Pair<>(icon, mark) : null;
    }

    /**
     * アイコンのパースを行う
     * @param icon アイコン文字列
     * @return アイコン。取得できなかった場合はnull。
     */
    private static EventIcon parseIcon(String icon) {
        if(TextUtils.isEmpty(icon)) {
            return null;
        }
        // Only http(s) values are icons. A preset is looked up by the full value first; otherwise
        // the value is wrapped as a custom icon.
        if(!icon.startsWith("http://") && !icon.startsWith("https://")) {
            return null;
        }
        EventIcon retval = new EventIcon();
        retval.presetIcon = PresetIconLoader.getInstance().findIconByKey(icon);
        if(retval.presetIcon == null) {
            // カスタムアイコン
            retval.customIcon = new CustomIcon(icon);
        }
        return retval;
    }

    /**
     * マークのパースを行う
     * @param mark マーク文字列
     * @return マーク。取得できなかった場合はnull。
     */
    private static EventMark parseMark(String mark) {
        if(TextUtils.isEmpty(mark)) {
            return null;
        }
        // A limit of -1 keeps trailing empty strings, so "M,K,,,,,/" still yields two parts and
        // seven fields.
        String[] separates = mark.split("/", -1);
        if(separates.length != 2) {
            return null;
        }
        EventMark eventMark = new EventMark();
        eventMark.name = separates[1];
        String[] params = separates[0].split(",", -1);
        // Exactly seven fields are required, matching encodeMark's layout.
        if(params == null || params.length != 7 || !"M".equals(params[0])) {
            // 第1パラメタがMでない場合はパース失敗と見なす
            return null;
        }
        eventMark.kind = MarkerShape.valueOfSelf(params[1]);
        // encodeMark writes RGB fields only when there is no color code.
        boolean hasRgb = !TextUtils.isEmpty(params[4]) || !TextUtils.isEmpty(params[5]) || !TextUtils.isEmpty(params[6]);
        // With no RGB the color code is kept even if it is empty. enabled becomes false when field
        // 3 is not an integer, so "M,K,c1,,,,/n" gives code "c1" with enabled false.
        if(!hasRgb) {
            eventMark.colorCode = new EventMark.ColorCode();
            eventMark.colorCode.code = params[2];
            Integer enabledInt = null;
            try {enabledInt = Integer.parseInt(params[3]);} catch (NumberFormatException e) {}
            eventMark.colorCode.enabled = (enabledInt != null) ? SqlUtils.nullableIntToBoolean(enabledInt) : false;
        } else {
            // eventMark.colorCodeがセットされている場合は、RGBテーブルのデータは設定しないようにする
            eventMark.colorArgb = new EventMark.ColorArgb();
            Integer red = null;
            try {red = Integer.parseInt(params[4]);} catch (NumberFormatException e) {}
            Integer green = null;
            try {green = Integer.parseInt(params[5]);} catch (NumberFormatException e) {}
            Integer blue = null;
            try {blue = Integer.parseInt(params[6]);} catch (NumberFormatException e) {}
            eventMark.colorArgb.red = red;
            eventMark.colorArgb.green = green;
            eventMark.colorArgb.blue = blue;
        }
        return eventMark;
    }

    /**
     * Unlike the key format, one extended string can yield both an icon and a mark.
     */
    private static Pair<EventIcon, EventMark> parseExtendedPair(String iconmark) {
        EventIcon icon = parseExtendedIcon(iconmark);
        EventMark mark = parseExtendedMark(iconmark);
        return (icon != null || mark != null) ? new Pair<>(icon, mark) : null;
    }

    /**
     * In the extended layout the icon id is the first comma field of the first slash part. A
     * non-empty id becomes a custom icon whose URL is a fixed base with the id appended as a path
     * segment.
     */
    private static EventIcon parseExtendedIcon(String extendedMark) {
        if (TextUtils.isEmpty(extendedMark)) {
            return null;
        }
        String[] separates = extendedMark.split("/", -1);

        String icon = null;
        if (separates.length > 0) {
            String[] params = separates[0].split(",", -1);
            String iconId = params.length > 0 ? params[0] : null;
            icon = !TextUtils.isEmpty(iconId) ? buildIconUrl(iconId) : null;
        }

        if (!TextUtils.isEmpty(icon)) {
            EventIcon retval = new EventIcon();
            retval.customIcon = new CustomIcon(icon);
            return retval;
        }
        return null;
    }

    /**
     * The mark is the second slash part, and the name is everything after the second slash,
     * rejoined with "/". So "7,x/M,2,3,y,1/Trip/Day 1" gives kind eventIcons[2] = ROUND_BOX, code
     * "title_color_03", enabled taken from field 4, and name "Trip/Day 1". Field 3 is not read.
     */
    private static EventMark parseExtendedMark(String extendedMark) {
        if (TextUtils.isEmpty(extendedMark)) {
            return null;
        }
        String[] separates = extendedMark.split("/", -1);

        String mark = separates.length > 1 ? separates[1] : null;

        String name = "";
        if (separates.length > 2) {
            name = separates[2];
            for (int i = 3; i < separates.length; i++) {
                name += "/" + separates[i];
            }
        }

        String[] params = !TextUtils.isEmpty(mark) ? mark.split(",", -1) : null;
        // At least five fields are required; any extra fields are ignored.
        if (params == null || params.length < 5 || !"M".equals(params[0])) {
            return null;
        }

        EventMark eventMark = new EventMark();
        eventMark.name = name;
        eventMark.kind = parseIconCode(params[1]);
        eventMark.colorCode = new EventMark.ColorCode();
        eventMark.colorCode.code = toTitleColorKey(params[2]);

        Integer enabledInt = null;
        try {
            enabledInt = Integer.parseInt(params[4]);
        } catch (NumberFormatException e) {
        }
        eventMark.colorCode.enabled = (enabledInt != null) ? SqlUtils.nullableIntToBoolean(enabledInt) : false;

        // eventMark.colorCodeがセットされている場合は、RGBテーブルのデータは設定しないようにする
        eventMark.colorArgb = null;
        return eventMark;
    }

    private static String buildIconUrl(String iconId) {
        return !TextUtils.isEmpty(iconId) ? Uri.parse("https://content.calendar-app.example/api/v1/files/eventicon/legacy").buildUpon().appendPath(iconId).build().toString() : null;
    }

    /**
     * Non-numeric codes, negative codes and codes of 8 or more give NONE.
     */
    private static MarkerShape parseIconCode(String iconCode) {
        Integer icon = null;
        try {
            icon = Integer.parseInt(iconCode);
        } catch (NumberFormatException e) {
        }
        return (icon == null || icon < 0 || icon >= eventIcons.length) ? MarkerShape.NONE : eventIcons[icon];
    }

    /**
     * Codes 1 to 10 pick a numbered key. Anything else, including empty, non-numeric, 0 or 11,
     * falls back to "title_color".
     */
    protected static String toTitleColorKey(String colorCode) {
        Integer color = null;
        try { color = Integer.parseInt(colorCode); } catch (NumberFormatException e) {}
        return (color != null && color >= 1 && color <= 10) ? titleColorKeys[color] : titleColorKeys[0];
    }

    public static boolean isGoogleCalendar(CalendarId calendar) {
        if(calendar == null) {
            return false;
        }
        return CalendarType.GOOGLE_CALENDARS.equals(calendar.type);
    }

    /**
     * Logged in means a Google calendar id is stored in preferences.
     */
    public static boolean isLoggedIn() {
        return GeneralPreferences.getInstance().getGoogleCalendarId() != null;
    }

    /**
     * A null code or one below 200 gives NONE, 200 to 499 gives READER, 500 to 699 gives WRITER,
     * and 700 or more gives OWNER. For example, 600 gives WRITER.
     */
    public static AccessRole accessRoleFromCode(Integer code) {
        if(code == null) {
            return AccessRole.NONE;
        }
        if(code < 200) {
            return AccessRole.NONE;
        } else if(code < 500) {
            return AccessRole.READER;
        } else if(code < 700) {
            return AccessRole.WRITER;
        } else if(code < 800) {
            return AccessRole.OWNER;
        } else {
            return AccessRole.OWNER;
        }
    }

    /**
     * MANAGER counts as writable, but accessRoleFromCode never returns it, so it can only come
     * from canWriteCalendar's valueOfSelf path.
     */
    public static boolean canWriteRole(AccessRole role) {
        return CompareUtils.containsValue(role, new AccessRole[]{
                AccessRole.WRITER, AccessRole.MANAGER, AccessRole.OWNER
        });
    }

    /**
     * Reads the stored permission through AccessRole.valueOfSelf, whereas canWriteGoogleCalendar
     * maps a numeric access level.
     */
    public static boolean canWriteCalendar(ViewCalendar calendar) {
        if(calendar == null) {
            return false;
        }
        AccessRole role = AccessRole.valueOfSelf(calendar.permission);
        return canWriteRole(role);
    }

    public static boolean canWriteGoogleCalendar(GcalContract.Calendar calendar) {
        if(calendar == null) {
            return false;
        }
        AccessRole role = accessRoleFromCode(calendar.accessLevel);
        return canWriteRole(role);
    }
}
