package app.analytics;

/**
 * value() returns the reported label; QUATEFEN's label differs from its name.
 */
public enum CalendarSource {
    AGENDA("Agenda"),
    QUATEFEN("Kalendo"),
    GOOGLE("Google"),
    OTHER("Other");

    private final String label;

    CalendarSource(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }

}
