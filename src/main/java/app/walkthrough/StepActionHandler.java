package app.walkthrough;

/**
 * Step page action handler
 */
public interface StepActionHandler {
    /**
     * Called only when the page refused the move, so it can say why.
     */
    void onAction(PageAction pageAction);
}
