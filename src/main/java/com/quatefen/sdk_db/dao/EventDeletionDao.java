/*
 * Converts between rows of the event_deletions table and EventDeletion entities, each holding a
 * row id, sync id, sync account and calendar id, through the TableDao overrides. The row handler
 * reads cursor columns by position in the order of the static projection array. mergeValues
 * applies ContentValues to an entity. fillValues and fillValuesFiltered go the other way, picking
 * which columns to write from the partialUpdate flag and an optional column set.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.EventDeletion;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * {@link EventDeletion}
 * に対するCRUD操作を提供します。
 */
public class EventDeletionDao extends TableDao<EventDeletion> {
    /**
     * ローダクラスです。
     * @see RowMapper
     */
    public static class EventDeletionRowHandler implements RowMapper<EventDeletion> {
        /**
         * Same array that buildProjection returns, so a cursor queried with either one lines up
         * with the indexes readRow uses.
         */
        @Override
        public String[] getColumns() {
            return projection;
        }
        @Override
        public EventDeletion newEntity() {
            return new EventDeletion();
        }
        /**
         * Indexes 0 to 3 follow projection order. A NULL _sync_id leaves syncId untouched, whereas
         * a NULL account or calendar column sets the field to null, so an entity being refilled
         * cannot keep an old account or calendar value.
         */
        @Override
        public void readRow(Cursor cursor, EventDeletion entity) {
            int column = 0;
            entity.rowId = cursor.isNull(column) ? null : cursor.getLong(column);
            column = 1;
            if (!cursor.isNull(column)) {
                entity.syncId = cursor.getString(column);
            }
            column = 2;
            entity.syncAccount = cursor.isNull(column) ? null : cursor.getString(column);
            column = 3;
            entity.calendarId = cursor.isNull(column) ? null : cursor.getString(column);
        }
    }

    /** ローダ */
    public static final EventDeletionRowHandler rowHandler = new EventDeletionRowHandler();
    /** 全カラムのセット */
    public static final String[] projection = new String[]{
        "_id",
        "_sync_id",
        "_sync_account",
        "_sync_calendar_id",
    };
    /** EventDeletionのContentUri */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventdeletion");

    /**
     * Appends the id as the last path segment, so rowId 12 gives contentUri followed by /12.
     */
    @Override
    public Uri uriForId(final long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        return "event_deletions";
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String[] buildProjection() {
        return projection;
    }

    /**
     * Returns the single static handler; it has no fields, so one instance serves every call.
     */
    @Override
    public RowMapper<EventDeletion> createMapper() {
        return rowHandler;
    }

    /**
     * Only keys present in values are copied, and a present key with a null value clears its
     * field. The _sync_calendar_id entry goes into calendarId.
     */
    @Override
    public EventDeletion mergeValues(
            EventDeletion entity,
            ContentValues values) {

        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("_sync_id")) {
            entity.syncId = values.getAsString("_sync_id");
        }

        if (values.containsKey("_sync_account")) {
            entity.syncAccount = values.getAsString("_sync_account");
        }

        if (values.containsKey("_sync_calendar_id")) {
            entity.calendarId = values.getAsString("_sync_calendar_id");
        }

        return entity;
    }

    @Override
    public ContentValues fillValues(
            EventDeletion entity,
            final ContentValues values,
            final boolean partialUpdate) {

        // _id is added only for a non-null rowId, in both modes.
        if (entity.rowId != null) values.put("_id", entity.rowId);

        // A full update writes each of the three sync columns, null or not. A partial update with
        // only syncId "abc" set yields just _sync_id=abc.
        if (!partialUpdate || entity.syncId != null) values.put("_sync_id", entity.syncId);

        if (!partialUpdate || entity.syncAccount != null) values.put("_sync_account", entity.syncAccount);

        if (!partialUpdate || entity.calendarId != null) values.put("_sync_calendar_id", entity.calendarId);

        return values;
    }

    /**
     * A column is written only if it passes both the partialUpdate test and the updateColumns
     * test. For example, with partialUpdate true, updateColumns {"_sync_account"} and a null
     * syncAccount, nothing is written at all.
     */
    @Override
    public ContentValues fillValuesFiltered(
            EventDeletion entity,
            final ContentValues values,
            final boolean partialUpdate,
            final Set<String> updateColumns) {

        if (entity.rowId != null && (updateColumns == null || updateColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }

        if ((!partialUpdate || entity.syncId != null) && (updateColumns == null || updateColumns.contains("_sync_id"))) {
            values.put("_sync_id", entity.syncId);
        }

        if ((!partialUpdate || entity.syncAccount != null) && (updateColumns == null || updateColumns.contains("_sync_account"))) {
            values.put("_sync_account", entity.syncAccount);
        }

        if ((!partialUpdate || entity.calendarId != null) && (updateColumns == null || updateColumns.contains("_sync_calendar_id"))) {
            values.put("_sync_calendar_id", entity.calendarId);
        }

        return values;
    }
}
