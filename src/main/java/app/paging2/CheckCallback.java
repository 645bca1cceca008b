/*
 * Two notifications marking when a check starts and when it ends.
 */
package app.paging2;

public interface CheckCallback
{
    void onCheckStart();

    void onCheckEnd();
}
