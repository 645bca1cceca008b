// Stand-in for Google Analytics' tracker (play-services-analytics, an outside service): hits are
// written to the debug log only; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Logs the hit's fields. */
    public void send(Map<String, String> hit) {
        Log.d(TAG, trackingId + " " + screenName + " " + hit);
    }
}
