// Stands in for the feature that Firebase Auth's service offers (an outside sign-in service that no
// registry serves): a call that requires it is not sent to a service without it.
package support;

import com.google.android.gms.common.Feature;

public final class AuthFeatures {
    // The calls that take one request object; a service without it only takes the legacy calls.
    public static final Feature API_FEATURE = new Feature("auth_api", 1L);

    private AuthFeatures() {
    }
}
