/*
 * Translates QuatefenContract.ThirdpartyAccount entities to and from rows of the eight-column
 * thirdparty_accounts table. fillValues and fillValuesFiltered build ContentValues from an entity,
 * and mergeValues applies ContentValues to an existing entity. The shared rowHandler fills an
 * entity from a Cursor by column position in projection order. Field and column names differ
 * throughout: accountKey is service_id, accountName user_id, accountType credential, displayName
 * scope, isActive syncable, syncState priority and extraData user_attribute. isActive does not
 * keep null on every path: mergeValues and the fill methods turn it into false or 0, while readRow
 * keeps it null.
 */
package com.quatefen.sdk_db.dao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quatefen.sdk_db.QuatefenContract;

import java.util.Set;

import app.db.args.SqlUtils;
import app.dao.RowMapper;
import app.dao.TableDao;

/**
 * Maps QuatefenContract.ThirdpartyAccount to the thirdparty_accounts table and its content URI.
 * isActive is the only field converted between types, a Boolean stored as an integer.
 */
public class ThirdpartyAccountDao extends TableDao<QuatefenContract.ThirdpartyAccount> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/thirdpartyaccount");

    /**
     * Index order used by readRow: 0 _id, 1 service_id, 2 user_id, 3 credential, 4 scope, 5
     * syncable, 6 priority, 7 user_attribute.
     */
    public static final String[] projection = new String[]{
            "_id",
            "service_id",
            "user_id",
            "credential",
            "scope",
            "syncable",
            "priority",
            "user_attribute"
    };

    /**
     * Only keys present in values are applied. A present key with a null value clears the field,
     * except for syncable.
     */
    @Override
    public QuatefenContract.ThirdpartyAccount mergeValues(QuatefenContract.ThirdpartyAccount entity, ContentValues values) {
        if (values.containsKey("_id")) {
            entity.rowId = values.getAsLong("_id");
        }
        if (values.containsKey("service_id")) {
            entity.accountKey = values.getAsString("service_id");
        }
        if (values.containsKey("user_id")) {
            entity.accountName = values.getAsString("user_id");
        }
        if (values.containsKey("credential")) {
            entity.accountType = values.getAsString("credential");
        }
        if (values.containsKey("scope")) {
            entity.displayName = values.getAsString("scope");
        }
        // Any non-zero integer gives true and 0 gives false. A null value, or one ContentValues
        // cannot read as an integer, gives false rather than null; for example syncable 2 sets
        // isActive true.
        if (values.containsKey("syncable")) {
            entity.isActive = ((values.getAsInteger("syncable") == null) || values.getAsInteger("syncable") == 0) ? false : true;
        }
        if (values.containsKey("priority")) {
            entity.syncState = values.getAsInteger("priority");
        }
        if (values.containsKey("user_attribute")) {
            entity.extraData = values.getAsString("user_attribute");
        }
        return entity;
    }

    // With ignoreNull set, null fields are left out of the values.
    @Override
    public ContentValues fillValues(QuatefenContract.ThirdpartyAccount entity, ContentValues values, boolean ignoreNull) {
        // rowId is put only when set, whatever ignoreNull says.
        if (entity.rowId != null) {
            values.put("_id", entity.rowId);
        }
        if (!ignoreNull || entity.accountKey != null) {
            values.put("service_id", entity.accountKey);
        }
        if (!ignoreNull || entity.accountName != null) {
            values.put("user_id", entity.accountName);
        }
        if (!ignoreNull || entity.accountType != null) {
            values.put("credential", entity.accountType);
        }
        if (!ignoreNull || entity.displayName != null) {
            values.put("scope", entity.displayName);
        }
        // With ignoreNull false, a null isActive is written as 0, the same as false, so the stored
        // row no longer tells null from false; true is written as 1.
        if (!ignoreNull || entity.isActive != null) {
            values.put("syncable", (entity.isActive == null || !entity.isActive) ? 0 : 1);
        }
        if (!ignoreNull || entity.syncState != null) {
            values.put("priority", entity.syncState);
        }
        if (!ignoreNull || entity.extraData != null) {
            values.put("user_attribute", entity.extraData);
        }
        return values;
    }

    /**
     * Applies the same null rules as fillValues, then keeps a column only if its name is in
     * filteredProperty, with null meaning no filter. To keep isActive the set must contain
     * "syncable"; for example {"syncable"} with ignoreNull false and isActive null gives
     * syncable=0.
     */
    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.ThirdpartyAccount entity, ContentValues values, boolean ignoreNull, Set<String> filteredProperty) {
        if (entity.rowId != null && (filteredProperty == null || filteredProperty.contains("_id"))) {
            values.put("_id", entity.rowId);
        }
        if ((!ignoreNull || entity.accountKey != null) && (filteredProperty == null || filteredProperty.contains("service_id"))) {
            values.put("service_id", entity.accountKey);
        }
        if ((!ignoreNull || entity.accountName != null) && (filteredProperty == null || filteredProperty.contains("user_id"))) {
            values.put("user_id", entity.accountName);
        }
        if ((!ignoreNull || entity.accountType != null) && (filteredProperty == null || filteredProperty.contains("credential"))) {
            values.put("credential", entity.accountType);
        }
        if ((!ignoreNull || entity.displayName != null) && (filteredProperty == null || filteredProperty.contains("scope"))) {
            values.put("scope", entity.displayName);
        }
        if ((!ignoreNull || entity.isActive != null) && (filteredProperty == null || filteredProperty.contains("syncable"))) {
            values.put("syncable", (entity.isActive == null || !entity.isActive) ? 0 : 1);
        }
        if ((!ignoreNull || entity.syncState != null) && (filteredProperty == null || filteredProperty.contains("priority"))) {
            values.put("priority", entity.syncState);
        }
        if ((!ignoreNull || entity.extraData != null) && (filteredProperty == null || filteredProperty.contains("user_attribute"))) {
            values.put("user_attribute", entity.extraData);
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
    public RowMapper<QuatefenContract.ThirdpartyAccount> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "thirdparty_accounts";
    }

    @Override
    public Uri uriForId(long rowId) {
        // rowId 9 gives the thirdpartyaccount URI with /9 appended.
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    public static final ThirdpartyAccountRowHandler rowHandler = new ThirdpartyAccountRowHandler();
    public static class ThirdpartyAccountRowHandler implements RowMapper<QuatefenContract.ThirdpartyAccount> {
        @Override
        public void readRow(Cursor cursor, QuatefenContract.ThirdpartyAccount entity) {
            // rowId, displayName, isActive and extraData are reset to null on a NULL column.
            // accountKey, accountName, accountType and syncState keep their earlier value, so a
            // reused entity can mix rows.
            entity.rowId = (cursor.isNull(0)) ? null : cursor.getLong(0);
            if (!cursor.isNull(1)) {
                entity.accountKey = cursor.getString(1);
            }
            if (!cursor.isNull(2)) {
                entity.accountName = cursor.getString(2);
            }
            if (!cursor.isNull(3)) {
                entity.accountType = cursor.getString(3);
            }
            entity.displayName = (cursor.isNull(4)) ? null : cursor.getString(4);
            // A NULL syncable stays null here, unlike mergeValues, which turns null into false;
            // any stored integer goes through SqlUtils.intToBoolean.
            entity.isActive = (cursor.isNull(5)) ? null : SqlUtils.intToBoolean(cursor.getInt(5));
            if (!cursor.isNull(6)) {
                entity.syncState = cursor.getInt(6);
            }
            entity.extraData = (cursor.isNull(7)) ? null : cursor.getString(7);
        }

        @Override
        public String[] getColumns() {
            return projection;
        }

        @Override
        public QuatefenContract.ThirdpartyAccount newEntity() {
            return new QuatefenContract.ThirdpartyAccount();
        }
    }
}
