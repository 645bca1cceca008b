/*
 * Runs one stamp upload at a time. fetchStamp refuses to start while a task exists. Otherwise
 * fetchRss wraps the caller's callback, and startTask builds a StampTask and runs it on the shared
 * thread pool. The task's background step hands the request to StampUploader and passes success or
 * failure back out through each callback layer. currentTask is the only shared state: each
 * completion clears it so a new fetch can start, and cancelFetch cancels and clears it.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import api.model.Event;

public class StampFetcher {

    /**
     * Non-null from startTask until a completion callback or cancelFetch clears it; fetchStamp and
     * startTask both read it to refuse a second start. It is volatile so that writes made from the
     * upload callbacks are seen by the thread that next calls fetchStamp.
     */
    private volatile StampTask currentTask = null;
    private static StampFetcher instance;

    private StampFetcher()
    {
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards.
     */
    public static StampFetcher getInstance()
    {
        if (instance == null)
        {
            instance = new StampFetcher();
        }
        return instance;
    }

    /**
     * When a task already exists this only logs and returns, and the given callback is never
     * invoked. Otherwise the callback is wrapped so that currentTask is cleared after the caller
     * has been notified.
     */
    private void startTask(final Context context, final int testing, final Event request, final StampCallback callback)
    {
        if (currentTask != null)
        {
            Log.e("SeltatoStamp","start() already start. skip");
            return;
        }

        currentTask = new StampTask(context, testing, request, new StampCallback(){

            @Override
            public void onFailed(Context context, int errcode, String errMsg) {
                callback.onFailed(context, errcode, errMsg);
                currentTask = null;
            }

            @Override
            public void onSucceeded(Context context, StampResult result) {
                callback.onSucceeded(context, result);
                currentTask = null;
            }
        });

        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports -9999 at once while a task is active. A success reaches the listener as
     * onSucceeded(true), because the result object is ignored. A failure always arrives as -9000
     * with fetchRss's message, because fetchRss replaces the task's own code and text.
     */
    public void fetchStamp(Context context, Event request, final StampListener listener)
    {
        if (currentTask != null) {
            listener.onFailed(-9999, "error 1");
            return;
        }

        fetchRss(context, request, new StampCallback() {
            @Override
            public void onFailed(Context context, int errcode, String errMsg) {
                listener.onFailed(errcode, errMsg);
                currentTask = null;
            }

            @Override
            public void onSucceeded(Context context, StampResult result) {
                listener.onSucceeded(true);
                currentTask = null;
            }
        });
    }

    /**
     * cancel(false) does not interrupt the running background step, but clearRefs drops the
     * callback chain, so a later upload outcome is delivered to no listener.
     */
    public void cancelFetch(){
        if (currentTask != null) {
            currentTask.cancelTask();
            currentTask = null;
        }
    }

    /**
     * Replaces the code and message of any failure (for example -98765 from the upload) with
     * -9000, and passes a success through unchanged.
     */
    private void fetchRss(Context context, Event request, final StampCallback callback)
    {
        startTask(context, 1, request, new StampCallback(){
            @Override
            public void onFailed(Context context, int errcode, String errMsg) {
                Log.e("SeltatoStamp","startGetRssData() get from internet and cache. but failed.");
                callback.onFailed(context, -9000, "cannot get from cache1.");
            }

            @Override
            public void onSucceeded(Context context, StampResult result) {
                Log.e("SeltatoStamp","startGetRssData() get from internet. success.");
                callback.onSucceeded(context, result);
            }
        });
    }

    /**
     * The background step only starts the upload and returns null; the outcome travels through
     * StampUploader's callback rather than the AsyncTask result, which is why onPostExecute is
     * empty.
     */
    private static class StampTask extends AsyncTask<Void, Void, StampResult>
    {
        private Context context;
        private StampCallback callback;
        private int testing;
        private Event request;

        public StampTask(Context context, int testing,Event request, StampCallback callback)
        {
            this.context = context;
            this.callback = callback;
            this.request = request;
            this.testing = testing;
        }

        /**
         * After this runs, neither a finished nor a cancelled task keeps the Context, the request
         * or the callback chain alive.
         */
        private void clearRefs() {
            this.context = null;
            this.callback = null;
            this.request = null;
        }

        public void cancelTask()
        {
            super.cancel(false);
            clearRefs();
        }

        @Override
        protected StampResult doInBackground(Void... params) {

            StampUploader.uploadStamp(context, request, new StampUploader.UploadCallback() {
                @Override
                public void onUploadSucceeded() {
                    // Copied into a local so that a clearRefs from cancelTask between the null
                    // check and the call cannot leave cb null.
                    StampCallback cb = callback;
                    if (cb != null) {
                        cb.onSucceeded(context, null);
                    }
                    clearRefs();
                }
                @Override
                public void onUploadFailed() {
                    StampCallback cb = callback;
                    if (cb != null) {
                        cb.onFailed(context, -98765, "failed postStamp");
                    }
                    clearRefs();
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(StampResult result) {
        }
    }

    public interface StampListener{
        void onFailed(int errCode, String errMsg);   // fail
        void onSucceeded(boolean success); // success
    }

    /**
     * The internal callback chain used between fetchStamp, fetchRss, startTask and StampTask; on
     * the upload path the result passed on success is null.
     */
    private interface StampCallback{
        void onFailed(Context context, int errcode, String errMsg);   // fail
        void onSucceeded(Context context, StampResult result); // success
    }

    private static class StampResult{
        public StampResult(){
        }
    }
}
