/*
 * Settings screen that shows the stored weather calendar and lets the user pick one, either
 * through a dialog event or by a lookup near the current location. On creation it restores any
 * calendar kept across recreation, then reads the stored weather calendar in the background to
 * label the button. The nearby lookup first checks location permission, asking with request code
 * 44 if neither coarse nor fine is granted. It then fetches the first remote weather calendar for
 * the location. A found calendar is saved in the background as a weather stray calendar, synced
 * and shown, and the activity is finished.
 */
package app.display.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import agreement.ParallelAsyncTask;

import api.model.Calendar2;

import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.calendar.query.CalendarQuery;
import app.calendar.query.CalendarSetHelper;
import app.dao.TypedCursor;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import http.HttpTransportFactory;
import app.icon.BitmapIconDrawable;
import json.JsonConverter;
import app.paging.PagingIterator;
import app.theme.ThemeManager;
import app.util.BuildConfigReader;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.widget.JButton;

import db.ContentProviderType;

import location.LocationSource;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class WeatherFragment extends BaseFragment2 implements View.OnClickListener {
    private static final String TAG = WeatherFragment.class.getSimpleName();

    private JButton weatherButton;
    private JButton nearWeatherButton;
    /**
     * Calendar found by the location lookup or restored from saved state; null until then, and
     * only written to saved state when non-null.
     */
    private ViewCalendar weatherCalendar = null;

    /**
     * Puts the settings title string resource under the "title" argument key, so the arguments are
     * set before the fragment is attached.
     */
    public static WeatherFragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putInt("title", R.string.settings__weather);
        WeatherFragment fragment = new WeatherFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weather, container, false);

        // ボタン
        getArguments();
        weatherButton = (JButton) view.findViewById(R.id.weather);
        nearWeatherButton = (JButton) view.findViewById(R.id.weather_near);
        weatherButton.setOnClickListener(this);
        nearWeatherButton.setOnClickListener(this);

        // 現在地周辺を検索ボタン
        styleNearButton(nearWeatherButton, R.drawable.ic_location);

        // Restores a calendar chosen before recreation; the key must match the one written in onSaveInstanceState.
        if(savedInstanceState != null && savedInstanceState.containsKey("arg_weather_calendar")) {
            weatherCalendar = savedInstanceState.getParcelable("arg_weather_calendar");
        }
        // Runs on every creation, so the button label comes from stored data even when a calendar
        // was restored from saved state.
        loadWeatherCalendar();
        return view;
    }

    /**
     * Only an activity that implements LocationSource supplies a location; otherwise null is
     * returned and callers skip the lookup without any message.
     */
    private Location getLocation() {
        if(getActivity() instanceof LocationSource) {
            return ((LocationSource) getActivity()).getLocation();
        }
        return null;
    }

    /**
     * Off the main thread, reads the first weather stray calendar and resolves its calendar id to
     * a full calendar row. The weak reference lets the task return null without touching a
     * collected activity. The result only sets the button text; the weatherCalendar field is left
     * unchanged.
     */
    private void loadWeatherCalendar() {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        new ParallelAsyncTask<Void, Void, QuatefenContract.Calendar>() {
            @Override
            protected QuatefenContract.Calendar doInBackground(Void... args) {
                FragmentActivity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }
                TypedCursor<QuatefenContract.StrayCalendar> strayCalendars = null;
                Context context = activity.getApplicationContext();
                try {
                    strayCalendars = CalendarQuery.queryStrayCalendars(context, ContentProviderType.WEATHER);
                    // Only the first row is used; a null or empty cursor, or a row without a
                    // calendar id, ends in null and the prompt text.
                    QuatefenContract.StrayCalendar weather = (strayCalendars != null && strayCalendars.moveToNext()) ? strayCalendars.readEntity() : null;
                    return weather != null && weather.calendarId != null ? CalendarQuery.getCalendarById(context, weather.calendarId) : null;
                } finally {
                    if(strayCalendars != null && !strayCalendars.isClosed()) {
                        strayCalendars.close();
                    }
                }
            }

            @Override
            protected void onResult(QuatefenContract.Calendar result) {
                super.onResult(result);
                // Null means no weather calendar is stored, so the button shows the choice prompt;
                // an empty name is shown as blank text.
                if(result == null) {
                    weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);
                } else {
                    weatherButton.setText(TextUtils.isEmpty(result.name) ? "" : result.name);
                }
            }
        }.execute();

    }
    private void fetchWeatherForLocation(Location location) {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        new ParallelAsyncTask<Void, Void, Calendar2>() {
            @Override
            protected Calendar2 doInBackground(Void... args) {
                CalendarApiClient client = null;
                try {
                    FragmentActivity activity = activityRef.get();
                    if (activity == null) {
                        return null;
                    }
                    try {
                        // A new credential store, token context and client are built on each call
                        // for the current account; the finally block clears the client session
                        // whether the request returns a result, finds nothing or fails.
                        CooperationCredentialStore api = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                        TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, api);
                        client = new CalendarApiClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());
                        PagingIterator<?, Calendar2> weatherCalendars = client.getGeoWeatherCalendars(location);
                        if (weatherCalendars != null && weatherCalendars.hasNext()) {
                            return weatherCalendars.next();
                        }

                    } catch (IOException e) {
                        // An IOException from the query is logged only in debug builds, and the
                        // task then returns null, which the UI treats like no match.
                        if (BuildConfigReader.debug) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                } finally {
                    if(client != null) {
                        try {
                            client.clearSession();
                        } catch (IOException e) {
                            // nop
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onResult(Calendar2 result) {
                super.onResult(result);
                FragmentActivity activity = activityRef.get();
                if(activity == null) {
                    return;
                }
                if(result == null) {
                    weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);
                } else {
                    weatherButton.setText(TextUtils.isEmpty(result.name) ? "" : result.name);
                }
                // On a match, the remote calendar is copied into a ViewCalendar and kept in the
                // field for saved state. It is then saved in the background, and the activity is
                // finished right away without waiting for the save.
                if(result == null) {
                    weatherCalendar = null;
                } else {
                    weatherCalendar = new ViewCalendar();
                    weatherCalendar.copyFromRemote(result);
                    saveWeatherCalendar(weatherCalendar);
                    activity.finish();
                }
            }
        }.execute();

    }

    /**
     * The parameter shadows the field. The steps run in order: other weather stray calendars are
     * interrupted except the one with this sync id. A stray calendar is then created for it,
     * downloaded with the default read timeout if an id came back, and a full sync is scheduled.
     * Any exception stops the remaining steps and is logged only in debug builds.
     */
    private void saveWeatherCalendar(final ViewCalendar weatherCalendar) {
        final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {

                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                try {
                    ContentProviderType storage = ContentProviderType.WEATHER;
                    // A null calendar passes null as the sync id to keep, and the method returns
                    // before anything is created.
                    CalendarQuery.interruptStrayCalendarsExcept(context, storage, weatherCalendar == null ? null : weatherCalendar.syncId);
                    if(weatherCalendar == null) {
                        return null;
                    }
                    Long calendarId = CalendarQuery.createStrayCalendar(context, storage, weatherCalendar.syncId);
                    if (calendarId != null) {
                        QuatefenSyncLauncher.downloadStrayCalendar(context, calendarId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                    }
                    QuatefenSyncLauncher.syncAllSoon(context);

                    // Subset Visibility変更
                    QuatefenContract.Calendar mainCalendar = CalendarQuery.getMainCalendar(context);
                    CalendarId mainCalendarId = mainCalendar == null ? null : new CalendarId(mainCalendar);
                    // Without a main calendar there is no subset to update, so the visibility
                    // changes and the refresh broadcast are skipped.
                    if(mainCalendarId == null) {
                        return null;
                    }
                    TypedCursor<QuatefenContract.StrayCalendar> strayCalendars = null;
                    try {
                        strayCalendars = CalendarQuery.queryStrayCalendars(context, storage);
                        QuatefenContract.StrayCalendar strayCalendar = new QuatefenContract.StrayCalendar();
                        while (strayCalendars != null && strayCalendars.moveToNext()) {
                            strayCalendars.bindEntity(strayCalendar);
                            // Rows without a calendar id are skipped. Each other row is paired
                            // with the chosen calendar's type, and the resulting id is made
                            // visible in the main calendar's subset.
                            if(strayCalendar.calendarId != null) {
                                CalendarSetHelper.updateSubSetVisibility(context, mainCalendarId, new CalendarId(weatherCalendar.type, strayCalendar.calendarId), null, true);
                            }
                        }
                    } finally {
                        if(strayCalendars != null) {
                            strayCalendars.close();
                        }
                    }
                    // 再描画
                    QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.FULL_REFRESH"));

                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to save. (Weather Calendar)", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * The icon size is 28 dp converted to pixels and rounded. setCompoundDrawables uses each
     * drawable's own bounds, so the icon's bounds are set first. The transparent rectangle goes on
     * the left and the icon, tinted with the title colour, on the right.
     */
    private void styleNearButton(JButton button, int icon) {
        ThemeManager.getInstance().getTheme();
        int iconSize = Math.round(ThemeManager.getInstance().getLayout().dpToPx(28));
        BitmapIconDrawable drawable = new BitmapIconDrawable(getActivity());
        drawable.setResourceName(icon, "title_color");
        drawable.setBounds(0, 0, iconSize, iconSize);
        button.setCompoundDrawables(getResources().getDrawable(R.drawable.transparent_rectangle), null, drawable, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 44 matches the one sent from onClick. Either location permission is
            // enough to continue; if both are denied, nothing happens.
            case 44:
                // 現在地周辺を検索
                FragmentActivity context = getActivity();
                if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                } else {
                    Location location = getLocation();
                    if (location != null) {
                        fetchWeatherForLocation(location);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written while no calendar is chosen, which is why the restore step checks
        // containsKey.
        if(weatherCalendar != null) {
            outState.putParcelable("arg_weather_calendar", weatherCalendar);
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches neither button, so the click is ignored.
        int id = v == null ? -1 : v.getId();
        if(id == R.id.weather) {
            DialogHelper.postEvent(getActivity(), 27);
        } else if(id == R.id.weather_near){
            // 現在地周辺を検索
            FragmentActivity context = getActivity();
            // Permission is requested only when both coarse and fine are denied; the answer
            // arrives in onRequestPermissionsResult under code 44.
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(AppPermissionsAndIds.locationPermissions, 44);
            } else {
                Location location = getLocation();
                if (location != null) {
                    fetchWeatherForLocation(location);
                }
            }
        }
    }
}
