/*
 * Forwards app events to Firebase and, outside debug builds, to Google Analytics through one
 * lazily created singleton. init stores the application context and creates a single Analytics
 * tracker with exception, advertising-id and activity tracking enabled. init must run before
 * events can reach Analytics. Every send method funnels into sendEvent, which always hands the
 * event to FirebaseTracker first. Debug builds then only log the event; other builds build and
 * send an Analytics hit, swallowing failures.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import app.util.BuildConfigReader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {
    private static String TAG = "a";
    private Context context = null;

    private GoogleAnalytics analytics = null;

    private Tracker tracker = null;

    private boolean initialized = false;

    /**
     * The holder idiom creates INSTANCE on first call, and class loading guarantees it is built
     * only once.
     */
    public static AnalyticsHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private AnalyticsHelper() {}

    /**
     * A null context is ignored. Later calls replace the stored context, but the tracker is built
     * only once because of the initialized flag.
     */
    public void init(Context context) {

        if (context == null) return;

        // The application context is kept when available, so the singleton holds the longer-lived
        // context rather than the caller's.
        if (context.getApplicationContext() == null) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }

        // Debug builds store the context but never create a tracker, so initialized stays false.
        if (BuildConfigReader.debug) return;

        if (!this.initialized && !TextUtils.isEmpty("UA-00000000-0")) {
            try {
                this.analytics = GoogleAnalytics.getInstance(this.context);
                this.tracker = this.analytics.newTracker("UA-00000000-0");
                this.tracker.enableExceptionReporting(true);
                this.tracker.enableAdvertisingIdCollection(true);
                this.tracker.enableAutoActivityTracking(true);

                // This is set only after all tracker setup succeeds, so an exception leaves it
                // false and a later init retries.
                this.initialized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The empty action makes sendEvent return before sending to Analytics, so this event reaches
     * only Firebase.
     */
    public void sendCategoryEvent(String category) {
        this.sendEvent(null, category, "", null, null);
    }

    public void sendCategoryActionEvent(String category, String action) {
        this.sendEvent(null, category, action, null, null);
    }

    public void sendLabeledEvent(String category, String action, String label) {
        this.sendEvent(null, category, action, label, null);
    }

    public void sendEvent(String screenName, String category, String action, String label, Long value) {
        FirebaseTracker.getInstance().sendLogEventWithParam(screenName, category, action, label);

        if (BuildConfigReader.debug) {
            Log.d(TAG, "<abridgement> sendLogEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
            return;
        }

        if (!this.initialized) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Before calling sendLogEvent, please calling the init.");
            }
            return;
        }

        if (this.tracker == null) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Failed to initialize the SDK.");
            }
            return;
        }

        // Both category and action are required; a missing label or null value is simply left off
        // the hit.
        if ((TextUtils.isEmpty(category)) || (TextUtils.isEmpty(action))) {
            if (BuildConfigReader.debug) {
                Log.e(TAG, "Category and action can not be omitted.");
            }
            return;
        }

        try {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            if (!TextUtils.isEmpty(category)) builder.setCategory(category);
            if (!TextUtils.isEmpty(action)) builder.setAction(action);
            if (!TextUtils.isEmpty(label)) builder.setLabel(label);
            if (value != null) builder.setValue(value);

            // The screen name is set on the shared tracker, so it also applies to later hits sent
            // without one.
            if (!TextUtils.isEmpty(screenName)) this.tracker.setScreenName(screenName);
            this.tracker.enableAdvertisingIdCollection(true);
            this.tracker.send(builder.build());

            if (BuildConfigReader.debug) {
                Log.d(TAG, "sendLogEvent(" + category + ", " + action + ", " + label + ", " + value + ")");
            }

        } catch (Exception e) {
            if (BuildConfigReader.debug) {
                Log.e(TAG,
                        "Failed to event logging. (category=" + category + ", action=" + action + ", label=" + label + ", value=" + value + ")",
                        e
                );
            }
        }
    }

    private static class SingletonHolder {
        private static final AnalyticsHelper INSTANCE = new AnalyticsHelper();
    }
}
