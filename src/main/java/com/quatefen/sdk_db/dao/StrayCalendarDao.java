/*
 * Translates QuatefenContract.StrayCalendar entities to and from rows of the five-column
 * stray_calendars table. fillValues and fillValuesFiltered turn an entity into ContentValues, and
 * mergeValues applies ContentValues back onto an entity. The shared rowHandler fills an entity
 * from a Cursor by column position, following the order of projection. The status column pairs
 * with the syncStatus field and sync_calendar_id with syncCalendarId, so any key passed in or
 * filtered on must be the column name.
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
 * Maps QuatefenContract.StrayCalendar to the stray_calendars table and its content URI. The pairing
 * of columns and fields lives only in the methods below.
 */
public class StrayCalendarDao extends TableDao<QuatefenContract.StrayCalendar> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/straycalendar");

    /**
     * readRow reads index 0 as _id, 1 stray_kind, 2 calendar_id, 3 sync_calendar_id and 4 status,
     * so this array and those indices must be reordered together.
     */
    public static final String[] projection = new String[]{
            "_id",
            "stray_kind",
            "calendar_id",
            "sync_calendar_id",
            "status"
    };

    /**
     * Absent keys leave fields unchanged and keys mapped to null clear them; for example {status:
     * null} sets syncStatus to null.
     */
    @Override
    public QuatefenContract.StrayCalendar mergeValues(QuatefenContract.StrayCalendar entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("stray_kind")) {
            entity.strayKind = values.getAsString("stray_kind");
        }
        if (values.containsKey("calendar_id")) {
            entity.calendarId = values.getAsLong("calendar_id");
        }
        if (values.containsKey("sync_calendar_id")) {
            entity.syncCalendarId = values.getAsString("sync_calendar_id");
        }
        if (values.containsKey("status")) {
            entity.syncStatus = values.getAsString("status");
        }
        return entity;
    }

    // With ignoreNull set, null fields are left out of the values.
    @Override
    public ContentValues fillValues(QuatefenContract.StrayCalendar entity, ContentValues values, boolean ignoreNull) {
        // rowId is written only when non-null, whatever ignoreNull says. The other four columns
        // are written as null when ignoreNull is false.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.strayKind != null) {
            values.put("stray_kind", entity.strayKind);
        }
        if (!ignoreNull || entity.calendarId != null) {
            values.put("calendar_id", entity.calendarId);
        }
        if (!ignoreNull || entity.syncCalendarId != null) {
            values.put("sync_calendar_id", entity.syncCalendarId);
        }
        if (!ignoreNull || entity.syncStatus != null) {
            values.put("status", entity.syncStatus);
        }
        return values;
    }

    /**
     * filteredProperty is checked against column names, so keeping syncStatus needs "status" in
     * the set; null keeps every column and an empty set keeps none. With ignoreNull true, a null
     * field is dropped even if its column is listed.
     */
    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.StrayCalendar entity, ContentValues values, boolean ignoreNull, Set<String> filteredProperty) {
        if (entity.rowId != null && (filteredProperty == null || filteredProperty.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!ignoreNull || entity.strayKind != null) && (filteredProperty == null || filteredProperty.contains("stray_kind"))) {
            values.put("stray_kind", entity.strayKind);
        }
        if ((!ignoreNull || entity.calendarId != null) && (filteredProperty == null || filteredProperty.contains("calendar_id"))) {
            values.put("calendar_id", entity.calendarId);
        }
        if ((!ignoreNull || entity.syncCalendarId != null) && (filteredProperty == null || filteredProperty.contains("sync_calendar_id"))) {
            values.put("sync_calendar_id", entity.syncCalendarId);
        }
        if ((!ignoreNull || entity.syncStatus != null) && (filteredProperty == null || filteredProperty.contains("status"))) {
            values.put("status", entity.syncStatus);
        }
        return values;
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String[] buildProjection() {
        return projection;
    }

    @Override
    public RowMapper<QuatefenContract.StrayCalendar> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "stray_calendars";
    }

    @Override
    public Uri uriForId(long rowId) {
        // rowId 5 gives the straycalendar URI with /5 appended.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * Holds no state, so createMapper returns this one instance to every caller.
     */
    public static final StrayCalendarRowHandler rowHandler = new StrayCalendarRowHandler();
    public static class StrayCalendarRowHandler implements RowMapper<QuatefenContract.StrayCalendar> {
        @Override
        public void readRow(Cursor cursor, QuatefenContract.StrayCalendar entity) {
            // rowId and calendarId are reset to null on a NULL column, while strayKind,
            // syncCalendarId and syncStatus keep their earlier value, so a reused entity can mix
            // rows.
            entity.rowId = (cursor.isNull(0)) ? null : cursor.getLong(0);
            if (!cursor.isNull(1)) {
                entity.strayKind = cursor.getString(1);
            }
            entity.calendarId = (cursor.isNull(2)) ? null : cursor.getLong(2);
            if (!cursor.isNull(3)) {
                entity.syncCalendarId = cursor.getString(3);
            }
            if (!cursor.isNull(4)) {
                entity.syncStatus = cursor.getString(4);
            }
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public QuatefenContract.StrayCalendar newEntity() {
            return new QuatefenContract.StrayCalendar();
        }
    }
}
