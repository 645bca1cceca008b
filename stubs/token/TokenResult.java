// Stands in for Firebase Auth's result of an access-token fetch (an outside sign-in service that no
// registry serves): the token that the fetch returned.
package token;

public final class TokenResult {
    private final String token;

    public TokenResult(String token) {
        this.token = token;
    }
}
