/*
 * Options for the auth Api: a non-empty API key plus the enabled flag inherited from AuthOptions,
 * with value-based equality and hashing over both.
 */
package auth.api;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.Objects;

public final class FirebaseAuthOptions extends AuthOptions {
    private final String apiKey;

    FirebaseAuthOptions(String apiKey) {
        this.apiKey = Preconditions.checkNotEmpty(apiKey, "A valid API key must be provided");
    }

    /**
     * Two instances are equal only when the API key and the enabled flag both match.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FirebaseAuthOptions)) {
            return false;
        }
        FirebaseAuthOptions firebaseAuthOptions = (FirebaseAuthOptions) obj;
        if (Objects.equal(this.apiKey, firebaseAuthOptions.apiKey) && this.enabled == firebaseAuthOptions.enabled) {
            return true;
        }
        return false;
    }

    @Override
    public final Object clone() {
        // Builds a new instance through ApiKeyBuilder from the API key alone.
        return new ApiKeyBuilder(this.apiKey).build();
    }

    @Override
    public final AuthOptions copy() {
        return (FirebaseAuthOptions) clone();
    }

    public final String getApiKey() {
        return this.apiKey;
    }

    @Override
    public final int hashCode() {
        // enabled true adds 1^1 = 0 and false adds 1, so a key hash of 10 gives 10 or 11.
        return Objects.hashCode(this.apiKey) + (1 ^ (this.enabled ? 1 : 0));
    }
}
