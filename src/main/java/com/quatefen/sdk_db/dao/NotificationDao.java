/*
 * Translates QuatefenContract.Notification entities to and from rows of the fourteen-column
 * notifications table. fillValues and fillValuesFiltered build ContentValues from an entity, and
 * mergeValues applies ContentValues to an existing entity. The shared rowHandler fills an entity
 * from a Cursor by column index. The projection array sets the one column order used by
 * buildProjection, getColumns and readRow, so indices 0 to 13 in readRow must follow it. The
 * release and end dates are each stored as three columns: a timezone string, an integer offset and
 * a long date.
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
 * Maps QuatefenContract.Notification to the notifications table and its content URI. The fourteen
 * columns are paired with entity fields only by the methods below.
 */
public class NotificationDao extends TableDao<QuatefenContract.Notification> {
    /**
     * defaultUri returns this URI and uriForId appends row ids to it. Its path segment
     * notification differs from the table name notifications.
     */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/notification");

    /**
     * Positions matter. readRow reads _id at 0, calendar_id at 1, value at 2 and status at 3, the
     * release_date group at 4 to 6 and the end_date group at 7 to 9. It then reads _updated at 10,
     * _sync_id at 11, _sync_calendar_id at 12 and _sync_version at 13.
     */
    public static final String[] projection = new String[]{
            "_id",
            "calendar_id",
            "value",
            "status",
            "release_date_timezone",
            "release_date_offset",
            "release_date",
            "end_date_timezone",
            "end_date_offset",
            "end_date",
            "_updated",
            "_sync_id",
            "_sync_calendar_id",
            "_sync_version"
    };

    /**
     * Each field changes only when its key is present, and a present key with a null value clears
     * the field. Longs are read for calendar_id, both dates, _updated and _sync_version, Integers
     * for the two offsets and strings for the rest. ContentValues returns null for a value it
     * cannot convert, so a non-numeric string under release_date also clears releaseDate.
     */
    @Override
    public QuatefenContract.Notification mergeValues(QuatefenContract.Notification entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("calendar_id")) {
            entity.calendarId = values.getAsLong("calendar_id");
        }
        if (values.containsKey("value")) {
            entity.value = values.getAsString("value");
        }
        if (values.containsKey("status")) {
            entity.status = values.getAsString("status");
        }
        if (values.containsKey("release_date_timezone")) {
            entity.releaseDateTimezone = values.getAsString("release_date_timezone");
        }
        if (values.containsKey("release_date_offset")) {
            entity.releaseDateOffset = values.getAsInteger("release_date_offset");
        }
        if (values.containsKey("release_date")) {
            entity.releaseDate = values.getAsLong("release_date");
        }
        if (values.containsKey("end_date_timezone")) {
            entity.endDateTimezone = values.getAsString("end_date_timezone");
        }
        if (values.containsKey("end_date_offset")) {
            entity.endDateOffset = values.getAsInteger("end_date_offset");
        }
        if (values.containsKey("end_date")) {
            entity.endDate = values.getAsLong("end_date");
        }
        // The four underscore-prefixed columns map to updated, syncId, syncCalendarId and
        // syncVersion. Callers must use the underscored keys, or those fields are left unchanged.
        if (values.containsKey("_updated")) {
            entity.updated = values.getAsLong("_updated");
        }
        if (values.containsKey("_sync_id")) {
            entity.syncId = values.getAsString("_sync_id");
        }
        if (values.containsKey("_sync_calendar_id")) {
            entity.syncCalendarId = values.getAsString("_sync_calendar_id");
        }
        if (values.containsKey("_sync_version")) {
            entity.syncVersion = values.getAsLong("_sync_version");
        }
        return entity;
    }

    // With ignoreNull set, null fields are left out of the values.
    @Override
    public ContentValues fillValues(QuatefenContract.Notification entity, ContentValues values, boolean ignoreNull) {
        // _id appears only when rowId is set, even with ignoreNull false. The other thirteen
        // columns all appear when ignoreNull is false, null ones as explicit nulls.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.calendarId != null) {
            values.put("calendar_id", entity.calendarId);
        }
        if (!ignoreNull || entity.value != null) {
            values.put("value", entity.value);
        }
        if (!ignoreNull || entity.status != null) {
            values.put("status", entity.status);
        }
        if (!ignoreNull || entity.releaseDateTimezone != null) {
            values.put("release_date_timezone", entity.releaseDateTimezone);
        }
        if (!ignoreNull || entity.releaseDateOffset != null) {
            values.put("release_date_offset", entity.releaseDateOffset);
        }
        if (!ignoreNull || entity.releaseDate != null) {
            values.put("release_date", entity.releaseDate);
        }
        if (!ignoreNull || entity.endDateTimezone != null) {
            values.put("end_date_timezone", entity.endDateTimezone);
        }
        if (!ignoreNull || entity.endDateOffset != null) {
            values.put("end_date_offset", entity.endDateOffset);
        }
        if (!ignoreNull || entity.endDate != null) {
            values.put("end_date", entity.endDate);
        }
        if (!ignoreNull || entity.updated != null) {
            values.put("_updated", entity.updated);
        }
        if (!ignoreNull || entity.syncId != null) {
            values.put("_sync_id", entity.syncId);
        }
        if (!ignoreNull || entity.syncCalendarId != null) {
            values.put("_sync_calendar_id", entity.syncCalendarId);
        }
        if (!ignoreNull || entity.syncVersion != null) {
            values.put("_sync_version", entity.syncVersion);
        }
        return values;
    }

    /**
     * Same null rule as fillValues, plus a column is kept only if its name is in filteredProperty;
     * null means keep all and an empty set keeps none. Names carry the column's underscore, so
     * "_updated" selects updated while "updated" matches nothing. Example: filteredProperty
     * {"status", "end_date"}, ignoreNull true, status "x" and endDate null give just status=x.
     */
    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.Notification entity, ContentValues values, boolean ignoreNull, Set<String> filteredProperty) {
        if (entity.rowId != null && (filteredProperty == null || filteredProperty.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!ignoreNull || entity.calendarId != null) && (filteredProperty == null || filteredProperty.contains("calendar_id"))) {
            values.put("calendar_id", entity.calendarId);
        }
        if ((!ignoreNull || entity.value != null) && (filteredProperty == null || filteredProperty.contains("value"))) {
            values.put("value", entity.value);
        }
        if ((!ignoreNull || entity.status != null) && (filteredProperty == null || filteredProperty.contains("status"))) {
            values.put("status", entity.status);
        }
        if ((!ignoreNull || entity.releaseDateTimezone != null) && (filteredProperty == null || filteredProperty.contains("release_date_timezone"))) {
            values.put("release_date_timezone", entity.releaseDateTimezone);
        }
        if ((!ignoreNull || entity.releaseDateOffset != null) && (filteredProperty == null || filteredProperty.contains("release_date_offset"))) {
            values.put("release_date_offset", entity.releaseDateOffset);
        }
        if ((!ignoreNull || entity.releaseDate != null) && (filteredProperty == null || filteredProperty.contains("release_date"))) {
            values.put("release_date", entity.releaseDate);
        }
        if ((!ignoreNull || entity.endDateTimezone != null) && (filteredProperty == null || filteredProperty.contains("end_date_timezone"))) {
            values.put("end_date_timezone", entity.endDateTimezone);
        }
        if ((!ignoreNull || entity.endDateOffset != null) && (filteredProperty == null || filteredProperty.contains("end_date_offset"))) {
            values.put("end_date_offset", entity.endDateOffset);
        }
        if ((!ignoreNull || entity.endDate != null) && (filteredProperty == null || filteredProperty.contains("end_date"))) {
            values.put("end_date", entity.endDate);
        }
        if ((!ignoreNull || entity.updated != null) && (filteredProperty == null || filteredProperty.contains("_updated"))) {
            values.put("_updated", entity.updated);
        }
        if ((!ignoreNull || entity.syncId != null) && (filteredProperty == null || filteredProperty.contains("_sync_id"))) {
            values.put("_sync_id", entity.syncId);
        }
        if ((!ignoreNull || entity.syncCalendarId != null) && (filteredProperty == null || filteredProperty.contains("_sync_calendar_id"))) {
            values.put("_sync_calendar_id", entity.syncCalendarId);
        }
        if ((!ignoreNull || entity.syncVersion != null) && (filteredProperty == null || filteredProperty.contains("_sync_version"))) {
            values.put("_sync_version", entity.syncVersion);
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
    public RowMapper<QuatefenContract.Notification> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "notifications";
    }

    /**
     * rowId 3 gives the notification URI with /3 appended, through ContentUris.withAppendedId.
     */
    @Override
    public Uri uriForId(long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * The handler class has no fields, so createMapper hands this single instance to every caller.
     */
    public static final NotificationRowHandler rowHandler = new NotificationRowHandler();
    public static class NotificationRowHandler implements RowMapper<QuatefenContract.Notification> {
        /**
         * Assumes the cursor was built with projection, since each column is read by its index.
         * getInt is used for the two offsets and getLong for ids, dates, _updated and
         * _sync_version.
         */
        @Override
        public void readRow(Cursor cursor, QuatefenContract.Notification entity) {
            entity.rowId = (cursor.isNull(0)) ? null : cursor.getLong(0);
            // calendarId, status, releaseDateTimezone, releaseDateOffset and releaseDate keep their
            // old values when the column is NULL. rowId, value and the fields from index 7 on are
            // reset to null.
            // A reused entity can mix old and new values in the first group.
            if (!cursor.isNull(1)) {
                entity.calendarId = cursor.getLong(1);
            }
            entity.value = (cursor.isNull(2)) ? null : cursor.getString(2);
            if (!cursor.isNull(3)) {
                entity.status = cursor.getString(3);
            }
            if (!cursor.isNull(4)) {
                entity.releaseDateTimezone = cursor.getString(4);
            }
            if (!cursor.isNull(5)) {
                entity.releaseDateOffset = cursor.getInt(5);
            }
            if (!cursor.isNull(6)) {
                entity.releaseDate = cursor.getLong(6);
            }
            entity.endDateTimezone = (cursor.isNull(7)) ? null : cursor.getString(7);
            entity.endDateOffset = (cursor.isNull(8)) ? null : cursor.getInt(8);
            entity.endDate = (cursor.isNull(9)) ? null : cursor.getLong(9);
            entity.updated = (cursor.isNull(10)) ? null : cursor.getLong(10);
            entity.syncId = (cursor.isNull(11)) ? null : cursor.getString(11);
            entity.syncCalendarId = (cursor.isNull(12)) ? null : cursor.getString(12);
            entity.syncVersion = (cursor.isNull(13)) ? null : cursor.getLong(13);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public QuatefenContract.Notification newEntity() {
            return new QuatefenContract.Notification();
        }
    }
}
