package auth.api;

import android.content.Context;

import api.AnalyticsClient;

public final class FirebaseAuthApi {
    /**
     * Shared statics: the factory builds clients, and the key tells this API's connection apart
     * from others.
     */
    private static final AnalyticsClient.ClientBuilder<AuthServiceHolder, FirebaseAuthOptions> CLIENT_FACTORY = new AuthClientFactory();
    private static final AnalyticsClient.ConnectionKey<AuthServiceHolder> CLIENT_KEY = new AnalyticsClient.ConnectionKey<>();
    public static final AnalyticsClient<FirebaseAuthOptions> FIREBASE_AUTH_API = new AnalyticsClient<>("InternalFirebaseAuth.FIREBASE_AUTH_API", CLIENT_FACTORY, CLIENT_KEY);

    /**
     * Returns a new AuthClient on every call; nothing is cached.
     */
    public static AuthClient createHelper(Context context, FirebaseAuthOptions firebaseAuthOptions) {
        return new AuthClient(context, firebaseAuthOptions);
    }
}
