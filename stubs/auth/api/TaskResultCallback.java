// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Ends the task of one run of an AuthOperation: with the result, or, when a status is given, with
 * the failure, of which the operation's error callback is told first.
 */
final class TaskResultCallback<ResultT> implements ResultCallback<ResultT> {
    private final AuthOperation<ResultT, ?> operation;
    private final TaskCompletionSource<ResultT> taskSource;

    TaskResultCallback(AuthOperation<ResultT, ?> operation, TaskCompletionSource<ResultT> taskSource) {
        this.operation = operation;
        this.taskSource = taskSource;
    }

    @Override
    public void onResult(ResultT result, Status status) {
        if (status == null) {
            this.taskSource.setResult(result);
            return;
        }
        if (this.operation.errorCallback != null) {
            this.operation.errorCallback.onError(status);
        }
        this.taskSource.setException(ApiExceptionUtil.fromStatus(status));
    }
}
