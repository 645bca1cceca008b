/*
 * The three navigation requests a walkthrough page can be asked to handle.
 */
package app.walkthrough;

public enum PageAction {
    BACK,
    NEXT,
    SKIP;
}
