package billing3;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.AuthApiClient;
import com.quatefen.open.AuthToken;

import java.io.IOException;

import m3.a_2;
import m3.b_2;
import m3.f_2;
import m3.k_2;

import oauth2.AbstractOAuth2Client;
import oauth2.OAuth2Params;

import p3.e_2;
import p3.t_2;

import w0.q_2;

import app.util.BuildConfigReader;

import api.model.UserProfile;

import app.calendar.query.CooperationAccounts;
import app.files.ErrorMessage;
import app.net.RequestFactory;

import auth.RequestType;

/**
 *
 * ブラウザ型認証フロー実装です。
 *
 * 認証サーバとの間でOAuth2認証を行い、トークンを取得します。
 */
public class BillingOAuthFlow extends AbstractOAuth2Client implements RedirectParser {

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
    public BillingOAuthFlow(Context context, t_2 transport, BillingService service2, String requestParam) {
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
    public BillingOAuthFlow(Context context, t_2 transport, BillingService serviceId) {
        this(context, transport, serviceId, null);
    }

    /**
     * コンストラクタ
     * @param context
     * @param transport
     * @param params
     */
    public BillingOAuthFlow(Context context, t_2 transport, OAuth2Params params) {
        super(context, transport, params);
        this.context = context;
    }

    @Override
    public boolean hasErrorCode(String uri) {
        // All the has methods are substring tests on the raw text, not parsed lookups. The
        // matching get method returns null when the parameter is absent, so check its result too.
        return uri.contains("errorCode=");
    }

    @Override
    public String getErrorCode(String uri) {
        return Uri.parse(uri).getQueryParameter("errorCode");
    }

    @Override
    public String buildBillingUrl(String token) {
        e_2 url = new e_2(service2.getBillingUrl());
        url.e("token", token);
        return url.o();
    }

    @Override
    public String buildCancelUrl(String orderId) {
        e_2 url = new e_2(service2.getCancelUrl());
        url.e("orderId", orderId);
        // resultUri is the carrier's cancel callback scheme, so the cancel result returns to the
        // jopen-* URI of this service.
        url.e("resultUri", service2.getCancelRedirectUri());
        return url.o();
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
    protected b_2 applyParams(b_2 request) {
        // PURCHASE when built with a BillingService, LOGIN otherwise.
        request.e("request_type", service2 != null ? RequestType.PURCHASE.value() : RequestType.LOGIN.value());
        // request_param is sent only when it is non-null and non-empty.
        if( !TextUtils.isEmpty(requestParam) ) {
            request.e("request_param", requestParam);
        }
        return request;
    }

    @Override
    protected a_2 createService(Context context, OAuth2Params params) {
        return new RequestFactory.Builder(params.getAccessMethod(), transport, sessionStore,
                new e_2(params.getTokenServerUrl()), new f_2(params.getClientId(), params.getClientSecret()),
                params.getClientId(), params.getAuthorizationServerEncodedUrl()).build();
    }

    @Override
    public String requestToken(final String authorizationCode) throws IOException {
        Log.i(params.name(), "retrieveAndStoreAccessToken for code " + authorizationCode);

        // 認可コードをトークンに交換します。
        final k_2 tokenResponse = service.h(authorizationCode)
                .z(params.getRederictUri())
                .B(splitScopes(params.getScope()))
                .g();

        if (BuildConfigReader.debug)
            Log.i(params.name(), "Found tokenResponse");
        // Only whether each token is present is logged. The value is masked.
        if (BuildConfigReader.debug)
            Log.i(params.name(), "Access Token : " + (tokenResponse.p() != null ? "****" : null));
        if (BuildConfigReader.debug)
            Log.i(params.name(), "Refresh Token : " + (tokenResponse.s() != null ? "****" : null));

        // 認証結果をトークンに格納します。
        AuthToken authToken = new AuthToken();
        authToken.accessToken = tokenResponse.p();
        authToken.tokenType = tokenResponse.v();
        authToken.expiresIn = Long.toString(tokenResponse.q());
        authToken.refreshToken = tokenResponse.s();
        authToken.scope = tokenResponse.u();

        // ユーザ情報取得
        final AuthApiClient apiClient = new AuthApiClient(transport);
        UserProfile userInfo = apiClient.fetchAccount(authToken);

        // The token is saved and serviceName returned only when the profile fetch gives a non-null
        // result. Otherwise an ErrorMessage is thrown.
        if( userInfo != null ) {
            if( BuildConfigReader.debug )
                Log.i(params.name(), String.format("user information : %s", new q_2().F(userInfo)));

            // Runs before account, serviceId and authnId are set, so it sees only the token
            // fields.
            apiClient.registerQuickShare(context, authToken);

            authToken.account = userInfo.account;
            // Taken from params rather than service2, so this also works for the params-only
            // constructor.
            authToken.serviceId = params.getServiceId();
            authToken.authnId = userInfo.authnId;

            // トークンを保存
            CooperationAccounts.saveAuthorization(context, authToken);

            return serviceName;
        }

        String m;
        // If serializing the token throws p0.k_2, the message falls back to the access token
        // alone.
        try {
            m = "credential : " + new q_2().F(authToken);
        } catch (p0.k_2 e) {
            m = "token : " + authToken.accessToken;
        }
        throw new ErrorMessage(m);
    }
}
