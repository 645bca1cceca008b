package com.quatefen.sdk_sync.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.quatefen.sdk_sync.SyncResolver;

import java.util.Set;

import app.dao.BaseModel;
import app.dao.RowMapper;
import app.dao.TableDao;
import app.util.BuildConfigReader;

/**
 * Generic Dao for sync
 * @param <TYPE> Sync contents type
 * @param <ENTITY> Quatefen entity type
 */
public abstract class GenericSyncDao<TYPE extends ENTITY, ENTITY extends BaseModel<ENTITY>> extends TableDao<TYPE> {

    /** Provider authority */
    public static final String AUTHORITY = BuildConfigReader.AUTHORITY;
    /**
     * This uses the same authority that addSyncParams forces onto every URI.
     */
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private String account;
    private TableDao<ENTITY> entityDao;
    private RowMapper<? extends TYPE> accessor;

    /**
     * Constructor
     * @param account Account
     * @param entityDao Entity dao
     */
    public GenericSyncDao(String account, TableDao<ENTITY> entityDao) {
        this(account, entityDao, null);
    }

    /**
     * Constructor
     * @param account Account
     * @param entityDao Entity dao
     * @param accessor Entity accessor
     */
    public GenericSyncDao(String account, TableDao<ENTITY> entityDao, RowMapper<? extends ENTITY> accessor) {
        super(account, entityDao, accessor);
    }

    /**
     * initArgs is read as [account, entityDao, row mapper], the order the constructor passes them
     * to super.
     */
    @Override
    protected void init(Object[] initArgs) {
        this.account = (String)initArgs[0];
        this.entityDao = (TableDao)initArgs[1];
        final RowMapper<TYPE> mapper;
        // With no mapper supplied, the entity dao's columns and row reader are reused, but
        // instances come from newEntity(). Rows are then read into the sync subtype TYPE rather
        // than the plain entity.
        if (initArgs[2] == null) {
            final RowMapper entityMapper;
            entityMapper = this.entityDao.createMapper();
            mapper = new RowMapper<TYPE>() {
                @Override
                public String[] getColumns() {
                    return entityMapper.getColumns();
                }

                @Override
                public TYPE newEntity() {
                    return GenericSyncDao.this.newEntity();
                }

                @Override
                public void readRow(Cursor cursor, TYPE entity) {
                    entityMapper.readRow(cursor, entity);
                }
            };
        } else {
            // This cast is unchecked. A mapper that does not produce TYPE only fails later, when
            // its entities are used as TYPE.
            mapper = (RowMapper<TYPE>) initArgs[2];
        }
        this.accessor = mapper;
    }

    /**
     * New entity
     * @return Entity
     */
    protected abstract TYPE newEntity();

    @Override
    public TYPE mergeValues(TYPE updated, ContentValues values) {
        // This returns updated as is and never applies values to it.
        return updated;
    }

    @Override
    public ContentValues fillValues(TYPE entity, ContentValues values, boolean update) {
        // TYPE extends ENTITY, so the entity dao can write every column. Fields present only on
        // the sync subtype are not written.
        return this.entityDao.fillValues(entity, values, update);
    }

    @Override
    public ContentValues fillValuesFiltered(TYPE entity, ContentValues values, boolean update, Set<String> filteredKeys) {
        return this.entityDao.fillValuesFiltered(entity, values, update, filteredKeys);
    }

    /**
     * Add parameters for sync to uri
     * @param builder Basic Uri builder
     * @return Sync Uri builder
     */
    public Uri.Builder addSyncParams(Uri.Builder builder) {
        // The authority is overwritten, so a URI from any provider is redirected to AUTHORITY.
        builder.authority(AUTHORITY);
        builder.appendQueryParameter("caller_is_syncadapter", "true");
        // The _sync_account parameter is always present, and an empty or null account is sent as
        // "". This differs from queryByAccount, which uses IS NULL for that case.
        if (!TextUtils.isEmpty(this.account)) {
            builder.appendQueryParameter("_sync_account", this.account);
        } else {
            builder.appendQueryParameter("_sync_account", "");
        }
        return builder;
    }

    /**
     * Add parameters for sync to uri.
     * @param uri Basic Uri
     * @return Sync uri
     */
    public Uri addSyncParams(Uri uri) {
        return addSyncParams(uri.buildUpon()).build();
    }

    /**
     * Current sync uri
     * @return Sync uri
     */
    @Override
    public Uri defaultUri() {
        return addSyncParams(this.entityDao.defaultUri());
    }

    /**
     * Return projection (column list)
     */
    @Override
    public String[] buildProjection() {
        return this.entityDao.buildProjection();
    }

    /**
     * Row mapper set up at initialization.
     */
    @Override
    public RowMapper<TYPE> createMapper() {
        return (RowMapper<TYPE>) this.accessor;
    }

    @Override
    public String getTableName() {
        return this.entityDao.getTableName();
    }

    @Override
    public Uri uriForId(long id) {
        return addSyncParams(this.entityDao.uriForId(id));
    }

    /**
     * 再同期対象扱いにする
     * @param executor Content executor
     * @param _id Entity Id
     */
    public int markSyncFailure(SyncResolver executor, long _id, String failure) {
        // For _id 42 the path becomes <default path>/sync/failure/42. The selection is null, so
        // only the URI path picks the row, and the return value is the provider's updated-row
        // count.
        final Uri uri = addSyncParams(defaultUri().buildUpon().appendEncodedPath("sync/failure").appendPath(String.valueOf(_id))).build();
        final ContentValues values = new ContentValues();
        values.put("_sync_last_status", failure);
        return executor.update(uri, values, null, null);
    }
}
