/*
 * Lets a holder ask the implementing component to refresh its content.
 */
package app.paging2;

public interface Refreshable {
    public void refresh2();
}
