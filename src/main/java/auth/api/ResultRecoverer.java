/*
 * Continuation that AuthClient.handleResult attaches to each operation task, holding the client
 * and the call whose fallback it may run.
 */
package auth.api;

import com.google.android.gms.common.api.UnsupportedApiCallException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Continuation;

final class ResultRecoverer implements Continuation {
    private final AuthClient owner;
    private final ServiceCall callback;

    ResultRecoverer(AuthClient owner, ServiceCall callback) {
        this.owner = owner;
        this.callback = callback;
    }

    // Retries through the fallback call when the API call is not supported.
    @Override
    public final Object then(Task task) {
        // The fallback goes through owner.executeRead; any other outcome returns the original task
        // untouched.
        return task.getException() instanceof UnsupportedApiCallException ? this.owner.executeRead(this.callback.getFallback()) : task;
    }
}
