/*
 * Routes content URIs for the calendar tables to their DAOs and runs each write inside an SQLite
 * transaction. onCreate registers the table URI codes once and opens the shared writable database.
 * The public query, insert, update and delete methods check access, then hand off to the
 * overridable *Internal methods, which turn the matched code into a DAO and an id-restricted
 * selection. applyBatch opens one transaction and sets a per-thread batch id. Each nested insert,
 * update or delete sees that id, skips its own transaction and notification, and leaves a single
 * root-change notification to applyBatch.
 */
package com.quatefen.sdk_provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.QuatefenDatabaseHelper;

import java.util.ArrayList;
import java.util.UUID;

import app.dao.BaseModel;
import app.dao.TableDao;

/**
 * Base of the calendar providers. Each table of QuatefenContract gets a pair of URI codes: the odd
 * code is the table path and the next even code the same path with a numeric id. Single inserts,
 * updates and deletes each run in their own SQLite transaction and then notify; applyBatch runs all
 * its operations in one transaction, and a per-thread batch id tells the nested calls not to open
 * one of their own. Subclasses handle their own codes in the *Internal hooks and pass the rest here.
 */
public abstract class BaseSyncProvider extends ContentProvider {

    /** The calendar provider's authority. getAuthority may be overridden by a subclass. */
    protected static final String authority = QuatefenContract.authority;

    /**
     * Tables by code pair: index i has codes 2i+1 (table) and 2i+2 (table/#). The subclass's
     * switches use these numbers, so the order must not change.
     */
    private static final Object[][] tables = {
            {"calendar", QuatefenContract.Calendar.class},                                       // 1, 2
            {"calendarsubscription", QuatefenContract.CalendarSubscription.class},               // 3, 4
            {"calendarextendedproperty", QuatefenContract.CalendarExtendedProperty.class},       // 5, 6
            {"calendarmetadata", QuatefenContract.CalendarMetadata.class},                       // 7, 8
            {"calendarproperty", QuatefenContract.CalendarProperty.class},                       // 9, 10
            {"straycalendar", QuatefenContract.StrayCalendar.class},                             // 11, 12
            {"calendarinvitation", QuatefenContract.CalendarInvitation.class},                   // 13, 14
            {"calendarset", QuatefenContract.CalendarSet.class},                                 // 15, 16
            {"event", QuatefenContract.Event.class},                                             // 17, 18
            {"eventcontent", QuatefenContract.EventContent.class},                               // 19, 20
            {"eventextendedproperty", QuatefenContract.EventExtendedProperty.class},             // 21, 22
            {"eventcontentextendedproperty", QuatefenContract.EventContentExtendedProperty.class}, // 23, 24
            {"cancelledevent", QuatefenContract.CancelledEvent.class},                           // 25, 26
            {"eventreminder", QuatefenContract.EventReminder.class},                             // 27, 28
            {"eventalert", QuatefenContract.EventAlert.class},                                   // 29, 30
            {"eventinstance", QuatefenContract.EventInstance.class},                             // 31, 32
            {"countdowneventinstance", QuatefenContract.CountdownEventInstance.class},           // 33, 34
            {"calendardeletion", QuatefenContract.CalendarDeletion.class},                       // 35, 36
            {"calendarinvitationdeletion", QuatefenContract.CalendarInvitationDeletion.class},   // 37, 38
            {"eventdeletion", QuatefenContract.EventDeletion.class},                             // 39, 40
            {"cancelledeventdeletion", QuatefenContract.CancelledEventDeletion.class},           // 41, 42
            {"externalresourcedeletion", QuatefenContract.ExternalResourceDeletion.class},       // 43, 44
            {"notification", QuatefenContract.Notification.class},                               // 45, 46
            {"eventtag", QuatefenContract.EventTag.class},                                       // 47, 48
            {"eventhashtag", QuatefenContract.EventHashTag.class},                               // 49, 50
            {"calendarsubset", QuatefenContract.CalendarSubSet.class},                           // 51, 52
            {"calendarsubsettag", QuatefenContract.CalendarSubSetTag.class},                     // 53, 54
            {"account", QuatefenContract.Account.class},                                         // 55, 56
            {"cooperationservice", QuatefenContract.CooperationService.class},                   // 57, 58
            {"thirdpartyaccount", QuatefenContract.ThirdpartyAccount.class},                     // 59, 60
    };

    /**
     * Set once in onCreate from the shared helper; the write paths reassign database from it
     * before each transaction.
     */
    protected SQLiteOpenHelper dbHelper;
    /**
     * The database that every *Internal method and both transaction paths use; the nested calls of
     * a batch see the same instance that applyBatch began the transaction on.
     */
    protected SQLiteDatabase database;

    /** Non-null only on the thread currently inside applyBatch. */
    private final ThreadLocal<String> batchId = new ThreadLocal<String>();

    /**
     * Read twice by onCreate, before and inside a lock, so addUriPatterns runs only while this
     * reports false.
     */
    protected abstract boolean isInitialized();

    /**
     * Called right after the patterns are added, so later onCreate calls skip adding them again.
     */
    protected abstract void markInitialized();

    /**
     * The matcher that addUriPatterns fills and matchUri reads; a code from 1 to 60 maps to a row
     * of tables.
     */
    protected abstract UriMatcher getUriMatcher();

    /**
     * Looked up with the model class in the second column of tables; daoFor calls this only for
     * codes 1 to 60.
     */
    protected abstract <T extends TableDao<E>, E extends BaseModel<E>> T getDao(Class<E> type);

    /** Whether a completed write to this URI is announced. */
    protected abstract boolean shouldNotify(Uri uri);

    /** Announces a change of the whole provider. */
    protected abstract void notifyRootChange(boolean isSyncAdapter);

    protected String getAuthority() {
        return authority;
    }

    /**
     * Unmatched URIs give UriMatcher.NO_MATCH (-1), which falls outside 1..60, so getType returns
     * null and daoFor throws.
     */
    protected int matchUri(Uri uri) {
        return getUriMatcher().match(uri);
    }

    /**
     * True only between the set and the remove in applyBatch, and only on the thread running that
     * batch.
     */
    protected boolean isBatchInProgress() {
        return batchId.get() != null;
    }

    protected String getBatchId() {
        return batchId.get();
    }

    /**
     * Registers the table URIs under getAuthority(). Subclasses add theirs after calling this.
     */
    protected void addUriPatterns(UriMatcher matcher) {
        // Row i gets code 2i+1 for the table path and 2i+2 for path/#. For example, row 8 "event"
        // registers event as 17 and event/# as 18.
        String authorityName = getAuthority();
        for (int i = 0; i < tables.length; i++) {
            matcher.addURI(authorityName, (String) tables[i][0], i * 2 + 1);
            matcher.addURI(authorityName, tables[i][0] + "/#", i * 2 + 2);
        }
    }

    /** Called before each operation with the caller's pid. */
    protected void checkAccess(Uri uri, int pid) {
        // The matched code goes along so a subclass can refuse by code without matching the URI
        // again.
        onAccessChecked(uri, pid, matchUri(uri));
    }

    /** Throws SecurityException when the caller may not use the matched URI. */
    protected void onAccessChecked(Uri uri, int pid, int matchedId) {
    }

    /** Runs at the end of applyBatch, inside its transaction, while the batch id is still set. */
    protected void onBatchApplied() {
    }

    @Override
    public boolean onCreate() {
        // Double-checked: the unlocked read avoids the lock once initialized, and the second read
        // inside the lock keeps two callers from both adding the patterns.
        if (!isInitialized()) {
            synchronized (this) {
                if (!isInitialized()) {
                    addUriPatterns(getUriMatcher());
                    markInitialized();
                }
            }
        }
        // A single shared helper; getWritableDatabase may create or upgrade the database on first
        // use.
        dbHelper = QuatefenDatabaseHelper.getInstance(getContext());
        database = dbHelper.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Codes outside 1..60 belong to the subclass or to nothing, so they get no type here.
        int match = matchUri(uri);
        if (match < 1 || match > tables.length * 2) {
            return null;
        }
        // (match - 1) / 2 finds the row for both codes of a pair. Code 18 gives (17)/2 = 8,
        // "event", and being even it yields "vnd.android.cursor.item/event", while 17 yields the
        // dir type.
        String path = (String) tables[(match - 1) / 2][0];
        return (match % 2 == 0 ? "vnd.android.cursor.item/" : "vnd.android.cursor.dir/") + path;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkAccess(uri, Binder.getCallingPid());
        Cursor cursor = queryInternal(uri, projection, selection, selectionArgs, sortOrder);
        if (cursor != null && getContext() != null) {
            // Registers the cursor for change notifications on the queried URI so that loaders can
            // requery.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkAccess(uri, Binder.getCallingPid());
        boolean isSyncAdapter = isSyncAdapter(uri);
        // Inside a batch the enclosing transaction already holds the write, and applyBatch
        // notifies once at its end.
        if (isBatchInProgress()) {
            return insertInternal(uri, values, isSyncAdapter);
        }
        Uri result;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            result = insertInternal(uri, values, isSyncAdapter);
            // If insertInternal throws, this line is skipped and endTransaction rolls the insert
            // back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // A failed insert (null) or a URI the subclass excludes triggers no change notification.
        if (result != null && shouldNotify(uri)) {
            notifyRootChange(isSyncAdapter);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkAccess(uri, Binder.getCallingPid());
        boolean isSyncAdapter = isSyncAdapter(uri);
        // Same batch rule as insert: no own transaction and no notification here.
        if (isBatchInProgress()) {
            return updateInternal(uri, values, selection, selectionArgs, isSyncAdapter);
        }
        int count;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            count = updateInternal(uri, values, selection, selectionArgs, isSyncAdapter);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // An update that matched no rows announces nothing.
        if (count > 0 && shouldNotify(uri)) {
            notifyRootChange(isSyncAdapter);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkAccess(uri, Binder.getCallingPid());
        boolean isSyncAdapter = isSyncAdapter(uri);
        // Same batch rule as insert: no own transaction and no notification here.
        if (isBatchInProgress()) {
            return deleteInternal(uri, selection, selectionArgs, isSyncAdapter);
        }
        int count;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            count = deleteInternal(uri, selection, selectionArgs, isSyncAdapter);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // A delete that matched no rows announces nothing.
        if (count > 0 && shouldNotify(uri)) {
            notifyRootChange(isSyncAdapter);
        }
        return count;
    }

    /**
     * Runs all operations in one transaction; any failure rolls all of them back. One root change
     * is announced afterwards.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // One sync-adapter URI anywhere in the batch marks the whole batch's notification as
        // coming from the sync adapter.
        boolean isSyncAdapter = false;
        for (ContentProviderOperation operation : operations) {
            if (isSyncAdapter(operation.getUri())) {
                isSyncAdapter = true;
                break;
            }
        }
        ContentProviderResult[] results;
        database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        // Set after beginTransaction, so each nested insert, update or delete that
        // super.applyBatch makes on this thread joins this transaction.
        batchId.set(UUID.randomUUID().toString());
        try {
            // super.applyBatch calls this provider's insert, update and delete for each operation;
            // an exception skips setTransactionSuccessful and rolls everything back.
            results = super.applyBatch(operations);
            onBatchApplied();
            database.setTransactionSuccessful();
        } finally {
            // Removed in finally, so a failed batch never leaves the thread looking as if it were
            // still inside a batch.
            batchId.remove();
            database.endTransaction();
        }
        // Reached only when the batch succeeds, and announced whatever the row counts were;
        // shouldNotify is not asked here.
        notifyRootChange(isSyncAdapter);
        return results;
    }

    protected Cursor queryInternal(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matchUri(uri);
        // Throws IllegalArgumentException for codes outside 1..60, so a subclass must handle its
        // own codes before calling this.
        TableDao<?> dao = daoFor(uri, match);
        return database.query(dao.getTableName(), projection, withId(uri, match, selection), selectionArgs, null, null, sortOrder);
    }

    protected Uri insertInternal(Uri uri, ContentValues values, boolean isSyncAdapter) {
        int match = matchUri(uri);
        TableDao<?> dao = daoFor(uri, match);
        // Works on a copy, so adding _id below does not change the values the caller passed in.
        ContentValues on = new ContentValues(values);
        // Even codes carry the id in the path. For example, an insert on event/42 stores the row
        // with _id 42.
        if (match % 2 == 0) {
            on.put("_id", ContentUris.parseId(uri));
        }
        long id = dao.insertValues(database, on);
        // A return of -1 means the DAO's insert failed; returning null here also suppresses the
        // notification in insert.
        if (id == -1L) {
            return null;
        }
        Uri base = new Uri.Builder().scheme("content").authority(uri.getAuthority()).appendPath((String) tables[(match - 1) / 2][0]).build();
        return ContentUris.withAppendedId(base, id);
    }

    protected int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        int match = matchUri(uri);
        return daoFor(uri, match).updateDb(database, values, withId(uri, match, selection), selectionArgs);
    }

    protected int deleteInternal(Uri uri, String selection, String[] selectionArgs, boolean isSyncAdapter) {
        int match = matchUri(uri);
        return daoFor(uri, match).deleteDb(database, withId(uri, match, selection), selectionArgs);
    }

    private static boolean isSyncAdapter(Uri uri) {
        // A missing parameter counts as false, and so do the values "false" and "0"; any other
        // value counts as true.
        return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private TableDao<?> daoFor(Uri uri, int match) {
        // The same 1..60 range that getType uses; each code pair shares one DAO.
        if (match < 1 || match > tables.length * 2) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return getDao((Class) tables[(match - 1) / 2][1]);
    }

    /** For an id code, the id is ANDed with the caller's selection. */
    private static String withId(Uri uri, int match, String selection) {
        // Odd codes are table paths with no id, so the caller's selection passes through
        // unchanged.
        if (match % 2 != 0) {
            return selection;
        }
        // event/42 with selection "deleted=0" becomes "_id=42 AND (deleted=0)". The parentheses
        // keep an OR in the caller's selection from widening the match beyond that id.
        String byId = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }
}
