/*
 * Maps rows of the icon_histories table to InternalContract.IconHistory entities and back. The
 * pack_id column is held in iconPath, icon_id in iconName and reference_time in usedAt. readRow
 * reads cells by the index order of columns. mergeValues, fillValues and fillValuesFiltered
 * translate between the entity and ContentValues, with null filtering and an optional column
 * whitelist.
 */
package com.quatefen.open.db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.open.db.InternalContract;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * Database accessor of {@link InternalContract.IconHistory}.
 *
 */
public class IconHistoryDao extends TableDao<InternalContract.IconHistory> {

    /**
     * Base URI with the path iconhistory; row URIs append the id as the last segment.
     */
    public static final Uri contentUri = Uri.parse("content://"+ InternalContract.AUTHORITY+"/iconhistory");

    /**
     * readRow depends on this order: 0 _id, 1 icon_type, 2 pack_id, 3 icon_id, 4 reference_time.
     */
    public static final String[] columns = new String[] {
        "_id"
        ,"icon_type"
        ,"pack_id"
        ,"icon_id"
        ,"reference_time"
    };

    /**
     * Stateless, so one instance is returned from every createMapper call.
     */
    public static final IconHistoryRowHandler rowHandler = new IconHistoryRowHandler();

    @Override
    public String getTableName() {
        return "icon_histories";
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
    public RowMapper<InternalContract.IconHistory> createMapper() {
        return rowHandler;
    }

    /**
     * Only present keys are applied. A present key holding null, or a reference_time that
     * getAsLong cannot convert, sets its field to null.
     */
    @Override
    public InternalContract.IconHistory mergeValues(InternalContract.IconHistory entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("icon_type")) {
            entity.iconType = values.getAsString("icon_type");
        }
        if (values.containsKey("pack_id")) {
            entity.iconPath = values.getAsString("pack_id");
        }
        if (values.containsKey("icon_id")) {
            entity.iconName = values.getAsString("icon_id");
        }
        if (values.containsKey("reference_time")) {
            entity.usedAt = values.getAsLong("reference_time");
        }
        return entity;
    }

    /**
     * With filterNull false, every column except _id is written, including nulls. With filterNull
     * true, null fields are skipped and those columns stay as stored.
     */
    @Override
    public ContentValues fillValues(InternalContract.IconHistory entity, ContentValues values, boolean filterNull) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!filterNull || entity.iconType != null) {
            values.put("icon_type", entity.iconType);
        }
        if (!filterNull || entity.iconPath != null) {
            values.put("pack_id", entity.iconPath);
        }
        if (!filterNull || entity.iconName != null) {
            values.put("icon_id", entity.iconName);
        }
        if (!filterNull || entity.usedAt != null) {
            values.put("reference_time", entity.usedAt);
        }
        return values;
    }

    /**
     * A column is written only if it passes the null rule and fieldNames is null or contains the
     * column name. For example, {"reference_time"} writes usedAt alone, when allowed.
     */
    @Override
    public ContentValues fillValuesFiltered(InternalContract.IconHistory entity, ContentValues values, boolean filterNull, Set<String> fieldNames) {
        if (entity.rowId != null && (fieldNames == null || fieldNames.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!filterNull || entity.iconType != null) && (fieldNames == null || fieldNames.contains("icon_type"))) {
            values.put("icon_type", entity.iconType);
        }
        if ((!filterNull || entity.iconPath != null) && (fieldNames == null || fieldNames.contains("pack_id"))) {
            values.put("pack_id", entity.iconPath);
        }
        if ((!filterNull || entity.iconName != null) && (fieldNames == null || fieldNames.contains("icon_id"))) {
            values.put("icon_id", entity.iconName);
        }
        if ((!filterNull || entity.usedAt != null) && (fieldNames == null || fieldNames.contains("reference_time"))) {
            values.put("reference_time", entity.usedAt);
        }
        return values;
    }

    /**
     * Row handler that fills {@link InternalContract.IconHistory} entities.
     *
     */
    public static class IconHistoryRowHandler implements RowMapper<InternalContract.IconHistory> {

        @Override
        public void readRow(Cursor c, InternalContract.IconHistory entity) {
            // icon_type, icon_id and reference_time keep the entity's earlier values on NULL
            // cells. rowId and pack_id are reset to null instead.
            entity.rowId = c.isNull(0) ? null : Long.valueOf(c.getLong(0));
            if (!c.isNull(1)) {
                entity.iconType = c.getString(1);
            }
            entity.iconPath = c.isNull(2) ? null : c.getString(2);
            if (!c.isNull(3)) {
                entity.iconName = c.getString(3);
            }
            if (!c.isNull(4)) {
                entity.usedAt = c.getLong(4);
            }
        }

        @Override
        public String[] getColumns() {
            // Shares the projection array with buildProjection, so readRow's indexes stay aligned
            // with the query.
            return IconHistoryDao.columns;
        }

        @Override
        public InternalContract.IconHistory newEntity() {
            return new InternalContract.IconHistory();
        }
    }
}
