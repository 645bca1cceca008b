/*
 * Three lifecycle notifications: start, resume and stop.
 */
package app.paging2;

public interface LifecycleCallback
{
    public void onStart();

    public void onResume();

    public void onStop();
}
