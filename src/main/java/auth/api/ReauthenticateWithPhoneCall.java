/*
 * Reauthenticates the signed-in user with a phone credential. The credential's G0(false) and the
 * tenantId form a zzdu request, which is sent to the remote service, and the returned account is
 * reported with its token only when it is the current user.
 */
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzdu;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import com.google.android.gms.common.internal.Preconditions;
import parcel.TokenUpdateCallback;
import support.AuthFeatures;

final class ReauthenticateWithPhoneCall extends AuthOperation<Object, TokenUpdateCallback> {
    private final zzdu request;

    public ReauthenticateWithPhoneCall(PhoneAuthCredential phoneAuthCredential, String tenantId) {
        super(2);
        Preconditions.checkNotNull(phoneAuthCredential, "credential cannot be null");
        // tenantId is not validated here; only the credential is checked for null.
        this.request = new zzdu(phoneAuthCredential.G0(false), tenantId);
    }

    @Override
    public final com.google.android.gms.common.api.internal.TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        // The feature check is skipped for legacy services or when skipFeatureCheck is set, and
        // missing features are never resolved automatically.
        return com.google.android.gms.common.api.internal.TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(!this.isLegacy && !this.skipFeatureCheck ? new Feature[]{AuthFeatures.API_FEATURE} : null)
                .run((serviceHolder, taskSource) -> {
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            if (this.isLegacy) {
                // Legacy services receive request.C0() through verifyPhoneCredential; others
                // receive the full zzdu through deleteAccount.
                serviceHolder.getService().verifyPhoneCredential(this.request.C0(), this.callbacks);
                return;
            }
            serviceHolder.getService().deleteAccount(this.request, this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        zzp user = AuthClient.createUser(this.app, this.accountInfo);
        // the reauthenticated account has to be the signed-in user
        if (this.user.G0().equalsIgnoreCase(user.G0())) {
            this.resultCallback.onTokenUpdated(this.token, user);
            setResult(new zzj(user));
            return;
        }
        // Reached when the two G0 values differ even ignoring case; resultCallback is not called,
        // so no token update is reported.
        fail(new Status(17024));
    }

    @Override
    public final String getOperationName() {
        return "reauthenticateWithPhoneCredentialWithData";
    }
}
