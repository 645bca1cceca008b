// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

/**
 * A phone number verification, which steps such as ResendCodeOperation belong to.
 */
final class PhoneAuthSession {
}
