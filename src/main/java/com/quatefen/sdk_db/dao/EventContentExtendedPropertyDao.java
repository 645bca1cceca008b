/*
 * Converts between rows of the event_content_extended_properties table and
 * EventContentExtendedProperty entities by overriding the TableDao hooks. The nested row handler
 * reads a cursor by column position in the order of the static projection array. mergeValues
 * copies ContentValues entries onto an entity, and fillValues and fillValuesFiltered build
 * ContentValues from one. The columns key and value carry propertyName and propertyValue, so the
 * projection strings and the entity field names do not match one for one.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.EventContentExtendedProperty;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * {@link EventContentExtendedProperty}
 * に対するCRUD操作を提供します。
 */
public class EventContentExtendedPropertyDao extends TableDao<EventContentExtendedProperty> {
    /**
     * ローダクラスです。
     * @see RowMapper
     */
    public static class EventContentExtendedPropertyRowHandler implements RowMapper<EventContentExtendedProperty> {
        /**
         * Hands back the static projection array. The array is read when this method is called,
         * not when the handler is built, so rowHandler being declared above projection does not
         * leave this null.
         */
        @Override
        public String[] getColumns() {
            return projection;
        }
        @Override
        public EventContentExtendedProperty newEntity() {
            return new EventContentExtendedProperty();
        }
        /**
         * Reads by fixed index, so the cursor must list its columns in projection order. If an
         * entry in projection moves without these indexes changing, the data lands in the wrong
         * field, for example the key text going into contentId. A NULL _id sets rowId to null, but
         * a NULL in any other column leaves that field as newEntity or the caller left it.
         */
        @Override
        public void readRow(Cursor cursor, EventContentExtendedProperty entity) {
            int column = 0;
            entity.rowId = cursor.isNull(column) ? null : cursor.getLong(column);
            column = 1;
            if (!cursor.isNull(column)) {
                entity.eventId = cursor.getLong(column);
            }
            column = 2;
            if (!cursor.isNull(column)) {
                entity.contentId = cursor.getString(column);
            }
            column = 3;
            if (!cursor.isNull(column)) {
                entity.propertyName = cursor.getString(column);
            }
            column = 4;
            if (!cursor.isNull(column)) {
                entity.propertyValue = cursor.getString(column);
            }
        }
    }

    /** ローダ */
    public static final EventContentExtendedPropertyRowHandler rowHandler = new EventContentExtendedPropertyRowHandler();
    /** 全カラムのセット */
    public static final String[] projection = new String[]{
        "_id",
        "event_id",
        "content_id",
        "key",
        "value",
    };
    /** EventContentExtendedPropertyのContentUri */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventcontentextendedproperty");

    /**
     * ContentUris.withAppendedId adds the id as a last path segment, so rowId 7 gives contentUri
     * followed by /7.
     */
    @Override
    public Uri uriForId(final long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        return "event_content_extended_properties";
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
     * Returns the shared static handler instead of a new one. The handler class has no fields, so
     * nothing carries over between queries.
     */
    @Override
    public RowMapper<EventContentExtendedProperty> createMapper() {
        return rowHandler;
    }

    /**
     * Copies only the keys present in values, so an entity can be patched from a partial set. A
     * key that is present but holds null clears the field.
     */
    @Override
    public EventContentExtendedProperty mergeValues(
            EventContentExtendedProperty entity,
            ContentValues values) {

        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("event_id")) {
            entity.eventId = values.getAsLong("event_id");
        }

        if (values.containsKey("content_id")) {
            entity.contentId = values.getAsString("content_id");
        }

        if (values.containsKey("key")) {
            entity.propertyName = values.getAsString("key");
        }

        if (values.containsKey("value")) {
            entity.propertyValue = values.getAsString("value");
        }

        return entity;
    }

    @Override
    public ContentValues fillValues(
            EventContentExtendedProperty entity,
            final ContentValues values,
            final boolean partialUpdate) {

        // _id is written only when rowId is set, whatever partialUpdate says, so an entity without
        // an id produces no _id entry.
        if (entity.rowId != null) values.put("_id", entity.rowId);

        // With partialUpdate false each remaining column is written even when null, which stores
        // NULL. With true, null fields are skipped: an entity with only propertyValue "blue"
        // yields just value=blue.
        if (!partialUpdate || entity.eventId != null) values.put("event_id", entity.eventId);

        if (!partialUpdate || entity.contentId != null) values.put("content_id", entity.contentId);

        if (!partialUpdate || entity.propertyName != null) values.put("key", entity.propertyName);

        if (!partialUpdate || entity.propertyValue != null) values.put("value", entity.propertyValue);

        return values;
    }

    /**
     * Applies the fillValues rules and also requires each column to appear in updateColumns. A
     * null set turns the filter off, and an empty set writes nothing. For example, a full update
     * filtered to {"key"} writes key even when propertyName is null, and no other column.
     */
    @Override
    public ContentValues fillValuesFiltered(
            EventContentExtendedProperty entity,
            final ContentValues values,
            final boolean partialUpdate,
            final Set<String> updateColumns) {

        // Even when _id is listed in updateColumns, a null rowId is still not written.
        if (entity.rowId != null && (updateColumns == null || updateColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }

        if ((!partialUpdate || entity.eventId != null) && (updateColumns == null || updateColumns.contains("event_id"))) {
            values.put("event_id", entity.eventId);
        }

        if ((!partialUpdate || entity.contentId != null) && (updateColumns == null || updateColumns.contains("content_id"))) {
            values.put("content_id", entity.contentId);
        }

        if ((!partialUpdate || entity.propertyName != null) && (updateColumns == null || updateColumns.contains("key"))) {
            values.put("key", entity.propertyName);
        }

        if ((!partialUpdate || entity.propertyValue != null) && (updateColumns == null || updateColumns.contains("value"))) {
            values.put("value", entity.propertyValue);
        }

        return values;
    }
}
