/*
 * Links an email credential to the current user: buildOperation turns the credential and user into
 * a zzds request and sends it, and completeWithUser builds a fresh user from the returned
 * accountInfo with AuthClient.createUser. AuthClient.linkCredential picks this class for email
 * credentials whose J0() is true.
 */
package auth.api;

import com.google.android.gms.common.Feature;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.internal.zzj;
import com.google.firebase.auth.internal.zzp;

import com.google.android.gms.common.internal.Preconditions;
import parcel.TokenUpdateCallback;
import support.AuthFeatures;

final class LinkEmailOperation extends AuthOperation<Object, TokenUpdateCallback> {
    private final EmailAuthCredential emailCredential;

    public LinkEmailOperation(EmailAuthCredential emailAuthCredential) {
        super(2);
        // A null credential throws NullPointerException with this message.
        this.emailCredential = Preconditions.checkNotNull(emailAuthCredential, "credential cannot be null");
    }

    @Override
    public final String getOperationName() {
        return "linkEmailAuthCredential";
    }

    @Override
    public final com.google.android.gms.common.api.internal.TaskApiCall<AuthServiceHolder, Object> buildOperation() {
        return com.google.android.gms.common.api.internal.TaskApiCall.<AuthServiceHolder, Object>builder().setAutoResolveMissingFeatures(false).setFeatures(this.isLegacy || this.skipFeatureCheck ? null : new Feature[]{AuthFeatures.API_FEATURE})
                .run((client, taskSource) -> {
            this.taskCallback = new TaskResultCallback<>(this, taskSource);
            // F0 needs this.user, so setUser must have run before the call executes; AuthClient
            // does this while building the operation.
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
        zzp createUser = AuthClient.createUser(this.app, this.accountInfo);
        // The listener receives the newly built user, not this.user, and the task result wraps
        // that same object in zzj.
        this.resultCallback.onTokenUpdated(this.token, createUser);
        setResult(new zzj(createUser));
    }
}
