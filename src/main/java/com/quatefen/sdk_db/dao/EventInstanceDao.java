/*
 * Converts between rows of the event_instances table and EventInstance entities through the
 * TableDao overrides. Each row holds an event id and a begin and an end, each stored as a long
 * time value plus integer day and minute columns under expand_ names. The row handler reads the
 * eight columns by index in projection order. mergeValues patches an entity from ContentValues.
 * fillValues and fillValuesFiltered produce ContentValues for full or partial writes, optionally
 * limited to named columns.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.EventInstance;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * {@link EventInstance}
 * に対するCRUD操作を提供します。
 */
public class EventInstanceDao extends TableDao<EventInstance> {
    /**
     * ローダクラスです。
     * @see RowMapper
     */
    public static class EventInstanceRowHandler implements RowMapper<EventInstance> {
        /**
         * Returns the static eight-entry projection, read at call time, so the rowHandler field
         * being declared first does no harm.
         */
        @Override
        public String[] getColumns() {
            return projection;
        }
        @Override
        public EventInstance newEntity() {
            return new EventInstance();
        }
        /**
         * Indexes 0 to 7 must match projection order: id, event id, then begin time, day and
         * minute, then end time, day and minute. Begin and end times use getLong and the day and
         * minute columns use getInt.
         */
        @Override
        public void readRow(Cursor cursor, EventInstance entity) {
            int column = 0;
            entity.rowId = cursor.isNull(column) ? null : cursor.getLong(column);
            column = 1;
            if (!cursor.isNull(column)) {
                entity.eventId = cursor.getLong(column);
            }
            column = 2;
            if (!cursor.isNull(column)) {
                entity.beginTime = cursor.getLong(column);
            }
            column = 3;
            if (!cursor.isNull(column)) {
                entity.beginDay = cursor.getInt(column);
            }
            // Minute columns are set to null on NULL, like _id. A NULL in the time or day columns
            // instead leaves the field as it was, so an entity that is refilled keeps stale times
            // but never stale minutes.
            column = 4;
            entity.beginMinute = cursor.isNull(column) ? null : cursor.getInt(column);
            column = 5;
            if (!cursor.isNull(column)) {
                entity.endTime = cursor.getLong(column);
            }
            column = 6;
            if (!cursor.isNull(column)) {
                entity.endDay = cursor.getInt(column);
            }
            column = 7;
            entity.endMinute = cursor.isNull(column) ? null : cursor.getInt(column);
        }
    }

    /** ローダ */
    public static final EventInstanceRowHandler rowHandler = new EventInstanceRowHandler();
    /** 全カラムのセット */
    public static final String[] projection = new String[]{
        "_id",
        "event_id",
        "expand_begin",
        "expand_begin_day",
        "expand_begin_minute",
        "expand_end",
        "expand_end_day",
        "expand_end_minute",
    };
    /** EventInstanceのContentUri */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventinstance");

    /**
     * Adds the id as a final path segment, so rowId 100 gives contentUri followed by /100.
     */
    @Override
    public Uri uriForId(final long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        return "event_instances";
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
     * Returns the shared static handler, which has no fields and so carries nothing between rows.
     */
    @Override
    public RowMapper<EventInstance> createMapper() {
        return rowHandler;
    }

    /**
     * Copies only the keys present in values, so a ContentValues holding just expand_end changes
     * endTime and nothing else. Times are read with getAsLong and day and minute values with
     * getAsInteger, and a present key holding null clears its field.
     */
    @Override
    public EventInstance mergeValues(
            EventInstance entity,
            ContentValues values) {

        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("event_id")) {
            entity.eventId = values.getAsLong("event_id");
        }

        if (values.containsKey("expand_begin")) {
            entity.beginTime = values.getAsLong("expand_begin");
        }

        if (values.containsKey("expand_begin_day")) {
            entity.beginDay = values.getAsInteger("expand_begin_day");
        }

        if (values.containsKey("expand_begin_minute")) {
            entity.beginMinute = values.getAsInteger("expand_begin_minute");
        }

        if (values.containsKey("expand_end")) {
            entity.endTime = values.getAsLong("expand_end");
        }

        if (values.containsKey("expand_end_day")) {
            entity.endDay = values.getAsInteger("expand_end_day");
        }

        if (values.containsKey("expand_end_minute")) {
            entity.endMinute = values.getAsInteger("expand_end_minute");
        }

        return entity;
    }

    @Override
    public ContentValues fillValues(
            EventInstance entity,
            final ContentValues values,
            final boolean partialUpdate) {

        // _id is written only for a non-null rowId, in both modes.
        if (entity.rowId != null) values.put("_id", entity.rowId);

        // With partialUpdate false, all seven remaining columns are written and nulls are stored
        // as NULL. With true, only non-null fields go in: an entity with eventId 4 and beginTime
        // 1000 yields event_id=4 and expand_begin=1000.
        if (!partialUpdate || entity.eventId != null) values.put("event_id", entity.eventId);

        if (!partialUpdate || entity.beginTime != null) values.put("expand_begin", entity.beginTime);

        if (!partialUpdate || entity.beginDay != null) values.put("expand_begin_day", entity.beginDay);

        if (!partialUpdate || entity.beginMinute != null) values.put("expand_begin_minute", entity.beginMinute);

        if (!partialUpdate || entity.endTime != null) values.put("expand_end", entity.endTime);

        if (!partialUpdate || entity.endDay != null) values.put("expand_end_day", entity.endDay);

        if (!partialUpdate || entity.endMinute != null) values.put("expand_end_minute", entity.endMinute);

        return values;
    }

    /**
     * A column is written only if it passes the fillValues test and is named in updateColumns. A
     * null set disables the filter and an empty set writes nothing. For example, a partial update
     * with {"expand_begin", "expand_end"}, beginTime 1000 and a null endTime writes only
     * expand_begin=1000.
     */
    @Override
    public ContentValues fillValuesFiltered(
            EventInstance entity,
            final ContentValues values,
            final boolean partialUpdate,
            final Set<String> updateColumns) {

        // The _id filter still requires a non-null rowId, so listing _id alone does not force a
        // NULL id.
        if (entity.rowId != null && (updateColumns == null || updateColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }

        if ((!partialUpdate || entity.eventId != null) && (updateColumns == null || updateColumns.contains("event_id"))) {
            values.put("event_id", entity.eventId);
        }

        if ((!partialUpdate || entity.beginTime != null) && (updateColumns == null || updateColumns.contains("expand_begin"))) {
            values.put("expand_begin", entity.beginTime);
        }

        if ((!partialUpdate || entity.beginDay != null) && (updateColumns == null || updateColumns.contains("expand_begin_day"))) {
            values.put("expand_begin_day", entity.beginDay);
        }

        if ((!partialUpdate || entity.beginMinute != null) && (updateColumns == null || updateColumns.contains("expand_begin_minute"))) {
            values.put("expand_begin_minute", entity.beginMinute);
        }

        if ((!partialUpdate || entity.endTime != null) && (updateColumns == null || updateColumns.contains("expand_end"))) {
            values.put("expand_end", entity.endTime);
        }

        if ((!partialUpdate || entity.endDay != null) && (updateColumns == null || updateColumns.contains("expand_end_day"))) {
            values.put("expand_end_day", entity.endDay);
        }

        if ((!partialUpdate || entity.endMinute != null) && (updateColumns == null || updateColumns.contains("expand_end_minute"))) {
            values.put("expand_end_minute", entity.endMinute);
        }

        return values;
    }
}
