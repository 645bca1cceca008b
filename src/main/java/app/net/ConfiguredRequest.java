/*
 * Subclass of the client library's authorization code token request that passes its four
 * constructor arguments unchanged to the parent and overrides setClientAuthentication only to
 * delegate to the parent.
 */
package app.net;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

public class ConfiguredRequest extends AuthorizationCodeTokenRequest {
    public ConfiguredRequest(HttpTransport transport, JsonFactory formatter, GenericUrl request, String baseUrl) {
        super(transport, formatter, request, baseUrl);
    }

    @Override
    public AuthorizationCodeTokenRequest setClientAuthentication(HttpExecuteInterceptor converter) {
        return super.setClientAuthentication(converter);
    }
}
