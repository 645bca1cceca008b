/*
 * Methods a walkthrough page implements to decide which navigation buttons are shown.
 */
package app.walkthrough;

/**
 * Page navigation control
 */
public interface NavigationControl {
    boolean isNextEnabled();
    boolean isLastPage();
    boolean isBackAllowed();
}
