/*
 * Declares the auth Api, which joins AuthClientFactory with its client key, and makes AuthClient
 * instances for given options.
 */
package auth.api;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class FirebaseAuthApi {
    private static final Api.AbstractClientBuilder<AuthServiceHolder, FirebaseAuthOptions> CLIENT_FACTORY = new AuthClientFactory();
    private static final Api.ClientKey<AuthServiceHolder> CLIENT_KEY = new Api.ClientKey<>();
    /**
     * Static fields initialize in textual order, so this must stay below CLIENT_FACTORY and
     * CLIENT_KEY or it would be built with nulls.
     */
    public static final Api<FirebaseAuthOptions> FIREBASE_AUTH_API = new Api<>("InternalFirebaseAuth.FIREBASE_AUTH_API", CLIENT_FACTORY, CLIENT_KEY);

    public static AuthClient createHelper(Context context, FirebaseAuthOptions firebaseAuthOptions) {
        return new AuthClient(context, firebaseAuthOptions);
    }
}
