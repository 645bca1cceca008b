/*
 * Opens a Google calendar picker with the saved Google calendar preselected, and closes itself
 * when a GcalContract.Calendar event is posted. The listener is registered in onResume and removed
 * in onPause. Because of that, only events posted while the screen is in the foreground finish it.
 */
package com.quatefen.open;

import android.os.Bundle;

import app.base.BaseActivity;
import com.google.common.eventbus.Subscribe;
import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import app.astro.ConfigProvider;
import app.prefs.GeneralPreferences;

public class GoogleCalendarListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        Bundle extra = (getIntent()==null ? null : getIntent().getExtras());

        if(savedInstanceState==null) {
            // カレンダーの選択条件を編集する
            CalendarId targetId = GeneralPreferences.getInstance().getGoogleCalendarId();
            // With no saved calendar id, null is passed as the number to preselect.
            Long targetNumber = (targetId==null ? null : targetId.number);
            GoogleCalendarSelectFragment fragment = GoogleCalendarSelectFragment.newInstance(targetNumber);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /** ブロードキャストイベントを受信するリスナー */
    private ConfigProvider.EventListener calendarListener = new ConfigProvider.EventListener() {
        // Guava's EventBus calls this for each posted GcalContract.Calendar while the listener is
        // registered; finishing returns to the calling screen.
        @Subscribe
        public void sub(GcalContract.Calendar calendar) {
            finish();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so a paused screen never reacts to calendar
        // events.
        unregisterEventListener(calendarListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerEventListener(calendarListener);
    }
}
