/*
 * Maps rows of the calendar_resources table to InternalContract.CalendarResource entities and
 * back. readRow reads by the index order of columns, and mergeValues applies ContentValues onto an
 * entity. fillValues and fillValuesFiltered produce ContentValues with null filtering and an
 * optional column whitelist. The integer column local_dirty is exposed as the Boolean field
 * available and written back as 1 or 0. The type, mime_type and local_value columns are held in
 * resourceType, resourceName and resourceEmail.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;

import java.util.Set;

import app.db.args.SqlUtils;
import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * カレンダーリソース定義のデータアクセスオブジェクトです。
 *
 */
public class CalendarResourceDao extends TableDao<InternalContract.CalendarResource> {

    /**
     * Base URI with the path calendarresource; uriForId appends the row id as the last segment.
     */
    public static final Uri contentUri = Uri.parse("content://"+ InternalContract.AUTHORITY+"/calendarresource");

    /**
     * readRow uses this order by index: 1 is calendar_id, read as a long, 2 is type, read as an
     * int, and 5 is local_dirty, read as a boolean.
     */
    public static final String[] columns = new String[] {
        "_id"
        ,"calendar_id"
        ,"type"
        ,"mime_type"
        ,"local_value"
        ,"local_dirty"
    };

    /**
     * Holds no state, so this single instance is returned by every createMapper call.
     */
    public static final CalendarResourceRowHandler rowHandler = new CalendarResourceRowHandler();

    @Override
    public String getTableName() {
        return "calendar_resources";
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    @Override
    public String[] buildProjection() {
        return columns;
    }

    @Override
    public RowMapper<InternalContract.CalendarResource> createMapper() {
        return rowHandler;
    }

    /**
     * Only present keys are applied. getAsLong and getAsInteger return null for a null or
     * unconvertible value, so calendarId and resourceType can become null.
     */
    @Override
    public InternalContract.CalendarResource mergeValues(InternalContract.CalendarResource entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("calendar_id")) {
            entity.calendarId = values.getAsLong("calendar_id");
        }
        if (values.containsKey("type")) {
            entity.resourceType = values.getAsInteger("type");
        }
        if (values.containsKey("mime_type")) {
            entity.resourceName = values.getAsString("mime_type");
        }
        if (values.containsKey("local_value")) {
            entity.resourceEmail = values.getAsString("local_value");
        }
        if (values.containsKey("local_dirty")) {
            // Unlike the other fields, a null or unconvertible local_dirty gives false, never
            // null. Any non-zero integer, such as 2, gives true.
            entity.available = values.getAsInteger("local_dirty") != null
                    && values.getAsInteger("local_dirty") != 0;
        }
        return entity;
    }

    /**
     * filterNull false writes every column except _id, including nulls; filterNull true skips null
     * fields. _id is sent only when rowId is set.
     */
    @Override
    public ContentValues fillValues(InternalContract.CalendarResource entity, ContentValues values, boolean filterNull) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!filterNull || entity.calendarId != null) {
            values.put("calendar_id", entity.calendarId);
        }
        if (!filterNull || entity.resourceType != null) {
            values.put("type", entity.resourceType);
        }
        if (!filterNull || entity.resourceName != null) {
            values.put("mime_type", entity.resourceName);
        }
        if (!filterNull || entity.resourceEmail != null) {
            values.put("local_value", entity.resourceEmail);
        }
        if (!filterNull || entity.available != null) {
            // Under filterNull false, a null available is stored as 0, so a later read returns
            // false instead of null.
            values.put("local_dirty", entity.available != null && entity.available ? 1 : 0);
        }
        return values;
    }

    /**
     * fieldNames holds column names such as "local_dirty", not field names such as available. A
     * null set lets every column through the null rule.
     */
    @Override
    public ContentValues fillValuesFiltered(InternalContract.CalendarResource entity, ContentValues values, boolean filterNull, Set<String> fieldNames) {
        if (entity.rowId != null && (fieldNames == null || fieldNames.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!filterNull || entity.calendarId != null) && (fieldNames == null || fieldNames.contains("calendar_id"))) {
            values.put("calendar_id", entity.calendarId);
        }
        if ((!filterNull || entity.resourceType != null) && (fieldNames == null || fieldNames.contains("type"))) {
            values.put("type", entity.resourceType);
        }
        if ((!filterNull || entity.resourceName != null) && (fieldNames == null || fieldNames.contains("mime_type"))) {
            values.put("mime_type", entity.resourceName);
        }
        if ((!filterNull || entity.resourceEmail != null) && (fieldNames == null || fieldNames.contains("local_value"))) {
            values.put("local_value", entity.resourceEmail);
        }
        if ((!filterNull || entity.available != null) && (fieldNames == null || fieldNames.contains("local_dirty"))) {
            values.put("local_dirty", entity.available != null && entity.available ? 1 : 0);
        }
        return values;
    }

    /**
     * {@link InternalContract.CalendarResource} エンティティを操作する行ハンドラです。
     *
     */
    public static class CalendarResourceRowHandler implements RowMapper<InternalContract.CalendarResource> {

        @Override
        public void readRow(Cursor c, InternalContract.CalendarResource entity) {
            // rowId and available are reset to null on NULL cells. calendar_id, type, mime_type
            // and local_value skip NULL cells and keep the entity's earlier values.
            entity.rowId = c.isNull(0) ? null : Long.valueOf(c.getLong(0));
            if (!c.isNull(1)) {
                entity.calendarId = c.getLong(1);
            }
            if (!c.isNull(2)) {
                entity.resourceType = c.getInt(2);
            }
            if (!c.isNull(3)) {
                entity.resourceName = c.getString(3);
            }
            if (!c.isNull(4)) {
                entity.resourceEmail = c.getString(4);
            }
            // A non-NULL cell is converted by SqlUtils.intToBoolean. A NULL cell gives null here,
            // unlike mergeValues, which gives false.
            entity.available = c.isNull(5) ? null : Boolean.valueOf(SqlUtils.intToBoolean(c.getInt(5)));
        }

        @Override
        public String[] getColumns() {
            return CalendarResourceDao.columns;
        }

        @Override
        public InternalContract.CalendarResource newEntity() {
            return new InternalContract.CalendarResource();
        }
    }
}
