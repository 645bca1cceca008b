/*
 * Gives each start screen choice (time view, calendar, both) a fixed text label returned by
 * value().
 */
package app.analytics;

public enum StartView {
    TIMEVIEW("Timeview"),
    CALENDAR("Calendar"),
    BOTH("Both");

    private final String label;

    StartView(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
