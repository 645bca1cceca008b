/*
 * Callback that receives a single integer progress value as work proceeds.
 */
package calendarsync;

public interface ProgressListener {

    void onProgress(int current);
}
