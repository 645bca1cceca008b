/*
 * Fetches an access token for a refresh token: AuthClient.getAccessToken configures it,
 * buildOperation sends the request to AuthService, and completeWithUser turns the returned token
 * into the TokenResult. The isLegacy flag picks the deprecated signInWithCustomToken path, which
 * gets the string from refreshToken.C0(), or getAccessToken, which gets the whole zzcq.
 */
package auth.api;

import android.text.TextUtils;

import com.google.android.gms.common.Feature;
import com.google.android.gms.internal.firebase_auth.zzcq;

import com.google.android.gms.common.internal.Preconditions;
import parcel.TokenUpdateCallback;
import support.AuthFeatures;
import token.TokenResult;

final class AccessTokenOperation extends AuthOperation<TokenResult, TokenUpdateCallback> {
    private final zzcq refreshToken;

    public AccessTokenOperation(String refreshToken) {
        super(1);
        // A null or empty refresh token is rejected here, before any request object is built.
        Preconditions.checkNotEmpty(refreshToken, "refresh token cannot be null");
        this.refreshToken = new zzcq(refreshToken);
    }

    @Override
    public final String getOperationName() {
        return "getAccessToken";
    }

    @Override
    public final com.google.android.gms.common.api.internal.TaskApiCall<AuthServiceHolder, TokenResult> buildOperation() {
        return com.google.android.gms.common.api.internal.TaskApiCall.<AuthServiceHolder, TokenResult>builder().setAutoResolveMissingFeatures(false).setFeatures(this.isLegacy || this.skipFeatureCheck ? null : new Feature[]{AuthFeatures.API_FEATURE})
                .run((client, taskSource) -> {
            // Each run binds a new TaskResultCallback to that run's task source, replacing any
            // earlier one.
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            if (this.isLegacy) {
                client.getService().signInWithCustomToken(this.refreshToken.C0(), this.callbacks);
                return;
            }
            client.getService().getAccessToken(this.refreshToken, this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        // When the token's F0() is empty, the request's C0() value is passed to the token's C0
        // before the token reaches onTokenUpdated, which runs ahead of setResult.
        if (TextUtils.isEmpty(this.token.F0())) {
            this.token.C0(this.refreshToken.C0());
        }
        this.resultCallback.onTokenUpdated(this.token, this.user);
        setResult(com.google.firebase.auth.internal.b_2.a(this.token.G0()));
    }
}
