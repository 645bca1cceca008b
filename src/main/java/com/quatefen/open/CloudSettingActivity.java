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
        // caller's flags (quatefen_only, login_only, initial_setting, sync_post_authorize) go to
        // newInstance with the title; a flag not given stays unset (a sync follows the sign-in).
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
            CloudLoginFragment fragment = CloudLoginFragment.newInstance(
                    extras.containsKey("quatefen_only") ? extras.getBoolean("quatefen_only") : null,
                    extras.containsKey("login_only") ? extras.getBoolean("login_only") : null,
                    extras.containsKey("initial_setting") ? extras.getBoolean("initial_setting") : null,
                    extras.getBoolean("sync_post_authorize", true));
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }
}
