/*
 * Converts calendar records of the platform calendars provider between three forms: rows read
 * through a Cursor, ContentValues used for writes, and GcalContract.Calendar entities. Reads go
 * through the shared static rowHandler, whose readRow takes each column by its index in
 * calendarProjection, the array that getColumns and buildProjection both return. Writes go the
 * other way through fillValues or fillValuesFiltered, keyed by provider column name, while
 * mergeValues copies a partial ContentValues back onto an entity. The update and replace overrides
 * set the DIRTY flag, either in the ContentValues or on the entity, before they hand off to the
 * AccountUriProvider superclass, so the flag is always in place before the super call runs.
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

import app.sync.account.AccountUriProvider;
import app.db.args.SqlUtils;
import app.dao.RowMapper;
import app.dao.provider.ContentExecutor;

import java.util.Set;

/**
 * DAO over the platform calendars provider. Each entity field is paired with one provider column.
 * The pairing is fixed by position in calendarProjection and repeated in readRow, mergeValues, fillValues
 * and fillValuesFiltered, so changing a pair means changing all four. Every write path below marks
 * the written rows as dirty.
 */
public class GcalCalendarDao extends AccountUriProvider<GcalContract.Calendar> {

    /** URI for all contents */
    public static final Uri contentUri = CalendarContract.Calendars.CONTENT_URI;

    /** Projection */
    public static final String[] calendarProjection = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars._SYNC_ID,
            CalendarContract.Calendars.DIRTY,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.MAX_REMINDERS,
            CalendarContract.Calendars.ALLOWED_REMINDERS,
            CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE,
            CalendarContract.Calendars.CAN_ORGANIZER_RESPOND,
            CalendarContract.Calendars.CAN_PARTIALLY_UPDATE,
            CalendarContract.Calendars.CALENDAR_LOCATION,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.DELETED,
            CalendarContract.Calendars.CAL_SYNC1,
            CalendarContract.Calendars.CAL_SYNC2,
            CalendarContract.Calendars.CAL_SYNC3,
            CalendarContract.Calendars.CAL_SYNC4,
            CalendarContract.Calendars.CAL_SYNC5,
            CalendarContract.Calendars.CAL_SYNC6,
            CalendarContract.Calendars.CAL_SYNC7,
            CalendarContract.Calendars.CAL_SYNC8,
            CalendarContract.Calendars.CAL_SYNC9,
            CalendarContract.Calendars.CAL_SYNC10,
    };

    /** Row Handler */
    public static final GcalCalendarDao.CalendarRowHandler rowHandler = new GcalCalendarDao.CalendarRowHandler();

    /**
     * Holds no state, so the single static rowHandler instance can serve every row and is the
     * object that createMapper returns each time.
     */
    public static class CalendarRowHandler implements RowMapper<GcalContract.Calendar> {
        @Override
        public String[] getColumns() {
            // Returns the shared static array itself, not a copy; a caller that writes into it
            // changes the projection and the column indexes that readRow relies on.
            return calendarProjection;
        }

        @Override
        public GcalContract.Calendar newEntity() {
            // Gives a fresh entity; readRow then assigns each of the 30 mapped fields, including
            // nulls, so a reused entity keeps no mapped value from an earlier row.
            return new GcalContract.Calendar();
        }

        /**
         * Column i of calendarProjection lands in the field read at index i. For example, index 0 (_ID)
         * goes to rowId and index 29 (CAL_SYNC10) goes to extra6. Inserting a column in
         * calendarProjection shifts every later index here.
         */
        @Override
        public void readRow(Cursor cursor, GcalContract.Calendar v) {
            // The isNull test keeps an SQL NULL as a null field; getLong and getInt report no null
            // themselves, so without the test a missing value would come back as a number.
            v.rowId = cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
            v.name = cursor.isNull(1) ? null : cursor.getString(1);
            v.displayName = cursor.isNull(2) ? null : cursor.getString(2);
            v.visible = cursor.isNull(3) ? null : Integer.valueOf(cursor.getInt(3));
            v.syncEvents = cursor.isNull(4) ? null : Integer.valueOf(cursor.getInt(4));
            v.accountName = cursor.isNull(5) ? null : cursor.getString(5);
            v.accountType = cursor.isNull(6) ? null : cursor.getString(6);
            v.calendarColor = cursor.isNull(7) ? null : Integer.valueOf(cursor.getInt(7));
            v.syncId = cursor.isNull(8) ? null : cursor.getString(8);
            v.dirty = cursor.isNull(9) ? null : Integer.valueOf(cursor.getInt(9));
            v.ownerAccount = cursor.isNull(10) ? null : cursor.getString(10);
            v.maxReminders = cursor.isNull(11) ? null : Integer.valueOf(cursor.getInt(11));
            // ALLOWED_REMINDERS is read as text, unlike MAX_REMINDERS just above, so the entity
            // holds it unparsed.
            v.allowedReminders = cursor.isNull(12) ? null : cursor.getString(12);
            v.canModifyTimeZone = cursor.isNull(13) ? null : Integer.valueOf(cursor.getInt(13));
            v.canOrganizerRespond = cursor.isNull(14) ? null : Integer.valueOf(cursor.getInt(14));
            v.canPartiallyUpdate = cursor.isNull(15) ? null : Integer.valueOf(cursor.getInt(15));
            v.calendarLocation = cursor.isNull(16) ? null : cursor.getString(16);
            v.calendarTimeZone = cursor.isNull(17) ? null: cursor.getString(17);
            v.accessLevel = cursor.isNull(18) ? null : Integer.valueOf(cursor.getInt(18));
            v.deletedFlag = cursor.isNull(19) ? null : Integer.valueOf(cursor.getInt(19));
            // Indexes 20 to 29 are CAL_SYNC1 to CAL_SYNC10 and are all read as strings into etag,
            // url, idString, rawHref and extra1 to extra6; mergeValues and both fill methods use
            // the same column-to-field pairs.
            v.etag = cursor.isNull(20) ? null : cursor.getString(20);
            v.url = cursor.isNull(21) ? null : cursor.getString(21);
            v.idString = cursor.isNull(22) ? null : cursor.getString(22);
            v.rawHref = cursor.isNull(23) ? null : cursor.getString(23);
            v.extra1 = cursor.isNull(24) ? null : cursor.getString(24);
            v.extra2 = cursor.isNull(25) ? null : cursor.getString(25);
            v.extra3 = cursor.isNull(26) ? null : cursor.getString(26);
            v.extra4 = cursor.isNull(27) ? null : cursor.getString(27);
            v.extra5 = cursor.isNull(28) ? null : cursor.getString(28);
            // Index 29 is the last entry of the 30-column projection; readRow assumes the cursor
            // has every column in exactly that order.
            v.extra6 = cursor.isNull(29) ? null : cursor.getString(29);
        }
    }

    @Override
    public RowMapper<GcalContract.Calendar> createMapper() {
        // Hands back the one shared static mapper rather than a new one per call.
        return rowHandler;
    }

    @Override
    protected Uri getBaseUri() {
        // The base URI addresses every calendar row; uriForId narrows it to a single row.
        return contentUri;
    }

    @Override
    public String getTableName() {
        // Returns null in place of a table name; rows here are named by contentUri, which
        // getBaseUri and uriForId build on.
        return null;
    }

    @Override
    public String[] buildProjection() {
        // Same array as getColumns, so a query built from it returns its columns in the order that
        // readRow reads them.
        return calendarProjection;
    }

    @Override
    public Uri uriForId(long id) {
        // Appends the id as a last path segment, for example id 7 gives contentUri followed by /7;
        // nothing checks that such a row exists.
        return ContentUris.withAppendedId(contentUri, id);
    }

    /**
     * Copies only the keys present in values, so absent keys leave their fields as they were,
     * while a key present with a null value clears its field. For example, values holding only
     * CALENDAR_COLOR changes calendarColor and nothing else. The entity passed in is modified and
     * returned, not copied.
     */
    @Override
    public GcalContract.Calendar mergeValues(GcalContract.Calendar v, ContentValues values) {
        if (values.containsKey(CalendarContract.Calendars._ID)) {
            v.rowId = values.getAsLong(CalendarContract.Calendars._ID);
        }
        if (values.containsKey(CalendarContract.Calendars.NAME)) {
            v.name = values.getAsString(CalendarContract.Calendars.NAME);
        }
        if (values.containsKey(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)) {
            v.displayName = values.getAsString(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        }
        if (values.containsKey(CalendarContract.Calendars.VISIBLE)) {
            // getAsInteger converts a stored String or other Number where it can and gives null
            // where it cannot, so an unparsable VISIBLE value clears the field just as an explicit
            // null would.
            v.visible = values.getAsInteger(CalendarContract.Calendars.VISIBLE);
        }
        if (values.containsKey(CalendarContract.Calendars.SYNC_EVENTS)) {
            v.syncEvents = values.getAsInteger(CalendarContract.Calendars.SYNC_EVENTS);
        }
        if (values.containsKey(CalendarContract.Calendars.ACCOUNT_NAME)) {
            v.accountName = values.getAsString(CalendarContract.Calendars.ACCOUNT_NAME);
        }
        if (values.containsKey(CalendarContract.Calendars.ACCOUNT_TYPE)) {
            v.accountType = values.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE);
        }
        if (values.containsKey(CalendarContract.Calendars.CALENDAR_COLOR)) {
            v.calendarColor = values.getAsInteger(CalendarContract.Calendars.CALENDAR_COLOR);
        }
        if (values.containsKey(CalendarContract.Calendars._SYNC_ID)) {
            v.syncId = values.getAsString(CalendarContract.Calendars._SYNC_ID);
        }
        // A DIRTY key in values is copied like any other column; only the update overrides further
        // down force the flag on.
        if (values.containsKey(CalendarContract.Calendars.DIRTY)) {
            v.dirty = values.getAsInteger(CalendarContract.Calendars.DIRTY);
        }
        if (values.containsKey(CalendarContract.Calendars.OWNER_ACCOUNT)) {
            v.ownerAccount = values.getAsString(CalendarContract.Calendars.OWNER_ACCOUNT);
        }
        if (values.containsKey(CalendarContract.Calendars.MAX_REMINDERS)) {
            v.maxReminders = values.getAsInteger(CalendarContract.Calendars.MAX_REMINDERS);
        }
        if (values.containsKey(CalendarContract.Calendars.ALLOWED_REMINDERS)) {
            v.allowedReminders = values.getAsString(CalendarContract.Calendars.ALLOWED_REMINDERS);
        }
        if (values.containsKey(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE)) {
            v.canModifyTimeZone = values.getAsInteger(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE);
        }
        if (values.containsKey(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND)) {
            v.canOrganizerRespond = values.getAsInteger(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND);
        }
        if (values.containsKey(CalendarContract.Calendars.CAN_PARTIALLY_UPDATE)) {
            v.canPartiallyUpdate = values.getAsInteger(CalendarContract.Calendars.CAN_PARTIALLY_UPDATE);
        }
        if (values.containsKey(CalendarContract.Calendars.CALENDAR_LOCATION)) {
            v.calendarLocation = values.getAsString(CalendarContract.Calendars.CALENDAR_LOCATION);
        }
        if (values.containsKey(CalendarContract.Calendars.CALENDAR_TIME_ZONE)) {
            v.calendarTimeZone = values.getAsString(CalendarContract.Calendars.CALENDAR_TIME_ZONE);
        }
        if (values.containsKey(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL)) {
            v.accessLevel = values.getAsInteger(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
        }
        if (values.containsKey(CalendarContract.Calendars.DELETED)) {
            v.deletedFlag = values.getAsInteger(CalendarContract.Calendars.DELETED);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC1)) {
            // CAL_SYNC1 to CAL_SYNC10 map to the same fields that readRow fills from indexes 20 to
            // 29, so a value written by fillValues and read back by mergeValues lands in the field
            // it came from.
            v.etag = values.getAsString(CalendarContract.Calendars.CAL_SYNC1);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC2)) {
            v.url = values.getAsString(CalendarContract.Calendars.CAL_SYNC2);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC3)) {
            v.idString = values.getAsString(CalendarContract.Calendars.CAL_SYNC3);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC4)) {
            v.rawHref = values.getAsString(CalendarContract.Calendars.CAL_SYNC4);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC5)) {
            v.extra1 = values.getAsString(CalendarContract.Calendars.CAL_SYNC5);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC6)) {
            v.extra2 = values.getAsString(CalendarContract.Calendars.CAL_SYNC6);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC7)) {
            v.extra3 = values.getAsString(CalendarContract.Calendars.CAL_SYNC7);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC8)) {
            v.extra4 = values.getAsString(CalendarContract.Calendars.CAL_SYNC8);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC9)) {
            v.extra5 = values.getAsString(CalendarContract.Calendars.CAL_SYNC9);
        }
        if (values.containsKey(CalendarContract.Calendars.CAL_SYNC10)) {
            v.extra6 = values.getAsString(CalendarContract.Calendars.CAL_SYNC10);
        }
        return v;
    }

    /**
     * Adds to the ContentValues it is given rather than starting empty, and returns that same
     * object; keys already in it stay unless a column below overwrites them.
     */
    @Override
    public ContentValues fillValues(GcalContract.Calendar v, ContentValues values, boolean compact) {
        // _ID is put only when rowId is set, whatever compact says, so a null rowId never writes a
        // null id. Every other column follows compact: when false it is put even when null, so a
        // stored value can be cleared; when true a null field is left out. Example: with name
        // null, compact true adds no NAME key, while compact false adds NAME mapped to null.
        if (v.rowId != null) values.put(CalendarContract.Calendars._ID, v.rowId);
        if (!compact || v.name != null) values.put(CalendarContract.Calendars.NAME, v.name);
        if (!compact || v.displayName != null) values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, v.displayName);
        if (!compact || v.visible != null) values.put(CalendarContract.Calendars.VISIBLE, v.visible);
        if (!compact || v.syncEvents != null) values.put(CalendarContract.Calendars.SYNC_EVENTS, v.syncEvents);
        if (!compact || v.accountName != null) values.put(CalendarContract.Calendars.ACCOUNT_NAME, v.accountName);
        if (!compact || v.accountType != null) values.put(CalendarContract.Calendars.ACCOUNT_TYPE, v.accountType);
        if (!compact || v.calendarColor != null) values.put(CalendarContract.Calendars.CALENDAR_COLOR, v.calendarColor);
        if (!compact || v.syncId != null) values.put(CalendarContract.Calendars._SYNC_ID, v.syncId);
        if (!compact || v.dirty != null) values.put(CalendarContract.Calendars.DIRTY, v.dirty);
        if (!compact || v.ownerAccount != null) values.put(CalendarContract.Calendars.OWNER_ACCOUNT, v.ownerAccount);
        if (!compact || v.maxReminders != null) values.put(CalendarContract.Calendars.MAX_REMINDERS, v.maxReminders);
        if (!compact || v.allowedReminders != null) values.put(CalendarContract.Calendars.ALLOWED_REMINDERS, v.allowedReminders);
        if (!compact || v.canModifyTimeZone != null) values.put(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE, v.canModifyTimeZone);
        if (!compact || v.canOrganizerRespond != null) values.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, v.canOrganizerRespond);
        if (!compact || v.canPartiallyUpdate != null) values.put(CalendarContract.Calendars.CAN_PARTIALLY_UPDATE, v.canPartiallyUpdate);
        if (!compact || v.calendarLocation != null) values.put(CalendarContract.Calendars.CALENDAR_LOCATION, v.calendarLocation);
        if (!compact || v.calendarTimeZone != null) values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, v.calendarTimeZone);
        if (!compact || v.accessLevel != null) values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, v.accessLevel);
        if (!compact || v.deletedFlag != null) values.put(CalendarContract.Calendars.DELETED, v.deletedFlag);
        if (!compact || v.etag != null) values.put(CalendarContract.Calendars.CAL_SYNC1, v.etag);
        if (!compact || v.url != null) values.put(CalendarContract.Calendars.CAL_SYNC2, v.url);
        if (!compact || v.idString != null) values.put(CalendarContract.Calendars.CAL_SYNC3, v.idString);
        if (!compact || v.rawHref != null) values.put(CalendarContract.Calendars.CAL_SYNC4, v.rawHref);
        if (!compact || v.extra1 != null) values.put(CalendarContract.Calendars.CAL_SYNC5, v.extra1);
        if (!compact || v.extra2 != null) values.put(CalendarContract.Calendars.CAL_SYNC6, v.extra2);
        if (!compact || v.extra3 != null) values.put(CalendarContract.Calendars.CAL_SYNC7, v.extra3);
        if (!compact || v.extra4 != null) values.put(CalendarContract.Calendars.CAL_SYNC8, v.extra4);
        if (!compact || v.extra5 != null) values.put(CalendarContract.Calendars.CAL_SYNC9, v.extra5);
        if (!compact || v.extra6 != null) values.put(CalendarContract.Calendars.CAL_SYNC10, v.extra6);
        return values;
    }

    /**
     * Each column must pass two tests: the compact rule of fillValues, and, when fields is not
     * null, membership of its provider column name in fields. A null fields means no filter, so
     * the result matches fillValues, while an empty set puts nothing. Example: fields holding only
     * CALENDAR_COLOR with compact false puts that one key even when calendarColor is null.
     */
    @Override
    public ContentValues fillValuesFiltered(GcalContract.Calendar v, ContentValues values, boolean compact, Set<String> fields) {
        if (v.rowId != null && (fields == null || fields.contains(CalendarContract.Calendars._ID))) values.put(CalendarContract.Calendars._ID, v.rowId);
        if ((!compact || v.name != null) && (fields == null || fields.contains(CalendarContract.Calendars.NAME))) values.put(CalendarContract.Calendars.NAME, v.name);
        if ((!compact || v.displayName != null) && (fields == null || fields.contains(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME))) values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, v.displayName);
        if ((!compact || v.visible != null) && (fields == null || fields.contains(CalendarContract.Calendars.VISIBLE))) values.put(CalendarContract.Calendars.VISIBLE, v.visible);
        if ((!compact || v.syncEvents != null) && (fields == null || fields.contains(CalendarContract.Calendars.SYNC_EVENTS))) values.put(CalendarContract.Calendars.SYNC_EVENTS, v.syncEvents);
        if ((!compact || v.accountName != null) && (fields == null || fields.contains(CalendarContract.Calendars.ACCOUNT_NAME))) values.put(CalendarContract.Calendars.ACCOUNT_NAME, v.accountName);
        if ((!compact || v.accountType != null) && (fields == null || fields.contains(CalendarContract.Calendars.ACCOUNT_TYPE))) values.put(CalendarContract.Calendars.ACCOUNT_TYPE, v.accountType);
        if ((!compact || v.calendarColor != null) && (fields == null || fields.contains(CalendarContract.Calendars.CALENDAR_COLOR))) values.put(CalendarContract.Calendars.CALENDAR_COLOR, v.calendarColor);
        if ((!compact || v.syncId != null) && (fields == null || fields.contains(CalendarContract.Calendars._SYNC_ID))) values.put(CalendarContract.Calendars._SYNC_ID, v.syncId);
        if ((!compact || v.dirty != null) && (fields == null || fields.contains(CalendarContract.Calendars.DIRTY))) values.put(CalendarContract.Calendars.DIRTY, v.dirty);
        if ((!compact || v.ownerAccount != null) && (fields == null || fields.contains(CalendarContract.Calendars.OWNER_ACCOUNT))) values.put(CalendarContract.Calendars.OWNER_ACCOUNT, v.ownerAccount);
        if ((!compact || v.maxReminders != null) && (fields == null || fields.contains(CalendarContract.Calendars.MAX_REMINDERS))) values.put(CalendarContract.Calendars.MAX_REMINDERS, v.maxReminders);
        if ((!compact || v.allowedReminders != null) && (fields == null || fields.contains(CalendarContract.Calendars.ALLOWED_REMINDERS))) values.put(CalendarContract.Calendars.ALLOWED_REMINDERS, v.allowedReminders);
        if ((!compact || v.canModifyTimeZone != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE))) values.put(CalendarContract.Calendars.CAN_MODIFY_TIME_ZONE, v.canModifyTimeZone);
        if ((!compact || v.canOrganizerRespond != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND))) values.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, v.canOrganizerRespond);
        if ((!compact || v.canPartiallyUpdate != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAN_PARTIALLY_UPDATE))) values.put(CalendarContract.Calendars.CAN_PARTIALLY_UPDATE, v.canPartiallyUpdate);
        if ((!compact || v.calendarLocation != null) && (fields == null || fields.contains(CalendarContract.Calendars.CALENDAR_LOCATION))) values.put(CalendarContract.Calendars.CALENDAR_LOCATION, v.calendarLocation);
        if ((!compact || v.calendarTimeZone != null) && (fields == null || fields.contains(CalendarContract.Calendars.CALENDAR_TIME_ZONE))) values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, v.calendarTimeZone);
        if ((!compact || v.accessLevel != null) && (fields == null || fields.contains(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL))) values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, v.accessLevel);
        if ((!compact || v.deletedFlag != null) && (fields == null || fields.contains(CalendarContract.Calendars.DELETED))) values.put(CalendarContract.Calendars.DELETED, v.deletedFlag);
        // fields is matched against provider column names such as CAL_SYNC1, not entity field
        // names such as etag.
        if ((!compact || v.etag != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC1))) values.put(CalendarContract.Calendars.CAL_SYNC1, v.etag);
        if ((!compact || v.url != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC2))) values.put(CalendarContract.Calendars.CAL_SYNC2, v.url);
        if ((!compact || v.idString != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC3))) values.put(CalendarContract.Calendars.CAL_SYNC3, v.idString);
        if ((!compact || v.rawHref != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC4))) values.put(CalendarContract.Calendars.CAL_SYNC4, v.rawHref);
        if ((!compact || v.extra1 != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC5))) values.put(CalendarContract.Calendars.CAL_SYNC5, v.extra1);
        if ((!compact || v.extra2 != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC6))) values.put(CalendarContract.Calendars.CAL_SYNC6, v.extra2);
        if ((!compact || v.extra3 != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC7))) values.put(CalendarContract.Calendars.CAL_SYNC7, v.extra3);
        if ((!compact || v.extra4 != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC8))) values.put(CalendarContract.Calendars.CAL_SYNC8, v.extra4);
        if ((!compact || v.extra5 != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC9))) values.put(CalendarContract.Calendars.CAL_SYNC9, v.extra5);
        if ((!compact || v.extra6 != null) && (fields == null || fields.contains(CalendarContract.Calendars.CAL_SYNC10))) values.put(CalendarContract.Calendars.CAL_SYNC10, v.extra6);
        return values;
    }

    // Every update below marks the written calendar rows as dirty.
    @Override
    public int updateValues(Context context, ContentValues values, String where, String[] selectionArgs) {
        // Put before the super call so the flag goes out with the rest of the update. This changes
        // the caller's ContentValues, which still holds the DIRTY key afterwards, and it replaces
        // any DIRTY value the caller supplied, so a caller cannot clear the flag through this
        // method.
        values.put(CalendarContract.Calendars.DIRTY, SqlUtils.booleanToInt(true));
        return super.updateValues(context, values, where, selectionArgs);
    }

    @Override
    public int updateProvider(ContentExecutor p, ContentValues cv, String selection, String[] args) {
        // Same flagging as updateValues, for updates run through a ContentExecutor; cv is modified
        // in place before it is passed on.
        cv.put(CalendarContract.Calendars.DIRTY, SqlUtils.booleanToInt(true));
        return super.updateProvider(p, cv, selection, args);
    }

    @Override
    public int updateDb(SQLiteDatabase db, ContentValues values, String where, String[] selectionArgs) {
        // Same flagging for direct SQLiteDatabase updates; the where clause and its arguments pass
        // through unchanged, so each row they match gets the flag.
        values.put(CalendarContract.Calendars.DIRTY, SqlUtils.booleanToInt(true));
        return super.updateDb(db, values, where, selectionArgs);
    }

    @Override
    public long replaceEntity(SQLiteDatabase db, GcalContract.Calendar val) {
        // dirty is the field that fillValues writes to the DIRTY column, so setting it here
        // makes the stored row dirty. The caller's entity is changed and stays marked after the
        // call.
        val.dirty = SqlUtils.booleanToInt(true);
        return super.replaceEntity(db, val);
    }

    @Override
    public int updateEntityFiltered(Context context, GcalContract.Calendar val, Set<String> keys, String whereClause, String[] whereArgs) {
        // Sets the entity field rather than a ContentValues key, as replaceEntity does; the
        // caller's entity stays flagged after the call, and keys, the where clause and its
        // arguments go to super unchanged.
        val.dirty = SqlUtils.booleanToInt(true);
        return super.updateEntityFiltered(context, val, keys, whereClause, whereArgs);
    }

    @Override
    public int updateEntityDb(SQLiteDatabase db, GcalContract.Calendar val, String whereClause, String[] whereArgs) {
        // Same as replaceEntity: dirty carries DIRTY into the written row, and the caller's
        // entity keeps the change.
        val.dirty = SqlUtils.booleanToInt(true);
        return super.updateEntityDb(db, val, whereClause, whereArgs);
    }
}
