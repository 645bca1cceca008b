/*
 * Turns numbered transactions into AuthCallbacks calls: dispatchTransaction reads each argument
 * from the parcel, with zac.zaa and the type's CREATOR or with readString, and calls the matching
 * method. Subclasses supply the callback bodies, while this class fixes the code-to-method mapping
 * and the order in which arguments are read.
 */
package auth.api;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.firebase_auth.zzek;
import com.google.android.gms.internal.firebase_auth.zzem;
import com.google.android.gms.internal.firebase_auth.zzeq;
import com.google.android.gms.internal.firebase_auth.zzfa;
import com.google.android.gms.internal.firebase_auth.zzff;
import com.google.android.gms.internal.firebase_auth.zzfq;
import com.google.firebase.auth.PhoneAuthCredential;

import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

public abstract class AuthCallbacksStub extends zab implements AuthCallbacks {
    public AuthCallbacksStub() {
        super("com.google.firebase.auth.api.internal.IFirebaseAuthCallbacks");
    }

    /**
     * Returns true once a code from 1 to 15 has been dispatched and false for any other code, so
     * an unknown transaction is reported as unhandled instead of being misread.
     */
    @Override
    protected final boolean dispatchTransaction(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            case 1:
                onUserCreated(zac.zaa(parcel, zzff.CREATOR));
                break;
            case 2:
                // Two parcelables are read back to back, zzff then zzfa; swapping these reads
                // would decode the wrong data into each type.
                onSignInSuccess(zac.zaa(parcel, zzff.CREATOR), zac.zaa(parcel, zzfa.CREATOR));
                break;
            case 3:
                onEmailLinked(zac.zaa(parcel, zzeq.CREATOR));
                break;
            case 4:
                onAccountInfo(zac.zaa(parcel, zzfq.CREATOR));
                break;
            case 5:
                onError(zac.zaa(parcel, Status.CREATOR));
                break;
            case 6:
                // Codes 6, 7 and 13 carry no arguments, so nothing is read from the parcel.
                onEmailVerified();
                break;
            case 7:
                onSuccess();
                break;
            case 8:
                // Codes 8, 9 and 11 each read a single string, which may be null.
                onVerificationId(parcel.readString());
                break;
            case 9:
                onPasswordReset(parcel.readString());
                break;
            case 10:
                onPhoneVerified(zac.zaa(parcel, PhoneAuthCredential.CREATOR));
                break;
            case 11:
                onCodeSent(parcel.readString());
                break;
            case 12:
                onPhoneError(zac.zaa(parcel, Status.CREATOR), zac.zaa(parcel, PhoneAuthCredential.CREATOR));
                break;
            case 13:
                onComplete();
                break;
            case 14:
                onProviderData(zac.zaa(parcel, zzek.CREATOR));
                break;
            case 15:
                onTokenRefreshed(zac.zaa(parcel, zzem.CREATOR));
                break;
            default:
                return false;
        }
        return true;
    }
}
