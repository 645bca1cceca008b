package app.analytics;

/**
 * Google Analytics tracking as the walkthrough's gender page names it: its events go through
 * AnalyticsHelper's tracker (and Firebase), as the other walkthrough pages send theirs.
 */
public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private GoogleAnalyticsTracker() {
    }

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    /** Sends the event: category, action and label. */
    public void sendLabeledEvent(String category, String action, String label) {
        AnalyticsHelper.getInstance().sendLabeledEvent(category, action, label);
    }
}
