/*
 * Stores the last send time per key in private shared preferences and reports whether a day has
 * passed since then.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

class HeartBeatStorage {
    private static HeartBeatStorage instance;
    private final SharedPreferences preferences;

    private HeartBeatStorage(Context context) {
       preferences = context.getSharedPreferences("FirebaseAppHeartBeat", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context creates the single instance, and later contexts are ignored.
     */
    static synchronized HeartBeatStorage getInstance(Context context) {
        if (instance ==null) {
            instance = new HeartBeatStorage(context);
        }
        return instance;
    }

    synchronized boolean tryRecord(String sdkName, long millis) {
        if (preferences.contains(sdkName)) {
            // A key is due once at least 86,400,000 ms (24 hours) have passed since its stored
            // time. apply() saves the new time asynchronously.
            if (millis - preferences.getLong(sdkName, -1) >= 24*60*60*1000) {
                preferences.edit().putLong(sdkName, millis).apply();
                return true;
            } else { return false; }
        } else {
            preferences.edit().putLong(sdkName, millis).apply();
            return true;
        }
    }

    synchronized boolean tryRecordGlobal(long millis) {
        // The global record lives in the same preferences as the per-key records, under the key
        // "fire-global".
        return tryRecord("fire-global", millis);
    }
}
