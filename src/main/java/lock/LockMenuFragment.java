/*
 * Settings screen that walks the user through turning on the startup lock. A tap on the
 * startup_lock button enters setup mode; premium users without a password are asked to register
 * one. The password is then entered twice in LockPasswordActivity (requests 257 and 258), and only
 * a matching pair is saved, after which the startup lock is enabled and the activity finished.
 * Non-premium users get a dialog leading to PremiumActivity. mode and the first entry are kept in
 * saved state so the flow survives recreation.
 */
package lock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.astro.DialogHelper;
import app.base.BaseFragment2;
import billing.PremiumManager;
import app.util.BuildConfigReader;
import com.quatefen.agenda.R;
import com.quatefen.open.lock.LockPasswordActivity;
import com.quatefen.open.market.premium.PremiumActivity;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;

/**
 * パスワードロックの設定メニュー
 */
public class LockMenuFragment extends BaseFragment2 implements View.OnClickListener, JAlertDialogFragment.ClickListener {

    private static final String TAG = LockMenuFragment.class.getSimpleName();
    /**
     * Bundle keys under which mode and the first-entry password are saved and restored across
     * recreation.
     */
    private static final String ARGS_MODE = "arg_mode";
    private static final String ARGS_LAST_PASSWORD = "arg_last_password";

    /**
     * -1 means no flow has started; 1 is setup mode, set by a button tap and checked when the
     * second entry matches.
     */
    private int mode = -1;
    /**
     * Encrypted result of the first entry, compared with the second entry; null until the first
     * entry returns.
     */
    private String lastPassword = null;

    private JButton startupLockButton;

    public static LockMenuFragment newInstance() {
        Bundle args = new Bundle();
        args.putInt("title", R.string.password_lock);

        LockMenuFragment fragment = new LockMenuFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ARGS_MODE, mode);
        // Null or empty passwords are not written, so a restore finds no key and reads null.
        if (!TextUtils.isEmpty(lastPassword)) {
            outState.putString(ARGS_LAST_PASSWORD, lastPassword);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK switches the startup lock off (268) or on (267) and closes the hosting
        // activity; any other result changes nothing.
        switch (requestCode) {
            case 268:
                // 起動ロック解除
                if (resultCode == Activity.RESULT_OK) {
                    LockManager.getInstance().disableStartupLock();
                    getActivity().finish();
                }
                break;
            case 267:
                // 起動ロック設定
                if (resultCode == Activity.RESULT_OK) {
                    LockManager.getInstance().enableStartupLock();
                    getActivity().finish();
                }
                break;
            case 257:
                // パスワード初回入力
                if (resultCode == Activity.RESULT_OK) {
                    // A missing intent, extras or key all yield a null password here.
                    Bundle extras = (data == null) ? null : data.getExtras();
                    String cipherPassword = (extras != null && extras.containsKey("arg_encrypt_password")) ? extras.getString("arg_encrypt_password") : null;
                    // パスワード確認画面を表示
                    lastPassword = cipherPassword;

                    Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                    // Mode 2 asks LockPasswordActivity for the confirmation entry, whose result
                    // returns as request 258.
                    intent.putExtra("arg_mode", 2);
                    startActivityForResult(intent, 258);
                }
                break;
            case 258:
                if (resultCode == Activity.RESULT_OK) {
                    // パスワードの正否を確認
                    Bundle extras = (data == null) ? null : data.getExtras();
                    String cipherPassword = (extras != null && extras.containsKey("arg_encrypt_password")) ? extras.getString("arg_encrypt_password") : null;
                    // An empty first entry never matches, even when the second entry is also
                    // empty.
                    if (!TextUtils.isEmpty(lastPassword) && lastPassword.equals(cipherPassword)) {
                        // The password is saved in either mode; only setup mode also enables the
                        // lock and finishes, while other modes just log in debug builds.
                        LockManager.getInstance().setPassword(lastPassword);

                        if (isSetupMode()) {
                            LockManager.getInstance().enableStartupLock();
                            getActivity().finish();
                        } else {
                            if (BuildConfigReader.DEBUG) Log.e(TAG, String.format("Unmanaged window mode. (%d)", mode));
                        }
                    } else {
                        // onDialogClick has no case for id 2, so this dialog's OK starts nothing
                        // further.
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this,
                                2,
                                new JAlertDialogFragment.Builder()
                                        .setTitle(R.string.password_lock__password_set)
                                        .setMessage(R.string.password_lock__message_mismatch_password)
                                        .setPositiveButton(R.string.ok)
                                        .setCancelable(false));
                        DialogHelper.showDialog(getActivity(), dialog);
                    }
                }
                break;
        }
        // Every result, handled or not, is also passed to the superclass afterwards.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no button.
        int resId = (v == null) ? -1 : v.getId();
        if (resId == R.id.startup_lock) {
            enterSetupMode();
            // Runs before the premium check, so it happens even for non-premium users who get no
            // password flow.
            LockManager.getInstance().disableLockService();
            if (ensurePremium()) {
                ensurePasswordSet();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_lock_menu, container, false);

        if (savedInstanceState != null) {
            // Absent keys fall back to the same defaults as the field initializers, -1 and null.
            mode = !savedInstanceState.containsKey(ARGS_MODE) ? -1 : savedInstanceState.getInt(ARGS_MODE);
            lastPassword = !savedInstanceState.containsKey(ARGS_LAST_PASSWORD) ? null : savedInstanceState.getString(ARGS_LAST_PASSWORD);
        }

        startupLockButton = (JButton) root.findViewById(R.id.startup_lock);
        startupLockButton.setOnClickListener(this);

        return root;
    }

    @Override
    public void onDialogClick(int dialogId, Bundle args, DialogInterface dialog, int button) {
        switch (dialogId) {
            case 1:
                // パスワード登録確認
                if (button != DialogInterface.BUTTON_POSITIVE) return;

                Intent intent = new Intent(getActivity(), LockPasswordActivity.class);
                intent.putExtra("arg_mode", 1);
                // Mode 1 requests the first password entry, whose encrypted result returns as
                // request 257.
                startActivityForResult(intent, 257);

                break;
            case 3:
                // プレミアム購入
                if (button != DialogInterface.BUTTON_POSITIVE) return;

                Intent premiumIntent = new Intent(getActivity(), PremiumActivity.class);
                startActivity(premiumIntent);

                break;
        }
    }

    /**
     * Returns true at once for premium users; otherwise it shows dialog 3, whose positive button
     * opens PremiumActivity, and returns false.
     */
    private boolean ensurePremium() {
        PremiumManager premiumManager = PremiumManager.getInstance();
        if (premiumManager.isPremium(getActivity())) {
            return true;
        }

        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this,
                3,
                new JAlertDialogFragment.Builder()
                        .setTitle(R.string.premium_function)
                        .setMessage(R.string.error_not_available_premium_lock)
                        .setPositiveButton(R.string.purchase_quatefen_premium)
                        .setNegativeButton(R.string.cancel)
                        .setCancelable(false));
        DialogHelper.showDialog(getActivity(), dialog);

        return false;
    }

    /**
     * Returns true when a password is stored; otherwise it shows non-cancelable dialog 1, whose
     * Yes starts the first entry, and returns false.
     */
    private boolean ensurePasswordSet() {
        LockManager lockManager = LockManager.getInstance();
        if (lockManager.hasPassword()) {
            return true;
        }

        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(this,
                1,
                new JAlertDialogFragment.Builder()
                        .setTitle(R.string.password)
                        .setMessage(R.string.password_lock__confirm_registration_password)
                        .setPositiveButton(R.string.yes)
                        .setNegativeButton(R.string.no)
                        .setCancelable(false));
        DialogHelper.showDialog(getActivity(), dialog);

        return false;
    }

    private boolean isSetupMode() {
        return mode == 1;
    }

    private void enterSetupMode() {
        mode = 1;
    }

}
