/*
 * Runs a subscription cancellation for a carrier billing service inside a WebView and reports the
 * outcome to the caller as an activity result. onCreate reads the service and order ids from the
 * intent, builds an HTTP transport and a RedirectParser created by reflection, and loads the
 * cancellation URL that the parser builds. CancelRedirectClient watches each finished page. On an
 * error, or on a URL under the provider's cancel redirect URI, it starts one CancelTask. That task
 * parses the result, billing token and error codes from the URL, triggers an account check, then
 * sets the result and finishes. cancelHandled and isFinished survive recreation, so the task
 * starts once and a recreated screen still closes after it.
 */
package com.quatefen.open.billing.quatefen;

import android.app.Activity;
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

import com.quatefen.agenda.R;

import app.base.BaseActivity;
import app.theme.ThemeManager;
import app.calendar.query.CooperationAccounts;
import billing.PremiumManager;
import billing3.BillingService;
import billing3.CarrierType;
import billing3.RedirectParser;
import billing3.ResultStatus;
import app.util.BuildConfigReader;
import oauth2.OAuth2WebViewClient;
import com.google.api.client.http.HttpTransport;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import http.HttpTransportFactory;

/**
 * QUATEFEN 端末側課金キャンセル処理
 */
public class QuatefenBillingCancelActivity extends BaseActivity {
	private static final String logTag = "QuatefenBillingCancelActivity";

	/**
	 * HTTP transport created in onCreate, passed to the helper's constructor, and shut down in
	 * onDestroy.
	 */
	private HttpTransport billingService;
	private BillingService billingProvider;
	/**
	 * Built by createHelper; it makes the cancellation URL and reads the result fields from the
	 * redirect URL.
	 */
	private RedirectParser cancelHelper;
	private WebView webView;
	private String serviceId = null;
	private String orderId = null;
	/**
	 * Set when the first CancelTask starts and saved in instance state, so repeated page-finished
	 * callbacks or a recreated activity do not start a second task.
	 */
	private boolean cancelHandled = false;
	/**
	 * Set by CancelTask in a finally block, so it becomes true even when parsing throws; onResume
	 * finishes the activity whenever it is set.
	 */
	private boolean isFinished = false;

	/**
	 * The extra keys here must match the ones onCreate reads; an empty value for either one makes
	 * the activity finish at once.
	 */
	public static Intent createIntent(Context context, String serviceId, String orderId) {
		Intent intent = new Intent(context, QuatefenBillingCancelActivity.class);
		//サービス識別子
		intent.putExtra("service_id", serviceId);
		//注文識別子
		intent.putExtra("order_id", orderId);
		return intent;
	}

	/**
	 * 購読課金プロバイダを返す
	 */
	protected BillingService getBillingProvider() {
		// Resolved lazily from serviceId and cached; it picks the BillingService whose name equals
		// the carrier type's name. If no CarrierType matches, the field stays null and the lookup
		// is repeated on the next call, so this must run after onCreate has read serviceId.
		if(billingProvider == null) {
			CarrierType carrierType = CarrierType.valueOfSelf(serviceId);
			if(carrierType != null) {
				billingProvider = BillingService.valueOf(carrierType.name());
			}
		}
		return billingProvider;
	}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(BuildConfigReader.debug) {
            Log.i(logTag, "Starting task to cancel purchases.");
        }
        // Default result, so finishing early on missing extras, or leaving before the flow
        // completes, reports a cancel to the caller.
        setResult(Activity.RESULT_CANCELED);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);
        findViewById(R.id.container).setBackgroundColor(
                ThemeManager.getInstance().getTheme().back_color);

        serviceId = getIntent().getStringExtra("service_id");
        if(TextUtils.isEmpty(serviceId)) {
        	if(BuildConfigReader.debug) Log.d(logTag, "No extra: service_id");
        }
        orderId = getIntent().getStringExtra("order_id");
        if(TextUtils.isEmpty(orderId)) {
        	if(BuildConfigReader.debug) Log.d(logTag, "No extra: order_id");
        }
        // Both ids are required: serviceId selects the provider and orderId goes into the
        // cancellation URL.
        if(TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(orderId)) {
            finish();
            return;
        }
        // The transport must exist before createHelper runs, because it is handed to the helper's
        // constructor.
        billingService = HttpTransportFactory.create();
        this.cancelHelper = createHelper();
        this.webView = (WebView)findViewById(R.id.webview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setVisibility(View.VISIBLE);
        final String cancellationUrl = this.cancelHelper.buildCancelUrl(this.orderId);
        if(BuildConfigReader.debug)Log.i(logTag, "Using cancellationUrl = " + cancellationUrl);

        // Cookie syncing starts here and in onResume and stops in onPause; each finished page also
        // forces a sync.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        cookieManager = CookieManager.getInstance();

        // The redirect URI decides when the flow is done; the cancel URL and the account name go
        // to the base OAuth2 client.
        this.webView.setWebViewClient(
            new CancelRedirectClient(getBillingProvider().getCancelRedirectUri(), getBillingProvider().getCancelUrl(), CooperationAccounts.findAccountName(this)));
        this.webView.loadUrl(cancellationUrl);
    }

    private CookieManager cookieManager;
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cookies are cleared only when the activity is really finishing, not when it is recreated
        // for a configuration change, so a recreated page keeps its session. The transport is shut
        // down either way, and an IOException is only printed in debug builds.
        if (isFinishing() && cookieManager != null) {
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
        }
        try {
			if (billingService != null) {
				billingService.shutdown();
			}
		} catch (IOException e) {
			if(BuildConfigReader.debug) e.printStackTrace();
		}
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final String tag = getClass().getSimpleName();
        // Saved values replace the ones onCreate read from the intent; a missing key yields null
        // for the ids and false for the flags.
        this.serviceId = savedInstanceState != null && savedInstanceState.containsKey(tag + ".mServiceId") ?
        		savedInstanceState.getString(tag + ".mServiceId") : null;
        this.orderId = savedInstanceState != null && savedInstanceState.containsKey(tag + ".mOrderId") ?
        		savedInstanceState.getString(tag + ".mOrderId") : null;
        this.cancelHandled = savedInstanceState != null && savedInstanceState.containsKey(tag +
                ".mCancelHandled") ? savedInstanceState.getBoolean(tag + ".mCancelHandled") : false;
        this.isFinished = savedInstanceState != null && savedInstanceState.containsKey(tag +
        		".mIsFinished") ? savedInstanceState.getBoolean(tag + ".mIsFinished") : false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
        if(BuildConfigReader.debug) {
        	Log.i(logTag, "onResume called with " + this.isFinished);
        }
        // If CancelTask completed while this instance was in the background or before recreation,
        // the screen closes as soon as it resumes.
        if(this.isFinished) {
        	finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final String tag = getClass().getSimpleName();
        // Empty ids are not written, so restoring gives null for them.
        if(!TextUtils.isEmpty(this.serviceId)) {
        	outState.putString(tag + ".mServiceId", this.serviceId);
        }
        if(!TextUtils.isEmpty(this.orderId)) {
        	outState.putString(tag + ".mOrderId", this.orderId);
        }
        outState.putBoolean(tag + ".mCancelHandled", this.cancelHandled);
        outState.putBoolean(tag + ".mIsFinished", this.isFinished);
    }

    /**
     * Starts the cancel task once an error page or the redirect URI is reached.
     */
    private class CancelRedirectClient extends OAuth2WebViewClient {
        private final String redirectUri;

        public CancelRedirectClient(String redirectUri, String homeUrl, String accountName) {
            super(homeUrl, accountName);
        	this.redirectUri = redirectUri;
        }

        @Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if(BuildConfigReader.debug) Log.d(logTag, "onPageFinished : " + url + " handled = " + cancelHandled);
            CookieSyncManager.getInstance().sync();

            // On an error the task runs without a URL, so it only marks the flow finished and
            // returns result 2 with just service_id.
            if (hasError()) {
				view.setVisibility(View.INVISIBLE);
            	// Unfortunately, this get called multiple times.
            	if (!cancelHandled) {
            		// Checked again inside the lock so that two callbacks racing past the outer
            		// check still start only one task.
            		synchronized(CancelRedirectClient.class) {
            			if (!cancelHandled) {
            				new CancelTask(view.getContext()).execute();
            				cancelHandled = true;
            			}
            		}
            	}
            } else if (url.startsWith(this.redirectUri)) {
				view.setVisibility(View.INVISIBLE);

				// Unfortunately, this get called multiple times.
            	if (!cancelHandled) {
            		synchronized(CancelRedirectClient.class) {
            			if (!cancelHandled) {
            				new CancelTask(view.getContext()).execute(url);
            				cancelHandled = true;
            			}
            		}
            	}
            }else {
				// Only ordinary pages are shown: onPageStarted hides the view on every navigation,
				// and this makes it visible again.
				view.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if(BuildConfigReader.debug) Log.d(logTag, "onPageStarted : " + url + " handled = " + cancelHandled);
			view.setVisibility(View.INVISIBLE);
		}
	}

    private class CancelTask extends AsyncTask<String, Void, Void> {
        private boolean success = false;
        private String billingToken = null;
        private String errorCode = null;
        private String serviceErrorCode = null;
        private final WeakReference<Context> contextRef;

        public CancelTask(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            String cancelVerificationUrl = null;
            if (null != params && 0 < params.length) {
                cancelVerificationUrl = params[0];
            }
            try {
	            if (TextUtils.isEmpty(cancelVerificationUrl)) {
	            	if(BuildConfigReader.debug)Log.i(logTag, "Not doing anything for " + "url " + cancelVerificationUrl);
	            } else {
                    if(BuildConfigReader.debug)Log.i(logTag, "Redirect URL found " + cancelVerificationUrl);
                    try {
                        // Results are handled only when the URL carries one. Success needs both a
                        // SUCCESS status and a billing token, so a SUCCESS without a token leaves
                        // success false and records no error codes.
                        if (cancelHelper.hasResult(cancelVerificationUrl)) {
                            final String status = cancelHelper.getResult(cancelVerificationUrl);
                            if (ResultStatus.SUCCESS.equals(ResultStatus.valueOfSelf(status))) {
                                if (cancelHelper.hasBillingToken(cancelVerificationUrl)) {
                                    this.billingToken = cancelHelper.getBillingToken(cancelVerificationUrl);
                                    if(BuildConfigReader.debug)Log.i(logTag, "Found billingToken = " + billingToken);
                                    this.success = true;
                                }
                            } else {
                            	if (cancelHelper.hasErrorCode(cancelVerificationUrl)) {
                            		this.errorCode = cancelHelper.getErrorCode(cancelVerificationUrl);
                            	}
                            	if (cancelHelper.hasServiceErrorCode(cancelVerificationUrl)) {
                            		this.serviceErrorCode = cancelHelper.getServiceErrorCode(cancelVerificationUrl);
                            	}
                            	if(BuildConfigReader.debug)Log.i(logTag, "Error occurred error = " + errorCode + " serviceError = " + serviceErrorCode);
                            }
                            // The account check runs after any parsed result, success or not, and
                            // is skipped if the context has been collected.
                            Context context = this.contextRef.get();
                            if (null != context) {
                                PremiumManager.getInstance().checkAccounts(context);
                            }
                        }
                    } catch (Exception e) {
                        if(BuildConfigReader.debug) e.printStackTrace();
                    }
                }
            } finally {
            	// Set in finally so onResume can close the screen even if the task body fails.
            	isFinished = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unusedResult) {
            if(BuildConfigReader.debug)Log.i(logTag, " ++++++++++++ Starting mainscreen again");
			Intent resultIntent = new Intent();
			if(!TextUtils.isEmpty(serviceId)) {
				resultIntent.putExtra("service_id", serviceId);
			}
			if(!TextUtils.isEmpty(billingToken)) {
				resultIntent.putExtra("billing_token", billingToken);
			}
			if(!TextUtils.isEmpty(errorCode)) {
				resultIntent.putExtra("error_code", errorCode);
			}
			if(!TextUtils.isEmpty(serviceErrorCode)) {
				resultIntent.putExtra("service_error_code", serviceErrorCode);
			}
	        // The result is RESULT_OK when a token was found, otherwise the literal 2, which
	        // differs from both RESULT_OK and RESULT_CANCELED. The extras carry only non-empty
	        // values. For example, a redirect with an error status and an error code gives result
	        // 2 with service_id and error_code.
	        setResult((success) ? Activity.RESULT_OK : 2, resultIntent);
            finish();
        }
    }

    /**
     * 支払いHelperを生成
     */
    private RedirectParser createHelper() {
        // The helper class is named by the provider and needs a public (Context, HttpTransport,
        // BillingService) constructor. A reflection failure is printed and yields null.
        BillingService service = getBillingProvider();
        String helperClassName = service.getHelperClassName();
        try {
            Constructor<?> constructor = Class.forName(helperClassName).getConstructor(
                            new Class[]{Context.class, HttpTransport.class, BillingService.class});
            return (RedirectParser) constructor.newInstance(this, this.billingService, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
