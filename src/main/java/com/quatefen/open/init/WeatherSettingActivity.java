/*
 * Lets the user pick a weather calendar in steps: a weather screen, then an area list, then that
 * area's calendar list. Each step is pushed onto the back stack when the matching event is posted
 * while the activity is resumed. In selector mode the flow starts at the area list, and the chosen
 * calendar is returned to the caller as a ViewCalendar instead of being saved. Otherwise the
 * calendar is saved in the background, synced and made visible in the main calendar's set, and a
 * full refresh is broadcast before the activity closes. selectorMode comes from the intent on
 * first creation and from saved state after recreation.
 */
package com.quatefen.open.init;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;

import com.google.common.eventbus.Subscribe;

import api.model.Calendar2;

import app.base.BaseFragment2;
import app.base.LocationActivity;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.dao.TypedCursor;
import app.display.settings.CalendarFragment;
import app.display.settings.WeatherAreaFragment;
import app.display.settings.WeatherFragment;

import agreement.DialogAsyncTask;

import app.util.BuildConfigReader;

import db.ContentProviderType;

import app.astro.ConfigProvider;

import weather.WeatherArea;

public class WeatherSettingActivity extends LocationActivity implements SettingFragment.SettingListener {
    /**
     * Read by the Calendar2 handler to choose between returning the calendar and saving it. It is
     * kept across recreation through the saved state.
     */
    private boolean selectorMode = false;
    @Override
    protected boolean shouldUpdateLocation() {
        return true;
    }

    @Override
    protected Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        if(savedInstanceState==null) {
            // モードの取得
            selectorMode = false;
            {
                Intent intent = getIntent();
                Bundle args = intent == null ? null : intent.getExtras();
                // True only when the extra is present and set to true. A missing intent or missing
                // extras means the saving mode.
                selectorMode = args != null && args.containsKey("arg_selector_mode") && args.getBoolean("arg_selector_mode");
            }
        }
        // Selector mode skips the weather screen and starts at the area list. After recreation the
        // fragment manager restores whichever step was shown, so no fragment is added.
        if(savedInstanceState==null) {
            BaseFragment2 fragment = null;
            if (selectorMode) {
                fragment = WeatherAreaFragment.newInstance();
            } else {
                fragment = WeatherFragment.newInstance();
            }
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.container, fragment).
                    commit();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // モードの取得
        selectorMode = savedInstanceState.containsKey("arg_selector_mode") && savedInstanceState.getBoolean("arg_selector_mode");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("arg_selector_mode", selectorMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the screen is in front, events posted to this activity drive the navigation and
        // saving below.
        registerEventListener(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterEventListener(listener);
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onComplete() {
        finish();
    }

    /**
     * 天気設定画面用のイベントリスナ
     */
    private ConfigProvider.EventListener listener = new ConfigProvider.EventListener() {
        @Subscribe
        public void sub(Object event) {
            // Both navigation handlers lock the same class object, so checking the current
            // fragment and queuing its replacement never interleave between them.
            synchronized (WeatherSettingActivity.class) {
                // The instanceof check ties this handler to the weather screen, so an event
                // arriving on any other screen does nothing here.
                if (getCurrentFragment() instanceof WeatherFragment) {
                    // addToBackStack lets Back return from the area list to the weather screen.
                    getSupportFragmentManager().
                            beginTransaction().
                            replace(R.id.container, WeatherAreaFragment.newInstance()).
                            addToBackStack(null).
                            commit();
                }
            }
        }

        @Subscribe
        public void sub(WeatherArea property) {
            synchronized (WeatherSettingActivity.class) {
                if (getCurrentFragment() instanceof WeatherAreaFragment) {
                    // The chosen area becomes the calendar list's argument, and Back returns to
                    // the area list.
                    getSupportFragmentManager().
                            beginTransaction().
                            replace(R.id.container, CalendarFragment.newInstance(property)).
                            addToBackStack(null).
                            commit();
                }
            }
        }

        @Subscribe
        public void sub(final Calendar2 calendar) {
            if (selectorMode) {
                // A null calendar in selector mode cancels. Either way, the activity finishes
                // right after setting the result.
                if (calendar == null) {
                    setResult(RESULT_CANCELED);
                } else {
                    // 処理結果の返却
                    ViewCalendar viewCalendar = new ViewCalendar();
                    // The remote calendar is copied into a ViewCalendar, which goes back to the
                    // caller under the extra key "calendar".
                    viewCalendar.copyFromRemote(calendar);
                    Intent intent = new Intent();
                    intent.putExtra("calendar", viewCalendar);
                    setResult(RESULT_OK, intent);
                }
                finish();
            } else if(calendar!=null && calendar.id!=null) {
                new DialogAsyncTask<Calendar2, Void, Void>(WeatherSettingActivity.this,null) {
                    @Override
                    protected Void doInBackground(Calendar2... params) {
                        Calendar2 calendar = null;
                        if(params != null && params.length>0) {
                            calendar = params[0];
                        }
                        if(calendar==null) {
                            return null;
                        }
                        // The task does no saving when getActivity() returns null. The application
                        // context is used for every query below.
                        Activity activity = getActivity();
                        if(activity==null) {
                            return null;
                        }
                        Context context = activity.getApplicationContext();
                        try {
                            // Runs interruptStrayCalendarsExcept with the chosen id before the
                            // stray calendar for that id is created, so the order of these two
                            // calls matters.
                            CalendarQuery.interruptStrayCalendarsExcept(context, ContentProviderType.WEATHER, calendar.id);
                            // 保存
                            Long res = CalendarQuery.createStrayCalendar(context, ContentProviderType.WEATHER, calendar.id);
                            // When createStrayCalendar returns null, the immediate download is
                            // skipped and only the general sync below runs.
                            if (res != null) {
                                QuatefenSyncLauncher.downloadStrayCalendar(context, res, BuildConfigReader.CLOUD_SERVICE_DEFAULT_READ_TIMEOUT);
                            }
                            // 同期開始
                            QuatefenSyncLauncher.syncAllSoon(context);
                            // メインカレンダーのセットで天気カレンダーを表示対象にする
                            CalendarId selection = null;
                            QuatefenContract.Calendar mainCalendar = CalendarQuery.getMainCalendar(context);
                            if (mainCalendar != null) {
                                selection = new CalendarId(mainCalendar);
                            }
                            // Without a main calendar the visibility step is skipped, but the
                            // refresh broadcast still goes out.
                            if (selection != null) {
                                TypedCursor<QuatefenContract.StrayCalendar> strayCalendars = null;
                                try {
                                    strayCalendars = CalendarQuery.queryStrayCalendars(context, ContentProviderType.WEATHER);
                                    // One entity object is rebound for each cursor row rather than
                                    // a new one being made per row.
                                    QuatefenContract.StrayCalendar strayCalendar = new QuatefenContract.StrayCalendar();
                                    while (strayCalendars != null && strayCalendars.moveToNext()) {
                                        strayCalendars.bindEntity(strayCalendar);
                                        if (strayCalendar.calendarId != null) {
                                            // Each id pairs the chosen calendar's type with a
                                            // weather stray calendar's id and is made visible
                                            // within the main calendar's set.
                                            CalendarSetHelper.updateSubSetVisibility(context, selection, new CalendarId(calendar.type, strayCalendar.calendarId), null, true);
                                        }
                                    }
                                } finally {
                                    // The cursor is closed even if a visibility update throws.
                                    if (strayCalendars != null) {
                                        strayCalendars.close();
                                    }
                                }
                            }

                            // An exception in any earlier step skips this broadcast.
                            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                        } catch (Exception e) {
                            // Failures are swallowed and logged only in debug builds, and
                            // onPostExecute still closes the activity.
                            if (BuildConfigReader.DEBUG) Log.e(WeatherSettingActivity.class.getSimpleName(), "Failed to save. (Weather Calendar)", e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Activity activity = getActivity();
                        if(activity!=null) {
                            activity.finish();
                        }
                    }
                }.execute(calendar);
            } else {
                new DialogAsyncTask<Void, Void, Void>(WeatherSettingActivity.this,null) {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Activity activity = getActivity();
                        if(activity==null) {
                            return null;
                        }
                        Context context = activity.getApplicationContext();
                        try {
                            // With no calendar chosen, this runs interruptStrayCalendarsExcept for
                            // weather without naming an id to keep, then syncs and broadcasts.
                            // Nothing is created and no visibility is changed.
                            CalendarQuery.interruptStrayCalendarsExcept(context, ContentProviderType.WEATHER);
                            // 同期開始
                            QuatefenSyncLauncher.syncAllSoon(context);
                            QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));
                        } catch (Exception e) {
                            if (BuildConfigReader.DEBUG) Log.e(WeatherSettingActivity.class.getSimpleName(), "Failed to save. (Weather Calendar)", e);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Activity activity = getActivity();
                        if(activity!=null) {
                            activity.finish();
                        }
                    }
                }.execute();
            }
        }
    };
}
