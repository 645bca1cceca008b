/*
 * Hosts UserRequestFormFragment in the shared activity_common layout, passing it an optional input
 * mode taken from the launching intent.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

/**
 * 改善要望・要件または不具合連絡フォーム
 */
@Deprecated
public class UserRequestFormActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        //入力モード
        Intent intent = getIntent();
        Bundle bundle = intent == null ? null : intent.getExtras();
        // mode stays null when the intent has no extras or no "mode" key, rather than taking
        // getInt's default of 0.
        Integer mode = (bundle == null || !bundle.containsKey("mode") ? null : bundle.getInt("mode"));

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, UserRequestFormFragment.newInstance(mode))
                    .commit();
        }
    }
}
