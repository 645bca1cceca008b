package app.analytics;

/**
 * The first day of the week, as the label sent with the usage state.
 */
public enum WeekdayValue {
    SUNDAY("Sunday"),
    MONDAY("Monday"),
    TUESDAY("Tuesday"),
    WEDNESDAY("Wednesday"),
    THURSDAY("Thursday"),
    FRIDAY("Friday"),
    SATURDAY("Saturday");

    private final String label;

    WeekdayValue(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
