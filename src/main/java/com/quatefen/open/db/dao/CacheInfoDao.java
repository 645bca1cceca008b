/*
 * Maps rows of the cache_infos table to InternalContract.CacheInfo entities and back. The columns
 * array sets the projection that readRow reads by index, and mergeValues copies ContentValues into
 * an entity. fillValues and fillValuesFiltered write an entity out, with null filtering and an
 * optional column whitelist. Several columns sit in fields with other names: etag in cacheKey,
 * last_modified in cacheUrl, cache_path in contentType and last_request_time in cacheSize.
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
 * Database accessor of {@link InternalContract.CacheInfo}.
 *
 */
public class CacheInfoDao extends TableDao<InternalContract.CacheInfo> {

    public static final Uri contentUri = Uri.parse("content://"+ InternalContract.AUTHORITY+"/cacheinfo");

    /**
     * readRow depends on this index order: 0 _id, 1 url, 2 etag, 3 last_modified, 4 cache_path, 5
     * last_request_time.
     */
    public static final String[] columns = new String[] {
        "_id"
        ,"url"
        ,"etag"
        ,"last_modified"
        ,"cache_path"
        ,"last_request_time"
    };

    /**
     * Holds no state, so one instance serves every createMapper call.
     */
    public static final CacheInfoRowHandler rowHandler = new CacheInfoRowHandler();

    @Override
    public String getTableName() {
        return "cache_infos";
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
    public RowMapper<InternalContract.CacheInfo> createMapper() {
        return rowHandler;
    }

    /**
     * Only keys present in values change the entity. A present key holding null, or a
     * last_request_time value that getAsLong cannot convert, sets its field to null.
     */
    @Override
    public InternalContract.CacheInfo mergeValues(InternalContract.CacheInfo entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("url")) {
            entity.url = values.getAsString("url");
        }
        if (values.containsKey("etag")) {
            entity.cacheKey = values.getAsString("etag");
        }
        if (values.containsKey("last_modified")) {
            entity.cacheUrl = values.getAsString("last_modified");
        }
        if (values.containsKey("cache_path")) {
            entity.contentType = values.getAsString("cache_path");
        }
        if (values.containsKey("last_request_time")) {
            entity.cacheSize = values.getAsLong("last_request_time");
        }
        return entity;
    }

    /**
     * With filterNull false, every column except _id is written even when null, so stored values
     * can be cleared. With filterNull true, null fields are left out of the result.
     */
    @Override
    public ContentValues fillValues(InternalContract.CacheInfo entity, ContentValues values, boolean filterNull) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!filterNull || entity.url != null) {
            values.put("url", entity.url);
        }
        if (!filterNull || entity.cacheKey != null) {
            values.put("etag", entity.cacheKey);
        }
        if (!filterNull || entity.cacheUrl != null) {
            values.put("last_modified", entity.cacheUrl);
        }
        if (!filterNull || entity.contentType != null) {
            values.put("cache_path", entity.contentType);
        }
        if (!filterNull || entity.cacheSize != null) {
            values.put("last_request_time", entity.cacheSize);
        }
        return values;
    }

    /**
     * A column is written only if it passes the null rule of fillValues and fieldNames is null or
     * names that column. An empty set adds no keys and returns values as passed in.
     */
    @Override
    public ContentValues fillValuesFiltered(InternalContract.CacheInfo entity, ContentValues values, boolean filterNull, Set<String> fieldNames) {
        if (entity.rowId != null && (fieldNames == null || fieldNames.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!filterNull || entity.url != null) && (fieldNames == null || fieldNames.contains("url"))) {
            values.put("url", entity.url);
        }
        if ((!filterNull || entity.cacheKey != null) && (fieldNames == null || fieldNames.contains("etag"))) {
            values.put("etag", entity.cacheKey);
        }
        if ((!filterNull || entity.cacheUrl != null) && (fieldNames == null || fieldNames.contains("last_modified"))) {
            values.put("last_modified", entity.cacheUrl);
        }
        if ((!filterNull || entity.contentType != null) && (fieldNames == null || fieldNames.contains("cache_path"))) {
            values.put("cache_path", entity.contentType);
        }
        if ((!filterNull || entity.cacheSize != null) && (fieldNames == null || fieldNames.contains("last_request_time"))) {
            values.put("last_request_time", entity.cacheSize);
        }
        return values;
    }

    /**
     * Row handler that fills {@link InternalContract.CacheInfo} entities.
     *
     */
    public static class CacheInfoRowHandler implements RowMapper<InternalContract.CacheInfo> {

        /**
         * url and last_request_time keep the entity's earlier value when the cell is NULL, while
         * the other columns are set to null.
         */
        @Override
        public void readRow(Cursor c, InternalContract.CacheInfo entity) {
            entity.rowId = c.isNull(0) ? null : Long.valueOf(c.getLong(0));
            if (!c.isNull(1)) {
                entity.url = c.getString(1);
            }
            entity.cacheKey = c.isNull(2) ? null : c.getString(2);
            entity.cacheUrl = c.isNull(3) ? null : c.getString(3);
            entity.contentType = c.isNull(4) ? null : c.getString(4);
            if (!c.isNull(5)) {
                entity.cacheSize = c.getLong(5);
            }
        }

        @Override
        public String[] getColumns() {
            // Shares the projection array, which keeps the indexes in readRow aligned with the
            // query.
            return CacheInfoDao.columns;
        }

        @Override
        public InternalContract.CacheInfo newEntity() {
            return new InternalContract.CacheInfo();
        }
    }
}
