/*
 * Maps rows of the calendar set join to CalendarSetData by column position. Queries go through the
 * URIs built here, while inserts and updates put no columns of their own. Its table name is that
 * of calendar_sets, the main table of the join.
 */
package com.quatefen.sdk_provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;
import app.db.args.SqlUtils;
import calendarset.CalendarSetData;

/**
 * Read-only DAO of the calendar set join (calendar_sets, calendar_sub_sets, calendar_sub_set_tags).
 * The provider answers only queries on getCalendarSetUri; the rows are written through the DAOs
 * of the three tables.
 */
public class CalendarSetDataDao extends TableDao<CalendarSetData> {

    /** readRow reads by position, in this order. */
    public static final String[] columns = new String[]{
            "_id",
            "main_visible",
            "main_service_id",
            "main_calendar_id",
            "sub_id",
            "sub_visible",
            "sub_service_id",
            "sub_calendar_id",
            "sub_color",
            "tag_id",
            "tag_visible",
            "tag_tag",
            "tag_color"
    };

    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/calendarsetdata");

    public static class CalendarSetDataRowHandler implements RowMapper<CalendarSetData> {
        @Override
        public CalendarSetData newEntity() {
            return new CalendarSetData();
        }

        @Override
        public String[] getColumns() {
            return columns;
        }

        @Override
        public void readRow(Cursor cursor, CalendarSetData entity) {
            // Each column index matches its position in columns, so reordering that array breaks
            // these reads. Null columns stay null, and flag columns go through intToBoolean.
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            entity.visible = cursor.isNull(1) ? null : SqlUtils.intToBoolean(cursor.getInt(1));
            entity.setType = cursor.isNull(2) ? null : cursor.getString(2);
            entity.setCalendarId = cursor.isNull(3) ? null : cursor.getLong(3);
            entity.subSetId = cursor.isNull(4) ? null : cursor.getLong(4);
            entity.checked = cursor.isNull(5) ? null : SqlUtils.intToBoolean(cursor.getInt(5));
            entity.calendarType = cursor.isNull(6) ? null : cursor.getString(6);
            entity.calendarId = cursor.isNull(7) ? null : cursor.getLong(7);
            // Index 8 is sub_color, so the sub-set's color fills color, while index 12 fills
            // tagColor.
            entity.color = cursor.isNull(8) ? null : cursor.getInt(8);
            entity.tagId = cursor.isNull(9) ? null : cursor.getLong(9);
            entity.tagChecked = cursor.isNull(10) ? null : SqlUtils.intToBoolean(cursor.getInt(10));
            entity.tagName = cursor.isNull(11) ? null : cursor.getString(11);
            entity.tagColor = cursor.isNull(12) ? null : cursor.getInt(12);
        }
    }

    /**
     * One shared mapper returned by createMapper; it keeps no per-row state, since readRow writes
     * only into the entity passed in.
     */
    public static final CalendarSetDataRowHandler rowHandler = new CalendarSetDataRowHandler();

    @Override
    public RowMapper<CalendarSetData> createMapper() {
        return rowHandler;
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public Uri uriForId(long rowId) {
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * The rows of the set kept for one calendar (service id and calendar id of calendar_sets).
     */
    public Uri getCalendarSetUri(String serviceId, Long calendarId) {
        // Serves as the only URI the provider answers for this join. serviceId "s" and calendarId
        // 7 give .../calendarsetdata/fromcalendar/s/7, and a null calendarId becomes the segment
        // "null".
        return contentUri.buildUpon().appendPath("fromcalendar").appendPath(serviceId)
                .appendPath(String.valueOf(calendarId)).build();
    }

    @Override
    public String getTableName() {
        return "calendar_sets";
    }

    @Override
    public String[] buildProjection() {
        // Queries select the same columns, in the same order, that readRow reads by position.
        return columns;
    }

    /** The join has no columns of its own to write; nothing is put. */
    @Override
    public ContentValues fillValues(CalendarSetData row, ContentValues w, boolean isUpdate) {
        return w;
    }

    @Override
    public ContentValues fillValuesFiltered(CalendarSetData row, ContentValues w, boolean isUpdate, Set<String> projection) {
        return w;
    }

    @Override
    public CalendarSetData mergeValues(CalendarSetData row, ContentValues w) {
        // Only the row id is taken back, such as the id a write assigned; all other fields keep
        // their values.
        if (w.containsKey("_id")) {
            row.rowId = w.getAsLong("_id");
        }
        return row;
    }
}
