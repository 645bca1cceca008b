/*
 * Provides a four-slot numeric keypad for entering a PIN, driven by a mode taken from newInstance
 * arguments or saved state. Digits build up in inputText and are echoed, masked as '*', into the
 * JButton children of keyLayout. Once the input fills every slot, appendDigit acts by mode.
 * MODE_NEW and MODE_RENEW return the encrypted PIN as the result extra "arg_encrypt_password".
 * MODE_UNLOCK compares it with LockManager's stored password and then confirms, or clears the lock
 * when premium has lapsed. Error dialogs report back through onDialogClick, and confirm or cancel
 * goes to the host activity when it implements LockCallback, otherwise it sets a result and
 * finishes.
 */
package lock;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.astro.DialogHelper;
import app.base.BaseFragment2;
import billing.PremiumManager;
import app.util.BuildConfigReader;
import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;

/**
 * パスワード入力画面
 *
 */
public class PasswordEntryFragment extends BaseFragment2 implements View.OnClickListener, View.OnKeyListener, LockCallback, JAlertDialogFragment.ClickListener {
    /**
     * ログ用タグ
     */
    private static final String tag = PasswordEntryFragment.class.getSimpleName();

    /**
     * 入力表示のレイアウト
     */
    private LinearLayout keyLayout;

    /**
     * 数字キーのボタンID
     */
    private final int[] keyIds = {
            R.id.key_zero, R.id.key_one, R.id.key_two,
            R.id.key_three, R.id.key_four, R.id.key_five,
            R.id.key_six, R.id.key_seven, R.id.key_eight,
            R.id.key_nine
    };

    /**
     * モード
     */
    private int mode = -1;

    /**
     * タイトル
     */
    private String title = null;

    /**
     * 暗号化済みパスワード
     */
    private String encryptPassword = null;

    /**
     * 入力済みテキスト
     */
    private String inputText = null;

    /**
     * 入力クリア
     */
    private void clearInput() {
        // Used by the clear key and after the invalid or mismatch dialogs, so each retry starts
        // from an empty entry.
        inputText = null;
        showInput(null);
    }

    /**
     * タイトルを解決する
     */
    private String resolveTitle() {
        // Falls back to the generic password label when no title came from the arguments or saved
        // state.
        if(TextUtils.isEmpty(title)) {
            return getString(R.string.password);
        }
        return title;
    }

    /**
     * キーIDから配列中のインデックスを取得する
     * @param keyId キーID
     * @return インデックス
     */
    private int indexOfKey(final int keyId) {
        // keyIds is ordered zero through nine, so the index found is the digit itself. A non-digit
        // id gives -1.
        for(int i=0; i<keyIds.length; i++) {
            if(keyIds[i] == keyId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * キーを追加する
     */
    private void appendDigit(final String value) {
        // A null or empty input is treated as "" before the new digit is added.
        final String text = (TextUtils.isEmpty(inputText) ? "" : inputText) + value;
        // The capacity is the number of TextView children of keyLayout.
        int digit = 0;
        for(int i=0; i<keyLayout.getChildCount(); i++) {
            final View child = keyLayout.getChildAt(i);
            if(child instanceof TextView) {
                digit++;
            }
        }
        // Presses past capacity are ignored. For example, with 4 slots, after "1234" a further "5"
        // gives length 5 > 4 and returns without change.
        if(text.length() > digit) {
            return;
        }

        inputText = text;
        showInput(text);

        // Acts only at the moment the input exactly fills capacity.
        if(text.length() == digit) {
            switch (mode) {
                case MODE_NEW:
                case MODE_RENEW:
                    // Requires exactly four characters. Only LockManager's encrypted form goes
                    // into the result, not the typed digits.
                    if(!TextUtils.isEmpty(inputText) && inputText.length() == 4) {
                        Intent intent = new Intent();
                        intent.putExtra("arg_encrypt_password", LockManager.getInstance().encryptPassword(inputText));
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    } else {
                        // Wrong length, when the slot count is not four: clicking the dialog
                        // clears the input so the user can retry.
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(PasswordEntryFragment.this, REQUEST_INVALID_PASSWORD, new JAlertDialogFragment.Builder()
                                .setTitle(resolveTitle())
                                .setMessage(R.string.password_lock__message_invalid_password)
                                .setPositiveButton(R.string.ok).setCancelable(false));
                        DialogHelper.showDialog(getActivity(), dialog);
                    }
                    break;
                case MODE_UNLOCK:
                    // A null stored password never matches. Otherwise the encrypted input must
                    // equal the stored encrypted string.
                    final String p = LockManager.getInstance().getPassword();
                    if(p != null && p.equals(LockManager.getInstance().encryptPassword(inputText))) {
                        // Correct PIN with premium: confirms at once. Without premium, the lock is
                        // cleared and confirmation waits for the notice dialog's click.
                        if (PremiumManager.getInstance().isPremium(getActivity())) {
                            onConfirm();
                        } else {
                            LockManager.getInstance().clearLock();
                            JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(PasswordEntryFragment.this, REQUEST_EXCESS_PREMIUM, new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.password_lock__premium_expiration)
                                    .setMessage(R.string.password_lock__message_premium_expiration_lock)
                                    .setPositiveButton(R.string.ok).setCancelable(false));
                            DialogHelper.showDialog(getActivity(), dialog);
                        }
                    } else {
                        // Wrong PIN: clicking the dialog clears the input for another try.
                        JAlertDialogFragment dialog = JAlertDialogFragment.newInstance(PasswordEntryFragment.this, REQUEST_MISMATCH_PASSWORD, new JAlertDialogFragment.Builder()
                                .setTitle(resolveTitle())
                                .setMessage(R.string.password_lock__message_mismatch_password)
                                .setPositiveButton(R.string.ok).setCancelable(false));
                        DialogHelper.showDialog(getActivity(), dialog);
                    }
                    break;
                default:
                    // An unrecognised mode, such as -1 when no mode was supplied, does nothing
                    // beyond a debug-only log line.
                    if(BuildConfigReader.debug) {
                        Log.e(tag, String.format("Unmanaged window mode. (%d)", mode));
                    }
                    break;

            }
        }
    }

    /**
     * 入力テキストを表示する
     * @param text テキスト
     */
    private void showInput(final String text) {
        // index counts only JButton children, so other children of keyLayout consume no
        // characters. Each button shows one character of text, or is blank once text runs out.
        int index = 0;
        for(int i=0; i<keyLayout.getChildCount(); i++) {
            final View child = keyLayout.getChildAt(i);
            if(child instanceof JButton) {
                ((JButton)child).setText(!TextUtils.isEmpty(text) && text.length() > index ? text.substring(index, index+1) : "");
                index++;
            }
        }
    }

    /**
     * 最後の文字を削除する
     */
    private void deleteLast() {
        // Unlike clearInput, this leaves "" rather than null. Deleting from an empty entry does
        // nothing visible.
        String text = inputText;
        text = TextUtils.isEmpty(text) ? "" : text;
        if(!TextUtils.isEmpty(text)) {
            text = text.substring(0, text.length() - 1);
        }
        inputText = text;
        showInput(text);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mode is saved on every call. The string fields are saved only when non-empty, so on
        // restore they come back as null.
        outState.putInt("arg_mode", mode);
        if(!TextUtils.isEmpty(title)) {
            outState.putString("title", title);
        }
        if(!TextUtils.isEmpty(encryptPassword)) {
            outState.putString("arg_encrypt_password", encryptPassword);
        }
        if(!TextUtils.isEmpty(inputText)) {
            outState.putString("arg_input_text", inputText);
        }
    }

    /**
     * フラグメント初期化
     * @param context コンテキスト
     * @param mode モード
     * @return フラグメント
     */
    public static PasswordEntryFragment newInstance(Context context, final int mode) {
        // MODE_UNLOCK and any other unlisted mode get the generic password title.
        Bundle args = new Bundle();
        args.putInt("arg_mode", mode);
        switch (mode) {
            case MODE_NEW:
                args.putString("title", context.getString(R.string.password_lock__password_set));
                break;
            case MODE_RENEW:
                args.putString("title", context.getString(R.string.password_lock__password_set_re));
                break;
            default:
                args.putString("title", context.getString(R.string.password));
                break;
        }

        PasswordEntryFragment fragment = new PasswordEntryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_password, container, false);
        Bundle args = getArguments();

        // Saved state takes priority, and the arguments are then ignored. Partial input is
        // restored only from saved state, so a recreation keeps digits already typed.
        if(savedInstanceState != null) {
            mode = savedInstanceState.containsKey("arg_mode") ? savedInstanceState.getInt("arg_mode") : -1;
            title = !savedInstanceState.containsKey("title") ? null : savedInstanceState.getString("title");
            inputText = savedInstanceState.containsKey("arg_input_text") ? savedInstanceState.getString("arg_input_text") : null;
        } else if(args != null) {
            mode = args.containsKey("arg_mode") ? args.getInt("arg_mode") : -1;
            title = !args.containsKey("title") ? null : args.getString("title");
        }

        keyLayout = (LinearLayout)view.findViewById(R.id.layPassword);

        // The layout must contain every id in keyIds plus key_back and clear, because findViewById
        // results are used without a null check.
        for(int id : keyIds) {
            View v = view.findViewById(id);
            v.setOnClickListener(this);
        }
        view.findViewById(R.id.key_back).setOnClickListener(this);
        view.findViewById(R.id.clear).setOnClickListener(this);

        // Masks each slot button's displayed character.
        for(int i=0; i<keyLayout.getChildCount(); i++) {
            View v = keyLayout.getChildAt(i);
            if(v instanceof JButton) {
                ((JButton) v).setTransformationMethod(new MaskingTransformation());
            }
        }

        // Redraws any restored partial input. With null, every slot is blanked.
        showInput(inputText);

        return view;
    }

    @Override
    public void onClick(final View view) {
        // A null view gives -1, which indexOfKey also rejects, so the click does nothing.
        final int id = view == null ? -1 : view.getId();
        switch (id) {
            case R.id.clear:
                clearInput();
                break;
            case R.id.key_back:
                deleteLast();
                break;
            default:
                // The key's position in keyIds becomes the appended character, e.g. key_seven at
                // index 7 appends "7".
                int digit = indexOfKey(id);
                if(digit >= 0) {
                    appendDigit(String.valueOf(digit));
                }
                break;
        }
    }

    @Override
    public void onConfirm() {
        // A host implementing LockCallback handles confirmation itself. Otherwise the activity
        // returns RESULT_OK and finishes, and nothing happens when the fragment is detached.
        Activity activity = getActivity();
        if(activity instanceof LockCallback) {
            ((LockCallback) activity).onConfirm();
        } else if (activity != null) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    @Override
    public void onCancel2() {
        // Mirrors onConfirm, returning RESULT_CANCELED when the host does not implement
        // LockCallback.
        Activity activity = getActivity();
        if(activity instanceof LockCallback) {
            ((LockCallback) activity).onCancel2();
        } else if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back cancels and returns true to consume the event. Other keys return false so normal
        // handling continues.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onCancel2();
                return true;
        }
        return false;
    }

    /**
     * Shows every character of the source as '*' while keeping its length.
     */
    protected class MaskingTransformation extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new MaskedSequence(source);
        }

        private class MaskedSequence implements CharSequence {
            private final CharSequence text;

            public MaskedSequence(CharSequence source) {
                this.text = source;
            }

            @Override
            public char charAt(int index) {
                // The index is ignored, since every position reads as the mask character.
                return '*';
            }

            @Override
            public int length() {
                // A null source is shown as empty.
                return text == null ? 0 : text.length();
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                return text == null ? null : text.subSequence(start, end);
            }
        }
    }

    @Override
    public void onDialogClick(int requestCode, Bundle extras, DialogInterface dialog, int which) {
        // The button pressed is not checked. The premium-expiry notice continues to onConfirm, and
        // the error dialogs clear the input for a retry.
        switch (requestCode) {
            case REQUEST_EXCESS_PREMIUM:
                onConfirm();
                break;
            case REQUEST_INVALID_PASSWORD:
            case REQUEST_MISMATCH_PASSWORD:
                clearInput();
                break;
        }
    }

    /**
     * パスワード新規設定
     */
    public static final int MODE_NEW = 1;

    /**
     * パスワード再設定
     */
    public static final int MODE_RENEW = 2;

    /**
     * パスワード照合有効
     */
    public static final int MODE_UNLOCK = 11;

    /**
     * リクエストID：パスワード無効
     */
    private static final int REQUEST_INVALID_PASSWORD = 257;

    /**
     * リクエストID：パスワード不一致
     */
    private static final int REQUEST_MISMATCH_PASSWORD = 258;

    /**
     * リクエストID：プレミアム期限切れ
     */
    private static final int REQUEST_EXCESS_PREMIUM = 259;
}
