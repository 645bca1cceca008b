/*
 * Maps rows of the calendar_sub_sets table to and from QuatefenContract.CalendarSubSet objects for
 * TableDao. readRow in the shared rowHandler reads cursor columns by index in the order of
 * columns. fillValues and fillValuesFiltered write entity fields into ContentValues, and
 * mergeValues copies them back. Field and column names differ: setId goes in calendar_set_id,
 * subSetName in service_id, calendarId in calendar_id and subSetOrder in color. All four of these
 * methods keep that same pairing.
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
import app.db.args.SqlUtils;

/**
 * カレンダー サブセット テーブルのDAO
 */
public class CalendarSubSetDao extends TableDao<QuatefenContract.CalendarSubSet> {

    /**
     * readRow reads these six columns by position, 0 to 5. Any change in order must be matched
     * there and in every method that uses these column names.
     */
    public static final String[] columns = new String[]{
            "_id",
            "visible",
            "calendar_set_id",
            "service_id",
            "calendar_id",
            "color",
    };

    /**
     * Holds no state. createMapper hands out the one static rowHandler.
     */
    public static class CalendarSubSetRowHandler implements RowMapper<QuatefenContract.CalendarSubSet> {
        @Override
        public QuatefenContract.CalendarSubSet newEntity() {
            return new QuatefenContract.CalendarSubSet();
        }

        @Override
        public String[] getColumns() {
            return columns;
        }

        @Override
        public void readRow(Cursor cursor, QuatefenContract.CalendarSubSet entity) {
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // NULL becomes null rather than false. Otherwise the stored integer is converted by
            // SqlUtils.intToBoolean.
            entity.visible = cursor.isNull(1) ? null : SqlUtils.intToBoolean(cursor.getInt(1));
            // a NULL column keeps the entity's current value
            if (!cursor.isNull(2)) {
                entity.setId = cursor.getLong(2);
            }
            if (!cursor.isNull(3)) {
                entity.subSetName = cursor.getString(3);
            }
            // Unlike the guarded columns, a NULL calendar_id overwrites calendarId with null.
            entity.calendarId = cursor.isNull(4) ? null : cursor.getLong(4);
            if (!cursor.isNull(5)) {
                // The integer in the color column becomes subSetOrder.
                entity.subSetOrder = cursor.getInt(5);
            }
        }
    }

    public static final CalendarSubSetRowHandler rowHandler = new CalendarSubSetRowHandler();

    @Override
    public RowMapper<QuatefenContract.CalendarSubSet> createMapper() {
        return rowHandler;
    }

    /**
     * Collection URI. uriForId appends a row id, so 7 gives .../calendarsubset/7.
     */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarsubset");

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String getTableName() {
        return "calendar_sub_sets";
    }

    @Override
    public String[] buildProjection() {
        return columns;
    }

    @Override
    public Uri uriForId(long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public ContentValues fillValues(QuatefenContract.CalendarSubSet row, ContentValues w, boolean isUpdate) {
        // _id is written only when rowId is set, on insert as on update.
        if (row.rowId != null) {
            w.put("_id", row.rowId);
        }
        // On insert a null visible is written as 0. On update a null visible is skipped, so the
        // stored flag is kept.
        if (!isUpdate || row.visible != null) {
            w.put("visible", row.visible != null && row.visible ? 1 : 0);
        }
        if (!isUpdate || row.setId != null) {
            w.put("calendar_set_id", row.setId);
        }
        if (!isUpdate || row.subSetName != null) {
            w.put("service_id", row.subSetName);
        }
        if (!isUpdate || row.calendarId != null) {
            w.put("calendar_id", row.calendarId);
        }
        if (!isUpdate || row.subSetOrder != null) {
            // subSetOrder is stored in color. On insert a null is put as an explicit null value.
            w.put("color", row.subSetOrder);
        }
        return w;
    }

    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.CalendarSubSet row, ContentValues w, boolean isUpdate, Set<String> projection) {
        // A column is written only if it passes the fillValues rules and the projection is null or
        // contains its name. Example: an insert with projection {color} writes only color, even as
        // null.
        if (row.rowId != null && (projection == null || projection.contains("_id"))) {
            w.put("_id", row.rowId);
        }
        if ((!isUpdate || row.visible != null) && (projection == null || projection.contains("visible"))) {
            w.put("visible", row.visible != null && row.visible ? 1 : 0);
        }
        if ((!isUpdate || row.setId != null) && (projection == null || projection.contains("calendar_set_id"))) {
            w.put("calendar_set_id", row.setId);
        }
        if ((!isUpdate || row.subSetName != null) && (projection == null || projection.contains("service_id"))) {
            w.put("service_id", row.subSetName);
        }
        if ((!isUpdate || row.calendarId != null) && (projection == null || projection.contains("calendar_id"))) {
            w.put("calendar_id", row.calendarId);
        }
        if ((!isUpdate || row.subSetOrder != null) && (projection == null || projection.contains("color"))) {
            w.put("color", row.subSetOrder);
        }
        return w;
    }

    @Override
    public QuatefenContract.CalendarSubSet mergeValues(QuatefenContract.CalendarSubSet row, ContentValues w) {
        // Fields whose key is absent from w are left unchanged.
        if (w.containsKey("_id")) {
            row.rowId = w.getAsLong("_id");
        }
        if (w.containsKey("visible")) {
            // A non-zero integer gives true. Zero or a null value gives false.
            row.visible = w.getAsInteger("visible") != null
                    && w.getAsInteger("visible") != 0;
        }
        if (w.containsKey("calendar_set_id")) {
            row.setId = w.getAsLong("calendar_set_id");
        }
        if (w.containsKey("service_id")) {
            row.subSetName = w.getAsString("service_id");
        }
        if (w.containsKey("calendar_id")) {
            row.calendarId = w.getAsLong("calendar_id");
        }
        if (w.containsKey("color")) {
            // The color key is read back into subSetOrder, matching fillValues.
            row.subSetOrder = w.getAsInteger("color");
        }
        return row;
    }

}
