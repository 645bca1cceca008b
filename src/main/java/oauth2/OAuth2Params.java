/*
 * Holds fixed OAuth2 settings for three carrier brands and derives per-brand values from them.
 * Every constant shares the client id, the token URL, the bearer-header access method, the scope
 * and the helper class name. Each constant has its own service id, authorization path and redirect
 * URI scheme. Endpoint URLs are built once, at enum initialization, from BuildConfigReader values
 * through buildParams. Callers look up a constant by service id with serviceIdOf and then read its
 * values through the getters.
 */
package oauth2;

import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential.AccessMethod;

import app.account.BrandId;

import app.util.BuildConfigReader;

import billing3.BillingOAuthFlow;
import com.google.api.client.http.GenericUrl;

/**
 * サービス毎の認証パラメータを格納します.
 */
public enum OAuth2Params {

	/**
	 * The clientSecret argument is a marker, not the value handed out: getClientSecret replaces it
	 * with a secret assembled at call time.
	 */
	AU(BrandId.AU.value(),
			BuildConfigReader.apiAuthClientId,
			"placeholder-client_secret",
			buildParams(BuildConfigReader.apiAuthScheme, BuildConfigReader.apiAuthHost, BuildConfigReader.apiAuthPort, BuildConfigReader.apiAuthPathPrefix, BuildConfigReader.apiAuthPathGrant),
			buildParams(BuildConfigReader.apiAuthScheme, BuildConfigReader.apiAuthHost, BuildConfigReader.apiAuthPort, BuildConfigReader.apiAuthPathPrefix, "/v2/oauth2/auone/authorize"),
			BearerToken.authorizationHeaderAccessMethod(),
			"quatefen",
			"jopen-au://cb-auth",
            BillingOAuthFlow.class.getName()),
	DOCOMO(BrandId.DOCOMO.value(),
			BuildConfigReader.apiAuthClientId,
			"placeholder-client_secret",
			buildParams(BuildConfigReader.apiAuthScheme, BuildConfigReader.apiAuthHost, BuildConfigReader.apiAuthPort, BuildConfigReader.apiAuthPathPrefix, BuildConfigReader.apiAuthPathGrant),
			buildParams(BuildConfigReader.apiAuthScheme, BuildConfigReader.apiAuthHost, BuildConfigReader.apiAuthPort, BuildConfigReader.apiAuthPathPrefix, "/v2/oauth2/docomo/authorize"),
			BearerToken.authorizationHeaderAccessMethod(),
			"quatefen",
			"jopen-dcm://cb-auth",
            BillingOAuthFlow.class.getName()),
	SOFTBANK(BrandId.SOFTBANK.value(),
			BuildConfigReader.apiAuthClientId,
			"placeholder-client_secret",
			buildParams(BuildConfigReader.apiAuthScheme, BuildConfigReader.apiAuthHost, BuildConfigReader.apiAuthPort, BuildConfigReader.apiAuthPathPrefix, BuildConfigReader.apiAuthPathGrant),
			buildParams(BuildConfigReader.apiAuthScheme, BuildConfigReader.apiAuthHost, BuildConfigReader.apiAuthPort, BuildConfigReader.apiAuthPathPrefix, "/v2/oauth2/softbank/authorize"),
			BearerToken.authorizationHeaderAccessMethod(),
			"quatefen",
			"jopen-sb://cb-auth",
            BillingOAuthFlow.class.getName()),
	;

	private static String buildParams(String apiAuthScheme, String apiAuthHost, Integer apiAuthPort,
			String apiAuthPathPrefix, String apiAuthPathGrant) {
		GenericUrl request = new GenericUrl();
		request.setScheme(apiAuthScheme);
		request.setHost(apiAuthHost);
		if (null != apiAuthPort) {
			request.setPort(apiAuthPort);
		}
		request.appendRawPath(apiAuthPathPrefix);
		request.appendRawPath(apiAuthPathGrant);
		return request.build();
	}

	private String serviceId;
	private String clientId;
	private String clientSecret;
	private String tokenServerUrl;
	private String authorizationServerEncodedUrl;
	private AccessMethod accessMethod;
	private String redirectUri;
	private String scope;
	private String helperClassName;
	/**
	 * Derived in the constructor from serviceId rather than passed in.
	 */
	private String serviceDomain;

	/**
	 * Scope comes before redirectUri here, the reverse of the field order. The enum arguments pass
	 * "quatefen" and then the callback URI.
	 */
	OAuth2Params(String serviceId, String clientId,
			String clientSecret, String tokenServerUrl,
			String authorizationServerEncodedUrl, AccessMethod accessMethod,
			String scope, String redirectUri, String helperClassName) {
		this.serviceId = serviceId;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.tokenServerUrl = tokenServerUrl;
		this.authorizationServerEncodedUrl = authorizationServerEncodedUrl;
		this.accessMethod = accessMethod;
		this.scope = scope;
		this.redirectUri = redirectUri;
		this.helperClassName = helperClassName;

        // The delimiter is a regex, so the dot is escaped. The labels of the service id are
        // reversed: "a.b.c" becomes "c.b.a". Arrays.asList is backed by the split array, and
        // Collections.reverse can reorder it in place because it only sets elements.
        final String serviceIdDelimiter = "\\.";
        List<String> domains = Arrays.asList(serviceId.split(serviceIdDelimiter));
        Collections.reverse(domains);
        this.serviceDomain = TextUtils.join(".", domains);
        Log.d("OAuth2Params", "service domain: " + this.serviceDomain);
    }

	/**
	 * Linear search over the constants by exact, case-sensitive match. It returns null when
	 * nothing matches, so callers must check the result. A null argument also yields null rather
	 * than throwing.
	 */
	public static OAuth2Params serviceIdOf(String serviceId) {
		for (OAuth2Params params : OAuth2Params.values()) {
			if (params.getServiceId().equals(serviceId)) {
				return params;
			}
		}
		return null;
	}

	public String getClientId() {
		// Null and empty ids both fail here, so an unset build-config client id surfaces on first
		// use rather than at enum initialization.
		if (TextUtils.isEmpty(clientId)) {
			throw new IllegalArgumentException(
					"Please provide a valid clientId in the Oauth2Params class");
		}
		return clientId;
	}

    /**
     * シークレットキーを構築して取得する
     *
     * @return シークレットキー
     */
	public String getClientSecret() {
		// When the stored value is the placeholder marker, which every constant uses, the secret
		// is built from five build-config parts in the order Sky, River, Sea, Lake, Pond. The
		// names of the local variables do not follow that order.
		if ("placeholder-client_secret".equals(clientSecret)) {
			String hello = BuildConfigReader.apiAuthClientSecretLake;
			String every = BuildConfigReader.apiAuthClientSecretRiver;
			String body = BuildConfigReader.apiAuthClientSecretPond;
			String
					secret = BuildConfigReader.apiAuthClientSecretSky
					+ every
					+ BuildConfigReader.apiAuthClientSecretSea
					+ hello
					+ body;
			return secret;
		}
		return clientSecret;
	}

	public AccessMethod getAccessMethod() {
		return accessMethod;
	}

	public String getAuthorizationServerEncodedUrl() {
		return authorizationServerEncodedUrl;
	}
	
	public String getHelperClassName() {
		return helperClassName;
	}

	/**
	 * Returns redirectUri despite the getter's spelling; AbstractOAuth2Client passes it to
	 * setRedirectUri.
	 */
	public String getRederictUri() {
		return redirectUri;
	}

	public String getScope() {
		return scope;
	}

    public String getServiceDomain() {
        return serviceDomain;
    }

    public String getServiceId() {
		return serviceId;
	}

	public String getTokenServerUrl() {
		return tokenServerUrl;
	}
}
