/*
 * Notifications for the start and the end of a selection.
 */
package app.paging2;

public interface SelectionCallback
{
    void onSelectionStart();

    void onSelectionEnd();
}
