/*
 * Hosts the gender selection screen on its own and closes when the screen reports cancel or
 * completion.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.agenda.R;

import app.base.BaseActivity;

public class GenderSettingActivity extends BaseActivity implements SettingFragment.SettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // Skipped on recreation, when the fragment manager has already restored the fragment, so a
        // second copy is not layered over it.
        if(savedInstanceState==null) {
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.container, GenderSelectFragment.newInstance()).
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
