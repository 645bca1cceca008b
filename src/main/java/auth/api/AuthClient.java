/*
 * Entry point for auth requests: each public method builds one AuthOperation subclass, attaches
 * the app, the user where there is one, and the callback, runs it with executeWrite or
 * executeRead, and passes the task through handleResult. handleResult adds ResultRecoverer, so a
 * call rejected with UnsupportedApiCallException is retried through the operation's fallback.
 * Construction starts ModuleLoader on a background executor, and createUser is the shared helper
 * the link operations use to build the user they report.
 */
package auth.api;

import android.content.Context;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.android.gms.internal.firebase_auth.zzfj;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.internal.zzl;
import com.google.firebase.auth.internal.zzp;
import com.google.firebase.auth.internal.zzr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.ApiExceptionUtil;
import core.App;
import parcel.SecondFactors;
import parcel.UserCallListener;
import parcel.TokenUpdateCallback;
import support.ExecutorProvider;
import support.ThreadPriority;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.Task;
import token.TokenResult;

public final class AuthClient extends BaseAuthClient<FirebaseAuthOptions> {
    private final FirebaseAuthOptions settings;
    private final Context context;
    /**
     * Holds the ModuleLoader run started by the constructor; initialize hands this same future
     * back once it is set.
     */
    private final Future<ApiClients<FirebaseAuthOptions>> initFuture;

    AuthClient(Context context, FirebaseAuthOptions settings) {
        this.context = context;
        this.settings = settings;
        // initFuture is still null at this point, so initialize submits a new ModuleLoader instead
        // of returning a stored future.
        this.initFuture = initialize();
    }

    @Override
    final Future<ApiClients<FirebaseAuthOptions>> initialize() {
        Future<ApiClients<FirebaseAuthOptions>> future = this.initFuture;
        if (future != null) {
            return future;
        }
        ModuleLoader moduleLoader = new ModuleLoader(this.settings, this.context);
        // The loader runs on a new NORMAL-priority executor, so construction does not wait for the
        // module checks.
        return ExecutorProvider.getInstance().newExecutor(ThreadPriority.NORMAL).submit(moduleLoader);
    }

    public final Task<Object> signInWithCredential(App app, AuthCredential credential, String tenantId, TokenUpdateCallback callback) {
        // The cast restores the concrete operation type after the chained setters; the same
        // pattern recurs in the methods below.
        SignInWithCredentialOperation operation = (SignInWithCredentialOperation) new SignInWithCredentialOperation(credential, tenantId).setApp(app).setCallback(callback);
        return handleResult(executeWrite(operation), operation);
    }

    public final Task<Object> signInWithEmailCredential(App app, EmailAuthCredential emailAuthCredential, TokenUpdateCallback callback) {
        SignInWithEmailOperation operation = (SignInWithEmailOperation) new SignInWithEmailOperation(emailAuthCredential).setApp(app).setCallback(callback);
        return handleResult(executeWrite(operation), operation);
    }

    public final Task<Object> linkCredential(App app, FirebaseUser firebaseUser, AuthCredential credential, UserCallListener callback) {
        // A null app, credential, user or callback throws NullPointerException before any
        // operation is built.
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(credential);
        Preconditions.checkNotNull(firebaseUser);
        Preconditions.checkNotNull(callback);
        // A credential whose C0() is already in the user's J0() list fails at once with status
        // 17015 without reaching the service; a null list skips this check.
        List<String> providers = firebaseUser.J0();
        if (providers != null && providers.contains(credential.C0())) {
            return Tasks.forException(ApiExceptionUtil.fromStatus(new Status(17015)));
        } else if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential emailCredential = (EmailAuthCredential) credential;
            // Email credentials split on J0(): true goes to LinkEmailOperation, false to
            // LinkEmailLinkOperation.
            if (emailCredential.J0()) {
                // The same listener is registered as both the success callback and the error
                // callback.
                LinkEmailOperation operation = (LinkEmailOperation) new LinkEmailOperation(emailCredential).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
                return handleResult(executeWrite(operation), operation);
            }
            LinkEmailLinkOperation operation = (LinkEmailLinkOperation) new LinkEmailLinkOperation(emailCredential).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
            return handleResult(executeWrite(operation), operation);
        } else if (credential instanceof PhoneAuthCredential) {
            LinkPhoneOperation operation = (LinkPhoneOperation) new LinkPhoneOperation((PhoneAuthCredential) credential).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
            return handleResult(executeWrite(operation), operation);
        } else {
            Preconditions.checkNotNull(app);
            Preconditions.checkNotNull(credential);
            Preconditions.checkNotNull(firebaseUser);
            Preconditions.checkNotNull(callback);
            // Credentials that are neither email nor phone land here and go through
            // LinkFederatedOperation.
            LinkFederatedOperation operation = (LinkFederatedOperation) new LinkFederatedOperation(credential).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
            return handleResult(executeWrite(operation), operation);
        }
    }

    public final Task<TokenResult> getAccessToken(App app, FirebaseUser firebaseUser, String refreshToken, UserCallListener callback) {
        // Unlike the other methods, which use executeWrite, token fetching runs through
        // executeRead.
        AccessTokenOperation operation = (AccessTokenOperation) new AccessTokenOperation(refreshToken).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
        return handleResult(executeRead(operation), operation);
    }

    public final Task<Object> signInWithPhoneCredential(App app, PhoneAuthCredential phoneAuthCredential, String tenantId, TokenUpdateCallback callback) {
        // Phone sign-in forwards tenantId to its operation, as signInWithCredential and the
        // credential and phone reauthentication calls do.
        SignInWithPhoneOperation operation = (SignInWithPhoneOperation) new SignInWithPhoneOperation(phoneAuthCredential, tenantId).setApp(app).setCallback(callback);
        return handleResult(executeWrite(operation), operation);
    }

    public final Task<Object> reauthenticateWithCredential(App app, FirebaseUser firebaseUser, AuthCredential credential, String tenantId, UserCallListener callback) {
        ReauthenticateWithCredentialCall operation = (ReauthenticateWithCredentialCall) new ReauthenticateWithCredentialCall(credential, tenantId).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
        return handleResult(executeWrite(operation), operation);
    }

    public final Task<Object> reauthenticateWithEmail(App app, FirebaseUser firebaseUser, EmailAuthCredential emailAuthCredential, UserCallListener callback) {
        ReauthenticateWithEmailLinkCall operation = (ReauthenticateWithEmailLinkCall) new ReauthenticateWithEmailLinkCall(emailAuthCredential).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
        return handleResult(executeWrite(operation), operation);
    }

    public final Task<Object> reauthenticateWithPhone(App app, FirebaseUser firebaseUser, PhoneAuthCredential phoneAuthCredential, String tenantId, UserCallListener callback) {
        ReauthenticateWithPhoneCall operation = (ReauthenticateWithPhoneCall) new ReauthenticateWithPhoneCall(phoneAuthCredential, tenantId).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
        return handleResult(executeWrite(operation), operation);
    }

    public final Task<Object> updateEmail(App app, FirebaseUser firebaseUser, String str, String str2, String str3, UserCallListener callback) {
        // The three strings are passed to UpdateEmailOperation unchanged and in the same order.
        UpdateEmailOperation operation = (UpdateEmailOperation) new UpdateEmailOperation(str, str2, str3).setApp(app).setUser(firebaseUser).setCallback(callback).setErrorCallback(callback);
        return handleResult(executeWrite(operation), operation);
    }

    public final Task<Object> sendVerificationEmail(App app, String str, String str2, String str3, TokenUpdateCallback callback) {
        SendVerificationEmailOperation operation = (SendVerificationEmailOperation) new SendVerificationEmailOperation(str, str2, str3).setApp(app).setCallback(callback);
        return handleResult(executeWrite(operation), operation);
    }

    /**
     * Every public method returns the task built here: a success or any failure other than
     * UnsupportedApiCallException comes back unchanged, while that exception triggers the
     * fallback.
     */
    private final <ResultT> Task<ResultT> handleResult(Task<ResultT> task, ServiceCall<AuthServiceHolder, ResultT> call) {
        return task.continueWithTask(new ResultRecoverer(this, call));
    }

    /**
     * Builds the user object that the link operations report: the provider list begins with a zzl
     * built from accountInfo and the label "firebase", followed by one zzl per L0() entry in
     * order. For example, an accountInfo whose L0() has two entries gives a three-entry list, and
     * a null or empty L0() leaves only the first entry. A null app or accountInfo throws
     * NullPointerException before anything is built.
     */
    static zzp createUser(App app, zzfa accountInfo) {
        Preconditions.checkNotNull(app);
        Preconditions.checkNotNull(accountInfo);
        List providerData = new ArrayList<>();
        providerData.add(new zzl(accountInfo, "firebase"));
        List<zzfj> providerInfos = accountInfo.L0();
        if (providerInfos != null && !providerInfos.isEmpty()) {
            int index = 0;
            while (index < providerInfos.size()) {
                providerData.add(new zzl(providerInfos.get(index)));
                index++;
            }
        }
        zzp user = new zzp(app, providerData);
        // The remaining values are set from accountInfo through S0, U0, T0 and M0, the last after
        // SecondFactors.from converts N0().
        user.S0(new zzr(accountInfo.J0(), accountInfo.I0()));
        user.U0(accountInfo.K0());
        user.T0(accountInfo.M0());
        user.M0(SecondFactors.from(accountInfo.N0()));
        return user;
    }
}
