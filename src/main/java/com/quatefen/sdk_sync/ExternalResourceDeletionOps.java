package com.quatefen.sdk_sync;

import android.os.RemoteException;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.ExternalResourceDeletionDao;

import app.dao.TableDao;
import app.dao.TypedCursor;
import app.dao.provider.DaoException;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.util.BuildConfigReader;

/**
 * ExternalResourceDeletion Operation
 */
class ExternalResourceDeletionOps {
    /**
     * Query ExternalResourceDeletion rows whose account is the accessor's account.
     * @param accessor Content provider accessor
     * @return ExternalResourceDeletion TypedCursor
     */
    public static TypedCursor<QuatefenContract.ExternalResourceDeletion> queryByAccount(SyncResolver accessor) {
        // An empty or null account selects rows whose _sync_account IS NULL, because
        // "_sync_account=?" can never match NULL. An empty-string account therefore does not match
        // rows stored as ''.
        final String where;
        final String[] args;
        if (!TextUtils.isEmpty(accessor.getAccount())) {
            where = "_sync_account=?";
            args = SqlUtils.toStringArgs(accessor.getAccount());
        } else {
            where = "_sync_account IS NULL";
            args = null;
        }
        // The cursor belongs to the caller, who must close it.
        return ((ExternalResourceDeletionDao) DaoManager.getDao(QuatefenContract.ExternalResourceDeletion.class)).queryTypedProviderDefault(accessor, where, args, null);
    }

    /**
     * 再同期対象扱いにする
     * @param _id EventContent Id
     */
    public static void recordSyncFailure(SyncResolver accessor, long _id, String failure) {
        // The dao is bound to the accessor's account, so the failure mark goes to that
        // account's sync URI.
        new SyncEventAccessor.ContentSyncDao(accessor.getAccount()).markSyncFailure(accessor, _id, failure);

    }

    /**
     * Quatefen ExternalResourceDeletion table UPDATE operation
     * @param accessor Content provider accessor
     * @param id ExternalResourceDeletionId
     * @param deletedResource ExternalResourceDeletion entity
     */
    public static void update(SyncResolver accessor, Long id, QuatefenContract.ExternalResourceDeletion deletedResource) {
        TableDao<com.quatefen.sdk_db.QuatefenContract.ExternalResourceDeletion> dao =  (ExternalResourceDeletionDao) DaoManager.getDao(QuatefenContract.ExternalResourceDeletion.class);
        // The row is matched by deletedResource.rowId. The id parameter is used only in the
        // debug log.
        int rows = dao.updateEntityProvider(accessor, deletedResource, BaseColumns._ID + "=?", SqlUtils.toStringArgs(deletedResource.rowId));
        if (BuildConfigReader.DEBUG) {
            Log.d("SyncEventContentA", String.format("UPDATE ExternalResourceDeletion[%d]: %d row(s)", id, rows));
        }
    }

    /**
     * Quatefen ExternalResourceDeletion table DELETE operation
     * @param accessor Content provider accessor
     * @param id ExternalResourceDeletionId
     */
    public static void delete(SyncResolver accessor, long id) {
        TableDao<com.quatefen.sdk_db.QuatefenContract.ExternalResourceDeletion> dao =  (ExternalResourceDeletionDao) DaoManager.getDao(QuatefenContract.ExternalResourceDeletion.class);
        // This deletes at most the row with this _ID. If no row matches, rows is 0 and nothing
        // is thrown.
        int rows = dao.deleteProviderDefault(accessor, BaseColumns._ID + "=?", SqlUtils.toStringArgs(id));
        if (BuildConfigReader.DEBUG) {
            Log.d("SyncEventContentA", String.format("DELETE ExternalResourceDeletion[%d]: %d row(s)", id, rows));
        }
    }
}
