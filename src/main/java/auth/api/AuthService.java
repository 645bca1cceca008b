/*
 * Requests the operations send to the auth service; every method returns void, and replies arrive
 * through the AuthCallbacks argument instead. The deprecated methods are the ones the operations
 * call when isLegacy is set and take separate strings and credentials, while the newer ones take
 * one request object each.
 */
package auth.api;

import android.os.IInterface;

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

public interface AuthService extends IInterface {
    @Deprecated
    void createUserWithEmail(String str, String str2, String str3, AuthCallbacks authCallbacks);

    void deleteAccount(zzdu request, AuthCallbacks authCallbacks);

    /**
     * AccessTokenOperation uses this when not legacy; its legacy path passes the refresh-token
     * string to signInWithCustomToken instead.
     */
    void getAccessToken(zzcq request, AuthCallbacks authCallbacks);

    /**
     * LinkEmailOperation's non-legacy path; its legacy path sends request.C0() to
     * signInWithEmailLink.
     */
    void linkEmailCredential(zzds request, AuthCallbacks authCallbacks);

    @Deprecated
    void linkFederated(String str, zzgc providerCredential, AuthCallbacks authCallbacks);

    /**
     * LinkFederatedOperation wraps the user's P0() and the converted credential in zzcw here,
     * while linkFederated takes the same two values separately.
     */
    void linkFederatedCredential(zzcw request, AuthCallbacks authCallbacks);

    @Deprecated
    void linkPhoneCredential(String str, PhoneAuthCredential phoneAuthCredential, AuthCallbacks authCallbacks);

    /**
     * LinkPhoneOperation's counterpart, pairing the user's P0() with the phone credential in zzcy.
     */
    void linkPhoneAuthCredential(zzcy request, AuthCallbacks authCallbacks);

    @Deprecated
    void linkWithProvider(zzgc providerCredential, AuthCallbacks authCallbacks);

    void sendPasswordReset(zzdq request, AuthCallbacks authCallbacks);

    @Deprecated
    void fetchSignInMethods(String str, String str2, AuthCallbacks authCallbacks);

    @Deprecated
    void signInWithCustomToken(String str, AuthCallbacks authCallbacks);

    @Deprecated
    void signInWithEmailLink(EmailAuthCredential emailAuthCredential, AuthCallbacks authCallbacks);

    @Deprecated
    void verifyPhoneCredential(PhoneAuthCredential phoneAuthCredential, AuthCallbacks authCallbacks);

    void signInAnonymously(zzdm request, AuthCallbacks authCallbacks);

    void verifyAssertion(zzcu request, AuthCallbacks authCallbacks);
}
