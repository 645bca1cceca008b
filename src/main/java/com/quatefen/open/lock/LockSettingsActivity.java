/*
 * Hosts the lock settings screen by placing a LockSettingsFragment in the shared container layout
 * on first creation.
 */
package com.quatefen.open.lock;

import android.os.Bundle;

import lock.LockSettingsFragment;
import app.base.BaseActivity;
import com.quatefen.agenda.R;

/**
 * ロック設定画面Activity
 */
public class LockSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        // アクティビティ起動時のみfrag貼り付け
        if (savedInstanceState == null) {
            // Skipped on recreation because the fragment manager restores the existing fragment.
            LockSettingsFragment frag = LockSettingsFragment.newInstance();
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, frag)
                .commit();
        }

    }

}
