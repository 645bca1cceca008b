/*
 * Wraps another ContentExecutor and holds an account string for callers to read. Insert, query,
 * update, delete, applyBatch and isTransactional each pass their arguments unchanged to that
 * delegate and return its result. Sync helpers pass this object wherever a content executor is
 * needed, and call getAccount to scope their rows or URIs to that account.
 */
package com.quatefen.sdk_sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import app.dao.provider.ContentExecutor;

import java.io.Closeable;
import java.util.ArrayList;

/**
 * Delegates content operations to another ContentExecutor and carries the sync account.
 */
public class SyncResolver implements ContentExecutor, Closeable {
    /**
     * Public and not final, so it can be reassigned after construction; getAccount returns
     * whatever value it holds at the time of the call.
     */
    public String account;
    /**
     * The delegate, fixed at construction; every content call below runs against it.
     */
    private final ContentExecutor resolver;

    public SyncResolver(final String account, final ContentExecutor resolver) {
        this.account = account;
        this.resolver = resolver;
    }

    @Override
    public boolean isTransactional() {
        return resolver.isTransactional();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return resolver.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return resolver.update(uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return resolver.delete(uri, selection, selectionArgs);
    }

    public String getAccount() {
        return account;
    }

    /**
     * The whole operation list goes to the delegate in one call, and any exceptions it raises
     * propagate to the caller.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException, RemoteException {
        return resolver.applyBatch(operations);
    }

    @Override
    public void close() {
        isTransactional();
    }
}
