/*
 * Hosts the calendar selection fragment and acts as its CalendarSelectHost, passing along the
 * calendar id that the caller supplied.
 */
package com.quatefen.open.calendars;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.agenda.R;

import app.astro.ConfigProvider;
import app.base.BaseActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_db.QuatefenContract;

/**
 * カレンダー一覧画面
 */
public class CalendarSelectActivity extends BaseActivity implements CalendarSelectFragment.CalendarSelectHost {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();

        // Created only on first launch; after recreation the fragment manager restores the
        // fragment with its original arguments. A missing intent or missing extras yields a null
        // id.
        if(savedInstanceState == null) {
            // The caller's "calendar_id" extra marks the current choice.
            CalendarSelectFragment f = CalendarSelectFragment.newInstance(extras == null ? null : (CalendarId) extras.getParcelable("calendar_id"));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private ConfigProvider.EventListener listener = new ConfigProvider.EventListener() {
        @com.google.common.eventbus.Subscribe
        public void sub(QuatefenContract.Event event) {
        }
    };
}
