/*
 * Shows the premium purchase page in a WebView and handles purchase actions coming from the page
 * and from a native purchase button. onCreateView picks the starting URL from saved state or the
 * mode argument. The WebView client then updates lastPageUrl after each finished load so it can be
 * saved and reused. Page JavaScript reaches startPurchase through the interface registered as
 * "android". The button either informs an existing premium user, opens a command choice whose
 * result returns through onActivityResult, or loads the choice-check page; returning from cloud
 * settings refreshes account state and the footer.
 */
package com.quatefen.open.market.premium;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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

import androidx.fragment.app.FragmentActivity;

import app.account.BrandId;

import app.market.ui.BillingBaseFragment;
import app.astro.DialogHelper;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.StringUtils;

import billing.PremiumManager;
import billing3.CarrierType;

import agreement.ContentViewBinder;
import agreement.DialogAsyncTask;

import com.quatefen.agenda.R;
import com.quatefen.open.CloudSettingActivity;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.dialog.ThemedAlertDialog;
import com.quatefen.sdk_ui.widget.JButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PremiumFragment extends BillingBaseFragment implements View.OnClickListener, View.OnKeyListener {
    /** LOG_TAG */
    private static final String TAG = PremiumFragment.class.getSimpleName();

    /**
     * URL of the most recently finished page, or the URL chosen at creation before any page
     * finishes; it is saved across recreation and read when deciding footer visibility.
     */
    private String lastPageUrl = null;

    private JButton purchaseButton;
    private WebView webView;
    private CookieManager cookieManager;

    /**
     * Both URL helpers let PremiumManager build a URI from a configured base URL and the given
     * context, then return it as a string.
     */
    private String getPremiumUrl(Context context) {
        return PremiumManager.getInstance().buildPremiumUri(context, BuildConfigReader.premiumPageUrl).toString();
    }

    private String getChoiceCheckUrl(Context context) {
        return PremiumManager.getInstance().buildPremiumUri(context, BuildConfigReader.premiumChoiceCheckUrl).toString();
    }

    /**
     * Treats a URL as the premium page when its authority and its last two path segments match the
     * configured premium URL. For example, a path ending in /x/y matches a configured path ending
     * in /x/y whatever comes before. The size checks run before any get call, so a path with fewer
     * than two segments returns false instead of indexing at -1.
     */
    private static boolean isPremiumUrl(String u) {
        Uri uri = Uri.parse(u);
        List<String> s = uri.getPathSegments();
        List<String> s2 = Uri.parse(BuildConfigReader.premiumPageUrl).getPathSegments();
        return CompareUtils.equalsOrBothEmpty(uri.getAuthority(), Uri.parse(BuildConfigReader.premiumPageUrl).getAuthority()) &&
                s.size() >= 2 && s2.size() >= 2 &&
                CompareUtils.equalsOrBothEmpty(s.get(s.size()-2), s2.get(s2.size()-2)) &&
                CompareUtils.equalsOrBothEmpty(s.get(s.size()-1), s2.get(s2.size()-1));
    }

    /**
     * The title is stored as a string resource id. mode is written only when non-null, so
     * onCreateView can use containsKey to tell "no mode" apart from any int value.
     */
    public static PremiumFragment newInstance(Integer mode) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.quatefen_premium);
        if (mode != null) {
            args.putInt("mode", mode);
        }
        PremiumFragment fragment = new PremiumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 決済
     */
    private void startPurchase(String carrierName, String data, String signature, String productId, String productName) {
        // The carrier name from the page is mapped to a CarrierType. Only GOOGLE_PLAY goes to the
        // path that also receives the signature and the parsed product name; every other carrier,
        // including one the mapping does not match, takes the shorter call.
        CarrierType carrier = CarrierType.valueOfSelf(carrierName);
        if (CarrierType.GOOGLE_PLAY.equals(carrier)) {
            // productId and productName are parsed with parseIntOrNull, so text that is not
            // numeric arrives as null.
            showPurchaseErrorFull(data, carrierName, signature, StringUtils.parseIntOrNull(productId), StringUtils.parseIntOrNull(productName), null);
        } else {
            showPurchaseErrorSimple(data, carrierName, StringUtils.parseIntOrNull(productId));
        }
    }

    /**
     * Registered on the WebView under the name "android" in onCreateView, so page scripts call
     * android.purchase(...). Android invokes such methods on a WebView background thread, not the
     * UI thread.
     */
    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void purchase(String carrier, String data, String signature, String productId, String productName) {
            if (BuildConfigReader.debug) {
                Log.d(TAG, "JS I/F purchase(" + carrier + " , " + data + " , " + signature + " , " + productId + " , " + productName + ")");
            }
            startPurchase(carrier, data, signature, productId, productName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cookie syncing is paused and resumed with the fragment's visibility; onCreateView also
        // starts it after creating the sync manager.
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
        // Only a non-empty URL is saved, so a restore without the key falls back to the default
        // premium page in onCreateView.
        if (!TextUtils.isEmpty(lastPageUrl)) {
            outState.putString("extras_last_page_url", lastPageUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result from the cloud settings screen launched for command 1. Account state is
            // rechecked only when the brand is purchased and the network is up.
            case 11:
                if (QuatefenApplication.getInstance().isPurchased(BrandId.QUATEFEN) && AppUtils.isNetworkConnected(getActivity())) {
                    // The URL is captured now, so the footer decision uses the page current at
                    // launch. The root view is held weakly so the background task does not keep a
                    // destroyed view alive.
                    final String h = lastPageUrl;
                    final WeakReference<View> g = new WeakReference<>(getView());
                    new DialogAsyncTask<Void, Void, Void>(getActivity(), this) {
                        @Override
                        protected Void doInBackground(Void... params) {
                            FragmentActivity c = getActivity();
                            if (c == null) {
                                return null;
                            }
                            try {
                                // Failures are swallowed and logged only in debug builds, so
                                // onPostExecute still runs and reevaluates the footer with
                                // whatever premium state results.
                                PremiumManager.getInstance().checkAccounts(c);
                            } catch (Exception e) {
                                if (BuildConfigReader.debug) {
                                    Log.e(TAG, "Failed to restore the premium state", e);
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            FragmentActivity c = getActivity();
                            if (c == null) {
                                return;
                            }
                            View root = g.get();
                            View v = (root == null ? null : root.findViewById(R.id.footer));
                            if (v != null) {
                                // Same footer rule as onPageStarted: the footer is shown only on
                                // the premium page while the user is not yet premium.
                                v.setVisibility(isPremiumUrl(h) && !PremiumManager.getInstance().isPremium(c) ? View.VISIBLE : View.GONE);
                            }
                        }
                    }.execute();
                }
                break;
            case 258:
                // A cancelled result or missing data yields -1, which matches neither command and
                // does nothing.
                int selectCommandId = (resultCode == Activity.RESULT_OK && data != null ? data.getIntExtra("select_command_id", -1) : -1);
                if (selectCommandId == 1) { // クラウド設定・プレミアム購入
                    Intent cloudIntent = new Intent(getActivity(), CloudSettingActivity.class);
                    cloudIntent.putExtra("quatefen_only", true);
                    // Request code 11 routes the return from cloud settings to the account recheck
                    // above.
                    startActivityForResult(cloudIntent, 11);
                } else if (selectCommandId == 2) { // キャリア決済状態確認
                    webView.loadUrl(getChoiceCheckUrl(getActivity()));
                }
                break;
        }
    }

    public class PremiumWebViewClient extends WebViewClient {
        public PremiumWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            lastPageUrl = url;
            String title = view.getTitle();
            View c = getView();
            if (c != null) {
                ContentViewBinder.setHeaderTitle(c, title);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The footer holding the purchase button is decided at page start, so it appears or
            // disappears before the new page finishes loading.
            View v = (getView() == null ? null : getView().findViewById(R.id.footer));
            if (v != null) {
                v.setVisibility(isPremiumUrl(url) && !PremiumManager.getInstance().isPremium(view.getContext()) ? View.VISIBLE : View.GONE);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links on the premium page's host stay inside the WebView. Any other host is handed
            // to an external launcher and the load is consumed by returning true. If the fragment
            // is detached, the default handling applies.
            if (CompareUtils.equalsOrBothEmpty(Uri.parse(url).getAuthority(), Uri.parse(BuildConfigReader.premiumPageUrl).getAuthority())) {
                return super.shouldOverrideUrlLoading(view, url);
            } else if (getActivity() != null) {
                agreement.AppUtils.launchUri(getActivity(), url);
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
    }

    public class PremiumChromeClient extends WebChromeClient {
        public PremiumChromeClient() {
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            final Activity a = getActivity();
            // Returning false lets the WebView handle the alert itself when there is no activity
            // or the message is empty.
            if (a == null || TextUtils.isEmpty(message)) {
                return false;
            } else {
                String t = view == null ? null : view.getTitle();
                if (TextUtils.isEmpty(t)) {
                    // Falls back to the app name when the page has no title.
                    t = a.getString(R.string.app_name);
                }
                new ThemedAlertDialog.ThemedBuilder(a)
                        .setTitle(t)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create().show();
                return true;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v == null ? -1 : v.getId()) {
            case R.id.purchase:
                FragmentActivity c = getActivity();
                if (c != null) {
                    // Three outcomes: an existing premium user gets an informational dialog; a
                    // user without the brand purchase chooses between two commands; a user who
                    // already has it goes straight to the choice-check page.
                    if (PremiumManager.getInstance().isPremium(c)) {
                        DialogHelper.showDialog(c, JAlertDialogFragment.newInstance(this, -1,
                                new JAlertDialogFragment.Builder()
                                .setTitle(R.string.confirm)
                                .setMessage(R.string.premiums__available_premium)
                                .setPositiveButton(R.string.close)));
                    } else if (!QuatefenApplication.getInstance().isPurchased(BrandId.QUATEFEN)) {
                        List<String> commandIds = new ArrayList<String>();
                        List<String> commands = new ArrayList<String>();
                        List<String> summaries = new ArrayList<String>();
                        // Command ids are parallel to the titles and summaries arrays: id 2 is the
                        // anonymous option and id 1 the account option, and onActivityResult
                        // branches on these same numbers.
                        commandIds.add(String.valueOf(2));
                        commands.add(getString(R.string.premiums__anonymous_purchase_title));
                        summaries.add(getString(R.string.premiums__anonymous_purchase_summary));
                        commandIds.add(String.valueOf(1));
                        commands.add(getString(R.string.premiums__account_purchase_title));
                        summaries.add(getString(R.string.premiums__account_purchase_summary));
                        Intent selectCommandIntent = new Intent(getActivity(), CommandSelectActivity.class);
                        selectCommandIntent.putExtra("title", getString(R.string.confirm));
                        selectCommandIntent.putExtra("command_ids", commandIds.toArray(new String[commandIds.size()]));
                        selectCommandIntent.putExtra("commands", commands.toArray(new String[commands.size()]));
                        selectCommandIntent.putExtra("summaries", summaries.toArray(new String[summaries.size()]));
                        selectCommandIntent.putExtra("show_footer", true);
                        // Request code 258 routes the selected command id back to
                        // onActivityResult.
                        startActivityForResult(selectCommandIntent, 258);

                    } else {
                        webView.loadUrl(getChoiceCheckUrl(c));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A back press on key-down moves back through WebView history and is consumed; at the
        // first page it returns false so normal back handling applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.webView != null && this.webView.canGoBack()) {
                this.webView.goBack();
                return true;
            }
        }
        return false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View c = inflater.inflate(R.layout.fragment_premium, container, false);

        Bundle args = getArguments();
        // URL priority is saved state first, then the mode argument, where 2 selects the
        // choice-check page and any other value selects the premium page, then the premium page
        // when nothing else gave a non-empty URL.
        if (savedInstanceState != null) {
            lastPageUrl = (!savedInstanceState.containsKey("extras_last_page_url") ? null : savedInstanceState.getString("extras_last_page_url"));
        } else if (args != null && args.containsKey("mode")) {
            if (args.getInt("mode") != 2) {
                lastPageUrl = getPremiumUrl(getActivity());
            } else {
                lastPageUrl = getChoiceCheckUrl(getActivity());
            }
        }
        if (TextUtils.isEmpty(lastPageUrl)) {
            lastPageUrl = getPremiumUrl(getActivity());
        }

        purchaseButton = (JButton) c.findViewById(R.id.purchase);
        purchaseButton.setOnClickListener(this);

        webView = (WebView) c.findViewById(R.id.webview);
        webView.setVisibility(View.VISIBLE);
        // WebView の設定
        CookieSyncManager.createInstance(getActivity());
        CookieSyncManager.getInstance().startSync();
        cookieManager = CookieManager.getInstance();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // JavaScript is enabled above so the page can call the interface registered here.
        webView.addJavascriptInterface(new JavascriptInterface(), "android");
        webView.setWebViewClient(new PremiumWebViewClient());
        webView.setWebChromeClient(new PremiumChromeClient());
        webView.loadUrl(lastPageUrl);

        View b = c.findViewById(R.id.header);
        if (b != null) {
            // The shared header is hidden on this screen, although onPageFinished still writes the
            // page title into it.
            b.setVisibility(View.GONE);
        }

        return c;
    }
}
