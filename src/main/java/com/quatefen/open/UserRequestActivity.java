/*
 * Hosts UserRequestFragment in the container of the shared activity_common layout.
 */
package com.quatefen.open;

import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

/**
 * 改善要望・要件または不具合連絡フォーム
 */
public class UserRequestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment with its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, UserRequestFragment.newInstance())
                    .commit();
        }
    }
}
