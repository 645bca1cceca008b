/*
 * Gives each onboarding step a label returned by value(); ACCOUNT reports "Calendar", not its
 * name.
 */
package app.analytics;

public enum OnboardingStep {
    TERMS("Terms"),
    DESIGN("Design"),
    ACCOUNT("Calendar"),
    AREA("Area"),
    GENDER("Gender"),
    COMPLETE("Complete");

    private final String label;

    OnboardingStep(String label) {
        this.label = label;
    }

    public String value() {
        return label;
    }
}
