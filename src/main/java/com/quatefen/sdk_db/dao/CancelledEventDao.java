/*
 * Converts between rows of the cancelled_events table and CancelledEvent entities for the TableDao
 * base class, across 25 columns from _id to _sync_calendar_id. mergeValues patches an entity from
 * ContentValues. fillValues and fillValuesFiltered go the other way and build ContentValues from
 * an entity; the filtered form also limits output to a set of accepted column names. Reading goes
 * through the shared CancelledEventRowHandler, whose readRow takes values by fixed position, so a
 * cursor must be queried with cancelledEventProjection, the same array that buildProjection and
 * getColumns return. The column-to-field pairing is written out separately in each of the four
 * mapping methods, so a column change must be made in all of them and in the projection.
 */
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
     * Content URI built from the contract's authority plus the path segment cancelledevent;
     * defaultUri returns it and uriForId appends row ids to it. Being static final, it is built
     * once when the class loads.
     */
    public static final Uri cancelledEventUri = Uri.parse("content://" + QuatefenContract.authority + "/cancelledevent");

    /**
     * Copies only the keys present in values, so a partial ContentValues acts as a patch and
     * absent keys leave the entity's field as it was. A key that is present with a null value sets
     * the field to null, except _sync_dirty. Each column fills the field of its own name:
     * recurring_timezone fills recurringTimezone, _sync_account fills syncAccount, and so on. The
     * same pairing must be kept in toValues, toValuesFiltered and readRow.
     */
    @Override
    public CancelledEvent mergeValues(CancelledEvent entity, ContentValues values) {
        // Each key is read with the getter for its field's type: getAsLong for _id, event_id,
        // calendar_id, recurring_begin, _sync_created and _sync_last_modified, getAsInteger for
        // recurring_begin_offset, recurring_begin_day, recurring_begin_minute and _sync_failure,
        // and getAsString for the remaining text columns.
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("event_id")) {
            entity.eventId = values.getAsLong("event_id");
        }
        if (values.containsKey("calendar_id")) {
            entity.calendarId = values.getAsLong("calendar_id");
        }
        if (values.containsKey("recurring_timezone")) {
            entity.recurringTimezone = values.getAsString("recurring_timezone");
        }
        if (values.containsKey("recurring_begin_offset")) {
            entity.recurringBeginOffset = values.getAsInteger("recurring_begin_offset");
        }
        if (values.containsKey("recurring_begin")) {
            entity.recurringBegin = values.getAsLong("recurring_begin");
        }
        if (values.containsKey("recurring_begin_day")) {
            entity.recurringBeginDay = values.getAsInteger("recurring_begin_day");
        }
        if (values.containsKey("recurring_begin_minute")) {
            entity.recurringBeginMinute = values.getAsInteger("recurring_begin_minute");
        }
        if (values.containsKey("_sync_account")) {
            entity.syncAccount = values.getAsString("_sync_account");
        }
        if (values.containsKey("_sync_id")) {
            entity.syncId = values.getAsString("_sync_id");
        }
        if (values.containsKey("_sync_created")) {
            entity.syncCreated = values.getAsLong("_sync_created");
        }
        if (values.containsKey("_sync_creator_account")) {
            entity.syncCreatorAccount = values.getAsString("_sync_creator_account");
        }
        if (values.containsKey("_sync_creator_name")) {
            entity.syncCreatorName = values.getAsString("_sync_creator_name");
        }
        if (values.containsKey("_sync_creator_avatar")) {
            entity.syncCreatorAvatar = values.getAsString("_sync_creator_avatar");
        }
        if (values.containsKey("_sync_creator_authn_id")) {
            entity.syncCreatorAuthnId = values.getAsString("_sync_creator_authn_id");
        }
        if (values.containsKey("_sync_last_modified")) {
            entity.syncLastModified = values.getAsLong("_sync_last_modified");
        }
        if (values.containsKey("_sync_last_modifier_account")) {
            entity.syncLastModifierAccount = values.getAsString("_sync_last_modifier_account");
        }
        if (values.containsKey("_sync_last_modifier_name")) {
            entity.syncLastModifierName = values.getAsString("_sync_last_modifier_name");
        }
        if (values.containsKey("_sync_last_modifier_avatar")) {
            entity.syncLastModifierAvatar = values.getAsString("_sync_last_modifier_avatar");
        }
        if (values.containsKey("_sync_last_modifier_authn_id")) {
            entity.syncLastModifierAuthnId = values.getAsString("_sync_last_modifier_authn_id");
        }
        if (values.containsKey("_sync_dirty")) {
            // A present key never leaves syncDirty null: a null or 0 value gives false and any
            // other integer gives true, so {_sync_dirty=null} sets false and {_sync_dirty=2} sets
            // true.
            entity.syncDirty = (values.getAsInteger("_sync_dirty") != null && values.getAsInteger("_sync_dirty") != 0);
        }
        if (values.containsKey("_sync_failure")) {
            entity.syncFailure = values.getAsInteger("_sync_failure");
        }
        if (values.containsKey("_sync_last_status")) {
            entity.syncLastStatus = values.getAsString("_sync_last_status");
        }
        if (values.containsKey("_sync_event_id")) {
            entity.syncEventId = values.getAsString("_sync_event_id");
        }
        if (values.containsKey("_sync_calendar_id")) {
            entity.syncCalendarId = values.getAsString("_sync_calendar_id");
        }
        return entity;
    }

    /**
     * Writes the entity's fields into the supplied values and returns that same object,
     * overwriting keys it shares with what was already there. With ignoreNull true, null fields
     * are skipped, so the result holds only set columns. With it false, every column except a null
     * _id is put, and nulls go in as NULL. Example: an entity with only eventId 5 gives
     * {event_id=5} when ignoreNull is true, and 24 keys when false: event_id=5, _sync_dirty=0 and
     * 22 NULLs.
     */
    @Override
    public ContentValues fillValues(CancelledEvent entity, ContentValues values, boolean ignoreNull) {
        // _id is put only when set, whatever ignoreNull says, so this method never sends an
        // explicit NULL id.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.eventId != null) {
            values.put("event_id", entity.eventId);
        }
        if (!ignoreNull || entity.calendarId != null) {
            values.put("calendar_id", entity.calendarId);
        }
        if (!ignoreNull || entity.recurringTimezone != null) {
            values.put("recurring_timezone", entity.recurringTimezone);
        }
        if (!ignoreNull || entity.recurringBeginOffset != null) {
            values.put("recurring_begin_offset", entity.recurringBeginOffset);
        }
        if (!ignoreNull || entity.recurringBegin != null) {
            values.put("recurring_begin", entity.recurringBegin);
        }
        if (!ignoreNull || entity.recurringBeginDay != null) {
            values.put("recurring_begin_day", entity.recurringBeginDay);
        }
        if (!ignoreNull || entity.recurringBeginMinute != null) {
            values.put("recurring_begin_minute", entity.recurringBeginMinute);
        }
        if (!ignoreNull || entity.syncAccount != null) {
            values.put("_sync_account", entity.syncAccount);
        }
        if (!ignoreNull || entity.syncId != null) {
            values.put("_sync_id", entity.syncId);
        }
        if (!ignoreNull || entity.syncCreated != null) {
            values.put("_sync_created", entity.syncCreated);
        }
        if (!ignoreNull || entity.syncCreatorAccount != null) {
            values.put("_sync_creator_account", entity.syncCreatorAccount);
        }
        if (!ignoreNull || entity.syncCreatorName != null) {
            values.put("_sync_creator_name", entity.syncCreatorName);
        }
        if (!ignoreNull || entity.syncCreatorAvatar != null) {
            values.put("_sync_creator_avatar", entity.syncCreatorAvatar);
        }
        if (!ignoreNull || entity.syncCreatorAuthnId != null) {
            values.put("_sync_creator_authn_id", entity.syncCreatorAuthnId);
        }
        if (!ignoreNull || entity.syncLastModified != null) {
            values.put("_sync_last_modified", entity.syncLastModified);
        }
        if (!ignoreNull || entity.syncLastModifierAccount != null) {
            values.put("_sync_last_modifier_account", entity.syncLastModifierAccount);
        }
        if (!ignoreNull || entity.syncLastModifierName != null) {
            values.put("_sync_last_modifier_name", entity.syncLastModifierName);
        }
        if (!ignoreNull || entity.syncLastModifierAvatar != null) {
            values.put("_sync_last_modifier_avatar", entity.syncLastModifierAvatar);
        }
        if (!ignoreNull || entity.syncLastModifierAuthnId != null) {
            values.put("_sync_last_modifier_authn_id", entity.syncLastModifierAuthnId);
        }
        // A null syncDirty with ignoreNull false is written as 0, not NULL. NULL therefore does
        // not round-trip through this column; true gives 1 and false gives 0.
        if (!ignoreNull || entity.syncDirty != null) {
            values.put("_sync_dirty", (entity.syncDirty != null && entity.syncDirty) ? 1 : 0);
        }
        if (!ignoreNull || entity.syncFailure != null) {
            values.put("_sync_failure", entity.syncFailure);
        }
        if (!ignoreNull || entity.syncLastStatus != null) {
            values.put("_sync_last_status", entity.syncLastStatus);
        }
        if (!ignoreNull || entity.syncEventId != null) {
            values.put("_sync_event_id", entity.syncEventId);
        }
        if (!ignoreNull || entity.syncCalendarId != null) {
            values.put("_sync_calendar_id", entity.syncCalendarId);
        }
        return values;
    }

    /**
     * Same mapping as fillValues, but a column is written only if it also passes the acceptColumns
     * test. A null acceptColumns accepts every column, and an empty set adds nothing. Names must
     * be column names, and names outside this table simply match nothing. Example: acceptColumns
     * {"event_id","_sync_dirty"} with ignoreNull false and a null syncDirty gives event_id (its
     * value or NULL) and _sync_dirty=0. With ignoreNull true, that null syncDirty is left out.
     */
    @Override
    public ContentValues fillValuesFiltered(CancelledEvent entity, ContentValues values, boolean ignoreNull, Set<String> acceptColumns) {
        // _id
        if (entity.rowId != null && (acceptColumns == null || acceptColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        // event_id
        if ((!ignoreNull || entity.eventId != null) && (acceptColumns == null || acceptColumns.contains("event_id"))) {
            values.put("event_id", entity.eventId);
        }
        // calendar_id
        if ((!ignoreNull || entity.calendarId != null) && (acceptColumns == null || acceptColumns.contains("calendar_id"))) {
            values.put("calendar_id", entity.calendarId);
        }
        // recurring_timezone
        if ((!ignoreNull || entity.recurringTimezone != null) && (acceptColumns == null || acceptColumns.contains("recurring_timezone"))) {
            values.put("recurring_timezone", entity.recurringTimezone);
        }
        // recurring_begin_offset
        if ((!ignoreNull || entity.recurringBeginOffset != null) && (acceptColumns == null || acceptColumns.contains("recurring_begin_offset"))) {
            values.put("recurring_begin_offset", entity.recurringBeginOffset);
        }
        // recurring_begin
        if ((!ignoreNull || entity.recurringBegin != null) && (acceptColumns == null || acceptColumns.contains("recurring_begin"))) {
            values.put("recurring_begin", entity.recurringBegin);
        }
        // recurring_begin_day
        if ((!ignoreNull || entity.recurringBeginDay != null) && (acceptColumns == null || acceptColumns.contains("recurring_begin_day"))) {
            values.put("recurring_begin_day", entity.recurringBeginDay);
        }
        // recurring_begin_minute
        if ((!ignoreNull || entity.recurringBeginMinute != null) && (acceptColumns == null || acceptColumns.contains("recurring_begin_minute"))) {
            values.put("recurring_begin_minute", entity.recurringBeginMinute);
        }
        // _sync_account
        if ((!ignoreNull || entity.syncAccount != null) && (acceptColumns == null || acceptColumns.contains("_sync_account"))) {
            values.put("_sync_account", entity.syncAccount);
        }
        // _sync_id
        if ((!ignoreNull || entity.syncId != null) && (acceptColumns == null || acceptColumns.contains("_sync_id"))) {
            values.put("_sync_id", entity.syncId);
        }
        // _sync_created
        if ((!ignoreNull || entity.syncCreated != null) && (acceptColumns == null || acceptColumns.contains("_sync_created"))) {
            values.put("_sync_created", entity.syncCreated);
        }
        // _sync_creator_account
        if ((!ignoreNull || entity.syncCreatorAccount != null) && (acceptColumns == null || acceptColumns.contains("_sync_creator_account"))) {
            values.put("_sync_creator_account", entity.syncCreatorAccount);
        }
        // _sync_creator_name
        if ((!ignoreNull || entity.syncCreatorName != null) && (acceptColumns == null || acceptColumns.contains("_sync_creator_name"))) {
            values.put("_sync_creator_name", entity.syncCreatorName);
        }
        // _sync_creator_avatar
        if ((!ignoreNull || entity.syncCreatorAvatar != null) && (acceptColumns == null || acceptColumns.contains("_sync_creator_avatar"))) {
            values.put("_sync_creator_avatar", entity.syncCreatorAvatar);
        }
        // _sync_creator_authn_id
        if ((!ignoreNull || entity.syncCreatorAuthnId != null) && (acceptColumns == null || acceptColumns.contains("_sync_creator_authn_id"))) {
            values.put("_sync_creator_authn_id", entity.syncCreatorAuthnId);
        }
        // _sync_last_modified
        if ((!ignoreNull || entity.syncLastModified != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modified"))) {
            values.put("_sync_last_modified", entity.syncLastModified);
        }
        // _sync_last_modifier_account
        if ((!ignoreNull || entity.syncLastModifierAccount != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modifier_account"))) {
            values.put("_sync_last_modifier_account", entity.syncLastModifierAccount);
        }
        // _sync_last_modifier_name
        if ((!ignoreNull || entity.syncLastModifierName != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modifier_name"))) {
            values.put("_sync_last_modifier_name", entity.syncLastModifierName);
        }
        // _sync_last_modifier_avatar
        if ((!ignoreNull || entity.syncLastModifierAvatar != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modifier_avatar"))) {
            values.put("_sync_last_modifier_avatar", entity.syncLastModifierAvatar);
        }
        // _sync_last_modifier_authn_id
        if ((!ignoreNull || entity.syncLastModifierAuthnId != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_modifier_authn_id"))) {
            values.put("_sync_last_modifier_authn_id", entity.syncLastModifierAuthnId);
        }
        // _sync_dirty
        if ((!ignoreNull || entity.syncDirty != null) && (acceptColumns == null || acceptColumns.contains("_sync_dirty"))) {
            // As in fillValues, a null syncDirty that passes the ignoreNull test is stored as 0.
            values.put("_sync_dirty", (entity.syncDirty != null && entity.syncDirty) ? 1 : 0);
        }
        // _sync_failure
        if ((!ignoreNull || entity.syncFailure != null) && (acceptColumns == null || acceptColumns.contains("_sync_failure"))) {
            values.put("_sync_failure", entity.syncFailure);
        }
        // _sync_last_status
        if ((!ignoreNull || entity.syncLastStatus != null) && (acceptColumns == null || acceptColumns.contains("_sync_last_status"))) {
            values.put("_sync_last_status", entity.syncLastStatus);
        }
        // _sync_event_id
        if ((!ignoreNull || entity.syncEventId != null) && (acceptColumns == null || acceptColumns.contains("_sync_event_id"))) {
            values.put("_sync_event_id", entity.syncEventId);
        }
        // _sync_calendar_id
        if ((!ignoreNull || entity.syncCalendarId != null) && (acceptColumns == null || acceptColumns.contains("_sync_calendar_id"))) {
            values.put("_sync_calendar_id", entity.syncCalendarId);
        }
        return values;
    }

    /**
     * Table-wide content URI, the same object every call.
     */
    @Override
    public Uri defaultUri() {
        return cancelledEventUri;
    }

    /**
     * Position i in this array is read as cursor index i by readRow, so inserting, removing or
     * reordering an entry shifts every later index and must be matched there. The inline numbers
     * count positions from 0 to 24.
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
     * CancelledEventRowHandler holds no fields, so this one static instance can serve every
     * caller; createMapper hands out this same object each time.
     */
    public static final CancelledEventRowHandler cancelledEventRowHandler = new CancelledEventRowHandler();

    /**
     * Returns the shared static array itself, the same one getColumns returns, so queries built
     * from it and readRow agree on column positions.
     */
    @Override
    public String[] buildProjection() {
        return cancelledEventProjection;
    }

    @Override
    public RowMapper<CancelledEvent> createMapper() {
        return cancelledEventRowHandler;
    }

    /**
     * SQL table name; it is a separate string from the cancelledevent path in the content URI, and
     * changing one does not change the other.
     */
    @Override
    public String getTableName() {
        return "cancelled_events";
    }

    /**
     * ContentUris.withAppendedId adds the id as a final path segment, so id 42 gives
     * cancelledEventUri followed by /42; the parameter is a primitive long, so there is no null
     * case.
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(cancelledEventUri, id);
    }

    /**
     * Maps one cursor row onto a CancelledEvent purely by column position and keeps no state of
     * its own.
     */
    public static class CancelledEventRowHandler implements RowMapper<CancelledEvent> {
        /**
         * Fills the given entity from the cursor's current row; the cursor must already be
         * positioned on a row and carry its columns in cancelledEventProjection order. event_id,
         * calendar_id, recurring_timezone, recurring_begin_offset, recurring_begin and
         * _sync_failure are assigned only when not NULL, so for those a NULL column leaves
         * whatever the entity already held. Every other column, _id included, sets its field to
         * null on NULL. A NULL _sync_dirty reads back as null, even though fillValues writes a
         * null syncDirty as 0.
         */
        @Override
        public void readRow(Cursor cursor, CancelledEvent entity) {
            // _id
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // event_id
            if (!cursor.isNull(1)) entity.eventId = cursor.getLong(1);
            // calendar_id
            if (!cursor.isNull(2)) entity.calendarId = cursor.getLong(2);
            // recurring_timezone
            if (!cursor.isNull(3)) entity.recurringTimezone = cursor.getString(3);
            // recurring_begin_offset
            if (!cursor.isNull(4)) entity.recurringBeginOffset = cursor.getInt(4);
            // recurring_begin
            if (!cursor.isNull(5)) entity.recurringBegin = cursor.getLong(5);
            // recurring_begin_day
            entity.recurringBeginDay = cursor.isNull(6) ? null : cursor.getInt(6);
            // recurring_begin_minute
            entity.recurringBeginMinute = cursor.isNull(7) ? null : cursor.getInt(7);
            // _sync_account
            entity.syncAccount = cursor.isNull(8) ? null : cursor.getString(8);
            // _sync_id
            entity.syncId = cursor.isNull(9) ? null : cursor.getString(9);
            // _sync_created
            entity.syncCreated = cursor.isNull(10) ? null : cursor.getLong(10);
            // _sync_creator_account
            entity.syncCreatorAccount = cursor.isNull(11) ? null : cursor.getString(11);
            // _sync_creator_name
            entity.syncCreatorName = cursor.isNull(12) ? null : cursor.getString(12);
            // _sync_creator_avatar
            entity.syncCreatorAvatar = cursor.isNull(13) ? null : cursor.getString(13);
            // _sync_creator_authn_id
            entity.syncCreatorAuthnId = cursor.isNull(14) ? null : cursor.getString(14);
            // _sync_last_modified
            entity.syncLastModified = cursor.isNull(15) ? null : cursor.getLong(15);
            // _sync_last_modifier_account
            entity.syncLastModifierAccount = cursor.isNull(16) ? null : cursor.getString(16);
            // _sync_last_modifier_name
            entity.syncLastModifierName = cursor.isNull(17) ? null : cursor.getString(17);
            // _sync_last_modifier_avatar
            entity.syncLastModifierAvatar = cursor.isNull(18) ? null : cursor.getString(18);
            // _sync_last_modifier_authn_id
            entity.syncLastModifierAuthnId = cursor.isNull(19) ? null : cursor.getString(19);
            // _sync_dirty
            entity.syncDirty = cursor.isNull(20) ? null : SqlUtils.intToBoolean(cursor.getInt(20));
            // _sync_failure
            if (!cursor.isNull(21)) entity.syncFailure = cursor.getInt(21);
            // _sync_last_status
            entity.syncLastStatus = cursor.isNull(22) ? null : cursor.getString(22);
            // _sync_event_id
            entity.syncEventId = cursor.isNull(23) ? null : cursor.getString(23);
            // _sync_calendar_id
            entity.syncCalendarId = cursor.isNull(24) ? null : cursor.getString(24);
        }

        /**
         * Same array as buildProjection, so the mapper and the DAO describe identical columns in
         * identical order.
         */
        @Override
        public String[] getColumns() {
            return cancelledEventProjection;
        }

        /**
         * Supplies a new CancelledEvent for readRow to fill.
         */
        @Override
        public CancelledEvent newEntity() {
            return new CancelledEvent();
        }
    }

}
