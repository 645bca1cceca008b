// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Base of the auth client: runs each call on the API client that module loading picked, waiting
 * for the loading to end first.
 */
abstract class BaseAuthClient<O extends Api.ApiOptions> {
    abstract Future<ApiClients<O>> initialize();

    final <A extends Api.AnyClient, ResultT> Task<ResultT> executeRead(ServiceCall<A, ResultT> call) {
        return execute(call, false);
    }

    final <A extends Api.AnyClient, ResultT> Task<ResultT> executeWrite(ServiceCall<A, ResultT> call) {
        return execute(call, true);
    }

    private <A extends Api.AnyClient, ResultT> Task<ResultT> execute(ServiceCall<A, ResultT> call, boolean write) {
        GoogleApi<O> client;
        try {
            client = initialize().get().getClient();
        } catch (ExecutionException | InterruptedException e) {
            return Tasks.forException(e);
        }
        if (client == null) {
            // Neither module is there to take the call.
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        }
        return write ? client.doWrite(call.buildOperation()) : client.doRead(call.buildOperation());
    }
}
