/*
 * Gives each gender choice a text label returned by value(); BOTH reports "N/A".
 */
package app.analytics;

public enum Gender {
    MALE("Male"),
    FEMALE("Female"),
    BOTH("N/A"),
    UNSET("Unset");

    private final String label;

    Gender(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
