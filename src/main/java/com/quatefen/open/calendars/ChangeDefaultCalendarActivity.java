/*
 * Hosts DefaultCalendarFragment in the activity_common container, passing it the calendar id from
 * the "calendar_id" intent extra, or null when there is none. Implementing CalendarSelectHost lets
 * a CalendarSelectFragment attached here run its calendar queries.
 */
package com.quatefen.open.calendars;

import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;
import calendarselect.DefaultCalendarFragment;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;

public class ChangeDefaultCalendarActivity extends BaseActivity implements CalendarSelectFragment.CalendarSelectHost {

    private CalendarId calendarId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle extras = (intent == null) ? null : intent.getExtras();
        // A missing intent, missing extras or missing key all leave calendarId null.
        calendarId = (extras == null || !extras.containsKey("calendar_id"))? null : (CalendarId) extras.getParcelable("calendar_id");

        // Added only on first creation; after recreation the fragment manager restores the
        // existing fragment, so no new one is put over it.
        if(savedInstanceState == null) {
            DefaultCalendarFragment calendarsFragment = DefaultCalendarFragment.newInstance(calendarId);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container,calendarsFragment)
                    .commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
