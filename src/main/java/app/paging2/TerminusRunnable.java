/*
 * A Runnable whose run method does nothing.
 */
package app.paging2;

class TerminusRunnable implements Runnable {
    @Override
    public void run() {
    }
}
