/*
 * Base job service that runs each scheduled job on one private handler thread instead of the main
 * thread. onCreate starts the thread, its handler and a map of pending jobs. onStartJob registers
 * a cancel handle and posts the job, and the callback then calls handleJob on that thread.
 * Stopping a job or destroying the service marks the matching handles cancelled, which handleJob
 * can poll through isCancelled.
 */
package app.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LooperJobService extends JobService {
    private final String name;
    private final int priority;
    private Looper looper;
    private Handler handler;
    private MessageCallback callback;
    /**
     * Entries are added in onStartJob and removed only by onStopJob or onDestroy; finishing a job
     * in the callback leaves its entry in place.
     */
    private Map<JobParameters, JobHandle> pendingJobs;

    protected LooperJobService(String name, int priority) {
        super();
        this.name = name;
        this.priority = priority;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread(name, priority);
        thread.start();
        looper = thread.getLooper();
        callback = new MessageCallback();
        handler = new Handler(looper, callback);
        pendingJobs = new ConcurrentHashMap<>();
    }

    @Override
    public void onDestroy() {
        // Keys are copied first so that entries can be removed while walking the list. Each
        // pending handle is cancelled, queued job messages are dropped, and the looper is stopped.
        List<JobParameters> parameters = new ArrayList<>(pendingJobs.keySet());
        while(0 < parameters.size()) {
            JobParameters job = parameters.remove(0);
            JobHandle handle = pendingJobs.remove(job);
            if(handle != null) {
                handle.cancel();
            }
        }
        handler.removeMessages(0);
        looper.quit();
        looper.quitSafely();
        super.onDestroy();
    }

    @Override
    public final boolean onStartJob(JobParameters jobParameters) {
        JobHandle handle = new JobHandle(looper.getThread());
        pendingJobs.put(jobParameters, handle);
        handler.obtainMessage(0, Pair.create(jobParameters, handle)).sendToTarget();
        // Returning true tells the scheduler the work continues asynchronously; completion is
        // reported later through jobFinished.
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters) {
        Log.d(name, "onStopJob: " + jobParameters.getJobId());
        JobHandle handle = pendingJobs.remove(jobParameters);
        if(handle != null) {
            handle.cancel();
        }
        // Returning false asks the scheduler not to reschedule the stopped job.
        return false;
    }

    /**
     * 実処理<p>
     *
     * ハンドラスレッド上で呼ばれる
     *
     * @param jobParameters 要求パラメータ
     * @param handle キャンセル用ハンドル
     * @return trueの場合は{@link LooperJobService#jobFinished(JobParameters, boolean)}で完了通知する<br/>falseの場合は完了通知しない
     */
    protected abstract boolean handleJob(JobParameters jobParameters, JobHandle handle);

    public class JobHandle {
        final private Thread thread;
        private boolean cancelled;

        JobHandle(Thread thread) {
            this.thread = thread;
        }

        /**
         * Only sets the flag and does not interrupt the handler thread, so a running job stops
         * only if it checks isCancelled.
         */
        synchronized void cancel() {
            cancelInterruptible(false);
        }

        public synchronized boolean isCancelled() {
            return cancelled;
        }

        /**
         * A second call returns early, so the flag is set once and the thread is interrupted at
         * most once.
         */
        synchronized void cancelInterruptible(boolean interruptible) {
            if(cancelled) {
                return;
            }
            cancelled = true;
            if(interruptible) {
                thread.interrupt();
            }
        }
    }

    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            Pair<JobParameters, JobHandle> pair = (Pair<JobParameters, JobHandle>) msg.obj;
            JobParameters jobParameters = pair.first;
            JobHandle handle = pair.second;
            boolean runOnServiceThread = false;
            try {
                // An exception is logged and sets runOnServiceThread true, so jobFinished
                // is still sent.
                runOnServiceThread = handleJob(jobParameters, handle);
            } catch (Exception e) {
                Log.d(name, "failed to onHandleJob: " + jobParameters.getJobId());
                runOnServiceThread = true;
            } finally {
                // When handleJob returns false, reporting completion is left to the subclass.
                if(runOnServiceThread) {
                    jobFinished(jobParameters, false);
                }
            }
            return true;
        }
    }
}
