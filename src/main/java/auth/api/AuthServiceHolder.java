package auth.api;

import api.ApiDescriptor;

/**
 * Client type handed to operation bodies so they can reach the bound AuthService.
 */
public interface AuthServiceHolder extends ApiDescriptor.Client {
    AuthService getService();
}
