// Stand-in for Google Analytics (play-services-analytics, an outside service served by no
// registry the build uses): hands out trackers that only write to the debug log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the given property id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
