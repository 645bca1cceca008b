// Stand-in for a part of Firebase Auth's client that the auth.api copy uses and the tree does not hold (not served).
package auth.api;

import com.google.android.gms.common.api.Api;

/**
 * Options of the auth API: whether it is enabled, and whether its client binds to the auth module
 * bundled with the app instead of the one in Play services.
 */
abstract class AuthOptions implements Api.ApiOptions {
    boolean enabled = true;
    // Set by ModuleLoader on the copy it builds each client with.
    boolean isLocalModule;

    public abstract AuthOptions copy();
}
