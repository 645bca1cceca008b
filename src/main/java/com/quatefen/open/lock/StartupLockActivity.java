/*
 * Black full-screen password gate shown at startup, running PasswordEntryFragment in mode 11 with
 * this activity as its callback. A correct entry disables the lock service and returns RESULT_OK.
 * Cancelling starts MainActivity in a fresh task, finishes this screen and re-enables the lock
 * service. While the activity is resumed, a broadcast receiver forwards app refresh actions to the
 * current fragment if that fragment implements RefreshInfo.RefreshListener.
 */
package com.quatefen.open.lock;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import lock.LockCallback;
import lock.LockManager;
import lock.PasswordEntryFragment;
import app.base.BaseActivity;
import com.quatefen.agenda.R;
import com.quatefen.open.MainActivity;
import com.quatefen.open.info.RefreshInfo;
import app.util.BuildConfigReader;

/**
 * 起動時ロック画面アクティビティ
 */
public class StartupLockActivity extends BaseActivity implements LockCallback {

    private static final String TAG = StartupLockActivity.class.getSimpleName();

    /**
     * Created with the activity but registered only between onResume and onPause, so broadcasts
     * sent while the activity is paused are not received.
     */
    private StartupLockActivity.RefreshReceiver refreshReceiver = new StartupLockActivity.RefreshReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // 黒背景にする
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View contentChild = content.getChildAt(0);
        contentChild.setBackgroundColor(Color.BLACK);

        // アクティビティ起動時のみfrag貼り付け
        if (savedInstanceState == null) {
            // Uses the same mode value that LockPasswordActivity checks for its no-password
            // shortcut, but this activity makes no such check.
            PasswordEntryFragment frag = PasswordEntryFragment.newInstance(this, 11);
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, frag)
                .commit();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(this.refreshReceiver);
        if (BuildConfigReader.debug) Log.d(TAG, "Unregisted refresh receiver.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(this.refreshReceiver, this.refreshReceiver.createRefreshFilter(this));
        if (BuildConfigReader.debug) Log.d(TAG, "Registed refresh receiver.");
    }

    protected Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations make the screen close without a transition. This applies to every
        // finish, including the one in launchMainActivity.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfirm() {
        // After a successful entry, the lock service is turned off before the result is returned.
        LockManager.getInstance().disableLockService();

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCancel2() {
        launchMainActivity();

        // Runs after launchMainActivity has called finish. finish only schedules the close, so
        // this line still executes.
        LockManager.getInstance().enableLockService();
    }

    private void launchMainActivity() {
        // メイン画面に遷移する
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("extras_request_finish", true);
        // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a new task and removes the
        // activities of the old one. NO_HISTORY and EXCLUDE_FROM_RECENTS keep it out of the back
        // stack once left, and out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(intent);
        finish();
    }

    /**
     * A refresh that arrives while the screen is closing is not passed on.
     */
    private boolean shouldIgnoreRefresh() {
        return isFinishing();
    }

    private class RefreshReceiver extends BroadcastReceiver {
        public IntentFilter createRefreshFilter(Context context) {
            IntentFilter refreshFilter = new IntentFilter();
            // Eight app actions are registered, and any of them gets the same handling in
            // onReceive.
            refreshFilter.addAction("com.quatefen.open.action.REFRESH");
            refreshFilter.addAction("com.quatefen.open.action.FULL_REFRESH");
            refreshFilter.addAction("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
            refreshFilter.addAction("com.quatefen.open.action.CALENDAR_CHANGED");
            refreshFilter.addAction("com.quatefen.open.action.FONT_CHANGED");
            refreshFilter.addAction("com.quatefen.open.action.COLORSET_CHANGED");
            refreshFilter.addAction("com.quatefen.open.action.THEME_CHANGED");
            refreshFilter.addAction("com.quatefen.open.action.THEME_REBUILD");
            return refreshFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // フラグメントがRefreshListenerではない場合は無視
            Fragment frag = getCurrentFragment();
            // Both this check and shouldIgnoreRefresh drop the broadcast silently.
            if (!(frag instanceof RefreshInfo.RefreshListener)) {
                return;
            }
            if (shouldIgnoreRefresh()) {
                return;
            }

            // Every broadcast produces the same freshly reset RefreshInfo, because the intent's
            // action is never read.
            RefreshInfo info = new RefreshInfo().reset();
            ((RefreshInfo.RefreshListener) frag).onRefresh(info);
        }
    }

}
