/*
 * Hosts the editor for an existing or prefilled calendar item. onCreate reads the launch extras,
 * resolves the item kind and target calendar, and puts one editor fragment into the container: a
 * Google editor, a diary editor or a general editor, using a mode-filtered factory when mode data
 * is supplied. The editor later calls back through onEventEdit or onEventDelete to swap in another
 * editor. While created, the activity binds storage and image services, which fragments reach
 * through the two getters, and keeps a weakly referenced observer on the shared event list manager
 * for analytics. While resumed, any posted contract Event closes the screen, after scheduling a
 * sync when an account exists.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import app.analytics.FirebaseTracker;
import app.base.BaseActivity;
import app.calendar.query.CalendarQuery;
import app.astro.ConfigProvider;
import com.google.common.eventbus.Subscribe;
import app.eventlist.EventListenerAdapter;
import app.eventlist.EventListManager;
import app.service.ImageServiceProvider;
import app.service.StorageServiceProvider;
import agreement.DefaultCalendarHelper;
import calendar.model.EventKind;
import app.util.AppUtils;
import app.util.TzDateTime;
import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.service.IImageService;
import com.quatefen.open.service.IStorageService;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;

import java.lang.ref.WeakReference;

public class EventEditActivity extends BaseActivity implements EventTimeEditor.EventActionListener, StorageServiceProvider, ImageServiceProvider {

	/**
	 * Remote proxy for the storage service. It stays null until the binding connects and goes back
	 * to null on disconnect, so callers of getStorageService must handle null.
	 */
	private IStorageService storageService = null;
	/**
	 * Records that bindService was called, so onDestroy unbinds only a connection that was
	 * actually bound.
	 */
	private boolean storageBound = false;
	private ServiceConnection storageConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			storageService = IStorageService.StorageServiceStub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			storageService = null;
		}
	};
	@Override
	public IStorageService getStorageService(){
		return storageService;
	}

	/**
	 * Registered only between onResume and onPause, so it reacts to contract Event posts only
	 * while this screen is resumed.
	 */
	private ConfigProvider.EventListener eventChangeListener = new ConfigProvider.EventListener(){
		@Subscribe
		public void sub(QuatefenContract.Event event){
			// With an account, a delayed full sync is scheduled before finishing; without one the
			// screen simply closes.
			if(((QuatefenApplication) getApplication()).hasAccount()) QuatefenSyncLauncher.syncAllDelayed(EventEditActivity.this, 3000);
			finish();
		}
	};

	private IImageService imageService = null;
	private boolean imageBound = false;
	private ServiceConnection imageConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			imageService = IImageService.ImageServiceStub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			imageService = null;
		}
	};
	@Override
	public IImageService getImageService(){
		return imageService;
	}

	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so the singleton manager
	 * holds it for this instance's whole lifetime.
	 */
	private CalendarObserver eventObserver;

	/**
	 * イベント操作を監視するオブザーバ
	 */
	private static class CalendarObserver extends EventListenerAdapter {
		/**
		 * Weak reference, so the long-lived EventListManager singleton holding this observer does
		 * not keep a destroyed activity in memory.
		 */
		private final WeakReference<EventEditActivity> activityRef;
		private CalendarObserver(EventEditActivity activity) {
			super();
			this.activityRef = new WeakReference<>(activity);
		}
		public EventEditActivity getActivity() {
			return activityRef.get();
		}
		@Override
		public void onEventAction(ViewEvent event, QuatefenContract.Event dbEvent) {
			if (event == null) {
				// イベントがなければ何もしない
				return;
			}
			Activity activity = getActivity();
			if (activity == null) {
				// アクティビティが参照できなければ何もしない
				return;
			}
			Context context = activity.getApplicationContext();
			// Looks up the calendar that owns the acted-on event. Only calendars that
			// DefaultCalendarHelper treats as selectable get an analytics record; actions on other
			// calendars are ignored.
			QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(context, event.calendarId);
			if (DefaultCalendarHelper.isSelectableCalendar(calendar)) {
				logEventCopy(calendar, event);
			}
		}

		/**
		 * イベントのコピーを記録する
		 * @param calendar カレンダー情報
		 * @param event イベント情報
		 */
		private void logEventCopy(QuatefenContract.Calendar calendar, ViewEvent event) {
			// Sends a fixed-name analytics event tagged with the owning calendar's row id and the
			// event's sync id.
			FirebaseTracker.newEvent("pfpubcalendar_event_copy")
					.putParam("category", "event_calendar")
					.putParam("calendar_id", String.valueOf(calendar.rowId))
					.putParam("event_id", event.syncId)
					.send();
		}
	}

	/**
	 * Builds an explicit intent for the image service. The interface name is used as the action to
	 * query matching services, AppUtils picks one, and the picked class name is pinned to this
	 * app's package. Returns null when nothing is picked, and onCreate then skips the binding.
	 */
	private Intent getImageServiceIntent() {
		Intent intent = new Intent(IImageService.class.getName());
		// アプリを絞り込み
		ResolveInfo ri = AppUtils.pickResolveInfo(this, getPackageManager().queryIntentServices(intent, PackageManager.GET_SERVICES));
		if (ri == null) {
			return null;
		}
		// アプリ内のサービスを絞り込み
		String className = ri.serviceInfo.name;
		ComponentName cn = new ComponentName(this, className);
		intent.setComponent(cn);
		return intent;
	}

	/**
	 * Same resolution as getImageServiceIntent, keyed on the storage service interface name.
	 */
	private Intent getStorageServiceIntent() {
		Intent intent = new Intent(IStorageService.class.getName());
		// アプリを絞り込み
		ResolveInfo ri = AppUtils.pickResolveInfo(this, getPackageManager().queryIntentServices(intent, PackageManager.GET_SERVICES));
		if (ri == null) {
			return null;
		}
		// アプリ内のサービスを絞り込み
		String className = ri.serviceInfo.name;
		ComponentName cn = new ComponentName(this, className);
		intent.setComponent(cn);
		return intent;
	}

    /**
     * イベント編集補助情報を時分秒正規化する
     * @param event イベント編集補助情報
     */
    private void normalizeEventTimes(ViewEvent event) {
		// Times are held as minutes from midnight and may reach 1440 or more, which is past 24:00.
		// Such a value is split into hour and minute and passed to TzDateTime with the original
		// date. The Julian day and minute of day are read back after computeMillis, so carrying
		// into the next day is left to TzDateTime. Example: 1500 minutes gives minute 1500 % 60 =
		// 0 and hour 1500 / 60 = 25.
		ViewTime beginTime = event.getBeginTime();
		// 24時間以上の時刻を日付に繰り越す
		if (beginTime != null && beginTime.minutes != null && beginTime.minutes >= 1440) {
			TzDateTime temp = new TzDateTime(beginTime.timezone);
			temp.setDateTime(0, beginTime.minutes % 60, beginTime.minutes / 60, beginTime.day, beginTime.month, beginTime.year);
			temp.computeMillis(false);
			event.beginDay = temp.getJulianDay();
			event.beginMin = temp.minute + temp.hour * 60;
		}
		// The end time gets the same treatment independently; a null value or one under 1440
		// leaves the event unchanged.
		ViewTime endTime = event.getEndTime();
		if (endTime != null && endTime.minutes != null && endTime.minutes >= 1440) {
			TzDateTime temp = new TzDateTime(endTime.timezone);
			temp.setDateTime(0, endTime.minutes % 60, endTime.minutes / 60, endTime.day, endTime.month, endTime.year);
			temp.computeMillis(false);
			event.endDay = temp.getJulianDay();
			event.endMin = temp.minute + temp.hour * 60;
		}
	}

	/**
	 * Callback from the current editor. It normalizes the times in place, then replaces the editor
	 * with a Google editor for the given calendar and event.
	 */
	@Override
	public void onEventEdit(final CalendarId calendarId, final ViewEvent baseEvent) {
		// ビューイベントを正規化する
		normalizeEventTimes(baseEvent);
		// カレンダーサービスからイベント編集フラグメントを生成
	    EventTimeEditor fragment = GoogleEventEditFragment.newInstance(calendarId, baseEvent);
		showFragment(fragment);
	}

    /**
     * Replaces whatever fragment is in the container. The commit must happen before the activity
     * saves its state, because AndroidX rejects a plain commit after that point.
     */
    protected void showFragment(final EventTimeEditor fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        transaction.setTransition(4099);
        transaction.commit();
    }

    /**
     * Replaces the current editor with a calendar editor chosen by the event's kind. Schedules and
     * tasks get the general editor, diaries get the diary editor, and any other kind closes the
     * screen.
     */
    @Override
	public void onEventDelete(CalendarId calendarId, final ViewEvent baseEvent) {
		// A missing or empty kind, or one that valueOfSelf does not map, falls back to SCHEDULE.
		EventKind kind = TextUtils.isEmpty(baseEvent.kind)? null : EventKind.valueOfSelf(baseEvent.kind);
		kind = kind == null? EventKind.SCHEDULE : kind;
	    switch(kind){
	        case SCHEDULE:
	        case TASK:
	        	EventTimeEditor fragment = EventEditFragment.newCalendarInstance(calendarId, kind, baseEvent);
	    		showFragment(fragment);
	            break;
	        case DIARY:
	        	fragment = DiaryEditFragment.newInstanceForCalendar(calendarId, baseEvent);
	    		showFragment(fragment);
	            break;
	        default:
				finish();
	            break;
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(eventObserver==null){
            eventObserver = new CalendarObserver(this);
            EventListManager.getInstance().registerObserver(eventObserver);
        }
		Intent intent;
		intent = getStorageServiceIntent();
		if (intent != null) {
			// BIND_AUTO_CREATE starts the service if needed. The proxy arrives later through
			// storageConnection, so it is not yet available while onCreate runs.
			bindService(intent, storageConnection, BIND_AUTO_CREATE);
			storageBound = true;
		}
		intent = getImageServiceIntent();	
		if (intent != null) {
			bindService(intent, imageConnection, BIND_AUTO_CREATE);
			imageBound = true;
		}

		setContentView(R.layout.activity_common);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		intent = getIntent();
		Bundle args = intent == null? null : intent.getExtras();
		// Each optional extra becomes null when absent, so later checks can tell a missing id or
		// date from a real zero.
		Long id = args != null && args.containsKey("id")?args.getLong("id"):null;
		Long selected = args != null && args.containsKey("selected_date")?args.getLong("selected_date"):null;
		ViewEvent eventBase = args != null && args.containsKey("arg_event_base")? (ViewEvent) args.getParcelable("arg_event_base") : null;

		// イベント種別
		EventKind baseKind = args == null || !args.containsKey("arg_event_kind") ? null : EventKind.valueOfSelf(args.getString("arg_event_kind"));
		// Kind resolution order: the explicit kind extra first, then the passed event's kind, then
		// SCHEDULE.
		if (baseKind == null && eventBase != null && eventBase.kind != null) {
			baseKind = EventKind.valueOfSelf(eventBase.kind);
		}
		baseKind = baseKind == null? EventKind.SCHEDULE : baseKind;

		// カレンダーIDを解決する
		CalendarId calendarId = args != null && args.containsKey("calendar_id")? 
			(CalendarId) args.getParcelable("calendar_id") : null;
		// Without a calendar_id extra, DefaultCalendarHelper picks a writable calendar for the
		// resolved kind; this can still yield null.
		calendarId = calendarId != null? calendarId : DefaultCalendarHelper.findWritableCalendar(this, baseKind);
		String serviceType = args != null && args.containsKey("service_type")? args.getString("service_type") : null;
		// Launch rule: either a calendar can be resolved, or both an id and a non-empty
		// service_type are given; otherwise onCreate throws. For example, id 42 with service_type
		// "google" is accepted even when no calendar is found.
		if(calendarId==null && (id==null || TextUtils.isEmpty(serviceType))){
			throw new IllegalStateException(String.format("%s specified, or you need to specify the %s and %s.","calendar_id","id","service_type"));
		}
		// Mode data takes effect only when both mode_info and mode_filter are present; the ignore
		// flag defaults to false.
		ModeInfo modeInfo = args == null ? null : (ModeInfo) args.getParcelable("mode_info");
		ModeInfo.ModeFilter modeFilter = args == null ? null : (ModeInfo.ModeFilter) args.getParcelable("mode_filter");
		boolean ignoreCalendarFilterByMode = false;
		if (args != null && args.getBoolean("ignore_calendar_filter_by_mode", false)) {
			ignoreCalendarFilterByMode = true;
		}

		// Runs only on a fresh start. After recreation the fragment manager restores the previous
		// editor, which a new replace would throw away.
		if(savedInstanceState==null){
			EventTimeEditor fragment = null;
			// An id means an existing event. A "google" service type selects the Google editor for
			// that id; otherwise the editor is chosen by kind, and SCHEDULE, TASK and EVENT all
			// use the general date editor.
			if(id!=null){
				if("google".equals(serviceType)){
					fragment = GoogleEventEditFragment.newInstanceForDate(id, selected, eventBase);
				}else{
				    switch(baseKind){
				        case SCHEDULE:
				            fragment = modeInfo != null && modeFilter != null
				                    ? EventEditFragment.newInstanceForDate(id, selected, eventBase, modeInfo, modeFilter, ignoreCalendarFilterByMode)
				                    : EventEditFragment.newDateInstance(id, selected, eventBase);
				            break;
				        case TASK:
				            fragment = modeInfo != null && modeFilter != null
				                    ? EventEditFragment.newInstanceForDate(id, selected, eventBase, modeInfo, modeFilter, ignoreCalendarFilterByMode)
				                    : EventEditFragment.newDateInstance(id, selected, eventBase);
				            break;
				        case DIARY:
				            fragment = modeInfo != null && modeFilter != null
				                    ? DiaryEditFragment.newInstanceForEventIdMode(id, eventBase, modeInfo, modeFilter, ignoreCalendarFilterByMode)
				                    : DiaryEditFragment.newInstanceForEventId(id, eventBase);
				            break;
				        case EVENT:
				            fragment = modeInfo != null && modeFilter != null
				                    ? EventEditFragment.newInstanceForDate(id, selected, eventBase, modeInfo, modeFilter, ignoreCalendarFilterByMode)
				                    : EventEditFragment.newDateInstance(id, selected, eventBase);
				            break;
				        // A kind with no editor closes the screen and returns before any
				        // transaction.
				        default:
							finish();
				            return;
				    }
				}
			}else{
			    // Reaching this branch means id is null, so the launch rule above guarantees that
			    // calendarId is non-null here.
			    if (calendarId.isGoogleCalendar()){
			    	fragment = GoogleEventEditFragment.newInstance(calendarId, eventBase);
				}else{
				    switch(baseKind){
				        case SCHEDULE:
				        case TASK:
				            fragment = modeInfo != null && modeFilter != null
				                    ? EventEditFragment.newInstanceForCalendar(calendarId, baseKind, eventBase, modeInfo, modeFilter, ignoreCalendarFilterByMode)
				                    : EventEditFragment.newCalendarInstance(calendarId, baseKind, eventBase);
				            break;
				        case DIARY:
				            fragment = modeInfo != null && modeFilter != null
				                    ? DiaryEditFragment.newInstanceForCalendarMode(calendarId, eventBase, modeInfo, modeFilter, ignoreCalendarFilterByMode)
				                    : DiaryEditFragment.newInstanceForCalendar(calendarId, eventBase);
				            break;
						default:
							finish();
				            return;
				    }
				}
			}
			// Every branch that reaches this point has assigned a fragment.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, fragment)
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds only the connections that onCreate bound, then removes the observer from the
		// singleton before the activity goes away.
		if (storageBound) unbindService(storageConnection);
		if (imageBound) unbindService(imageConnection);
		if(eventObserver!=null){
			EventListManager.getInstance().unregisterObserver(eventObserver);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume, so the event listener is registered only while the activity is
		// resumed.
		unregisterEventListener(eventChangeListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerEventListener(eventChangeListener);
	}
}
