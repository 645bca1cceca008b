// Stand-in for the app's Google Analytics tracker (Google Analytics, an outside service that is
// not rebuilt here): events are only written to the debug log, nothing is sent anywhere.
package app.analytics;

import android.util.Log;

import app.util.BuildConfigReader;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** Records the event (action) with one labelled value. */
    public void sendLabeledEvent(String action, String label, String value) {
        if (BuildConfigReader.debug) {
            Log.d(TAG, action + " " + label + "=" + value);
        }
    }
}
