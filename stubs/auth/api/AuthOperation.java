// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzek;
import com.google.android.gms.internal.firebase_auth.zzem;
import com.google.android.gms.internal.firebase_auth.zzeq;
import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.android.gms.internal.firebase_auth.zzff;
import com.google.android.gms.internal.firebase_auth.zzfq;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;

import core.App;
import parcel.UserCallListener;

/**
 * Base of the auth calls. Holds what a call is made with, receives the service's reply through
 * callbacks, and ends the call's task through taskCallback, which buildOperation sets on each run.
 */
abstract class AuthOperation<ResultT, CallbackT> implements ServiceCall<AuthServiceHolder, ResultT> {
    // 1 for a token fetch, 2 for a call that signs in or changes the user.
    final int kind;
    final AuthCallbacks callbacks = new Replies();
    App app;
    FirebaseUser user;
    CallbackT resultCallback;
    UserCallListener errorCallback;
    TaskResultCallback<ResultT> taskCallback;
    zzff token;
    zzfa accountInfo;
    // Set for the fallback run, which sends the call through the service's older calls.
    boolean isLegacy;
    boolean skipFeatureCheck;

    AuthOperation(int kind) {
        this.kind = kind;
    }

    public abstract String getOperationName();

    // Runs once the service has answered with the tokens (and the account, for a sign-in).
    public abstract void completeWithUser();

    final AuthOperation<ResultT, CallbackT> setApp(App app) {
        this.app = app;
        return this;
    }

    final AuthOperation<ResultT, CallbackT> setUser(FirebaseUser user) {
        this.user = user;
        return this;
    }

    final AuthOperation<ResultT, CallbackT> setCallback(CallbackT callback) {
        this.resultCallback = callback;
        return this;
    }

    final AuthOperation<ResultT, CallbackT> setErrorCallback(UserCallListener errorCallback) {
        this.errorCallback = errorCallback;
        return this;
    }

    @Override
    public final ServiceCall<AuthServiceHolder, ResultT> getFallback() {
        this.isLegacy = true;
        return this;
    }

    final void setResult(ResultT result) {
        this.taskCallback.onResult(result, null);
    }

    final void fail(Status status) {
        this.taskCallback.onResult(null, status);
    }

    /**
     * The service's replies to this call. A reply that carries nothing an auth call waits for ends
     * the call as failed.
     */
    private final class Replies extends AuthCallbacksStub {
        @Override
        public void onUserCreated(zzff token) {
            AuthOperation.this.token = token;
            completeWithUser();
        }

        @Override
        public void onSignInSuccess(zzff token, zzfa accountInfo) {
            AuthOperation.this.token = token;
            AuthOperation.this.accountInfo = accountInfo;
            completeWithUser();
        }

        @Override
        public void onError(Status status) {
            fail(status);
        }

        @Override
        public void onPhoneError(Status status, PhoneAuthCredential phoneAuthCredential) {
            fail(status);
        }

        @Override
        public void onAccountInfo(zzfq accountInfo) {
            unexpected();
        }

        @Override
        public void onCodeSent(String str) {
            unexpected();
        }

        @Override
        public void onComplete() {
            unexpected();
        }

        @Override
        public void onEmailLinked(zzeq response) {
            unexpected();
        }

        @Override
        public void onEmailVerified() {
            unexpected();
        }

        @Override
        public void onPasswordReset(String str) {
            unexpected();
        }

        @Override
        public void onPhoneVerified(PhoneAuthCredential phoneAuthCredential) {
            unexpected();
        }

        @Override
        public void onProviderData(zzek providerData) {
            unexpected();
        }

        @Override
        public void onSuccess() {
            unexpected();
        }

        @Override
        public void onTokenRefreshed(zzem response) {
            unexpected();
        }

        @Override
        public void onVerificationId(String str) {
            unexpected();
        }

        private void unexpected() {
            fail(Status.RESULT_INTERNAL_ERROR);
        }
    }
}
