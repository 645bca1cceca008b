/*
 * Gives each of the two tabs a fixed text label returned by value().
 */
package app.analytics;

public enum TabType {
    CALENDAR("Calendar"),
    SETTING("Setting");

    private final String label;

    TabType(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
