package com.quatefen.open;

import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

/**
 * アプリ情報 (the app's version and information)
 */
public class AppInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        // Runs only on first creation. On recreation savedInstanceState is non-null and this is
        // skipped, so a second AppInfoFragment is not built.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, AppInfoFragment.newFactory().create())
                    .commit();
        }
    }
}
