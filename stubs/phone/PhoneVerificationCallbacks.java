// Stands in for Firebase Auth's callbacks of a phone number verification (an outside sign-in SDK
// that no registry serves): told when a verification code has been sent.
package phone;

import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken;

public interface PhoneVerificationCallbacks {
    void onCodeSent(String verificationId, ForceResendingToken token);
}
