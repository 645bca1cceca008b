// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.api.UnsupportedApiCallException;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import parcel.TokenUpdateCallback;
import support.AuthFeatures;

/**
 * Sends an email to verify an address. AuthService offers no call for it, so each run (the
 * fallback too) ends with UnsupportedApiCallException and nothing is sent.
 */
final class SendVerificationEmailOperation extends AuthOperation<Object, TokenUpdateCallback> {
    SendVerificationEmailOperation(String str, String str2, String str3) {
        super(2);
    }

    @Override
    public final String getOperationName() {
        return "sendVerificationEmail";
    }

    @Override
    public final TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        return TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false)
                .run((client, taskSource) -> taskSource.setException(new UnsupportedApiCallException(AuthFeatures.API_FEATURE))).build();
    }

    @Override
    public final void completeWithUser() {
        zzp user = AuthClient.createUser(this.app, this.accountInfo);
        this.resultCallback.onTokenUpdated(this.token, user);
        setResult(new zzj(user));
    }
}
