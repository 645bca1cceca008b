/*
 * Pairs the two toggle states with the strings "true" and "false".
 */
package app.analytics;

public enum ToggleState {
    TRUE("true"),
    FALSE("false");

    private final String label;

    ToggleState(String label) {
        this.label = label;
    }

    /**
     * Maps a Boolean to a state, and a null input gives FALSE.
     */
    public static ToggleState valueOfSelf(Boolean value) {
        return (value != null && value == true) ? TRUE : FALSE;
    }

    public String value() {
        return label;
    }
}
