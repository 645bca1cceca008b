/*
 * Hosts the lock menu: it inflates the shared single-container layout and places a
 * LockMenuFragment in it on first creation.
 */
package com.quatefen.open.lock;

import android.os.Bundle;

import lock.LockMenuFragment;
import app.base.BaseActivity;
import com.quatefen.agenda.R;

/**
 * ロックメニュー画面アクティビティ
 */
public class LockMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        // アクティビティ起動時のみfrag貼り付け
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores the earlier fragment itself, so
            // adding another here would duplicate it.
            LockMenuFragment frag = LockMenuFragment.newInstance();
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, frag)
                .commit();
        }

    }

}
