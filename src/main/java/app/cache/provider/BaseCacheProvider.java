/*
 * Routes content-provider calls for fifteen tables to per-table DAO objects that a subclass
 * supplies. Each table has a collection path and an item path ending in a numeric id. query,
 * insert, update and delete check access and clear the Binder caller identity, then dispatch
 * through matchUri to queryRows, insertRow, updateRows or deleteRows, which build the id clause
 * and call the table's DAO. Outside a batch, each standalone write runs in its own transaction.
 * applyBatch wraps all its operations in one transaction and marks the thread with a random token,
 * so the nested writes skip their own transaction and access check. A shared dirty flag records
 * whether a write changed rows, and notifyIfDirty turns it into one notifyChanged call after a
 * standalone write ends.
 */
package app.cache.provider;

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
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;

import com.quatefen.open.db.InternalContract;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.BuildConfigReader;
import app.dao.TableDao;
import app.dao.BaseModel;
import app.db.CacheDatabase;

/**
 * Registers itself as the SQLiteTransactionListener for every transaction it begins, so onBegin,
 * onCommit and onRollback fire around both standalone writes and batches. Subclasses supply
 * initialisation, the UriMatcher, the DAO lookup and the notification behaviour. onCreate must
 * have run before any other entry point, because it assigns dbHelper and db, which the write paths
 * and queryRows read.
 */
public abstract class BaseCacheProvider extends ContentProvider implements SQLiteTransactionListener {

    /** ログ出力用タグ */
    protected final String tag = getClass().getSimpleName();
    /**
     * Copy of the build configuration's DEBUG flag, fixed when the provider instance is
     * constructed.
     */
    protected final boolean debug = BuildConfigReader.DEBUG;

    /**
     * Shared by all instances and returned by getAuthority unless a subclass overrides it. addUris
     * reads getAuthority rather than this field, so an override changes the authority every path
     * is registered under.
     */
    protected static final String authority = InternalContract.AUTHORITY;

    /** データベースヘルパー */
    protected SQLiteOpenHelper dbHelper;
    /** データベース */
    protected SQLiteDatabase db;

    /**
     * One generator shared by every instance and thread, used only by newToken to make batch
     * tokens.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Set to true by insert, update and delete when a write reports a change (a non-null inserted
     * Uri, or a count above zero). Only notifyIfDirty clears it, and only the standalone,
     * non-batch paths of those three methods call notifyIfDirty; inside a batch the flag is only
     * set.
     */
    private boolean dirty;
    /**
     * Non-null only on the thread that is inside applyBatch, between set(token) and the set(null)
     * in its finally block. Other threads writing at the same time still read null here and take
     * the standalone path with their own transaction.
     */
    private ThreadLocal<String> batchToken = new ThreadLocal<String>();
    /**
     * Reset to null by onBegin at the start of each transaction begun by this class; the shown
     * code assigns it nowhere else.
     */
    private Boolean cachedFlag;

    /**
     * 初期化は完了しましたか？
     */
    protected abstract boolean isInitialized();

    /**
     * 初期化
     */
    protected abstract void onInit();

    /**
     * ContentProviderクライアントで使用するUriMatcher
     * @return ContentProviderクライアントで使用するUriMatcher
     */
    protected abstract UriMatcher buildUriMatcher();

    /**
     * Calls buildUriMatcher on every call and matches against what it returns. The routes added in
     * onCreate are therefore seen only if buildUriMatcher hands back the same matcher that addUris
     * filled there. If it does not, no URI yields a code from 1 to 30: queryRows and insertRow
     * then throw IllegalArgumentException, while updateRows and deleteRows return -1.
     */
    protected int matchUri(Uri uri) {
        return buildUriMatcher().match(uri);
    }

    /**
     * Receives !skip && isNotifiable(uri) from the standalone insert, update and delete paths. It
     * is called at most once per standalone write, after that write's transaction has ended, and
     * only when the write changed something.
     */
    protected abstract void notifyChanged(boolean notifiable);

    /**
     * Consulted only on the standalone write paths, after endTransaction. A false result does not
     * suppress the call: notifyChanged still runs with false whenever dirty was set.
     */
    protected abstract boolean isNotifiable(Uri uri);

    /**
     * Double-checked initialisation. The outer isInitialized test avoids taking the lock once the
     * provider is set up. The inner test, inside synchronized(this), keeps addUris from
     * registering the paths twice when two threads pass the outer test together. onInit runs
     * inside the lock every time the outer test saw false, even if another thread finished
     * initialising in between, so onInit has to tolerate a repeat call.
     */
    @Override
    public boolean onCreate() {
        if (!this.isInitialized()) {
            synchronized (this) {
                if (!this.isInitialized()) {
                    UriMatcher m = this.buildUriMatcher();
                    this.addUris(m);
                }
                this.onInit();
            }
        }

        // The helper comes from the CacheDatabase factory for this context. Opening the database
        // writable here gives the field db a value before any query or write arrives. As with any
        // SQLiteOpenHelper, the first open may create or upgrade the database file, and that work
        // runs on the thread calling onCreate. Returning true reports a successful load to the
        // platform.
        dbHelper = CacheDatabase.getInstance(this.getContext());
        db = dbHelper.getWritableDatabase();

        return true;
    }

    /**
     * Registers the provider's URIs on the given UriMatcher
     * @param m
     */
    protected void addUris(UriMatcher m) {
        // This local copy shadows the static field and reads through getAuthority, so a subclass
        // that overrides getAuthority registers every path under its own authority.
        final String authority = this.getAuthority();

        // Each table uses a pair of codes: the odd code is the bare collection path, and the next
        // even code is that path plus "/#", where # matches one all-digit segment. For example,
        // ".../widgetsetting" gives 29, ".../widgetsetting/12" gives 30, and
        // ".../widgetsetting/abc" matches neither. The switches in queryRows, insertRow,
        // updateRows and deleteRows depend on these exact numbers, so renumbering a path here
        // means changing all four.
        m.addURI(authority, "cacheinfo", 1);
        m.addURI(authority, "cacheinfo/#", 2);
        m.addURI(authority, "anycache", 3);
        m.addURI(authority, "anycache/#", 4);
        m.addURI(authority, "designsetting", 5);
        m.addURI(authority, "designsetting/#", 6);
        m.addURI(authority, "purchaseproduct", 7);
        m.addURI(authority, "purchaseproduct/#", 8);
        m.addURI(authority, "provisionalpurchaseproduct", 9);
        m.addURI(authority, "provisionalpurchaseproduct/#", 10);
        m.addURI(authority, "producticon", 11);
        m.addURI(authority, "producticon/#", 12);
        m.addURI(authority, "inputhistory", 13);
        m.addURI(authority, "inputhistory/#", 14);
        m.addURI(authority, "sharememberhistory", 15);
        m.addURI(authority, "sharememberhistory/#", 16);
        m.addURI(authority, "iconhistory", 17);
        m.addURI(authority, "iconhistory/#", 18);
        m.addURI(authority, "markhistory", 19);
        m.addURI(authority, "markhistory/#", 20);
        m.addURI(authority, "calendarresource", 21);
        m.addURI(authority, "calendarresource/#", 22);
        // For codes 23 to 26 the path string differs from the name of the contract class the
        // switches pass to getTable, so find their handlers by code rather than by name.
        m.addURI(authority, "jortestorageresource", 23);
        m.addURI(authority, "jortestorageresource/#", 24);
        m.addURI(authority, "receivelegacystatus", 25);
        m.addURI(authority, "receivelegacystatus/#", 26);
        m.addURI(authority, "pushcalendar", 27);
        m.addURI(authority, "pushcalendar/#", 28);
        m.addURI(authority, "widgetsetting", 29);
        m.addURI(authority, "widgetsetting/#", 30);
    }

    /**
     * Extend ContentProvider from subclass to return Authority String
     * @return Authority String
     */
    protected String getAuthority() {
        // Defaults to the authority constant from the shared contract class.
        return authority;
    }

    /**
     * Declared final so that subclasses extend reading through queryRows instead. checkAccess runs
     * while the Binder identity is still the caller's, so the pid it receives is the caller's.
     * clearCallingIdentity makes the database work run as this process, and the finally block
     * restores the caller's identity even when queryRows throws. Reads open no transaction.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        this.checkAccess(uri, Binder.getCallingPid());
        final long identity = Binder.clearCallingIdentity();
        try {
            return this.queryRows(uri, projection, selection, selectionArgs, sortOrder);
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
    }

    /**
     * Query for the specified URI. This method can be extended by sub-classes to support
     * greater query ability.
     * Note: The parameter of "projection" is totally ignored!
     *       The query clause of the Dao object of the matched table is used to execute the database query.
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    public Cursor queryRows(Uri uri, String[] projection, String selection,
                            String[] selectionArgs, String sortOrder) {
        // This local variable shadows the field and is fetched fresh from the helper. The Cursor
        // returned stays tied to this database handle.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String where;
        String id;
        String[] args;

        // Every case returns directly. A URI that matches no case, including one whose match code
        // falls outside 1 to 30, reaches the throw after the switch.
        switch (matchUri(uri)) {
            // The collection path passes selection and selectionArgs to the DAO unchanged, with
            // null in the two positions before sortOrder.
            case 1: {
                // "/cacheinfo"
                return this.getTable(InternalContract.CacheInfo.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            // Example: for ".../cacheinfo/42" with selection "name=?" and args {"x"}, where
            // becomes "_id=? AND (name=?)" and args becomes {"42","x"}. The id always comes first
            // so it binds the leading placeholder.
            case 2: {
                // "/cacheinfo/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                // The parentheses keep an OR in the caller's selection from escaping the id
                // condition. For example, "a=1 OR b=2" becomes "_id=? AND (a=1 OR b=2)" rather
                // than matching every row where b=2. When selection is empty, any selectionArgs
                // are dropped, because "_id=?" has only one placeholder.
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    // Caller arguments are appended after the id only when the selection is
                    // non-empty and the array has at least one element. A null array therefore
                    // leaves args as just {id}.
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                // Produces an array sized exactly to the list, so the number of bound arguments
                // equals the id plus the caller's arguments.
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.CacheInfo.class).queryDb(db, where, args, null, null, sortOrder);
            }
            // Codes 3 to 30 repeat the pattern of codes 1 and 2 for the other tables; only the
            // contract class passed to getTable changes.
            case 3: {
                // "/anycache"
                return this.getTable(InternalContract.AnyCache.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            // The item path builds the same "_id=?" clause and argument list as code 2, here
            // against the table selected by this case's contract class.
            case 4: {
                // "/anycache/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.AnyCache.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 5: {
                // "/designsetting"
                return this.getTable(InternalContract.DesignSetting.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 6: {
                // "/designsetting/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.DesignSetting.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 7: {
                // "/purchaseproduct"
                return this.getTable(InternalContract.PurchaseProduct.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 8: {
                // "/purchaseproduct/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.PurchaseProduct.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 9: {
                // "/provisionalpurchaseproduct"
                return this.getTable(InternalContract.ProvisionalPurchaseProduct.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 10: {
                // "/provisionalpurchaseproduct/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.ProvisionalPurchaseProduct.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 11: {
                // "/producticon"
                return this.getTable(InternalContract.ProductIcon.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 12: {
                // "/producticon/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.ProductIcon.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 13: {
                // "/inputhistory"
                return this.getTable(InternalContract.InputHistory.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 14: {
                // "/inputhistory/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.InputHistory.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 15: {
                // "/sharememberhistory"
                return this.getTable(InternalContract.ShareMemberHistory.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 16: {
                // "/sharememberhistory/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.ShareMemberHistory.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 17: {
                // "/iconhistory"
                return this.getTable(InternalContract.IconHistory.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 18: {
                // "/iconhistory/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.IconHistory.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 19: {
                // "/markhistory"
                return this.getTable(InternalContract.MarkHistory.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 20: {
                // "/markhistory/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.MarkHistory.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 21: {
                // "/calendarresource"
                return this.getTable(InternalContract.CalendarResource.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 22: {
                // "/calendarresource/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.CalendarResource.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 23: {
                // "/jortestorageresource"
                return this.getTable(InternalContract.QuatefenStorageResource.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 24: {
                // "/jortestorageresource/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.QuatefenStorageResource.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 25: {
                // "/receivelegacystatus"
                return this.getTable(InternalContract.LanmeNiaStatus.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 26: {
                // "/receivelegacystatus/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.LanmeNiaStatus.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 27: {
                // "/pushcalendar"
                return this.getTable(InternalContract.PushCalendar.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 28: {
                // "/pushcalendar/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.PushCalendar.class).queryDb(db, where, args, null, null, sortOrder);
            }
            case 29: {
                // "/widgetsetting"
                return this.getTable(InternalContract.WidgetSetting.class).queryDb(db, selection, selectionArgs, null, null, sortOrder);
            }
            case 30: {
                // "/widgetsetting/#" ID ...
                id = String.valueOf(ContentUris.parseId(uri));
                List<String> l = new ArrayList<String>();
                l.add(id);
                if (!TextUtils.isEmpty(selection)) {
                    // SQL条件があれば追加
                    where = "_id=? AND (" + selection + ")";
                    if (selectionArgs != null && selectionArgs.length > 0)
                        l.addAll(Arrays.asList(selectionArgs));
                } else {
                    where = "_id=?";
                }
                args = l.toArray(new String[l.size()]);
                return this.getTable(InternalContract.WidgetSetting.class).queryDb(db, where, args, null, null, sortOrder);
            }
        }

        // Unlike updateRows and deleteRows, which return -1 for an unknown URI, reads fail loudly
        // with the offending URI in the message.
        throw new IllegalArgumentException("Unknown uri: " + uri);
    }

    /**
     * Returns null for every URI, including registered ones, so resolvers get no MIME type from
     * this provider.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Both the batch flag and shouldSkipNotify are read before any work. Outside a batch, the
     * order is: check access, begin a transaction with this listener, clear the identity, insert,
     * mark the transaction successful, then end it. If insertRow throws, setTransactionSuccessful
     * is skipped, endTransaction rolls back, the exception propagates and no notification happens.
     * Inside a batch there is no access check or transaction here, because applyBatch already
     * checked this operation and holds the open transaction.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final boolean isInBatch = this.isInBatch();
        final boolean skip = this.shouldSkipNotify(uri);

        Uri insertedUri = null;
        if (!isInBatch) {
            // need to start explicit transaction
            this.checkAccess(uri, Binder.getCallingPid());

            // Reassigns the shared field before beginning the transaction. insertRow, updateRows
            // and deleteRows all write through this field, so the transaction and the writes use
            // the same database object.
            db = dbHelper.getWritableDatabase();
            db.beginTransactionWithListener(this);

            final long token = Binder.clearCallingIdentity();
            try {
                if ((insertedUri = this.insertRow(uri, values, skip)) != null) {
                    this.dirty = true;
                }
                db.setTransactionSuccessful();
            } finally {
                Binder.restoreCallingIdentity(token);
                // The identity is restored before endTransaction. onCommit, and with it
                // afterCommit, runs inside endTransaction, so afterCommit executes under the
                // caller's identity rather than this process's.
                db.endTransaction();
            }

            // Notifying only after the transaction has ended means observers that re-query see
            // committed rows. If insertRow returned null, dirty was not set here, so nothing is
            // sent unless a flag left over from earlier work is still set.
            this.notifyIfDirty(!skip && this.isNotifiable(uri));
        } else {
            // Inside a batch the flag is only set. The notification waits for a later call to
            // notifyIfDirty on a standalone write path.
            if ((insertedUri = this.insertRow(uri, values, skip)) != null) {
                this.dirty = true;
            }
        }

        return insertedUri;
    }

    /**
     * Insert a set of values into the table matched by the given {@link Uri}.
     *
     * @return the {@link Uri} of the inserted row, or null if nothing was inserted.
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    protected Uri insertRow(Uri uri, ContentValues values, boolean skip) {
        // The DAO inserts the row. On success, resolver observers of the exact URI are notified at
        // once, while the transaction is still open, and the method returns the URI with the new
        // id appended. Example: an insert into ".../markhistory" that gets id 5 returns
        // ".../markhistory/5". The skip argument is not consulted in this method.
        Uri insertedUri = null;

        long id; // inserted id
        switch (matchUri(uri)) {
            case 1: {
                // "/cacheinfo"
                id = this.getTable(InternalContract.CacheInfo.class).insertValues(db, values);
                // A negative id counts as nothing inserted: no observer call, a null result, and
                // the caller leaves dirty unchanged.
                if (id >= 0) {
                    // This per-row notifyChange is separate from the notifyChanged hook. It runs
                    // for each successful insert, in batch mode as well, with a null observer so
                    // every registered observer of the URI is told.
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            // On an item path the id from the URI is written into the caller's ContentValues as
            // "_id" before the insert. The result appends the id again to a URI that already ends
            // with it, so ".../cacheinfo/7" returns ".../cacheinfo/7/7".
            case 2: {
                // "/cacheinfo/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.CacheInfo.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 3: {
                // "/anycache"
                id = this.getTable(InternalContract.AnyCache.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 4: {
                // "/anycache/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.AnyCache.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 5: {
                // "/designsetting"
                id = this.getTable(InternalContract.DesignSetting.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 6: {
                // "/designsetting/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.DesignSetting.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 7: {
                // "/purchaseproduct"
                id = this.getTable(InternalContract.PurchaseProduct.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 8: {
                // "/purchaseproduct/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.PurchaseProduct.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 9: {
                // "/provisionalpurchaseproduct"
                id = this.getTable(InternalContract.ProvisionalPurchaseProduct.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 10: {
                // "/provisionalpurchaseproduct/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.ProvisionalPurchaseProduct.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 11: {
                // "/producticon"
                id = this.getTable(InternalContract.ProductIcon.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 12: {
                // "/producticon/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.ProductIcon.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 13: {
                // "/inputhistory"
                id = this.getTable(InternalContract.InputHistory.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 14: {
                // "/inputhistory/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.InputHistory.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 15: {
                // "/sharememberhistory"
                id = this.getTable(InternalContract.ShareMemberHistory.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 16: {
                // "/sharememberhistory/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.ShareMemberHistory.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 17: {
                // "/iconhistory"
                id = this.getTable(InternalContract.IconHistory.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 18: {
                // "/iconhistory/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.IconHistory.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 19: {
                // "/markhistory"
                id = this.getTable(InternalContract.MarkHistory.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 20: {
                // "/markhistory/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.MarkHistory.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 21: {
                // "/calendarresource"
                id = this.getTable(InternalContract.CalendarResource.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 22: {
                // "/calendarresource/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.CalendarResource.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 23: {
                // "/jortestorageresource"
                id = this.getTable(InternalContract.QuatefenStorageResource.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 24: {
                // "/jortestorageresource/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.QuatefenStorageResource.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 25: {
                // "/receivelegacystatus"
                id = this.getTable(InternalContract.LanmeNiaStatus.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 26: {
                // "/receivelegacystatus/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.LanmeNiaStatus.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 27: {
                // "/pushcalendar"
                id = this.getTable(InternalContract.PushCalendar.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 28: {
                // "/pushcalendar/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.PushCalendar.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 29: {
                // "/widgetsetting"
                id = this.getTable(InternalContract.WidgetSetting.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }
            case 30: {
                // "/widgetsetting/#" ID ...
                values.put("_id", ContentUris.parseId(uri));
                id = this.getTable(InternalContract.WidgetSetting.class).insertValues(db, values);
                if (id >= 0) {
                    this.getContext().getContentResolver().notifyChange(uri, null);
                    insertedUri = uri.buildUpon().appendPath(String.valueOf(id)).build();
                }
                break;
            }

            // Inside applyBatch this exception leaves the loop before setTransactionSuccessful, so
            // the whole batch since the last yield is rolled back.
            default: {
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }

        return insertedUri;
    }

    /**
     * Deletes rows of the table matched by the given URI.
     *
     * @return the number of deleted rows, or -1 for an unknown URI
     * @see android.content.ContentProvider#delete(Uri, String, String[])
     */
    protected int deleteRows(Uri uri, String selection, String[] selectionArgs, boolean skip) {
        // -1 stays the result when no case handles the match code. delete passes it back and does
        // not set dirty, because the dirty check requires a count above zero.
        int deleteCount = -1; // default: unknown uri

        String where;

        switch (matchUri(uri)) {
            // The collection path passes selection and selectionArgs to the DAO unchanged; what an
            // empty selection deletes is decided by the DAO.
            case 1: {
                // "/cacheinfo"
                deleteCount = this.getTable(InternalContract.CacheInfo.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            // Example: deleting ".../inputhistory/9" with selection "x=?" and args {"a"} gives
            // where "_id=? AND (x=?)" and args {"9","a"}. With a null selection and args {"a"}, it
            // gives "_id=?" and args {"9"}; the extra argument is dropped.
            case 2: {
                // "/cacheinfo/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                // The list starts with the id so that it binds the leading "_id=?" placeholder
                // ahead of any caller arguments.
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.CacheInfo.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            // Codes 3 to 30 repeat the delete pattern of codes 1 and 2 for the other tables,
            // changing only the contract class.
            case 3: {
                // "/anycache"
                deleteCount = this.getTable(InternalContract.AnyCache.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 4: {
                // "/anycache/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.AnyCache.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 5: {
                // "/designsetting"
                deleteCount = this.getTable(InternalContract.DesignSetting.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 6: {
                // "/designsetting/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.DesignSetting.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 7: {
                // "/purchaseproduct"
                deleteCount = this.getTable(InternalContract.PurchaseProduct.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 8: {
                // "/purchaseproduct/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.PurchaseProduct.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 9: {
                // "/provisionalpurchaseproduct"
                deleteCount = this.getTable(InternalContract.ProvisionalPurchaseProduct.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 10: {
                // "/provisionalpurchaseproduct/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.ProvisionalPurchaseProduct.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 11: {
                // "/producticon"
                deleteCount = this.getTable(InternalContract.ProductIcon.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 12: {
                // "/producticon/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.ProductIcon.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 13: {
                // "/inputhistory"
                deleteCount = this.getTable(InternalContract.InputHistory.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 14: {
                // "/inputhistory/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.InputHistory.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 15: {
                // "/sharememberhistory"
                deleteCount = this.getTable(InternalContract.ShareMemberHistory.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 16: {
                // "/sharememberhistory/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.ShareMemberHistory.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 17: {
                // "/iconhistory"
                deleteCount = this.getTable(InternalContract.IconHistory.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 18: {
                // "/iconhistory/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.IconHistory.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 19: {
                // "/markhistory"
                deleteCount = this.getTable(InternalContract.MarkHistory.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 20: {
                // "/markhistory/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.MarkHistory.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 21: {
                // "/calendarresource"
                deleteCount = this.getTable(InternalContract.CalendarResource.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 22: {
                // "/calendarresource/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.CalendarResource.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 23: {
                // "/jortestorageresource"
                deleteCount = this.getTable(InternalContract.QuatefenStorageResource.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 24: {
                // "/jortestorageresource/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.QuatefenStorageResource.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 25: {
                // "/receivelegacystatus"
                deleteCount = this.getTable(InternalContract.LanmeNiaStatus.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 26: {
                // "/receivelegacystatus/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.LanmeNiaStatus.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 27: {
                // "/pushcalendar"
                deleteCount = this.getTable(InternalContract.PushCalendar.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 28: {
                // "/pushcalendar/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.PushCalendar.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
            case 29: {
                // "/widgetsetting"
                deleteCount = this.getTable(InternalContract.WidgetSetting.class).deleteDb(db, selection, selectionArgs);
                break;
            }
            case 30: {
                // "/widgetsetting/#" ID ...
                long id = ContentUris.parseId(uri);
                String stringId = String.valueOf(id);
                List<String> l = new ArrayList(Arrays.asList(new String[] {stringId}));
                if (!TextUtils.isEmpty(selection) && (selectionArgs != null && selectionArgs.length > 0))
                    l.addAll(Arrays.asList(selectionArgs));
                where = TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
                deleteCount = this.getTable(InternalContract.WidgetSetting.class).deleteDb(db, where, l.toArray(new String[l.size()]));
                break;
            }
        }

        // The skip argument is not consulted here; notification is decided by the caller after the
        // transaction.
        return deleteCount;
    }

    /**
     * Same transaction, identity and batch handling as insert, but dirty is set only when the
     * delete count is above zero. Deleting zero rows, or an unknown URI giving -1, therefore sends
     * no notification from this call.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean isInBatch = this.isInBatch();
        boolean skipNotify = this.shouldSkipNotify(uri);
        int deleteCount;
        if (!isInBatch) {
            // need to start explicit transaction
            this.checkAccess(uri, Binder.getCallingPid());

            db = dbHelper.getWritableDatabase();
            db.beginTransactionWithListener(this);

            final long token = Binder.clearCallingIdentity();
            try {
                // The assignment inside the condition keeps the count for the return value even
                // when it is zero or -1 and dirty stays unchanged.
                if ((deleteCount = this.deleteRows(uri, selection, selectionArgs, skipNotify)) > 0) {
                    this.dirty = true;
                }
                db.setTransactionSuccessful();
            } finally {
                Binder.restoreCallingIdentity(token);
                db.endTransaction();
            }

            this.notifyIfDirty(!skipNotify && this.isNotifiable(uri));
        } else {
            if ((deleteCount = this.deleteRows(uri, selection, selectionArgs, skipNotify)) > 0) {
                this.dirty = true;
            }
        }

        return deleteCount;
    }

    /**
     * Updates rows of the table matched by the given URI.
     *
     * @return the number of updated rows, or -1 for an unknown URI
     * @see android.content.ContentProvider#update(Uri, ContentValues, String, String[])
     */
    protected int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean skip) {
        // Unlike queryRows and deleteRows, the item id is written into the clause as a literal
        // rather than as a placeholder, so selectionArgs pass through unchanged and bind only the
        // caller's own placeholders. Returns -1 when no case handles the match code.
        int updateCount = -1; // default: unknown uri

        String where;

        // Joined directly to the long from parseId, which gives only a decimal number, optionally
        // signed.
        final String whereId = "_id=";

        switch (matchUri(uri)) {
            // The collection path passes selection and selectionArgs to the DAO's update
            // unchanged.
            case 1: {
                // "/cacheinfo"
                updateCount = this.getTable(InternalContract.CacheInfo.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            // Example: updating ".../iconhistory/3" with selection "k=?" and args {"v"} gives
            // where "_id=3 AND (k=?)" and args {"v"}. With a null selection, the clause is just
            // "_id=3".
            case 2: {
                // "/cacheinfo/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.CacheInfo.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            // Codes 3 to 30 repeat this update pattern for the other tables; only the contract
            // class passed to getTable changes.
            case 3: {
                // "/anycache"
                updateCount = this.getTable(InternalContract.AnyCache.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 4: {
                // "/anycache/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.AnyCache.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 5: {
                // "/designsetting"
                updateCount = this.getTable(InternalContract.DesignSetting.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 6: {
                // "/designsetting/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.DesignSetting.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 7: {
                // "/purchaseproduct"
                updateCount = this.getTable(InternalContract.PurchaseProduct.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 8: {
                // "/purchaseproduct/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.PurchaseProduct.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 9: {
                // "/provisionalpurchaseproduct"
                updateCount = this.getTable(InternalContract.ProvisionalPurchaseProduct.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 10: {
                // "/provisionalpurchaseproduct/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.ProvisionalPurchaseProduct.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 11: {
                // "/producticon"
                updateCount = this.getTable(InternalContract.ProductIcon.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 12: {
                // "/producticon/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.ProductIcon.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 13: {
                // "/inputhistory"
                updateCount = this.getTable(InternalContract.InputHistory.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 14: {
                // "/inputhistory/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.InputHistory.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 15: {
                // "/sharememberhistory"
                updateCount = this.getTable(InternalContract.ShareMemberHistory.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 16: {
                // "/sharememberhistory/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.ShareMemberHistory.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 17: {
                // "/iconhistory"
                updateCount = this.getTable(InternalContract.IconHistory.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 18: {
                // "/iconhistory/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.IconHistory.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 19: {
                // "/markhistory"
                updateCount = this.getTable(InternalContract.MarkHistory.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 20: {
                // "/markhistory/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.MarkHistory.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 21: {
                // "/calendarresource"
                updateCount = this.getTable(InternalContract.CalendarResource.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 22: {
                // "/calendarresource/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.CalendarResource.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 23: {
                // "/jortestorageresource"
                updateCount = this.getTable(InternalContract.QuatefenStorageResource.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 24: {
                // "/jortestorageresource/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.QuatefenStorageResource.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 25: {
                // "/receivelegacystatus"
                updateCount = this.getTable(InternalContract.LanmeNiaStatus.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 26: {
                // "/receivelegacystatus/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.LanmeNiaStatus.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 27: {
                // "/pushcalendar"
                updateCount = this.getTable(InternalContract.PushCalendar.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 28: {
                // "/pushcalendar/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.PushCalendar.class).updateDb(db, values, where, selectionArgs);
                break;
            }
            case 29: {
                // "/widgetsetting"
                updateCount = this.getTable(InternalContract.WidgetSetting.class).updateDb(db, values, selection, selectionArgs);
                break;
            }
            case 30: {
                // "/widgetsetting/#" ID ...
                where = whereId + ContentUris.parseId(uri);
                if (!TextUtils.isEmpty(selection))
                    // SQL条件があれば追加
                    where += " AND (" + selection + ")";
                updateCount = this.getTable(InternalContract.WidgetSetting.class).updateDb(db, values, where, selectionArgs);
                break;
            }
        }

        // Zero means the clause matched no rows; -1 means no case handled the URI. update treats
        // both the same way and leaves dirty unchanged.
        return updateCount;
    }

    /**
     * @see android.content.ContentProvider#update(Uri, ContentValues, String, String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Same flow as insert and delete. The access check and a private transaction happen only
        // outside a batch, and dirty is set when at least one row changed.
        boolean isInBatch = this.isInBatch();
        boolean skipNotify = this.shouldSkipNotify(uri);
        int updateCount;
        if (!isInBatch) {
            // need to start explicit transaction
            this.checkAccess(uri, Binder.getCallingPid());

            db = dbHelper.getWritableDatabase();
            db.beginTransactionWithListener(this);

            final long token = Binder.clearCallingIdentity();
            try {
                // A count of zero or below leaves dirty as it was. A standalone update that
                // changes nothing therefore notifies only if a flag left by earlier work is still
                // set.
                if ((updateCount = this.updateRows(uri, values, selection, selectionArgs, skipNotify)) > 0) {
                    this.dirty = true;
                }
                db.setTransactionSuccessful();
            } finally {
                Binder.restoreCallingIdentity(token);
                db.endTransaction();
            }

            // Runs after endTransaction has committed, so notified observers read the updated
            // rows.
            this.notifyIfDirty(!skipNotify && this.isNotifiable(uri));
        } else {
            if ((updateCount = this.updateRows(uri, values, selection, selectionArgs, skipNotify)) > 0) {
                this.dirty = true;
            }
        }

        return updateCount;
    }

    /**
     * An empty list returns an empty array without setting a token or opening a transaction.
     * Otherwise the thread is marked with a token, one transaction is begun with this listener,
     * and every operation is applied inside it. Nested insert, update and delete calls see
     * isInBatch as true and neither re-check access nor begin their own transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final int size = operations.size();
        if (size == 0) {
            return new ContentProviderResult[0];
        }

        ContentProviderResult[] results = new ContentProviderResult[size];
        String token = this.newToken();
        // The token must be set before any operation runs, because isInBatch reads it to send
        // nested writes down the batch path.
        this.batchToken.set(token);
        db = dbHelper.getWritableDatabase();
        db.beginTransactionWithListener(this);

        // Captured before clearCallingIdentity, because after clearing, getCallingPid reports this
        // process. The original caller's pid is then used for the access check on every operation.
        final int callingPid = Binder.getCallingPid();
        final long identity = Binder.clearCallingIdentity();
        try {
            for (int i = 0; i < size; i++) {
                ContentProviderOperation operation = operations.get(i);

                this.checkAccess(operation.getUri(), callingPid);
                // yieldIfContendedSafely may commit the work done so far and begin a new
                // transaction when another thread is waiting. Operations before a yield point are
                // then already committed and are not undone by a later failure.
                if (operation.isYieldAllowed()) {
                    db.yieldIfContendedSafely();
                }

                // apply calls back into this provider on the same thread. The shared results array
                // and the index let an operation use back-references to the ids or counts produced
                // by earlier operations in the batch.
                results[i] = operation.apply(this, results, i);
            }

            // Any exception from apply, including OperationApplicationException, skips this line,
            // so endTransaction rolls back everything since the start or the last yield.
            db.setTransactionSuccessful();
        } finally {
            Binder.restoreCallingIdentity(identity);
            db.endTransaction();
            // Cleared in finally so that the thread does not stay in batch mode after an
            // exception; otherwise its later writes would skip their transaction and access check.
            batchToken.set(null);
        }

        return results;
    }

    /** Clears the dirty flag and notifies the change if any row was modified. */
    protected void notifyIfDirty(boolean notifiable) {
        // The flag is cleared before the hook runs, so a second call, or a re-entrant write from
        // inside notifyChanged, does not repeat the notification. Example: a standalone update of
        // 3 rows sets dirty, and this call sends one notifyChanged(notifiable) and resets the
        // flag. A following update of 0 rows then sends nothing.
        if (this.dirty) {
            this.dirty = false;
            this.notifyChanged(notifiable);
        }
    }

    @Override
    public void onBegin() {
        // Runs at the start of every transaction begun by this class, in both standalone writes
        // and batches, before any rows are touched.
        this.cachedFlag = null;
        this.onTransactionStarted();
    }

    @Override
    public void onCommit() {
        // Called from endTransaction when the transaction was marked successful, so afterCommit
        // runs once per committed transaction.
        this.afterCommit();
    }

    /**
     * Rollback leaves dirty as it was. A flag set by a write that was later rolled back is
     * reported by the next standalone write that calls notifyIfDirty.
     */
    @Override
    public void onRollback() {}

    protected String newToken() {
        // Draws a uniformly random 130-bit non-negative integer and writes it in base 32, giving
        // at most 26 characters, since 130 divided by 5 bits per digit is 26. Example: the value
        // 1023 would print as "vv". Only its being non-null is read, through isInBatch.
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Hook run from onBegin, on the thread that began the transaction, right after the transaction
     * opens.
     */
    protected void onTransactionStarted() {}

    /**
     * Hook run from onCommit, during endTransaction of a successful transaction.
     */
    protected void afterCommit() {}

    /** Return flag indicating if we're an active part of a transaction running inside {@link #applyBatch(ArrayList)}. */
    protected boolean isInBatch() {
        // Per-thread: true only for calls made on the thread currently running applyBatch's loop.
        return this.batchToken.get() != null;
    }

    /** Check that caller with the given calling PID is allowed to access the given {@link Uri}. */
    protected void checkAccess(Uri uri, int callingPid) {
        // Passes the match code to the hook before any dispatch, so the hook can receive an
        // unregistered URI whose code lies outside 1 to 30. The read path and the standalone write
        // paths call this once per call, and applyBatch calls it once per operation.
        this.onAccessChecked(uri, callingPid, matchUri(uri));
    }

    /** Override to check authority access of request. */
    protected void onAccessChecked(Uri uri, int callingPid, int matchedUriId) {
    }

    /** For overriding by subclass. It is used from {@link #insert(Uri, ContentValues)}, {@link #delete(Uri, String, String[])} and {@link #update(Uri, ContentValues, String, String[])}. */
    @SuppressWarnings("unused")
    protected boolean shouldSkipNotify(Uri uri) {
        // With the default false, the value passed to notifyChanged reduces to isNotifiable(uri).
        // Returning true makes it false, but notifyChanged is still called when dirty is set, and
        // insertRow's per-row observer notification is unaffected.
        return false;
    }

    /**
     * Receives a contract model class and returns the DAO for its table, with the DAO type
     * inferred at each call site. It must return a DAO for every contract class that the four
     * dispatch switches pass in, or the matching routes cannot run.
     */
    protected abstract <T extends TableDao<E>, E extends BaseModel<E>> T getTable(Class<E> clazz);
}
