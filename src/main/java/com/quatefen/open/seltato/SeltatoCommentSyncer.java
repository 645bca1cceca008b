/*
 * Fetches one page of comments (Review items) for an event in the background. fetch wraps
 * startSync, which ignores a request while a task is running, starts a SyncTask on the AsyncTask
 * thread pool, and clears currentTask before handing the outcome on. SyncTask builds an API client
 * from the stored credentials, requests a page starting at the page token saved in the previous
 * SyncResult2, and returns the items with the next token; onPostExecute turns a null, error-coded
 * or empty result into onFailure. fetch then replaces every failure with code -9000 before it
 * reaches the caller.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.paging.ItemPage;

import api.model.Review;

import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;

import http.HttpTransportFactory;

import java.util.ArrayList;
import java.util.List;

import json.JsonConverter;

/**
 * イベントコメントの取得を行う
 */
public class SeltatoCommentSyncer {
    // シングルトン
    private static SeltatoCommentSyncer instance;
    // 処理中のタスク
    private SyncTask currentTask = null;


    /**
     * シングルトンなのでprivateコンストラクタ。
     */
    private SeltatoCommentSyncer() {
    }

    /**
     * SeltatoCommentSyncerのインスタンス取得
     *
     * @return SeltatoCommentSyncer
     */
    public static SeltatoCommentSyncer getInstance() {
        // Created on first use and kept for the life of the process, so currentTask is shared by
        // every caller.
        if (instance == null) {
            instance = new SeltatoCommentSyncer();
        }
        return instance;
    }

    /**
     * 同期結果
     */
    public static class SyncResult2 {
        // 以下はレスポンスの値が入っている
        public int code;
        public String message;
        public String detail;
        // 以下の値は保持値です。
        public String syncId;
        /**
         * syncId is the page token returned with this page; passing this object back to fetch as
         * lastResult continues from that token, and items holds only this page's comments.
         */
        public List<Review> items;
    }

    /**
     * 同期・DL処理
     *
     * @param context コンテキスト
     * @param callback 完了時のコールバック
     */
    private void startSync(final Context context,
        final String eventSyncId, final int limit, SyncResult2 result, final SyncCallback callback) {

        // A request made while a task runs is dropped and its callback is never called, so callers
        // get no reply for it.
        if (currentTask != null) {
            Log.e("SeltatoCmt", "start() already start. skip");
            return;
        }
        // currentTask is cleared before the caller's callback runs, so a fetch started inside
        // that callback is accepted.
        currentTask = new SyncTask(context, eventSyncId, limit, result, new SyncCallback() {
            @Override
            public void onFailure(Context context, int code, String message) {
                currentTask = null;
                callback.onFailure(context, code, message);
            }

            @Override
            public void onSuccess(Context context, SyncResult2 result) {
                currentTask = null;
                callback.onSuccess(context, result);
            }
        });
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * キャンセル
     */
    public void cancel() {
        // cancel does not interrupt a request in progress, and AsyncTask then skips onPostExecute,
        // so neither callback fires; currentTask is cleared at once, so a new fetch can start
        // right away.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
    }

    /**
     * コメント一覧取得
     *
     * @param context コンテキスト
     * @param eventSyncId イベントの同期ID
     * @param limit 取得件数
     * @param lastResult 前回の取得結果
     * @param callback 完了時のコールバック
     */
    public void fetch(Context context, final String eventSyncId, final int limit, SyncResult2 lastResult, final SeltatoCommentSyncer.SyncCallback callback) {
        // 同期処理
        startSync(context, eventSyncId, limit, lastResult, new SyncCallback() {
            @Override
            public void onFailure(Context context, int code, String message) {
                // Failure codes -9999, -9998 and any server code, with their messages, are all
                // replaced by -9000, so callers cannot tell them apart.
                callback.onFailure(context, -9000, "cannot get from cache1.");
            }

            @Override
            public void onSuccess(Context context, SyncResult2 result) {
                callback.onSuccess(context, result);
            }
        });

    }

    /**
     * 同期コールバック。
     */
    public interface SyncCallback {
        /**
         * @param code    エラーコード
         * @param message エラーメッセージ
         */
        void onFailure(final Context context, final int code, final String message);

        /**
         * @param result SyncResult
         */
        void onSuccess(final Context context, final SyncResult2 result);
    }

    /**
     * 同期タスク
     */
    private static class SyncTask extends AsyncTask<Void, Void, SyncResult2> {
        private Context context;
        private SyncCallback callback;
        private String eventSyncId;
        private int limit;
        /**
         * previousResult is read only for its syncId, which selects the next page.
         */
        private SyncResult2 previousResult;

        /**
         * コンストラクタ
         *
         * @param callback 完了時のコールバック
         */
        public SyncTask(Context context, String eventSyncId, int limit, SyncResult2 result, SyncCallback callback) {
            this.context = context;
            this.callback = callback;
            this.eventSyncId = eventSyncId;
            this.limit = limit;
            this.previousResult = result;
        }

        /**
         * 内部参照のクリア
         */
        private void clearReferences() {
            // Dropping the context and callback stops a finished or cancelled task from keeping
            // the caller's objects reachable; limit is a primitive and is left as is.
            context = null;
            callback = null;
            eventSyncId = null;
            previousResult = null;
        }

        /**
         * キャンセル
         */
        public void cancel() {
            // Passing false lets a running doInBackground finish; AsyncTask then calls onCancelled
            // rather than onPostExecute.
            super.cancel(false);
            clearReferences();
        }

        @Override
        protected SyncResult2 doInBackground(Void... voids) {
            String eventSyncId = this.eventSyncId;

            // A null or empty id returns null, which onPostExecute reports as -9999.
            if (eventSyncId == null || eventSyncId.isEmpty()) {
                Log.d("SeltatoCmt", "eventSyncId is null.");
                return null;
            }

            // The credential store and token context are built anew for each task from the task's
            // context.
            CooperationCredentialStore store = new CooperationCredentialStore(context, HttpTransportFactory.create(), new JsonConverter());
            TokenStoreContext tokenStoreContext = new TokenStoreContext(context, store);
            String accountId = QuatefenApplication.getInstance().getAccountName();

            // If the constructor throws, client stays null and the getCommentsPage call below
            // throws inside the try, so the task ends with null and -9999.
            CalendarApiClient client = null;
            try {
                client = new CalendarApiClient(tokenStoreContext, accountId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                List<Review> ret = new ArrayList<Review>();
                String syncId = null;
                ItemPage<Review> reviews = null;
                if (previousResult != null) {
                    // The same constant first argument is passed in both branches; only the page
                    // token differs, the previous syncId here or null for the first page.
                    reviews = client.getCommentsPage("58b66696e4b050c3f7426332", eventSyncId, previousResult.syncId, limit);
                } else {
                    reviews = client.getCommentsPage("58b66696e4b050c3f7426332", eventSyncId, null, limit);
                }
                if (reviews != null) {
                    // The token is read before the page is iterated, and the loop copies every
                    // item on the page.
                    syncId = reviews.getPageToken();
                    while (reviews.hasNext()) {
                        ret.add(reviews.next());
                    }
                }

                // An empty page returns null rather than an empty result, so it is reported as
                // -9999; results built here always have code 0 and at least one item, so
                // onPostExecute's error-code and empty-items branches are never reached from this
                // method.
                if (ret != null && !ret.isEmpty()) {
                    SyncResult2 result = new SyncResult2();
                    result.detail = null;
                    result.code = 0;
                    result.message = null;
                    result.syncId = syncId;
                    result.items = new ArrayList<Review>();
                    for (Review preset : ret) {
                        result.items.add(preset);
                    }
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SyncResult2 results) {
            if (callback != null) {

                // Null stands for a missing id, a failed client or request, or an empty page.
                if (results == null) {
                    // 同期情報の空の場合 （サーバ側異常と判断）
                    callback.onFailure(context, -9999, "critical error");
                } else {
                    // サーバから帰ってきたエラー
                    if (results.code != 0) {
                        callback.onFailure(context, results.code, results.message);
                    } else {
                        // サーバからのデータが空の場合

                        if (results.items == null || results.items.isEmpty()) {
                            callback.onFailure(context, -9998, "item size is zero");

                        } else {
                            callback.onSuccess(context, results);
                        }
                    }
                }
            }
            // References are cleared after the callback has run, on both success and failure.
            clearReferences();
        }
    }

}
