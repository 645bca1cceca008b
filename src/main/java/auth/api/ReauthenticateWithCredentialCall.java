package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import common.Checks;
import internal.CredentialRequests;
import internal.UserUpdateListener;
import shared.AuthFeatures;

/**
 * Reauthenticates with a generic credential. It succeeds only if the returned account is the one
 * already signed in.
 */
final class ReauthenticateWithCredentialCall extends AuthOperation<Object, UserUpdateListener> {
    private final zzdm request;

    public ReauthenticateWithCredentialCall(AuthCredential authCredential, String tenantId) {
        super(2);
        // Fails before any request is built, so a null credential never reaches the service.
        Checks.checkNotNull(authCredential, "credential cannot be null");
        this.request = new zzdm(CredentialRequests.fromCredential(authCredential, tenantId).C0(false));
    }

    @Override
    public final com.google.android.gms.common.api.internal.f_2<AuthServiceHolder, Object> buildApiCall() {
        // The feature requirement is attached only on the non-legacy path, and only when the
        // feature check is not skipped.
        return com.google.android.gms.common.api.internal.f_2.a().c(false).d(!this.useLegacyApi && !this.skipFeatureCheck ? new Feature[]{AuthFeatures.AUTH_FEATURE} : null)
                .b((serviceHolder, taskSource) -> {
            // Assigned before the service call, because the reply arrives through this.callbacks.
            this.resultCallback = new OperationCallback<>(this, taskSource);
            if (this.useLegacyApi) {
                // The legacy path unwraps the request with C0() and sends it through a different
                // transaction.
                serviceHolder.getService().linkWithProvider(this.request.C0(), this.callbacks);
                return;
            }
            serviceHolder.getService().signInAnonymously(this.request, this.callbacks);
        }).a();
    }

    @Override
    public final void handleSuccess() {
        zzp user = AuthClient.createUser(this.app, this.accountInfo);
        // the reauthenticated account has to be the signed-in user
        if (this.currentUser.G0().equalsIgnoreCase(user.G0())) {
            this.userListener.onUserUpdated(this.tokenResponse, user);
            complete(new zzj(user));
            return;
        }
        // The account mismatch fails the task, and the user listener is never updated.
        fail(new Status(17024));
    }

    @Override
    public final String getApiMethodName() {
        return "reauthenticateWithCredentialWithData";
    }
}
