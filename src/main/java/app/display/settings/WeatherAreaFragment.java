/*
 * Lets the user pick a weather area from a server list that ends in a not-use row, and posts the
 * choice. onCreateView installs an empty AreaAdapter. It then either rebuilds the rows from the
 * JSON strings saved by onSaveInstanceState or, with nothing saved, fetches the areas using a
 * location from the host activity when one is available. fetchAreas drains all pages on a
 * background task, refills the adapter and always appends a NotUseArea at the end. onItemClick
 * posts the tapped area, or a NullIdArea in place of the not-use row.
 */
package app.display.settings;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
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
import app.util.StringUtils;
import http.HttpTransportFactory;
import json.JsonConverter;
import location.LocationSource;
import weather.WeatherArea;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 地域を選択するフラグメント
 */
public class WeatherAreaFragment extends BaseFragment2 implements AdapterView.OnItemClickListener {

    /**
     * Tag for the IO error log, which is written only in debug builds.
     */
    private static final String TAG = WeatherAreaFragment.class.getSimpleName();

    /**
     * Assigned in onCreateView before fetchAreas starts; onResult and onSaveInstanceState both go
     * through its adapter.
     */
    private JListView listView;

    /**
     * インスタンス生成
     *
     * @return {@link WeatherAreaFragment}
     */
    public static WeatherAreaFragment newInstance() {
        // Only the title resource id is passed, because the areas come from a fetch or from saved
        // state rather than from arguments.
        Bundle args = new Bundle();
        args.putInt("title", R.string.settings__weather_area);
        WeatherAreaFragment fragment = new WeatherAreaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads all weather areas near the optional location off the main thread and replaces the
     * adapter rows with them. The activity is held only weakly, and both steps return early once
     * it has been collected.
     */
    private void fetchAreas(final Location location) {
        final WeakReference<FragmentActivity> activityRef = new WeakReference<FragmentActivity>(getActivity());
        new ParallelAsyncTask<Void, Void, List<WeatherArea>>() {
            @Override
            protected List<WeatherArea> doInBackground(Void... params) {
                FragmentActivity activity = activityRef.get();
                // With the activity gone, no request is made and null reaches onResult, which also
                // stops.
                if(activity == null) {
                    return null;
                }
                WeatherClient weatherClient = null;
                try {
                    // The credential store, token context and client are built for this call only
                    // and closed in the finally block.
                    CooperationCredentialStore keyvalueClient  = new CooperationCredentialStore(
                            activity, HttpTransportFactory.create(), new JsonConverter());
                    TokenStoreContext tokenStoreContext = new TokenStoreContext(activity, keyvalueClient);
                    weatherClient = new WeatherClient(tokenStoreContext, QuatefenApplication.getInstance().getAccountName());

                    PagingIterator<?, WeatherArea> areas = weatherClient.getWeatherAreas(location);
                    List<WeatherArea> buf = new ArrayList<WeatherArea>();
                    // Every page is drained here; a null iterator gives an empty list rather than
                    // null.
                    while(areas != null && areas.hasNext()){
                        buf.add(areas.next());
                    }
                    return buf;
                } catch(IOException e) {
                    if(BuildConfigReader.debug) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                } finally{
                    // Close errors are swallowed so they cannot hide the fetched list or the
                    // earlier failure.
                    if(weatherClient != null) {
                        try { weatherClient.close(); }catch(IOException e){}
                    }
                }
                return null;
            }
            @Override
            protected void onResult(List<WeatherArea> result) {
                super.onResult(result);
                FragmentActivity activity = activityRef.get();
                if(activity == null){
                    return;
                }
                ListAdapter listAdapter = listView.getAdapter();
                if(listAdapter instanceof AreaAdapter) {
                    AreaAdapter adapter = (AreaAdapter) listAdapter;
                    // Old rows are cleared before new ones are added, so a repeated fetch does not
                    // duplicate entries.
                    adapter.clear();
                    if(result != null) {
                        adapter.addAll2(result);
                    }
                    // The not-use row is appended even when the fetch failed, so it is always the
                    // last row. The restore loop in onCreateView relies on that position.
                    adapter.addItem(new NotUseArea(activity));
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Row for choosing no area: pcid is null and the name is the localized not-use label.
     * onItemClick recognizes it by its type.
     */
    private class NotUseArea extends WeatherArea {
        public NotUseArea(Context context){
            pcid = null;
            name = context.getString(R.string.notuse);
        }
    }

    /**
     * Calendar2 with a null id, posted in place of the not-use row.
     */
    private class NullIdArea extends Calendar2 {
        public NullIdArea() {
            id = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Adapter adapter = this.listView.getAdapter();
        // Every row, including the trailing not-use row, is saved as a JSON string in adapter
        // order. An empty adapter saves nothing, so a recreated view fetches again.
        if(adapter instanceof AreaAdapter && adapter.getCount() > 0) {
            JsonConverter converter = new JsonConverter();
            ArrayList<String> list = new ArrayList<String>();
            for(int i=0; i<adapter.getCount(); i++){
                list.add(StringUtils.convertToJsonString(converter, adapter.getItem(i)));
            }
            if(!list.isEmpty()) {
                outState.putStringArrayList("arg_areas", list);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        Object obj = adapter.getItemAtPosition(position);
        // Rows that are not WeatherArea objects are ignored.
        if(!(obj instanceof WeatherArea)){
            return;
        }
        // The not-use row is never posted itself; listeners receive a Calendar2 whose id is null.
        if(obj instanceof NotUseArea){
            DialogHelper.postEvent(getActivity(), new NullIdArea());
        } else {
            DialogHelper.postEvent(getActivity(), obj);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_init_weather, container, false);

        this.listView = (JListView)rootView.findViewById(R.id.list);
        this.listView.setAdapter(new AreaAdapter(rootView.getContext()));
        this.listView.setOnItemClickListener(this);
        // Saved rows skip the network request; without them, the areas are fetched.
        if(savedInstanceState != null && savedInstanceState.containsKey("arg_areas")) {
            ArrayList<String> list = savedInstanceState.getStringArrayList("arg_areas");
            ArrayList<WeatherArea> buf = new ArrayList<WeatherArea>();
            if(list != null) {
                JsonConverter converter = new JsonConverter();
                for (int i = 0; i < list.size(); i++) {
                    String col = list.get(i);
                    // The not-use row is always saved last; it is rebuilt so clicks on it still post the null-id event.
                    WeatherArea area = (i == list.size() - 1)
                            ? new NotUseArea(rootView.getContext())
                            : StringUtils.convertFromJson(converter, col, WeatherArea.class);
                    // For example, with three saved strings, indexes 0 and 1 are parsed from JSON
                    // and index 2 becomes a new NotUseArea; any null result is skipped.
                    if(area != null) {
                        buf.add(area);
                    }
                }
            }
            ListAdapter listAdapter = this.listView.getAdapter();
            // The restored rows replace whatever the fresh adapter held.
            if(listAdapter instanceof AreaAdapter) {
                WeatherAreaFragment.AreaAdapter adapter = (WeatherAreaFragment.AreaAdapter) listAdapter;
                adapter.clear();
                adapter.addAll2(buf);
            }
        } else {
            Location location = null;
            if (getActivity() instanceof LocationSource) {
                location = ((LocationSource) getActivity()).getLocation();
            }

            this.fetchAreas(location);
        }
        return rootView;
    }

    /**
     * Shows each area's name in a one-line row, and item ids are simply the row positions.
     */
    private class AreaAdapter extends ListBaseAdapter<WeatherArea> {
        public AreaAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if(rowView == null) {
                // A recycled row is reused, and a new row is inflated only when none is given.
                rowView = this.getInflater().inflate(R.layout.simple_list_item_1, null, false);
            }
            WeatherArea entity = this.getItem(position);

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
