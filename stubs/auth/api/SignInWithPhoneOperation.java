// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth.zzdu;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import parcel.TokenUpdateCallback;
import support.AuthFeatures;

/**
 * Signs in with a phone credential. Sent as ReauthenticateWithPhoneCall sends it (the service's
 * call for a zzdu request), but a missing account may be created and becomes the user.
 */
final class SignInWithPhoneOperation extends AuthOperation<Object, TokenUpdateCallback> {
    private final zzdu request;

    SignInWithPhoneOperation(PhoneAuthCredential phoneAuthCredential, String tenantId) {
        super(2);
        Preconditions.checkNotNull(phoneAuthCredential, "credential cannot be null");
        this.request = new zzdu(phoneAuthCredential.G0(true), tenantId);
    }

    @Override
    public final String getOperationName() {
        return "signInWithPhoneNumber";
    }

    @Override
    public final TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        return TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(this.isLegacy || this.skipFeatureCheck ? null : new Feature[]{AuthFeatures.API_FEATURE})
                .run((client, taskSource) -> {
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            if (this.isLegacy) {
                client.getService().verifyPhoneCredential(this.request.C0(), this.callbacks);
                return;
            }
            client.getService().deleteAccount(this.request, this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        zzp user = AuthClient.createUser(this.app, this.accountInfo);
        this.resultCallback.onTokenUpdated(this.token, user);
        setResult(new zzj(user));
    }
}
