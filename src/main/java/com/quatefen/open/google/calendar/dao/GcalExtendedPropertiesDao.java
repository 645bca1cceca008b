/*
 * Maps rows of the Android calendar ExtendedProperties provider to GcalContract.ExtendedProperties
 * objects and back, on top of AccountUriProvider. The row handler reads the four columns of
 * extendedPropertiesProjection by position, while fillValues, fillValuesFiltered and mergeValues
 * convert between an entity and ContentValues. Unlike the events DAO, no method here sets a dirty
 * flag, and the static fields are set by their initializers in declaration order.
 */
package com.quatefen.open.google.calendar.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.ExtendedProperties;

import com.quatefen.open.google.calendar.GcalContract;

import java.util.Set;

import app.sync.account.AccountUriProvider;
import app.dao.RowMapper;

/**
 * ExtendedProperties.
 */
public class GcalExtendedPropertiesDao extends AccountUriProvider<GcalContract.ExtendedProperties> {

    /** ExtendedPropertiesの列定義. */
    public static final String[] extendedPropertiesProjection = new String[] {
            ExtendedProperties._ID, // 0
            ExtendedProperties.EVENT_ID,
            ExtendedProperties.NAME,
            ExtendedProperties.VALUE
    };

    /** ExtendedPropertiesのContentUri. */
    public static final Uri extendedPropertiesContentUri = ExtendedProperties.CONTENT_URI;

    /** ExtendedPropertiesのLoaderハンドラ. */
    public static final ExtendedPropetiesRowHandler extendedPropertiesRowHandler = new ExtendedPropetiesRowHandler();

    /**
     * ExtendedPropertiesのRowHandler.
     */
    public static class ExtendedPropetiesRowHandler implements RowMapper<GcalContract.ExtendedProperties> {

        /**
         * Reads by position, so index 0 to 3 must match the order of extendedPropertiesProjection.
         * isNull turns SQL NULL into a Java null.
         */
        @Override
        public void readRow(Cursor cursor, GcalContract.ExtendedProperties out) {
            out.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            out.eventId = cursor.isNull(1) ? null : cursor.getLong(1);
            out.propertyName = cursor.isNull(2) ? null : cursor.getString(2);
            out.propertyValue = cursor.isNull(3) ? null : cursor.getString(3);
        }

        /**
         * Returns a new, empty entity for readRow to fill.
         */
        @Override
        public GcalContract.ExtendedProperties newEntity() {
            return new GcalContract.ExtendedProperties();
        }

        /**
         * Returns the shared projection array itself, so cursor columns match readRow's indices.
         */
        @Override
        public String[] getColumns() {
            return extendedPropertiesProjection;
        }
    }


    /**
     * コンストラクタ.
     */
    public GcalExtendedPropertiesDao() {
        super();
    }

    /**
     * rowId is written only when non-null. The other three columns are written as explicit nulls
     * when ignoreNullField is false and are skipped when null and it is true. Returns the values
     * passed in.
     */
    @Override
    public ContentValues fillValues(GcalContract.ExtendedProperties event, ContentValues values, boolean ignoreNullField) {
        if (event.rowId != null) {
            values.put(ExtendedProperties._ID, event.rowId);
        }
        if (!ignoreNullField || event.eventId != null) {
            values.put(ExtendedProperties.EVENT_ID, event.eventId);
        }
        if (!ignoreNullField || event.propertyName != null) {
            values.put(ExtendedProperties.NAME, event.propertyName);
        }
        if (!ignoreNullField || event.propertyValue != null) {
            values.put(ExtendedProperties.VALUE, event.propertyValue);
        }
        return values;
    }

    /**
     * Adds a column filter on top of fillValues: a null filterColumns admits all four columns, and
     * an empty set admits none.
     */
    @Override
    public ContentValues fillValuesFiltered(
            GcalContract.ExtendedProperties event,
            ContentValues values,
            boolean ignoreNullField,
            Set<String> filterColumns) {

        if (event.rowId != null && (filterColumns == null || filterColumns.contains(ExtendedProperties._ID))) {
            values.put(ExtendedProperties._ID, event.rowId);
        }
        if ((!ignoreNullField || event.eventId != null) && (filterColumns == null || filterColumns.contains(ExtendedProperties.EVENT_ID))) {
            values.put(ExtendedProperties.EVENT_ID, event.eventId);
        }
        if ((!ignoreNullField || event.propertyName != null) && (filterColumns == null || filterColumns.contains(ExtendedProperties.NAME))) {
            values.put(ExtendedProperties.NAME, event.propertyName);
        }
        if ((!ignoreNullField || event.propertyValue != null) && (filterColumns == null || filterColumns.contains(ExtendedProperties.VALUE))) {
            values.put(ExtendedProperties.VALUE, event.propertyValue);
        }
        return values;
    }

    /**
     * Overwrites only the fields whose keys are present in values, including keys mapped to null,
     * and returns the same source object.
     */
    @Override
    public GcalContract.ExtendedProperties mergeValues(GcalContract.ExtendedProperties source, ContentValues values) {
        if (values.containsKey(ExtendedProperties._ID)) {
            source.rowId = values.getAsLong(ExtendedProperties._ID);
        }
        if (values.containsKey(ExtendedProperties.EVENT_ID)) {
            source.eventId = values.getAsLong(ExtendedProperties.EVENT_ID);
        }
        if (values.containsKey(ExtendedProperties.NAME)) {
            source.propertyName = values.getAsString(ExtendedProperties.NAME);
        }
        if (values.containsKey(ExtendedProperties.VALUE)) {
            source.propertyValue = values.getAsString(ExtendedProperties.VALUE);
        }
        return source;
    }

    /**
     * Provider URIs here start from the ExtendedProperties content URI.
     */
    @Override
    protected Uri getBaseUri() {
        return extendedPropertiesContentUri;
    }

    @Override
    public String[] buildProjection() {
        return extendedPropertiesProjection;
    }

    /**
     * Shares the single static handler among all instances.
     */
    @Override
    public RowMapper<GcalContract.ExtendedProperties> createMapper() {
        return extendedPropertiesRowHandler;
    }

    /**
     * Returns null, as this DAO works through provider URIs.
     */
    @Override
    public String getTableName() {
        return null;
    }

    /**
     * Appends the id to the ExtendedProperties URI; id 7 gives that URI followed by "/7".
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(extendedPropertiesContentUri, id);
    }

}
