/*
 * Runs a Worker on the background side of ParallelAsyncTask and reports its outcome through
 * callbacks. The worker, lifecycle listener, error callback and progress callback are held only
 * through WeakReference. Tasks are created with newBuilder(worker) followed by build().
 * doInBackground calls the worker with a TaskHandle and stores any thrown Exception in error.
 * onResult then sends that error to the error callback, or otherwise sends the result to the
 * strongly held result callback.
 */
package agreement;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * ParallelAsyncTask の参照を弱参照にしたもので元Activityの生存をAsyncTaskがブロックしないようにする。
 */
public class WeakAsyncTask<P, I, R> extends ParallelAsyncTask<P, I, R> {
    /**
     * Held weakly, so the caller must keep its own reference to the worker until the task has run.
     */
    private Reference<Worker<P, I, R>> worker;
    /**
     * The only callback held strongly: it stays reachable for the task's whole life and is called
     * even if the caller has dropped it.
     */
    private ResultCallback<R> resultCallback;
    private Reference<LifecycleListener<R>> lifecycleListener;
    private Reference<ErrorCallback> errorCallback;
    private Reference<ProgressCallback<I>> progressCallback;
    /**
     * Written on the background thread in doInBackground and read in onResult. A non-null
     * value means the run failed.
     */
    private Throwable error;

    @Override
    protected R doInBackground(P... params) {
        // If the worker has already been collected, nothing runs and null is returned. Because
        // error stays null, onResult then passes that null to the result callback.
        Worker<P, I, R> _worker = worker.get();
        if(_worker == null) return null;
        // The handle lets the worker poll isCancelled during a long run.
        TaskHandle handle = new TaskHandle<>(this);
        try {
            return _worker.run(handle, params);
        } catch(Exception e) {
            this.error = e;
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LifecycleListener<R> callback = (this.lifecycleListener == null ? null : this.lifecycleListener.get());
        if(callback != null) {
            callback.onCancelled(null);
        }
    }

    @Override
    protected void onPostExecute(R r) {
        super.onPostExecute(r);
        LifecycleListener<R> callback = (this.lifecycleListener == null ? null : this.lifecycleListener.get());
        if(callback != null) {
            callback.onCancelled(r);
        }
    }

    @Override
    protected void onResult(R r) {
        super.onResult(r);
        // The error is tested first, so after a failure the result callback is not called with the
        // null result.
        if(this.error != null) {
            ErrorCallback callback = (this.errorCallback == null ? null : this.errorCallback.get());
            if(callback != null) {
                callback.onError(error);
            }
        } else {
            if(this.resultCallback != null) {
                this.resultCallback.onResult(r);
            }
        }
    }

    @Override
    protected void onProgressUpdate(I... values) {
        super.onProgressUpdate(values);
        // Only the first progress value is forwarded; a null or empty array is ignored.
        if (values != null && values.length > 0) {
            ProgressCallback<I> callback = (this.progressCallback == null ? null : this.progressCallback.get());
            if (callback != null) {
                callback.onProgress(values[0]);
            }
        }
    }


    public static class Builder<P, I, R> {
        private Worker<P, I, R> worker;
        private ResultCallback<R> resultCallback;
        private LifecycleListener<R> lifecycleListener;
        private ErrorCallback errorCallback;

        /**
         * Private, so newBuilder is the only way to start a builder.
         */
        private Builder(Worker<P, I, R> worker) {
            this.worker = worker;
        }

        public Builder<P, I, R> setResultCallback(ResultCallback<R> resultCallback) {
            this.resultCallback = resultCallback;
            return this;
        }

        public Builder<P, I, R> setErrorCallback(ErrorCallback errorCallback) {
            this.errorCallback = errorCallback;
            return this;
        }

        public WeakAsyncTask<P, I, R> build() {
            return new WeakAsyncTask<P, I, R>(this);
        }
    }

    private WeakAsyncTask(Builder<P, I, R> builder) {
        this.worker = new WeakReference<>(builder.worker);
        // The result callback is stored as is. The lifecycle and error callbacks are wrapped only
        // when they were set, otherwise their fields stay null, which the null checks in the
        // callbacks expect.
        if(builder.resultCallback != null) {
            this.resultCallback = builder.resultCallback;
        }
        if(builder.lifecycleListener != null) {
            this.lifecycleListener = new WeakReference<LifecycleListener<R>>(builder.lifecycleListener);
        }
        if(builder.errorCallback != null) {
            this.errorCallback = new WeakReference<ErrorCallback>(builder.errorCallback);
        }
    }

    public static <P, I, R> Builder<P, I, R> newBuilder(Worker<P, I, R> worker) {
        return new Builder<>(worker);
    }

    public static interface Worker<P, I, R> {
        R run(TaskHandle handle, P... params);
    }

    public static interface ResultCallback<T> {
        void onResult(T result);
    }

    public static interface LifecycleListener<T> {
        void onStart();
        void onCancelled(T result);
    }

    public static interface ProgressCallback<T> {
        void onProgress(T progress);
    }

    public static interface ErrorCallback {
        void onError(Throwable error);
    }

    /**
     * Holds the task strongly but exposes only its cancellation state to the worker.
     */
    public static class TaskHandle<T> {
        private final WeakAsyncTask<?, T, ?> task;

        private TaskHandle(WeakAsyncTask<?, T, ?> task) {
            this.task = task;
        }

        public boolean isCancelled() {
            return task.isCancelled();
        }
    }
}
