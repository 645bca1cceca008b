package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 *
 * Provides an static utility.
 *
 */
public class AppUtils {
    private static final String logTag = "d";

    /**
     * Choices matched {@link ResolveInfo}.
     * @param context The context
     * @param resolves The resolvable list
     * @return resolved info
     */
    public static ResolveInfo pickResolveInfo(final Context context, final List<ResolveInfo> resolves) {
        // A null context or a null or empty list yields null rather than a fallback entry.
        if(context == null || resolves == null || resolves.isEmpty()) {
            return null;
        }
        final String packageName = context.getPackageName();
        for(final ResolveInfo info : resolves){
            // An entry from this app's own package wins. Every entry must carry serviceInfo, so
            // the list is expected to come from a service query.
            if(packageName.equals(info.serviceInfo.packageName)){
                return info;
            }
        }
        // No own-package entry, so the first candidate is used as is.
        return resolves.get(0);
    }

    /**
     * Returns the process name of the given process id without its sub-process suffix.
     * @param context The context
     * @param pid Process id
     * @return process name
     */
    public static String getProcessName(final Context context, final int pid) {
        if(context == null) {
            return null;
        }
        final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for(final ActivityManager.RunningAppProcessInfo p : processes){
            if(p.pid == pid){
                // Drops everything from the first colon on, so "pkg.name:remote" becomes
                // "pkg.name".
                return p.processName.replaceAll(":.*$", "");
            }
        }
        // Null when no running process has this pid.
        return null;
    }

    /**
     * Gets a sim hash.
     * @param context The context
     * @return URL-safe Base64 of the SHA-1 of the SIM operator, or null
     */
    public static String getSimHash(final Context context) {
        if(context == null) {
            return null;
        }
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a ready SIM is hashed; absent, locked or unknown states return null.
        if(tm.getSimState()!=TelephonyManager.SIM_STATE_READY){
            return null;
        }
        final String simOperator = tm.getSimOperator();
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset.
            final byte[] digest = md.digest(simOperator.getBytes());
            // Without NO_WRAP the 20-byte digest becomes 28 characters ending in one '=', plus a
            // trailing newline.
            return Base64.encodeToString(digest, Base64.URL_SAFE);
        }catch(final NoSuchAlgorithmException ignore){
            return null;
        }
    }

    /**
     * Checks if network connection is available.
     * @param context context
     * @return true  available, false otherwise or error
     */
    public static boolean isNetworkConnected(final Context context) {
        if(context == null) {
            return false;
        }
        try {
            final ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only mobile, Wi-Fi, WiMAX and Bluetooth count. Any other type, such as Ethernet, is
            // never reported as connected.
            for(final NetworkInfo info : cm.getAllNetworkInfo()){
                switch(info.getType()){
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        if(info.isConnected()) {
                            return true;
                        }
                        break;
                }
            }
        }catch(final Throwable t){
            // Any failure, including a missing permission, ends here and the method returns false.
            if(BuildConfigReader.debug){
                Log.e(logTag, "Failed to check network status.", t);
            }
        }
        return false;
    }

    /**
     * Runs tasks in the parallel.
     * @param tag Log tag
     * @param threadName Thread name
     * @param runs Tasks list
     */
    public static void runInParallel(final String tag, final String threadName, final Runnable[] runs) {
        // One pool thread per task. An empty array makes newFixedThreadPool throw
        // IllegalArgumentException.
        final int roop = runs.length;
        final CountDownLatch latch = new CountDownLatch(roop);
        final ExecutorService exe = Executors.newFixedThreadPool(roop, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                // All threads get the same name.
                final Thread parallelThread = new Thread(r, threadName);
                parallelThread.setPriority(Thread.NORM_PRIORITY);
                parallelThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(final Thread thread, final Throwable e) {
                        if(BuildConfigReader.debug){
                            Log.e(tag, String.format("Occurrence uncaughtException. [tid=%d, tnm=%s]", thread.getId(), thread.getName()), e);
                        }
                    }
                });
                // The handler set above is not a CrashHandler, so it is replaced here whenever
                // SharedApplication.getInstance() is non-null; otherwise the logging handler
                // stays.
                AppUtils.installHandler(parallelThread);
                return parallelThread;
            }
        });
        for(final Runnable run : runs) {
            exe.submit(new Runnable() {
                @Override
                public void run() {
                    // countDown is reached whether or not the task returns normally. An exception
                    // thrown here is held in the Future returned by submit, not passed to the
                    // thread's uncaught handler.
                    try {
                        run.run();
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        try {
            // Long.MAX_VALUE milliseconds is an effectively unbounded wait, so this returns once
            // every task has counted down or the thread is interrupted.
            if(!latch.await(Long.MAX_VALUE, TimeUnit.MILLISECONDS)){
                if(BuildConfigReader.debug){
                    Log.e(tag, "Failed to wait parallel execution.");
                }
            }
        } catch (final InterruptedException e) {
            // On interrupt the wait ends early, and the pool is shut down while tasks may still be
            // running.
            if(BuildConfigReader.debug){
                Log.e(tag, "Failed to wait parallel execution.", e);
            }
        }
        // shutdown does not wait: queued tasks still run, and no new ones are accepted.
        exe.shutdown();
    }

    /**
     * Appends stacktrace to the target file.
     * @param file target file
     * @param e error to write
     * @return true if the stacktrace was written
     */
    public static boolean appendErrorLog(final File file, final Throwable e) throws IOException {
        // A null error returns false before any file is touched.
        if(e == null) {
            return false;
        }
        // file must have a parent path. A failed mkdirs shows up as an IOException from the stream
        // below.
        file.getParentFile().mkdirs();
        FileOutputStream fos = null;
        FileLock lock = null;
        try {
            try {
                // Opened in append mode so earlier entries are kept.
                fos = new FileOutputStream(file, true);
                final FileChannel fc = fos.getChannel();
                int interval = 100;
                Long timeoutSeconds = 180L;
                // 180 s / 100 ms = 1800 tryLock attempts, about three minutes. max(1, ...) keeps
                // at least one attempt if the numbers shrink.
                int roops = Math.max(1, (int)(timeoutSeconds * 1000 / interval));
                try {
                    for(int i=0; i<roops; i++){
                        try {
                            // tryLock returns null while another process holds the file. A lock
                            // held by another thread of this process throws
                            // OverlappingFileLockException instead. Both cases retry after the
                            // sleep.
                            lock = fc.tryLock();
                            if(lock != null){
                                break;
                            }
                        }catch(final OverlappingFileLockException ign){
                            /* ignore error */
                        }
                        Thread.sleep(interval);
                    }
                }catch(final InterruptedException ign){
                    /* stop waiting when interrupted */
                }
                // Not locked within the window, or interrupted while waiting: nothing is written.
                if(lock == null){
                    return false;
                }

                final OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
                // Auto-flush on println pushes each line to the file before the lock is released
                // below. The writer is left open, and the stream is closed instead.
                final PrintWriter pw = new PrintWriter(osw, true);
                final TzDateTime now = new TzDateTime();
                now.setNow();
                // Each entry starts with the current time in the default zone, followed by the
                // stack trace and two blank lines.
                pw.println(now.formatIso(false));
                e.printStackTrace(pw);
                pw.println();
                pw.println();
                return true;
            }finally{
                // The lock is released before the outer finally closes the stream.
                if(lock != null){
                    try {
                        lock.release();
                    }catch(final IOException ignore){
                        /* ignore error */
                    }
                }
            }
        }finally{
            if(fos != null){
                try {
                    fos.close();
                }catch(final IOException ignore){
                    /* ignore error */
                }
            }
        }
    }

    /**
     * Sends a broadcast restricted to this package.
     * @param context context
     * @param intent  intent
     */
    public static void sendPackageBroadcast(final Context context, final Intent intent) {
        if(context == null){
            if(BuildConfigReader.debug){
                Log.w(logTag, "Failed to send broadcast.");
            }
            return;
        }
        // Limits delivery to receivers in this package; this changes the caller's intent.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
    /**
     * Change HTTP to HTTPS
     * @param url uri
     * @return HTTPS converted URL
     */
    public static String toHttps(final String url) {
        if(url!=null && url.startsWith("http://")) {
            return url.replaceFirst("http", "https");
        }
        return url;
    }

    /**
     * Md5 algorithm
     * @param message input
     * @return value
     */
    public static byte[] md5(final byte[] message) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(message);
            return digest.digest();
        }catch(final NoSuchAlgorithmException e){
            if(BuildConfigReader.debug){
                Log.e(logTag, "Unsupported MD5.", e);
            }
        }
        // Null only when MD5 is unavailable.
        return null;
    }
    // ------------------------------------------------------------------------
    // Uncaught handler
    // ------------------------------------------------------------------------
    /**
     * Install or Replace UncaughtExceptionhandler
     * @param context context
     * @param current target thread
     */
    public static void installUncaughtHandler(final Context context, final Thread current) {
        if(context == null){
            if(BuildConfigReader.debug){
                Log.e(logTag, "Failed to update UncaughtExceptionHandler. context is null.");
            }
            return;
        }
        if(current == null){
            return;
        }
        final Thread.UncaughtExceptionHandler ueh = current.getUncaughtExceptionHandler();
        // An existing CrashHandler is kept, so repeated calls install only one. Any other handler
        // is replaced.
        if(!(ueh instanceof CrashHandler)){
            current.setUncaughtExceptionHandler(new CrashHandler(context, current));
        }
    }

    /**
     * Install or Replace UncaughtExceptionhandler for current thread
     * @param context context
     */
    public static void installCurrentThreadHandler(final Context context) {
        AppUtils.installUncaughtHandler(context, Thread.currentThread());
    }

    /**
     * Install or Replace UncaughtExceptionhandler for the given thread using the application context
     * @param target target thread
     */
    public static void installHandler(final Thread target) {
        // Uses the shared application instance as context; if it is null, nothing is installed.
        AppUtils.installUncaughtHandler(SharedApplication.getInstance(), target);
    }
    // ------------------------------------------------------------------------
    // File used
    // ------------------------------------------------------------------------
    /**
     * Error directory
     * @return dir
     */
    private static File getErrorDir(final Context context) {
        // Resolves to <filesDir>/appdata/error.
        return new File(context.getFilesDir(), "appdata/error");
    }

    /**
     * Error file
     * @param fileName file name
     * @return file
     */
    public static File getErrorFile(final Context context, final String fileName) {
        return new File(getErrorDir(context), fileName);
    }

    /**
     * Stacktrace file
     * @return file
     */
    public static File getStackTraceFile(final Context context) {
        return AppUtils.getErrorFile(context, "stacktrace.txt");
    }
    // ------------------------------------------------------------------------
    // Value used
    // ------------------------------------------------------------------------
    /**
     * Random token
     * @return string
     */
    private static final SecureRandom random = new SecureRandom();
    public static String randomToken() {
        // 130 random bits in base 32 give at most 26 characters. Leading zero digits are dropped,
        // so tokens can be shorter.
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Returns a first non null
     * @param first first candidate
     * @param others other candidates
     * @return Not null object, or null if all are null
     */
    public static<T> T firstNonNull(final T first, final T... others){
        // With no extra arguments, others is empty and the result is null when first is null.
        if(first != null){
            return first;
        }
        for(final T other : others){
            if(other != null){
                return other;
            }
        }
        return null;
    }

}
