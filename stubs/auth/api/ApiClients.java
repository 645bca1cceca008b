// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

/**
 * The API clients that ModuleLoader built: one for the auth module in Play services (remote) and
 * one for the module bundled with the app (local). Either may be null.
 */
final class ApiClients<O extends Api.ApiOptions> {
    private final GoogleApi<O> remoteClient;
    private final GoogleApi<O> localClient;
    private final ModuleState moduleState;

    ApiClients(GoogleApi<O> remoteClient, GoogleApi<O> localClient, ModuleState moduleState) {
        this.remoteClient = remoteClient;
        this.localClient = localClient;
        this.moduleState = moduleState;
    }

    // The remote client when there is one, else the local one; null when neither was built.
    GoogleApi<O> getClient() {
        return this.remoteClient != null ? this.remoteClient : this.localClient;
    }
}
