/*
 * Shows the display-settings screen in a window of its own and closes as soon as that screen
 * reports cancel or completion.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.agenda.R;

import app.base.BaseActivity;
import app.display.settings.DisplaySettingsFragment;

public class DisplaySettingActivity extends BaseActivity implements SettingFragment.SettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // Adds the fragment only on first creation. After recreation the fragment manager restores
        // it, and adding it again would stack a duplicate.
        if(savedInstanceState==null) {
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.container, DisplaySettingsFragment.newInstance()).
                    commit();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onComplete() {
        finish();
    }
}
