package auth.api;

import android.content.Context;
import android.os.Looper;

import api.AnalyticsClient;
import common.ClientConfig;
import connection.ConnectionCallbacks;
import connection.ConnectionFailedListener;

/**
 * Creates the concrete client whenever FIREBASE_AUTH_API needs a connection.
 */
final class AuthClientFactory extends AnalyticsClient.ClientBuilder {
    AuthClientFactory() {
    }

    @Override
    public final AnalyticsClient.ApiClient buildClient(Context context, Looper looper, ClientConfig clientConfig, Object options, ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener) {
        // Options of any other type throw ClassCastException here.
        return new AuthServerClient(context, looper, clientConfig, (FirebaseAuthOptions) options, connectionCallbacks, connectionFailedListener);
    }
}
