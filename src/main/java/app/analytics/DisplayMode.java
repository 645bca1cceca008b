/*
 * Gives each display mode a fixed text label that value() returns.
 */
package app.analytics;

public enum DisplayMode {
    CALENDAR("Calendar"),
    LIST("List");

    private final String label;

    DisplayMode(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
