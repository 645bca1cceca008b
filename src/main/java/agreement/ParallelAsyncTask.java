/*
 * Runs doInBackground on a static fixed thread pool shared by every subclass, and delivers
 * progress and completion to the main thread through one shared Handler. execute marks the task
 * RUNNING, calls onPreExecute on the calling thread and hands a WorkerTask to the pool. The worker
 * runs doInBackground, queues the result for get and posts a PostTask. The PostTask calls onResult
 * or onPostExecute, depending on the cancel flag at delivery time, and then marks the task
 * FINISHED. If the flag is already set when the worker starts, onCancelled runs on the pool thread
 * and nothing is posted.
 */
package agreement;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.AppUtils;
import app.util.BuildConfigReader;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 並列実行される AsyncTask
 *
 * @param <Params>   パラメータ
 * @param <Progress> 経過内容
 * @param <Result>   結果
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> {
    private final static String TAG = "y";

    /**
     * AsyncTaskの実行状態
     */
    public static enum Status2 {
        /**
         * 未実行
         */
        PENDING,
        /**
         * 実行中
         */
        RUNNING,
        /**
         * 完了
         */
        FINISHED,
    }

    /**
     * CPUコア数
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * プールサイズ。最大Thread Pool Size = CPUコア数 * 2 + 1
     */
    private static final int POOL_SIZE = CPU_COUNT * 2 + 1;

    /**
     * メインスレッド
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * 並列スレッド
     */
    private static final Executor EXECUTOR = Executors.newFixedThreadPool(POOL_SIZE, new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            // Thread names count up from 1, so the first two threads are "ParallelAsyncTask #1"
            // and "#2"; at most POOL_SIZE threads exist, for example 9 on a 4-core device.
            Thread t = new Thread(r, "ParallelAsyncTask #" + threadCount.getAndIncrement());
            t.setPriority(Thread.NORM_PRIORITY);
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    if(BuildConfigReader.DEBUG) Log.e(TAG, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", t.getId(), t.getName()), e);
                }
            });
            AppUtils.installHandler(t);
            return t;
        }
    });

    /**
     * Wraps the result so that a null Result can still go into the LinkedBlockingQueue, which
     * rejects null elements.
     */
    private static class AsyncResult<T> {
        T value;
        public AsyncResult(T value) {
            this.value = value;
        }
    }

    private abstract class WorkerFuture implements RunnableFuture<AsyncResult<Result>> {
        private Params[] params;

        public WorkerFuture(Params[] params) {
            this.params = params;
        }

        protected Params[] getParams() {
            return params;
        }
    }

    private static final Object LOCK = new Object();

    /**
     * キャンセルフラグ
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * 結果格納キュー
     */
    private final BlockingQueue<AsyncResult<Result>> resultQueue = new LinkedBlockingQueue<>();

    /**
     * 実行状態
     */
    private AtomicReference<Status2> status = new AtomicReference<>(Status2.PENDING);
    /**
     * 実行中タスク
     */
    private WorkerFuture worker;

    /**
     * メインスレッドへのポストをキューの先頭に対して行うかどうかのフラグ。
     * <p>
     * 予約済タスクよりも優先して実行する必要がある場合に true 。
     * それ以外の場合は false 。
     */
    private boolean postToFront = false;

    /**
     * バックグラウンド処理
     *
     * @param params パラメータ
     * @return 結果
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * 処理の前に呼び出されます。
     */
    protected void onPreExecute() {

    }

    /**
     * キャンセルされずに完了したとき、結果について呼び出されます。
     *
     * @param result 結果
     */
    protected void onResult(Result result) {

    }

    /**
     * キャンセル後に完了したとき、結果について呼び出されます。
     *
     * @param result 結果
     */
    protected void onPostExecute(Result result) {
        // The default delivers a cancelled completion to onCancelled, so a subclass that overrides
        // only onCancelled still hears about it; overriding this without calling super stops that.
        onCancelled();
    }

    /**
     * キャンセルされ、コールバック呼び出しを受け取ったときに起動されます。
     */
    protected void onCancelled() {

    }

    /**
     * バックグラウンド処理の経過の通知を受け取ります。
     *
     * @param progress 経過
     */
    protected void onProgressUpdate(Progress... progress) {

    }

    /**
     * バックグラウンド処理の経過を通知します。
     * onProgressUpdate をメインスレッドで呼び出します。
     *
     * @param progress 経過
     */
    protected final void publishProgress(Progress... progress) {
        // The progress array is handed over as is and read later on the main thread, so the caller
        // should not reuse it after this call.
        final WeakReference<ParallelAsyncTask<Params, Progress, Result>> ref = new WeakReference<>(this);
        final ParallelAsyncTask<Params, Progress, Result>.ProgressTask task =
                new ProgressTask(progress, ref);
        post(task);
    }

    /**
     * メインスレッドに Runnable をポストする。
     *
     * @param r 実行する Runnable
     */
    final void post(Runnable r) {
        // With postToFront set, a later post overtakes earlier queued ones; for example, a
        // PostTask posted after a pending progress update runs first.
        if(postToFront) {
            MAIN_HANDLER.postAtFrontOfQueue(r);
        } else {
            MAIN_HANDLER.post(r);
        }
    }

    /**
     * キャンセルされているかどうかを返します。
     *
     * @return キャンセルされている場合は true 、それ以外は false
     */
    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * バックグラウンド処理の結果を保持する Runnable
     */
    private abstract class ResultRunnable implements Runnable {
        private Result result;

        public ResultRunnable(Result result) {
            this.result = result;
        }

        protected Result getResult() {
            return result;
        }
    }

    /**
     * バックグラウンド処理の経過を保持する Runnable
     */
    private abstract class ProgressRunnable implements Runnable {
        private Progress[] progress;

        public ProgressRunnable(Progress[] progress) {
            this.progress = progress;
        }

        protected Progress[] getProgress() {
            return progress;
        }
    }

    private class ProgressTask extends ProgressRunnable {
        WeakReference<ParallelAsyncTask<Params, Progress, Result>> ref;

        public ProgressTask(Progress[] progress, WeakReference<ParallelAsyncTask<Params, Progress, Result>> ref) {
            super(progress);
            this.ref = ref;
        }

        @Override
        public void run() {
            final ParallelAsyncTask<Params, Progress, Result> task = ref.get();
            if (task != null) {
                task.onProgressUpdate(getProgress());
            }
        }
    }

    private class WorkerTask extends WorkerFuture {
        WeakReference<ParallelAsyncTask<Params, Progress, Result>> ref;
        /**
         * Set when run starts so that cancel can interrupt the thread running doInBackground.
         */
        private AtomicReference<Thread> runner = new AtomicReference<>();

        public WorkerTask(Params[] params, WeakReference<ParallelAsyncTask<Params, Progress, Result>> ref) {
            super(params);
            this.ref = ref;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            Thread t = runner.get();
            // The running thread is not interrupted when it cancels itself. Either way the result
            // is true only for the call that first sets the flag; a repeat cancel returns false.
            if (t != null && t != Thread.currentThread()) {
                if (mayInterruptIfRunning) {
                    t.interrupt();
                }
                return cancelled.getAndSet(true) ? false : true;
            } else {
                return cancelled.getAndSet(true) ? false : true;
            }
        }
        @Override
        public void run() {
            this.runner.set(Thread.currentThread());
            final ParallelAsyncTask<Params, Progress, Result> task = this.ref.get();
            if(task != null) {
                // The flag is checked once before doInBackground; a cancel after this point does
                // not stop the work, and PostTask checks the flag again on delivery.
                if(isCancelled()) {
                    task.onCancelled();
                } else {
                    Result result = null;
                    try {
                        // An exception from doInBackground leaves this thread uncaught, so nothing
                        // is queued or posted and status stays RUNNING.
                        result = task.doInBackground(getParams());
                        resultQueue.put(new AsyncResult<Result>(result));
                    } catch (InterruptedException e) {
                        // InterruptedExceptionでの中断を行わない
                    }
                    task.post(new PostTask(result));
                }
            }
        }

        @Override
        public AsyncResult<Result> get() throws InterruptedException {
            // take removes the result, so only the first get receives it; a later get, or one
            // after the worker skipped doInBackground, blocks indefinitely.
            return resultQueue.take();
        }

        @Override
        public AsyncResult<Result> get(long timeout, TimeUnit unit) throws InterruptedException {
            // Returns null when the timeout passes with no result queued.
            return resultQueue.poll(timeout, unit);
        }

        @Override
        public boolean isCancelled() {
            return cancelled.get();
        }


        @Override
        public boolean isDone() {
            // FINISHED is set only by PostTask on the main thread, so this stays false while
            // completion is queued, and stays false for good when no PostTask was posted.
            return status.get() == Status2.FINISHED;
        }

        /**
         * バックグラウンド処理の完了をメインスレッドで受け取ります。
         * キャンセルされていなければ onResult 、されていれば onPostExecute を呼び出します。
         */
        private class PostTask extends ResultRunnable {
            public PostTask(Result result) {
                super(result);
            }

            @Override
            public void run() {
                final ParallelAsyncTask<Params, Progress, Result> task = ref.get();
                if(task != null) {
                    // Reads the flag when the completion runs, so a cancel made after
                    // doInBackground returned but before delivery still routes the result to
                    // onPostExecute.
                    if(isCancelled()) {
                        task.onPostExecute(getResult());
                    } else {
                        task.onResult(getResult());
                    }
                }

                // Set even when the weak reference gave no task and no callback ran.
                status.set(Status2.FINISHED);
            }
        }
    }

    /**
     * バックグラウンド処理を開始します。
     * UIスレッドから呼び出してください。
     *
     * @param params パラメータ
     */
    public final ParallelAsyncTask<Params, Progress, Result> execute(Params... params) {
        // タスク実行開始
        status.set(Status2.RUNNING);
        // 準備
        onPreExecute();

        final WeakReference<ParallelAsyncTask<Params, Progress, Result>> ref = new WeakReference<>(this);
        final ParallelAsyncTask<Params, Progress, Result>.WorkerTask task =
                new WorkerTask(params, ref);
        // worker is overwritten on each call and status is not checked first, so a second execute
        // starts another worker that shares this task's cancel flag and result queue.
        worker = task;
        // タスクを開始します。
        EXECUTOR.execute(task);

        return this;
    }
}
