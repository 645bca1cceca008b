/*
 * Converts between rows of the cancelled_event_deletions table and CancelledEventDeletion entities
 * over five columns: _id and four sync columns held as strings. mergeValues patches an entity from
 * ContentValues, while fillValues and fillValuesFiltered build ContentValues from an entity, the
 * latter limited to accepted column names. CancelledEventDeletionRowHandler reads cursor rows by
 * position, so queries must use cancelledEventDeletionProjection, which both buildProjection and
 * getColumns return. uriForId appends a row id to cancelledEventDeletionUri.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.CancelledEventDeletion;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * CancelledEventDeletion に対する DAO.
 */
public class CancelledEventDeletionDao extends TableDao<CancelledEventDeletion> {
    /**
     * Content URI from the contract authority and the path cancelledeventdeletion; this path is a
     * separate string from the table name cancelled_event_deletions.
     */
    public static final Uri cancelledEventDeletionUri = Uri.parse("content://" + QuatefenContract.authority + "/cancelledeventdeletion");

    /**
     * Copies only the keys present in values. A present key with a null value sets the field to
     * null. The pairing is _sync_account to syncAccount, _sync_id to syncId, _sync_event_id to
     * syncEventId and _sync_calendar_id to syncCalendarId, all read as strings.
     */
    @Override
    public CancelledEventDeletion mergeValues(CancelledEventDeletion entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("_sync_account")) {
            entity.syncAccount = values.getAsString("_sync_account");
        }
        if (values.containsKey("_sync_id")) {
            entity.syncId = values.getAsString("_sync_id");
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
     * Puts _id only when set. The other four columns are put when ignoreNull is false or the field
     * is non-null, and nulls go in as NULL. Example: an entity with only syncId set gives just
     * _sync_id when ignoreNull is true. When it is false, the result has four keys, three of them
     * NULL.
     */
    @Override
    public ContentValues fillValues(CancelledEventDeletion entity, ContentValues values, boolean ignoreNull) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.syncAccount != null) {
            values.put("_sync_account", entity.syncAccount);
        }
        if (!ignoreNull || entity.syncId != null) {
            values.put("_sync_id", entity.syncId);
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
     * Adds the acceptColumns test to each column of fillValues; null accepts every column and an
     * empty set adds nothing. Example: acceptColumns {"_sync_id"} with ignoreNull false gives only
     * _sync_id, even when syncId is null.
     */
    @Override
    public ContentValues fillValuesFiltered(CancelledEventDeletion entity, ContentValues values, boolean ignoreNull, Set<String> acceptColumns) {
        // _id
        if (entity.rowId != null && (acceptColumns == null || acceptColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        // _sync_account
        if ((!ignoreNull || entity.syncAccount != null) && (acceptColumns == null || acceptColumns.contains("_sync_account"))) {
            values.put("_sync_account", entity.syncAccount);
        }
        // _sync_id
        if ((!ignoreNull || entity.syncId != null) && (acceptColumns == null || acceptColumns.contains("_sync_id"))) {
            values.put("_sync_id", entity.syncId);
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

    @Override
    public Uri defaultUri() {
        return cancelledEventDeletionUri;
    }

    /**
     * Positions 0 to 4 are the cursor indexes readRow uses, so any reorder here must be mirrored
     * there.
     */
    public static final String[] cancelledEventDeletionProjection = new String[] {
                    /*  0 */ "_id",
                    /*  1 */ "_sync_account",
                    /*  2 */ "_sync_id",
                    /*  3 */ "_sync_event_id",
                    /*  4 */ "_sync_calendar_id",
    };

    /**
     * Stateless handler shared by every caller; createMapper returns this same instance.
     */
    public static final CancelledEventDeletionRowHandler cancelledEventDeletionRowHandler = new CancelledEventDeletionRowHandler();

    @Override
    public String[] buildProjection() {
        return cancelledEventDeletionProjection;
    }

    @Override
    public RowMapper<CancelledEventDeletion> createMapper() {
        return cancelledEventDeletionRowHandler;
    }

    @Override
    public String getTableName() {
        return "cancelled_event_deletions";
    }

    /**
     * Appends the id as the last path segment, so id 7 gives cancelledEventDeletionUri followed by
     * /7.
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(cancelledEventDeletionUri, id);
    }

    public static class CancelledEventDeletionRowHandler implements RowMapper<CancelledEventDeletion> {
        /**
         * Needs a cursor positioned on a row with columns in cancelledEventDeletionProjection
         * order. _id and _sync_account become null when NULL. _sync_id, _sync_event_id and
         * _sync_calendar_id are assigned only when not NULL, so a NULL there leaves the entity's
         * earlier value.
         */
        @Override
        public void readRow(Cursor cursor, CancelledEventDeletion entity) {
            // _id
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // _sync_account
            entity.syncAccount = cursor.isNull(1) ? null : cursor.getString(1);
            // _sync_id
            if (!cursor.isNull(2)) entity.syncId = cursor.getString(2);
            // _sync_event_id
            if (!cursor.isNull(3)) entity.syncEventId = cursor.getString(3);
            // _sync_calendar_id
            if (!cursor.isNull(4)) entity.syncCalendarId = cursor.getString(4);
        }

        @Override
        public String[] getColumns() {
            return cancelledEventDeletionProjection;
        }

        @Override
        public CancelledEventDeletion newEntity() {
            return new CancelledEventDeletion();
        }
    }

}
