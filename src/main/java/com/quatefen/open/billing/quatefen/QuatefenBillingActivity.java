/*
 * Drives a two-stage purchase inside one WebView. onCreate loads an OAuth2 authorization page, and
 * AuthRedirectClient watches for its redirect. AuthTask turns that redirect into a session token
 * and then switches the WebView to the billing page with BillingRedirectClient. BillingTask reads
 * the final billing redirect and hands the outcome back through setResult: RESULT_OK with a
 * billing token, 3 for a failed billing redirect, 2 for failed authentication, or RESULT_CANCELED
 * if the screen closes first. The authHandled, billingHandled and finished flags are shared by the
 * web clients, the tasks and the lifecycle callbacks, and are saved so that a recreated screen
 * does not relaunch a stage already handled.
 */
package com.quatefen.open.billing.quatefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.lang.ref.WeakReference;

import com.quatefen.agenda.R;

import app.base.BaseActivity;
import app.calendar.query.CooperationAccounts;
import app.theme.ThemeManager;
import billing.PaymentRoute;
import billing.PremiumManager;
import billing3.BillingService;
import billing3.CarrierType;
import billing3.RedirectParser;
import billing3.ResultStatus;
import app.util.BuildConfigReader;
import oauth2.OAuth2WebViewClient;
import http.HttpTransportFactory;
import com.google.api.client.http.HttpTransport;
import purchase.PurchaseRequest;
import json.JsonConverter;

/**
 * オープンライセンス向けWebベース決済画面
 *
 */
public class QuatefenBillingActivity extends BaseActivity {

    private static final String logTag = QuatefenBillingActivity.class.getSimpleName();

    /**
     * serviceId, productId and sellingType come from the launching Intent and must all be present,
     * or onCreate finishes at once; serviceId also selects the BillingService through
     * getServiceType.
     */
    private String serviceId = null;
    private String productId = null;
    private PaymentRoute sellingType = null;
    /**
     * Filled by AuthTask from the authorization redirect and passed to buildBillingUrl; it is
     * reset to null on each successful authorization, so a redirect without one builds the billing
     * URL from null.
     */
    private String sessionToken = null;
    /**
     * Each flag is set when the first task of its stage is launched; the web clients check it so
     * that repeated onPageFinished calls for a redirect page start only one task.
     */
    private boolean authHandled = false;
    private boolean billingHandled = false;
    /**
     * Set from the background thread when authentication fails or the billing redirect has been
     * processed; onResume finishes the activity whenever it is true.
     */
    private boolean finished = false;
    /**
     * Cached by getServiceType and only filled on its first successful call, so read it through
     * that method.
     */
    private BillingService serviceType;
    /**
     * Built by reflection in createBillingHelper; it parses every redirect URL and builds the
     * authorization and billing URLs.
     */
    private RedirectParser billingHelper;
    private WebView webView;
    /**
     * Handed to the helper's constructor and shut down in onDestroy.
     */
    private HttpTransport billingManager;
    private CookieManager cookieManager;

    /**
     * Success requires both a SUCCESS result and a billing token. A SUCCESS redirect without a
     * token, a redirect with no result, or any exception while parsing all end with result code 3.
     */
    private class BillingTask extends AsyncTask<String, Void, Void> {

        private boolean success = false;
        private String billingToken = null;
        private String errorCode = null;
        private String serviceErrorCode = null;
        /**
         * Held weakly so the running task does not keep the context reachable; if it has been
         * collected, checkAccounts is skipped.
         */
        private final WeakReference<Context> contextRef;

        public BillingTask(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            String url = (params != null && params.length > 0 ? params[0] : null);
            try {
                if (TextUtils.isEmpty(url)) {
                    if (BuildConfigReader.DEBUG) Log.i(logTag, "Not doing anything for url " + url);

                } else {
                    if (BuildConfigReader.DEBUG) Log.i(logTag, "Redirect URL found " + url);
                    try {
                        if (billingHelper.hasResult(url)) {
                            // Any status that does not equal SUCCESS takes the error branch, which
                            // keeps whichever of the two error codes are present for the result
                            // Intent.
                            ResultStatus resultVal = ResultStatus.valueOfSelf(billingHelper.getResult(url));
                            if (ResultStatus.SUCCESS.equals(resultVal)) {
                                if (billingHelper.hasBillingToken(url)) {
                                    billingToken = billingHelper.getBillingToken(url);
                                    if (BuildConfigReader.DEBUG) Log.i(logTag, "Found billingToken");
                                    success = true;
                                }
                            } else {
                                // 失敗コードがあれば保存
                                if (billingHelper.hasErrorCode(url)) {
                                    errorCode = billingHelper.getErrorCode(url);
                                }
                                // 失敗サービスコードがあれば保存
                                if (billingHelper.hasServiceErrorCode(url)) {
                                    serviceErrorCode = billingHelper.getServiceErrorCode(url);
                                }
                                if (BuildConfigReader.DEBUG) Log.i(logTag, "Error occurred error = " + errorCode + " serviceError = " + serviceErrorCode);
                            }

                            // Accounts are rechecked for every redirect that carries a result,
                            // success or failure; a redirect with no result skips this.
                            Context context = contextRef.get();
                            if (context != null) {
                                PremiumManager.getInstance().checkAccounts(context);
                            }
                        }

                    } catch (Exception e) {
                        if (BuildConfigReader.DEBUG) e.printStackTrace();
                    }
                }

            } finally {
                // Set in finally so that an empty URL or an exception still marks the flow as
                // over, which lets onResume close the screen.
                finished = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // 処理完了通知
            if (BuildConfigReader.DEBUG) Log.i(logTag, " ++++++++++++ Starting mainscreen again");
            // Only non-empty values become extras. For example, a SUCCESS redirect with a token
            // yields RESULT_OK with service_id and billing_token, while a failed one yields 3 with
            // service_id plus whichever error codes were found.
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(serviceId)) {
                intent.putExtra("service_id", serviceId);
            }
            if (!TextUtils.isEmpty(billingToken)) {
                intent.putExtra("billing_token", billingToken);
            }
            if (!TextUtils.isEmpty(errorCode)) {
                intent.putExtra("error_code", errorCode);
            }
            if (!TextUtils.isEmpty(serviceErrorCode)) {
                intent.putExtra("service_error_code", serviceErrorCode);
            }
            QuatefenBillingActivity.this.setResult(success ? RESULT_OK : 3, intent);
            finish();
        }
    }

    /**
     * Parses the authorization redirect off the UI thread, then on the UI thread either reports
     * failure or moves the WebView on to billing. When started without a URL, as after an OAuth2
     * error, it skips parsing and ends unauthenticated.
     */
    private class AuthTask extends AsyncTask<String, Void, String> {

        private boolean authenticated = false;
        private String errorCode = null;
        public AuthTask() {}

        @Override
        protected String doInBackground(String... params) {
            String url = (params != null && params.length > 0 ? params[0] : null);

            try {
                if (TextUtils.isEmpty(url)) {
                    if (BuildConfigReader.DEBUG) Log.i(logTag, "Not doing anything for url " + url);

                } else {
                    if (BuildConfigReader.DEBUG) Log.i(logTag, "Redirect URL found " + url);
                    try {
                        // A code parameter means authorization succeeded; otherwise an error
                        // parameter, if present, is kept for the failure Intent.
                        if (billingHelper.hasCode(url)) {
                            String code = billingHelper.getCode(url);
                            if (BuildConfigReader.DEBUG) Log.i(logTag, "Found code");
                            // requestToken performs network I/O, which is why it runs on this
                            // background thread.
                            String accessToken = billingHelper.requestToken(code);

                            sessionToken = null;
                            if (billingHelper.hasSessionToken(url)) {
                                sessionToken = billingHelper.getSessionToken(url);
                            }
                            authenticated = true;
                            return accessToken;

                        } else if (billingHelper.hasError(url)) {
                            errorCode = billingHelper.getError(url);
                        }

                    } catch (Exception e) {
                        if (BuildConfigReader.DEBUG) e.printStackTrace();
                    }
                }
            } finally {
                // finished stays false on success because the flow continues into billing, where
                // BillingTask sets it.
                if (!authenticated) {
                    finished = true;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The failure path returns result code 2 with service_id and, when found, error_code.
            // For example, after an OAuth2 error the task gets no URL, so errorCode stays null and
            // only service_id is sent.
            if (!authenticated) {
                if (BuildConfigReader.DEBUG) Log.i(logTag, "Failed to authentication for open billing.");
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(serviceId)) {
                    intent.putExtra("service_id", serviceId);
                }
                if (!TextUtils.isEmpty(errorCode)) {
                    intent.putExtra("error_code", errorCode);
                }
                QuatefenBillingActivity.this.setResult(2, intent);
                finish();

            } else {
                String billingUrl = billingHelper.buildBillingUrl(sessionToken);

                if (BuildConfigReader.DEBUG) Log.i(logTag, "Using billingUrl = " + billingUrl);

                // The client is swapped before loading so that the billing page's redirect is
                // matched against the billing redirect URI rather than the OAuth2 one.
                webView.setWebViewClient(new BillingRedirectClient(getServiceType().getBillingRedirectUri()));
                webView.loadUrl(billingUrl);
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each authorization page is hidden while it loads and shown when done. The exception is the
     * redirect, or a page after which the superclass reports an error; these stay hidden and
     * AuthTask is launched.
     */
    private class AuthRedirectClient extends OAuth2WebViewClient {

        private final String redirectUri;

        /**
         * OAuth2 W/V用HTTPクライアントを構築します。
         *
         * @param redirectUri リダイレクトURI
         * @param authServerUrl 本体サーバーの認証URL
         * @param accountName 認証アカウント名
         */
        public AuthRedirectClient(String redirectUri, String authServerUrl, String accountName) {
            super(authServerUrl, accountName);
            this.redirectUri = redirectUri;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (BuildConfigReader.DEBUG) Log.d(logTag, "onPageFinished : " + url + " handled = " + authHandled);
            CookieSyncManager.getInstance().sync();
            // hasError() comes from OAuth2WebViewClient; AuthTask is then started with no URL,
            // which always ends in the failure path.
            if (hasError()) {
                view.setVisibility(View.INVISIBLE);
                if (!authHandled) {
                    // The flag is checked again inside the lock and set right after execute, so a
                    // second onPageFinished for the same page does not launch another AuthTask.
                    synchronized (AuthRedirectClient.class) {
                        if (!authHandled) {
                            new AuthTask().execute();
                            authHandled = true;
                        }
                    }
                }
            } else if (url.startsWith(redirectUri)) {
                view.setVisibility(View.INVISIBLE);
                if (!authHandled) {
                    synchronized (AuthRedirectClient.class) {
                        if (!authHandled) {
                            new AuthTask().execute(url);
                            authHandled = true;
                        }
                    }
                }
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (BuildConfigReader.DEBUG) Log.d(logTag, "onPageStarted : " + url + " handled = " + authHandled);
            // Hiding on every page start keeps intermediate redirect pages out of sight until
            // onPageFinished decides whether to show them.
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Follows the same show and hide pattern as AuthRedirectClient, but matches by prefix so that
     * a redirect URL carrying result parameters still counts.
     */
    private class BillingRedirectClient extends WebViewClient {

        private final String redirectPrefix;

        /**
         * 課金処理用HTTPクライアントを構築します。
         *
         * @param redirectPrefix リダイレクトURIのprefix
         */
        public BillingRedirectClient(String redirectPrefix) {
            this.redirectPrefix = redirectPrefix;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (BuildConfigReader.DEBUG) Log.d(logTag, "onPageFinished : " + url + " handled = " + billingHandled);
            CookieSyncManager.getInstance().sync();
            if (url.startsWith(redirectPrefix)) {
                view.setVisibility(View.INVISIBLE);
                if (!billingHandled) {
                    synchronized (BillingRedirectClient.class) {
                        if (!billingHandled) {
                            // The task receives the WebView's context, which it keeps only through
                            // a weak reference.
                            new BillingTask(view.getContext()).execute(url);
                            billingHandled = true;
                        }
                    }
                }
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (BuildConfigReader.DEBUG) Log.d(logTag, "onPageStarted : " + url + " handled = " + billingHandled);
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Instantiates the helper class named by the service type through its (Context, HttpTransport,
     * BillingService, String) constructor, passing the purchase request as JSON. It needs
     * productId, sellingType and billingManager set first, as onCreate ensures. Any failure, such
     * as an unknown class or a missing constructor, is printed and returns null.
     */
    private RedirectParser createBillingHelper() {
        BillingService serviceType = getServiceType();
        String className = serviceType.getHelperClassName();
        try {
            PurchaseRequest purchaseRequest = new PurchaseRequest();
            purchaseRequest.productId = productId;
            purchaseRequest.sellingType = sellingType.value();
            purchaseRequest.resultUri = serviceType.getBillingRedirectUri();
            Class<?> cls = Class.forName(className);
            return (RedirectParser)cls.getConstructor(new Class[]{Context.class, HttpTransport.class, BillingService.class, String.class})
                    .newInstance(new Object[]{this, billingManager, serviceType, new JsonConverter().toJson(purchaseRequest)});
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps serviceId to a CarrierType, then to the BillingService with the same constant name, and
     * caches the result; if serviceId matches no carrier it returns null and tries again on the
     * next call.
     */
    protected BillingService getServiceType() {
        if (this.serviceType == null) {
            CarrierType carrierType = CarrierType.valueOfSelf(serviceId);
            if (carrierType != null) {
                this.serviceType = BillingService.valueOf(carrierType.name());
            }
        }
        return serviceType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BuildConfigReader.DEBUG) Log.i(logTag, "Starting task to purchase products.");

        // Setting RESULT_CANCELED first means any close before a task reports, including the early
        // return for missing extras, reaches the caller as a cancel.
        setResult(RESULT_CANCELED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        View container = findViewById(R.id.container);
        container.setBackgroundColor(ThemeManager.getInstance().getTheme().back_color);

        // IntentからサービスIDを探す
        if (TextUtils.isEmpty(serviceId = getIntent().getStringExtra("service_id"))) {
            if (BuildConfigReader.DEBUG) Log.d(logTag, "No extra: service_id");
        }

        // Intentから商品IDを探す
        if (TextUtils.isEmpty(productId = getIntent().getStringExtra("product_id"))) {
            if (BuildConfigReader.DEBUG) Log.d(logTag, "No extra: product_id");
        }

        // Intentから料金プランを探す
        if ((sellingType = PaymentRoute.valueOfSelf(getIntent().getIntExtra("selling_type", -1))) == null) {
            if (BuildConfigReader.DEBUG) Log.d(logTag, "No extra: selling_type");
        }

        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(productId) || sellingType == null) {
            finish();
            return;
        }

        // The transport must exist before createBillingHelper, which passes it to the helper's
        // constructor.
        billingManager = HttpTransportFactory.create();
        billingHelper = createBillingHelper();

        // WebViewを構成
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVisibility(View.VISIBLE);

        final String url = billingHelper.getAuthorizationUrl();
        if (BuildConfigReader.DEBUG) Log.i(logTag, "Using authorizationUrl = " + url);

        // createInstance has to run before the getInstance calls here, in onPause and onResume,
        // and in the web clients.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        cookieManager = CookieManager.getInstance();
        // The auth client gets the OAuth2 redirect URI, the authorization server URL and the
        // account name found by CooperationAccounts.
        webView.setWebViewClient(new AuthRedirectClient(getServiceType().getOauth2Params().getRederictUri(), getServiceType().getOauth2Params().getAuthorizationServerEncodedUrl(), CooperationAccounts.findAccountName(this)));
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // onCreateで早期終了した場合は未初期化のまま
        if (isFinishing() && cookieManager != null) {
            // Cookies are cleared only when the activity is really finishing, so recreation such
            // as a rotation keeps the sign-in session for the reloaded pages.
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
        }

        try {
            // The transport is shut down on every destroy, recreation included.
            if (billingManager != null) {
                billingManager.shutdown();
            }
        } catch (IOException e) {
            if (BuildConfigReader.DEBUG) e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with startSync in onCreate and onResume, so cookie syncing runs only between
        // resume and pause.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Keys are prefixed with the simple class name, for example
        // "QuatefenBillingActivity.mServiceId". An absent key restores null or false, which matches
        // save skipping empty strings.
        String prefix = this.getClass().getSimpleName();
        // 起動を跨いで復元可能なフィールドを退避・復元
        serviceId = (savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mServiceId") ? savedInstanceState.getString(prefix + ".mServiceId") : null);
        productId = (savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mProductId") ? savedInstanceState.getString(prefix + ".mProductId") : null);
        sellingType = (savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mSellingType") ? PaymentRoute.valueOfSelf(savedInstanceState.getInt(prefix + ".mSellingType")) : null);
        authHandled = (savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mAuthHandled") ? savedInstanceState.getBoolean(prefix + ".mAuthHandled") : false);
        billingHandled = (savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mBillingHandled") ? savedInstanceState.getBoolean(prefix + ".mBillingHandled") : false);
        finished = (savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mIsFinished") ? savedInstanceState.getBoolean(prefix + ".mIsFinished") : false);
        sessionToken = (savedInstanceState != null && savedInstanceState.containsKey(prefix + ".mSessionToken") ? savedInstanceState.getString(prefix + ".mSessionToken") : null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();

        if (BuildConfigReader.DEBUG) Log.i(logTag, "onResume called with " + finished);
        // For example, if BillingTask completed while the screen was in the background, the
        // resumed screen closes here, keeping whatever result was last set.
        if (finished) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String prefix = this.getClass().getSimpleName();
        // 起動を跨いで復元可能なフィールドを退避・復元
        if (!TextUtils.isEmpty(serviceId)) {
            outState.putString(prefix + ".mServiceId", serviceId);
        }
        if (!TextUtils.isEmpty(productId)) {
            outState.putString(prefix + ".mProductId", productId);
        }
        if (sellingType != null) {
            outState.putInt(prefix + ".mSellingType", sellingType.value());
        }
        outState.putBoolean(prefix + ".mAuthHandled", authHandled);
        outState.putBoolean(prefix + ".mBillingHandled", billingHandled);
        outState.putBoolean(prefix + ".mIsFinished", finished);
        if (!TextUtils.isEmpty(sessionToken)) {
            outState.putString(prefix + ".mSessionToken", sessionToken);
        }
    }
}
