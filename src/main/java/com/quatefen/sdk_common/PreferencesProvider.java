/*
 * Stores string values in a SQLite table keyed by a name and a key, and exposes them through
 * content URIs whose first path segment picks the operation: get for query, put for update or
 * insert, and del for delete. Segment 1 is always the name and segment 2, when present, the key;
 * both become bound arguments ANDed with any caller selection. onCreate must run first, since it
 * registers the URI patterns in the class-wide matcher once per process and creates the database
 * helper every other method uses. Updates that match no row fall through to insert, and applyBatch
 * adds a similar insert retry for batched writes inside one transaction.
 */
package com.quatefen.sdk_common;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.BuildConfigReader;

/**
 * 設定KVSアクセス用のContentProvider.<br>
 * name と key の組で値を保存する。<br>
 * <pre>
 * get/{name}/{key}
 * get/{name}
 * put/{name}/{key}
 * del/{name}/{key}
 * del/{name}
 * </pre>
 */
public class PreferencesProvider extends ContentProvider {
    /**
     * KVSデータベース名
     */
    private static final String DATABASE_NAME = "preferences.db";

    /**
     * KVSデータベースのバージョン値
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * プロバイダ初期化完了フラグ
     */
    private static boolean initialized = false;

    /**
     * URIパスマッチャの共通初期値
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * URIパス Get / name and key
     */
    private static final int PATH_GET = 1;
    /**
     * URIパス Get / name
     */
    private static final int PATH_GET_ROWS = 2;
    /**
     * URIパス Put / name and key
     */
    private static final int PATH_PUT = 3;
    /**
     * URIパス Delete / name and key
     */
    private static final int PATH_DELETE = 4;
    /**
     * URIパス Delete / name
     */
    private static final int PATH_DELETE_ROWS = 5;

    /**
     * ログ出力用のタグ値
     */
    private final String tag = getClass().getSimpleName();

    /**
     * プロバイダで使用するデータベースヘルパーインスタンス
     */
    private DatabaseHelper dbHelper;

    /**
     * KVSデータベースのヘルパークラス
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * インスタンスを構築する。
         */
        public DatabaseHelper() {
            // getContext() is the enclosing provider's context, so the helper can only be built
            // once the provider is attached, which is why onCreate creates it. Constructing the
            // helper does not open the database file.
            super(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created. name, type and key are NOT NULL,
            // so every stored row needs all three, while value may be null. Nothing in the schema
            // stops two rows sharing a name and key; put avoids them by updating first and
            // inserting only when nothing matched.
            db.execSQL("CREATE TABLE pref "
                        + "(_id INTEGER PRIMARY KEY, "
                        + "name text not null, "
                        + "type integer not null, "
                        + "key text not null, "
                        + "value text)");
        }

        /* (non-Javadoc)
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Do nothing.
        }
    }

    /**
     * 設定値の更新が発生したことをブロードキャストする。
     *
     * @param name 名前
     * @param key キー（名前単位の更新時はnull）
     */
    private void sendChangeBroadcast(String name, String key) {
        // The intent is limited to this app's package by setPackage, and its only extra is the
        // key, which is null for whole-name deletes.
        Intent intent = new Intent("com.quatefen.open.action.PREFERENCE_CONTENT_CHANGED");
        intent.putExtra("key", key);
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#applyBatch(java.util.ArrayList)
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // All operations in the batch run inside one transaction. insert, update and delete reach
        // the same cached database through getWritableDatabase, so their writes join it. If any
        // operation throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the whole batch back.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int size = operations.size();
            final ContentProviderResult[] operationResults = new ContentProviderResult[size];
            for (int ii = 0; ii < size; ii++) {
                final ContentProviderOperation operation = operations.get(ii);
                // Operations may read earlier results through back-references, so results are
                // filled strictly in order and handed on with the current index.
                operationResults[ii] = operation.apply(this, operationResults, ii);
                if (operation.isWriteOperation()) {
                    // A write that touched zero rows and resolves to non-null values is re-run as
                    // an insert on the same URI with those values. For example, a result with
                    // count 0 and values {type=1, value=x} becomes an insert, and the insert's row
                    // URI replaces the zero-count result.
                    if (operationResults[ii].count != null && operationResults[ii].count == 0) {
                        ContentValues values = operation.resolveValueBackReferences(operationResults, ii);
                        if (values != null) {
                            final ContentProviderOperation insert = ContentProviderOperation.newInsert(operation.getUri()).withValues(values).build();
                            operationResults[ii] = null;
                            operationResults[ii] = insert.apply(this, operationResults, ii);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
            return operationResults;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * URIパスマッチャに対しパスを追加する。
     *
     * @param matcher 対象のURIMatcher
     */
    protected void addUris(UriMatcher matcher) {
        // The authority comes from getAuthority(), so a subclass overriding it registers the
        // patterns under its own authority. Each * matches exactly one segment: get/a/b maps to
        // PATH_GET and get/a to PATH_GET_ROWS, while a longer path matches nothing.
        final String auth = getAuthority();
        matcher.addURI(auth, "get/*/*", PATH_GET);
        matcher.addURI(auth, "get/*", PATH_GET_ROWS);
        matcher.addURI(auth, "put/*/*", PATH_PUT);
        matcher.addURI(auth, "del/*/*", PATH_DELETE);
        matcher.addURI(auth, "del/*", PATH_DELETE_ROWS);
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String whereClause;
        List<String> whereArgs;
        int rows = 0;
        switch (URI_MATCHER.match(uri)) {
        // The caller's selection is ANDed after the path filter, so it can only narrow the match.
        // Its args follow the path args in placeholder order. For example, selection "type=?" with
        // args ["1"] gives "(name=? AND key=?) AND (type=?)" with args [name, key, "1"].
        case PATH_DELETE:
            /* Delete / name and key */
            List<String> pathSegments = uri.getPathSegments();
            final String delName = pathSegments.get(1);
            final String delKey = pathSegments.get(2);
            whereClause = "name=? AND key=?";
            whereArgs = new ArrayList<String>(Arrays.asList(delName, delKey));
            if (!TextUtils.isEmpty(selection)) {
                whereClause = DatabaseUtils.concatenateWhere(whereClause, selection);
                if (selectionArgs != null && selectionArgs.length > 0) {
                    whereArgs.addAll(Arrays.asList(selectionArgs));
                }
            }
            rows = dbHelper.getWritableDatabase().delete("pref"
                    , whereClause
                    , whereArgs.toArray(new String[whereArgs.size()]));
            // Observers of the exact delete URI are notified, and the broadcast is sent, only when
            // at least one row went away. Deleting a missing key returns 0 with no side effects.
            if (rows > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
                sendChangeBroadcast(delName, delKey);
            }
            break;
        case PATH_DELETE_ROWS:
            /* Delete / name */
            final String delName2 = uri.getPathSegments().get(1);
            // Removes every key under the name, subject to the same selection narrowing as the
            // single-key case; the broadcast carries a null key for this whole-name change.
            whereClause = "name=?";
            whereArgs = new ArrayList<String>(Arrays.asList(delName2));
            if (!TextUtils.isEmpty(selection)) {
                whereClause = DatabaseUtils.concatenateWhere(whereClause, selection);
                if (selectionArgs != null && selectionArgs.length > 0) {
                    whereArgs.addAll(Arrays.asList(selectionArgs));
                }
            }
            rows = dbHelper.getWritableDatabase().delete("pref"
                    , whereClause
                    , whereArgs.toArray(new String[whereArgs.size()]));
            if (rows > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
                sendChangeBroadcast(delName2, null);
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return rows;
    }

    /**
     * プロバイダの初期化完了フラグをtrueにする。
     */
    protected void markInitialized() {
        // The flag is static, so it covers every instance in the process, and nothing here ever
        // sets it back to false.
        if (!initialized) {
            synchronized (this) {
                initialized = true;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only put/{name}/{key} is accepted; get and del URIs throw.
        switch (URI_MATCHER.match(uri)) {
        case PATH_PUT:
            /* Put / name and key */
            List<String> pathSegments = uri.getPathSegments();
            // Values from the caller take precedence over the path: name and key are copied from
            // the path only when values lacks them. For put/app/token with {type=1, value=x}, the
            // stored row is name=app, key=token, type=1, value=x.
            final String insName = pathSegments.get(1);
            final String insKey = pathSegments.get(2);
            final ContentValues insValues = new ContentValues(values);
            if (!values.containsKey("name")) {
                insValues.put("name", insName);
            }
            if (!values.containsKey("key")) {
                insValues.put("key", insKey);
            }
            if (!insValues.containsKey("key")) {
                throw new IllegalArgumentException("require key value");
            }
            // type is checked on the caller's values because the column is NOT NULL and the path
            // cannot supply it.
            if (!values.containsKey("type")) {
                throw new IllegalArgumentException("require type value");
            }
            // This insert sends no change notification or broadcast itself; update() sends them
            // after its own fallback call here.
            final long rowId = dbHelper.getWritableDatabase().insert("pref"
                    , null
                    , insValues);
            // SQLiteDatabase.insert returns -1 on failure, which becomes a null result; otherwise
            // the new row id is the only path segment.
            if (rowId < 0) {
                return null;
            } else {
                return new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(getAuthority())
                        .appendPath(String.valueOf(rowId))
                        .build();
            }

        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // The patterns live in the static URI_MATCHER shared by all instances, so they are added
        // only while the static flag is still false; a later provider instance in the same process
        // skips addUris.
        if (!isInitialized()) {
            synchronized (this) {
                if (!isInitialized()) {
                    addUris(getUriMatcher());
                }
                markInitialized();
            }
        }
        // The database file and table are created lazily, on the first getWritableDatabase call
        // made by query, insert, update, delete or applyBatch.
        dbHelper = new DatabaseHelper();
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        String whereClause;
        List<String> whereArgs;
        Cursor cursor = null;
        // Both get patterns read through the writable database and return a cursor that the caller
        // must close. A null projection returns every column.
        switch (URI_MATCHER.match(uri)) {
        case PATH_GET:
            /* Get / name and key */
            List<String> pathSegments = uri.getPathSegments();
            // For get/app/token, rows must have name app and key token; more than one row can
            // match because the schema allows duplicates.
            final String queryName = pathSegments.get(1);
            final String queryKey = pathSegments.get(2);
            whereClause = "name=? AND key=?";
            whereArgs = new ArrayList<String>(Arrays.asList(queryName, queryKey));
            if (!TextUtils.isEmpty(selection)) {
                whereClause = DatabaseUtils.concatenateWhere(whereClause, selection);
                if (selectionArgs != null && selectionArgs.length > 0) {
                    whereArgs.addAll(Arrays.asList(selectionArgs));
                }
            }
            cursor = dbHelper.getWritableDatabase().query("pref"
                    , projection
                    , whereClause
                    , whereArgs.toArray(new String[whereArgs.size()])
                    , null
                    , null
                    , sortOrder);
            // Lets the cursor's observers be told when notifyChange is called for this same URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            break;
        case PATH_GET_ROWS:
            /* Get / name */
            final String queryName2 = uri.getPathSegments().get(1);
            // Returns every key stored under the name, optionally narrowed by the caller's
            // selection and ordered by sortOrder.
            whereClause = "name=?";
            whereArgs = new ArrayList<String>(Arrays.asList(queryName2));
            if (!TextUtils.isEmpty(selection)) {
                whereClause = DatabaseUtils.concatenateWhere(whereClause, selection);
                if (selectionArgs != null && selectionArgs.length > 0) {
                    whereArgs.addAll(Arrays.asList(selectionArgs));
                }
            }
            cursor = dbHelper.getWritableDatabase().query("pref"
                    , projection
                    , whereClause
                    , whereArgs.toArray(new String[whereArgs.size()])
                    , null
                    , null
                    , sortOrder);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            break;

        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return cursor;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String whereClause;
        List<String> whereArgs;
        int rows;
        switch (URI_MATCHER.match(uri)) {
        case PATH_PUT:
            /* Put / name and key */
            List<String> pathSegments = uri.getPathSegments();
            final String updName = pathSegments.get(1);
            final String updKey = pathSegments.get(2);
            // type is required even for updates, and the check happens before anything is written,
            // so a put without it throws instead of falling back to insert.
            if (!values.containsKey("type")) {
                throw new IllegalArgumentException("require type value");
            }
            whereClause = "name=? AND key=?";
            whereArgs = new ArrayList<String>(Arrays.asList(updName, updKey));
            if (!TextUtils.isEmpty(selection)) {
                whereClause = DatabaseUtils.concatenateWhere(whereClause, selection);
                if (selectionArgs != null && selectionArgs.length > 0) {
                    whereArgs.addAll(Arrays.asList(selectionArgs));
                }
            }
            rows = dbHelper.getWritableDatabase().update("pref"
                    , values
                    , whereClause
                    , whereArgs.toArray(new String[whereArgs.size()])
                    );
            // When nothing matched, the row is created by calling insert() on put/{name}/{key};
            // insert takes name and key from that path when values lacks them, and a non-null
            // result counts as one row. For example, a first put of app/token with {type=1,
            // value=x} updates 0 rows, inserts one, and returns 1.
            if (rows == 0) {
                // 更新対象が無い場合は新規に追加する
                Uri insUri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(getAuthority())
                        .appendPath("put")
                        .appendPath(updName)
                        .appendPath(updKey)
                        .build();
                ContentValues insValues = new ContentValues(values);
                insValues.put("name", updName);
                insValues.put("key", updKey);
                Uri insResult = insert(insUri, values);
                if (insResult != null) {
                    rows = 1;
                }
            }
            // Notification and broadcast run after both a real update and a successful insert
            // fallback, but not when the insert failed and rows is still 0.
            if (rows > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
                sendChangeBroadcast(updName, updKey);
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return rows;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * URIマッチャの共通初期値を返す。
     *
     * @return URIマッチャの共通初期値
     */
    protected UriMatcher getUriMatcher() {
        return URI_MATCHER;
    }

    /**
     * プロバイダの初期化が完了しているかを検査する。
     *
     * @return プロバイダの初期化完了ステータス
     */
    protected boolean isInitialized() {
        return initialized;
    }

    /**
     * コンテンツプロバイダの認識子を返す。
     *
     * @return 認識子
     */
    protected String getAuthority() {
        // addUris, the row URIs returned by insert and update's fallback URI all use this value,
        // so overriding it changes every one of them.
        return BuildConfigReader.providerAuthorityPreferences;
    }

}
