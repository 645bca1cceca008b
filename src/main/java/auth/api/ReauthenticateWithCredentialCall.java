/*
 * Reauthenticates the signed-in user with a general AuthCredential. The constructor converts the
 * credential into a zzdm request, buildOperation turns it into a TaskApiCall that sends the
 * request to the remote service, and completeWithUser then checks the returned account against the
 * current user before reporting success.
 */
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import com.google.android.gms.common.internal.Preconditions;
import parcel.CredentialConverter;
import parcel.TokenUpdateCallback;
import support.AuthFeatures;

final class ReauthenticateWithCredentialCall extends AuthOperation<Object, TokenUpdateCallback> {
    private final zzdm request;

    public ReauthenticateWithCredentialCall(AuthCredential authCredential, String tenantId) {
        super(2);
        // A null credential throws NullPointerException with this message before any conversion
        // takes place.
        Preconditions.checkNotNull(authCredential, "credential cannot be null");
        this.request = new zzdm(CredentialConverter.convert(authCredential, tenantId).C0(false));
    }

    @Override
    public final com.google.android.gms.common.api.internal.TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        // Feature requirements apply only on the non-legacy, checked path; missing features are
        // never auto-resolved.
        return com.google.android.gms.common.api.internal.TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(!this.isLegacy && !this.skipFeatureCheck ? new Feature[]{AuthFeatures.API_FEATURE} : null)
                .run((serviceHolder, taskSource) -> {
            // Set before the service call, so the wrapper already refers to this taskSource when
            // the request goes out.
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            if (this.isLegacy) {
                // Legacy services receive request.C0() through linkWithProvider; others receive
                // the whole zzdm through signInAnonymously.
                serviceHolder.getService().linkWithProvider(this.request.C0(), this.callbacks);
                return;
            }
            serviceHolder.getService().signInAnonymously(this.request, this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        // G0 values are compared ignoring case: 'AbC' and 'abc' match, so the token and user go to
        // resultCallback and then setResult runs; 'abc' against 'abd' fails with status 17024 and
        // reports no token.
        zzp user = AuthClient.createUser(this.app, this.accountInfo);
        // the reauthenticated account has to be the signed-in user
        if (this.user.G0().equalsIgnoreCase(user.G0())) {
            this.resultCallback.onTokenUpdated(this.token, user);
            setResult(new zzj(user));
            return;
        }
        fail(new Status(17024));
    }

    @Override
    public final String getOperationName() {
        return "reauthenticateWithCredentialWithData";
    }
}
