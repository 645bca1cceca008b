/*
 * Reads account rows joined with their cooperation service credentials through the provider's
 * accountdata content path, as a read-only view. The mapper fills an AccountData from a cursor
 * whose columns follow the order of columns, and every write-side conversion throws, so the type
 * serves only queries. The projection and the mapper are shared static instances.
 */
package com.quatefen.sdk_db.auth;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.dao.RowMapper;
import app.dao.TableDao;

import app.db.args.SqlUtils;

import app.account.entity.AccountData;

import app.util.BuildConfigReader;

public class AccountDataDao extends TableDao<AccountData> {
    public AccountDataDao() {
    }

    /**
     * Reads the authority from BuildConfigReader on each call, so the URI follows whatever that
     * field holds when defaultUri runs.
     */
    private Uri.Builder buildUri() {
        return new Uri.Builder().scheme("content").authority(BuildConfigReader.providerAuthority).appendPath("accountdata");
    }

    @Override
    public AccountData mergeValues(AccountData data, ContentValues values) {
        // Writing this joined view back is not supported; any caller that merges or fills values
        // for AccountData gets this exception.
        throw new UnsupportedOperationException("populateFrom");
    }

    @Override
    public ContentValues fillValues(AccountData data, ContentValues values, boolean skipNulls) {
        throw new UnsupportedOperationException("populateTo");
    }

    @Override
    public ContentValues fillValuesFiltered(AccountData data, ContentValues values, boolean skipNulls, Set<String> keys) {
        throw new UnsupportedOperationException("populateTo");
    }

    @Override
    public Uri defaultUri() {
        return this.buildUri().build();
    }

    @Override
    public String[] buildProjection() {
        return columns;
    }

    @Override
    public RowMapper<AccountData> createMapper() {
        return rowHandler;
    }

    @Override
    public String getTableName() {
        return null;
    }

    public static final String[] columns;
    public static final AccountDataDao.AccountDataRowHandler rowHandler;
    // Maps each projection column to its qualified column in the joined tables
    public static final Map<String, String> columnMap;

    static {
        // readRow reads by index, so this order is binding: account is 0, syncable is 1, and so on
        // through scope at 5.
        columns = new String[]{"account", "syncable", "type", "authn_id", "credential", "scope"};
        rowHandler = new AccountDataDao.AccountDataRowHandler();
        Map<String, String> map = new LinkedHashMap<>();
        map.put("account", "accounts.account");
        map.put("syncable", "accounts.syncable");
        map.put("type", "cooperation_services.type");
        map.put("authn_id", "cooperation_services.authn_id");
        map.put("credential", "cooperation_services.credential");
        map.put("scope", "cooperation_services.scope");
        columnMap = Collections.unmodifiableMap(map);
    }

    public static class AccountDataRowHandler implements RowMapper<AccountData> {
        public AccountDataRowHandler() {
        }

        @Override
        public void readRow(Cursor cursor, AccountData data) {
            // The joined view has no _id column, so rowId is cleared rather than left over from a
            // reused entity.
            data.rowId = null;
            data.account=cursor.isNull(0) ? null : cursor.getString(0);
            // syncable is stored as an integer, and SQL NULL stays null instead of being turned
            // into false.
            data.syncable=cursor.isNull(1) ? null : SqlUtils.intToBoolean(cursor.getInt(1));
            data.type=cursor.isNull(2) ? null : cursor.getString(2);
            data.authnId=cursor.isNull(3) ? null : cursor.getString(3);
            data.credential=cursor.isNull(4) ? null : cursor.getString(4);
            data.scope=cursor.isNull(5) ? null : cursor.getString(5);
        }

        @Override
        public String[] getColumns() {
            return AccountDataDao.columns;
        }

        @Override
        public AccountData newEntity() {
            return new AccountData();
        }
    }
}
