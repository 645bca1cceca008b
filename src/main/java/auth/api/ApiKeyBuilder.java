package auth.api;

import common.Checks;

public final class ApiKeyBuilder {
    private String apiKey;

    public ApiKeyBuilder(String apiKey) {
        // Rejects an empty key here, before build is ever reached.
        this.apiKey = Checks.checkNotEmpty(apiKey);
    }

    public final FirebaseAuthOptions build() {
        return new FirebaseAuthOptions(this.apiKey);
    }
}
