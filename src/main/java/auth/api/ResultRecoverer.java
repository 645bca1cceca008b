package auth.api;

import api.UnsupportedCallException;
import tasks.PendingTask;
import tasks.TaskContinuation;

/**
 * Continuation attached by AuthClient.handleResult. The fallback always runs through executeRead,
 * even when the first attempt was a write.
 */
final class ResultRecoverer implements TaskContinuation {
    private final AuthClient owner;
    private final FileLayout callback;

    ResultRecoverer(AuthClient owner, FileLayout callback) {
        this.owner = owner;
        this.callback = callback;
    }

    // Retries through the fallback call when the API call is not supported.
    @Override
    public final Object then(PendingTask task) {
        return task.getException() instanceof UnsupportedCallException ? this.owner.executeRead(this.callback.getFallback()) : task;
    }
}
