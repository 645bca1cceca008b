// Stand-in for the outside error/performance monitoring service started in
// QuatefenApplication.onCreate: it records nothing and sends nothing.
package monitor;

import android.content.Context;

public final class ErrorMonitor {

    private static final ErrorMonitor INSTANCE = new ErrorMonitor();

    private ErrorMonitor() {
    }

    public static ErrorMonitor getInstance() {
        return INSTANCE;
    }

    /** Would connect to the monitoring service; here it does nothing. */
    public void init(Context context) {
    }
}
