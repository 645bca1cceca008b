/*
 * Maps rows of the design_settings table to InternalContract.DesignSetting entities and back. Each
 * row holds three identifier strings, an integer type and a key/value pair. Column and field names
 * match one to one. readRow reads by index in the order of columns, mergeValues applies
 * ContentValues onto an entity, and fillValues and fillValuesFiltered emit ContentValues with null
 * filtering and an optional column whitelist.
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
 * Database accessor of {@link InternalContract.DesignSetting}.
 *
 */
public class DesignSettingDao extends TableDao<InternalContract.DesignSetting> {

    public static final Uri contentUri = Uri.parse("content://"+ InternalContract.AUTHORITY+"/designsetting");

    /**
     * Index order used by readRow: 0 _id, 1 main_id, 2 secondary_id, 3 extra_id, 4 type, 5 key, 6
     * value. Reordering these names breaks every read.
     */
    public static final String[] columns = new String[] {
        "_id"
        ,"main_id"
        ,"secondary_id"
        ,"extra_id"
        ,"type"
        ,"key"
        ,"value"
    };

    /**
     * The handler is stateless, so this one instance is shared by every createMapper call.
     */
    public static final DesignSettingRowHandler rowHandler = new DesignSettingRowHandler();

    @Override
    public String getTableName() {
        return "design_settings";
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
    public RowMapper<InternalContract.DesignSetting> createMapper() {
        return rowHandler;
    }

    /**
     * Only keys present in values change the entity. A present key with a null value sets its
     * field to null.
     */
    @Override
    public InternalContract.DesignSetting mergeValues(InternalContract.DesignSetting entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("main_id")) {
            entity.mainId = values.getAsString("main_id");
        }
        if (values.containsKey("secondary_id")) {
            entity.secondaryId = values.getAsString("secondary_id");
        }
        if (values.containsKey("extra_id")) {
            entity.extraId = values.getAsString("extra_id");
        }
        if (values.containsKey("type")) {
            // getAsInteger returns null for a value it cannot convert, such as the string "abc",
            // so type can become null here.
            entity.type = values.getAsInteger("type");
        }
        if (values.containsKey("key")) {
            entity.key = values.getAsString("key");
        }
        if (values.containsKey("value")) {
            entity.value = values.getAsString("value");
        }
        return entity;
    }

    /**
     * With filterNull false, every column except _id is written, nulls included, which can clear
     * stored values. With filterNull true, null fields are omitted.
     */
    @Override
    public ContentValues fillValues(InternalContract.DesignSetting entity, ContentValues values, boolean filterNull) {
        // _id is added only when rowId is set, whatever filterNull says.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!filterNull || entity.mainId != null) {
            values.put("main_id", entity.mainId);
        }
        if (!filterNull || entity.secondaryId != null) {
            values.put("secondary_id", entity.secondaryId);
        }
        if (!filterNull || entity.extraId != null) {
            values.put("extra_id", entity.extraId);
        }
        if (!filterNull || entity.type != null) {
            values.put("type", entity.type);
        }
        if (!filterNull || entity.key != null) {
            values.put("key", entity.key);
        }
        if (!filterNull || entity.value != null) {
            values.put("value", entity.value);
        }
        return values;
    }

    /**
     * Same rules as fillValues, plus a column must be named in fieldNames unless fieldNames is
     * null. For example, {"key","value"} limits the output to those two columns at most.
     */
    @Override
    public ContentValues fillValuesFiltered(InternalContract.DesignSetting entity, ContentValues values, boolean filterNull, Set<String> fieldNames) {
        if (entity.rowId != null && (fieldNames == null || fieldNames.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!filterNull || entity.mainId != null) && (fieldNames == null || fieldNames.contains("main_id"))) {
            values.put("main_id", entity.mainId);
        }
        if ((!filterNull || entity.secondaryId != null) && (fieldNames == null || fieldNames.contains("secondary_id"))) {
            values.put("secondary_id", entity.secondaryId);
        }
        if ((!filterNull || entity.extraId != null) && (fieldNames == null || fieldNames.contains("extra_id"))) {
            values.put("extra_id", entity.extraId);
        }
        if ((!filterNull || entity.type != null) && (fieldNames == null || fieldNames.contains("type"))) {
            values.put("type", entity.type);
        }
        if ((!filterNull || entity.key != null) && (fieldNames == null || fieldNames.contains("key"))) {
            values.put("key", entity.key);
        }
        if ((!filterNull || entity.value != null) && (fieldNames == null || fieldNames.contains("value"))) {
            values.put("value", entity.value);
        }
        return values;
    }

    /**
     * Row handler that fills {@link InternalContract.DesignSetting} entities.
     *
     */
    public static class DesignSettingRowHandler implements RowMapper<InternalContract.DesignSetting> {

        @Override
        public void readRow(Cursor c, InternalContract.DesignSetting entity) {
            // main_id, secondary_id, type and key keep the entity's previous values when the cell
            // is NULL. rowId, extra_id and value are reset to null.
            entity.rowId = c.isNull(0) ? null : Long.valueOf(c.getLong(0));
            if (!c.isNull(1)) {
                entity.mainId = c.getString(1);
            }
            if (!c.isNull(2)) {
                entity.secondaryId = c.getString(2);
            }
            entity.extraId = c.isNull(3) ? null : c.getString(3);
            if (!c.isNull(4)) {
                entity.type = c.getInt(4);
            }
            if (!c.isNull(5)) {
                entity.key = c.getString(5);
            }
            entity.value = c.isNull(6) ? null : c.getString(6);
        }

        @Override
        public String[] getColumns() {
            // Returns the same array as buildProjection, so the indexes read in readRow match the
            // query.
            return DesignSettingDao.columns;
        }

        @Override
        public InternalContract.DesignSetting newEntity() {
            return new InternalContract.DesignSetting();
        }
    }
}
