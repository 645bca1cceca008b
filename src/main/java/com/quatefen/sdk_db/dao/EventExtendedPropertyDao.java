/*
 * Maps rows of the event_extended_properties table, which link an event id to a key and value
 * pair, to EventExtendedProperty entities and back through the TableDao overrides. The nested row
 * handler fills an entity from a cursor by column index in the order of the static projection
 * array. mergeValues patches an entity from ContentValues. fillValues and fillValuesFiltered
 * produce ContentValues for full or partial writes. The key and value columns carry propertyName
 * and propertyValue.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.EventExtendedProperty;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * {@link EventExtendedProperty}
 * に対するCRUD操作を提供します。
 */
public class EventExtendedPropertyDao extends TableDao<EventExtendedProperty> {
    /**
     * ローダクラスです。
     * @see RowMapper
     */
    public static class EventExtendedPropertyRowHandler implements RowMapper<EventExtendedProperty> {
        /**
         * Returns the static projection. The field is read when this is called, so it is already
         * assigned even though rowHandler is declared before it.
         */
        @Override
        public String[] getColumns() {
            return projection;
        }
        @Override
        public EventExtendedProperty newEntity() {
            return new EventExtendedProperty();
        }
        /**
         * Indexes 0 to 3 must match projection order. Only a NULL _id is turned into a null field.
         * A NULL event_id, key or value leaves the existing field alone, so on a fresh entity from
         * newEntity it keeps that entity's default.
         */
        @Override
        public void readRow(Cursor cursor, EventExtendedProperty entity) {
            int column = 0;
            entity.rowId = cursor.isNull(column) ? null : cursor.getLong(column);
            column = 1;
            if (!cursor.isNull(column)) {
                entity.eventId = cursor.getLong(column);
            }
            column = 2;
            if (!cursor.isNull(column)) {
                entity.propertyName = cursor.getString(column);
            }
            column = 3;
            if (!cursor.isNull(column)) {
                entity.propertyValue = cursor.getString(column);
            }
        }
    }

    /** ローダ */
    public static final EventExtendedPropertyRowHandler rowHandler = new EventExtendedPropertyRowHandler();
    /** 全カラムのセット */
    public static final String[] projection = new String[]{
        "_id",
        "event_id",
        "key",
        "value",
    };
    /** EventExtendedPropertyのContentUri */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/eventextendedproperty");

    /**
     * ContentUris.withAppendedId makes contentUri plus a trailing id segment, for example
     * /eventextendedproperty/5 for rowId 5.
     */
    @Override
    public Uri uriForId(final long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public String getTableName() {
        return "event_extended_properties";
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
     * Shares the static handler; it keeps no state between rows or queries.
     */
    @Override
    public RowMapper<EventExtendedProperty> createMapper() {
        return rowHandler;
    }

    /**
     * Copies only the keys that values contains: key goes to propertyName and value goes to
     * propertyValue. A key present with a null value sets the field to null.
     */
    @Override
    public EventExtendedProperty mergeValues(
            EventExtendedProperty entity,
            ContentValues values) {

        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("event_id")) {
            entity.eventId = values.getAsLong("event_id");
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
            EventExtendedProperty entity,
            final ContentValues values,
            final boolean partialUpdate) {

        // _id appears only when rowId is non-null, in both full and partial mode.
        if (entity.rowId != null) values.put("_id", entity.rowId);

        // partialUpdate false writes event_id, key and value even when null, storing NULL.
        // partialUpdate true drops null fields, so an entity with just eventId 3 yields only
        // event_id=3.
        if (!partialUpdate || entity.eventId != null) values.put("event_id", entity.eventId);

        if (!partialUpdate || entity.propertyName != null) values.put("key", entity.propertyName);

        if (!partialUpdate || entity.propertyValue != null) values.put("value", entity.propertyValue);

        return values;
    }

    /**
     * Same choice as fillValues, narrowed to the names in updateColumns. A null set means no
     * narrowing, and an empty set writes nothing. For example, a full update with {"value"} writes
     * value, possibly as NULL, and nothing else.
     */
    @Override
    public ContentValues fillValuesFiltered(
            EventExtendedProperty entity,
            final ContentValues values,
            final boolean partialUpdate,
            final Set<String> updateColumns) {

        if (entity.rowId != null && (updateColumns == null || updateColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }

        if ((!partialUpdate || entity.eventId != null) && (updateColumns == null || updateColumns.contains("event_id"))) {
            values.put("event_id", entity.eventId);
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
