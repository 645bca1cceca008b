/*
 * Reauthenticates the signed-in user with an email-link credential wrapped in a zzds request. It
 * follows the same flow as the other reauthenticate calls: the constructor builds the request,
 * buildOperation sends it, and completeWithUser accepts the result only if the account is the
 * current user.
 */
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import com.google.android.gms.common.internal.Preconditions;
import parcel.TokenUpdateCallback;
import support.AuthFeatures;

final class ReauthenticateWithEmailLinkCall extends AuthOperation<Object, TokenUpdateCallback> {
    private final zzds request;

    public ReauthenticateWithEmailLinkCall(EmailAuthCredential emailAuthCredential) {
        super(2);
        Preconditions.checkNotNull(emailAuthCredential, "credential cannot be null or empty");
        this.request = new zzds(emailAuthCredential);
    }

    @Override
    public final com.google.android.gms.common.api.internal.TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        // With isLegacy or skipFeatureCheck set, the service is not required to offer any feature;
        // otherwise it must offer API_FEATURE.
        return com.google.android.gms.common.api.internal.TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(!this.isLegacy && !this.skipFeatureCheck ? new Feature[]{AuthFeatures.API_FEATURE} : null)
                .run((serviceHolder, taskSource) -> {
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            if (this.isLegacy) {
                // Legacy services receive request.C0() through signInWithEmailLink; others receive
                // the full zzds through linkEmailCredential.
                serviceHolder.getService().signInWithEmailLink(this.request.C0(), this.callbacks);
                return;
            }
            serviceHolder.getService().linkEmailCredential(this.request, this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        // The match uses equalsIgnoreCase on G0, so 'X1' equals 'x1'; resultCallback sees the new
        // token only when they match.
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
        return "reauthenticateWithEmailLinkWithData";
    }
}
