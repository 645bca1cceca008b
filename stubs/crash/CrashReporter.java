// Stand-in for the crash reporting service (Firebase Crashlytics) that the app installs at start:
// no report leaves the device. Crashes are still written to the error log by app.util.CrashHandler.
package crash;

import android.content.Context;

public final class CrashReporter {

    private CrashReporter() {
    }

    /** Would register the process with the crash reporting service; here nothing is sent. */
    public static void install(Context context) {
    }
}
