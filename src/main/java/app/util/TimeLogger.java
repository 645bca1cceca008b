/*
 * Writes verbose "TLOG" lines that give the milliseconds since a start mark, the interval since a
 * reference time, the calling code location and an optional message. startTime and lastMarkTime
 * are shared static state. markStart resets the total, and markInterval or any log without an
 * explicit past time resets the interval base.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

public class TimeLogger {
	private static long startTime = System.currentTimeMillis();
	private static Long lastMarkTime = null;

	private static String formatElement(StackTraceElement element) {
		String name = element.getClassName();
		String methodName = element.getMethodName();
		int lineNumber = element.getLineNumber();

		return name.substring(name.lastIndexOf('.') + 1) + "#" + methodName + " line:" + lineNumber;
	}

	private static void printLog(String message, int depth, Long pastTime) {
		// An explicit past time is used as a one-off base and leaves lastMarkTime unchanged.
		// Otherwise the interval runs from the last mark, and no interval is printed before the
		// first mark.
		Long baseTime = pastTime;
		if(baseTime == null) {
			baseTime = lastMarkTime;
		}
		long currentTime = System.currentTimeMillis();
		String log = "total:" + (currentTime - startTime);
		if(baseTime != null) {
			log += " interval:" + (currentTime - baseTime);
		}
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();

		// Index 4 skips getStackTrace, printLog and the public entry method to name the code that
		// called TimeLogger. Each extra depth level appends one further caller in parentheses.
		log += " " + formatElement(elements[4]);
		for(int i = 0; i < depth; ++i) {
			log += "(" + formatElement(elements[5 + i]) + ")";
		}
		if(!TextUtils.isEmpty(message)) {
			log += " : " + message;
		}

		Log.v("TLOG", log);

		if(pastTime == null) {
			lastMarkTime = currentTime;
		}
	}

	public static void logElapsed() {
		printLog("", 0, null);
	}

	public static void logInterval(long past) {
		printLog("", 0, past);
	}

	public static void logMessage(String message) {
		printLog(message, 0, null);
	}

	public static void logMessageWithCaller(String message) {
		printLog(message, 2, null);
	}

	public static void markInterval() {
		lastMarkTime = System.currentTimeMillis();
	}

	public static void markStart() {
		startTime = System.currentTimeMillis();
	}
}
