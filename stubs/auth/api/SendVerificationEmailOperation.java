// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

/**
 * Sends an email to verify an address; AuthService offers no call for it.
 */
final class SendVerificationEmailOperation extends UnsupportedOperation {
    SendVerificationEmailOperation(String str, String str2, String str3) {
    }

    @Override
    public final String getOperationName() {
        return "sendVerificationEmail";
    }
}
