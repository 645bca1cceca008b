/*
 * Reads Google calendar event instances from the Android CalendarContract Instances provider for a
 * Julian-day range and turns each row into EventData. getEventsInRange gets a query builder from
 * getTask, and createTask supplies a GoogleWhereBuilder that restricts rows to Google calendars
 * and title keywords. It queries CONTENT_BY_DAY_URI, maps every row through the shared converter
 * and passes the result to notifyListeners. While reading a row, the converter adds marks parsed
 * from the title, an optional calendar color, a setting color and, with calendar permissions, an
 * icon and mark from EventManager. The since, tag and all-events lookups return empty sets.
 */
package com.quatefen.open;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.ContextCompat;

import calendarfilter.CalendarFilter;
import calendarfilter.CalendarInfo;
import calendarfilter.CalendarKeys;
import calendarsync.CalendarEventUtils;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import app.dao.RowMapper;
import app.dao.TypedCursor;
import db.CalendarType;
import app.event.recur.EventData;
import app.prefs.GeneralPreferences;
import query.EventQuery;
import app.db.args.SqlUtils;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.TzDateTime;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Google予定読み込み
 */
public class GoogleEventLoader extends AbstractTaskSource {
    /** 読込カラム */
    public static final String[] PROJECTION = {
        Instances._ID,
        Instances.EVENT_ID,
        Instances.CALENDAR_ID,
        Instances.TITLE,
        Instances.EVENT_LOCATION,
        Instances.DESCRIPTION,
        Instances.EVENT_COLOR,
        Instances.EVENT_TIMEZONE,
        Instances.EVENT_END_TIMEZONE,
        Instances.ALL_DAY,
        Instances.DTSTART,
        Instances.DTEND,

        Instances.BEGIN,
        Instances.END,
        Instances.START_DAY,
        Instances.END_DAY,
        Instances.START_MINUTE,
        Instances.END_MINUTE,
    };

    /** ROW-ENTITY変換クラス */
    private final RowMapper<EventData> converter = new RowMapper<EventData>() {
        // Turns on the per-row verbose log below only when BuildConfigReader.DEBUG is true.
        private final boolean logEnabled = BuildConfigReader.DEBUG;

        @Override
        public String[] getColumns() {
            // readRow reads columns by position in exactly this order, so adding or reordering
            // PROJECTION entries must be mirrored there.
            return PROJECTION;
        }

        @Override
        public EventData newEntity() {
            // Placeholder values only; readRow then overwrites the fields it fills.
            return new EventData(0, 0, 0L);
        }

        // Checked once, on the first row, and then kept for as long as this converter lives, which
        // is as long as the loader.
        private Boolean calendarPermissionGranted = null;

        @Override
        public void readRow(Cursor cursor, EventData d) {
            // Both read and write calendar permission must be granted before the icon lookup below
            // runs.
            if(calendarPermissionGranted==null) {
                // カレンダー権限の状態を取得
                int read = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR);
                int write = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR);
                calendarPermissionGranted = (read ==  PackageManager.PERMISSION_GRANTED
                        && write ==  PackageManager.PERMISSION_GRANTED);
            }

            // i walks the PROJECTION columns in order; each read advances it by one.
            int i=0;
            d.rowId = cursor.isNull(i) ? null : Long.valueOf(cursor.getLong(i)); i++;
            // The event (the series) also orders the instance (sortKey), as stored events do.
            d.sortKey = d.id = cursor.isNull(i) ? null : Long.valueOf(cursor.getLong(i)); i++;
            d.calendarId = cursor.isNull(i) ? null : Long.valueOf(cursor.getLong(i)); i++;

            // The title column can carry marks: the marks are stripped for display, a bracket mark
            // sets important and a color mark sets complete.
            String note = cursor.isNull(i) ? null : cursor.getString(i); i++;
            d.title = CalendarEventUtils.stripMarkSuffix(note);
            d.important = CalendarEventUtils.hasBracketMark(note);
            d.complete = CalendarEventUtils.hasColorMark(note);

            d.location = cursor.isNull(i) ? null : cursor.getString(i); i++;
            d.summary = cursor.isNull(i) ? null : cursor.getString(i); i++;

            // EVENT_COLOR is stored in priority. The calendar color can replace it further down.
            d.priority = cursor.isNull(i) ? null : Integer.valueOf(cursor.getInt(i)); i++;
            d.startTimeZone = cursor.isNull(i) ? null : cursor.getString(i); i++;
            d.endTimeZone = cursor.isNull(i) ? null : cursor.getString(i); i++;
            d.allDay = cursor.isNull(i) ? false : cursor.getInt(i)!=0; i++;
            d.repeatStart = cursor.isNull(i) ? null : Long.valueOf(cursor.getLong(i)); i++;
            d.repeatUntil = cursor.isNull(i) ? null : Long.valueOf(cursor.getLong(i)); i++;

            d.beginMillis = cursor.isNull(i) ? null : Long.valueOf(cursor.getLong(i)); i++;
            d.endMillis = cursor.isNull(i) ? null : Long.valueOf(cursor.getLong(i)); i++;
            d.beginDay = cursor.isNull(i) ? null : Integer.valueOf(cursor.getInt(i)); i++;
            d.endDay = cursor.isNull(i) ? null : Integer.valueOf(cursor.getInt(i)); i++;
            d.beginMinute = cursor.isNull(i) ? null : Integer.valueOf(cursor.getInt(i)); i++;
            d.endMinute = cursor.isNull(i) ? null : Integer.valueOf(cursor.getInt(i)); i++;
            // repeatUntil ends up as the instance END, replacing the DTEND value read two lines
            // above.
            d.repeatUntil = d.endMillis;

            // START_MINUTE and END_MINUTE are minutes from local midnight, and they become the
            // start and end offsets.
            d.startOffset = d.beginMinute;
            d.endOffset = d.endMinute;

            d.source = "google";
            // An event with no end time zone uses its start time zone for both.
            if(TextUtils.isEmpty(d.endTimeZone)) {
                d.endTimeZone = d.startTimeZone;
            }
            // For all-day instances the minute fields are cleared and the end moves back 86400000
            // ms (24 hours); a one-day instance whose END is the next midnight ends up with
            // endMillis equal to its BEGIN.
            if(d.allDay) {
                d.startOffset = null;
                d.beginMinute = null;
                d.endOffset = null;
                d.endMinute = null;
                d.repeatUntil = d.repeatUntil - 86400000L;
                d.endMillis = d.endMillis - 86400000L;
            }

            // GoogleカレンダーのcolorKeyを使う
            boolean googleColorKey = GeneralPreferences.getInstance().getBooleanDefault("display_setting_google_calendar_color", false);
            // With the display setting on, the calendar's own color replaces the event color, but
            // only if the calendar resolves and has a color.
            if(googleColorKey) {
                ViewCalendar calendar = ViewCalendar.fromIdParts(getContext(), CalendarType.GOOGLE_CALENDARS.value(), d.calendarId);
                if(calendar!=null) {
                    if(calendar.calendarColor!=null) {
                        d.priority = calendar.calendarColor;
                    }
                }
            }

            // シーケンス番号を取得
            Set<?> cis = (Set<?>) EventManager.getInstance(settings).getEvents(getContext()).get(CalendarKeys.makeKey(CalendarType.GOOGLE_CALENDARS.value(), d.calendarId));
            // settingColor comes from the element the set's iterator returns first. A missing or
            // empty set leaves settingColor as it was.
            if(cis!=null && cis.size()>0) {
                d.settingColor = ((CalendarInfo) cis.iterator().next()).second;
            }

            // 拡張アイコン情報を取得する
            Pair<EventIcon, EventMark> iconAndMark = null;
            // Without both calendar permissions, iconAndMark stays null and no icon or mark is
            // applied.
            if(calendarPermissionGranted) {
                iconAndMark = EventManager.getInstance(settings).getEventIcon(getContext(), d.id);
            }
            if(iconAndMark!=null) {
                applyIconAndMark(d, iconAndMark.first, iconAndMark.second);
            }

            // ログ出力
            if(logEnabled) {
                // The begin and end Julian days go into TzDateTime values only so the log line can
                // format them.
                TzDateTime start = new TzDateTime();
                TzDateTime end = new TzDateTime();
                start.setTimeOfDay(d.beginDay);
                end.setTimeOfDay(d.endDay);
                Log.v("GCal", String.format("%d[%d] %s (%s ~ %s)", d.rowId, d.id, d.title, start.formatWithPattern("%Y-%m-%dT%H:%M:%S"), end.formatWithPattern("%Y-%m-%dT%H:%M:%S")));
            }
        }

        // A preset icon's name wins over a custom icon's. Each ARGB component is stored as an
        // eight-digit hex string, or null when that component is null.
        private void applyIconAndMark(EventData d, EventIcon eventIcon, EventMark eventMark) {
            if(eventIcon!=null) {
                if(eventIcon.presetIcon!=null) {
                    d.iconId = eventIcon.presetIcon.name;
                } else if(eventIcon.customIcon!=null) {
                    d.iconId = eventIcon.customIcon.name;
                }
            }
            if(eventMark!=null) {
                d.markName = eventMark.name;
                d.markKind = eventMark.kind.value();
                if(eventMark.colorCode!=null) {
                    // When colorCode or colorArgb is null, the matching fields of d keep their
                    // previous values.
                    d.markColorCode = eventMark.colorCode.code;
                    d.markColorEnabled = eventMark.colorCode.enabled;
                }
                if(eventMark.colorArgb!=null) {
                    // For example, red 255 becomes "000000ff".
                    d.markColorRed = eventMark.colorArgb.red==null ? null : String.format("%08x", eventMark.colorArgb.red);
                    d.markColorGreen = eventMark.colorArgb.green==null ? null : String.format("%08x", eventMark.colorArgb.green);
                    d.markColorBlue = eventMark.colorArgb.blue==null ? null : String.format("%08x", eventMark.colorArgb.blue);
                }
            }
        }

    };


    public GoogleEventLoader(Context context) {
        // Uses EventManager.ManagerType.DEFAULT as the manager type.
        this(context, EventManager.ManagerType.DEFAULT);
    }

    public GoogleEventLoader(Context context, EventManager.ManagerType managerType) {
        super(context, managerType);
    }

    /**
     * パーミッションが有効かを取得する
     * @param context コンテキスト
     * @return パーミッションが有効ならtrue
     */
    @Override
    public boolean isAvailable(Context context) {
        // Only read permission is needed to load events; the icon lookup in readRow also requires
        // write permission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==  PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public synchronized Collection<EventData> getEventsInRange(int start, int end) {
        Context context = getContext();
        EventQuery.QueryBuilder task = getTask();
        // The builder yields the selection and its bind arguments, built by the GoogleWhereBuilder
        // hooks below.
        EventQuery.QueryResult result = task.build(context);

        Cursor cursor = null;
        List<EventData> events = null;
        try {
            // start and end are appended as path segments of the by-day URI; rows are sorted by
            // BEGIN, then END, then TITLE.
            cursor = context.getContentResolver().query(CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon().appendPath(String.valueOf(start)).appendPath(String.valueOf(end)).build(),
                    PROJECTION, result.selection, result.selectionArgs, Instances.BEGIN + ", " + Instances.END + ", " + Instances.TITLE);
            events = TypedCursor.wrap(cursor, converter).readAll(true);
            // Listeners receive the same list that is returned, before the cursor is closed.
            notifyListeners(start, end, true, events);

            return events;
        } finally {
            // cursor is null if the query throws or the provider returns no cursor, hence the
            // check before closing.
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    @Override
    public synchronized Collection<EventData> getEventsSince(long id) {
        // Only getEventsInRange loads events in this class; the other lookups return an empty set.
        return Collections.emptySet();
    }

    @Override
    public synchronized Collection<EventData> getTagEvents(int from, int to) {
        return Collections.emptySet();
    }

    @Override
    public synchronized Collection<EventData> getAllEvents() {
        return Collections.emptySet();
    }

    /**
     * Kind, tag, completed and task hooks add nothing. Only the calendar filters
     * and the title search add conditions.
     */
    private class GoogleWhereBuilder extends AbstractTaskSource.AbstractQueryBuilder<GoogleWhereBuilder> {
        @Override
        public void appendKindFilter(Context context, StringBuilder sb, List<Object> args, String columns[]) {
            // ignored
        }
        @Override
        public void appendTagFilter(Context context, StringBuilder sb, List<Object> args, String columns[]) {
        }
        @Override
        public void appendCalendarFilter(Context context, StringBuilder sb, List<Object> args) {
            StringBuilder calendarWhere = new StringBuilder();
            if(calendarWhere.length()>0) calendarWhere.append(" AND ");
            // When not logged in, "1=0" matches no row, so no Google events load.
            if(!CalendarEventUtils.isLoggedIn()) {
                calendarWhere.append("1=0");
            } else {
                String calendarFilter = "";
                // Each key from EventManager's event map that is a displayable type and the Google
                // calendar type adds one CALENDAR_ID=? term, with its second as the argument. For
                // example, Google calendars 3 and 7 give "(calendar_id=? OR calendar_id=?)" with
                // args [3, 7].
                Set<CalendarFilter> googleCalendars = EventManager.getInstance(settings).getEvents(context).keySet();
                for(CalendarFilter googleCalendar : googleCalendars) {
                    if(!CompareUtils.containsValue(googleCalendar.first, CalendarType.DISPLAYABLE_TYPE_STR)) {
                        continue;
                    }
                    if(!CalendarType.GOOGLE_CALENDARS.value().equals(googleCalendar.first)) {
                        continue;
                    }
                    if(calendarFilter.length()>0) calendarFilter += " OR ";
                    calendarFilter += Instances.CALENDAR_ID + "=?";
                    args.add(googleCalendar.second);
                }
                if(calendarFilter.length()>0) {
                    calendarWhere.append("(");
                    calendarWhere.append(calendarFilter);
                    calendarWhere.append(')');
                } else {
                    // 対象カレンダーが無い場合は何も読み込まない
                    calendarWhere.append("1=0");
                }
            }
            // The calendar clause is wrapped in its own parentheses and joined to earlier
            // conditions with AND, so its ORs cannot merge with them.
            if(calendarWhere.length()>0) {
                if(sb.length()>0) sb.append(" AND ");
                sb.append("(");
                sb.append(calendarWhere.toString());
                sb.append(")");
            }
        }
        @Override
        public void appendCompleteFilter(Context context, StringBuilder sb, List<Object> args, boolean displayDisabled) {
        }
        @Override
        public void appendTaskFilter(Context context, StringBuilder sb, List<Object> args, boolean displayCompleted) {
        }
        @Override
        public void appendCalendarIdFilter(Context context, StringBuilder sb, List<Object> args, CalendarFilter[] calendarFilters) {
            // Filters the given array by the same type rules as appendCalendarFilter; if none
            // qualify, "1=0" makes the query match nothing.
            if(sb.length()>0) sb.append(" AND ");
            sb.append('(');

            try {
                int count = 0;
                for(CalendarFilter calendarFilter : calendarFilters) {
                    if(!CompareUtils.containsValue(calendarFilter.first, CalendarType.DISPLAYABLE_TYPE_STR)) {
                        continue;
                    }
                    if(!CalendarType.GOOGLE_CALENDARS.value().equals(calendarFilter.first)) {
                        continue;
                    }
                    if(count>0) sb.append(" OR ");
                    sb.append(Instances.CALENDAR_ID); sb.append("=?");
                    args.add(calendarFilter.second);
                    count++;
                }
                if(count==0) {
                    sb.append("1=0");
                }
            } finally {
                // In finally, so the opening parenthesis is closed even if the loop throws.
                sb.append(')');
            }
        }
        @Override
        public void appendKeywordFilter(Context context, StringBuilder sb, List<Object> args, String[] keywords) {
            if(sb.length()>0) sb.append(" AND ");
            sb.append('(');

            try {
                int count = 0;
                for(String word : keywords) {
                    if(count>0) sb.append(" OR ");
                    // Each word goes through escapeWildcard with '$' as the escape character, the
                    // same character passed to likeClause, and is wrapped in % so it matches
                    // anywhere in the title. Words are joined with OR.
                    sb.append(SqlUtils.likeClause(Instances.TITLE, "%"+SqlUtils.escapeWildcard(word, '$')+"%", '$', args));
                    count++;
                }
            } finally {
                sb.append(')');
            }
        }
    }

    @Override
    protected EventQuery.QueryBuilder createTask() {
        // Supplies the Google-specific hooks used when the selection is built.
        return new GoogleWhereBuilder();
    }

    /**
     * ユーティリティ。カーソルから予定リストを生成して返却する
     */
    public Collection<EventData> parseEvents(Cursor cursor) {
        // Uses the same converter as getEventsInRange, so the cursor must have the PROJECTION
        // columns in order. This does not close the cursor and does not notify listeners.
        return TypedCursor.wrap(cursor, converter).readAll(true);
    }

}
