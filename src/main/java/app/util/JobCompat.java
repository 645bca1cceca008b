/*
 * Wraps the platform JobScheduler. Static helpers fetch the scheduler service to cancel or look up
 * jobs by id. JobBuilder collects a job's extras and constraints and then schedules it. Extras
 * build up in a PersistableBundle owned by the builder and are attached to the JobInfo only at
 * build time. Boolean extras are written through the static putBooleanExtra, so a running job
 * should read them back with getJobBoolean or getBooleanExtra under the same keys.
 */
package app.util;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.Collection;

public class JobCompat {

    private static JobScheduler getJobScheduler(Context context) {
        return (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public static void cancelJob(Context context, int id) {
        getJobScheduler(context).cancel(id);
    }

    /**
     * Starts a builder for a job that runs the service class cls under jobId.
     */
    public static JobBuilder newBuilder(Context context, Class<?> cls, int jobId) {
        return new JobBuilder(jobId, new ComponentName(context, cls));
    }

    /**
     * Returns null when no job with this id is pending.
     */
    public static JobInfo getPendingJob(Context context, int jobId) {
        JobScheduler jobScheduler = getJobScheduler(context);
        return jobScheduler.getPendingJob(jobId);
    }

    /**
     * Fluent builder: each put or set call returns this. A schedule call must come last, because
     * it builds the JobInfo from everything set so far.
     */
    public static class JobBuilder {

        private final int jobId;
        private final JobInfo.Builder jobBuilder;
        /**
         * Copied into the JobInfo only when it holds at least one entry.
         */
        private final PersistableBundle extras;

        JobBuilder(int jobId, ComponentName serviceName) {
            this.jobId = jobId;
            this.jobBuilder = new JobInfo.Builder(jobId, serviceName);
            this.extras = new PersistableBundle();
        }
        /**
         * Maps each element through booleanToInt, so {true, false} becomes {-1, 0}.
         */
        private int[] booleansToInts(boolean[] booleans) {
            int[] ints = new int[booleans.length];
            for (int i = 0; i < booleans.length; i++)
                ints[i] = booleanToInt(booleans[i]);
            return ints;
        }

        private JobInfo build() {
            if (this.extras != null && this.extras.size() > 0) {
                jobBuilder.setExtras(this.extras);
            }
            return jobBuilder.build();
        }

        private void schedule(JobScheduler scheduler) {
            scheduler.schedule(build());
        }

        private void scheduleNow(Context context) {
            schedule(getJobScheduler(context));
        }

        /**
         * When a job with this id is pending and cancelRunningJob is false, returns false and
         * leaves that job alone. Otherwise it cancels the pending job, schedules the periodic one
         * and returns true.
         */
        public boolean schedulePeriodic(Context context, long duration, boolean cancelRunningJob) {
            JobScheduler jobScheduler = getJobScheduler(context);
            JobInfo pendingJob = getPendingJob(context, this.jobId);
            if (pendingJob != null) {
                if (!cancelRunningJob)
                    return false;
                jobScheduler.cancel(pendingJob.getId());
            }

            long interval = duration;
            // Periods below the platform minimum are raised to it. On API 26 and newer the minimum
            // comes from JobInfo.getMinPeriodMillis(); before that it is 15 minutes, which is
            // 900000 ms. So a 60000 ms request runs every 900000 ms.
            long min = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    JobInfo.getMinPeriodMillis() : (15 * 60 * 1000);
            if (interval < min) {
                Log.w(TAG, "interval is too small: " + interval + ", change the min interval > " + min);
                interval = min;
            }
            jobBuilder.setPeriodic(interval);
            scheduleNow(context);
            return true;
        }

        public void scheduleImmediately(Context context) {
            // Zero latency lets the job start at once, and the 5000 ms override deadline makes it
            // run within five seconds even if other constraints are unmet.
            jobBuilder.setMinimumLatency(0).setOverrideDeadline(5000);
            scheduleNow(context);
        }

        /**
         * Lists the value types putExtras will store. Null counts as supported and is stored as a
         * null string.
         */
        public static boolean isSupportedExtra(Object value) {
            if (
                    value instanceof Integer
                            || value instanceof Long
                            || value instanceof Double
                            || value instanceof String
                            || value instanceof int[]
                            || value instanceof long[]
                            || value instanceof double[]
                            || value instanceof String[]
                            || value instanceof PersistableBundle
                            || value == null
                            || value instanceof Boolean
                            || value instanceof boolean[]
                    )
                return true;
            return false;
        }

        /**
         * Copies the supported entries of a Bundle into the job extras. When the collections are
         * given, each copied key is added to copied and each skipped key to removed. For example,
         * {count: 3, target: a Parcelable} stores count as an int, adds count to copied and adds
         * target to removed. A null bundle changes nothing.
         */
        public JobBuilder putExtras(Bundle bundle, Collection<String> copied, Collection<String> removed) {
            if (bundle == null)
                return this;
            // Only logs a warning; no entry is rejected at this point.
            if ((bundle.describeContents() & Bundle.CONTENTS_FILE_DESCRIPTOR) != 0)
                Log.w(TAG, "one of the keys contains file descriptor");
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (isSupportedExtra(value)) {
                    // These checks repeat those in isSupportedExtra. A Boolean goes through
                    // putBooleanExtra, and a boolean array is stored as an int array of -1 and 0.
                    if (value instanceof Integer)
                        this.extras.putInt(key, (int)value);
                    else if (value instanceof Long)
                        this.extras.putLong(key, (long)value);
                    else if (value instanceof Double)
                        this.extras.putDouble(key, (double)value);
                    else if (value instanceof String)
                        this.extras.putString(key, (String)value);
                    else if (value instanceof int[])
                        this.extras.putIntArray(key, (int[])value);
                    else if (value instanceof long[])
                        this.extras.putLongArray(key, (long[])value);
                    else if (value instanceof double[])
                        this.extras.putDoubleArray(key, (double[])value);
                    else if (value instanceof String[])
                        this.extras.putStringArray(key, (String[])value);
                    else if (value instanceof PersistableBundle)
                        this.extras.putPersistableBundle(key, (PersistableBundle)value);
                    else if (value == null)
                        this.extras.putString(key, null);
                    else if (value instanceof Boolean)
                        JobCompat.putBooleanExtra(this.extras, key, (boolean)value);
                    else if (value instanceof boolean[])
                        this.extras.putIntArray(key, booleansToInts((boolean[])value));

                    // A key is recorded only after its value has been stored.
                    if (copied != null)
                        copied.add(key);
                }
                else if (removed != null)
                    removed.add(key);
            }
            return this;
        }

        public JobBuilder putLongExtra(String name, long value) {
            this.extras.putLong(name, value);
            return this;
        }

        public JobBuilder putStringExtra(String name, String value) {
            this.extras.putString(name, value);
            return this;
        }

        public JobBuilder putBooleanExtra(String name, boolean value) {
            JobCompat.putBooleanExtra(this.extras, name, value);
            return this;
        }

        public JobBuilder putIntArrayExtra(String name, int[] value) {
            this.extras.putIntArray(name, value);
            return this;
        }

        public JobBuilder putLongArrayExtra(String name, long[] value) {
            this.extras.putLongArray(name, value);
            return this;
        }

        public JobBuilder putStringArrayExtra(String name, String[] value) {
            this.extras.putStringArray(name, value);
            return this;
        }

        /**
         * A null Uri stores nothing. Otherwise the Uri's string form is stored, so readers get a
         * String back.
         */
        public JobBuilder putUriExtra(String name, Uri value) {
            if (value != null)
                this.extras.putString(name, value.toString());
            return this;
        }

        public JobBuilder setPersisted(boolean value) {
            this.jobBuilder.setPersisted(value);
            return this;
        }

        public JobBuilder setAnyNetwork() {
            this.jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            return this;
        }
    }

    /**
     * Encodes true as -1 and false as 0.
     */
    private static int booleanToInt(boolean value) {
        return value ? -1 : 0;
    }

    /**
     * Returns the bundle it was given; a null bundle is returned unchanged and nothing is written.
     */
    public static PersistableBundle putBooleanExtra(PersistableBundle bundle, String name, boolean value) {
        if (bundle == null)
            return bundle;
        bundle.putBoolean(name, value);
        return bundle;
    }

    /**
     * Falls back to defaultValue when the bundle is null or lacks the key.
     */
    public static boolean getBooleanExtra(PersistableBundle bundle, String name, boolean defaultValue) {
        if (bundle == null)
            return defaultValue;
        return bundle.getBoolean(name, defaultValue);
    }

    /**
     * Reads a boolean extra from the parameters the scheduler passes to a running job.
     */
    public static boolean getJobBoolean(JobParameters params, String key, boolean defaultValue) {
        return getBooleanExtra(params.getExtras(), key, defaultValue);
    }

    private static final String TAG = "JobCompat";
}
