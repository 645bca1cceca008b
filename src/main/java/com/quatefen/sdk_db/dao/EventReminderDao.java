/*
 * Maps rows of the event_reminders table to EventReminder entities and back through the TableDao
 * overrides. Each row holds an event id, a method string and an integer minutes count. The
 * event_id column is held in the field eventRowId. The nested row handler reads cursor columns by
 * index in projection order. mergeValues applies ContentValues to an entity. fillValues and
 * fillValuesFiltered build ContentValues according to partialUpdate and an optional column set.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.EventReminder;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * {@link EventReminder}
 * に対するCRUD操作を提供します。
 */
public class EventReminderDao extends TableDao<EventReminder> {
    /**
     * ローダクラスです。
     * @see RowMapper
     */
    public static class EventReminderRowHandler implements RowMapper<EventReminder> {
        /**
         * Returns the static projection, the same array buildProjection gives, so cursors built
         * from either match readRow's indexes.
         */
        @Override
        public String[] getColumns() {
            return projection;
        }
        @Override
        public EventReminder newEntity() {
            return new EventReminder();
        }
        /**
         * Index 1 is event_id read into eventRowId, and index 3 is minutes read with getInt. Only
         * a NULL _id becomes a null field; NULLs elsewhere leave the entity's fields unchanged.
         */
        @Override
        public void readRow(Cursor cursor, EventReminder entity) {
            int column = 0;
            entity.rowId = cursor.isNull(column) ? null : cursor.getLong(column);
            column = 1;
            if (!cursor.isNull(column)) {
                entity.eventRowId = cursor.getLong(column);
            }
            column = 2;
            if (!cursor.isNull(column)) {
                entity.method = cursor.getString(column);
            }
            column = 3;
            if (!cursor.isNull(column)) {
                entity.minutes = cursor.getInt(column);
            }
        }
    }

    /** ローダ */
    public static final EventReminderRowHandler rowHandler = new EventReminderRowHandler();
    /** 全カラムのセット */
    public static final String[] projection = new String[]{
        "_id",
        "event_id",
        "method",
        "minutes",
    };
    /** EventReminderのContentUri */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventreminder");

    /**
     * Appends the id as the last path segment, so rowId 3 gives contentUri followed by /3.
     */
    @Override
    public Uri uriForId(final long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        return "event_reminders";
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
     * Returns the single static handler, which holds no per-query state.
     */
    @Override
    public RowMapper<EventReminder> createMapper() {
        return rowHandler;
    }

    /**
     * Copies only the keys that values contains. event_id goes into eventRowId and minutes is read
     * with getAsInteger. A present key with a null value clears the field.
     */
    @Override
    public EventReminder mergeValues(
            EventReminder entity,
            ContentValues values) {

        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("event_id")) {
            entity.eventRowId = values.getAsLong("event_id");
        }

        if (values.containsKey("method")) {
            entity.method = values.getAsString("method");
        }

        if (values.containsKey("minutes")) {
            entity.minutes = values.getAsInteger("minutes");
        }

        return entity;
    }

    @Override
    public ContentValues fillValues(
            EventReminder entity,
            final ContentValues values,
            final boolean partialUpdate) {

        // _id is included only when rowId is set, regardless of partialUpdate.
        if (entity.rowId != null) values.put("_id", entity.rowId);

        // A full update writes event_id, method and minutes even when null. A partial update with
        // only minutes 15 set yields just minutes=15.
        if (!partialUpdate || entity.eventRowId != null) values.put("event_id", entity.eventRowId);

        if (!partialUpdate || entity.method != null) values.put("method", entity.method);

        if (!partialUpdate || entity.minutes != null) values.put("minutes", entity.minutes);

        return values;
    }

    /**
     * Both the partialUpdate test and updateColumns must allow a column. A null set means no
     * filter and an empty set writes nothing. For example, a full update with {"method"} writes
     * method, possibly NULL, and no other column.
     */
    @Override
    public ContentValues fillValuesFiltered(
            EventReminder entity,
            final ContentValues values,
            final boolean partialUpdate,
            final Set<String> updateColumns) {

        if (entity.rowId != null && (updateColumns == null || updateColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }

        if ((!partialUpdate || entity.eventRowId != null) && (updateColumns == null || updateColumns.contains("event_id"))) {
            values.put("event_id", entity.eventRowId);
        }

        if ((!partialUpdate || entity.method != null) && (updateColumns == null || updateColumns.contains("method"))) {
            values.put("method", entity.method);
        }

        if ((!partialUpdate || entity.minutes != null) && (updateColumns == null || updateColumns.contains("minutes"))) {
            values.put("minutes", entity.minutes);
        }

        return values;
    }
}
