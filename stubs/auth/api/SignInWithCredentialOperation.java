// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import parcel.CredentialConverter;
import parcel.TokenUpdateCallback;
import support.AuthFeatures;

/**
 * Signs in with a credential of another sign-in provider. Sent as ReauthenticateWithCredentialCall
 * sends it, but any account that the service returns becomes the user.
 */
final class SignInWithCredentialOperation extends AuthOperation<Object, TokenUpdateCallback> {
    private final zzdm request;

    SignInWithCredentialOperation(AuthCredential authCredential, String tenantId) {
        super(2);
        Preconditions.checkNotNull(authCredential, "credential cannot be null");
        this.request = new zzdm(CredentialConverter.convert(authCredential, tenantId));
    }

    @Override
    public final String getOperationName() {
        return "signInWithCredential";
    }

    @Override
    public final TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        return TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(this.isLegacy || this.skipFeatureCheck ? null : new Feature[]{AuthFeatures.API_FEATURE})
                .run((client, taskSource) -> {
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            if (this.isLegacy) {
                client.getService().linkWithProvider(this.request.C0(), this.callbacks);
                return;
            }
            client.getService().signInAnonymously(this.request, this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        zzp user = AuthClient.createUser(this.app, this.accountInfo);
        this.resultCallback.onTokenUpdated(this.token, user);
        setResult(new zzj(user));
    }
}
