/*
 * Implements ContentExecutor by forwarding each call unchanged to a ContentResolver, holding only
 * the resolver and the provider authority given at construction. Batch builders can run through it
 * with applyBatchClient just as they would through the resolver itself.
 */
package app.dao.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Direct executor
 */
public class ResolverExecutor implements ContentExecutor {

    final String authority;
    final ContentResolver resolver;

    public ResolverExecutor(ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.authority = authority;
    }

    @Override
    public boolean isTransactional() {
        // Always false; each call goes straight to the resolver and no transaction is opened here.
        return false;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException, RemoteException {
        // The stored authority selects the provider that receives the whole batch.
        return resolver.applyBatch(authority, ops);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] args) {
        return resolver.update(uri, values, where, args);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return resolver.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] args, String sort) {
        return resolver.query(uri, projection, where, args, sort);
    }

    @Override
    public int delete(Uri uri, String where, String[] args) {
        return resolver.delete(uri, where, args);
    }
}
