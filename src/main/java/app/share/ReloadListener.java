/*
 * Declares one no-argument callback, onFinished, for reporting completion.
 */
package app.share;

public interface ReloadListener {
    void onFinished();
}
