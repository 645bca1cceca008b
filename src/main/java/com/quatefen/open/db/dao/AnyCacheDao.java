/*
 * Maps rows of the any_caches table to InternalContract.AnyCache entities and back, for use
 * through a TableDao base. The columns array fixes the projection order, and readRow in the nested
 * row handler reads each column by its index in that array, so the two must change together.
 * mergeValues copies ContentValues into an entity. fillValues and fillValuesFiltered build
 * ContentValues from an entity, and the filterNull flag and an optional set of column names decide
 * which keys are written. Column names and entity field names often differ: for example, the etag
 * column is held in cacheType and the cache_path column in cacheEtag.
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
 * Database accessor of {@link InternalContract.AnyCache}.
 *
 */
public class AnyCacheDao extends TableDao<InternalContract.AnyCache> {

    /**
     * Base URI made from the contract's authority plus the path anycache; uriForId appends a row
     * id to it.
     */
    public static final Uri contentUri = Uri.parse("content://"+ InternalContract.AUTHORITY+"/anycache");

    /**
     * Projection order matters: readRow reads index 0 as _id through index 8 as last_request_time,
     * so inserting or reordering a name here shifts every index that readRow uses.
     */
    public static final String[] columns = new String[] {
        "_id"
        ,"type"
        ,"url"
        ,"cache_control"
        ,"etag"
        ,"last_modified"
        ,"expires"
        ,"cache_path"
        ,"last_request_time"
    };

    /**
     * The handler has no fields, so this one shared instance is what createMapper returns on every
     * call.
     */
    public static final AnyCacheRowHandler rowHandler = new AnyCacheRowHandler();

    @Override
    public String getTableName() {
        return "any_caches";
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
    public RowMapper<InternalContract.AnyCache> createMapper() {
        return rowHandler;
    }

    /**
     * Only keys present in values are applied, and all other fields stay as they were. A key that
     * is present with a null value sets its field to null, because getAsString and getAsLong
     * return null in that case.
     */
    @Override
    public InternalContract.AnyCache mergeValues(InternalContract.AnyCache entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("type")) {
            entity.type = values.getAsString("type");
        }
        if (values.containsKey("url")) {
            // The url column feeds cacheKey, and each later column also lands in a field with a
            // different name. When adding columns, follow these pairs, not the names.
            entity.cacheKey = values.getAsString("url");
        }
        if (values.containsKey("cache_control")) {
            entity.cacheValue = values.getAsString("cache_control");
        }
        if (values.containsKey("etag")) {
            entity.cacheType = values.getAsString("etag");
        }
        if (values.containsKey("last_modified")) {
            entity.cacheGroup = values.getAsString("last_modified");
        }
        if (values.containsKey("expires")) {
            entity.cacheExpiry = values.getAsString("expires");
        }
        if (values.containsKey("cache_path")) {
            entity.cacheEtag = values.getAsString("cache_path");
        }
        if (values.containsKey("last_request_time")) {
            // getAsLong also returns null when the value cannot be converted to a number, so
            // updatedAt can become null here.
            entity.updatedAt = values.getAsLong("last_request_time");
        }
        return entity;
    }

    /**
     * With filterNull false, every column except _id is written, nulls included, so an update
     * built from this can clear stored columns. With filterNull true, null fields are skipped, and
     * those columns keep whatever is stored.
     */
    @Override
    public ContentValues fillValues(InternalContract.AnyCache entity, ContentValues values, boolean filterNull) {
        // _id is written only when rowId is known, whatever filterNull says, so an entity without
        // a rowId never sends an _id key.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!filterNull || entity.type != null) {
            values.put("type", entity.type);
        }
        if (!filterNull || entity.cacheKey != null) {
            values.put("url", entity.cacheKey);
        }
        if (!filterNull || entity.cacheValue != null) {
            values.put("cache_control", entity.cacheValue);
        }
        if (!filterNull || entity.cacheType != null) {
            values.put("etag", entity.cacheType);
        }
        if (!filterNull || entity.cacheGroup != null) {
            values.put("last_modified", entity.cacheGroup);
        }
        if (!filterNull || entity.cacheExpiry != null) {
            values.put("expires", entity.cacheExpiry);
        }
        if (!filterNull || entity.cacheEtag != null) {
            values.put("cache_path", entity.cacheEtag);
        }
        if (!filterNull || entity.updatedAt != null) {
            values.put("last_request_time", entity.updatedAt);
        }
        return values;
    }

    /**
     * Uses the same pairs as fillValues, but a column is written only if fieldNames is null or
     * contains its column name, not the Java field name. For example, fieldNames {"url"} with
     * filterNull true writes url only when cacheKey is non-null.
     */
    @Override
    public ContentValues fillValuesFiltered(InternalContract.AnyCache entity, ContentValues values, boolean filterNull, Set<String> fieldNames) {
        if (entity.rowId != null && (fieldNames == null || fieldNames.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!filterNull || entity.type != null) && (fieldNames == null || fieldNames.contains("type"))) {
            values.put("type", entity.type);
        }
        if ((!filterNull || entity.cacheKey != null) && (fieldNames == null || fieldNames.contains("url"))) {
            values.put("url", entity.cacheKey);
        }
        if ((!filterNull || entity.cacheValue != null) && (fieldNames == null || fieldNames.contains("cache_control"))) {
            values.put("cache_control", entity.cacheValue);
        }
        if ((!filterNull || entity.cacheType != null) && (fieldNames == null || fieldNames.contains("etag"))) {
            values.put("etag", entity.cacheType);
        }
        if ((!filterNull || entity.cacheGroup != null) && (fieldNames == null || fieldNames.contains("last_modified"))) {
            values.put("last_modified", entity.cacheGroup);
        }
        if ((!filterNull || entity.cacheExpiry != null) && (fieldNames == null || fieldNames.contains("expires"))) {
            values.put("expires", entity.cacheExpiry);
        }
        if ((!filterNull || entity.cacheEtag != null) && (fieldNames == null || fieldNames.contains("cache_path"))) {
            values.put("cache_path", entity.cacheEtag);
        }
        if ((!filterNull || entity.updatedAt != null) && (fieldNames == null || fieldNames.contains("last_request_time"))) {
            values.put("last_request_time", entity.updatedAt);
        }
        return values;
    }

    /**
     * Row handler that fills {@link InternalContract.AnyCache} entities.
     *
     */
    public static class AnyCacheRowHandler implements RowMapper<InternalContract.AnyCache> {

        /**
         * Reads cells by fixed index in the order of columns, so the cursor must come from that
         * projection.
         */
        @Override
        public void readRow(Cursor c, InternalContract.AnyCache entity) {
            // Some columns overwrite their field with null when the cell is NULL. Others (type,
            // url and last_request_time) skip NULL cells and keep whatever the entity already
            // held, which matters if one entity is reused across rows.
            entity.rowId = c.isNull(0) ? null : Long.valueOf(c.getLong(0));
            if (!c.isNull(1)) {
                entity.type = c.getString(1);
            }
            if (!c.isNull(2)) {
                entity.cacheKey = c.getString(2);
            }
            entity.cacheValue = c.isNull(3) ? null : c.getString(3);
            entity.cacheType = c.isNull(4) ? null : c.getString(4);
            entity.cacheGroup = c.isNull(5) ? null : c.getString(5);
            entity.cacheExpiry = c.isNull(6) ? null : c.getString(6);
            entity.cacheEtag = c.isNull(7) ? null : c.getString(7);
            if (!c.isNull(8)) {
                entity.updatedAt = c.getLong(8);
            }
        }

        @Override
        public String[] getColumns() {
            // Returns the same array as buildProjection, so the handler's indexes stay aligned
            // with the query.
            return AnyCacheDao.columns;
        }

        @Override
        public InternalContract.AnyCache newEntity() {
            return new InternalContract.AnyCache();
        }
    }
}
