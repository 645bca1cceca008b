// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import parcel.TokenUpdateCallback;
import support.AuthFeatures;

/**
 * Links an email credential with a sign-in link (no password) to the current user. AuthClient picks
 * this operation when the credential's J0() is false; the request carries the link in place of the
 * password and goes the way LinkEmailOperation's does.
 */
final class LinkEmailLinkOperation extends AuthOperation<Object, TokenUpdateCallback> {
    private final EmailAuthCredential emailCredential;

    LinkEmailLinkOperation(EmailAuthCredential emailAuthCredential) {
        super(2);
        this.emailCredential = Preconditions.checkNotNull(emailAuthCredential, "credential cannot be null");
    }

    @Override
    public final String getOperationName() {
        return "linkEmailLinkAuthCredential";
    }

    @Override
    public final TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        return TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(this.isLegacy || this.skipFeatureCheck ? null : new Feature[]{AuthFeatures.API_FEATURE})
                .run((client, taskSource) -> {
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            zzds request = new zzds(this.emailCredential.F0(this.user));
            if (this.isLegacy) {
                client.getService().signInWithEmailLink(request.C0(), this.callbacks);
                return;
            }
            client.getService().linkEmailCredential(request, this.callbacks);
        }).build();
    }

    @Override
    public final void completeWithUser() {
        zzp user = AuthClient.createUser(this.app, this.accountInfo);
        this.resultCallback.onTokenUpdated(this.token, user);
        setResult(new zzj(user));
    }
}
