package app.account;

/**
 * Receives the authorization header value that a credential hands out.
 */
public interface TokenRefreshCallback {
    void onToken(String authorization);
}
