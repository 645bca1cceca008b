/*
 * Two notifications: a refresh starting and progress ending.
 */
package app.paging2;

public interface ProgressCallback
{
    void onRefreshStart();

    void onProgressEnd();
}
