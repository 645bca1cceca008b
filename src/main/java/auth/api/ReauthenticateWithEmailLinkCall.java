package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import common.Checks;
import internal.UserUpdateListener;
import shared.AuthFeatures;

/**
 * Reauthenticates with an email-link credential. It succeeds only when the returned account is the
 * one already signed in.
 */
final class ReauthenticateWithEmailLinkCall extends AuthOperation<Object, UserUpdateListener> {
    private final zzds request;

    public ReauthenticateWithEmailLinkCall(EmailAuthCredential emailAuthCredential) {
        super(2);
        // Rejects null before the request wrapper is created.
        Checks.checkNotNull(emailAuthCredential, "credential cannot be null or empty");
        this.request = new zzds(emailAuthCredential);
    }

    @Override
    public final com.google.android.gms.common.api.internal.f_2<AuthServiceHolder, Object> buildApiCall() {
        // The feature requirement is attached only on the non-legacy path, and only when the
        // feature check is not skipped.
        return com.google.android.gms.common.api.internal.f_2.a().c(false).d(!this.useLegacyApi && !this.skipFeatureCheck ? new Feature[]{AuthFeatures.AUTH_FEATURE} : null)
                .b((serviceHolder, taskSource) -> {
            // Assigned before the service call, because the reply comes back through
            // this.callbacks.
            this.resultCallback = new OperationCallback<>(this, taskSource);
            if (this.useLegacyApi) {
                // The legacy path sends the unwrapped credential from C0() rather than the
                // wrapper.
                serviceHolder.getService().signInWithEmailLink(this.request.C0(), this.callbacks);
                return;
            }
            serviceHolder.getService().linkEmailCredential(this.request, this.callbacks);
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
        // Returned accounts that do not match fail the task without notifying the user listener.
        fail(new Status(17024));
    }

    @Override
    public final String getApiMethodName() {
        return "reauthenticateWithEmailLinkWithData";
    }
}
