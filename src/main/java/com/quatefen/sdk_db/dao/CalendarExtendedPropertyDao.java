/*
 * Converts QuatefenContract.CalendarExtendedProperty entities to and from rows of
 * calendar_extended_properties behind the provider's calendarextendedproperty path. The key and
 * value columns map to propertyName and propertyValue, and calendar_id maps to calendarId as a
 * Long. mergeValues and the fill methods exchange data with ContentValues by column name. The
 * shared row handler reads cursors by position, in the order of columns, which is also the array
 * buildProjection returns.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * Maps QuatefenContract.CalendarExtendedProperty to calendar_extended_properties. Each row is one
 * key/value pair tied to a calendar through calendar_id.
 */
public class CalendarExtendedPropertyDao extends TableDao<QuatefenContract.CalendarExtendedProperty> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarextendedproperty");
    /**
     * readRow uses these positions: _id 0, calendar_id 1, key 2 and value 3, so reordering this
     * array changes which field each column lands in.
     */
    public static final String[] columns = new String[]{"_id", "calendar_id", "key", "value"};
    public static final CalendarExtendedPropertyRowHandler rowHandler = new CalendarExtendedPropertyRowHandler();

    public CalendarExtendedPropertyDao() {
    }

    @Override
    public QuatefenContract.CalendarExtendedProperty mergeValues(QuatefenContract.CalendarExtendedProperty property, ContentValues values) {
        if (values.containsKey("_id")) {
            property.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("calendar_id")) {
            // A calendar_id that is null or cannot be read as a long sets calendarId to null.
            property.calendarId = values.getAsLong("calendar_id");
        }

        if (values.containsKey("key")) {
            property.propertyName = values.getAsString("key");
        }

        if (values.containsKey("value")) {
            property.propertyValue = values.getAsString("value");
        }

        return property;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarExtendedProperty property, ContentValues values, boolean skipNulls) {
        // _id goes in only when it is present, independent of skipNulls, so a property without an
        // id never sends a null _id.
        if (property.rowId != null) {
            values.put("_id", property.rowId);
        }

        // When skipNulls is false, null fields are put as explicit nulls; when it is true they are
        // left out, so a property with only propertyValue set and no rowId yields just value.
        if (!skipNulls || property.calendarId != null) {
            values.put("calendar_id", property.calendarId);
        }

        if (!skipNulls || property.propertyName != null) {
            values.put("key", property.propertyName);
        }

        if (!skipNulls || property.propertyValue != null) {
            values.put("value", property.propertyValue);
        }

        return values;
    }

    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.CalendarExtendedProperty property, ContentValues values, boolean skipNulls, Set<String> keys) {
        // keys narrows the written columns, and null allows all of them. With keys {value} and
        // skipNulls false, only value is put, even if propertyValue is null.
        if (property.rowId != null && (keys == null || keys.contains("_id"))) {
            values.put("_id", property.rowId);
        }

        if ((!skipNulls || property.calendarId != null) && (keys == null || keys.contains("calendar_id"))) {
            values.put("calendar_id", property.calendarId);
        }

        if ((!skipNulls || property.propertyName != null) && (keys == null || keys.contains("key"))) {
            values.put("key", property.propertyName);
        }

        if ((!skipNulls || property.propertyValue != null) && (keys == null || keys.contains("value"))) {
            values.put("value", property.propertyValue);
        }

        return values;
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String[] buildProjection() {
        return columns;
    }

    @Override
    public RowMapper<QuatefenContract.CalendarExtendedProperty> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "calendar_extended_properties";
    }

    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    public static class CalendarExtendedPropertyRowHandler implements RowMapper<QuatefenContract.CalendarExtendedProperty> {
        public CalendarExtendedPropertyRowHandler() {
        }

        @Override
        public void readRow(Cursor cursor, QuatefenContract.CalendarExtendedProperty property) {
            // Only _id is reset to null on a SQL NULL; null calendar_id, key or value columns keep
            // whatever the entity already held, so reading into a fresh entity from newEntity
            // avoids carrying over earlier values. Example: row {3, 12, "color", null} gives rowId
            // 3, calendarId 12 and propertyName "color", and leaves propertyValue untouched.
            property.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            if (!cursor.isNull(1)) {
                property.calendarId = cursor.getLong(1);
            }

            if (!cursor.isNull(2)) {
                property.propertyName = cursor.getString(2);
            }

            if (!cursor.isNull(3)) {
                property.propertyValue = cursor.getString(3);
            }

        }

        @Override
        public String[] getColumns() {
            return CalendarExtendedPropertyDao.columns;
        }

        @Override
        public QuatefenContract.CalendarExtendedProperty newEntity() {
            return new QuatefenContract.CalendarExtendedProperty();
        }
    }
}
