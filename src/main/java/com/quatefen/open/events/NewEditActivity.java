/*
 * Starts creating a new calendar item. onCreate resolves the item kind, defaulting to SCHEDULE,
 * and a target calendar, and closes the screen when no calendar can be found. It then adds a
 * Google editor for Google calendars or a general editor otherwise, both seeded with the optional
 * begin value. The editor calls back through onEventEdit or onEventDelete to swap in the other
 * editor type for the same event. While resumed, any posted contract Event schedules a delayed
 * sync when an account exists and then finishes the activity.
 */
package com.quatefen.open.events;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import agreement.DefaultCalendarHelper;
import com.google.common.eventbus.Subscribe;
import app.astro.ConfigProvider;
import app.base.BaseActivity;
import app.util.TzDateTime;
import calendar.model.EventKind;
import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;

/**
 * 新規イベント編集アクティビティ
 */
public class NewEditActivity extends BaseActivity implements EventTimeEditor.EventActionListener {

    /**
     * Registered in onResume and removed in onPause, so posts made while paused are not seen.
     */
    private ConfigProvider.EventListener eventChangeListener = new ConfigProvider.EventListener(){
        @Subscribe
        public void sub(QuatefenContract.Event event){
            if(((QuatefenApplication) getApplication()).hasAccount()) QuatefenSyncLauncher.syncAllDelayed(NewEditActivity.this, 3000);
            finish();
        }
    };
    /**
     * イベント編集補助情報を時分秒正規化する
     * @param event イベント編集補助情報
     */
    private void normalizeEventTimes(ViewEvent event) {
        // Only the begin time is carried over. A minute-of-day of 1440 or more is split into hour
        // and minute (1500 gives hour 25, minute 0) and passed to TzDateTime with the original
        // date. The Julian day and minute of day read back after computeMillis become the event's
        // begin day and minute.
        ViewTime beginTime = event.getBeginTime();
        // 24時間以上の時刻を日付に繰り越す
        if (beginTime != null && beginTime.minutes != null && beginTime.minutes >= 1440) {
            TzDateTime temp = new TzDateTime(beginTime.timezone);
            temp.setDateTime(0, beginTime.minutes % 60, beginTime.minutes / 60, beginTime.day, beginTime.month, beginTime.year);
            temp.computeMillis(false);
            event.beginDay = temp.getJulianDay();
            event.beginMin = temp.minute + temp.hour * 60;
        }
    }

	/**
	 * Normalizes the begin time in place, then replaces the current editor with a Google new-event
	 * editor built from the event.
	 */
	@Override
	public void onEventEdit(final CalendarId calendarId, final ViewEvent baseEvent) {
		// ビューイベントを正規化する
		normalizeEventTimes(baseEvent);
		// カレンダーサービスからイベント編集フラグメントを生成
	    EventTimeEditor fragment = GoogleEventNewEditFragment.newInstanceWithEvent(calendarId, baseEvent);
		showFragment(fragment);
	}

	protected void showFragment(final EventTimeEditor fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment);
		transaction.setTransition(4099);
		transaction.commit();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle args = intent == null? null : intent.getExtras();
        // begin stays null when absent and is passed to either editor unchanged.
        Long begin = args != null && args.containsKey("begin")? args.getLong("begin") : null;
        EventKind kind = args == null || !args.containsKey("arg_event_kind") ? null : EventKind.valueOfSelf(args.getString("arg_event_kind"));
        kind = kind == null? EventKind.SCHEDULE : kind;
        CalendarId calendarId = args != null && args.containsKey("calendar_id")? (CalendarId) args.getParcelable("calendar_id") : null;
        calendarId = calendarId != null? calendarId : DefaultCalendarHelper.findWritableCalendar(this, kind);
        // Unlike the existing-item editor, which throws, a missing calendar here just closes the
        // screen.
        if (calendarId == null){
            finish();
            return;
        }

        // After recreation the restored editor is kept instead of being replaced.
        if(savedInstanceState==null){
            EventTimeEditor fragment;
            if(calendarId.isGoogleCalendar()){
                fragment = GoogleEventNewEditFragment.newInstanceForBegin(calendarId, begin);
            }
            else{
                fragment = EventNewEditFragment.newInstanceWithKind(calendarId, kind, begin);
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

	@Override
	protected void onPause() {
		super.onPause();
		unregisterEventListener(eventChangeListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerEventListener(eventChangeListener);
	}

	@Override
	public void onEventDelete(CalendarId calendarId, ViewEvent baseEvent) {
		EventTimeEditor fragment = EventNewEditFragment.newInstanceWithEvent(calendarId, baseEvent);
		showFragment(fragment);
	}
}
