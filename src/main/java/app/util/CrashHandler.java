/*
 * Records each uncaught exception in a crash log file and then hands it to the handler the target
 * thread had when this object was built. Build it before installing it on the thread.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final File crashDirectory;

    public CrashHandler(Context context, Thread target) {
        crashDirectory = AppUtils.getStackTraceFile(context);
        defaultHandler = target.getUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // When the wrapped handler is also a CrashHandler, this one skips writing, so a chain of
        // them writes the log once.
        if (!(defaultHandler instanceof CrashHandler)) {
            try {
                if (!AppUtils.appendErrorLog(crashDirectory, ex) && BuildConfigReader.debug) {
                    Log.e(TAG, "Failed to save uncaught exceptions.", ex);
                }
            } catch (IOException e) {
                if (BuildConfigReader.debug) {
                    Log.e(TAG, "Failed to save uncaught exceptions.", e);
                }
            }
        }
        // Delegation always happens, whether saving succeeded, failed or was skipped.
        defaultHandler.uncaughtException(thread, ex);
    }
}
