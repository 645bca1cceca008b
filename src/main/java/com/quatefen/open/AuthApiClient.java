package com.quatefen.open;

import android.content.Context;
import android.text.TextUtils;

import app.files.AuthException;
import auth.AuthHttp;
import app.files.TokenAuthHttp;
import app.files.TokenStoreContext;
import app.calendar.query.CooperationAccounts;
import credential.CalendarInfo;
import credential.TokenRefreshCallback;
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

public class AuthApiClient {
    private final p3.t_2 client;
    private final w0.q_2 jsonParser;

    static {
        // Runs once when this class loads and affects every instance, including ones built with a
        // supplied client.
        Logger.getLogger(p3.t_2.class.getName()).setLevel(Level.CONFIG);
    }

    public AuthApiClient() {
        this(o3.a_2.a());
    }

    public AuthApiClient(p3.t_2 client) {
        this.client = client;
        this.jsonParser = new w0.q_2();
    }

    public void clearSession() {
        client.e();
    }

    private Reader openReader(p3.p_2 response) {
        Charset charset = response.c();
        // A response without a declared charset is read as UTF-8.
        if (charset == null) charset = Charset.forName("UTF-8");
        return new InputStreamReader(response.b(), charset);
    }

    /**
     * 認証を行う。
     * @return 認証結果
     */
    public AuthToken login(Context context, String username, String password, String scope) throws IOException {
        // リクエストの作成
        p3.e_2 request = new p3.e_2();
        request.G(BuildConfigReader.apiAuthScheme);
        request.A(BuildConfigReader.apiAuthHost);
        if (BuildConfigReader.apiAuthPort != null) {
            request.D(BuildConfigReader.apiAuthPort);
        }
        request.k(BuildConfigReader.apiAuthPathPrefix);
        request.k(BuildConfigReader.apiAuthPathGrant);

        // LinkedHashMap keeps the fields in the order they are put.
        @SuppressWarnings("unchecked")
        Map<String, String> query = new LinkedHashMap();
        query.put("grant_type", "password");
        query.put("username", username);
        query.put("password", password);
        query.put("scope", scope);
        query.put("client_id", BuildConfigReader.apiAuthClientId);
        p3.y_2 content = new p3.y_2(query);

        // Jorte端末コードが設定されている場合、トークン付きAPIコールにする
        AuthHttp interceptor = null;
        // With a cooperation account name, the grant call goes through TokenAuthHttp for that
        // account; with none, the plain client is used.
        String akun = CooperationAccounts.findAccountName(context);
        if (!TextUtils.isEmpty(akun)) {
            interceptor = new TokenAuthHttp(new TokenStoreContext(context, new CooperationCredentialStore(context, client, jsonParser)), akun);
        }
        AuthToken result;
        try {
            // 認証を実行
            p3.m_2 call = interceptor == null
                ? client.c().d(request, content) :
                interceptor.newCall().d(request, content);
            try {
                p3.p_2 response = call.a();
                try {
                    result = jsonParser.u(response.b(), AuthToken.class);
                } finally {
                    response.a();
                }
            } catch (p3.q_2 e) {
                // Only HTTP 400 becomes AuthException; every other status is rethrown unchanged.
                if (e.d() == 400) {
                    // 認証エラー
                    throw new AuthException(e.b());
                }
                throw e;
            }
        } finally {
            // The interceptor is shut down whether the call succeeds or throws.
            if (interceptor != null) interceptor.shutdown();
        }
        // EasyShareデバイス情報を登録
        registerQuickShare(context, result);
        // ユーザープロフィールを取得
        UserProfile user = fetchAccount(result);
        // The profile was fetched with the freshly granted token, so result must hold it before
        // fetchAccount; quatefenName comes from AppPermissionsAndIds, not the server.
        result.account = user.account;
        result.quatefenName = AppPermissionsAndIds.quatefenName;
        result.authnId = user.authnId;
        // 結果にアカウントとjorteNameを追加
        return result;
    }

    /**
     * 端末をEasyShareデバイスとして登録する。
     */
    public void registerQuickShare(Context context, CalendarInfo calendarInfo) {
        String shareId = PrefUtils.getStringPref(context, "com.quatefen.open.sdk_common.easy_share_id");
        // Without a stored share id nothing is registered and no request is sent.
        if (TextUtils.isEmpty(shareId)) return;

        final p3.e_2 request = new p3.e_2();
        request.G(BuildConfigReader.quatefenCalendarApiScheme);
        request.A(BuildConfigReader.quatefenCalendarApiHost);
        request.k(BuildConfigReader.quatefenCalendarApiPathPrefix);
        List<String> paths = request.v();
        paths.add("v1");
        paths.add("devices");
        paths.add(shareId);

        // The header values set here are the string from applyAuthHeader and the share id under
        // the name QuatefenQuickShare.
        client.d(new p3.o_2() {
            @Override
            public void a(final p3.m_2 call) {
                calendarInfo.applyAuthHeader(new TokenRefreshCallback() {
                    @Override
                    public void onToken(String bearer) {
                        call.e().H(bearer);
                    }
                });
                if (!TextUtils.isEmpty(shareId)) {
                    call.e().e("QuatefenQuickShare", shareId);
                }
            }
        }).a(request).a().a();
    }

    /**
     * アカウント情報を取得する。
     */
    public UserProfile fetchAccount(final CalendarInfo info) {
        p3.e_2 request = new p3.e_2();
        request.G(BuildConfigReader.apiAuthScheme);
        request.A(BuildConfigReader.apiAuthHost);
        if (BuildConfigReader.apiAuthPort != null) {
            request.D(BuildConfigReader.apiAuthPort);
        }
        request.k(BuildConfigReader.apiAuthPathPrefix);
        request.v().add("account");

        p3.p_2 response = client.d(new p3.o_2() {
            @Override
            public void a(final p3.m_2 call) {
                info.applyAuthHeader(new TokenRefreshCallback() {
                    @Override
                    public void onToken(String bearer) {
                        call.e().H(bearer);
                    }
                });
            }
        }).b(request).a();
        try {
            // Decoded through openReader, so a missing charset falls back to UTF-8.
            return jsonParser.v(openReader(response), UserProfile.class);
        } finally {
            response.a();
        }
    }
    /**
     * 認証を行う。
     * @return 認証トークンをリフレッシュしたらtrue
     */
    public boolean refreshToken(AuthToken current) throws p3.q_2 {
        // リクエストの作成
        p3.e_2 request = new p3.e_2();
        request.G(BuildConfigReader.apiAuthScheme);
        request.A(BuildConfigReader.apiAuthHost);
        if (BuildConfigReader.apiAuthPort != null) {
            request.D(BuildConfigReader.apiAuthPort);
        }
        request.k(BuildConfigReader.apiAuthPathPrefix);
        request.k(BuildConfigReader.apiAuthPathGrant);

        String lake = BuildConfigReader.apiAuthClientSecretLake;
        String river = BuildConfigReader.apiAuthClientSecretRiver;
        String sea = BuildConfigReader.apiAuthClientSecretSea;
        String pond = BuildConfigReader.apiAuthClientSecretPond;
        String sky = BuildConfigReader.apiAuthClientSecretSky;

        @SuppressWarnings("unchecked")
        Map<String, String> query = new LinkedHashMap();
        query.put("grant_type", "refresh_token");
        query.put("refresh_token", current.refreshToken);
        query.put("scope", current.scope);
        // The five parts are joined in the fixed order pond, river, sky, lake, sea; changing the
        // order changes the value sent.
        query.put("client_secret", pond + river + sky + lake + sea);
        p3.y_2 content = new p3.y_2(query);

        // 認証を実行
        p3.m_2 call = client.c().d(request, content);
        try {
            p3.p_2 response = call.a();
            String body = response.n();
            w0.k_2 obj = jsonParser.r(body);
            // current is updated in place, so every holder of this object sees the new token; if
            // reading a later field throws, the earlier fields are already replaced.
            current.accessToken = obj.B("access_token").p();
            current.tokenType = obj.B("token_type").p();
            current.expiresIn = obj.B("expires_in").p();
            current.refreshToken = obj.B("refresh_token").p();
            current.scope = obj.B("scope").p();
            // Success always returns true; failures leave by exception, never by false.
            return true;
        } catch (p3.q_2 e) {
            // Here 401, not 400 as in login, becomes AuthException.
            if (e.d() == 401) {
                // 認証エラー
                throw new AuthException(e.b());
            }
            throw e;
        }
    }
}
