/*
 * Shows the weather calendars available for one area and posts the one the user taps. newInstance
 * stores a title resource and the area in the arguments. onCreateView installs an empty adapter
 * and restores the area from saved state or from the arguments. onViewCreated then either starts
 * fetchCalendars with the area's pcid and any location the host activity supplies, or pops the
 * back stack when no usable area exists. fetchCalendars loads every page on a background task and
 * replaces the adapter contents with the result, while onSaveInstanceState writes the area back
 * under the same key for a recreated view.
 */
package app.display.settings;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import api.client.WeatherClient;
import api.model.Calendar2;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.files.TokenStoreContext;
import app.paging.PagingIterator;
import com.quatefen.agenda.R;
import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;
import app.util.BuildConfigReader;
import http.HttpTransportFactory;
import json.JsonConverter;
import location.LocationSource;
import weather.WeatherArea;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 天気カレンダーを選択するフラグメント
 */
public class CalendarFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {

    /**
     * Tag for the IO error log, which is written only in debug builds.
     */
    private static final String TAG = CalendarFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView, before onViewCreated can start fetchCalendars; onResult reads its
     * adapter to show the result.
     */
    private JListView listView;

    /**
     * Area whose calendars are listed. It is null when neither saved state nor arguments hold
     * arg_area, and in that case onViewCreated leaves the screen.
     */
    private WeatherArea area;

    /**
     * インスタンス生成
     *
     * @return {@link CalendarFragment}
     */
    public static CalendarFragment newInstance(WeatherArea area) {
        // The title key carries a string resource id, and arg_area carries the area that
        // onCreateView reads back under the same key.
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__weather_calendar);
        args.putSerializable("arg_area", area);
        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Collects all calendars for the category id and location off the main thread, then swaps them
     * into the list adapter. The activity is held only weakly, and both the background step and
     * the result step stop early once it has been collected. location may be null.
     */
    private void fetchCalendars(final String pointCategoryId, final Location location) {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        new ParallelAsyncTask<Void, Void, List<Calendar2>>() {
            @Override
            protected List<Calendar2> doInBackground(Void... params) {
                FragmentActivity activity = activityRef.get();
                // With the activity gone, no request is made and null reaches onResult, which then
                // also returns early.
                if(activity == null) {
                    return null;
                }
                WeatherClient weatherClient = null;
                try {
                    // The credential store, token context and client are built anew for each call,
                    // using the activity as context and the current account name.
                    CooperationCredentialStore keyvalueClient  = new CooperationCredentialStore(
                            activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, keyvalueClient);
                    weatherClient = new WeatherClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

                    PagingIterator<?, Calendar2> cals = weatherClient.getWeatherCalendars(pointCategoryId, location);
                    List<Calendar2> buf = new ArrayList<Calendar2>();
                    // The iterator is drained so onResult gets every page at once; a null iterator
                    // yields an empty list rather than null.
                    while(cals != null && cals.hasNext()){
                        buf.add(cals.next());
                    }
                    return buf;
                } catch(IOException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } finally{
                    // The client is closed after success and failure alike, and an error while
                    // closing is ignored so it cannot replace the result.
                    if(weatherClient != null) {
                        try { weatherClient.close(); }catch(IOException e){}
                    }
                }
                return null;
            }
            @Override
            protected void onResult(List<Calendar2> result) {
                super.onResult(result);
                FragmentActivity activity = activityRef.get();
                if(activity == null){
                    return;
                }
                ListAdapter listAdapter = listView.getAdapter();
                // The type is checked before the cast; if another adapter is set, the result is
                // dropped.
                if(listAdapter instanceof CalendarAdapter) {
                    CalendarAdapter adapter = (CalendarAdapter) listAdapter;
                    // Old rows are cleared first, so a null result leaves the list empty instead
                    // of showing stale calendars.
                    adapter.clear();
                    if(result != null) {
                        adapter.addAll2(result);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null area is saved; with none, onCreateView reads null and onViewCreated pops
        // the fragment.
        if(this.area != null) {
            outState.putSerializable("arg_area", this.area);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An area with a null or empty pcid cannot be queried, so the fragment removes itself from
        // the back stack instead of showing an empty list.
        if(this.area != null && !TextUtils.isEmpty(this.area.pcid)) {
            Location location = null;
            // Location is optional: only a host implementing LocationSource supplies one, and
            // otherwise null is passed on.
            if (getActivity() instanceof LocationSource) {
                location = ((LocationSource) getActivity()).getLocation();
            }

            this.fetchCalendars(this.area.pcid, location);

        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Object obj = adapter.getItemAtPosition(position);
        // Taps on anything but a Calendar2 are ignored; a calendar is handed to
        // DialogHelper.postEvent along with the activity.
        if(!(obj instanceof Calendar2)){
            return;
        }
        DialogHelper.postEvent(getActivity(), obj);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_init_weather, container, false);
        Bundle args = getArguments();

        this.listView = (JListView)rootView.findViewById(R.id.list);
        this.listView.setAdapter(new CalendarAdapter(rootView.getContext()));
        this.listView.setOnItemClickListener(this);

        // Saved state wins over the arguments, so a recreated fragment keeps the area written by
        // onSaveInstanceState; if the chosen bundle lacks the key, area stays null.
        this.area = null;
        if(savedInstanceState != null) {
            this.area = savedInstanceState.containsKey("arg_area") ? (WeatherArea) savedInstanceState.getSerializable("arg_area") : null;
        } else if(args != null) {
            this.area = args.containsKey("arg_area") ? (WeatherArea) args.getSerializable("arg_area") : null;
        }
        return rootView;
    }

    /**
     * Shows each calendar's name in a one-line row, and item ids are simply the row positions.
     */
    private class CalendarAdapter extends ListBaseAdapter<Calendar2> {
        public CalendarAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused, and a new row is inflated only when none is given.
            if(rowView == null) {
                rowView = this.getInflater().inflate(R.layout.simple_list_item_1, null, false);
            }
            Calendar2 entity = this.getItem(position);

            TextView tvTitle = (TextView)rowView.findViewById(android.R.id.text1);
            if(tvTitle != null){
                tvTitle.setVisibility(View.VISIBLE);
                // A missing entity or name shows an empty string, so no earlier text stays in a
                // recycled row.
                tvTitle.setText(entity == null || entity.name == null ? "" : entity.name);
            }

            // Applied on every bind, so recycled and new rows go through the same scaling.
            ContentViewBinder.scaleView(rowView);

            return rowView;
        }
    }
}
