/*
 * Shows the detail fragment for the calendar named by the intent's "id" extra, and closes at once
 * when that extra is absent.
 */
package com.quatefen.open.calendars;

import android.os.Bundle;

import com.quatefen.agenda.R;

import app.base.BaseActivity;

/**
 * カレンダー詳細画面
 */
public class CalendarDetailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        Long id = null;
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        if(extras != null && extras.containsKey("id")) {
            id = extras.getLong("id");
        }

        if(id == null) {
            finish();
            return;
        }

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, CalendarDetailFragment.newInstance(id)).commit();
        }
    }
}
