// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;

/**
 * The API client of FirebaseAuthApi.FIREBASE_AUTH_API: runs the auth calls on the connection that
 * AuthClientFactory builds.
 */
final class AuthApiClient<O extends Api.ApiOptions> extends GoogleApi<O> {
    AuthApiClient(Context context, Api<O> api, O options, StatusExceptionMapper exceptionMapper) {
        super(context, api, options, exceptionMapper);
    }
}
