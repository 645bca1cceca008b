/*
 * Client handle through which operations reach AuthService; getService may throw
 * DeadObjectException.
 */
package auth.api;

import android.os.DeadObjectException;

import com.google.android.gms.common.api.Api;

public interface AuthServiceHolder extends Api.Client {
    AuthService getService() throws DeadObjectException;
}
