// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

/**
 * Changes the current user's email address; AuthService offers no call for it.
 */
final class UpdateEmailOperation extends UnsupportedOperation {
    UpdateEmailOperation(String str, String str2, String str3) {
    }

    @Override
    public final String getOperationName() {
        return "updateEmail";
    }
}
