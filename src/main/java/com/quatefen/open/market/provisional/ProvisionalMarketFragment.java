/*
 * Shows the web store in a WebView and lets the page register free products through a JavaScript
 * bridge. onCreateView restores earlier subscriptions, sets up cookies and the "android" bridge,
 * and loads a store URL carrying locale, version and platform parameters. When a page script calls
 * present(id), a confirmation dialog opens; confirming it in onDialogClick starts
 * subscribeProduct, which registers the product with the billing manager in the background. Each
 * success is appended to subscribedProducts, the whole list is set as the activity result, and the
 * list is saved and restored across recreation. Links to other hosts open outside the WebView, and
 * the back key steps back through the page history.
 */
package com.quatefen.open.market.provisional;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.AppUtils;
import agreement.DialogAsyncTask;

import app.analytics.FlurryTracker;
import app.astro.DialogHelper;
import app.base.BaseFragment2;

import app.util.BuildConfigReader;
import app.util.CompareUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.billing.ProvisionalProductBillingManager;
import com.quatefen.open.billing.ProvisionalProductDto;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.dialog.ThemedAlertDialog;

import types.Platform;
import types2.PurchaseType;

import java.util.ArrayList;
import java.util.Locale;

public class ProvisionalMarketFragment extends BaseFragment2 implements JAlertDialogFragment.ClickListener, View.OnKeyListener {

    private static final String LOG_TAG = ProvisionalMarketFragment.class.getSimpleName();

    /**
     * One key serves two uses: the saved-state bundle entry and the result Intent extra that
     * carries the subscribed products.
     */
    private static final String ARG_SUBSCRIBE_PRODUCTS = "arg_subscribe_products";

    private WebView webView;
    private CookieManager cookieManager;
    /**
     * Grows by one for each successful subscription and survives recreation through
     * onSaveInstanceState; every success sends the whole list as the activity result.
     */
    private ArrayList<ProvisionalProductDto> subscribedProducts = new ArrayList<>();

    /**
     * ストアのURLを構築する
     * @param context コンテキスト
     * @return URL
     */
    private String buildStoreUrl(Context context) {
        // buildUpon keeps anything already in the configured URL, and each appendQueryParameter
        // call below adds to it.
        Uri.Builder builder = Uri.parse(BuildConfigReader.webStoreUrl).buildUpon();
        Locale locale = Locale.getDefault();

        String version = null, pkg = null;
        // If the package lookup fails, the error is logged only in debug builds and the URL is
        // still built with whatever values were obtained.
        try {
            pkg = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(pkg, 0);
            int versionCode = pInfo.versionCode;
            version = pInfo.versionName;
        } catch (Exception e) {
            if ( BuildConfigReader.debug ) {
                Log.e(LOG_TAG, "failed to get version code.", e);
            }
        }

        // Example: with a default locale of ja_JP this adds lcc=JP, and the next line adds lcl=ja.
        builder.appendQueryParameter("lcc", locale.getCountry());
        builder.appendQueryParameter("lcl", locale.getLanguage());
        builder.appendQueryParameter("appVer", version);
        builder.appendQueryParameter("osVer", Build.VERSION.RELEASE);
        builder.appendQueryParameter("pf", Platform.ANDROID.value());
        builder.appendQueryParameter("appPkg", pkg);

        return builder.build().toString();
    }

    /**
     * The only argument set is the market string resource id, stored under "title".
     */
    public static ProvisionalMarketFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.market);

        ProvisionalMarketFragment fragment = new ProvisionalMarketFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * 購入確認ダイアログを表示する
     */
    private void showPurchaseDialog(String productId) {
        // An empty or null id from the page opens an error dialog (request 259) instead of the
        // confirmation.
        if (TextUtils.isEmpty(productId)) {
            JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 259,
                    new JAlertDialogFragment.Builder()
                            .setTitle(R.string.error)
                            .setMessage(R.string.error_download_explanation)
                            .setPositiveButton(R.string.ok));
            DialogHelper.showDialog(getActivity(), fragment);
        } else {
            // The id travels in the dialog data, so onDialogClick can read it back under the same
            // key; 257 is the only request id onDialogClick acts on.
            Bundle args = new Bundle();
            args.putString("alert_params_product_id", productId);

            JAlertDialogFragment fragment = JAlertDialogFragment.newInstance(this, 257,
                    new JAlertDialogFragment.Builder()
                            .setTitle(R.string.confirm)
                            .setMessage(R.string.confirm_download_explanation)
                            .setPositiveButton(R.string.ok)
                            .setNegativeButton(R.string.cancel)
                            .setData(args));
            DialogHelper.showDialog(getActivity(), fragment);
        }
    }

    /**
     * 商材を購入する
     */
    private void subscribeProduct(final String productId) {
        // The task does the registration off the main thread: doInBackground returns the product
        // on success or null on any failure, and onPostExecute branches on that value.
        new DialogAsyncTask<Void, Void, ProvisionalProductDto>(getActivity(), this) {
            @Override
            protected ProvisionalProductDto doInBackground(Void... params) {
                // If the fragment is detached, nothing is registered and null is returned, which
                // onPostExecute handles as a failure.
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return null;
                }

                // Builds a product record with PurchaseType.FREE for the requested id; the same
                // record is passed to addProduct and returned on success.
                final ProvisionalProductDto productDto = ProvisionalProductDto.forProduct(productId, PurchaseType.FREE, true);
                try {
                    ProvisionalProductBillingManager.getInstance().addProduct(activity, productDto.productId, productDto, true);
                    return productDto;
                } catch (Exception e) {
                    if ( BuildConfigReader.debug ) {
                        Log.e(LOG_TAG, String.format("Failed to subscribe for product. [%s]", productId), e);
                    }
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ProvisionalProductDto subscribedProduct) {
                super.onPostExecute(subscribedProduct);

                FragmentActivity activity = getActivity();
                Fragment fragment = getFragment();
                // If the activity or the fragment is gone when the task finishes, no dialog,
                // result or event is produced.
                if (activity != null && fragment != null) {
                    if (subscribedProduct == null) {
                        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 259,
                                new JAlertDialogFragment.Builder()
                                        .setTitle(R.string.error)
                                        .setMessage(R.string.error_download_explanation)
                                        .setPositiveButton(R.string.ok)));
                    } else {
                        // The result carries the accumulated list, not just this product, so after
                        // two successful purchases the caller receives both.
                        subscribedProducts.add(subscribedProduct);
                        final Intent data = new Intent();
                        data.putParcelableArrayListExtra(ARG_SUBSCRIBE_PRODUCTS, subscribedProducts);
                        activity.setResult(Activity.RESULT_OK, data);

                        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, 258,
                                new JAlertDialogFragment.Builder()
                                        .setTitle(R.string.quatefen_market)
                                        .setMessage(activity.getString(R.string.markets__succeed_purchase))
                                        .setPositiveButton(R.string.ok)));

                        // Sends an analytics event; contentType is reported as null when the
                        // product has none.
                        FlurryTracker.getInstance().sendEventWithKeyValues("content_download", new String[][]{
                                new String[]{ "legacyId", productId },
                                new String[]{ "contentType", subscribedProduct.contentType == null ? null : String.valueOf(subscribedProduct.contentType.value()) }
                        });
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cookie syncing pauses while the fragment is not resumed; onResume starts it again.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onResume() {
        super.onResume();

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-empty list is saved; onCreateView refills the list only when this key is
        // present.
        if (!subscribedProducts.isEmpty()) {
            outState.putParcelableArrayList(ARG_SUBSCRIBE_PRODUCTS, subscribedProducts);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_provisional_market, container, false);
        getArguments();

        // The list is cleared before any restore so that entries already in the field are not
        // duplicated.
        if (savedInstanceState != null) {
            subscribedProducts.clear();
            if (savedInstanceState.containsKey(ARG_SUBSCRIBE_PRODUCTS)) {
                ArrayList<ProvisionalProductDto> products = savedInstanceState.getParcelableArrayList(ARG_SUBSCRIBE_PRODUCTS);
                subscribedProducts.addAll(products);
            }
        }

        webView = (WebView) view.findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);

        // createInstance must run before any CookieSyncManager.getInstance call; onCreateView runs
        // before onResume and onPause, which both rely on it.
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
        cookieManager = CookieManager.getInstance();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Exposes JavascriptInterface to page scripts as the global "android", so a page calls
        // android.present(id); this works only because JavaScript is enabled on the line above.
        webView.addJavascriptInterface(new JavascriptInterface(), "android");
        webView.setWebViewClient(new MarketWebViewClient());
        webView.setWebChromeClient(new AlertWebChromeClient());

        String storeUrl = buildStoreUrl(getActivity());
        webView.loadUrl(storeUrl);
        return view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only a BACK key-down is consumed, and only when the WebView has history; returning false
        // leaves every other key to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onDialogClick(int requestId, Bundle params, DialogInterface dialog, int which) {
        // Only the positive button of request 257 starts a subscription; other request ids and
        // buttons do nothing here.
        switch (requestId) {
            case 257:
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String productId = null;
                        if (params != null && params.containsKey("alert_params_product_id")) {
                            productId = params.getString("alert_params_product_id");
                        }
                        // An empty id after confirmation is ignored without any message.
                        if (!TextUtils.isEmpty(productId)) {
                            subscribeProduct(productId);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * ダイアログ表示用のWebChromeClient
     */
    public class AlertWebChromeClient extends WebChromeClient {
        /**
         * Shows page alert() calls as a themed native dialog that can only be closed with OK.
         * Returning true tells the WebView the alert is handled; returning false (no activity or
         * an empty message) leaves the default behaviour.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            Activity activity = getActivity();
            if (activity != null && !TextUtils.isEmpty(message)) {
                // Uses the page title, falling back to the app name when the view or its title is
                // missing.
                String title = view == null ? null : view.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = activity.getString(R.string.app_name);
                }

                new ThemedAlertDialog.ThemedBuilder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Keeps navigation on the configured store's authority inside the WebView and sends every
     * other authority to an external handler.
     */
    public class MarketWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri marketUri = Uri.parse(BuildConfigReader.webStoreUrl);
            Uri uri = Uri.parse(url);
            // ストア以外のURLは外部で開く
            if (CompareUtils.equalsOrBothEmpty(uri.getAuthority(), marketUri.getAuthority())) {
                // Matching authorities, or both empty, load normally inside the WebView.
                return super.shouldOverrideUrlLoading(view, url);
            } else if (getActivity() != null) {
                // Returning true stops the WebView from loading the foreign URL after
                // AppUtils.launchUri has handed it off.
                AppUtils.launchUri(getActivity(), url);
                return true;
            } else {
                // With no activity to launch from, the URL falls back to the default WebView
                // handling.
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    /**
     * Bridge object; only methods with the JavascriptInterface annotation are reachable from page
     * scripts.
     */
    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void present(String productId) {
            showPurchaseDialog(productId);
        }
    }
}
