/*
 * Backs a named preference set with a content provider. Edits are queued as
 * ContentProviderOperations on URIs of the form authority/del or put/prefName, optionally followed
 * by /key, and commitChanges sends them as one batch. Queries go straight to the provider under
 * authority/get/prefName, optionally followed by /key. The queue is a synchronized list shared by
 * the edit methods and the commit.
 */
package app.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreferenceOperations implements ProviderPreferences.PreferenceBackend {
    private String prefName;
    /**
     * Edits not yet sent: removeKey, clearAll and insertValue append to it, and commitChanges
     * drains it.
     */
    private List<ContentProviderOperation> pendingOperations;
    public static final String authority = BuildConfigReader.providerAuthorityPreferences;
    private static final Uri baseUri = new Uri.Builder().scheme("content").authority(authority).build();

    public PreferenceOperations(String prefName) {
        this.prefName = prefName;
        pendingOperations = Collections.synchronizedList(new ArrayList<ContentProviderOperation>());
    }

    @Override
    public void clearAll() {
        ContentProviderOperation op = ContentProviderOperation
                .newDelete(baseUri.buildUpon().appendPath("del").appendPath(prefName).build())
                .build();
        pendingOperations.add(op);
    }

    @Override
    public boolean commitChanges(Context context) {
        boolean result = false;
        // Sends a snapshot, so edits added during the batch stay queued for the next commit. The
        // snapshot's operations are removed in finally, so failed edits are dropped rather than
        // retried. Returns true only when applyBatch succeeds.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(pendingOperations);
        try {
            context.getContentResolver().applyBatch(authority, ops);
            result = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } finally {
            pendingOperations.removeAll(ops);
        }

        return result;
    }

    @Override
    public void removeKey(String key) {
        ContentProviderOperation op = ContentProviderOperation
                .newDelete(baseUri.buildUpon().appendPath("del").appendPath(prefName).appendPath(key).build())
                .build();
        pendingOperations.add(op);
    }

    @Override
    public Cursor queryKeys(Context context, String[] columns, String key) {
        Uri uri = baseUri.buildUpon().appendPath("get").appendPath(prefName).appendPath(key).build();
        return context.getContentResolver().query(uri, columns, null, null, null);
    }

    @Override
    public Cursor queryAll(Context context, String[] columns, String sortOrder) {
        Uri uri = baseUri.buildUpon().appendPath("get").appendPath(prefName).build();
        return context.getContentResolver().query(uri, columns, null, null, sortOrder);
    }

    /**
     * Queued as an update on authority/put/prefName/key carrying the type code, key and string
     * value.
     */
    @Override
    public void insertValue(int valueType, String key, String value) {
        ContentProviderOperation op = ContentProviderOperation
                .newUpdate(baseUri.buildUpon().appendPath("put").appendPath(prefName).appendPath(key).build())
                .withValue("type", valueType)
                .withValue("key", key)
                .withValue("value", value)
                .build();
        pendingOperations.add(op);
    }

    @Override
    public IntentFilter newChangeIntentFilter() {
        return new IntentFilter("com.quatefen.open.action.PREFERENCE_CONTENT_CHANGED");
    }

    /**
     * Runs the same synchronous batch as commitChanges and ignores its result.
     */
    @Override
    public void applyChanges(Context context) {
        commitChanges(context);
    }
}
