package app.walkthrough;

/**
 * Step page event listener
 */
public interface StepListener {
    /**
     * Called for every page a skip passes over, including the current one.
     */
    void onNextSkipped();
    void onNextConfirmed();
    void onPreviousPage();
}
