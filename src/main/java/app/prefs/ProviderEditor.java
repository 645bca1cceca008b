package app.prefs;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import app.util.BuildConfigReader;
import app.util.ProviderPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Compound PreferenceのContentProviderに対するエディタクラス
 */
class ProviderEditor implements ProviderPreferences.PreferenceBackend {

    /** Content ProviderのAuthority */
    public static final String AUTHORITY = BuildConfigReader.providerAuthorityInternal;

    /** ベースURI */
    private static final Uri BASE_URI = new Uri.Builder()
            .scheme("content")
            .authority(AUTHORITY)
            .build();

    /** グループ名 */
    private String group;

    /** 構成要素名 */
    private String name;

    /** 変更適用前の変更操作保存領域 */
    private List<ContentProviderOperation> operations;

    /**
     * インスタンスを作成する
     * @param group グループ名
     * @param name 構成要素名
     */
    public ProviderEditor(String group, String name) {
        this.group = group;
        this.name = name;
        // A synchronized list, because edits may be queued on one thread while another thread
        // commits.
        this.operations = Collections.synchronizedList(new ArrayList<ContentProviderOperation>());
    }

    /**
     * すべての値をクリアする
     */
    @Override
    public void clearAll() {
        // With no key segment, the delete covers every value of this group and name.
        Uri uri = BASE_URI.buildUpon()
                .appendPath("designsettings")
                .appendPath("del")
                .appendPath(group)
                .appendPath(name)
                .build();
        ContentProviderOperation operation = ContentProviderOperation.newDelete(uri)
                .build();
        operations.add(operation);
    }

    /**
     * 保留中のすべての値を永続化する
     * @param context コンテキスト
     * @return 永続化できればtrue
     */
    @Override
    public boolean commitChanges(Context context) {
        // Copies the queue, so operations added while the batch runs are not sent now and stay
        // queued for the next commit.
        ArrayList<ContentProviderOperation> preparedOperations = new ArrayList<ContentProviderOperation>(operations);
        try {
            // applyBatch blocks the calling thread and sends all copied operations in one call.
            context.getContentResolver().applyBatch(AUTHORITY, preparedOperations);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        } catch (OperationApplicationException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs on success and on failure alike, so a failed batch is discarded rather than
            // kept for retry; only the copied operations leave the queue.
            operations.removeAll(preparedOperations);
        }
        return true;
    }

    /**
     * すべての変更を永続化する
     * @param context コンテキスト
     */
    @Override
    public void applyChanges(Context context) {
        // The result is ignored; the commit still runs synchronously on the caller's thread.
        commitChanges(context);
    }

    /**
     * キーを削除する
     * @param key キー
     */
    @Override
    public void removeKey(String key) {
        // appendPath encodes the key, so a key containing a slash stays a single path segment.
        Uri uri = BASE_URI.buildUpon()
                .appendPath("designsettings")
                .appendPath("del")
                .appendPath(group)
                .appendPath(name)
                .appendPath(key)
                .build();
        ContentProviderOperation operation = ContentProviderOperation.newDelete(uri)
                .build();
        operations.add(operation);
    }

    /**
     * キーに対する値を取得する
     * @param context コンテキスト
     * @param projection 取得する列名
     * @param key キー
     * @return カーソル
     */
    @Override
    public Cursor queryKeys(Context context, String[] projection, String key) {
        Uri uri = BASE_URI.buildUpon()
                .appendPath("designsettings")
                .appendPath("get")
                .appendPath(group)
                .appendPath(name)
                .appendPath(key)
                .build();
        // The cursor may be null, and the caller must close it.
        return context.getContentResolver().query(uri, projection, null, null, null);
    }

    /**
     * すべてのキーに対する値を取得する
     * @param context コンテキスト
     * @param projection 取得する列名
     * @param sortOrder ソート条件
     * @return カーソル
     */
    @Override
    public Cursor queryAll(Context context, String[] projection, String sortOrder) {
        Uri uri = BASE_URI.buildUpon()
                .appendPath("designsettings")
                .appendPath("get")
                .appendPath(group)
                .appendPath(name)
                .build();
        return context.getContentResolver().query(uri, projection, null, null, sortOrder);
    }

    /**
     * キーに対する値を更新する
     * @param type 値の型
     * @param key キー
     * @param value 値
     */
    @Override
    public void insertValue(int type, String key, String value) {
        Uri uri = BASE_URI.buildUpon()
                .appendPath("designsettings")
                .appendPath("put")
                .appendPath(group)
                .appendPath(name)
                .appendPath(key)
                .build();
        // Queued as an update on the put URI carrying type code, key and value as columns; the
        // value always travels as a string.
        ContentProviderOperation operation = ContentProviderOperation.newUpdate(uri)
                .withValue("type", type)
                .withValue("key", key)
                .withValue("value", value)
                .build();
        operations.add(operation);
    }

    /**
     * ストレージ変更通知を受け取るインスタンスを生成する
     * @return インテントフィルタ
     */
    @Override
    public IntentFilter newChangeIntentFilter() {
        // Each call builds a new filter for the fixed change action.
        return new IntentFilter("com.quatefen.open.action.PREFERENCE_CONTENT_CHANGED");
    }

}
