/*
 * Validates an API key up front, rejecting null or empty, and builds FirebaseAuthOptions that
 * carry that key.
 */
package auth.api;

import com.google.android.gms.common.internal.Preconditions;

public final class ApiKeyBuilder {
    private String apiKey;

    public ApiKeyBuilder(String apiKey) {
        this.apiKey = Preconditions.checkNotEmpty(apiKey);
    }

    public final FirebaseAuthOptions build() {
        return new FirebaseAuthOptions(this.apiKey);
    }
}
