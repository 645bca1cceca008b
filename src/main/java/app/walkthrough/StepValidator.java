/*
 * Methods a walkthrough page implements to allow or block skip, next and back.
 */
package app.walkthrough;

/**
 * Step page controller
 */
public interface StepValidator {
    boolean canSkip();
    boolean isAnswered();
    boolean canGoBack();
}
