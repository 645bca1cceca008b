// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.TaskApiCall;

/**
 * A call that BaseAuthClient runs on the auth service, and the call to run instead when the
 * service does not support it.
 */
interface ServiceCall<A extends Api.AnyClient, ResultT> {
    TaskApiCall<A, ResultT> buildOperation();

    ServiceCall<A, ResultT> getFallback();
}
