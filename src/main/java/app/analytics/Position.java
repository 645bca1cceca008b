/*
 * Gives each placement (top, bottom, hidden) a text label returned by value().
 */
package app.analytics;

public enum Position {
    TOP("Top"),
    BOTTOM("Bottom"),
    HIDE("Hide");

    private final String label;

    Position(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
