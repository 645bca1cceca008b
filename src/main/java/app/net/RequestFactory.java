package app.net;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.Credential.AccessMethod;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

public class RequestFactory extends AuthorizationCodeFlow {
    public RequestFactory(Builder builder) {
        super(builder);
    }

    @Override
    public AuthorizationCodeTokenRequest newTokenRequest(String url) {
        // Each call builds a new ConfiguredRequest for url. It then applies the client
        // authentication, the request initializer and the scopes, in that order.
        return new ConfiguredRequest(getTransport(), getJsonFactory(), new GenericUrl(getTokenServerEncodedUrl()), url)
                .setClientAuthentication(getClientAuthentication())
                .setRequestInitializer(getRequestInitializer())
                .setScopes(getScopes());
    }

    public static class Builder extends AuthorizationCodeFlow.Builder {
        public Builder(AccessMethod atm, HttpTransport transport, JsonFactory formatter, GenericUrl request, HttpExecuteInterceptor converter, String clientId, String clientSecret) {
            super(atm, transport, formatter, request, converter, clientId, clientSecret);
        }

        /**
         * Returns a RequestFactory so that newTokenRequest creates ConfiguredRequest objects.
         */
        public AuthorizationCodeFlow build() {
            return new RequestFactory(this);
        }
    }
}
