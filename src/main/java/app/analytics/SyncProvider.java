package app.analytics;

/**
 * value() returns the reported label; QUATEFEN's label differs from its name.
 */
public enum SyncProvider {
    QUATEFEN("Cloud"),
    GOOGLE("Google");

    private final String label;

    SyncProvider(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }

}
