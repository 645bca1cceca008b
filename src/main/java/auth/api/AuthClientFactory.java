/*
 * Factory registered with the auth Api; when the framework asks for a client, it builds an
 * AuthServerClient from the supplied context, looper, settings and callbacks.
 */
package auth.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;

final class AuthClientFactory extends Api.AbstractClientBuilder {
    AuthClientFactory() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientConfig, Object options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        return new AuthServerClient(context, looper, clientConfig, (FirebaseAuthOptions) options, connectionCallbacks, connectionFailedListener);
    }
}
