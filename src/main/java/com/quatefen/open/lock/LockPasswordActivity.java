/*
 * Shows password entry over a transparent background and reports the outcome to the caller as an
 * activity result. The mode comes from the arg_mode extra, defaulting to -1, and is passed to
 * PasswordEntryFragment, which calls back onConfirm or onCancel2 on this activity. In mode 11,
 * when no password is set, the activity finishes at once with RESULT_OK.
 */
package com.quatefen.open.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import lock.LockCallback;
import lock.LockManager;
import lock.PasswordEntryFragment;
import app.base.BaseActivity;
import com.quatefen.agenda.R;

/**
 * パスワードアクティビティ
 */
public class LockPasswordActivity extends BaseActivity implements LockCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        // 背景を透明にする
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // Assumes the layout gives the content view at least one child. Otherwise getChildAt
        // returns null and the next line throws.
        View contentChild = content.getChildAt(0);
        contentChild.setBackgroundResource(R.drawable.transparent_rectangle);

        // 画面指定
        Integer requestBootMode = null;
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            if (extras.containsKey("arg_mode")) {
                requestBootMode = extras.getInt("arg_mode");
            }
        }
        if (requestBootMode == null) {
            requestBootMode = -1;
        }
        // パスワードが未設定の場合は処理しない
        if (requestBootMode == 11 &&
                !LockManager.getInstance().hasPassword()) {
            // Returns before any fragment is added, so nothing is shown to the user.
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        // アクティビティ起動時のみfrag貼り付け
        if (savedInstanceState == null) {
            PasswordEntryFragment frag = PasswordEntryFragment.newInstance(this, requestBootMode);
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, frag)
                .commit();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
        super.onUserLeaveHint();

        // ホーム押下などで画面を離れたら終了する
        finish();
    }

    @Override
    public void onConfirm() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCancel2() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
