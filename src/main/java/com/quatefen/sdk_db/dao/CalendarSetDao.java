/*
 * Maps rows of the calendar_sets table to and from QuatefenContract.CalendarSet objects for the
 * TableDao base class, which receives the column list, content URI, table name and mapper through
 * the overrides below. Reading goes through the shared rowHandler, whose readRow takes cursor
 * columns by position in the order of columns. Writing goes through fillValues or
 * fillValuesFiltered, which copy an entity into ContentValues, and mergeValues copies
 * ContentValues back onto an entity. On update, null fields are left out so only set fields are
 * written.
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
 * カレンダーセット テーブルのDAO
 */
public class CalendarSetDao extends TableDao<QuatefenContract.CalendarSet> {

    /**
     * Order matters: readRow reads index 0 to 3 in exactly this order, so adding or reordering a
     * name here must be mirrored there. The same array is also the projection and the mapper's
     * column list.
     */
    public static final String[] columns = new String[]{
            "_id",
            "visible",
            "service_id",
            "calendar_id"
    };

    /**
     * Holds no state, so the single static rowHandler instance serves every query.
     */
    public static class CalendarSetRowHandler implements RowMapper<QuatefenContract.CalendarSet> {
        @Override
        public QuatefenContract.CalendarSet newEntity() {
            return new QuatefenContract.CalendarSet();
        }

        @Override
        public String[] getColumns() {
            return columns;
        }

        @Override
        public void readRow(Cursor cursor, QuatefenContract.CalendarSet entity) {
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // A NULL cell gives null, not false, and fillValues later treats null as not set on
            // update.
            entity.visible = cursor.isNull(1) ? null : SqlUtils.intToBoolean(cursor.getInt(1));
            // a NULL column keeps the entity's current value
            if (!cursor.isNull(2)) {
                // The entity's setName carries the service_id column here and in both fill methods
                // and mergeValues.
                entity.setName = cursor.getString(2);
            }
            entity.setId = cursor.isNull(3) ? null : cursor.getLong(3);
        }
    }

    public static final CalendarSetRowHandler rowHandler = new CalendarSetRowHandler();

    @Override
    public RowMapper<QuatefenContract.CalendarSet> createMapper() {
        return rowHandler;
    }

    /**
     * Base URI under the contract's authority. For example, uriForId(42) appends the id to give
     * .../calendarset/42.
     */
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarset");

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String getTableName() {
        return "calendar_sets";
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
    public ContentValues fillValues(QuatefenContract.CalendarSet row, ContentValues w, boolean isUpdate) {
        // _id is put only when known, so an entity with a null rowId produces values without _id,
        // even on insert.
        if (row.rowId != null) {
            w.put("_id", row.rowId);
        }
        // On insert visible is always written, with null stored as 0. On update a null visible is
        // skipped. Example: visible=null with isUpdate=false puts 0; with isUpdate=true it puts
        // nothing.
        if (!isUpdate || row.visible != null) {
            w.put("visible", row.visible != null && row.visible ? 1 : 0);
        }
        if (!isUpdate || row.setName != null) {
            w.put("service_id", row.setName);
        }
        if (!isUpdate || row.setId != null) {
            w.put("calendar_id", row.setId);
        }
        return w;
    }

    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.CalendarSet row, ContentValues w, boolean isUpdate, Set<String> projection) {
        // Same rules as fillValues, except a column is written only when projection is null or
        // names it. Example: an update with projection {visible} and visible=true yields just
        // visible=1.
        if (row.rowId != null && (projection == null || projection.contains("_id"))) {
            w.put("_id", row.rowId);
        }
        if ((!isUpdate || row.visible != null) && (projection == null || projection.contains("visible"))) {
            w.put("visible", row.visible != null && row.visible ? 1 : 0);
        }
        if ((!isUpdate || row.setName != null) && (projection == null || projection.contains("service_id"))) {
            w.put("service_id", row.setName);
        }
        if ((!isUpdate || row.setId != null) && (projection == null || projection.contains("calendar_id"))) {
            w.put("calendar_id", row.setId);
        }
        return w;
    }

    @Override
    public QuatefenContract.CalendarSet mergeValues(QuatefenContract.CalendarSet row, ContentValues w) {
        // Only keys present in w are applied, so other fields keep their values. A key present
        // with a null value sets the field to null.
        if (w.containsKey("_id")) {
            row.rowId = w.getAsLong("_id");
        }
        if (w.containsKey("visible")) {
            // Any non-zero integer means true. A null value gives false, not null.
            row.visible = w.getAsInteger("visible") != null
                    && w.getAsInteger("visible") != 0;
        }
        if (w.containsKey("service_id")) {
            row.setName = w.getAsString("service_id");
        }
        if (w.containsKey("calendar_id")) {
            row.setId = w.getAsLong("calendar_id");
        }
        return row;
    }

}
