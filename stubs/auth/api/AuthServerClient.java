// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * The connection to the auth service: binds to the service of the module that the options name and
 * hands the calls its FirebaseAuthServiceProxy.
 */
final class AuthServerClient extends GmsClient<AuthService> implements AuthServiceHolder {
    private static final String SERVICE_DESCRIPTOR = "com.google.firebase.auth.api.internal.IFirebaseAuthService";
    // The id under which the service is asked for; no service answers to it on this host.
    private static final int SERVICE_ID = 0;

    private final FirebaseAuthOptions options;

    AuthServerClient(Context context, Looper looper, ClientSettings clientSettings, FirebaseAuthOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, SERVICE_ID, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    protected String getStartServiceAction() {
        return SERVICE_DESCRIPTOR + ".START";
    }

    // The local module's service is in the app itself; the remote one in Play services.
    @Override
    protected String getStartServicePackage() {
        return this.options.isLocalModule ? getContext().getPackageName() : super.getStartServicePackage();
    }

    @Override
    protected String getServiceDescriptor() {
        return SERVICE_DESCRIPTOR;
    }

    @Override
    protected AuthService createServiceInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(SERVICE_DESCRIPTOR);
        return local instanceof AuthService ? (AuthService) local : new FirebaseAuthServiceProxy(binder);
    }
}
