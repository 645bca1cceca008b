/*
 * Translates QuatefenContract.ExternalResourceDeletion entities to and from rows of the
 * five-column external_resource_deletions table. Entity data reaches ContentValues through
 * fillValues or fillValuesFiltered, and ContentValues are applied back through mergeValues. The
 * shared rowHandler reads Cursor rows by column position. Field names do not follow column names
 * here: deletionKey pairs with remote_resource_type, resourceId with remote_resource_uri,
 * resourceType with local_resource_uri and deletedAt with _sync_account. mergeValues, fillValues,
 * fillValuesFiltered and readRow each repeat that pairing, so a change to it must be made in all
 * four.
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
 * Maps QuatefenContract.ExternalResourceDeletion to the external_resource_deletions table and its
 * content URI. The column-to-field pairing is fixed only by the methods below.
 */
public class ExternalResourceDeletionDao extends TableDao<QuatefenContract.ExternalResourceDeletion> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/externalresourcedeletion");

    /**
     * Index order read by readRow: 0 _id, 1 remote_resource_type, 2 remote_resource_uri, 3
     * local_resource_uri, 4 _sync_account.
     */
    public static final String[] projection = new String[]{
            "_id",
            "remote_resource_type",
            "remote_resource_uri",
            "local_resource_uri",
            "_sync_account"
    };

    /**
     * Only keys present in values are applied, and a present key whose value is null sets the
     * field to null. All four non-id fields are read as strings.
     */
    @Override
    public QuatefenContract.ExternalResourceDeletion mergeValues(QuatefenContract.ExternalResourceDeletion entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("remote_resource_type")) {
            entity.deletionKey = values.getAsString("remote_resource_type");
        }
        if (values.containsKey("remote_resource_uri")) {
            entity.resourceId = values.getAsString("remote_resource_uri");
        }
        if (values.containsKey("local_resource_uri")) {
            entity.resourceType = values.getAsString("local_resource_uri");
        }
        if (values.containsKey("_sync_account")) {
            entity.deletedAt = values.getAsString("_sync_account");
        }
        return entity;
    }

    // With ignoreNull set, null fields are left out of the values.
    @Override
    public ContentValues fillValues(QuatefenContract.ExternalResourceDeletion entity, ContentValues values, boolean ignoreNull) {
        // rowId is put only when non-null, regardless of ignoreNull. The four string columns are
        // put as null when ignoreNull is false.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.deletionKey != null) {
            values.put("remote_resource_type", entity.deletionKey);
        }
        if (!ignoreNull || entity.resourceId != null) {
            values.put("remote_resource_uri", entity.resourceId);
        }
        if (!ignoreNull || entity.resourceType != null) {
            values.put("local_resource_uri", entity.resourceType);
        }
        if (!ignoreNull || entity.deletedAt != null) {
            values.put("_sync_account", entity.deletedAt);
        }
        return values;
    }

    /**
     * The filter is matched against column names, so keeping deletedAt needs "_sync_account" in
     * filteredProperty. A null set keeps every column that passes the null rule.
     */
    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.ExternalResourceDeletion entity, ContentValues values, boolean ignoreNull, Set<String> filteredProperty) {
        if (entity.rowId != null && (filteredProperty == null || filteredProperty.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!ignoreNull || entity.deletionKey != null) && (filteredProperty == null || filteredProperty.contains("remote_resource_type"))) {
            values.put("remote_resource_type", entity.deletionKey);
        }
        if ((!ignoreNull || entity.resourceId != null) && (filteredProperty == null || filteredProperty.contains("remote_resource_uri"))) {
            values.put("remote_resource_uri", entity.resourceId);
        }
        if ((!ignoreNull || entity.resourceType != null) && (filteredProperty == null || filteredProperty.contains("local_resource_uri"))) {
            values.put("local_resource_uri", entity.resourceType);
        }
        if ((!ignoreNull || entity.deletedAt != null) && (filteredProperty == null || filteredProperty.contains("_sync_account"))) {
            values.put("_sync_account", entity.deletedAt);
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
    public RowMapper<QuatefenContract.ExternalResourceDeletion> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "external_resource_deletions";
    }

    @Override
    public Uri uriForId(long rowId) {
        // rowId 7 yields the externalresourcedeletion URI with /7 appended.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    /**
     * The handler holds no state, so createMapper hands this one instance to every caller.
     */
    public static final ExternalResourceDeletionRowHandler rowHandler = new ExternalResourceDeletionRowHandler();
    public static class ExternalResourceDeletionRowHandler implements RowMapper<QuatefenContract.ExternalResourceDeletion> {
        @Override
        public void readRow(Cursor cursor, QuatefenContract.ExternalResourceDeletion entity) {
            // Every field, not just rowId, is overwritten on each row, with null for a NULL
            // column, so a reused entity keeps nothing from an earlier row.
            entity.rowId = (cursor.isNull(0)) ? null : cursor.getLong(0);
            entity.deletionKey = (cursor.isNull(1)) ? null : cursor.getString(1);
            entity.resourceId = (cursor.isNull(2)) ? null : cursor.getString(2);
            entity.resourceType = (cursor.isNull(3)) ? null : cursor.getString(3);
            entity.deletedAt = (cursor.isNull(4)) ? null : cursor.getString(4);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public QuatefenContract.ExternalResourceDeletion newEntity() {
            return new QuatefenContract.ExternalResourceDeletion();
        }
    }
}
