// Stand-in for Firebase Auth's PhoneAuthProvider (an outside sign-in service that no registry
// serves): only its resend token, which lets a verification code be sent again.
package com.google.firebase.auth;

public final class PhoneAuthProvider {

    private PhoneAuthProvider() {
    }

    public static final class ForceResendingToken {

        private ForceResendingToken() {
        }

        public static ForceResendingToken C0() {
            return new ForceResendingToken();
        }
    }
}
