/*
 * Hosts the cloud account login screen, which signs in with an email and password or reacts to a
 * carrier sign-in result, then finishes the hosting activity with an OK or canceled result.
 * onCreateView binds the widgets, and onActivityCreated then fills them from the saved state or
 * arguments and from the stored account row, so it depends on onCreateView having run first.
 * Pressing OK starts AuthorizeTask, which logs in off the UI thread and reports back in
 * onPostExecute. Request codes tie the flows together: 258 for the carrier sign-in activity, 259
 * for the delete-confirmation dialog and 257 for error dialogs.
 */
package com.quatefen.open;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.account.entity.AccountData;
import agreement.AppUtils;
import agreement.DialogAsyncTask;
import app.files.AuthException;
import app.base.BaseFragment2;
import app.account.BrandId;
import app.util.BuildConfigReader;
import app.calendar.query.CooperationAccounts;
import app.dao.provider.DaoManager;
import app.dialog.AuthServiceSelectFragment;
import lanmenia.LanmeNiaUtils;
import app.db.args.SqlUtils;
import app.theme.ThemeManager;
import app.astro.DialogHelper;

import com.quatefen.agenda.R;
import com.quatefen.open.account.presentation.AccountManagementActivity;
import com.quatefen.open.oauth2.QuatefenOAuthAccessTokenActivity;
import com.quatefen.open.service.QuatefenService;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.auth.AccountDataDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * クラウド設定フラグメント
 *
 */
public class CloudLoginFragment extends BaseFragment2 implements View.OnClickListener, AuthServiceSelectFragment.OnAuthServiceSelectListener, TextWatcher, JAlertDialogFragment.ClickListener {

    private static final String logTag = CloudLoginFragment.class.getSimpleName();

    /**
     * アカウントのメールアドレス
     */
    private JEditText accountEdit;

    /**
     * アカウントのパスワード
     */
    private JEditText passwordEdit;

    /**
     * パスワードを忘れた場合
     */
    private JTextView passwordForgotView;

    /**
     * アカウント削除の場合
     */
    private JTextView deleteAccountView;

    /**
     * 「新規登録画面へ」のボタン
     */
    private JButton createButton;

    /**
     * 「OK」ボタン
     */
    private JButton okButton;

    /**
     * 「キャンセル」ボタン
     */
    private JButton cancelButton;

    /**
     * 「他のサービスでログイン」ボタン
     */
    private JButton otherServiceButton;

    /**
     * Jorteのみに限定する
     */
    private Boolean quatefenOnly;

    /**
     * ログイン画面のみを表示
     */
    private Boolean loginOnly;

    /**
     * 初回設定
     */
    private Boolean initialSetting;

    /**
     * 認証後に同期を実行する場合にTRUE
     */
    private boolean syncPostAuthorize;

    /**
     * Holds the running login task and stays non-null until onPostExecute clears it, so a second
     * tap on OK is ignored while a login is running.
     */
    private AuthorizeTask authorizeTask;
    /**
     * Created in onCreate and shared with AuthorizeTask, which logs in through it; its session is
     * cleared in onDestroy.
     */
    private AuthApiClient authorizer;
    private JTextView loginServicesView;

    /**
     * ログイン処理を開始する
     */
    private void startAuthorize() {
        // Only one login may run at a time, so repeated taps on OK while a request is running
        // start nothing new.
        if(authorizeTask != null) {
            return;
        }
        authorizeTask = new AuthorizeTask(getActivity(), this);
        // The email and password are read on the UI thread and passed to the task as params[0] and
        // params[1], because the task must not touch the views itself.
        authorizeTask.execute(accountEdit.getText().toString(), passwordEdit.getText().toString());
    }

    /**
     * 確認メッセージを表示する
     * @return メッセージ
     */
    private CharSequence buildDeleteConfirmMessage() {
        // 注意文字列のカラーをHTMLタグで指定して表示する
        ColorSet colorSet = ThemeManager.getInstance().getTheme();
        // The mask drops the alpha byte so that the value formats as six hex digits; for example
        // 0xFFE53935 becomes "#E53935".
        String warningLabel = "<font color=\"" + String.format("#%06X", colorSet.holiday_title_color & 0xFFFFFF) + "\">";
        warningLabel+= getString(R.string.attention_label) + "</font>";

        String message = getString(R.string.account_deletion_confirmation_message1) + "<br/><br/>" + warningLabel + "<br/>";
        message+= getString(R.string.account_deletion_confirmation_message2);
        // HTML ignores plain line breaks, so newlines in the string resources are turned into br
        // tags before the text is parsed.
        message = message.replace("\n", "<br/>");
        return HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_COMPACT);
    }

    /**
     * アカウント管理画面を開く
     */
    private void deleteAccount() {
        FragmentActivity activity = getActivity();
        // Nothing is launched without a network connection; the helper is expected to show the
        // error itself.
        if(!AppUtils.checkNetworkOrShowError(activity)) {
            return;
        }
        // アカウント管理画面を起動する
        startActivity(AccountManagementActivity.Companion.createIntent(activity));
    }

    /**
     * パスワードを忘れた方の画面を開く
     */
    private void openPasswordForgotPage() {
        // パスワードを忘れた場合の画面に遷移する
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(BuildConfigReader.forgotPasswordUrl)));
    }

    /**
     * 「新規登録」の画面を開く
     */
    private void openCreateAccountPage() {
        // 新規登録の画面に遷移する
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(BuildConfigReader.newQuatefenAccountUrl)));
    }

    /**
     * 削除確認ダイアログを表示する
     */
    private void showDeleteConfirmDialog() {
        FragmentActivity activity = this.getActivity();
        if(activity == null) return;
        // The dialog is registered with request code 259, which onDialogClick checks so that only
        // this dialog's positive button opens account management.
        DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(this, 259,
                new JAlertDialogFragment.Builder()
                        .setTitle(R.string.confirm)
                        .setMessage(buildDeleteConfirmMessage())
                        .setPositiveButton(R.string.forward_to)
                        .setNegativeButton(R.string.close)));
    }

    @Override
    public void onAuSelected() {
        // Each carrier sign-in uses request code 258, and the outcome is handled in
        // onActivityResult.
        startActivityForResult(QuatefenOAuthAccessTokenActivity.createStartIntent(this.getActivity(), BrandId.AU.value()), 258);
    }

    @Override
    public void onSoftbankSelected() {
        startActivityForResult(QuatefenOAuthAccessTokenActivity.createStartIntent(this.getActivity(), BrandId.SOFTBANK.value()), 258);
    }

    @Override
    public void onDocomoSelected() {
        startActivityForResult(QuatefenOAuthAccessTokenActivity.createStartIntent(this.getActivity(), BrandId.DOCOMO.value()), 258);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Saved state takes precedence over the arguments, so values restored after recreation win
        // over the values given to newInstance.
        Bundle arguments = this.getArguments();
        if (savedInstanceState != null) {
            // A missing key is read back as null rather than false, keeping the three-way state
            // (unset, true, false) that onSaveInstanceState and newInstance keep by leaving the
            // key out.
            quatefenOnly = !savedInstanceState.containsKey("quatefen_only") ? null : savedInstanceState.getBoolean("quatefen_only");
            loginOnly = !savedInstanceState.containsKey("login_only") ? null : savedInstanceState.getBoolean("login_only");
            initialSetting = !savedInstanceState.containsKey("initial_setting") ? null : savedInstanceState.getBoolean("initial_setting");
            // When the key is missing, the sync-after-login flag defaults to true.
            syncPostAuthorize = savedInstanceState.getBoolean("sync_post_authorize", true);

        } else if (arguments != null) {
            quatefenOnly = !arguments.containsKey("quatefen_only") ? null : arguments.getBoolean("quatefen_only");
            loginOnly = !arguments.containsKey("login_only") ? null : arguments.getBoolean("login_only");
            initialSetting = !arguments.containsKey("initial_setting") ? null : arguments.getBoolean("initial_setting");
            syncPostAuthorize = arguments.getBoolean("sync_post_authorize", true);
        }

        // Marks the result as canceled up front, so that leaving the screen by any path other than
        // a successful login reports cancel. The success paths overwrite it with RESULT_OK.
        this.getActivity().setResult(FragmentActivity.RESULT_CANCELED);
        AccountDataDao accountDao = (AccountDataDao) DaoManager.getDao(AccountData.class);
        // Looks up the first stored account row of this app's type. When one exists, its email is
        // prefilled and locked, the create-account button is hidden, the delete link is shown and
        // focus moves to the password field.
        AccountData quatefenAccount = accountDao.findFirst(getActivity(), "type=?", SqlUtils.toStringArgs(AppPermissionsAndIds.quatefenName), null);
        if(quatefenAccount != null) {
            accountEdit.setText(quatefenAccount.account);
            createButton.setVisibility(View.GONE);
            passwordEdit.requestFocus();
            deleteAccountView.setVisibility(View.VISIBLE);
        } else {
            accountEdit.requestFocus();
            deleteAccountView.setVisibility(View.GONE);
        }

        // Locking the email field also changes afterTextChanged, which treats a disabled email
        // field like an empty one.
        accountEdit.setEnabled(quatefenAccount == null);

        // Builds a label for each carrier service the cooperating account is already signed in to.
        // For example, DOCOMO and AU yield the two labels joined by the separator string and
        // placed into the auth_already_login text. Brands not listed in the switch add nothing.
        List<String> services = new ArrayList<String>();
        String accountName = CooperationAccounts.findAccountName(getActivity());
        if(!TextUtils.isEmpty(accountName)) {
            for(BrandId brand : CooperationAccounts.listServiceTypes(getActivity(), accountName)) {
                switch(brand) {
                    case DOCOMO:
                        services.add(getString(R.string.auth_service_docomo));
                        break;
                    case AU:
                        services.add(getString(R.string.auth_service_au));
                        break;
                    case SOFTBANK:
                        services.add(getString(R.string.auth_service_softbank));
                        break;
                }
            }
        }
        // With no known services, such as when no cooperating account name is found, the label is
        // hidden entirely.
        if(services.isEmpty()) {
            loginServicesView.setVisibility(View.GONE);
        } else {
            loginServicesView.setVisibility(View.VISIBLE);
            loginServicesView.setText(getString(R.string.auth_already_login, TextUtils.join(getString(R.string.auth_service_split_character), services)));
        }
        otherServiceButton.setVisibility(View.GONE);

        // In login-only mode the forgot-password link and the create button are hidden;
        // afterTextChanged checks the same flag so the button does not reappear.
        if(loginOnly != null && loginOnly) {
            passwordForgotView.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The client is created here, before any view exists, so it is ready before the OK button
        // can start a login.
        authorizer = new AuthApiClient();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Failing to clear the session is not fatal while the fragment is being destroyed; it is
        // only logged in debug builds.
        try {
            authorizer.clearSession();
        } catch (IOException e) {
            if(BuildConfigReader.debug) {
                Log.e(logTag, "Failed to shutdown authorizer");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Null flags are left out of the bundle so that onActivityCreated restores them as null.
        if (quatefenOnly != null) {
            outState.putBoolean("quatefen_only", quatefenOnly);
        }
        if (loginOnly != null) {
            outState.putBoolean("login_only", loginOnly);
        }
        if (initialSetting != null) {
            outState.putBoolean("initial_setting", initialSetting);
        }
        outState.putBoolean("sync_post_authorize", syncPostAuthorize);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the carrier sign-in result (258). On success it clears the purchase cache
        // and runs the same sync choice as a password login, but it does not schedule a premium
        // restore. Result code 2 shows the unknown-error dialog, and any other result is ignored.
        if(requestCode == 258) {
            if(resultCode == FragmentActivity.RESULT_OK) {
                QuatefenApplication.getInstance().clearPurchaseCache();
                if(syncPostAuthorize) {
                    // A manual sync starts only on initial setup; in every other case automatic
                    // sync is turned off instead. Neither happens when syncPostAuthorize is false.
                    if (initialSetting != null && initialSetting) {
                        // 同期実行
                        QuatefenSyncLauncher.startManualSync(QuatefenApplication.getInstance());
                    } else {
                        QuatefenSyncLauncher.disableAutoSync(QuatefenApplication.getInstance());
                    }
                }
                this.getActivity().setResult(FragmentActivity.RESULT_OK);
                this.getActivity().finish();
            } else if(resultCode == 2) {
                JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, 257,
                        new JAlertDialogFragment.Builder()
                                .setTitle(R.string.cloud_setting)
                                .setMessage(R.string.auth_unknown_error_message)
                                .setNegativeButton(R.string.ok));
                DialogHelper.showDialog(this.getActivity(), dialog);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_login, container, false);
        // The fields are bound here because onActivityCreated and afterTextChanged read them after
        // the view exists.
        accountEdit = view.findViewById(R.id.id);
        passwordEdit = view.findViewById(R.id.pass);
        passwordForgotView = view.findViewById(R.id.password_forgot);
        deleteAccountView = view.findViewById(R.id.delete_account);
        createButton = view.findViewById(R.id.new_create);
        okButton = view.findViewById(R.id.ok);
        cancelButton = view.findViewById(R.id.cancel);
        otherServiceButton = view.findViewById(R.id.other_service);
        loginServicesView = view.findViewById(R.id.login_services);

        ColorSet colorSet = ThemeManager.getInstance().getTheme();
        // The two text links take their color from the current theme and share this fragment's
        // click handler.
        passwordForgotView.setColor(colorSet.link_color);
        passwordForgotView.setClickable(true);
        passwordForgotView.setOnClickListener(this);

        deleteAccountView.setColor(colorSet.link_color);
        deleteAccountView.setClickable(true);
        deleteAccountView.setOnClickListener(this);

        createButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        otherServiceButton.setOnClickListener(this);

        // Both fields report to afterTextChanged, which shows or hides the create button whenever
        // either field changes.
        accountEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // A single listener serves every button and link, and the clicked view is matched by
        // reference against the bound fields.
        if(view == createButton) {
            // 新規登録ボタンが押されたら新規登録画面に進む
            openCreateAccountPage();
        } else if(view == passwordForgotView) {
            // パスワードを忘れた場合はパスワードを忘れた場合の画面へ遷移する
            openPasswordForgotPage();
        } else if(view == okButton) {
            String enteredMail = accountEdit.getText().toString();
            QuatefenContract.Account quatefenAccount = DaoManager.getDao(QuatefenContract.Account.class).findFirst(getActivity(), "account=?", SqlUtils.toStringArgs(enteredMail), null);
            // The login runs with whatever was typed; no check of the input happens here.
            startAuthorize();
        } else if(view == cancelButton) {
            Intent result = new Intent();
            // Cancel finishes with RESULT_CANCELED and an empty result intent.
            this.getActivity().setResult(FragmentActivity.RESULT_CANCELED, result);
            this.getActivity().finish();
        } else if(view == otherServiceButton) {
            // 何もしない
        } else if (view == deleteAccountView) {
            // 削除確認ダイアログを表示する
            showDeleteConfirmDialog();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The empty state means the password is empty and the email is either empty or locked to a
        // stored account. In that state the bottom padding of the forgot link is removed, and the
        // create button is shown only when the email is editable and login-only mode is off. Any
        // typed text hides the button and gives the link the button's top padding as its bottom
        // padding.
        if(TextUtils.isEmpty(passwordEdit.getText()) && (TextUtils.isEmpty(accountEdit.getText())
                || !accountEdit.isEnabled())) {
            passwordForgotView.setPadding(passwordForgotView.getPaddingLeft(), passwordForgotView.getPaddingTop(), passwordForgotView.getPaddingRight(), 0);
            if(loginOnly == null || !loginOnly) {
                createButton.setVisibility(accountEdit.isEnabled() ? View.VISIBLE : View.GONE);
            }
        } else {
            passwordForgotView.setPadding(passwordForgotView.getPaddingLeft(), passwordForgotView.getPaddingTop(), passwordForgotView.getPaddingRight(), createButton.getPaddingTop());
            createButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onDialogClick(int requestCode, Bundle customData, DialogInterface dialog, int button) {
        // Only the positive button of the delete-confirmation dialog (259) acts; the error dialogs
        // (257) have only a close button and are ignored here.
        if (requestCode == 259 && button == DialogInterface.BUTTON_POSITIVE) {
            deleteAccount();
        }
    }

    /**
     * ログイン処理のバックグラウンド実行
     *
     */
    private class AuthorizeTask extends DialogAsyncTask<String, Void, Exception> {

        public AuthorizeTask(FragmentActivity activity, Fragment fragment) {
            super(activity, fragment);
        }

        /**
         * Errors are returned rather than thrown, so that onPostExecute can pick the error dialog
         * on the UI thread. A missing activity returns null, which onPostExecute then handles as
         * success if the activity is back by then.
         */
        @Override
        protected Exception doInBackground(String... params) {
            try {
                FragmentActivity activity = getActivity();
                if(activity == null) return null;
                // Logs in with the account type "quatefen" and stores the returned authorization
                // for the cooperating account.
                CooperationAccounts.saveAuthorization(activity, authorizer.login(activity, params[0], params[1], "quatefen"));

                // Only status code 4 is changed, to status five by setStatusFive; every other
                // status is left as it is.
                switch (LanmeNiaUtils.getStatusCode(activity)) {
                    case 4:
                        LanmeNiaUtils.setStatusFive(activity);
                        break;
                }
                return null;
            } catch(Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception e) {
            super.onPostExecute(e);

            if(e != null && BuildConfigReader.debug) {
                Log.d(logTag, "Failed to authorization.", e);
            }

            FragmentActivity activity = getActivity();
            Fragment fragment = getFragment();
            // If the activity or fragment is gone, the result is dropped; the task reference is
            // cleared only after this check.
            if(activity == null || fragment == null) return;
            authorizeTask = null;

            // On success the purchase cache is cleared, a premium restore is scheduled, the sync
            // choice is applied and the activity finishes with RESULT_OK.
            if(e == null) {
                QuatefenApplication.getInstance().clearPurchaseCache();
                QuatefenService.schedulePremiumRestore(QuatefenApplication.getInstance());
                if(syncPostAuthorize) {
                    if (initialSetting != null && initialSetting) {
                        // 同期実行
                        QuatefenSyncLauncher.startManualSync(QuatefenApplication.getInstance());
                    } else {
                        QuatefenSyncLauncher.disableAutoSync(QuatefenApplication.getInstance());
                    }
                }
                activity.setResult(FragmentActivity.RESULT_OK);
                activity.finish();
                return;
            }

            JAlertDialogFragment dialog = null;
            // An AuthException shows the authentication-error message, and any other exception
            // shows the unknown-error message. Both dialogs use request code 257 with a single OK
            // button.
            if(e instanceof AuthException) {
                dialog = JAlertDialogFragment.newInstance(fragment, 257,
                        new JAlertDialogFragment.Builder()
                                .setTitle(R.string.cloud_setting)
                                .setMessage(R.string.auth_error_message)
                                .setNegativeButton(R.string.ok));
            } else {
                dialog = JAlertDialogFragment.newInstance(fragment, 257,
                        new JAlertDialogFragment.Builder()
                                .setTitle(R.string.cloud_setting)
                                .setMessage(R.string.auth_unknown_error_message)
                                .setNegativeButton(R.string.ok));
            }
            if(dialog != null) DialogHelper.showDialog(activity, dialog);
        }
    }

    /**
     * インスタンス生成
     */
    public static CloudLoginFragment newInstance(Boolean quatefenOnly, Boolean loginOnly, Boolean initialSetting, boolean syncPostAuthorize) {
        // Stores the title resource id together with the flags. Null flags are left out so that
        // onActivityCreated reads them back as null, while syncPostAuthorize is always stored.
        Bundle arguments = new Bundle();
        arguments.putInt("title", R.string.cloud_setting);
        if (quatefenOnly != null) {
            arguments.putBoolean("quatefen_only", quatefenOnly);
        }
        if (loginOnly != null) {
            arguments.putBoolean("login_only", loginOnly);
        }
        if (initialSetting != null) {
            arguments.putBoolean("initial_setting", initialSetting);
        }
        arguments.putBoolean("sync_post_authorize", syncPostAuthorize);
        CloudLoginFragment fragment = new CloudLoginFragment();
        fragment.setArguments(arguments);
        return fragment;
    }
}
