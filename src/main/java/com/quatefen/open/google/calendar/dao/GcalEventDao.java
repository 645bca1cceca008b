/*
 * Maps rows of the Android calendar Events provider to GcalContract.Event objects and back, on top
 * of AccountUriProvider. Reads go through EventRowHandler, which pulls each of the 42 columns in
 * eventProjection by position into nullable fields. Writes go the other way: fillValues or
 * fillValuesFiltered build ContentValues keyed by the same CalendarContract column names, and
 * mergeValues folds a ContentValues back into an entity. The update and replace overrides set the
 * DIRTY flag on the values or entity before handing off to the base class, so writes through those
 * paths carry the flag. The projection, row handler and content URI are static and shared by every
 * instance.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import com.quatefen.open.google.calendar.GcalContract;

import java.util.Set;

import app.sync.account.AccountUriProvider;
import app.dao.RowMapper;
import app.db.args.SqlUtils;
import app.dao.provider.ContentExecutor;

/**
 * EventsDao using Android `events` Provider.<br/>
 */
public class GcalEventDao extends AccountUriProvider<GcalContract.Event> {

    /** イベントの列定義. */
    public static final String[] eventProjection = new String[] {
            CalendarContract.Events._ID, // 0
            CalendarContract.Events.CALENDAR_ID, // 1
            CalendarContract.Events.ORGANIZER,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION, // 5
            CalendarContract.Events.EVENT_COLOR, // 6
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.EVENT_END_TIMEZONE, // 10
            CalendarContract.Events.DURATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.RDATE,
            CalendarContract.Events.EXRULE, // 15
            CalendarContract.Events.EXDATE,
            CalendarContract.Events.ORIGINAL_ID,
            CalendarContract.Events.STATUS, // 18
            CalendarContract.Events.ORIGINAL_SYNC_ID,
            CalendarContract.Events.ORIGINAL_INSTANCE_TIME, // 20
            CalendarContract.Events.ORIGINAL_ALL_DAY, // 21
            CalendarContract.Events.ACCESS_LEVEL,
            CalendarContract.Events.AVAILABILITY,
            CalendarContract.Events.GUESTS_CAN_MODIFY,
            CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS,
            CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, // 26
            CalendarContract.Events.DIRTY,
            CalendarContract.Events._SYNC_ID,
            CalendarContract.Events.SYNC_DATA1, // 29
            CalendarContract.Events.SYNC_DATA2,
            CalendarContract.Events.SYNC_DATA3,
            CalendarContract.Events.SYNC_DATA4, // 32
            CalendarContract.Events.SYNC_DATA5, // 33
            CalendarContract.Events.SYNC_DATA6,
            CalendarContract.Events.SYNC_DATA7,
            CalendarContract.Events.SYNC_DATA8,
            CalendarContract.Events.SYNC_DATA9,
            CalendarContract.Events.SYNC_DATA10, // 38
            CalendarContract.Events.HAS_ALARM,  // 39
            CalendarContract.Events.HAS_ATTENDEE_DATA,
            CalendarContract.Events.HAS_EXTENDED_PROPERTIES
    };

    /** イベントのLoaderハンドラ. */
    public static final EventRowHandler eventRowHandler;

    /** イベントのContentUri. */
    public static final Uri eventsContentUri;

    /**
     * イベントのRowHandler.
     */
    public static class EventRowHandler implements RowMapper<GcalContract.Event> {

        /**
         * Fills one Event from the cursor's current row, reading by column position, not by name,
         * so it depends on the cursor having been queried with eventProjection in exactly that
         * order. Inserting a column in the middle of eventProjection shifts every later index and
         * silently puts values into the wrong fields. A new column should be appended to the array
         * and read here at its new index.
         */
        @Override
        public void readRow(Cursor cursor, GcalContract.Event out) {
            // Each column is checked with isNull first so that an SQL NULL becomes a Java null in
            // the entity instead of whatever getLong or getString returns for NULL; the pattern
            // repeats for every field below.
            out.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            out.calendarId = cursor.isNull(1) ? null : cursor.getLong(1);
            out.organizer = cursor.isNull(2) ? null : cursor.getString(2);
            out.title = cursor.isNull(3) ? null : cursor.getString(3);
            out.eventLocation = cursor.isNull(4) ? null : cursor.getString(4);
            out.description = cursor.isNull(5) ? null : cursor.getString(5);
            // EVENT_COLOR is read as an int, matching the Integer that fillValues and mergeValues
            // use for this column.
            out.eventColor = cursor.isNull(6) ? null : cursor.getInt(6);
            out.dtStart = cursor.isNull(7) ? null : cursor.getLong(7);
            out.dtEnd = cursor.isNull(8) ? null : cursor.getLong(8);
            out.eventTimezone = cursor.isNull(9) ? null : cursor.getString(9);
            out.endTimezone = cursor.isNull(10) ? null : cursor.getString(10);
            out.duration = cursor.isNull(11) ? null : cursor.getString(11);
            out.allDay = cursor.isNull(12) ? null : cursor.getInt(12);
            out.rrule = cursor.isNull(13) ? null : cursor.getString(13);
            out.rdate = cursor.isNull(14) ? null : cursor.getString(14);
            out.exrule = cursor.isNull(15) ? null : cursor.getString(15);
            out.exdate = cursor.isNull(16) ? null : cursor.getString(16);
            // Index 18 (STATUS) is read before 17 (ORIGINAL_ID). Each line reads only its own
            // index, so the order of these statements has no effect on the result.
            out.eventStatus = cursor.isNull(18) ? null : cursor.getInt(18);
            // ORIGINAL_ID is read as text here, and mergeValues reads it back with getAsString, so
            // originalId stays a String on both paths.
            out.originalId = cursor.isNull(17) ? null : cursor.getString(17);
            out.originalSyncId = cursor.isNull(19) ? null : cursor.getString(19);
            out.originalInstanceTime = cursor.isNull(20) ? null : cursor.getLong(20);
            out.originalAllDay = cursor.isNull(21) ? null : cursor.getInt(21);
            out.accessLevel = cursor.isNull(22) ? null : cursor.getInt(22);
            out.availability = cursor.isNull(23) ? null : cursor.getInt(23);
            out.guestsCanModify = cursor.isNull(24) ? null : cursor.getInt(24);
            out.guestsCanInviteOthers = cursor.isNull(25) ? null : cursor.getInt(25);
            out.guestsCanSeeGuests = cursor.isNull(26) ? null : cursor.getInt(26);
            out.dirty = cursor.isNull(27) ? null : cursor.getInt(27);
            // Index 28 is _SYNC_ID, which lands in syncId.
            out.syncId = cursor.isNull(28) ? null : cursor.getString(28);
            // SYNC_DATA1 to SYNC_DATA10 occupy indices 29 to 38 and map one-to-one onto
            // customData1 to customData10. For example, SYNC_DATA4 at index 32 becomes
            // customData4.
            out.customData1 = cursor.isNull(29) ? null : cursor.getString(29);
            out.customData2 = cursor.isNull(30) ? null : cursor.getString(30);
            out.customData3 = cursor.isNull(31) ? null : cursor.getString(31);
            out.customData4 = cursor.isNull(32) ? null : cursor.getString(32);
            out.customData5 = cursor.isNull(33) ? null : cursor.getString(33);
            out.customData6 = cursor.isNull(34) ? null : cursor.getString(34);
            out.customData7 = cursor.isNull(35) ? null : cursor.getString(35);
            out.customData8 = cursor.isNull(36) ? null : cursor.getString(36);
            out.customData9 = cursor.isNull(37) ? null : cursor.getString(37);
            out.customData10 = cursor.isNull(38) ? null : cursor.getString(38);
            // Indices 39 to 41 are the last three columns of eventProjection, so a new column
            // appended to the array would start at index 42.
            out.hasAlarm = cursor.isNull(39) ? null : cursor.getInt(39);
            out.hasAttendeeData = cursor.isNull(40) ? null : cursor.getInt(40);
            out.hasExtendedProperties = cursor.isNull(41) ? null : cursor.getInt(41);
        }

        /**
         * Hands back a new, empty Event on every call; readRow then writes every field of it from
         * the cursor.
         */
        @Override
        public GcalContract.Event newEntity() {
            return new GcalContract.Event();
        }

        /**
         * Returns the same static array as buildProjection, so the columns a loader asks for line
         * up with the indices readRow expects. The array itself is returned, not a copy, so a
         * caller that writes into it changes the projection for every query.
         */
        @Override
        public String[] getColumns() {
            return eventProjection;
        }
    }

    static {
        // Static finals are assigned here once, when the class loads, before any instance exists.
        // The URI is the platform Events table.
        eventsContentUri = CalendarContract.Events.CONTENT_URI;
        // EventRowHandler has no fields, so one instance is shared by every DAO through
        // createMapper.
        eventRowHandler = new EventRowHandler();
    }

    /**
     * コンストラクタ.
     */
    public GcalEventDao() {
        // No setup of its own; all state lives in the static fields or in the base class.
        super();
    }


    /**
     * Puts DIRTY into the caller's ContentValues before updating through a Context, overwriting
     * any DIRTY value the caller set. The caller's map is changed in place, so if the same object
     * is reused afterwards, it still carries the flag.
     */
    @Override
    public int updateValues(Context context, ContentValues values, String selection, String[] selectionArgs) {
        // 更新時は同期対象としてdirtyを立てる
        values.put(CalendarContract.Events.DIRTY, SqlUtils.booleanToInt(true));
        // Delegates with the now-flagged values; the returned count is whatever the base update
        // reports.
        return super.updateValues(context, values, selection, selectionArgs);
    }

    /**
     * The same dirty marking as updateValues, for updates that go straight to an SQLiteDatabase.
     */
    @Override
    public int updateDb(SQLiteDatabase db, ContentValues values, String selection, String[] selectionArgs) {
        values.put(CalendarContract.Events.DIRTY, SqlUtils.booleanToInt(true));
        return super.updateDb(db, values, selection, selectionArgs);
    }

    /**
     * The same dirty marking again, for updates run through a ContentExecutor.
     */
    @Override
    public int updateProvider(ContentExecutor ce, ContentValues values, String selection, String[] selectionArgs) {
        values.put(CalendarContract.Events.DIRTY, SqlUtils.booleanToInt(true));
        return super.updateProvider(ce, values, selection, selectionArgs);
    }


    /**
     * Copies an Event into values for an insert or update and returns the same values object. When
     * ignoreNullField is false, every column is written, and null fields become explicit null
     * entries that clear the column. When it is true, null fields are left out, so the stored
     * value survives. For example, with title null and dtStart 1000, ignoreNullField=true yields
     * only DTSTART (plus any other non-null fields), while false yields TITLE=null and
     * DTSTART=1000.
     */
    @Override
    public ContentValues fillValues(GcalContract.Event event, ContentValues values, boolean ignoreNullField) {
        // The row id is written only when it is non-null, whatever ignoreNullField says, so a null
        // _ID never reaches the values even in a full write.
        if (event.rowId != null) {
            values.put(CalendarContract.Events._ID, event.rowId);
        }
        if (!ignoreNullField || event.calendarId != null) {
            values.put(CalendarContract.Events.CALENDAR_ID, event.calendarId);
        }
        if (!ignoreNullField || event.organizer != null) {
            values.put(CalendarContract.Events.ORGANIZER, event.organizer);
        }
        if (!ignoreNullField || event.title != null) {
            values.put(CalendarContract.Events.TITLE, event.title);
        }
        if (!ignoreNullField || event.eventLocation != null) {
            values.put(CalendarContract.Events.EVENT_LOCATION, event.eventLocation);
        }
        if (!ignoreNullField || event.description != null) {
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
        }
        if (!ignoreNullField || event.eventColor != null) {
            values.put(CalendarContract.Events.EVENT_COLOR, event.eventColor);
        }
        if (!ignoreNullField || event.dtStart != null) {
            values.put(CalendarContract.Events.DTSTART, event.dtStart);
        }
        if (!ignoreNullField || event.dtEnd != null) {
            values.put(CalendarContract.Events.DTEND, event.dtEnd);
        }
        if (!ignoreNullField || event.eventTimezone != null) {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, event.eventTimezone);
        }
        if (!ignoreNullField || event.endTimezone != null) {
            values.put(CalendarContract.Events.EVENT_END_TIMEZONE, event.endTimezone);
        }
        if (!ignoreNullField || event.duration != null) {
            values.put(CalendarContract.Events.DURATION, event.duration);
        }
        if (!ignoreNullField || event.allDay != null) {
            values.put(CalendarContract.Events.ALL_DAY, event.allDay);
        }
        if (!ignoreNullField || event.rrule != null) {
            values.put(CalendarContract.Events.RRULE, event.rrule);
        }
        if (!ignoreNullField || event.rdate != null) {
            values.put(CalendarContract.Events.RDATE, event.rdate);
        }
        if (!ignoreNullField || event.exrule != null) {
            values.put(CalendarContract.Events.EXRULE, event.exrule);
        }
        if (!ignoreNullField || event.exdate != null) {
            values.put(CalendarContract.Events.EXDATE, event.exdate);
        }
        // The STATUS column is fed from the field named eventStatus.
        if (!ignoreNullField || event.eventStatus != null) {
            values.put(CalendarContract.Events.STATUS, event.eventStatus);
        }
        if (!ignoreNullField || event.originalId != null) {
            values.put(CalendarContract.Events.ORIGINAL_ID, event.originalId);
        }
        if (!ignoreNullField || event.originalSyncId != null) {
            values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, event.originalSyncId);
        }
        if (!ignoreNullField || event.originalInstanceTime != null) {
            values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, event.originalInstanceTime);
        }
        if (!ignoreNullField || event.originalAllDay != null) {
            values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, event.originalAllDay);
        }
        if (!ignoreNullField || event.accessLevel != null) {
            values.put(CalendarContract.Events.ACCESS_LEVEL, event.accessLevel);
        }
        if (!ignoreNullField || event.availability != null) {
            values.put(CalendarContract.Events.AVAILABILITY, event.availability);
        }
        if (!ignoreNullField || event.guestsCanModify != null) {
            values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, event.guestsCanModify);
        }
        if (!ignoreNullField || event.guestsCanInviteOthers != null) {
            values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, event.guestsCanInviteOthers);
        }
        if (!ignoreNullField || event.guestsCanSeeGuests != null) {
            values.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, event.guestsCanSeeGuests);
        }
        // The keys are put in a different order from eventProjection. ContentValues is keyed by
        // column name, so the order of these blocks does not affect the result.
        if (!ignoreNullField || event.hasAlarm != null) {
            values.put(CalendarContract.Events.HAS_ALARM, event.hasAlarm);
        }
        if (!ignoreNullField || event.hasAttendeeData != null) {
            values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, event.hasAttendeeData);
        }
        if (!ignoreNullField || event.hasExtendedProperties != null) {
            values.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, event.hasExtendedProperties);
        }
        // DIRTY comes from entity.dirty. replaceEntity, updateEntityFiltered and updateEntityDb
        // set that field just before calling their base method.
        if (!ignoreNullField || event.dirty != null) {
            values.put(CalendarContract.Events.DIRTY, event.dirty);
        }
        if (!ignoreNullField || event.syncId != null) {
            values.put(CalendarContract.Events._SYNC_ID, event.syncId);
        }
        // customData1 to customData10 are written back to SYNC_DATA1 to SYNC_DATA10, mirroring
        // readRow.
        if (!ignoreNullField || event.customData1 != null) {
            values.put(CalendarContract.Events.SYNC_DATA1, event.customData1);
        }
        if (!ignoreNullField || event.customData2 != null) {
            values.put(CalendarContract.Events.SYNC_DATA2, event.customData2);
        }
        if (!ignoreNullField || event.customData3 != null) {
            values.put(CalendarContract.Events.SYNC_DATA3, event.customData3);
        }
        if (!ignoreNullField || event.customData4 != null) {
            values.put(CalendarContract.Events.SYNC_DATA4, event.customData4);
        }
        if (!ignoreNullField || event.customData5 != null) {
            values.put(CalendarContract.Events.SYNC_DATA5, event.customData5);
        }
        if (!ignoreNullField || event.customData6 != null) {
            values.put(CalendarContract.Events.SYNC_DATA6, event.customData6);
        }
        if (!ignoreNullField || event.customData7 != null) {
            values.put(CalendarContract.Events.SYNC_DATA7, event.customData7);
        }
        if (!ignoreNullField || event.customData8 != null) {
            values.put(CalendarContract.Events.SYNC_DATA8, event.customData8);
        }
        if (!ignoreNullField || event.customData9 != null) {
            values.put(CalendarContract.Events.SYNC_DATA9, event.customData9);
        }
        if (!ignoreNullField || event.customData10 != null) {
            values.put(CalendarContract.Events.SYNC_DATA10, event.customData10);
        }
        // Returns the values that were passed in, now filled, so the result can be used in the
        // same expression.
        return values;
    }

    /**
     * Works like fillValues, but also lets a column through only if filterColumns is null or
     * contains that column's name. A null set means no filtering, while an empty set blocks every
     * column. For example, with filterColumns={TITLE, DTEND}, ignoreNullField=true, title "a",
     * dtEnd null and dtStart 5, only TITLE="a" is written.
     */
    @Override
    public ContentValues fillValuesFiltered(
            GcalContract.Event event,
            ContentValues values,
            boolean ignoreNullField,
            Set<String> filterColumns) {

        // As in fillValues, _ID needs a non-null rowId; here it is also subject to the column
        // filter.
        if (event.rowId != null && (filterColumns == null || filterColumns.contains(CalendarContract.Events._ID))) {
            values.put(CalendarContract.Events._ID, event.rowId);
        }
        if ((!ignoreNullField || event.calendarId != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.CALENDAR_ID))) {
            values.put(CalendarContract.Events.CALENDAR_ID, event.calendarId);
        }
        if ((!ignoreNullField || event.organizer != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.ORGANIZER))) {
            values.put(CalendarContract.Events.ORGANIZER, event.organizer);
        }
        if ((!ignoreNullField || event.title != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.TITLE))) {
            values.put(CalendarContract.Events.TITLE, event.title);
        }
        if ((!ignoreNullField || event.eventLocation != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.EVENT_LOCATION))) {
            values.put(CalendarContract.Events.EVENT_LOCATION, event.eventLocation);
        }
        if ((!ignoreNullField || event.description != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.DESCRIPTION))) {
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
        }
        if ((!ignoreNullField || event.eventColor != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.EVENT_COLOR))) {
            values.put(CalendarContract.Events.EVENT_COLOR, event.eventColor);
        }
        if ((!ignoreNullField || event.dtStart != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.DTSTART))) {
            values.put(CalendarContract.Events.DTSTART, event.dtStart);
        }
        if ((!ignoreNullField || event.dtEnd != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.DTEND))) {
            values.put(CalendarContract.Events.DTEND, event.dtEnd);
        }
        if ((!ignoreNullField || event.eventTimezone != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.EVENT_TIMEZONE))) {
            values.put(CalendarContract.Events.EVENT_TIMEZONE, event.eventTimezone);
        }
        if ((!ignoreNullField || event.endTimezone != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.EVENT_END_TIMEZONE))) {
            values.put(CalendarContract.Events.EVENT_END_TIMEZONE, event.endTimezone);
        }
        if ((!ignoreNullField || event.duration != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.DURATION))) {
            values.put(CalendarContract.Events.DURATION, event.duration);
        }
        if ((!ignoreNullField || event.allDay != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.ALL_DAY))) {
            values.put(CalendarContract.Events.ALL_DAY, event.allDay);
        }
        if ((!ignoreNullField || event.rrule != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.RRULE))) {
            values.put(CalendarContract.Events.RRULE, event.rrule);
        }
        if ((!ignoreNullField || event.rdate != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.RDATE))) {
            values.put(CalendarContract.Events.RDATE, event.rdate);
        }
        if ((!ignoreNullField || event.exrule != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.EXRULE))) {
            values.put(CalendarContract.Events.EXRULE, event.exrule);
        }
        if ((!ignoreNullField || event.exdate != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.EXDATE))) {
            values.put(CalendarContract.Events.EXDATE, event.exdate);
        }
        if ((!ignoreNullField || event.eventStatus != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.STATUS))) {
            values.put(CalendarContract.Events.STATUS, event.eventStatus);
        }
        if ((!ignoreNullField || event.originalId != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.ORIGINAL_ID))) {
            values.put(CalendarContract.Events.ORIGINAL_ID, event.originalId);
        }
        if ((!ignoreNullField || event.originalSyncId != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.ORIGINAL_SYNC_ID))) {
            values.put(CalendarContract.Events.ORIGINAL_SYNC_ID, event.originalSyncId);
        }
        if ((!ignoreNullField || event.originalInstanceTime != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.ORIGINAL_INSTANCE_TIME))) {
            values.put(CalendarContract.Events.ORIGINAL_INSTANCE_TIME, event.originalInstanceTime);
        }
        if ((!ignoreNullField || event.originalAllDay != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.ORIGINAL_ALL_DAY))) {
            values.put(CalendarContract.Events.ORIGINAL_ALL_DAY, event.originalAllDay);
        }
        if ((!ignoreNullField || event.accessLevel != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.ACCESS_LEVEL))) {
            values.put(CalendarContract.Events.ACCESS_LEVEL, event.accessLevel);
        }
        if ((!ignoreNullField || event.availability != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.AVAILABILITY))) {
            values.put(CalendarContract.Events.AVAILABILITY, event.availability);
        }
        if ((!ignoreNullField || event.guestsCanModify != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.GUESTS_CAN_MODIFY))) {
            values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, event.guestsCanModify);
        }
        if ((!ignoreNullField || event.guestsCanInviteOthers != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS))) {
            values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, event.guestsCanInviteOthers);
        }
        if ((!ignoreNullField || event.guestsCanSeeGuests != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS))) {
            values.put(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS, event.guestsCanSeeGuests);
        }
        if ((!ignoreNullField || event.hasAlarm != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.HAS_ALARM))) {
            values.put(CalendarContract.Events.HAS_ALARM, event.hasAlarm);
        }
        if ((!ignoreNullField || event.hasAttendeeData != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.HAS_ATTENDEE_DATA))) {
            values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, event.hasAttendeeData);
        }
        if ((!ignoreNullField || event.hasExtendedProperties != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.HAS_EXTENDED_PROPERTIES))) {
            values.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, event.hasExtendedProperties);
        }
        // DIRTY is subject to the filter like any other column, so a non-null filterColumns
        // without DIRTY leaves it out of the values, even when entity.dirty was set.
        if ((!ignoreNullField || event.dirty != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.DIRTY))) {
            values.put(CalendarContract.Events.DIRTY, event.dirty);
        }
        if ((!ignoreNullField || event.syncId != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events._SYNC_ID))) {
            values.put(CalendarContract.Events._SYNC_ID, event.syncId);
        }
        if ((!ignoreNullField || event.customData1 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA1))) {
            values.put(CalendarContract.Events.SYNC_DATA1, event.customData1);
        }
        if ((!ignoreNullField || event.customData2 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA2))) {
            values.put(CalendarContract.Events.SYNC_DATA2, event.customData2);
        }
        if ((!ignoreNullField || event.customData3 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA3))) {
            values.put(CalendarContract.Events.SYNC_DATA3, event.customData3);
        }
        if ((!ignoreNullField || event.customData4 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA4))) {
            values.put(CalendarContract.Events.SYNC_DATA4, event.customData4);
        }
        if ((!ignoreNullField || event.customData5 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA5))) {
            values.put(CalendarContract.Events.SYNC_DATA5, event.customData5);
        }
        if ((!ignoreNullField || event.customData6 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA6))) {
            values.put(CalendarContract.Events.SYNC_DATA6, event.customData6);
        }
        if ((!ignoreNullField || event.customData7 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA7))) {
            values.put(CalendarContract.Events.SYNC_DATA7, event.customData7);
        }
        if ((!ignoreNullField || event.customData8 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA8))) {
            values.put(CalendarContract.Events.SYNC_DATA8, event.customData8);
        }
        if ((!ignoreNullField || event.customData9 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA9))) {
            values.put(CalendarContract.Events.SYNC_DATA9, event.customData9);
        }
        if ((!ignoreNullField || event.customData10 != null) && (filterColumns == null || filterColumns.contains(CalendarContract.Events.SYNC_DATA10))) {
            values.put(CalendarContract.Events.SYNC_DATA10, event.customData10);
        }
        // Returns the caller's values object, filled with only the admitted columns.
        return values;
    }

    /**
     * Copies into the given event only those columns that values contains and leaves every other
     * field as it was, then returns the same event. containsKey is also true for a key mapped to
     * null, so a present-but-null entry clears the matching field. Each getter converts the stored
     * value to the field's type (Long, Integer or String).
     */
    @Override
    public GcalContract.Event mergeValues(GcalContract.Event event, ContentValues values) {
        // _ID goes into rowId as a Long.
        if (values.containsKey(CalendarContract.Events._ID)) {
            event.rowId = values.getAsLong(CalendarContract.Events._ID);
        }
        if (values.containsKey(CalendarContract.Events.CALENDAR_ID)) {
            event.calendarId = values.getAsLong(CalendarContract.Events.CALENDAR_ID);
        }
        if (values.containsKey(CalendarContract.Events.ORGANIZER)) {
            event.organizer = values.getAsString(CalendarContract.Events.ORGANIZER);
        }
        if (values.containsKey(CalendarContract.Events.TITLE)) {
            event.title = values.getAsString(CalendarContract.Events.TITLE);
        }
        if (values.containsKey(CalendarContract.Events.EVENT_LOCATION)) {
            event.eventLocation = values.getAsString(CalendarContract.Events.EVENT_LOCATION);
        }
        if (values.containsKey(CalendarContract.Events.DESCRIPTION)) {
            event.description = values.getAsString(CalendarContract.Events.DESCRIPTION);
        }
        if (values.containsKey(CalendarContract.Events.EVENT_COLOR)) {
            event.eventColor = values.getAsInteger(CalendarContract.Events.EVENT_COLOR);
        }
        if (values.containsKey(CalendarContract.Events.DTSTART)) {
            event.dtStart = values.getAsLong(CalendarContract.Events.DTSTART);
        }
        if (values.containsKey(CalendarContract.Events.DTEND)) {
            event.dtEnd = values.getAsLong(CalendarContract.Events.DTEND);
        }
        if (values.containsKey(CalendarContract.Events.EVENT_TIMEZONE)) {
            event.eventTimezone = values.getAsString(CalendarContract.Events.EVENT_TIMEZONE);
        }
        if (values.containsKey(CalendarContract.Events.EVENT_END_TIMEZONE)) {
            event.endTimezone = values.getAsString(CalendarContract.Events.EVENT_END_TIMEZONE);
        }
        if (values.containsKey(CalendarContract.Events.DURATION)) {
            event.duration = values.getAsString(CalendarContract.Events.DURATION);
        }
        if (values.containsKey(CalendarContract.Events.ALL_DAY)) {
            event.allDay = values.getAsInteger(CalendarContract.Events.ALL_DAY);
        }
        if (values.containsKey(CalendarContract.Events.RRULE)) {
            event.rrule = values.getAsString(CalendarContract.Events.RRULE);
        }
        if (values.containsKey(CalendarContract.Events.RDATE)) {
            event.rdate = values.getAsString(CalendarContract.Events.RDATE);
        }
        if (values.containsKey(CalendarContract.Events.EXRULE)) {
            event.exrule = values.getAsString(CalendarContract.Events.EXRULE);
        }
        if (values.containsKey(CalendarContract.Events.EXDATE)) {
            event.exdate = values.getAsString(CalendarContract.Events.EXDATE);
        }
        // STATUS is read back into eventStatus, mirroring fillValues.
        if (values.containsKey(CalendarContract.Events.STATUS)) {
            event.eventStatus = values.getAsInteger(CalendarContract.Events.STATUS);
        }
        if (values.containsKey(CalendarContract.Events.ORIGINAL_ID)) {
            event.originalId = values.getAsString(CalendarContract.Events.ORIGINAL_ID);
        }
        if (values.containsKey(CalendarContract.Events.ORIGINAL_SYNC_ID)) {
            event.originalSyncId = values.getAsString(CalendarContract.Events.ORIGINAL_SYNC_ID);
        }
        if (values.containsKey(CalendarContract.Events.ORIGINAL_INSTANCE_TIME)) {
            event.originalInstanceTime = values.getAsLong(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
        }
        if (values.containsKey(CalendarContract.Events.ORIGINAL_ALL_DAY)) {
            event.originalAllDay = values.getAsInteger(CalendarContract.Events.ORIGINAL_ALL_DAY);
        }
        if (values.containsKey(CalendarContract.Events.ACCESS_LEVEL)) {
            event.accessLevel = values.getAsInteger(CalendarContract.Events.ACCESS_LEVEL);
        }
        if (values.containsKey(CalendarContract.Events.AVAILABILITY)) {
            event.availability = values.getAsInteger(CalendarContract.Events.AVAILABILITY);
        }
        if (values.containsKey(CalendarContract.Events.GUESTS_CAN_MODIFY)) {
            event.guestsCanModify = values.getAsInteger(CalendarContract.Events.GUESTS_CAN_MODIFY);
        }
        if (values.containsKey(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS)) {
            event.guestsCanInviteOthers = values.getAsInteger(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS);
        }
        if (values.containsKey(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS)) {
            event.guestsCanSeeGuests = values.getAsInteger(CalendarContract.Events.GUESTS_CAN_SEE_GUESTS);
        }
        if (values.containsKey(CalendarContract.Events.HAS_ALARM)) {
            event.hasAlarm = values.getAsInteger(CalendarContract.Events.HAS_ALARM);
        }
        if (values.containsKey(CalendarContract.Events.HAS_ATTENDEE_DATA)) {
            event.hasAttendeeData = values.getAsInteger(CalendarContract.Events.HAS_ATTENDEE_DATA);
        }
        if (values.containsKey(CalendarContract.Events.HAS_EXTENDED_PROPERTIES)) {
            event.hasExtendedProperties = values.getAsInteger(CalendarContract.Events.HAS_EXTENDED_PROPERTIES);
        }
        // DIRTY is merged like any other column, so a merge from values written by the update
        // overrides brings the flag into the entity.
        if (values.containsKey(CalendarContract.Events.DIRTY)) {
            event.dirty = values.getAsInteger(CalendarContract.Events.DIRTY);
        }
        if (values.containsKey(CalendarContract.Events._SYNC_ID)) {
            event.syncId = values.getAsString(CalendarContract.Events._SYNC_ID);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA1)) {
            event.customData1 = values.getAsString(CalendarContract.Events.SYNC_DATA1);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA2)) {
            event.customData2 = values.getAsString(CalendarContract.Events.SYNC_DATA2);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA3)) {
            event.customData3 = values.getAsString(CalendarContract.Events.SYNC_DATA3);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA4)) {
            event.customData4 = values.getAsString(CalendarContract.Events.SYNC_DATA4);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA5)) {
            event.customData5 = values.getAsString(CalendarContract.Events.SYNC_DATA5);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA6)) {
            event.customData6 = values.getAsString(CalendarContract.Events.SYNC_DATA6);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA7)) {
            event.customData7 = values.getAsString(CalendarContract.Events.SYNC_DATA7);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA8)) {
            event.customData8 = values.getAsString(CalendarContract.Events.SYNC_DATA8);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA9)) {
            event.customData9 = values.getAsString(CalendarContract.Events.SYNC_DATA9);
        }
        if (values.containsKey(CalendarContract.Events.SYNC_DATA10)) {
            event.customData10 = values.getAsString(CalendarContract.Events.SYNC_DATA10);
        }
        // Returns the event that was passed in, now updated, not a copy.
        return event;
    }

    /**
     * Sets the flag on the caller's entity itself before replacing, so the entity keeps dirty set
     * after the call and fillValues will emit DIRTY with it.
     */
    @Override
    public long replaceEntity(SQLiteDatabase db, GcalContract.Event entity) {
        // 書き込み時は同期対象としてdirtyを立てる
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.replaceEntity(db, entity);
    }

    /**
     * Marks the entity dirty before the filtered update. Through fillValuesFiltered, that flag is
     * written only if filterColumns is null or contains DIRTY.
     */
    @Override
    public int updateEntityFiltered(Context context, GcalContract.Event entity, Set<String> filterColumns, String where, String[] params) {
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.updateEntityFiltered(context, entity, filterColumns, where, params);
    }

    /**
     * The same in-place dirty marking as replaceEntity, for updates made directly against an
     * SQLiteDatabase.
     */
    @Override
    public int updateEntityDb(SQLiteDatabase db, GcalContract.Event entity, String where, String[] params) {
        entity.dirty = SqlUtils.booleanToInt(true);
        return super.updateEntityDb(db, entity, where, params);
    }

    /**
     * Every provider URI this DAO builds starts from the Events content URI.
     */
    @Override
    protected Uri getBaseUri() {
        return eventsContentUri;
    }

    /**
     * Returns the shared static array, the same one EventRowHandler.getColumns returns, so queries
     * and readRow indices stay aligned.
     */
    @Override
    public String[] buildProjection() {
        return eventProjection;
    }

    /**
     * Returns the single static handler rather than building one per call.
     */
    @Override
    public RowMapper<GcalContract.Event> createMapper() {
        return eventRowHandler;
    }

    /**
     * Returns null: this DAO names no table of its own and addresses its rows through getBaseUri
     * and uriForId.
     */
    @Override
    public String getTableName() {
        return null;
    }

    /**
     * Appends the id as the last path segment of the Events URI. For id 42, the result is the
     * Events content URI followed by "/42".
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(eventsContentUri, id);
    }

}
