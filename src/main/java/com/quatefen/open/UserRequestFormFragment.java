/*
 * Collects a free-text request, recommendation or report and posts it as a form to an inquiry
 * endpoint, then shows a success or error dialog. onCreateView resolves the request type from
 * saved state or the "mode" argument, adapts the hint and description to it, and wires the
 * buttons. onClick validates the message as required and at most 400 characters before a
 * dialog-backed task calls InquiryApiClient.submitInquiry off the main thread. The client builds
 * the URL from a fixed endpoint, adds gender, locale, app and OS fields, and parses the reply; a
 * status other than "ok" counts as failure.
 */
package com.quatefen.open;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import agreement.DialogAsyncTask;
import app.files.AppContextWrapper;
import app.files.BaseApiClient;
import app.files.HttpLogInterceptor;
import app.base.BaseFragment2;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JTextView;
import app.util.BuildConfigReader;
import app.util.StringUtils;
import app.astro.DialogHelper;
import model.InquiryResponse;
import app.filedownload.PathTemplate;
import app.prefs.GeneralPreferences;
import types.Platform;
import types2.TargetGender;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.UrlEncodedContent;

/**
 * ユーザーリクエスト入力フォーム
 */
@Deprecated
public class UserRequestFormFragment extends BaseFragment2 implements View.OnClickListener, JAlertDialogFragment.ClickListener {
    private static final String TAG = UserRequestFormFragment.class.getSimpleName();

    private JButton submitButton, cancelButton;
    private JTextView informationView;
    private JEditText messageInput;

    /**
     * Maps the integer mode passed in arguments to the name sent as the form's type field.
     */
    private enum RequestType {
        REQUEST(1, "request"),
        RECOMMEND(2, "recommend"),
        REPORT(3, "report");

        /**
         * Boxed, so value().equals can compare against a possibly null Integer read from a bundle.
         */
        private final Integer code;
        private final String wireName;

        RequestType(int code, String wireName) {
            this.code = code;
            this.wireName = wireName;
        }

        public Integer value() {
            return this.code;
        }

        /**
         * An unknown or null value falls back to REQUEST. For example, mode 2 gives RECOMMEND,
         * while mode 7 or a missing key gives REQUEST.
         */
        public static RequestType valueOfSelf(Integer value) {
            for (RequestType type : values()) {
                if (type.value().equals(value)) {
                    return type;
                }
            }
            return REQUEST;
        }
    }
    /**
     * Set in onCreateView. Text choices treat any value other than RECOMMEND, including null, as
     * the request wording.
     */
    private RequestType requestType;

    /**
     * インスタンス生成
     *
     * @param mode リクエスト種別
     */
    public static UserRequestFormFragment newInstance(Integer mode) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.recommend_request);
        // A null mode leaves the key out, and the missing key later resolves to REQUEST.
        if (mode != null) {
            args.putInt("mode", mode);
        }

        UserRequestFormFragment fragment = new UserRequestFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (requestType != null) {
            // The type is saved as its integer code so valueOfSelf can restore it.
            outState.putInt("mode", requestType.value());
        }
    }

    /**
     * Runs after onCreateView, so informationView is already assigned when its alpha is lowered.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 説明文字色を薄めに
        this.informationView.setColorAlpha(220);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither button.
        int id = v == null ? -1 : v.getId();
        if (id == R.id.cancel) {
            getActivity().finish();
        } else if (id == R.id.submit) {
            // The type and text are copied into final locals so the anonymous task can capture
            // them.
            final RequestType type = this.requestType;
            EditText view = this.messageInput;
            final String message = view == null ? null : view.getText().toString();
            // Empty or null text shows the required-field error and sends nothing. The wording
            // depends on whether the type is RECOMMEND.
            if (TextUtils.isEmpty(message)) {
                // 入力必須
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder()
                        .setTitle(R.string.error)
                        .setMessage(RequestType.RECOMMEND.equals(requestType) ? R.string.user_requests__error_form_recommend_message_missing : R.string.user_requests__error_form_request_message_missing)
                        .setPositiveButton(R.string.ok)
                );
                // Dialog id -1 is not handled by onDialogClick, so dismissing this error keeps the
                // form open.
                DialogHelper.showDialog(getActivity(), dialog);
            } else if (!StringUtils.isEmptyOrWithinLength(message, 400)) {
                // 長さ制限
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, -1, new JAlertDialogFragment.Builder()
                        .setTitle(R.string.error)
                        .setMessage(getString(RequestType.RECOMMEND.equals(requestType) ? R.string.user_requests__error_form_recommend_message_length : R.string.user_requests__error_form_request_message_length, 400))
                        .setPositiveButton(R.string.ok)
                );
                // Text longer than 400 characters gets the length error, with 400 filled into the
                // message, and nothing is sent.
                DialogHelper.showDialog(getActivity(), dialog);
            } else {
                // 送信
                new DialogAsyncTask<Void, Void, InquiryResponse>(getActivity(), this) {
                    @Override
                    protected InquiryResponse doInBackground(Void... voids) {
                        // Returns null without sending when no activity is available.
                        Context context = getActivity();
                        if (context == null) {
                            return null;
                        }
                        try {
                            // An IOException, including HTTP error statuses rethrown by the
                            // client, becomes a null result here.
                            return new InquiryApiClient(context).submitInquiry(type, message);
                        } catch (IOException e) {
                            if (BuildConfigReader.debug) {
                                Log.e(TAG, "Failed to request.", e);
                            }
                        }
                        return null;
                    }
                    @Override
                    protected void onPostExecute(InquiryResponse result) {
                        super.onPostExecute(result);
                        FragmentActivity activity = getActivity();
                        Fragment fragment = getFragment();
                        if (activity == null || fragment == null) {
                            return;
                        }
                        // A null result, or any status other than "ok" ignoring case, shows the
                        // server error and leaves the form open.
                        if (result == null || !"ok".equalsIgnoreCase(result.status)) {
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.user_requests__error_form_request_server_error)
                                    .setPositiveButton(R.string.ok)
                            );
                            DialogHelper.showDialog(activity, dialog);
                        } else {
                            // 完了表示
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(fragment, 1, new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.completed)
                                    .setMessage(RequestType.RECOMMEND.equals(requestType) ?
                                            R.string.recommend_request_completed :
                                            R.string.feature_request_completed)
                                    .setPositiveButton(R.string.ok)
                            );
                            // Dialog id 1 makes onDialogClick finish the activity on any click of
                            // this dialog.
                            DialogHelper.showDialog(activity, dialog);
                        }
                    }
                }.execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ソフトウェアキーボードは初期状態で非表示
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The keyboard starts hidden, and the focus listener below switches it to always visible
        // once the input gains focus.
        View view = inflater.inflate(R.layout.fragment_user_request_form, container, false);
        Bundle args = getArguments();

        // View取得
        this.submitButton = view.findViewById(R.id.submit);
        this.cancelButton = view.findViewById(R.id.cancel);
        this.informationView = view.findViewById(R.id.information);
        this.messageInput = view.findViewById(R.id.message);

        // リクエスト種別
        if (savedInstanceState != null) {
            // Saved state is preferred over arguments. A missing key passes null, which
            // valueOfSelf turns into REQUEST.
            this.requestType = RequestType.valueOfSelf(savedInstanceState.containsKey("mode") ? savedInstanceState.getInt("mode") : null);
        } else if (args != null) {
            this.requestType = RequestType.valueOfSelf(args.containsKey("mode") ? args.getInt("mode") : null);
        }

        // ボタン
        this.submitButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        // Only RECOMMEND shows the description; other types hide it and use the request hint.
        if (RequestType.RECOMMEND.equals(requestType)) {
            this.informationView.setText(R.string.recommend_request_description);
            this.informationView.setVisibility(View.VISIBLE);
            this.messageInput.setHint(R.string.user_requests__form_recommend_hint);
        } else {
            this.informationView.setText("");
            this.informationView.setVisibility(View.GONE);
            this.messageInput.setHint(R.string.user_requests__form_request_hint);
        }

        // フォーカス時にソフトウェアキーボードを表示
        this.messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // Focus is requested at creation, and if the input takes it the listener above switches
        // the keyboard to visible.
        this.messageInput.requestFocus();

        return view;
    }

    @Override
    public void onDialogClick(int dialogId, Bundle args, DialogInterface dialog, int which) {
        // Only the success dialog, id 1, finishes the activity; the error dialogs use -1 and do
        // nothing here.
        if (dialogId == 1) {
            getActivity().finish();
        }
    }

    /**
     * 問い合わせクライアント
     */
    @Deprecated
    private static class InquiryApiClient extends BaseApiClient {
        /**
         * Posts the form to the inquiry endpoint through the transport and response parser
         * inherited from BaseApiClient.
         */
        private static final String TAG = InquiryApiClient.class.getSimpleName();

        protected enum ApiEndpoint {
            /**
             * Scheme, host and base path come from build configuration, and the fixed path is
             * joined onto the base path.
             */
            POST_INQUIRY("POST", BuildConfigReader.inquiryApiScheme, BuildConfigReader.inquiryApiHost, BuildConfigReader.inquiryApiPathPrefix, "/v1/inquiry.php");

            public final String method;
            public final String scheme;
            public final String host;
            public final String pathPattern;

            ApiEndpoint(String method, String scheme, String host, String basePath, String pathPattern) {
                this.method = method;
                this.scheme = scheme;
                this.host = host;
                // Drops one leading slash before splitting. "/v1/inquiry.php" gives the segments
                // "v1" and "inquiry.php", which are combined with the base path.
                this.pathPattern = PathTemplate.join(basePath, (pathPattern.startsWith("/") ? pathPattern.substring(1) : pathPattern).split("/"));
            }
        }

        public InquiryApiClient(Context context) {
            // Each convenience constructor wraps the context and adds a logging interceptor built
            // from the same wrapper.
            this(new AppContextWrapper(context));
        }

        public InquiryApiClient(AppContextWrapper contextWrapper) {
            this(contextWrapper, new HttpLogInterceptor(contextWrapper));
        }

        public InquiryApiClient(AppContextWrapper contextWrapper, HttpLogInterceptor logInterceptor) {
            super(contextWrapper, logInterceptor);
        }

        public UrlRequestBuilder urlBuilderFor(ApiEndpoint endpoint) {
            // Each call returns a new builder seeded with the endpoint's scheme, host and joined
            // path.
            return new UrlRequestBuilder(endpoint.scheme, endpoint.host, endpoint.pathPattern);
        }

        /**
         * The path starts equal to the pattern, and build refuses one that still contains a <name>
         * placeholder.
         */
        public class UrlRequestBuilder {
            private final String scheme;
            private final String host;
            private final String pathPattern;

            private String path;
            private Map<String, String> queryParams = new HashMap<>();

            protected UrlRequestBuilder(String scheme, String host, String pathPattern) {
                this.scheme = scheme;
                this.host = host;
                this.pathPattern = pathPattern;
                this.path = pathPattern;
            }

            public GenericUrl build() {
                GenericUrl httpRequest = new GenericUrl();
                httpRequest.setScheme(scheme);
                httpRequest.setHost(host);
                // A leftover placeholder fails the build: for "v1/<id>/x" the replaceAll keeps
                // only "<id>" for the exception message.
                if (this.path.matches("^[^<]*<[^>]+>.*$")) {
                    String missingPathParameter = this.path.replaceAll("^[^<]*(<[^>]+>).*$", "$1");
                    throw new IllegalStateException("Require path parameter: " + missingPathParameter);
                }
                // The path is split on "/" into the URL's path parts.
                httpRequest.setPathParts(Arrays.asList(this.path.split("/")));
                if (queryParams.size() > 0) {
                    httpRequest.putAll(queryParams);
                }
                return httpRequest;
            }
        }

        /**
         * 問い合わせを送信する
         * @param type リクエスト種別
         * @param message メッセージ
         * @return 問い合わせ結果
         */
        private InquiryResponse submitInquiry(RequestType type, String message) throws IOException {
            GenericUrl request = urlBuilderFor(InquiryApiClient.ApiEndpoint.POST_INQUIRY)
                    .build();
            // Gender is read from the legacy preference only when containsDefault reports the key.
            String genderCode;
            {
                // 性別
                TargetGender gender = GeneralPreferences.getInstance().containsDefault("recommend_gender") ? TargetGender.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("recommend_gender")) : null;
                // MALE sends "0", FEMALE sends "1", BOTH sends "2", and a missing or other value
                // sends "-1".
                genderCode = TargetGender.MALE.equals(gender) ? "0" :
                        TargetGender.FEMALE.equals(gender) ? "1" :
                        TargetGender.BOTH.equals(gender) ? "2" : "-1";
            }
            {
                // 送信パラメータ
                Locale locale = Locale.getDefault();
                // LinkedHashMap keeps the fields in insertion order in the encoded body.
                Map<String, String> formParams = new LinkedHashMap<>();
                formParams.put("type", type.wireName);
                formParams.put("body", message);
                formParams.put("gender", genderCode);
                // Country and language are sent only when a default locale is available.
                if (locale != null) {
                    formParams.put("lcc", locale.getCountry());
                    formParams.put("lcl", locale.getLanguage());
                }
                // The app version field is a fixed literal, not read from the build.
                formParams.put("appVer", "1.1.18");
                formParams.put("platform", Platform.ANDROID.value());
                formParams.put("osVer", Build.VERSION.RELEASE);
                UrlEncodedContent formBody = new UrlEncodedContent(formParams);
                // The request is a POST with the URL-encoded form as its body.
                HttpRequest call = getTransport().newCall().buildPostRequest(request, formBody);
                HttpResponse response = null;
                try {
                    // The parsed body is returned, and the finally block still disconnects
                    // afterwards.
                    response = call.execute();
                    return parseBody(response, InquiryResponse.class);
                } catch (HttpResponseException e) {
                    throw e;
                } finally {
                    // Disconnect runs whenever execute returned a response, whether parsing then
                    // succeeded or threw.
                    if (response != null) {
                        response.disconnect();
                    }
                }
            }
        }
    }
}
