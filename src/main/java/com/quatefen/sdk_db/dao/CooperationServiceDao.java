/*
 * Converts between rows of the cooperation_services table and CooperationService entities over
 * seven columns whose names differ from the field names. Apart from _id to rowId, the pairing is
 * account to serviceKey, type to serviceName, authn_id to serviceUrl, priority to serviceType,
 * credential to accountName and scope to serviceData. mergeValues, fillValues, fillValuesFiltered
 * and readRow each spell that pairing out separately. Reading goes through a shared stateless row
 * handler that works by position, so queries must use cooperationServiceProjection.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenContract.CooperationService;

import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * CooperationService に対する DAO.
 */
public class CooperationServiceDao extends TableDao<CooperationService> {
    /**
     * Content URI from the contract authority and the path cooperationservice; it is a separate
     * string from the table name cooperation_services.
     */
    public static final Uri cooperationServiceUri = Uri.parse("content://" + QuatefenContract.authority + "/cooperationservice");

    /**
     * Copies only keys present in values, so a partial ContentValues patches the entity; a present
     * key with a null value sets its field to null. priority is read as an Integer and the other
     * non-id columns as strings. A pairing change here must be mirrored in the other three mapping
     * methods.
     */
    @Override
    public CooperationService mergeValues(CooperationService entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("account")) {
            entity.serviceKey = values.getAsString("account");
        }
        if (values.containsKey("type")) {
            entity.serviceName = values.getAsString("type");
        }
        if (values.containsKey("authn_id")) {
            entity.serviceUrl = values.getAsString("authn_id");
        }
        if (values.containsKey("priority")) {
            entity.serviceType = values.getAsInteger("priority");
        }
        if (values.containsKey("credential")) {
            entity.accountName = values.getAsString("credential");
        }
        if (values.containsKey("scope")) {
            entity.serviceData = values.getAsString("scope");
        }
        return entity;
    }

    /**
     * Example: an entity with only serviceType 3 gives {priority=3} when ignoreNull is true. When
     * it is false, the result has six keys: priority=3 and five NULLs, with _id left out because
     * it is null.
     */
    @Override
    public ContentValues fillValues(CooperationService entity, ContentValues values, boolean ignoreNull) {
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.serviceKey != null) {
            values.put("account", entity.serviceKey);
        }
        if (!ignoreNull || entity.serviceName != null) {
            values.put("type", entity.serviceName);
        }
        if (!ignoreNull || entity.serviceUrl != null) {
            values.put("authn_id", entity.serviceUrl);
        }
        if (!ignoreNull || entity.serviceType != null) {
            values.put("priority", entity.serviceType);
        }
        if (!ignoreNull || entity.accountName != null) {
            values.put("credential", entity.accountName);
        }
        if (!ignoreNull || entity.serviceData != null) {
            values.put("scope", entity.serviceData);
        }
        return values;
    }

    /**
     * acceptColumns holds column names, not field names, so to let serviceKey through the set must
     * contain "account". A null set accepts every column and an empty set adds nothing.
     */
    @Override
    public ContentValues fillValuesFiltered(CooperationService entity, ContentValues values, boolean ignoreNull, Set<String> acceptColumns) {
        // _id
        if (entity.rowId != null && (acceptColumns == null || acceptColumns.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        // account
        if ((!ignoreNull || entity.serviceKey != null) && (acceptColumns == null || acceptColumns.contains("account"))) {
            values.put("account", entity.serviceKey);
        }
        // type
        if ((!ignoreNull || entity.serviceName != null) && (acceptColumns == null || acceptColumns.contains("type"))) {
            values.put("type", entity.serviceName);
        }
        // authn_id
        if ((!ignoreNull || entity.serviceUrl != null) && (acceptColumns == null || acceptColumns.contains("authn_id"))) {
            values.put("authn_id", entity.serviceUrl);
        }
        // priority
        if ((!ignoreNull || entity.serviceType != null) && (acceptColumns == null || acceptColumns.contains("priority"))) {
            values.put("priority", entity.serviceType);
        }
        // credential
        if ((!ignoreNull || entity.accountName != null) && (acceptColumns == null || acceptColumns.contains("credential"))) {
            values.put("credential", entity.accountName);
        }
        // scope
        if ((!ignoreNull || entity.serviceData != null) && (acceptColumns == null || acceptColumns.contains("scope"))) {
            values.put("scope", entity.serviceData);
        }
        return values;
    }

    @Override
    public Uri defaultUri() {
        return cooperationServiceUri;
    }

    /**
     * Positions 0 to 6 are the cursor indexes readRow uses, so reordering here must be matched
     * there.
     */
    public static final String[] cooperationServiceProjection = new String[] {
                    /* 0 */ "_id",
                    /* 1 */ "account",
                    /* 2 */ "type",
                    /* 3 */ "authn_id",
                    /* 4 */ "priority",
                    /* 5 */ "credential",
                    /* 6 */ "scope",
    };

    /**
     * One stateless handler shared by every caller and returned by createMapper.
     */
    public static final CooperationServiceRowHandler cooperationServiceRowHandler = new CooperationServiceRowHandler();

    @Override
    public String[] buildProjection() {
        return cooperationServiceProjection;
    }

    @Override
    public RowMapper<CooperationService> createMapper() {
        return cooperationServiceRowHandler;
    }

    /**
     * SQL table name, kept apart from the URI path.
     */
    @Override
    public String getTableName() {
        return "cooperation_services";
    }

    /**
     * Appends the id as a final path segment, so id 3 gives cooperationServiceUri followed by /3.
     */
    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(cooperationServiceUri, id);
    }

    public static class CooperationServiceRowHandler implements RowMapper<CooperationService> {
        /**
         * Needs a cursor positioned on a row with columns in cooperationServiceProjection order.
         * account, type, authn_id, priority and credential are assigned only when not NULL,
         * leaving the entity's earlier value otherwise. _id and scope become null on NULL.
         */
        @Override
        public void readRow(Cursor cursor, CooperationService entity) {
            // _id
            entity.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // account
            if (!cursor.isNull(1)) entity.serviceKey = cursor.getString(1);
            // type
            if (!cursor.isNull(2)) entity.serviceName = cursor.getString(2);
            // authn_id
            if (!cursor.isNull(3)) entity.serviceUrl = cursor.getString(3);
            // priority
            if (!cursor.isNull(4)) entity.serviceType = cursor.getInt(4);
            // credential
            if (!cursor.isNull(5)) entity.accountName = cursor.getString(5);
            // scope
            entity.serviceData = cursor.isNull(6) ? null : cursor.getString(6);
        }

        @Override
        public String[] getColumns() {
            return cooperationServiceProjection;
        }

        @Override
        public CooperationService newEntity() {
            return new CooperationService();
        }
    }

}
