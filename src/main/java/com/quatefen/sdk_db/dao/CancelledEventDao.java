package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.CancelledEvent;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;
import app.db.args.SqlUtils;

/**
 * CancelledEvent に対する DAO.
 */
public class CancelledEventDao extends TableDao<CancelledEvent> {
    /**
     * Base content URI for this table under the contract authority. defaultUri returns it as is,
     * and uriForId appends a row id to it.
     */
    public static final Uri cancelledEventUri = Uri.parse("content://" + QuatefenContract.authority + "/cancelledevent");

    /**
     * Copies only the keys present in values, so a partial ContentValues acts as a patch and
     * absent keys leave the entity's field as it was. A key that is present with a null value sets
     * the field to null, except _sync_dirty. Columns pair with fields as written here, not by
     * name: recurring_timezone fills title, _sync_account fills description, and so on. The same
     * pairing must be kept in toValues, toValuesFiltered and readRow.
     */
    @Override
    public CancelledEvent mergeValues(CancelledEvent entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("event_id")) {
            entity.rowId22 = values.getAsLong("event_id");
        }
        if (values.containsKey("calendar_id")) {
            entity.eventId = values.getAsLong("calendar_id");
        }
        if (values.containsKey("recurring_timezone")) {
            entity.title = values.getAsString("recurring_timezone");
        }
        if (values.containsKey("recurring_begin_offset")) {
            entity.beginDay = values.getAsInteger("recurring_begin_offset");
        }
        if (values.containsKey("recurring_begin")) {
            entity.beginTime = values.getAsLong("recurring_begin");
        }
        if (values.containsKey("recurring_begin_day")) {
            entity.endDay = values.getAsInteger("recurring_begin_day");
        }
        if (values.containsKey("recurring_begin_minute")) {
            entity.endMinute = values.getAsInteger("recurring_begin_minute");
        }
        if (values.containsKey("_sync_account")) {
            entity.description = values.getAsString("_sync_account");
        }
        if (values.containsKey("_sync_id")) {
            entity.location = values.getAsString("_sync_id");
        }
        if (values.containsKey("_sync_created")) {
            entity.lastModified = values.getAsLong("_sync_created");
        }
        if (values.containsKey("_sync_creator_account")) {
            entity.timeZone = values.getAsString("_sync_creator_account");
        }
        if (values.containsKey("_sync_creator_name")) {
            entity.rrule = values.getAsString("_sync_creator_name");
        }
        if (values.containsKey("_sync_creator_avatar")) {
            entity.rdate = values.getAsString("_sync_creator_avatar");
        }
        if (values.containsKey("_sync_creator_authn_id")) {
            entity.exrule = values.getAsString("_sync_creator_authn_id");
        }
        if (values.containsKey("_sync_last_modified")) {
            entity.originalTime = values.getAsLong("_sync_last_modified");
        }
        if (values.containsKey("_sync_last_modifier_account")) {
            entity.originalInstance = values.getAsString("_sync_last_modifier_account");
        }
        if (values.containsKey("_sync_last_modifier_name")) {
            entity.organizer = values.getAsString("_sync_last_modifier_name");
        }
        if (values.containsKey("_sync_last_modifier_avatar")) {
            entity.accessLevel = values.getAsString("_sync_last_modifier_avatar");
        }
        if (values.containsKey("_sync_last_modifier_authn_id")) {
            entity.mIsRemoved = values.getAsString("_sync_last_modifier_authn_id");
        }
        // Converts _sync_dirty to a Boolean. Null or 0 gives false and any other integer gives
        // true, e.g. 2 gives true. A key that is present but null therefore yields false, not
        // null.
        if (values.containsKey("_sync_dirty")) {
            entity.isDeleted = (values.getAsInteger("_sync_dirty") != null && values.getAsInteger("_sync_dirty") != 0);
        }
        if (values.containsKey("_sync_failure")) {
            entity.status = values.getAsInteger("_sync_failure");
        }
        if (values.containsKey("_sync_last_status")) {
            entity.syncData = values.getAsString("_sync_last_status");
        }
        if (values.containsKey("_sync_event_id")) {
            entity.customData = values.getAsString("_sync_event_id");
        }
        if (values.containsKey("_sync_calendar_id")) {
            entity.extraData = values.getAsString("_sync_calendar_id");
        }
        return entity;
    }

    /**
     * With ignoreNull true, only non-null fields are written, so an update leaves the other
     * columns alone. With ignoreNull false, every column is written and null fields become SQL
     * NULL. The passed-in values object is filled and returned, so entries it already holds under
     * other keys remain.
     */
    @Override
    public ContentValues fillValues(CancelledEvent entity, ContentValues values, boolean ignoreNull) {
        // _id is written only when set, whatever ignoreNull is, so an entity without a row id does
        // not put a null _id into an insert.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.rowId22 != null) {
            values.put("event_id", entity.rowId22);
        }
        if (!ignoreNull || entity.eventId != null) {
            values.put("calendar_id", entity.eventId);
        }
        if (!ignoreNull || entity.title != null) {
            values.put("recurring_timezone", entity.title);
        }
        if (!ignoreNull || entity.beginDay != null) {
            values.put("recurring_begin_offset", entity.beginDay);
        }
        if (!ignoreNull || entity.beginTime != null) {
            values.put("recurring_begin", entity.beginTime);
        }
        if (!ignoreNull || entity.endDay != null) {
            values.put("recurring_begin_day", entity.endDay);
        }
        if (!ignoreNull || entity.endMinute != null) {
            values.put("recurring_begin_minute", entity.endMinute);
        }
        if (!ignoreNull || entity.description != null) {
            values.put("_sync_account", entity.description);
        }
        if (!ignoreNull || entity.location != null) {
            values.put("_sync_id", entity.location);
        }
        if (!ignoreNull || entity.lastModified != null) {
            values.put("_sync_created", entity.lastModified);
        }
        if (!ignoreNull || entity.timeZone != null) {
            values.put("_sync_creator_account", entity.timeZone);
        }
        if (!ignoreNull || entity.rrule != null) {
            values.put("_sync_creator_name", entity.rrule);
        }
        if (!ignoreNull || entity.rdate != null) {
            values.put("_sync_creator_avatar", entity.rdate);
        }
        if (!ignoreNull || entity.exrule != null) {
            values.put("_sync_creator_authn_id", entity.exrule);
        }
        if (!ignoreNull || entity.originalTime != null) {
            values.put("_sync_last_modified", entity.originalTime);
        }
        if (!ignoreNull || entity.originalInstance != null) {
            values.put("_sync_last_modifier_account", entity.originalInstance);
        }
        if (!ignoreNull || entity.organizer != null) {
            values.put("_sync_last_modifier_name", entity.organizer);
        }
        if (!ignoreNull || entity.accessLevel != null) {
            values.put("_sync_last_modifier_avatar", entity.accessLevel);
        }
        if (!ignoreNull || entity.mIsRemoved != null) {
            values.put("_sync_last_modifier_authn_id", entity.mIsRemoved);
        }
        // A null isDeleted with ignoreNull false is written as 0, not NULL. NULL therefore does
        // not round-trip through this column; true gives 1 and false gives 0.
        if (!ignoreNull || entity.isDeleted != null) {
            values.put("_sync_dirty", (entity.isDeleted != null && entity.isDeleted) ? 1 : 0);
        }
        if (!ignoreNull || entity.status != null) {
            values.put("_sync_failure", entity.status);
        }
        if (!ignoreNull || entity.syncData != null) {
            values.put("_sync_last_status", entity.syncData);
        }
        if (!ignoreNull || entity.customData != null) {
            values.put("_sync_event_id", entity.customData);
        }
        if (!ignoreNull || entity.extraData != null) {
            values.put("_sync_calendar_id", entity.extraData);
        }
        return values;
    }

    /**
     * Follows the same null rules as toValues, plus a column whitelist. A null acceptColumns
     * admits every column. An empty set admits none and returns values unchanged. A column is
     * written only if it passes both the null check and the whitelist.
     */
    @Override
    public ContentValues fillValuesFiltered(CancelledEvent entity, ContentValues values, boolean ignoreNull, Set<String> acceptColumns) {
        // _id
        if (entity.rowId != null && (acceptColumns == null || acceptColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        // event_id
        if ((!ignoreNull || entity.rowId22 != null) && (acceptColumns == null || acceptColumns.contains("event_id"))) {
            values.put("event_id", entity.rowId22);
        }
        // calendar_id
        if ((!ignoreNull || entity.eventId != null) && (acceptColumns == null || acceptColumns.contains("calendar_id"))) {
            values.put("calendar_id", entity.eventId);
        }
        // recurring_timezone
        if ((!ignoreNull || entity.title != null) && (acceptColumns == null || acceptColumns.contains("recurring_timezone"))) {
            values.put("recurring_timezone", entity.title);
        }
        // recurring_begin_offset
        if ((!ignoreNull || entity.beginDay != null) && (acceptColumns == null || acceptColumns.contains("recurring_begin_offset"))) {
            values.put("recurring_begin_offset", entity.beginDay);
        }
        // recurring_begin
        if ((!ignoreNull || entity.beginTime != null) && (acceptColumns == null || acceptColumns.contains("recurring_begin"))) {
            values.put("recurring_begin", entity.beginTime);
        }
        // recurring_begin_day
        if ((!ignoreNull || entity.endDay != null) && (acceptColumns == null || acceptColumns.contains("recurring_begin_day"))) {
            values.put("recurring_begin_day", entity.endDay);
        }
        // recurring_begin_minute
        if ((!ignoreNull || entity.endMinute != null) && (acceptColumns == null || acceptColumns.contains("recurring_begin_minute"))) {
            values.put("recurring_begin_minute", entity.endMinute);
        }
        // _sync_account
        if ((!ignoreNull || entity.description != null) && (acceptColumns == null || acceptColumns.contains("_sync_account"))) {
            values.put("_sync_account", entity.description);
        }
        // _sync_id
        if ((!ignoreNull || entity.location != null) && (acceptColumns == null || acceptColumns.contains("_sync_id"))) {
            values.put("_sync_id", entity.location);
        }
        // _sync_created
        if ((!ignoreNull || entity.lastModified != null) && (acceptColumns == null || acceptColumns.contains("_sync_created"))) {
            values.put("_sync_created", entity.lastModified);
        }
        // _sync_creator_account
        if ((!ignoreNull || entity.timeZone != null) && (acceptColumns == null || acceptColumns.contains("_sync_creator_account"))) {
            values.put("_sync_creator_account", entity.timeZone);
        }
        // _sync_creator_name
        if ((!ignoreNull || entity.rrule != null) && (acceptColumns == null || acceptColumns.contains("_sync_creator_name"))) {
            values.put("_sync_creator_name", entity.rrule);
        }
        // _sync_creator_avatar
        if ((!ignoreNull || entity.rdate != null) && (acceptColumns == null || acceptColumns.contains("_sync_creator_avatar"))) {
            values.put("_sync_creator_avatar", entity.rdate);
        }
        // _sync_creator_authn_id
        if ((!ignoreNull || entity.exrule != null) && (acceptColumns == null || acceptColumns.contains("_sync_creator_authn_id"))) {
            values.put("_sync_creator_authn_id", entity.exrule);
        }
        // _sync_last_modified
        if ((!ignoreNull || entity.originalTime != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modified"))) {
            values.put("_sync_last_modified", entity.originalTime);
        }
        // _sync_last_modifier_account
        if ((!ignoreNull || entity.originalInstance != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modifier_account"))) {
            values.put("_sync_last_modifier_account", entity.originalInstance);
        }
        // _sync_last_modifier_name
        if ((!ignoreNull || entity.organizer != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modifier_name"))) {
            values.put("_sync_last_modifier_name", entity.organizer);
        }
        // _sync_last_modifier_avatar
        if ((!ignoreNull || entity.accessLevel != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modifier_avatar"))) {
            values.put("_sync_last_modifier_avatar", entity.accessLevel);
        }
        // _sync_last_modifier_authn_id
        if ((!ignoreNull || entity.mIsRemoved != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modifier_authn_id"))) {
            values.put("_sync_last_modifier_authn_id", entity.mIsRemoved);
        }
        // _sync_dirty
        if ((!ignoreNull || entity.isDeleted != null) && (acceptColumns == null || acceptColumns.contains("_sync_dirty"))) {
            values.put("_sync_dirty", (entity.isDeleted != null && entity.isDeleted) ? 1 : 0);
        }
        // _sync_failure
        if ((!ignoreNull || entity.status != null) && (acceptColumns == null || acceptColumns.contains("_sync_failure"))) {
            values.put("_sync_failure", entity.status);
        }
        // _sync_last_status
        if ((!ignoreNull || entity.syncData != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_status"))) {
            values.put("_sync_last_status", entity.syncData);
        }
        // _sync_event_id
        if ((!ignoreNull || entity.customData != null) && (acceptColumns == null || acceptColumns.contains("_sync_event_id"))) {
            values.put("_sync_event_id", entity.customData);
        }
        // _sync_calendar_id
        if ((!ignoreNull || entity.extraData != null) && (acceptColumns == null || acceptColumns.contains("_sync_calendar_id"))) {
            values.put("_sync_calendar_id", entity.extraData);
        }
        return values;
    }

    @Override
    public Uri defaultUri() {
        return cancelledEventUri;
    }

    /**
     * The array index is the cursor column index that readRow reads. Adding, removing or
     * reordering a name here without changing readRow shifts every later field. buildProjection
     * and getColumns both return this same array instance.
     */
    public static final String[] cancelledEventProjection = new String[] {
                    /*  0 */ "_id",
                    /*  1 */ "event_id",
                    /*  2 */ "calendar_id",
                    /*  3 */ "recurring_timezone",
                    /*  4 */ "recurring_begin_offset",
                    /*  5 */ "recurring_begin",
                    /*  6 */ "recurring_begin_day",
                    /*  7 */ "recurring_begin_minute",
                    /*  8 */ "_sync_account",
                    /*  9 */ "_sync_id",
                    /* 10 */ "_sync_created",
                    /* 11 */ "_sync_creator_account",
                    /* 12 */ "_sync_creator_name",
                    /* 13 */ "_sync_creator_avatar",
                    /* 14 */ "_sync_creator_authn_id",
                    /* 15 */ "_sync_last_modified",
                    /* 16 */ "_sync_last_modifier_account",
                    /* 17 */ "_sync_last_modifier_name",
                    /* 18 */ "_sync_last_modifier_avatar",
                    /* 19 */ "_sync_last_modifier_authn_id",
                    /* 20 */ "_sync_dirty",
                    /* 21 */ "_sync_failure",
                    /* 22 */ "_sync_last_status",
                    /* 23 */ "_sync_event_id",
                    /* 24 */ "_sync_calendar_id",
    };

    /**
     * One shared mapper instance. It holds no fields, so no state carries between rows or queries.
     */
    public static final CancelledEventRowHandler cancelledEventRowHandler = new CancelledEventRowHandler();

    @Override
    public String[] buildProjection() {
        return cancelledEventProjection;
    }

    @Override
    public RowMapper<CancelledEvent> createMapper() {
        return cancelledEventRowHandler;
    }

    @Override
    public String getTableName() {
        return "cancelled_events";
    }

    /**
     * Example: id 42 gives the base URI with /42 appended as the last path segment.
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(cancelledEventUri, id);
    }

    public static class CancelledEventRowHandler implements RowMapper<CancelledEvent> {
        /**
         * Expects a cursor whose columns follow cancelledEventProjection by index. Two null styles
         * are mixed here. For event_id, calendar_id, recurring_timezone, recurring_begin_offset,
         * recurring_begin and _sync_failure, a NULL column leaves the entity's field as it was.
         * Every other column sets the field to null. On a reused entity, those six fields can keep
         * values from an earlier row.
         */
        @Override
        public void readRow(Cursor cursor, CancelledEvent entity) {
            // _id
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // event_id
            if (!cursor.isNull(1)) entity.rowId22 = cursor.getLong(1);
            // calendar_id
            if (!cursor.isNull(2)) entity.eventId = cursor.getLong(2);
            // recurring_timezone
            if (!cursor.isNull(3)) entity.title = cursor.getString(3);
            // recurring_begin_offset
            if (!cursor.isNull(4)) entity.beginDay = cursor.getInt(4);
            // recurring_begin
            if (!cursor.isNull(5)) entity.beginTime = cursor.getLong(5);
            // recurring_begin_day
            entity.endDay = cursor.isNull(6) ? null : cursor.getInt(6);
            // recurring_begin_minute
            entity.endMinute = cursor.isNull(7) ? null : cursor.getInt(7);
            // _sync_account
            entity.description = cursor.isNull(8) ? null : cursor.getString(8);
            // _sync_id
            entity.location = cursor.isNull(9) ? null : cursor.getString(9);
            // _sync_created
            entity.lastModified = cursor.isNull(10) ? null : cursor.getLong(10);
            // _sync_creator_account
            entity.timeZone = cursor.isNull(11) ? null : cursor.getString(11);
            // _sync_creator_name
            entity.rrule = cursor.isNull(12) ? null : cursor.getString(12);
            // _sync_creator_avatar
            entity.rdate = cursor.isNull(13) ? null : cursor.getString(13);
            // _sync_creator_authn_id
            entity.exrule = cursor.isNull(14) ? null : cursor.getString(14);
            // _sync_last_modified
            entity.originalTime = cursor.isNull(15) ? null : cursor.getLong(15);
            // _sync_last_modifier_account
            entity.originalInstance = cursor.isNull(16) ? null : cursor.getString(16);
            // _sync_last_modifier_name
            entity.organizer = cursor.isNull(17) ? null : cursor.getString(17);
            // _sync_last_modifier_avatar
            entity.accessLevel = cursor.isNull(18) ? null : cursor.getString(18);
            // _sync_last_modifier_authn_id
            entity.mIsRemoved = cursor.isNull(19) ? null : cursor.getString(19);
            // _sync_dirty
            entity.isDeleted = cursor.isNull(20) ? null : SqlUtils.intToBoolean(cursor.getInt(20));
            // _sync_failure
            if (!cursor.isNull(21)) entity.status = cursor.getInt(21);
            // _sync_last_status
            entity.syncData = cursor.isNull(22) ? null : cursor.getString(22);
            // _sync_event_id
            entity.customData = cursor.isNull(23) ? null : cursor.getString(23);
            // _sync_calendar_id
            entity.extraData = cursor.isNull(24) ? null : cursor.getString(24);
        }

        @Override
        public String[] getColumns() {
            return cancelledEventProjection;
        }

        @Override
        public CancelledEvent newEntity() {
            return new CancelledEvent();
        }
    }

}
