/*
 * Gives each of the five view modes a fixed text label returned by value().
 */
package app.analytics;

public enum ViewMode {
    MONTH("Month"),
    DAY("Day"),
    HIDE("Hide"),
    CALENDAR("Calendar"),
    FILTER("Filter");

    private final String label;

    ViewMode(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
