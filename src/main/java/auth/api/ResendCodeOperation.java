/*
 * Reports the stored phone number as code-sent to the supplied callbacks, together with the token
 * returned by ForceResendingToken.C0(); any extra args are ignored.
 */
package auth.api;

import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken;

import phone.PhoneVerificationCallbacks;

final class ResendCodeOperation implements PhoneCallAction {
    private final String phoneNumber;

    ResendCodeOperation(PhoneAuthSession phoneAuthSession, String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public final void execute(PhoneVerificationCallbacks callbacks, Object... args) {
        callbacks.onCodeSent(this.phoneNumber, ForceResendingToken.C0());
    }
}
