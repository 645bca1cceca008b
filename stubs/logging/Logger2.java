// Stand-in for the image loader's debug logger: passes the message on to UIL's own logger (L.d).
package logging;

import com.nostra13.universalimageloader.utils.L;

public final class Logger2 {
    public static void log(String format, Object... args) {
        L.d(format, args);
    }
}
