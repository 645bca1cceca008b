/*
 * Shows the recommended-settings screen in its own activity and closes when that screen reports
 * cancel or completion, with no result set.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.agenda.R;

import app.base.BaseActivity;
import app.display.settings.RecommendSettingFragment;

public class RecommendSettingActivity extends BaseActivity implements SettingFragment.SettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // Adds the fragment only when the activity is first created. A recreated activity already
        // has the restored fragment in the container.
        if(savedInstanceState==null) {
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.container, RecommendSettingFragment.newInstance()).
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
