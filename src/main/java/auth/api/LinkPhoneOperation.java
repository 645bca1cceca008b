/*
 * Links a phone credential to the current user; AuthClient.linkCredential uses it for
 * PhoneAuthCredential values. buildOperation sends the credential with the user's P0() value,
 * through linkPhoneCredential when isLegacy is set and linkPhoneAuthCredential otherwise, and
 * completeWithUser reports a user rebuilt from accountInfo with AuthClient.createUser.
 */
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.internal.firebase_auth.zzcy;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import com.google.android.gms.common.internal.Preconditions;
import parcel.TokenUpdateCallback;
import support.AuthFeatures;

final class LinkPhoneOperation extends AuthOperation<Object, TokenUpdateCallback> {
    private final PhoneAuthCredential phoneCredential;

    public LinkPhoneOperation(PhoneAuthCredential phoneAuthCredential) {
        super(2);
        // A null credential throws NullPointerException; the credential is stored as given and
        // reused on each run.
        this.phoneCredential = Preconditions.checkNotNull(phoneAuthCredential, "credential cannot be null");
    }

    @Override
    public final String getOperationName() {
        return "linkPhoneAuthCredential";
    }

    @Override
    public final com.google.android.gms.common.api.internal.TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        return com.google.android.gms.common.api.internal.TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(this.isLegacy || this.skipFeatureCheck ? null : new Feature[]{AuthFeatures.API_FEATURE})
                .run((client, taskSource) -> {
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            if (this.isLegacy) {
                client.getService().linkPhoneCredential(this.user.P0(), this.phoneCredential, this.callbacks);
                return;
            }
            // Needs this.user set beforehand, since P0() is read from it on either path.
            client.getService().linkPhoneAuthCredential(new zzcy(this.user.P0(), this.phoneCredential), this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        zzp createUser = AuthClient.createUser(this.app, this.accountInfo);
        // The listener and the task result both get the newly built user, not this.user.
        this.resultCallback.onTokenUpdated(this.token, createUser);
        setResult(new zzj(createUser));
    }
}
