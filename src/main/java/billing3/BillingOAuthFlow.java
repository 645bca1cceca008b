/*
 * Runs the browser-based OAuth2 sign-in for a billing service and reads the values the browser
 * returns on its redirect URIs. The constructor used decides the mode. With a BillingService, the
 * authorization request is marked as a purchase and may carry an extra request parameter, and
 * billing and cancel URLs are built from that service's endpoints. With bare OAuth2Params, it is a
 * login. After a redirect, callers test for a parameter with a has method and read it with the
 * matching get method. requestToken then trades the authorization code for tokens, looks up the
 * user profile and saves the resulting AuthToken.
 */
package billing3;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.AuthApiClient;
import com.quatefen.open.AuthToken;

import java.io.IOException;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.TokenResponse;

import oauth2.AbstractOAuth2Client;
import oauth2.OAuth2Params;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;

import json.JsonConverter;

import app.util.BuildConfigReader;

import api.model.UserProfile;

import app.calendar.query.CooperationAccounts;
import app.files.ErrorMessage;
import app.net.RequestFactory;

import auth.RequestType;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 *
 * ブラウザ型認証フロー実装です。
 *
 * 認証サーバとの間でOAuth2認証を行い、トークンを取得します。
 */
public class BillingOAuthFlow extends AbstractOAuth2Client implements RedirectParser {

    /**
     * Kept for requestToken, which passes it on when registering and saving the token.
     */
    private Context context;
    /** 認証サービス定義 */
    private BillingService service2;
    /** リクエストパラメータ */
    private String requestParam;

    /**
     * コンストラクタ
     * @param context
     * @param transport
     * @param service2
     * @param requestParam
     */
    public BillingOAuthFlow(Context context, HttpTransport transport, BillingService service2, String requestParam) {
        // The OAuth2 parameters are read from the service, so service2 must be non-null here; a
        // null service throws before any field is set.
        super(context, transport, service2.getOauth2Params());
        this.context = context;
        this.service2 = service2;
        this.requestParam = requestParam;
    }

    /**
     * コンストラクタ
     * @param context
     * @param transport
     * @param serviceId
     */
    public BillingOAuthFlow(Context context, HttpTransport transport, BillingService serviceId) {
        // With requestParam left null, applyParams adds no request_param.
        this(context, transport, serviceId, null);
    }

    /**
     * コンストラクタ
     * @param context
     * @param transport
     * @param params
     */
    public BillingOAuthFlow(Context context, HttpTransport transport, OAuth2Params params) {
        // Leaves service2 and requestParam null. applyParams then sends the login request type,
        // and buildBillingUrl and buildCancelUrl cannot be used because they read service2.
        super(context, transport, params);
        this.context = context;
    }

    @Override
    public boolean hasErrorCode(String uri) {
        // Each has method is a case-sensitive substring test on the whole URI, so uri must not be
        // null, and the test can be true when the name appears outside the query. The matching get
        // method parses the query and returns the decoded value, or null if that parameter is
        // absent.
        return uri.contains("errorCode=");
    }

    @Override
    public String getErrorCode(String uri) {
        return Uri.parse(uri).getQueryParameter("errorCode");
    }

    @Override
    public String buildBillingUrl(String token) {
        GenericUrl url = new GenericUrl(service2.getBillingUrl());
        url.set("token", token);
        return url.build();
    }

    @Override
    public String buildCancelUrl(String orderId) {
        GenericUrl url = new GenericUrl(service2.getCancelUrl());
        url.set("orderId", orderId);
        // The cancel page also receives the service's cancel redirect URI, telling it where to
        // send the browser back.
        url.set("resultUri", service2.getCancelRedirectUri());
        return url.build();
    }

    @Override
    public boolean hasBillingToken(String uri) {
        return uri.contains("billingToken=");
    }

    @Override
    public String getBillingToken(String uri) {
        return Uri.parse(uri).getQueryParameter("billingToken");
    }

    @Override
    public boolean hasCode(String uri) {
        return uri.contains("code=");
    }

    @Override
    public String getCode(String uri) {
        return Uri.parse(uri).getQueryParameter("code");
    }

    @Override
    public boolean hasSessionToken(String uri) {
        return uri.contains("session_token=");
    }

    @Override
    public String getSessionToken(String uri) {
        return Uri.parse(uri).getQueryParameter("session_token");
    }

    @Override
    public boolean hasError(String uri) {
        return uri.contains("error=");
    }

    @Override
    public String getError(String uri) {
        return Uri.parse(uri).getQueryParameter("error");
    }

    @Override
    public boolean hasServiceErrorCode(String uri) {
        return uri.contains("serviceErrorCode=");
    }

    @Override
    public String getServiceErrorCode(String uri) {
        return Uri.parse(uri).getQueryParameter("serviceErrorCode");
    }

    @Override
    public boolean hasResult(String uri) {
        return uri.contains("result=");
    }

    @Override
    public String getResult(String uri) {
        return Uri.parse(uri).getQueryParameter("result");
    }

    @Override
    protected AuthorizationCodeRequestUrl applyParams(AuthorizationCodeRequestUrl request) {
        // A flow built with a BillingService asks for a purchase, otherwise a login.
        request.set("request_type", service2 != null ? RequestType.PURCHASE.value() : RequestType.LOGIN.value());
        // isEmpty is true for both null and the empty string, so neither one adds request_param.
        if( !TextUtils.isEmpty(requestParam) ) {
            request.set("request_param", requestParam);
        }
        return request;
    }

    @Override
    protected AuthorizationCodeFlow createService(Context context, OAuth2Params params) {
        // Client ID and secret are sent to the token server as request parameters; the flow uses
        // the transport and session store inherited from the superclass.
        return new RequestFactory.Builder(params.getAccessMethod(), transport, sessionStore,
                new GenericUrl(params.getTokenServerUrl()), new ClientParametersAuthentication(params.getClientId(), params.getClientSecret()),
                params.getClientId(), params.getAuthorizationServerEncodedUrl()).build();
    }

    @Override
    public String requestToken(final String authorizationCode) throws IOException {
        Log.i(params.name(), "retrieveAndStoreAccessToken for code " + authorizationCode);

        // 認可コードをトークンに交換します。
        final TokenResponse tokenResponse = service.newTokenRequest(authorizationCode)
                .setRedirectUri(params.getRederictUri())
                .setScopes(splitScopes(params.getScope()))
                .execute();

        // Debug builds log only whether each token is present, printing **** or null, never its
        // value.
        if (BuildConfigReader.debug)
            Log.i(params.name(), "Found tokenResponse");
        if (BuildConfigReader.debug)
            Log.i(params.name(), "Access Token : " + (tokenResponse.getAccessToken() != null ? "****" : null));
        if (BuildConfigReader.debug)
            Log.i(params.name(), "Refresh Token : " + (tokenResponse.getRefreshToken() != null ? "****" : null));

        // 認証結果をトークンに格納します。
        AuthToken authToken = new AuthToken();
        authToken.accessToken = tokenResponse.getAccessToken();
        authToken.tokenType = tokenResponse.getTokenType();
        // The lifetime is stored as text: 3600 seconds becomes "3600", and a missing value stays
        // null.
        authToken.expiresIn = tokenResponse.getExpiresInSeconds() != null ? Long.toString(tokenResponse.getExpiresInSeconds()) : null;
        authToken.refreshToken = tokenResponse.getRefreshToken();
        authToken.scope = tokenResponse.getScope();

        // ユーザ情報取得
        final AuthApiClient apiClient = new AuthApiClient(transport);
        // The profile lookup uses the token just filled in; a null profile means nothing is saved
        // and the method throws below.
        UserProfile userInfo = apiClient.fetchAccount(authToken);

        if( userInfo != null ) {
            if( BuildConfigReader.debug )
                Log.i(params.name(), String.format("user information : %s", new JsonConverter().writeValueAsString(userInfo)));

            // Runs before account, service and authnId are filled in, so this call sees the token
            // without them.
            apiClient.registerQuickShare(context, authToken);

            authToken.account = userInfo.account;
            // The service ID comes from the OAuth2 parameters, so a login flow built without a
            // BillingService still records one.
            authToken.service = params.getServiceId();
            authToken.authnId = userInfo.authnId;

            // トークンを保存
            CooperationAccounts.saveAuthorization(context, authToken);

            // Returns the inherited serviceName field, not the service ID stored in the token.
            return serviceName;
        }

        String m;
        // If serializing the scope throws JsonProcessingException, the message falls back to the token type
        // alone.
        try {
            m = "scope : " + new JsonConverter().writeValueAsString(authToken.scope);
        } catch (JsonProcessingException e) {
            m = "token type : " + authToken.tokenType;
        }
        // Reached only when no profile came back; the message carries the scope or the token type,
        // never a token value.
        throw new ErrorMessage(m);
    }
}
