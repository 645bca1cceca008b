/*
 * Links a federated credential to the current user: the constructor converts the AuthCredential
 * with CredentialConverter, buildOperation sends it with the user's P0() value, and
 * completeWithUser reports a user rebuilt from accountInfo. AuthClient.linkCredential sends here
 * any credential that is neither email nor phone.
 */
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.internal.firebase_auth.zzcw;
import com.google.android.gms.internal.firebase_auth.zzgc;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import com.google.android.gms.common.internal.Preconditions;
import parcel.CredentialConverter;
import parcel.TokenUpdateCallback;
import support.AuthFeatures;

final class LinkFederatedOperation extends AuthOperation<Object, TokenUpdateCallback> {
    private final zzgc providerCredential;

    public LinkFederatedOperation(AuthCredential authCredential) {
        super(2);
        Preconditions.checkNotNull(authCredential, "credential cannot be null");
        // Conversion runs at construction with null as its second argument, and each later run
        // sends the same converted credential.
        this.providerCredential = CredentialConverter.convert(authCredential, null);
    }

    @Override
    public final String getOperationName() {
        return "linkFederatedCredential";
    }

    @Override
    public final com.google.android.gms.common.api.internal.TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        return com.google.android.gms.common.api.internal.TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(this.isLegacy || this.skipFeatureCheck ? null : new Feature[]{AuthFeatures.API_FEATURE})
                .run((client, taskSource) -> {
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            if (this.isLegacy) {
                // this.user must be set before the call runs because both paths read P0() from it;
                // the legacy path passes the two values separately, and the newer path wraps them
                // in zzcw.
                client.getService().linkFederated(this.user.P0(), this.providerCredential, this.callbacks);
                return;
            }
            client.getService().linkFederatedCredential(new zzcw(this.user.P0(), this.providerCredential), this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        zzp createUser = AuthClient.createUser(this.app, this.accountInfo);
        // onTokenUpdated gets the rebuilt user before setResult receives it wrapped in zzj.
        this.resultCallback.onTokenUpdated(this.token, createUser);
        setResult(new zzj(createUser));
    }
}
