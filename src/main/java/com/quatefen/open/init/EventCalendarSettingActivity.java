/*
 * Hosts the calendar-reference settings screen and finishes when that screen reports either cancel
 * or completion.
 */
package com.quatefen.open.init;

import android.os.Bundle;

import com.quatefen.agenda.R;

import app.base.BaseActivity;

public class EventCalendarSettingActivity extends BaseActivity implements SettingFragment.SettingListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        // The fragment is added only when there is no saved state, because a recreated activity
        // gets its fragment back from the fragment manager.
        if(savedInstanceState==null) {
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.container, CalendarReferenceFragment.newInstance()).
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
