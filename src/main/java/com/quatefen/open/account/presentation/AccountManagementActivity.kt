/*
 * Shows the account edit page in a WebView and stops the user from touching it while a page is
 * loading. onCreate sets up the WebView and arms loadOnStart. The first onStart then asks the view
 * model for headers. The posted StartAccountManagement action loads the edit URL with those
 * headers. The same headers are kept on the web view client so it can reload the page once after a
 * 4xx answer. Progress callbacks switch the progress view, focus and touch blocking together, and
 * losing focus hides the keyboard.
 */
package com.quatefen.open.account.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.viewModels
import app.base.BaseActivity
import app.util.BuildConfigReader
import binding.ActivityAccountManagementBinding
import com.quatefen.agenda.R
import com.quatefen.open.account.view_model.AccountManagementViewModel
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment
import app.astro.DialogHelper

class AccountManagementActivity : Hilt_AccountManagementActivity(), View.OnFocusChangeListener, View.OnTouchListener {

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, AccountManagementActivity::class.java)
        }
    }

    private class AccountWebViewClient : WebViewClient() {

        // Set when the edit page answered with a 4xx status; the page is then loaded once more.
        private var reloadOnFinish = false
        // Set once that reload is sent, so a page that keeps failing is not loaded again and again.
        private var reloaded = false
        // Headers of the first load of the edit page; the reload sends them again.
        var headers: Map<String, String>? = null

        /**
         * The URL must equal the configured edit URL exactly, so a 404 on it returns true, while a
         * 500, or the same page with an added query string, returns false.
         */
        private fun isEditPageClientError(url: String, statusCode: Int): Boolean {
            return (url == BuildConfigReader.accountEditUrl
                    && statusCode in 400..499)
        }

        @Override
        override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            val url = request.url.toString()
            // Every HTTP error overwrites the flag, including errors for other resources, so a
            // later failing request for a different URL sets it back to false.
            reloadOnFinish = isEditPageClientError(url, errorResponse.statusCode)
        }

        @Override
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // The flag is cleared before reloading, and only the first error causes a reload; the
            // reload sends the headers of the first load.
            if (url == BuildConfigReader.accountEditUrl && reloadOnFinish && !reloaded) {
                reloadOnFinish = false
                reloaded = true
                // If no headers were stored, the reload sends an empty map.
                view.loadUrl(url, headers.orEmpty())
            }
        }

        @Override
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets this WebView load each link in place instead of passing it to
            // another app.
            return false
        }
    }

    private lateinit var binding: ActivityAccountManagementBinding

    /**
     * Set in onCreate and cleared by the first onStart, so initialize runs once per activity
     * instance rather than on every return to the foreground.
     */
    private var loadOnStart: Boolean = false
    /**
     * True while a page is loading; onTouch returns it, which consumes touches on the web view.
     */
    private var interceptTouch: Boolean = false
    private val webViewClient = AccountWebViewClient()

    private val viewModelDelegate = viewModels<AccountManagementViewModel>()
    private val viewModel: AccountManagementViewModel get() = viewModelDelegate.value

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val webView = binding.webView
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = webViewClient
        webView.webChromeClient = object : WebChromeClient() {
            @Override
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                handleLoadProgress(newProgress)
            }

            @Override
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                val df = JAlertDialogFragment.newInstance(null, -1,
                        JAlertDialogFragment.Builder()
                                .setTitle(R.string.confirm)
                                .setPositiveButton(R.string.ok)
                                .setMessage(message))
                DialogHelper.showDialog(this@AccountManagementActivity, df)
                // Cancelling at once lets the page script carry on without waiting for the
                // dialog's button.
                result.cancel()
                return true
            }
        }
        webView.onFocusChangeListener = this@AccountManagementActivity
        webView.setOnTouchListener(this)
    }

    private fun loadEditUrl(headers: Map<String, String>?) {
        webViewClient.headers = headers
        // With no headers, the one-argument loadUrl is used.
        if (headers == null) {
            binding.webView.loadUrl(BuildConfigReader.accountEditUrl)
        } else {
            binding.webView.loadUrl(BuildConfigReader.accountEditUrl, headers)
        }
    }

    private fun handleLoadProgress(progress: Int) {
        // 100 means loaded; any lower value, such as 40, shows the progress view, drops focus and
        // blocks touches.
        if (progress == 100) {
            binding.progressView.visibility = View.GONE
            binding.webView.requestFocus()
            interceptTouch = false
        } else {
            binding.webView.clearFocus()
            binding.progressView.visibility = View.VISIBLE
            interceptTouch = true
        }
    }

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountManagementBinding.inflate(layoutInflater).apply {
            setContentView(root)
            titleView.text = getString(R.string.app_name)
        }
        setupWebView()
        loadOnStart = true

        // LiveData hands the last posted action to a new observer, so after a recreation with the
        // same view model the edit URL is loaded again.
        viewModel.actions.observe(this) { action ->
            when(action) {
                is AccountManagementViewModel.Action.StartAccountManagement -> {
                    loadEditUrl(action.header)
                }
            }
        }
    }

    @Override
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (v != null) {
            when (v.id) {
                R.id.web_view -> {
                    // Losing focus, including the clearFocus done while a page loads, hides the
                    // soft keyboard for the web view's window.
                    if (!hasFocus) {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
                                as InputMethodManager
                        imm.hideSoftInputFromWindow(v.windowToken, 0)
                    }
                }
            }
        }
    }

    @Override
    override fun onStart() {
        super.onStart()
        if (loadOnStart) {
            loadOnStart = false
            viewModel.initialize()
        }
    }

    @Override
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return when(v?.id) {
            // Returning true consumes the event, so the WebView never receives it.
            R.id.web_view -> interceptTouch
            else -> false
        }
    }
}
