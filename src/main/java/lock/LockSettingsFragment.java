/*
 * Presents the password-lock settings screen, with buttons to release the lock, set or change the
 * password, and close. Setting a password chains launches of LockPasswordActivity. If a password
 * already exists, the old one is checked first (MODE_UNLOCK). The new password is then entered
 * (MODE_NEW) and entered again (MODE_RENEW). The encrypted first entry is kept in lastPassword,
 * even across recreation, and compared with the second before LockManager stores it. Releasing
 * goes through applyAction and executeAction, and asks for confirmation in a dialog whose answer
 * returns through onDialogClick when LockManager reports the lock active.
 */
package lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import agreement.ContentViewBinder;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.theme.ThemeManager;
import com.quatefen.agenda.R;
import com.quatefen.open.lock.LockPasswordActivity;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;

/**
 * パスワードロック設定画面
 */
public class LockSettingsFragment extends BaseFragment2 implements View.OnClickListener, JAlertDialogFragment.ClickListener {
    /**
     * ログ用タグ
     */
    private static final String tag = LockSettingsFragment.class.getSimpleName();

    /**
     * Bound in onCreateView. The buttons route to onClick, and warnText is recoloured in
     * onViewCreated.
     */
    private JButton lockReleaseButton;
    private JButton passwordButton;
    private JButton closeButton;
    private JTextView warnText;

    /**
     * 前回設定したパスワード（暗号化済み）
     */
    private String lastPassword = null;

    /**
     * Saves the encrypted first entry so the MODE_RENEW comparison still has it if this fragment
     * is recreated while the password activity is in front. Nothing is saved when it is empty, so
     * restoring yields null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(!TextUtils.isEmpty(lastPassword)) {
            outState.putString("arg_last_password", lastPassword);
        }
    }

    /**
     * フラグメント初期化
     * @return フラグメント
     */
    public static LockSettingsFragment newInstance() {
        // Unlike PasswordEntryFragment, "title" here holds a string resource id as an int, not a
        // resolved string.
        Bundle args = new Bundle();
        args.putInt("title", R.string.password_lock);

        LockSettingsFragment fragment = new LockSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_setting, container, false);
        getActivity().setTitle(R.string.password_lock);

        lockReleaseButton = (JButton)view.findViewById(R.id.lock_release);
        passwordButton = (JButton)view.findViewById(R.id.password);
        warnText = (JTextView)view.findViewById(R.id.warn_password);
        closeButton = (JButton) view.findViewById(R.id.close);

        // Reset first so a fresh view never carries a value over. It is restored only when the
        // saved state actually holds the key.
        lastPassword = null;
        if(savedInstanceState != null) {
            lastPassword = savedInstanceState.containsKey("arg_last_password") ? savedInstanceState.getString("arg_last_password") : null;
        }

        lockReleaseButton.setOnClickListener(this);
        passwordButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        ContentViewBinder.scaleView(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound warnText, so the field is non-null here.
        warnText.setTextColor(ThemeManager.getInstance().getTheme().holiday_title_color);
    }

    @Override
    public void onClick(final View view) {
        // A null view maps to -1, which matches no case, so the click is ignored.
        switch (view == null ? -1 : view.getId()) {
            case R.id.lock_release:
                applyAction(LockAction.UNUSED);
                break;
            case R.id.password:
                // With an existing password, the old one must be verified first
                // (REQUEST_OLD_PASSWORD) before a new one can be entered. Otherwise the flow goes
                // straight to new entry.
                if(LockManager.getInstance().hasPassword()) {
                    //再設定
                    Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    intent.putExtra("arg_mode", PasswordEntryFragment.MODE_UNLOCK);
                    startActivityForResult(intent, REQUEST_OLD_PASSWORD);
                } else {
                    Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    intent.putExtra("arg_mode", PasswordEntryFragment.MODE_NEW);
                    startActivityForResult(intent, REQUEST_NEW_PASSWORD);
                }
                break;
            case R.id.close:
                // Closes the host activity without touching any lock setting.
                getActivity().finish();
                break;
        }
    }

    /**
     * アクションを実行する
     */
    private void applyAction(final LockAction action) {
        // For STARTUP, the lock service is turned off before executeAction enables the startup
        // lock.
        if(LockAction.STARTUP.equals(action)) {
            LockManager.getInstance().disableLockService();
        }
        // Releasing while locked is deferred. The non-cancelable yes/no dialog reports back to
        // onDialogClick under DIALOG_RELEASE, and nothing changes until "yes".
        if(LockManager.getInstance().isLocked() && LockAction.UNUSED.equals(action)) {
            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_RELEASE, new JAlertDialogFragment.Builder()
                    .setTitle(R.string.password_lock__lock_release)
                    .setMessage(R.string.password_lock__warn_password_clear)
                    .setPositiveButton(R.string.yes)
                    .setNegativeButton(R.string.no)
                    .setCancelable(false));
            DialogHelper.showDialog(getActivity(), dialog);
        } else {
            // When no confirmation is needed, the action is applied at once and the screen closes.
            executeAction(action);
            getActivity().finish();
        }
    }

    @Override
    public void onDialogClick(int requestCode, Bundle extras, DialogInterface dialog, int which) {
        // Only the positive button on the release dialog acts. Any other button, or any other
        // dialog code such as DIALOG_WARN_CHANGE, leaves settings unchanged and the screen open.
        if(requestCode == DIALOG_RELEASE && which == DialogInterface.BUTTON_POSITIVE) {
            executeAction(LockAction.UNUSED);
            getActivity().finish();
        }
    }

    /**
     * アクションを実行する
     */
    private void executeAction(final LockAction action) {
        // STARTUP enables the startup lock, and every other action, which here means UNUSED,
        // disables it.
        switch (action) {
            case STARTUP:
                LockManager.getInstance().enableStartupLock();
                break;
            default:
                LockManager.getInstance().disableStartupLock();
                break;
        }
        // Checked after the switch, so isLocked reflects the state after disableStartupLock. The
        // password is cleared only on release, and only if LockManager no longer reports the lock
        // active.
        if(LockAction.UNUSED.equals(action) && !LockManager.getInstance().isLocked()) {
            LockManager.getInstance().clearPassword();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each step starts the next only on RESULT_OK, so a cancel at any step ends the chain with
        // nothing stored.
        switch (requestCode) {
            case REQUEST_OLD_PASSWORD:
                //再設定
                if(resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    intent.putExtra("arg_mode", PasswordEntryFragment.MODE_NEW);
                    startActivityForResult(intent, REQUEST_NEW_PASSWORD);
                }
                break;
            case REQUEST_NEW_PASSWORD:
                //新規設定
                if(resultCode == Activity.RESULT_OK) {
                    // Null data or a missing extra leaves lastPassword null, which makes the later
                    // comparison fail.
                    Bundle extras = data == null ? null : data.getExtras();
                    lastPassword = (extras != null && extras.containsKey("arg_encrypt_password"))
                            ? extras.getString("arg_encrypt_password") : null;
                    Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    intent.putExtra("arg_mode", PasswordEntryFragment.MODE_RENEW);
                    // Asks for the same password a second time to confirm it.
                    startActivityForResult(intent, REQUEST_RENEW_PASSWORD);
                }
                break;
            case REQUEST_RENEW_PASSWORD:
                if(resultCode == Activity.RESULT_OK) {
                    Bundle extras = data == null ? null : data.getExtras();
                    // The second entry is encrypted the same way as the first, so equal inputs
                    // give equal strings to compare.
                    String password = (extras != null && extras.containsKey("arg_encrypt_password"))
                            ? extras.getString("arg_encrypt_password") : null;
                    // Mismatch covers an empty first entry as well as differing entries. For
                    // example, first "1234" and second "1235" encrypt differently, so this dialog
                    // appears and the break skips storing anything.
                    if(TextUtils.isEmpty(lastPassword) || !lastPassword.equals(password)) {
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_UNMATCH, new JAlertDialogFragment.Builder()
                                .setTitle(R.string.password_lock__password_set)
                                .setMessage(R.string.password_lock__message_mismatch_password)
                                .setPositiveButton(R.string.ok).setCancelable(false));
                        DialogHelper.showDialog(getActivity(), dialog);
                        break;
                    }
                    // Stores the already-encrypted first entry, then shows a completion notice
                    // that onDialogClick does not act on.
                    LockManager.getInstance().setPassword(lastPassword);
                    JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this, DIALOG_WARN_CHANGE, new JAlertDialogFragment.Builder()
                            .setTitle(R.string.password_lock__password_change)
                            .setMessage(R.string.password_lock__message_change_password)
                            .setPositiveButton(R.string.ok).setCancelable(false));
                    DialogHelper.showDialog(getActivity(), dialog);
                }
        }
        // Reached for every request code, including after the mismatch break.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * アクション
     */
    private static enum LockAction {
        /**
         * STARTUP enables the startup lock. UNUSED disables it and may clear the password.
         */
        STARTUP, UNUSED
    }

    /**
     * パスワード確認要求
     */
    private static final int REQUEST_OLD_PASSWORD = 257;

    /**
     * 新規パスワード要求
     */
    private static final int REQUEST_NEW_PASSWORD = 258;

    /**
     * パスワード再要求
     */
    private static final int REQUEST_RENEW_PASSWORD = 259;

    /**
     * パスワード変更確認用ダイアログ
     */
    private static final int DIALOG_WARN_CHANGE = 2;

    /**
     * パスワード不一致ダイアログ
     */
    private static final int DIALOG_UNMATCH = 1;

    /**
     * パスワードクリア
     */
    private static final int DIALOG_RELEASE = 3;
}
