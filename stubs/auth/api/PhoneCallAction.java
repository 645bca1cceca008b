// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import phone.PhoneVerificationCallbacks;

/**
 * A step of a phone number verification, run with the verification's callbacks.
 */
interface PhoneCallAction {
    void execute(PhoneVerificationCallbacks callbacks, Object... args);
}
