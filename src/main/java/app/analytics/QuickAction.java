package app.analytics;

/**
 * value() gives the reported label; changing a label changes recorded data.
 */
public enum QuickAction {
    TODAY("Today"),
    TOMORROW("Tomorrow"),
    NEW("New"),
    TODO("Todo");

    private final String label;

    QuickAction(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
