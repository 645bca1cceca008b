/*
 * Notifications for a refresh starting and for it ending.
 */
package app.paging2;

public interface RefreshCallback
{
    void onRefreshStart();

    void onRefreshEnd();
}
