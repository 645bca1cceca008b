/*
 * Hosts the holiday display settings screen alone and finishes on either of the screen's two
 * outcomes.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.agenda.R;

import app.base.BaseActivity;

public class HolidaySettingActivity extends BaseActivity implements SettingFragment.SettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // Only the first creation adds the fragment. On recreation the restored fragment is reused
        // rather than duplicated.
        if(savedInstanceState==null) {
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.container, HolidayDisplayFragment.newInstance()).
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
