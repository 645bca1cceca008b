package app.walkthrough;

/**
 * Lets the gender page move the walkthrough on once a gender is picked.
 */
public interface GenderCallback {
    /** Presses Next for the page, with the same checks as the button. */
    void triggerNext();
}
