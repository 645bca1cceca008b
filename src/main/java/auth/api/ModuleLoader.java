/*
 * Decides which auth API clients to create, on the background executor AuthClient starts: call
 * checks the local module version and the remote module's status, stores both in ModuleCache, and
 * returns an ApiClients holding a remote client, a local client or both, with a ModuleState
 * carrying the two numbers. createClient builds each client from the settings' clone() with
 * isLocalModule set.
 */
package auth.api;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.dynamite.DynamiteModule;

import java.util.Collections;
import java.util.concurrent.Callable;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.ApiExceptionMapper;

final class ModuleLoader implements Callable<ApiClients<FirebaseAuthOptions>> {
    private final FirebaseAuthOptions settings;
    private final Context context;

    public ModuleLoader(FirebaseAuthOptions firebaseAuthOptions, Context context) {
        this.settings = firebaseAuthOptions;
        this.context = context;
    }

    private final GoogleApi<FirebaseAuthOptions> createClient(boolean localModule, Context context) {
        FirebaseAuthOptions firebaseAuthOptions = (FirebaseAuthOptions) this.settings.clone();
        firebaseAuthOptions.isLocalModule = localModule;
        return new AuthApiClient<>(context, FirebaseAuthApi.FIREBASE_AUTH_API, firebaseAuthOptions, new ApiExceptionMapper());
    }

    @Override
    public final ApiClients<FirebaseAuthOptions> call() {
        // Module lookups run only until both values are known.
        if (ModuleCache.moduleStatus == -1 || ModuleCache.moduleVersion == -1) {
            int localVersion = DynamiteModule.getLocalVersion(this.context, "com.google.firebase.auth");
            int status;
            if (localVersion == 0) {
                status = 1;
            } else {
                // Availability is checked with 12451000 as the argument; SUCCESS and
                // SERVICE_VERSION_UPDATE_REQUIRED both take the remote module version as status,
                // and any other result gives 0.
                int availability = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context, 12451000);
                if (availability != ConnectionResult.SUCCESS) {
                    if (availability != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                        status = 0;
                    } else {
                        status = DynamiteModule.getRemoteVersion(this.context, "com.google.android.gms.firebase_auth");
                    }
                } else {
                    status = DynamiteModule.getRemoteVersion(this.context, "com.google.android.gms.firebase_auth");
                }
            }
            ModuleCache.moduleStatus = status;
            ModuleCache.moduleVersion = localVersion;
        }
        GoogleApi remoteClient = null;
        // Clients follow the cached values: a nonzero moduleVersion gives a local client, a
        // nonzero moduleStatus a remote one. For example, local version 0 makes status 1, so only
        // the remote client exists; with values computed here at least one client is created.
        GoogleApi localClient = ModuleCache.moduleVersion != 0 ? createClient(true, this.context) : null;
        if (ModuleCache.moduleStatus != 0) {
            remoteClient = createClient(false, this.context);
        }
        return new ApiClients<>(remoteClient, localClient, new ModuleState(ModuleCache.moduleStatus, ModuleCache.moduleVersion, Collections.emptyMap()));
    }
}
