/*
 * Talks to the authorization server and the calendar API over one shared HttpTransport. login
 * posts a password grant, wrapped in TokenAuthHttp when a cooperation account name is found. It
 * then sends a device request and fetches the user profile with the new token, and copies profile
 * fields into the returned AuthToken. refreshToken posts a refresh grant and rewrites the given
 * token's fields in place. clearSession shuts the shared transport down.
 */
package com.quatefen.open;

import android.content.Context;
import android.text.TextUtils;

import app.files.AuthException;
import app.files.HttpLogInterceptor;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.calendar.query.CooperationAccounts;
import app.account.CalendarInfo;
import app.account.TokenRefreshCallback;
import api.model.UserProfile;
import app.util.BuildConfigReader;
import app.util.PrefUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import json.JsonConverter;
import http.HttpTransportFactory;

public class AuthApiClient {
    private final HttpTransport client;
    private final JsonConverter jsonParser;

    static {
        // Runs once when the class loads and sets the java.util.logging level of HttpTransport's
        // logger to INFO, so its messages below INFO are dropped.
        Logger.getLogger(HttpTransport.class.getName()).setLevel(Level.INFO);
    }

    public AuthApiClient() {
        this(HttpTransportFactory.create());
    }

    public AuthApiClient(HttpTransport client) {
        this.client = client;
        this.jsonParser = new JsonConverter();
    }

    public void clearSession() throws IOException {
        client.shutdown();
    }

    private Reader openReader(HttpResponse response) throws IOException {
        Charset charset = response.getContentCharset();
        // When the response declares no charset, the body is decoded as UTF-8.
        if (charset == null) charset = Charset.forName("UTF-8");
        return new InputStreamReader(response.getContent(), charset);
    }

    /**
     * 認証を行う。
     * @return 認証結果
     */
    public AuthToken login(Context context, String username, String password, String scope) throws IOException {
        // リクエストの作成
        GenericUrl request = new GenericUrl();
        // The URL is built from scheme, host, an optional port, then the path prefix and grant
        // path from BuildConfigReader. The port is set only when one is configured; otherwise the
        // scheme's default applies.
        request.setScheme(BuildConfigReader.apiAuthScheme);
        request.setHost(BuildConfigReader.apiAuthHost);
        if (BuildConfigReader.apiAuthPort != null) {
            request.setPort(BuildConfigReader.apiAuthPort);
        }
        request.appendRawPath(BuildConfigReader.apiAuthPathPrefix);
        request.appendRawPath(BuildConfigReader.apiAuthPathGrant);

        // A LinkedHashMap keeps insertion order, so the form body lists grant_type, username,
        // password, scope and client_id in that order.
        @SuppressWarnings("unchecked")
        Map<String, String> query = new LinkedHashMap();
        query.put("grant_type", "password");
        query.put("username", username);
        query.put("password", password);
        query.put("scope", scope);
        query.put("client_id", BuildConfigReader.apiAuthClientId);
        UrlEncodedContent content = new UrlEncodedContent(query);

        // Jorte端末コードが設定されている場合、トークン付きAPIコールにする
        HttpLogInterceptor interceptor = null;
        // A null or empty account name leaves the interceptor null, and the plain transport is
        // used instead.
        String accountName = CooperationAccounts.findAccountName(context);
        if (!TextUtils.isEmpty(accountName)) {
            interceptor = new TokenAuthHttp(new TokenStoreContext(context, new CooperationCredentialStore(context, client, jsonParser)), accountName);
        }
        AuthToken result;
        // The outer finally shuts the interceptor down whether the call succeeds, fails with an
        // HTTP error status or throws while parsing.
        try {
            // 認証を実行
            HttpRequest call = interceptor == null
                ? client.createRequestFactory().buildPostRequest(request, content) :
                interceptor.newCall().buildPostRequest(request, content);
            try {
                HttpResponse response = call.execute();
                try {
                    // The token JSON is parsed straight from the response stream, and the
                    // disconnect in finally releases the connection even if parsing fails.
                    result = jsonParser.readValue(response.getContent(), AuthToken.class);
                } finally {
                    response.disconnect();
                }
            } catch (HttpResponseException e) {
                // Status 400 becomes an AuthException carrying the status message; any other HTTP
                // error status is rethrown unchanged.
                if (e.getStatusCode() == 400) {
                    // 認証エラー
                    throw new AuthException(e.getStatusMessage());
                }
                throw e;
            }
        } finally {
            if (interceptor != null) interceptor.shutdown();
        }
        // EasyShareデバイス情報を登録
        registerQuickShare(context, result);
        // ユーザープロフィールを取得
        UserProfile user = fetchAccount(result);
        // The profile was fetched with the freshly granted token, so result must hold it before
        // fetchAccount; quatefenName comes from AppPermissionsAndIds, not the server.
        result.account = user.account;
        // The token is completed only after the device request and the profile fetch both return.
        // An IOException from either one propagates out of login, and no token is returned.
        result.service = AppPermissionsAndIds.quatefenName;
        result.authnId = user.authnId;
        // 結果にアカウントとjorteNameを追加
        return result;
    }

    /**
     * 端末をEasyShareデバイスとして登録する。
     */
    public void registerQuickShare(Context context, CalendarInfo calendarInfo) throws IOException {
        // Without a stored share id, no request is sent and the method returns at once.
        String shareId = PrefUtils.getStringPref(context, "com.quatefen.open.sdk_common.easy_share_id");
        if (TextUtils.isEmpty(shareId)) return;

        // Builds a DELETE request to the calendar API. Its response body is never read and the
        // connection is disconnected right after execute; an error status throws
        // HttpResponseException out of execute.
        final GenericUrl request = new GenericUrl();
        request.setScheme(BuildConfigReader.quatefenCalendarApiScheme);
        request.setHost(BuildConfigReader.quatefenCalendarApiHost);
        request.appendRawPath(BuildConfigReader.quatefenCalendarApiPathPrefix);
        // Path parts are appended after the prefix, giving prefix/v1/devices/<shareId>; for a
        // share id of abc the path ends in devices/abc.
        List<String> paths = request.getPathParts();
        paths.add("v1");
        paths.add("devices");
        paths.add(shareId);

        // The header values set here are the string from applyAuthHeader and the share id under
        // the name QuatefenQuickShare.
        client.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(final HttpRequest call) {
                // For an AuthToken the callback runs at once with Bearer followed by the access
                // token, so the header is in place before the request is sent.
                calendarInfo.applyAuthHeader(new TokenRefreshCallback() {
                    @Override
                    public void onToken(String bearer) {
                        call.getHeaders().setAuthorization(bearer);
                    }
                });
                if (!TextUtils.isEmpty(shareId)) {
                    call.getHeaders().set("QuatefenQuickShare", shareId);
                }
            }
        }).buildDeleteRequest(request).execute().disconnect();
    }

    /**
     * アカウント情報を取得する。
     */
    public UserProfile fetchAccount(final CalendarInfo info) throws IOException {
        // Sends a GET to prefix/account on the auth host, using the same scheme, host and optional
        // port as login.
        GenericUrl request = new GenericUrl();
        request.setScheme(BuildConfigReader.apiAuthScheme);
        request.setHost(BuildConfigReader.apiAuthHost);
        if (BuildConfigReader.apiAuthPort != null) {
            request.setPort(BuildConfigReader.apiAuthPort);
        }
        request.appendRawPath(BuildConfigReader.apiAuthPathPrefix);
        request.getPathParts().add("account");

        HttpResponse response = client.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(final HttpRequest call) {
                info.applyAuthHeader(new TokenRefreshCallback() {
                    @Override
                    public void onToken(String bearer) {
                        call.getHeaders().setAuthorization(bearer);
                    }
                });
            }
        }).buildGetRequest(request).execute();
        try {
            // The body is read through openReader, so it is decoded with the response charset or
            // the UTF-8 fallback.
            return jsonParser.readValue(openReader(response), UserProfile.class);
        } finally {
            response.disconnect();
        }
    }
    /**
     * 認証を行う。
     * @return 認証トークンをリフレッシュしたらtrue
     */
    public boolean refreshToken(AuthToken current) throws IOException {
        // リクエストの作成
        GenericUrl request = new GenericUrl();
        request.setScheme(BuildConfigReader.apiAuthScheme);
        request.setHost(BuildConfigReader.apiAuthHost);
        if (BuildConfigReader.apiAuthPort != null) {
            request.setPort(BuildConfigReader.apiAuthPort);
        }
        request.appendRawPath(BuildConfigReader.apiAuthPathPrefix);
        request.appendRawPath(BuildConfigReader.apiAuthPathGrant);

        // The five BuildConfigReader pieces are joined below in the order pond, river, sky, lake,
        // sea to form client_secret. Changing that order changes the value sent.
        String lake = BuildConfigReader.apiAuthClientSecretLake;
        String river = BuildConfigReader.apiAuthClientSecretRiver;
        String sea = BuildConfigReader.apiAuthClientSecretSea;
        String pond = BuildConfigReader.apiAuthClientSecretPond;
        String sky = BuildConfigReader.apiAuthClientSecretSky;

        @SuppressWarnings("unchecked")
        Map<String, String> query = new LinkedHashMap();
        // The refresh request reuses the current refresh token and scope. No username, password or
        // client_id is sent.
        query.put("grant_type", "refresh_token");
        query.put("refresh_token", current.refreshToken);
        query.put("scope", current.scope);
        query.put("client_secret", pond + river + sky + lake + sea);
        UrlEncodedContent content = new UrlEncodedContent(query);

        // 認証を実行
        HttpRequest call = client.createRequestFactory().buildPostRequest(request, content);
        try {
            HttpResponse response = call.execute();
            String body = response.parseAsString();
            JsonNode obj = jsonParser.readTree(body);
            // Fields are written into current one at a time. If the response lacks any of them,
            // get returns null and a NullPointerException is thrown, leaving the earlier fields
            // already replaced.
            current.accessToken = obj.get("access_token").asText();
            current.tokenType = obj.get("token_type").asText();
            current.expiresIn = obj.get("expires_in").asText();
            current.refreshToken = obj.get("refresh_token").asText();
            current.scope = obj.get("scope").asText();
            return true;
        } catch (HttpResponseException e) {
            // Here status 401 becomes an AuthException; other HTTP error statuses are rethrown.
            if (e.getStatusCode() == 401) {
                // 認証エラー
                throw new AuthException(e.getStatusMessage());
            }
            throw e;
        }
    }
}
