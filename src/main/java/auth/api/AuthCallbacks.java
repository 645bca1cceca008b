/*
 * Receives the outcomes of AuthService requests; AuthCallbacksStub decodes each incoming
 * transaction code into one of these methods, so changing a signature means changing its decoding
 * there too.
 */
package auth.api;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzek;
import com.google.android.gms.internal.firebase_auth.zzem;
import com.google.android.gms.internal.firebase_auth.zzeq;
import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.android.gms.internal.firebase_auth.zzff;
import com.google.android.gms.internal.firebase_auth.zzfq;
import com.google.firebase.auth.PhoneAuthCredential;

public interface AuthCallbacks extends IInterface {
    void onAccountInfo(zzfq accountInfo);

    void onCodeSent(String str);

    void onComplete();

    void onEmailLinked(zzeq response);

    void onEmailVerified();

    void onError(Status status);

    void onPasswordReset(String str);

    /**
     * Code 12 carries a Status and the phone credential together, read in that order.
     */
    void onPhoneError(Status status, PhoneAuthCredential phoneAuthCredential);

    void onPhoneVerified(PhoneAuthCredential phoneAuthCredential);

    void onProviderData(zzek providerData);

    /**
     * Code 2: both values come from one parcel, token first, so the parameter order follows the
     * decoding order.
     */
    void onSignInSuccess(zzff token, zzfa accountInfo);

    void onSuccess();

    void onTokenRefreshed(zzem response);

    void onUserCreated(zzff token);

    void onVerificationId(String str);
}
