/*
 * Runs an in-app OAuth2 sign-in for the billing service named by the "service_id" extra and
 * returns the resulting access token to the caller as the activity result. onCreate maps the id to
 * a BillingService, builds that service's RedirectParser by reflection, and loads its
 * authorization URL in a WebView. The WebView uses an OAuthRedirectClient that inspects every
 * finished page. When the client reaches the redirect URI or an error page, it starts
 * AccessTokenTask once, guarded by authHandled. The task exchanges the code off the UI thread, and
 * onPostExecute packs the service id, error code and token into the result Intent and finishes.
 * The flags and service id survive recreation through the saved-state bundle, so onResume can
 * close an activity whose task already ended.
 */
package com.quatefen.open.oauth2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.service.QuatefenService;

import app.base.BaseActivity;
import app.calendar.query.CooperationAccounts;
import app.theme.ThemeManager;
import billing3.BillingService;
import billing3.CarrierType;
import billing3.RedirectParser;
import oauth2.OAuth2Params;
import oauth2.OAuth2WebViewClient;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.lang.reflect.Constructor;
import http.HttpTransportFactory;

/**
 * BillingServiceのOAuth2認可コードを使ってアクセストークンを取得する。
 */
public class QuatefenOAuthAccessTokenActivity extends BaseActivity {
    /**
     * Created once in onCreate and shared by the UI thread, which reads the authorization URL, and
     * by the task's background thread, which parses the redirect and requests the token.
     */
    private RedirectParser oauthHelper;
    private WebView webView;
    private CookieManager cookieManager;

    private String serviceId = null;
    private BillingService serviceType;
    private HttpTransport sessionStore;
    /**
     * Becomes true as soon as a token task is started, so that later page-finished events do not
     * start a second one; it is saved and restored with the instance state.
     */
    private boolean authHandled = false;
    private boolean billingHandled = false;
    /**
     * Set from the task's background thread when it ends, whether or not it succeeded; onResume
     * checks it to close an activity that was in the background when the task completed.
     */
    private boolean finished = false;
    private String sessionToken = null;

    /**
     * リダイレクトURIの認可コードからアクセストークンを取得する非同期タスク。
     */
    private class AccessTokenTask extends AsyncTask<String, Void, String> {

        private boolean succeeded = false;
        private String errorCode = null;

        @Override
        protected String doInBackground(String... uri) {
            // The client calls execute() with no arguments when the authorization page reports an
            // error, so the URI is null here and the task ends with no token and no error code.
            String redirectUri = (uri != null && uri.length > 0) ? uri[0] : null;

            try {
                if(TextUtils.isEmpty(redirectUri)){
                    return null;
                }
                // A redirect without a code only records the server's error parameter, if there is
                // one; the token stays null and succeeded stays false.
                if (!oauthHelper.hasCode(redirectUri)){
                    if(oauthHelper.hasError(redirectUri)){
                        errorCode = oauthHelper.getError(redirectUri);
                    }
                    return null;
                }
                String code = oauthHelper.getCode(redirectUri);
                // requestToken performs the network exchange; any exception from here on goes to
                // the catch below, so a failed exchange also yields a null token and a non-OK
                // result.
                String accessToken = oauthHelper.requestToken(code);

                // セッショントークンがある場合は保存
                sessionToken = null;
                if(oauthHelper.hasSessionToken(redirectUri)){
                    sessionToken = oauthHelper.getSessionToken(redirectUri);
                }

                succeeded = true;
                // Runs only after the token exchange returned without throwing.
                QuatefenService.schedulePremiumRestore(QuatefenApplication.getInstance());
                return accessToken;
            } catch (Exception e) {
                return null;
            } finally {
                // 終了
                finished = true;
            }
        }

        @Override
        protected void onPostExecute(String code) {
            // onPostExecute runs on the UI thread after doInBackground, so succeeded and errorCode
            // already hold their final values.
            Intent intent = new Intent();
            if(!TextUtils.isEmpty(serviceId)) {
                intent.putExtra("service_id", serviceId);
            }
            if(!TextUtils.isEmpty(errorCode)) {
                intent.putExtra("error_code", errorCode);
            }
            // On failure the token is null, and Java string concatenation turns the data into
            // "oauth:/null", so callers must check the result code before reading the token.
            intent.setData(Uri.parse("oauth:/" + code));
            // RESULT_OK only when the exchange succeeded; every other outcome reports result code
            // 2.
            setResult(succeeded ? RESULT_OK : 2, intent);
            finish();
        }

    }

    /**
     * OAuthリダイレクトURIをハンドリングするためのWebViewClient。
     * リダイレクトURIに到達した場合はそのURIを引数にして認可コードの取得処理を非同期で呼び出す。
     */
    private class OAuthRedirectClient extends OAuth2WebViewClient {
        /**
         * The URL of each finished page is tested as a string prefix against this value to detect
         * the end of the authorization flow.
         */
        private final String redirectUri;
        public OAuthRedirectClient(String oauthRedirectUri,
                                   String authorizationServerUrl, String loginHint) {
            super(authorizationServerUrl, loginHint);
            this.redirectUri = oauthRedirectUri;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Flushes the cookies set by the authorization pages so that the session carries over
            // to the next page load.
            CookieSyncManager.getInstance().sync();

            // The error check comes first, so an error reported on the redirect page itself takes
            // the no-URI path.
            if(hasError()) {
                // 認証サーバーページがエラー
                view.setVisibility(View.INVISIBLE);
                if(!authHandled) {
                    // The flag is checked, then checked again under a lock on the class object, so
                    // only one task starts even if two callbacks reach this point together.
                    synchronized (OAuthRedirectClient.class) {
                        if (!authHandled) {
                            // URIなしでタスクを実行して終了
                            new AccessTokenTask().execute();
                            authHandled = true;
                        }
                    }
                }
            } else if(url.startsWith(redirectUri)) {
                // リダイレクトURIに到達
                view.setVisibility(View.INVISIBLE);
                if(!authHandled) {
                    synchronized (OAuthRedirectClient.class) {
                        if (!authHandled) {
                            // リダイレクトURIの認可コードを読んでアクセストークンを取得する
                            new AccessTokenTask().execute(url);
                            authHandled = true;
                        }
                    }
                }
            } else {
                // 認証サーバーページが読み込まれたことを表示する
                view.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every page starts hidden; onPageFinished shows it again only when it is neither an
            // error page nor the redirect.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * OAuth2ヘルパーインスタンスを生成する。
     */
    private RedirectParser createOAuthHelper(){
        // The helper class must have a public (Context, HttpTransport, OAuth2Params) constructor. Any
        // reflection failure is printed and yields null.
        BillingService bs = resolveServiceType();
        // The helper class name comes from the BillingService entry, so each service supplies its
        // own RedirectParser implementation.
        String className = bs.getHelperClassName();
        try {
            Class<?> helperClass = Class.forName(className);
            Constructor<?> con = helperClass.getConstructor(Context.class, HttpTransport.class, OAuth2Params.class);
            return (RedirectParser) con.newInstance(this, sessionStore, bs.getOauth2Params());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves the service lazily: the id goes to a CarrierType, and the enum constant of the same
     * name is then looked up in BillingService. The result is cached. A null CarrierType leaves
     * the field null, so the lookup is tried again on the next call.
     */
    protected BillingService resolveServiceType() {
        if(serviceType == null){
            CarrierType bt = CarrierType.valueOfSelf(serviceId);
            if(bt != null) {
                serviceType = BillingService.valueOf(bt.name());
            }
        }
        return serviceType;
    }

    /**
     * 起動用Intentを作成する。
     */
    public static Intent createStartIntent(Context context, String serviceId){
        // Builds the only extra that onCreate requires; without it the activity finishes at once.
        Intent intent = new Intent(context, QuatefenOAuthAccessTokenActivity.class);
        intent.putExtra("service_id", serviceId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // キャンセル時の結果を設定
        setResult(RESULT_CANCELED);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        View v = findViewById(R.id.container);
        v.setBackgroundColor(ThemeManager.getInstance().getTheme().back_color);

        // オプション取得
        Intent intent = getIntent();
        this.serviceId = intent.getStringExtra("service_id");
        // Without a service id no helper can be resolved, so the activity closes with the cancel
        // result set above.
        if(TextUtils.isEmpty(this.serviceId)){
            finish();
            return;
        }

        HttpTransport as = HttpTransportFactory.create();
        this.sessionStore = as;
        // sessionStore must be assigned before this call because the helper constructor receives
        // it.
        this.oauthHelper = createOAuthHelper();

        WebView webView = this.webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);

        String url = this.oauthHelper.getAuthorizationUrl();
        // The sync manager must exist before the client's onPageFinished calls
        // getInstance().sync().
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        this.cookieManager = CookieManager.getInstance();

        // The redirect URI and the authorization server URL both come from the same service
        // parameters as the helper; the login hint is the account name from CooperationAccounts.
        webView.setWebViewClient(new OAuthRedirectClient(resolveServiceType().getOauth2Params().getRederictUri(),
                resolveServiceType().getOauth2Params().getAuthorizationServerEncodedUrl(),
                CooperationAccounts.findAccountName(this)));
        webView.loadUrl(url);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cookies are cleared only on a real finish, not on a configuration change, so a recreated
        // activity keeps its login session and the next authorization starts with no cookies.
        if(isFinishing() && cookieManager != null){
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
        }
        try {
            if (sessionStore != null) {
                // Releases the HTTP transport given to the helper; an IOException here is ignored
                // because the activity is already being destroyed.
                sessionStore.shutdown();
            }
        } catch (IOException ignore){
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with startSync in onResume, so cookies are synced only while the activity is in
        // the foreground.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String cls = getClass().getSimpleName();
        // Keys use the simple class name as a prefix, matching onSaveInstanceState, and a missing
        // key falls back to null or false. This runs after onCreate, so the values read here
        // replace the fields set there.
        this.serviceId = savedInstanceState != null && savedInstanceState.containsKey(cls + ".mServiceId") ?
                savedInstanceState.getString(cls + ".mServiceId") : null;
        this.authHandled = savedInstanceState != null && savedInstanceState.containsKey(cls + ".mAuthHandled") ?
                savedInstanceState.getBoolean(cls + ".mAuthHandled") : false;
        this.billingHandled = savedInstanceState != null && savedInstanceState.containsKey(cls + ".mBillingHandled") ?
                savedInstanceState.getBoolean(cls + ".mBillingHandled") : false;
        this.finished = savedInstanceState != null && savedInstanceState.containsKey(cls + ".mIsFinished") ?
                savedInstanceState.getBoolean(cls + ".mIsFinished") : false;
        this.sessionToken = savedInstanceState != null && savedInstanceState.containsKey(cls + ".mSessionToken") ?
                savedInstanceState.getString(cls + ".mSessionToken") : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        // Covers a task that ended while the activity was paused or being recreated.
        if(this.finished) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        String cls = getClass().getSimpleName();
        // The id is written only when it is non-empty, and restore treats the missing key as null.
        if(!TextUtils.isEmpty(this.serviceId)) {
            outState.putString(cls + ".mServiceId", this.serviceId);
        }
        outState.putBoolean(cls + ".mAuthHandled", this.authHandled);
        outState.putBoolean(cls + ".mBillingHandled", this.billingHandled);
        outState.putBoolean(cls + ".mIsFinished", this.finished);
        if(!TextUtils.isEmpty(sessionToken)){
            outState.putString(cls + ".mSessionToken", sessionToken);
        }
    }

}
