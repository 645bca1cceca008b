package com.quatefen.open;

import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

/**
 * クラウド設定: hosts CloudLoginFragment, which sets this activity's result (RESULT_OK once an
 * account is set up).
 */
public class CloudSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        // On recreation the fragment manager restores the fragment, so it is added only once. The
        // caller's extras (quatefen_only, initial_setting, sync_post_authorize ...) are its arguments;
        // with none, the fragment's defaults hold (a sync follows the sign-in).
        if (savedInstanceState == null) {
            CloudLoginFragment fragment = new CloudLoginFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }
}
