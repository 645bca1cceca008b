/*
 * Runs one walkthrough step where the user chooses a weather calendar and a national-holiday
 * calendar. A weather calendar comes from one of three places: a picker activity, a lookup by the
 * device location, or the weather calendar already stored in the database. The holiday list is
 * fetched over the network into the option button's adapter, and a default row is picked. Every
 * choice is saved in the background by calling the stray-calendar helpers for its provider type
 * and then starting a sync. Connectivity reports switch between the offline and online containers
 * and trigger one reload when the device comes back online. Fields survive recreation through
 * onSaveInstanceState and the restore block in onCreateView, and the next and skip callbacks send
 * analytics built from the changed flags.
 */
package app.walkthrough;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import agreement.ParallelAsyncTask;

import api.model.Calendar2;
import api.model.HolidayCalendar;

import app.analytics.AnalyticsHelper;
import app.analytics.FlurryTracker;
import app.analytics.ToggleState;
import app.base.LocationFragment;
import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.calendar.query.CalendarQuery;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.dao.TypedCursor;
import app.icon.BitmapIconDrawable;
import app.paging.PagingIterator;
import app.theme.ThemeManager;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.StringUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.init.WeatherSettingActivity;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.view.FitImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.TextArrayAdapter;

import db.ContentProviderType;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import http.HttpTransportFactory;

import json.JsonConverter;

/**
 * Connectivity arrives through onValueChanged, wizard navigation through the step callbacks, and
 * taps and holiday selection through the two view listeners, all handled on this single instance.
 */
public class WalkthroughSpotFragment extends LocationFragment implements OnValueChangedListener, StepListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = WalkthroughSpotFragment.class.getSimpleName();
    /**
     * Keys for the saved-state bundle, written in onSaveInstanceState and read back in
     * onCreateView. Nullable values are only written when set, so the restore code checks
     * containsKey before reading each of them.
     */
    private static final String ARG_BEFORE_NETWORK_CONNECTION = "arg_before_network_connection";
    private static final String ARG_WEATHER_CONFIRMED = "arg_weather_confirmed";
    private static final String ARG_WEATHER_CALENDAR = "arg_weather_calendar";
    private static final String ARG_WEATHER_CHANGED = "arg_weather_changed";
    private static final String ARG_HOLIDAY_CHANGED = "arg_holiday_changed";
    private static final String ARG_WEATHER_FLURRY_PARAM = "arg_weather_flurry_param";
    private static final String ARG_HOLIDAY_FLURRY_PARAM = "arg_holiday_flurry_param";
    private static final String ARG_HOLIDAYS = "arg_holidays";
    private static final String ARG_SELECT_HOLIDAY_ID = "arg_select_holiday_id";

    /**
     * Null until the first connectivity report arrives. onValueChanged compares each new report
     * with this value to detect a change from offline to online.
     */
    private Boolean beforeNetworkConnection = null;
    /**
     * Null until refreshWeatherByLocation starts a location lookup. It then holds whether the
     * network was up at that moment, and only true blocks later automatic lookups.
     */
    private Boolean weatherConfirmed = null;
    /**
     * Written by the onResult of loadWeatherByLocation, even with a null result, and restored from
     * saved state. A calendar chosen in the picker is saved but not stored here.
     */
    private ViewCalendar weatherCalendar = null;
    /**
     * Set only when the picker returns a calendar. holidayChanged is set in onItemSelected, which
     * runs for any holiday row the button reports as selected.
     */
    private boolean weatherChanged = false;
    private boolean holidayChanged = false;
    /**
     * Values sent as the weather and holiday analytics parameters while the matching changed flag
     * is true: the picked weather calendar's name and the selected holiday's country.
     */
    private String weatherFlurryParam = null;
    private String holidayFlurryParam = null;

    /**
     * Null until onCreateView has run, so onValueChanged checks both before changing their
     * visibility.
     */
    private LinearLayout offlineContainer;
    private LinearLayout onlineContainer;

    private JButton weatherButton;
    private JButton weatherNearButton;
    private JOptionButton holidayButton;

    /**
     * The arguments bundle stays empty. All per-instance state comes from the saved instance
     * state.
     */
    public static WalkthroughSpotFragment newInstance() {
        Bundle args = new Bundle();
        WalkthroughSpotFragment fragment = new WalkthroughSpotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected boolean shouldUpdateLocation() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Code 44 is the one passed to requestPermissions in onClick. grantResults is not read;
        // the permissions are checked again directly, so coarse or fine access is enough. If no
        // location is known yet, nothing is loaded here.
        switch (requestCode) {
            case 44: {
                FragmentActivity activity = getActivity();
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location location = getLocation();
                    if (location != null) {
                        loadWeatherByLocation(location);
                    }
                }
                return;
            }
            default: {
                // Any other request code goes to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (beforeNetworkConnection != null) {
            outState.putBoolean(ARG_BEFORE_NETWORK_CONNECTION, beforeNetworkConnection);
        }
        if (weatherConfirmed != null) {
            outState.putBoolean(ARG_WEATHER_CONFIRMED, weatherConfirmed);
        }
        if (weatherCalendar != null) {
            outState.putParcelable(ARG_WEATHER_CALENDAR, weatherCalendar);
        }
        // HolidayCalendar entries are stored as JSON strings, and the selection is stored by
        // calendarId rather than by position. Example: three holidays with the second one selected
        // are saved as three JSON strings plus the second entry's calendarId.
        Adapter adapter = holidayButton.getAdapter();
        if (adapter instanceof HolidayAdapter && adapter.getCount() > 0) {
            JsonConverter json = new JsonConverter();
            ArrayList<String> holidays = new ArrayList<>();
            for (int i=0; i<adapter.getCount(); i++) {
                holidays.add(StringUtils.convertToJsonString(json, adapter.getItem(i)));
            }
            if (!holidays.isEmpty()) {
                outState.putStringArrayList(ARG_HOLIDAYS, holidays);
                Object value = holidayButton.getSelectedItem();
                if (value instanceof HolidayCalendar) {
                    outState.putString(ARG_SELECT_HOLIDAY_ID, ((HolidayCalendar)value).calendarId);
                }
            }
        }
        // The two changed flags are always written, so a restore without these keys falls back to
        // false.
        outState.putBoolean(ARG_WEATHER_CHANGED, weatherChanged);
        outState.putBoolean(ARG_HOLIDAY_CHANGED, holidayChanged);
        if (weatherFlurryParam != null) {
            outState.putString(ARG_WEATHER_FLURRY_PARAM, weatherFlurryParam);
        }
        if (holidayFlurryParam != null) {
            outState.putString(ARG_HOLIDAY_FLURRY_PARAM, holidayFlurryParam);
        }
    }

    @Override
    public void onNextConfirmed() {
        // While the user has not changed a choice, the FALSE toggle value is reported instead of
        // the stored name or country. onNextConfirmed and onNextSkipped differ only in the skip flag.
        FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_area_next",
                new String[] { "weather",       !weatherChanged ? ToggleState.FALSE.value() : weatherFlurryParam },
                new String[] { "holiday",       !holidayChanged ? ToggleState.FALSE.value() : holidayFlurryParam },
                new String[] { "skip",          ToggleState.FALSE.value() });
        // The same values are also sent to AnalyticsHelper as two labeled events, one for weather
        // and one for holiday.
        AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_area_next", "weather", !weatherChanged ? ToggleState.FALSE.value() : weatherFlurryParam);
        AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_area_next", "holiday", !holidayChanged ? ToggleState.FALSE.value() : holidayFlurryParam);
    }

    @Override
    public void onNextSkipped() {
        // This sends the same event name as onNextConfirmed, with skip set to TRUE.
        FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_area_next",
                new String[] { "weather",       !weatherChanged ? ToggleState.FALSE.value() : weatherFlurryParam },
                new String[] { "holiday",       !holidayChanged ? ToggleState.FALSE.value() : holidayFlurryParam },
                new String[] { "skip",          ToggleState.TRUE.value() });
        // Mirrors onNextConfirmed for the second analytics helper. There is no skip label here, so
        // the two paths look the same in these labeled events.
        AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_area_next", "weather", !weatherChanged ? ToggleState.FALSE.value() : weatherFlurryParam);
        AnalyticsHelper.getInstance().sendLabeledEvent("tutorial_area_next", "holiday", !holidayChanged ? ToggleState.FALSE.value() : holidayFlurryParam);
    }

    /**
     * Going back sends no event and leaves the current choices and flags unchanged.
     */
    @Override
    public void onPreviousPage() {

    }

    @Override
    public void onValueChanged(boolean connected) {
        if (offlineContainer != null) {
            // Visibility is updated on every report, including the first one, before the reload
            // check below.
            offlineContainer.setVisibility(connected ? View.GONE : View.VISIBLE);
        }
        if (onlineContainer != null) {
            onlineContainer.setVisibility(connected ? View.VISIBLE : View.GONE);
        }

        // The first report only records the state. A reload happens only when connectivity
        // actually flips from offline to online, so data missed while offline is
        // fetched.
        if (connected && beforeNetworkConnection != null && !beforeNetworkConnection.equals(connected)) {
            loadHolidays();
            // This may start no lookup: it returns early if no location is known or if an earlier
            // lookup ran while the network was up.
            refreshWeatherByLocation();
        }
        // Recorded after the check, so the next report is compared with this one. Example: null
        // then false only records. False then true reloads. True then true does nothing.
        beforeNetworkConnection = connected;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 27 is the request code used in onClick when WeatherSettingActivity is launched.
        switch (requestCode) {
            case 27: {
                if (resultCode == Activity.RESULT_OK) {
                    ViewCalendar calendar = null;
                    // Even with RESULT_OK the intent or its extras may be missing. Both cases
                    // leave calendar null.
                    Bundle extras = (data == null ? null : data.getExtras());
                    if (extras != null && extras.containsKey("calendar")) {
                        calendar = (ViewCalendar) extras.getParcelable("calendar");
                    }
                    if (calendar == null) {
                        // An OK result without a calendar only resets the button to the prompt
                        // text. The saved weather calendar, weatherChanged and weatherFlurryParam
                        // keep their values.
                        weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);
                    } else {
                        weatherButton.setText(TextUtils.isEmpty(calendar.name) ? "" : calendar.name);
                        // The save runs on a background task. The button text and the flags are
                        // updated at once, without waiting for it.
                        saveWeatherCalendar(calendar);
                        weatherChanged = true;
                        // The chosen name becomes the weather value reported by onNextConfirmed and onNextSkipped.
                        weatherFlurryParam = calendar.name;
                        FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_area_weather",
                                new String[]{"weather", calendar.name});
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so nothing happens.
        switch(v == null ? -1 : v.getId()) {
            case R.id.weather: {
                Intent intent = new Intent(getActivity(), WeatherSettingActivity.class);
                intent.putExtra("arg_selector_mode", true);
                startActivityForResult(intent, 27);
                break;
            }
            case R.id.weather_near: {
                FragmentActivity activity = getActivity();
                // Either location permission is enough. If access is granted but no location is
                // known yet, no lookup starts, but the search event below is still sent.
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Location location = getLocation();
                    if (location != null) {
                        loadWeatherByLocation(location);
                    }
                } else {
                    // The outcome returns through onRequestPermissionsResult with request code 44.
                    requestPermissions(AppPermissionsAndIds.locationPermissions, 44);
                }
                // Sent on every tap, whether permission was granted, requested, or no lookup
                // started.
                FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_area_weather_search",
                        new String[] { "weather", "search" });
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object value = parent.getItemAtPosition(position);
        // Rows that are not HolidayCalendar instances are ignored, so the flag and the parameter
        // stay as they were.
        if (value instanceof HolidayCalendar) {
            HolidayCalendar holiday = (HolidayCalendar) value;
            // Every reported selection is saved again and marks the holiday as changed, even when
            // the same row is reported again.
            saveHolidayCalendar(holiday);
            holidayChanged = true;
            holidayFlurryParam = holiday.country;
            FlurryTracker.getInstance().sendEventWithKeyValues("tutorial_area_holiday",
                    new String[] { "holiday", holiday.country });
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public synchronized void onLocationChanged(Location lastLocation) {
        super.onLocationChanged(lastLocation);
        // Each location update tries a lookup. Once a lookup has run with the network up,
        // weatherConfirmed is true and later updates only update the base class.
        refreshWeatherByLocation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_walkthrough_spot, container, false);
        prepareView();

        offlineContainer = (LinearLayout) root.findViewById(R.id.offline_container);
        onlineContainer = (LinearLayout) root.findViewById(R.id.online_container);

        weatherButton = (JButton) root.findViewById(R.id.weather);
        weatherNearButton = (JButton) root.findViewById(R.id.weather_near);
        holidayButton = (JOptionButton) root.findViewById(R.id.holiday);

        weatherButton.setOnClickListener(this);
        weatherNearButton.setOnClickListener(this);
        setWeatherNearIcon(weatherNearButton, R.drawable.ic_location);
        // The adapter starts empty. The restore block below or loadHolidays fills it.
        holidayButton.setAdapter(new HolidayAdapter(root.getContext(), new ArrayList<HolidayCalendar>()));
        holidayButton.setOnItemSelectedListener(this);

        // Restore instance state
        if (savedInstanceState != null) {
            // Fields without a saved key keep their initial null, so "not yet known" survives
            // recreation.
            if (savedInstanceState.containsKey(ARG_BEFORE_NETWORK_CONNECTION)) {
                beforeNetworkConnection = savedInstanceState.getBoolean(ARG_BEFORE_NETWORK_CONNECTION);
            }
            if (savedInstanceState.containsKey(ARG_WEATHER_CONFIRMED)) {
                weatherConfirmed = savedInstanceState.getBoolean(ARG_WEATHER_CONFIRMED);
            }
            if (savedInstanceState.containsKey(ARG_WEATHER_CALENDAR)){
                weatherCalendar = (ViewCalendar) savedInstanceState.getParcelable(ARG_WEATHER_CALENDAR);
            }
            // A missing key and a saved false both give false.
            weatherChanged = savedInstanceState.containsKey(ARG_WEATHER_CHANGED) && savedInstanceState.getBoolean(ARG_WEATHER_CHANGED);
            holidayChanged = savedInstanceState.containsKey(ARG_HOLIDAY_CHANGED) && savedInstanceState.getBoolean(ARG_HOLIDAY_CHANGED);
            if (savedInstanceState.containsKey(ARG_WEATHER_FLURRY_PARAM)) {
                weatherFlurryParam = savedInstanceState.getString(ARG_WEATHER_FLURRY_PARAM);
            }
            if (savedInstanceState.containsKey(ARG_HOLIDAY_FLURRY_PARAM)) {
                holidayFlurryParam = savedInstanceState.getString(ARG_HOLIDAY_FLURRY_PARAM);
            }
        }

        // A saved list restores the holiday choices without a network call. Otherwise they are
        // fetched again.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_HOLIDAYS)) {
            ArrayList<String> holidays = savedInstanceState.getStringArrayList(ARG_HOLIDAYS);
            String select = !savedInstanceState.containsKey(ARG_SELECT_HOLIDAY_ID) ? null : savedInstanceState.getString(ARG_SELECT_HOLIDAY_ID);
            int index = -1;
            List<HolidayCalendar> values = new ArrayList<>();
            if (holidays != null) {
                JsonConverter json = new JsonConverter();
                for (String text : holidays) {
                    // Entries that fail to parse are skipped, so index counts only parsed entries.
                    // Example: saved [A, unreadable, C] with C's id selected gives values [A, C]
                    // and index 1.
                    HolidayCalendar value = StringUtils.convertFromJson(json, text, HolidayCalendar.class);
                    if (value != null) {
                        // index is overwritten on every match, so if several entries match, the
                        // last one is selected.
                        if (CompareUtils.equalsOrBothEmpty(value.calendarId, select)) {
                            index = values.size();
                        }
                        values.add(value);
                    }
                }
            }
            SpinnerAdapter adapter = holidayButton.getAdapter();
            if (adapter instanceof HolidayAdapter) {
                HolidayAdapter holidayAdapter = (HolidayAdapter) adapter;
                holidayAdapter.clear();
                holidayAdapter.addAll(values);
                // An index of -1 (no match) and an index of 0 both select the first row.
                holidayButton.setSelection(index > 0 ? index : 0);
            }
        } else {
            loadHolidays();
        }

        // A location lookup takes priority. The stored weather calendar is shown only when no
        // lookup was started, either because no location is known or because weatherConfirmed is
        // already true.
        if (!refreshWeatherByLocation()) {
            loadWeatherCalendar();
        }

        FileBitmapCache.getInstance().removeCache(getActivity(), ImageSource.QUATEFEN_RES,
                new ImageSource.ResourceImageKey(R.drawable.walkthrough_spot));
        FitImageView image = (FitImageView) root.findViewById(R.id.image);
        image.setImageResource(R.drawable.walkthrough_spot);

        return root;
    }

    @SuppressLint("StaticFieldLeak")
    private void loadWeatherCalendar() {
        // もう表示されていない場合は何もしない
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        // Reads the weather stray calendars and looks up the full calendar of the first row only,
        // to show its name on the button.
        new ParallelAsyncTask<Void, Void, QuatefenContract.Calendar>() {
            @Override
            protected QuatefenContract.Calendar doInBackground(Void... params) {
                // もう表示されていない場合は何もしない
                FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                TypedCursor<QuatefenContract.StrayCalendar> strays = null;
                try {
                    // 既存Weather取得
                    strays = CalendarQuery.queryStrayCalendars(context, ContentProviderType.WEATHER);
                    // Only the first cursor row is read. An empty cursor, a null entity or a null
                    // calendarId leads to the null result below.
                    if (strays != null && strays.moveToNext()) {

                        // Weatherがある場合
                        QuatefenContract.StrayCalendar stray = strays.readEntity();
                        if (stray != null && stray.calendarId != null) {
                            return CalendarQuery.getCalendarById(context, stray.calendarId);
                        }
                    }
                } finally {
                    // The finally block closes the cursor on every path, including the early
                    // return with the calendar found above.
                    if(strays != null && !strays.isClosed()) {
                        strays.close();
                    }
                }
                return null;
            }

            @Override
            protected void onResult(QuatefenContract.Calendar weather) {
                super.onResult(weather);
                // A null result from either lookup step shows the prompt text instead of a
                // calendar name.
                if (weather == null) {
                    weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);
                } else {
                    weatherButton.setText(TextUtils.isEmpty(weather.name) ? "" : weather.name);
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadHolidays() {
        // もう表示されていない場合は何もしない
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        // Fetches the national holiday list on a background thread, then swaps it into the adapter
        // and picks and saves a default row on the main thread.
        new ParallelAsyncTask<Void, Void, List<HolidayCalendar>>() {
            @Override
            protected List<HolidayCalendar> doInBackground(Void... params) {
                // もう表示されていない場合は何もしない
                FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                // ネットワーク接続がなければなにもしない
                if (!AppUtils.isNetworkConnected(activity)) {
                    return null;
                }

                List<HolidayCalendar> holidays = null;
                CalendarApiClient client = null;
                try {

                    // 国民の祝日を取得する
                    CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext context = new TokenStoreContext(activity, credentialStore);
                    // A new client and credential store are built for each call, using the
                    // application's current account name.
                    client = new CalendarApiClient(context, QuatefenApplication.getInstance().getAccountName());
                    holidays = client.getNationalHolidays();
                } catch (IOException e) {
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } finally {
                    if (client != null) {
                        try {
                            // The session is cleared on both success and failure. A failure while
                            // clearing it is ignored.
                            client.clearSession();
                        } catch (IOException e) {
                            // Nothing to do.
                        }
                    }
                }
                return holidays;
            }

            @Override
            protected void onResult(List<HolidayCalendar> holidays) {
                super.onResult(holidays);
                // もう表示されていない場合は何もしない
                FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                Adapter adapter = holidayButton.getAdapter();
                if (adapter instanceof HolidayAdapter) {
                    HolidayAdapter holidayAdapter = (HolidayAdapter) adapter;
                    // The previous selection's id is captured before clear, because clearing the
                    // adapter drops the current rows.
                    Object previous = holidayButton.getSelectedItem();
                    String previousId = previous instanceof HolidayCalendar ? ((HolidayCalendar) previous).calendarId : null;
                    // The list is cleared even when the fetch returned null, so going offline or a
                    // failed request leaves an empty list.
                    holidayAdapter.clear();
                    if (holidays != null) {
                        holidayAdapter.addAll(holidays);
                    }

                    // デフォルト選択を設定する
                    int index = -1;
                    // Looks for the previously selected calendarId in the new list. The first
                    // match wins.
                    if (previousId != null) {
                        for (int i=0; i<adapter.getCount(); i++) {
                            HolidayCalendar holiday = ((HolidayAdapter)adapter).getItem(i);
                            if (holiday != null && previousId.equals(holiday.calendarId)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    // A holiday that was already selected stays selected. Otherwise the default
                    // selection is the holiday whose country equals the device
                    // locale's country, compared ignoring case. An empty locale country, or no
                    // match, falls back to the first row.
                    String country = Locale.getDefault().getCountry();
                    if (index < 0 && !TextUtils.isEmpty(country)) {
                        for (int i=0; i<adapter.getCount(); i++) {
                            HolidayCalendar holiday = ((HolidayAdapter)adapter).getItem(i);
                            if (holiday != null && country.equalsIgnoreCase(holiday.country)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    holidayButton.setSelection(index > 0 ? index : 0);
                    // The selected row is saved after every load, including when it is the same as
                    // before. If the list is empty, no HolidayCalendar is selected and nothing is
                    // saved.
                    Object value = holidayButton.getSelectedItem();
                    if (value instanceof HolidayCalendar) {
                        HolidayCalendar calendar = (HolidayCalendar) value;
                        saveHolidayCalendar(calendar);
                    }
                }
            }
        }.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadWeatherByLocation(final Location location) {
        // もう表示されていない場合は何もしない
        final WeakReference<FragmentActivity> activityRef = new WeakReference<>(getActivity());
        // Asks the API for weather calendars at the given location and keeps only the first one,
        // copied into a new ViewCalendar.
        new ParallelAsyncTask<Void, Void, ViewCalendar>() {
            @Override
            protected ViewCalendar doInBackground(Void... params) {
                // もう表示されていない場合は何もしない
                FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                // ネットワーク接続がなければなにもしない
                if (!AppUtils.isNetworkConnected(activity)) {
                    return null;
                }

                ViewCalendar calendar = null;
                CalendarApiClient client = null;
                try {
                    // 位置情報を元に天気を新規取得する
                    CooperationCredentialStore credentialStore = new CooperationCredentialStore(activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext context = new TokenStoreContext(activity, credentialStore);
                    client = new CalendarApiClient(context, QuatefenApplication.getInstance().getAccountName());
                    PagingIterator<?, Calendar2> iterator = client.getGeoWeatherCalendars(location);
                    // A null iterator or an empty result leaves calendar null. Only the first page
                    // element is used.
                    if (iterator != null && iterator.hasNext()) {
                        calendar = new ViewCalendar();
                        calendar.copyFromRemote(iterator.next());
                    }
                } catch (IOException e) {
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } finally {
                    if (client != null) {
                        try {
                            client.clearSession();
                        } catch (IOException e) {
                            // Nothing to do.
                        }
                    }
                }
                return calendar;
            }

            @Override
            protected void onResult(ViewCalendar calendar) {
                super.onResult(calendar);
                // もう表示されていない場合は何もしない
                FragmentActivity activity = activityRef.get();
                if (activity == null) {
                    return;
                }

                if (calendar == null) {
                    weatherButton.setText(R.string.walkthroughs__spot_content_weather_choice);
                } else {
                    weatherButton.setText(TextUtils.isEmpty(calendar.name) ? "" : calendar.name);
                }
                // Overwritten even with null, so a failed lookup clears an earlier location result
                // that would otherwise be saved in the instance state.
                weatherCalendar = calendar;
                if (calendar != null) {
                    saveWeatherCalendar(calendar);
                }
            }
        }.execute();
    }

    /**
     * Returns true only when a location lookup was started. onCreateView uses this to decide
     * whether to show the stored weather calendar instead.
     */
    private boolean refreshWeatherByLocation() {
        Location location = getLocation();
        if (location == null) {
            return false;
        }

        // 一回でも取得を実施していたら再取得しない
        if (weatherConfirmed != null && weatherConfirmed.booleanValue()) {
            return false;
        }
        loadWeatherByLocation(location);
        // Set after the task starts, from the connectivity at call time. Example: when offline
        // this stores false and the task returns null, so the next location update or reconnection
        // tries again. When online it stores true, which stops further automatic lookups.
        weatherConfirmed = AppUtils.isNetworkConnected(getActivity());
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    private void saveHolidayCalendar(final HolidayCalendar calendar) {
        // もう表示されていない場合は何もしない
        final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        // Saves the holiday choice in the background. Any exception is caught and logged only in
        // debug builds, so the user sees no error.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // もう表示されていない場合は何もしない
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                try {
                    ContentProviderType providerType = ContentProviderType.NATIONAL_HOLIDAY;
                    // The provider-wide call runs first, with the id to keep or null when no
                    // calendar is given, before a new stray entry is created.
                    CalendarQuery.interruptStrayCalendarsExcept(context, providerType,
                            calendar == null ? null : calendar.calendarId);

                    if (calendar != null) {
                        // Holidayをデータベースに保存する
                        Long calendarId = CalendarQuery.createStrayCalendar(context, providerType, calendar.calendarId);
                        // The download is started only when an id was created. The full sync below
                        // is scheduled either way once a calendar is given.
                        if (calendarId != null) {
                            QuatefenSyncLauncher.downloadStrayCalendar(context, calendarId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                        }
                        QuatefenSyncLauncher.syncAllSoon(context);
                    }
                } catch (Exception e) {
                    // 例外は抑止
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to save. (Holiday Calendar)", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };

        task.execute();
    }

    @SuppressLint("StaticFieldLeak")
    private void saveWeatherCalendar(final ViewCalendar calendar) {
        // もう表示されていない場合は何もしない
        final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        // Works like saveHolidayCalendar for the weather provider type, but uses the calendar's
        // syncId as the key instead of a calendarId.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // もう表示されていない場合は何もしない
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }
                Context context = activity.getApplicationContext();
                try {
                    ContentProviderType providerType = ContentProviderType.WEATHER;
                    // Receives the syncId, or null when no calendar is given, before the new stray
                    // entry is created.
                    CalendarQuery.interruptStrayCalendarsExcept(context, providerType, calendar == null ? null : calendar.syncId);

                    if (calendar != null) {
                        Long calendarId = CalendarQuery.createStrayCalendar(context, providerType, calendar.syncId);
                        if (calendarId != null) {
                            QuatefenSyncLauncher.downloadStrayCalendar(context, calendarId, BuildConfigReader.cloudServiceDefaultReadTimeout);
                        }
                        QuatefenSyncLauncher.syncAllSoon(context);
                    }
                } catch (Exception e) {
                    // 例外は抑止
                    if (BuildConfigReader.debug) {
                        Log.e(TAG, "Failed to save. (Weather Calendar)", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };

        task.execute();
    }

    private void setWeatherNearIcon(JButton button, int icon) {
        ThemeManager.getInstance().prepare();
        // The icon edge is 28 dp converted to pixels and rounded. setCompoundDrawables uses the
        // drawable's own bounds, which is why setBounds is called with this size.
        int size = Math.round(ThemeManager.getInstance().getLayout().dpToPx(28f));
        BitmapIconDrawable drawable = new BitmapIconDrawable(getActivity());
        drawable.setResourceName(icon, "title_color");
        drawable.setBounds(0, 0, size, size);
        // The transparent drawable takes the left slot and the location icon the right slot. The
        // top and bottom slots stay empty.
        button.setCompoundDrawables(getResources().getDrawable(R.drawable.transparent_rectangle), null, drawable, null);
    }

    /**
     * Rows show calendarName, while selection, saving and state use calendarId and country. Being
     * an inner class, it holds a reference to the fragment.
     */
    private class HolidayAdapter extends TextArrayAdapter<HolidayCalendar> {
        public HolidayAdapter(Context context, List<HolidayCalendar> objects) {
            super(context, objects);
        }

        @Override
        public String formatItem(int position, HolidayCalendar item) {
            return item.calendarName;
        }
    }

}
