// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.api.UnsupportedApiCallException;
import com.google.android.gms.common.api.internal.TaskApiCall;

import parcel.TokenUpdateCallback;
import support.AuthFeatures;

/**
 * A call that AuthService offers no call for: each run (the fallback too) ends with
 * UnsupportedApiCallException and nothing is sent, so no reply ever completes it.
 */
abstract class UnsupportedOperation extends AuthOperation<Object, TokenUpdateCallback> {
    UnsupportedOperation() {
        super(2);
    }

    @Override
    public final TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        return TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false)
                .run((client, taskSource) -> taskSource.setException(new UnsupportedApiCallException(AuthFeatures.API_FEATURE))).build();
    }

    @Override
    public final void completeWithUser() {
    }
}
