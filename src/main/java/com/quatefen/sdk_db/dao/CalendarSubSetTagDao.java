/*
 * Maps rows of the calendar_sub_set_tags table to and from QuatefenContract.CalendarSubSetTag
 * objects for TableDao. readRow in the shared rowHandler reads cursor columns by index in the
 * order of columns. fillValues and fillValuesFiltered turn an entity into ContentValues, and
 * mergeValues applies ContentValues back to an entity. The pairing of fields to columns is fixed
 * across all of them: subSetId goes in calendar_set_id, calendarId in calendar_sub_set_id, tagName
 * in service_id, tagTime in calendar_id, tagValue in tag and tagOrder in color. On update, null
 * fields are skipped so only set fields reach the database.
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
 * カレンダー サブセットタグ テーブルのDAO
 */
public class CalendarSubSetTagDao extends TableDao<QuatefenContract.CalendarSubSetTag> {

    /**
     * Position is significant: readRow reads these eight columns by index 0 to 7. Adding or
     * reordering an entry requires matching changes to those indexes.
     */
    public static final String[] columns = new String[]{
            "_id",
            "visible",
            "calendar_set_id",
            "calendar_sub_set_id",
            "service_id",
            "calendar_id",
            "tag",
            "color",
    };

    /**
     * Holds no state. The static rowHandler is the one instance returned by createMapper.
     */
    public static class CalendarSubSetTagRowHandler implements RowMapper<QuatefenContract.CalendarSubSetTag> {
        @Override
        public QuatefenContract.CalendarSubSetTag newEntity() {
            return new QuatefenContract.CalendarSubSetTag();
        }

        @Override
        public String[] getColumns() {
            return columns;
        }

        @Override
        public void readRow(Cursor cursor, QuatefenContract.CalendarSubSetTag entity) {
            // rowId and visible are always overwritten, with null on a NULL cell. Every later
            // column uses the keep-on-NULL rule.
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            entity.visible = cursor.isNull(1) ? null : SqlUtils.intToBoolean(cursor.getInt(1));
            // a NULL column keeps the entity's current value
            if (!cursor.isNull(2)) {
                // Index 2 is calendar_set_id, read into subSetId. Index 3 is calendar_sub_set_id,
                // read into calendarId.
                entity.subSetId = cursor.getLong(2);
            }
            if (!cursor.isNull(3)) {
                entity.calendarId = cursor.getLong(3);
            }
            if (!cursor.isNull(4)) {
                entity.tagName = cursor.getString(4);
            }
            if (!cursor.isNull(5)) {
                // The calendar_id column, index 5, is read as a long into tagTime.
                entity.tagTime = cursor.getLong(5);
            }
            if (!cursor.isNull(6)) {
                entity.tagValue = cursor.getString(6);
            }
            if (!cursor.isNull(7)) {
                // The color column, index 7, becomes tagOrder.
                entity.tagOrder = cursor.getInt(7);
            }
        }
    }

    public static final CalendarSubSetTagRowHandler rowHandler = new CalendarSubSetTagRowHandler();

    @Override
    public RowMapper<QuatefenContract.CalendarSubSetTag> createMapper() {
        return rowHandler;
    }

    /**
     * Collection URI for this table. uriForId appends the row id, so 3 gives
     * .../calendarsubsettag/3.
     */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarsubsettag");

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String getTableName() {
        return "calendar_sub_set_tags";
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
    public ContentValues fillValues(QuatefenContract.CalendarSubSetTag row, ContentValues w, boolean isUpdate) {
        // _id is included only when rowId is non-null, on insert and update alike.
        if (row.rowId != null) {
            w.put("_id", row.rowId);
        }
        // On insert a null visible is stored as 0. On update a null visible is omitted and the
        // stored value stays.
        if (!isUpdate || row.visible != null) {
            w.put("visible", row.visible != null && row.visible ? 1 : 0);
        }
        // On insert every column after _id is written, with nulls as explicit null values. On
        // update a null field leaves its column out.
        if (!isUpdate || row.subSetId != null) {
            w.put("calendar_set_id", row.subSetId);
        }
        if (!isUpdate || row.calendarId != null) {
            w.put("calendar_sub_set_id", row.calendarId);
        }
        if (!isUpdate || row.tagName != null) {
            w.put("service_id", row.tagName);
        }
        // tagTime is stored in calendar_id, mirroring the index 5 read in readRow.
        if (!isUpdate || row.tagTime != null) {
            w.put("calendar_id", row.tagTime);
        }
        if (!isUpdate || row.tagValue != null) {
            w.put("tag", row.tagValue);
        }
        if (!isUpdate || row.tagOrder != null) {
            w.put("color", row.tagOrder);
        }
        return w;
    }

    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.CalendarSubSetTag row, ContentValues w, boolean isUpdate, Set<String> projection) {
        // Each column must pass both the fillValues rule and the projection check, where a null
        // projection means all columns. Example: an update with projection {tag, color}, tagValue
        // "x" and tagOrder null writes only tag="x".
        if (row.rowId != null && (projection == null || projection.contains("_id"))) {
            w.put("_id", row.rowId);
        }
        if ((!isUpdate || row.visible != null) && (projection == null || projection.contains("visible"))) {
            w.put("visible", row.visible != null && row.visible ? 1 : 0);
        }
        if ((!isUpdate || row.subSetId != null) && (projection == null || projection.contains("calendar_set_id"))) {
            w.put("calendar_set_id", row.subSetId);
        }
        if ((!isUpdate || row.calendarId != null) && (projection == null || projection.contains("calendar_sub_set_id"))) {
            w.put("calendar_sub_set_id", row.calendarId);
        }
        if ((!isUpdate || row.tagName != null) && (projection == null || projection.contains("service_id"))) {
            w.put("service_id", row.tagName);
        }
        if ((!isUpdate || row.tagTime != null) && (projection == null || projection.contains("calendar_id"))) {
            w.put("calendar_id", row.tagTime);
        }
        if ((!isUpdate || row.tagValue != null) && (projection == null || projection.contains("tag"))) {
            w.put("tag", row.tagValue);
        }
        if ((!isUpdate || row.tagOrder != null) && (projection == null || projection.contains("color"))) {
            w.put("color", row.tagOrder);
        }
        return w;
    }

    @Override
    public QuatefenContract.CalendarSubSetTag mergeValues(QuatefenContract.CalendarSubSetTag row, ContentValues w) {
        // Only keys present in w change the entity. A key present with a null value sets the field
        // to null.
        if (w.containsKey("_id")) {
            row.rowId = w.getAsLong("_id");
        }
        if (w.containsKey("visible")) {
            // Non-zero means true. Zero or a null value means false, so visible never becomes null
            // here.
            row.visible = w.getAsInteger("visible") != null
                    && w.getAsInteger("visible") != 0;
        }
        if (w.containsKey("calendar_set_id")) {
            row.subSetId = w.getAsLong("calendar_set_id");
        }
        if (w.containsKey("calendar_sub_set_id")) {
            row.calendarId = w.getAsLong("calendar_sub_set_id");
        }
        if (w.containsKey("service_id")) {
            row.tagName = w.getAsString("service_id");
        }
        if (w.containsKey("calendar_id")) {
            // The calendar_id key goes back into tagTime, keeping the same pairing as readRow and
            // fillValues.
            row.tagTime = w.getAsLong("calendar_id");
        }
        if (w.containsKey("tag")) {
            row.tagValue = w.getAsString("tag");
        }
        if (w.containsKey("color")) {
            // The color key is read back into tagOrder, keeping the same pairing as readRow and
            // fillValues.
            row.tagOrder = w.getAsInteger("color");
        }
        return row;
    }

}
