/*
 * Converts QuatefenContract.Account entities to and from rows of the accounts table behind the
 * provider's account path. mergeValues and the two fill methods move data between an entity and
 * ContentValues keyed by column name. The shared AccountRowHandler reads cursor rows by position,
 * in the order of columns. The syncable column is kept as 1 or 0 in the database and as a Boolean
 * on the entity.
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
 * Maps QuatefenContract.Account to the accounts table. The priority column is held in accountColor
 * and syncable in visible.
 */
public class AccountDao extends TableDao<QuatefenContract.Account> {
    public static final Uri contentUri = Uri.parse("content://" + QuatefenContract.authority + "/account");
    /**
     * Order matters: AccountRowHandler reads _id at 0, account at 1, syncable at 2 and priority at
     * 3, and buildProjection hands out this same array.
     */
    public static final String[] columns = new String[]{"_id", "account", "syncable", "priority"};
    public static final AccountRowHandler rowHandler = new AccountRowHandler();

    public AccountDao() {
    }

    @Override
    public QuatefenContract.Account mergeValues(QuatefenContract.Account account, ContentValues values) {
        if (values.containsKey("_id")) {
            account.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("account")) {
            account.accountKey = values.getAsString("account");
        }

        if (values.containsKey("syncable")) {
            // A syncable key that is present but null becomes false, not null; for example, 0
            // gives false and 2 gives true.
            account.visible = values.getAsInteger("syncable") != null && values.getAsInteger("syncable").intValue() != 0;
        }

        if (values.containsKey("priority")) {
            account.accountColor = values.getAsInteger("priority");
        }

        return account;
    }

    @Override
    public ContentValues fillValues(QuatefenContract.Account account, ContentValues values, boolean skipNulls) {
        // _id is copied only when it is set, whatever skipNulls says, so an entity without an id
        // never puts a null _id.
        if (account.rowId != null) {
            values.put("_id", account.rowId);
        }

        if (!skipNulls || account.accountKey != null) {
            values.put("account", account.accountKey);
        }

        if (!skipNulls || account.visible != null) {
            // With skipNulls false, a null visible is written as 0, so the stored value reads back
            // as false rather than null.
            values.put("syncable", account.visible != null && account.visible != false ? 1 : 0);
        }

        if (!skipNulls || account.accountColor != null) {
            values.put("priority", account.accountColor);
        }

        return values;
    }

    @Override
    public ContentValues fillValuesFiltered(QuatefenContract.Account account, ContentValues values, boolean skipNulls, Set<String> keys) {
        // A null keys set means no filtering; otherwise a column is written only when it is listed
        // and also passes the same null rule as fillValues.
        if (account.rowId != null && (keys == null || keys.contains("_id"))) {
            values.put("_id", account.rowId);
        }

        if ((!skipNulls || account.accountKey != null) && (keys == null || keys.contains("account"))) {
            values.put("account", account.accountKey);
        }

        if ((!skipNulls || account.visible != null) && (keys == null || keys.contains("syncable"))) {
            values.put("syncable", account.visible != null && account.visible != false ? 1 : 0);
        }

        if ((!skipNulls || account.accountColor != null) && (keys == null || keys.contains("priority"))) {
            values.put("priority", account.accountColor);
        }

        return values;
    }

    @Override
    public Uri defaultUri() {
        return contentUri;
    }

    @Override
    public String[] buildProjection() {
        return columns;
    }

    @Override
    public RowMapper<QuatefenContract.Account> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return "accounts";
    }

    @Override
    public Uri uriForId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }

    public static class AccountRowHandler implements RowMapper<QuatefenContract.Account> {
        public AccountRowHandler() {
        }

        @Override
        public void readRow(Cursor cursor, QuatefenContract.Account account) {
            account.rowId = cursor.isNull(0) ? null : cursor.getLong(0);
            // A null account or priority leaves the entity's previous value in place, while _id
            // and syncable are overwritten with null, which matters when a mapped entity is
            // reused. Example: row {5, "work", 1, 3} gives rowId 5, accountKey "work", visible
            // true and accountColor 3.
            if (!cursor.isNull(1)) {
                account.accountKey = cursor.getString(1);
            }

            account.visible = cursor.isNull(2) ? null : SqlUtils.intToBoolean(cursor.getInt(2));
            if (!cursor.isNull(3)) {
                account.accountColor = cursor.getInt(3);
            }

        }

        @Override
        public String[] getColumns() {
            return AccountDao.columns;
        }

        @Override
        public QuatefenContract.Account newEntity() {
            return new QuatefenContract.Account();
        }
    }
}
