package app.dao.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Executor for content operations
 */
public interface ContentExecutor {

    /**
     * Is transactional
     * @return Result
     */
    boolean isTransactional();

    /**
     * Applies the given set of {@link ContentProviderOperation}s.
     */
    ContentProviderResult [] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException, RemoteException;

    /**
     * Update with query
     * @param uri Uri
     * @param values Values
     * @param where Where selection
     * @param args Where arguments
     * @return Result
     */
    int update(Uri uri, ContentValues values, String where, String[] args);

    /**
     * Create with value
     * @param uri Uri
     * @param values Values
     * @return Created uri
     */
    Uri insert(Uri uri, ContentValues values);

    /**
     * Query database
     * @param uri Uri
     * @param projection Projection
     * @param where Where selection
     * @param args Where arguments
     * @param sort Sort by
     * @return Cursor
     */
    Cursor query(Uri uri, String[] projection, String where, String[] args, String sort);

    /**
     * Delete with query
     * @param uri Uri
     * @param where Where selection
     * @param args Where arguments
     * @return Delete count
     */
    int delete(Uri uri, String where, String[] args);

}
