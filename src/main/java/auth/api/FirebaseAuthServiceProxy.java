/*
 * Sends authentication requests to a remote service over a binder: each method takes a new Parcel
 * from createRequest, adds its arguments, and passes it to send with a fixed transaction code.
 * Request objects and credentials go through zac.zaa, plain strings through Parcel.writeString,
 * and in every method the AuthCallbacks argument is added last. A Parcel is read back in the order
 * it was written, so the argument order in each method must match what the service expects for
 * that code.
 */
package auth.api;

import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.internal.firebase_auth.zzcq;
import com.google.android.gms.internal.firebase_auth.zzcu;
import com.google.android.gms.internal.firebase_auth.zzcw;
import com.google.android.gms.internal.firebase_auth.zzcy;
import com.google.android.gms.internal.firebase_auth.zzdm;
import com.google.android.gms.internal.firebase_auth.zzdq;
import com.google.android.gms.internal.firebase_auth.zzds;
import com.google.android.gms.internal.firebase_auth.zzdu;
import com.google.android.gms.internal.firebase_auth.zzgc;
import com.google.firebase.auth.EmailAuthCredential;
import com.google.firebase.auth.PhoneAuthCredential;

import com.google.android.gms.internal.base.zac;
import shared.BaseProxy;

public final class FirebaseAuthServiceProxy extends BaseProxy implements AuthService {
    /**
     * Request object first, then callbacks; most methods here use this same two-field layout and
     * differ only in the transaction code.
     */
    @Override
    public final void getAccessToken(zzcq requestData, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, requestData);
        zac.zaa(parcel, authCallbacks);
        send(101, parcel);
    }

    /**
     * ReauthenticateWithCredentialCall uses this on its non-legacy path with a zzdm request.
     */
    @Override
    public final void signInAnonymously(zzdm authenticateAccountRequest, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, authenticateAccountRequest);
        zac.zaa(parcel, authCallbacks);
        send(103, parcel);
    }

    @Override
    public final void verifyPhoneCredential(PhoneAuthCredential phoneAuthCredential, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, phoneAuthCredential);
        zac.zaa(parcel, authCallbacks);
        send(23, parcel);
    }

    @Override
    public final void linkPhoneAuthCredential(zzcy requestData, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, requestData);
        zac.zaa(parcel, authCallbacks);
        send(124, parcel);
    }

    @Override
    public final void verifyAssertion(zzcu otaRequest, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, otaRequest);
        zac.zaa(parcel, authCallbacks);
        send(111, parcel);
    }

    @Override
    public final void createUserWithEmail(String email, String password, String tenantId, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        parcel.writeString(email);
        parcel.writeString(password);
        parcel.writeString(tenantId);
        zac.zaa(parcel, authCallbacks);
        send(11, parcel);
    }

    /**
     * Only the token and the callbacks are sent; the token is not checked here, so null or empty
     * values reach the service as they are.
     */
    @Override
    public final void signInWithCustomToken(String token, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        parcel.writeString(token);
        zac.zaa(parcel, authCallbacks);
        send(1, parcel);
    }

    /**
     * ReauthenticateWithPhoneCall uses this on its non-legacy path with a zzdu request.
     */
    @Override
    public final void deleteAccount(zzdu authenticateAccountRequest, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, authenticateAccountRequest);
        zac.zaa(parcel, authCallbacks);
        send(123, parcel);
    }

    @Override
    public final void linkWithProvider(zzgc idpConfig, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, idpConfig);
        zac.zaa(parcel, authCallbacks);
        send(3, parcel);
    }

    @Override
    public final void linkFederatedCredential(zzcw requestData, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, requestData);
        zac.zaa(parcel, authCallbacks);
        send(112, parcel);
    }

    /**
     * Email is written before continueUri; swapping the two writes would deliver each value in the
     * other's field instead of failing.
     */
    @Override
    public final void fetchSignInMethods(String email, String continueUri, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        parcel.writeString(email);
        parcel.writeString(continueUri);
        zac.zaa(parcel, authCallbacks);
        send(8, parcel);
    }

    /**
     * The idToken string comes before the credential, whereas verifyPhoneCredential sends the
     * credential alone under another code.
     */
    @Override
    public final void linkPhoneCredential(String idToken, PhoneAuthCredential phoneAuthCredential, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        parcel.writeString(idToken);
        zac.zaa(parcel, phoneAuthCredential);
        zac.zaa(parcel, authCallbacks);
        send(24, parcel);
    }

    @Override
    public final void sendPasswordReset(zzdq passwordResetRequest, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, passwordResetRequest);
        zac.zaa(parcel, authCallbacks);
        send(108, parcel);
    }

    @Override
    public final void signInWithEmailLink(EmailAuthCredential emailAuthCredential, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, emailAuthCredential);
        zac.zaa(parcel, authCallbacks);
        send(29, parcel);
    }

    /**
     * Same string-then-object layout as linkPhoneCredential, with a zzgc in place of the
     * credential; linkWithProvider sends the same zzgc type without a token.
     */
    @Override
    public final void linkFederated(String idToken, zzgc idpConfig, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        parcel.writeString(idToken);
        zac.zaa(parcel, idpConfig);
        zac.zaa(parcel, authCallbacks);
        send(12, parcel);
    }

    @Override
    public final void linkEmailCredential(zzds emailLinkSignInRequest, AuthCallbacks authCallbacks) {
        Parcel parcel = createRequest();
        zac.zaa(parcel, emailLinkSignInRequest);
        zac.zaa(parcel, authCallbacks);
        send(129, parcel);
    }

    /**
     * Package-private; each proxy wraps one IBinder and passes the service's interface descriptor
     * string to BaseProxy.
     */
    FirebaseAuthServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.firebase.auth.api.internal.IFirebaseAuthService");
    }
}
