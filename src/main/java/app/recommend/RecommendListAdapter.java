/*
 * Builds the rows of an Android recommendation list and handles their clicks. Rows come in four
 * kinds: section headers, a weather card, ordinary event rows drawn by the superclass, and a
 * trailing "more" footer. onToggled throttles reload requests, then starts a background task. The
 * task reads category preferences, queries a cached search client for several feeds (weather,
 * annual and today events, nearby pickups, outing events) and parses each JSON response into
 * EventBase subclasses. Each feed's rows are published as soon as they are parsed, so the list
 * fills in stages. selectedItem and the parsed recommendType are shared across rendering and
 * loading: they change row types, per-feed caps and which items are filtered out.
 */
package app.recommend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.seltato.StampUtils;
import com.quatefen.open.init.RecommendSettingActivity;
import com.quatefen.open.platform.search.PFSearchListActivity;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.market.content.ColorSet;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JSpreadSheetView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import agreement.AppUtils;
import agreement.EventCache;
import agreement.LegacyContextWrapper;
import agreement.ListViews;
import agreement.ParallelAsyncTask;
import app.analytics.FlurryTracker;
import api.client.CachedSearchClient;
import api.client.SearchClient2;
import app.astro.CalendarColors;
import com.google.common.collect.ComparisonChain;
import app.icon.SelectorIconDrawable;
import app.agenda.event.CalendarEvent;
import app.agenda.event.CouponEvent;
import app.agenda.event.EventBase;
import app.agenda.event.OpeningHours;
import app.agenda.event.PlainEvent;
import app.agenda.event.RichCalendarEvent;
import app.agenda.event.RssEntry;
import app.agenda.event.RurubuIngredientEvent;
import app.agenda.event.RurubuNewsEvent;
import app.agenda.event.RurubuSimpleEvent;
import app.agenda.event.TicketEvent;
import app.agenda.event.WeatherNewsEvent;
import json.JsonConverter;
import com.fasterxml.jackson.databind.JsonNode;
import app.paging2.ListAdapterListener;
import app.paging2.ToggleCallback;
import app.paging2.ViewCallback;
import app.prefs.GeneralPreferences;
import app.prefs.RecommendTypes.RecommendDisplayMode;
import response.EventSearchBody;
import response.EventSearchItem;
import response.EventSearchResponse;
import response.JsonSearchResponse;
import response.SearchResponse;
import search.ui.SearchRecommendFragment;
import app.theme.ThemeManager;
import app.settings.ToolbarAction;
import app.util.BuildConfigReader;
import app.util.CompareUtils;
import app.util.DateTimeUtils;
import app.util.StringUtils;
import app.util.TzDateTime;
import uuid.UuidServiceFactory;
import weather.WeatherViewBinder;

/**
 * リスト表示用アダプタ。
 */
public class RecommendListAdapter extends RecommendAdapter implements ViewCallback, ToggleCallback {
    /**
     * Log tag for the debug-only warnings and parse errors written during background parsing.
     */
    private static final String TAG6 = RecommendListAdapter.class.getSimpleName();

    /**
     * Static, so every adapter instance shares it. The background task stores each non-null fix
     * here, and a later load that gets no fix from StampUtils queries around this one instead. It
     * is written only inside the class-wide lock in doInBackground.
     */
    private static Location lastLocation = null;

    /**
     * Set through onViewReady. In non-main mode, onPostExecute scrolls this view back to the top
     * after a load.
     */
    private View headerView = null;
    private Long lastLoadedTime = null;
    /**
     * Time in milliseconds of the last onToggled call that passed the throttle. It starts at 0, so
     * the first call always passes, because the current time is far more than 5000 ms past zero.
     */
    private long lastRequestTime;
    private String[] pageIds = new String[]{
            "00049600"
            , "00054400"
            , "00053600"
            , "00047100"
            , "00054000"
            , "00047200"
            , "00000500"
            , "00053300"
            , "00047000"+","+"00071900"
    };
    /**
     * Row type for items that getItemType does not classify by provider. The full constructor sets
     * it to null, which makes getItemType fall back to the superclass's choice.
     */
    private final ItemType defaultStyle;
    /**
     * Passed as the result count or maximum for most searches. When the search space is "plist",
     * it is also used as the relation level for the pickup query.
     */
    private int itemCount;//表示数
    /**
     * Main mode opens the search-list screen on a row click and shows the "more" footer. Otherwise
     * a click selects the row in place and reloads the list. The mode also picks which tracking
     * event names are sent.
     */
    private final boolean isMainMode;
    /**
     * Plist mode does several things: it sets the search space to "plist", raises the cache age
     * from 30 s to 60 s, and lowers the sorted-feed relation level from 4 to 3. It also turns on
     * the today, multi-day annual and outing feeds, and turns off the single-day annual feed.
     */
    private final boolean isPlistMode;
    /**
     * The weather feed is requested only when this is true and the weather category preference is
     * on.
     */
    private final boolean showWeather;
    //選択項目
    private EventBase selectedItem;
    private boolean loading2;
    /**
     * Set while parsing a JSON response that carries a "recommendType" field. It changes per-feed
     * caps, the RIO row style, the section title and whether the outing feed runs.
     */
    private String recommendType;
    private String ruleId;

    /**
     * Default setup: main mode, weather shown, SMALL rows and one result per query. There is no
     * selected item, and setSettings is not called.
     */
    public RecommendListAdapter(Context context) {
        super(context);
        defaultStyle = ItemType.SMALL;
        itemCount = 1;
        isMainMode = true;
        isPlistMode = false;
        showWeather = true;
        selectedItem = null;
        loading2 = false;
    }

    /**
     * Used for secondary lists. eventData becomes both the selected item and the settings object
     * passed to setSettings. Leaving defaultStyle null lets the superclass pick the row types.
     */
    public RecommendListAdapter(Context context, int itemCount, boolean isMainMode, boolean showWeather, boolean isPlistMode, EventBase eventData) {
        super(context);
        this.defaultStyle = null;
        this.itemCount = itemCount;
        this.isMainMode = isMainMode;
        this.isPlistMode = isPlistMode;
        this.showWeather = showWeather;
        this.selectedItem = eventData;
        setSettings(eventData);
    }

    /**
     * A null string is shown as empty text rather than leaving the layout's text in place. The
     * method returns silently when the layout has no view with this id.
     */
    private void setTextIfPresent(View root, int id, String str) {
        if (str == null) {
            str = "";
        }

        View view = root.findViewById(id);
        if (view == null) {
            return;
        }

        TextView txt = (TextView) root.findViewById(id);
        txt.setText(str);
    }

    /**
     * Returns silently when the layout has no view with this id, so the same code can serve
     * layouts that lack the field.
     */
    private void setTextColorIfPresent(View root, int id, int color) {
        View view = root.findViewById(id);
        if (view == null) {
            return;
        }
        TextView txt = (TextView) root.findViewById(id);
        txt.setTextColor(color);
    }

    /**
     * Plist mode passes these fixed tag ids as the tagIds filter for the today feed, and only
     * while the today category is enabled.
     */
    @Deprecated
    protected String[] getTodayEventIds() {
        return new String[]{"56e15e4ee4b05897003a1dbc", "56e15f7de4b0b48c357598c2", "56e1602ae4b0b48c357598dd"};
    }

    /**
     * Plist mode passes these tag ids as the filter for the 31-day annual events search.
     */
    @Deprecated
    protected String[] getAnnualEventIds() {
        return new String[]{"56e00e35e4b058970039bf62"};
    }

    /**
     * Inflates a new header layout on every call and never reuses convertView. convertView is
     * returned only when the item is not an EventBase. The header text is the event's sourceName.
     */
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        Object selected = getItem(position);
        if (!(selected instanceof EventBase)) {
            return convertView;
        }

        ItemType type = getItemType(position);
        View view = getInflater().inflate(type.getLayoutId(), null, false);
        final EventBase event = (EventBase) selected;

        TextView text = (TextView) view.findViewById(R.id.section_title);
        if (text != null) {
            text.setText(event.sourceName);
        }

        applyTheme(view);

        return view;
    }

    /**
     * Weather rows are always inflated fresh from their own layout. WeatherViewBinder fills the
     * info, time and week sheets, with the detail part expanded only for the selected row. Click
     * handling here stands in for the generic listener that getView adds to other rows.
     */
    public View getWeatherView(final int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (!(item instanceof EventBase)) {
            return convertView;
        }

        ItemType type = getItemType(position);
        View v = getInflater().inflate(type.getLayoutId(), null, false);

        final EventBase event = (EventBase) item;
        // Rows reach here only when getItemType returned WEATHER, meaning the provider key
        // matched the weather provider and the item is expected to be a WeatherNewsEvent.
        WeatherNewsEvent weatherEvent = ((WeatherNewsEvent) event);
        // Uses reference identity, while getItemType compares with CompareUtils.objectsEqual.
        // Either way, the selected row is the one expanded.
        final boolean detailVisibleFirst = (selectedItem != null) && (event == selectedItem);


        final JSpreadSheetView infoSheet = (JSpreadSheetView) v.findViewById(R.id.weather_info_sheet);
        final JSpreadSheetView timeSheet = (JSpreadSheetView) v.findViewById(R.id.weather_time_sheet);
        final JSpreadSheetView weekSheet = (JSpreadSheetView) v.findViewById(R.id.weather_week_sheet);

        WeatherViewBinder.bind(getContext(),v,parent,infoSheet,timeSheet,weekSheet,weatherEvent,detailVisibleFirst);

        v.setTag(R.id.vtag_item, item);

        // The click listeners fetch the adapter through this reference and do nothing once it has
        // been cleared.
        final WeakReference<RecommendListAdapter> adapterRef = new WeakReference<>(this);
        //セカンドリンク表示
        final String link = weatherEvent.link;
        Button linkButton = (JButton) v.findViewById(R.id.link);
        // The second-link button appears only on the expanded (selected) weather row, and only
        // when the event has a non-empty link. Every other weather row hides it.
        if (selectedItem != null && selectedItem == item) {
            if (TextUtils.isEmpty(link)) {
                linkButton.setVisibility(View.GONE);
            } else {
                linkButton.setText(getContext().getString(R.string.weathernews));
                linkButton.setVisibility(View.VISIBLE);
                linkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // launchUri needs an Activity, so a view hosted in another kind of Context
                        // skips the launch but still sends the tracking event.
                        final RecommendAdapter adapter = adapterRef.get();
                        if (adapter == null) {
                            return;
                        }
                        if (v.getContext() instanceof Activity) {
                            AppUtils.launchUri((Activity) v.getContext(), link);
                        }
                        trackClick("click_recommend_second_link", event);
                    }
                });
            }
        } else {
            linkButton.setVisibility(View.GONE);
        }

        ColorSet colorScheme = getColorScheme();

        // The address view is filled and shown only when the observation has a place name.
        // Otherwise it keeps the visibility set in the layout.
        if (!TextUtils.isEmpty(weatherEvent.observation.placeName)) {
            setTextIfPresent(v, R.id.address, weatherEvent.observation.placeName);
            v.findViewById(R.id.address).setVisibility(View.VISIBLE);
        }
        setTextIfPresent(v, R.id.provider, getContext().getString(R.string.weathernews));
        // The provider label uses the theme's title color at alpha 180 out of 255, about 70%
        // opacity.
        setTextColorIfPresent(v, R.id.provider, CalendarColors.withAlpha(colorScheme.title_color, 180));

        //クリック時(セカンドリンク非表示)
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RecommendListAdapter adapter = adapterRef.get();
                if (adapter == null) {
                    return;
                }

                // In secondary lists, a click marks this event as selected and requests a reload,
                // so the next render gives it a DETAIL row. In main mode, the click opens the
                // search list for the event instead.
                if (!isMainMode) {
                    adapter.setSelectedItem(event);
                    adapter.onToggled(false);
                    trackClick("click_recommend_second", event);
                } else {
                    adapter.openSearchList(event);
                    trackClick("click_recommend", event);
                }
            }
        });

        return v;
    }

    /**
     * The rules run in a fixed order. A null provider gives MIDDLE, "section" gives SECTION and
     * the weather provider gives WEATHER, and these three return early, so selection never changes
     * them. Other items start from defaultStyle, or from the superclass when it is null. One
     * settings id forces SMALL, and a match with the selected item then gives DETAIL. Example: an
     * unselected event from the "eventCalendar" provider becomes RIO while recommendType has the
     * value checked below. If the same event is selected, it stays DETAIL.
     */
    @Override
    protected ItemType getItemType(int position) {
        Object item = getItem(position);
        boolean isBase = item instanceof EventBase;
        if (isBase) {
            String provider = ((EventBase) item).provider;
            if (provider == null) {
                return ItemType.MIDDLE;
            } else {
                if (provider.equals("section")) {
                    return ItemType.SECTION;
                } else if (provider.equals("weathernewsjp")) {
                    return ItemType.WEATHER;
                }
            }
        }

        // Non-EventBase items, such as the footer, also reach this point and get the default or
        // superclass type.
        ItemType type = defaultStyle;
        if (type == null) {
            type = super.getItemType(position);
        }

        // The SMALL override comes before the selection check, so the selected row still becomes
        // DETAIL.
        if (settings != null && settings.hasMatchingId("576ca8f6e4b071ebb9fc9962")) {
            type = ItemType.SMALL;
        }
        if (CompareUtils.objectsEqual(item, selectedItem)) {
            //選択項目(詳細)
            type = ItemType.DETAIL;
        }

        // Non-event items return here, before the provider-based override below reads a provider
        // field.
        if (!isBase) {
            return type;
        }

        if (isBase) {
            String provider = ((EventBase) item).provider;
            if (recommendType != null && "kddi".equals(recommendType)) {
                if (type != ItemType.DETAIL) {
                    if (provider.equals("eventCalendar")) {
                        type = ItemType.RIO;
                    }
                }
            }
        }

        return type;
    }

    /**
     * Works only when the host adapter is an AbstractEventListView whose fragment is attached to
     * an activity; otherwise it returns silently. A null event, as from the footer, opens the
     * screen without a "data" extra.
     */
    protected void openSearchList(EventBase eventBase) {
        if (getAdapter() instanceof AbstractEventListView) {
            Fragment fragment = ((AbstractEventListView) getAdapter()).getFragment();
            FragmentActivity activity = (fragment == null) ? null : fragment.getActivity();
            if (fragment == null || activity == null) {
                return;
            }

            Intent intent = new Intent(activity, PFSearchListActivity.class);
            if (eventBase != null) {
                intent.putExtra("data", eventBase);
            }
            fragment.startActivity(intent);
        }
    }

    /**
     * Starts the settings screen through the fragment with request code 34, so the result comes
     * back through that fragment. The call does nothing when no attached fragment is available.
     */
    protected void openRecommendSetting() {
        if (getAdapter() instanceof AbstractEventListView) {
            Fragment fragment = ((AbstractEventListView) getAdapter()).getFragment();
            FragmentActivity activity = (fragment == null) ? null : fragment.getActivity();
            if (fragment == null || activity == null) {
                return;
            }

            Intent intent = new Intent(activity, RecommendSettingActivity.class);
            fragment.startActivityForResult(intent, 34);
        }
    }

    /**
     * Runs the superclass's settings handling first. Then, when the given item matches one fixed
     * id, it sets the section title to the jazz string.
     */
    @Override
    public void setSettings(EventBase selectedItem) {
        super.setSettings(selectedItem);
        if (selectedItem != null && selectedItem.hasMatchingId("571dd220e4b0697c1147bf22")) {
            setSectionTitle(getContext().getString(R.string.recommend_jazz));
        }
    }

    /**
     * Footers get the extra view type that getViewTypeCount adds. This slot is the last index, so
     * a recycled footer view is only ever handed back for another footer.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        boolean isLast = (item instanceof MoreFooter);
        if (isLast) {
            return getViewTypeCount() - 1;
        }
        return super.getItemViewType(position);
    }

    /**
     * Footer rows are built here. Section and weather rows go to their own builders, and all other
     * rows come from the superclass with a click listener added here.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Object item = getItem(position);
        View ret = null;
        boolean isLast = (item instanceof MoreFooter);
        if (isLast) {
            // Reusing convertView is safe here because footers have their own view type, so a
            // recycled view is always a footer layout.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.item_list_more, null, false);
            }
            // The footer body opens the search list with no event. Its settings button opens the
            // recommend settings screen. Both fetch the adapter through this weak reference.
            final WeakReference<RecommendListAdapter> adapterRef = new WeakReference<>(this);

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final RecommendListAdapter adapter = adapterRef.get();
                    if (adapter != null) {
                        adapter.openSearchList(null);
                        FlurryTracker.getInstance().sendEvent("click_recommend_more");
                    }
                }
            });

            JToolbarButton btn = (JToolbarButton) convertView.findViewById(R.id.setting);
            if (btn != null) {
                // The settings button is configured as a pinned preferences item that starts
                // hidden in the toolbar sense.
                btn.setToolbarInfo(new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_select, R.drawable.ic_toolbar_settings)
                        .setVisible(false).setPinned(true));
                // Padding is 4 dp converted to pixels by the theme layout.
                btn.setPadding(Integer.valueOf((int) ThemeManager.getInstance().getLayout().dpToPx(4.0F)));
                btn.setIconColor(getTypography().getIconColor());
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final RecommendListAdapter adapter = adapterRef.get();
                        if (adapter != null) {
                            adapter.openRecommendSetting();
                            FlurryTracker.getInstance().sendEvent("click_recommend_setting");
                        }
                    }
                });
            }

            applyTheme(convertView);
            convertView.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
            // The item is stored as a view tag so that code holding only the view can find the
            // row's data.
            convertView.setTag(R.id.vtag_item, item);
            ret = convertView;
        } else {
            ItemType kind = getItemType(position);
            // Any item that is not a footer must be an EventBase, because this cast runs before
            // any type check.
            final EventBase event = (EventBase) item;

            boolean isSection = ItemType.SECTION.equals(kind);
            // Display tracking fires on every getView call for a non-section event row, including
            // weather rows, so rebinding during scrolling sends it again. The event name depends
            // on main or secondary mode.
            if (item instanceof EventBase && !isSection) {
                if(!isMainMode) {
                    trackClick("recommend_second",event);
                }
                else {
                    trackClick("recommend_display",event);
                }
            }

            // Section and weather rows return their own freshly built views. They skip
            // super.getView and the click listener added below.
            if (kind == ItemType.SECTION) {//セクション
                return getHeaderView(position, convertView, parent);
            }

            if (kind == ItemType.WEATHER) {
                return getWeatherView(position, convertView, parent);
            }


            // The superclass builds every remaining row type, including MIDDLE, SMALL, DETAIL and
            // RIO.
            View v = super.getView(position, convertView, parent);
            if (item instanceof EventBase) {
                final WeakReference<RecommendListAdapter> adapterRef = new WeakReference<>(this);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final RecommendListAdapter adapter = adapterRef.get();
                        if (adapter == null) {
                            return;
                        }
                        //外部リンクの場合
                        if (event.flagged) {
                            if(!TextUtils.isEmpty(event.category) && v.getContext() instanceof Activity){
                                AppUtils.launchUri((Activity)v.getContext(),event.category);
                            }
                            //トラッキング対象
                            if(!isMainMode) {
                                System.currentTimeMillis();
                                trackClick("click_recommend_second", event);
                            }
                            else {
                                System.currentTimeMillis();
                                trackClick("click_recommend", event);
                            }
                            trackClick("click_recommend_second_link", event);
                        } else {
                            // In secondary lists, the click selects the event and requests a
                            // reload. When the hosting fragment is a SearchRecommendFragment, that
                            // fragment is also told to show recommendations for the event.
                            // Otherwise onToggled is called a second time, and that call falls
                            // within the 5 s throttle window set by the first.
                            if (!isMainMode) {
                                adapter.setSelectedItem(event);
                                adapter.onToggled(false);
                                final Fragment fragment = adapter.getFragment();
                                if (fragment instanceof SearchRecommendFragment) {
                                    ((SearchRecommendFragment) fragment).showRecommendations(event);
                                } else {
                                    adapter.onToggled(false);
                                }
                                trackClick("click_recommend_second", event);
                            } else {
                                // Main mode opens the search-list screen with this event as the
                                // "data" extra.
                                adapter.openSearchList((EventBase) item);
                                trackClick("click_recommend", event);
                            }
                        }
                    }
                });
            }
            ret = v;
        }

        return ret;
    }

    /**
     * The argument is not read. The method clears the list when recommendations are off, ignores
     * repeat calls, hands off to startLoading while isLoading reports true, and otherwise starts
     * one background load.
     */
    @Override
    public void onToggled(boolean currentHasData) {
        // A null mode comes from a display-mode preference other than TODAY or ALL. In that case
        // all rows are removed and no load starts.
        if (getRecommendMode() == null) {
            //全非表示
            clear();
            return;
        }

        if (StampUtils.getLastLocation() != null) {
            lastLoadedTime = System.currentTimeMillis();
        }

        // The throttle uses the instance lock. Example: a call at t=10000 ms is accepted, a call
        // at t=13000 returns here, and a call at t=15000 is accepted again, since 15000 − 10000 is
        // not below 5000.
        synchronized (this) {
            if (System.currentTimeMillis() - lastRequestTime < 5000L) {
                //連続アクセスは無視
                return;
            }
            lastRequestTime = System.currentTimeMillis();
        }

        // While isLoading reports true, the call is passed to startLoading and no new task is
        // created. onPostExecute and onPreExecute later call stopLoading and onToggled again.
        if (isLoading()) {
            //ロード中
            startLoading();
            return;
        }

        setHasData();

        // Set only when the host adapter also implements ListAdapterListener. onPreExecute and
        // onPostExecute use it to report adapter changes.
        final ListAdapterListener listener = (getAdapter() instanceof ListAdapterListener) ? ((ListAdapterListener) getAdapter()) : null;
        // The task holds the context and adapter only weakly, so a load that outlives them finds
        // null and stops.
        final WeakReference<Context> contextRef = new WeakReference<>(getContext());
        final WeakReference<RecommendListAdapter> adapterRef = new WeakReference<>(this);

        // Progress and result are both lists of rows. Every return in doInBackground is null, so
        // rows arrive only through publishProgress. onPostExecute then only adds the footer and
        // finishes.
        new ParallelAsyncTask<Void, List<EventBase>, List<EventBase>>() {
            protected final JsonConverter loader = new JsonConverter();
            // Lazily filled by buildCategoryNames the first time buildCategoryParam runs in this
            // task.
            private HashMap<Integer, String> categoryNames = null;

            // Handles three response shapes: an event-search body, a JSON object with "items", and
            // provider-specific JSON for the RSS, ticket and four-list feeds. Each item whose
            // dataSource equals the selected item's provider key is dropped. An empty event-search
            // body returns null; every other case returns a list, which may be empty.
            public List<EventBase> parseItems(SearchResponse json, String provider, int max) {
                String selectedDs = (selectedItem != null ? selectedItem.getProviderKey() : null);
                List<EventBase> items = new ArrayList<EventBase>();
                if (json instanceof EventSearchResponse) {
                    //イベント検索
                    EventSearchBody body = ((EventSearchResponse) json).response;
                    List<EventSearchItem> ssitems = body == null ? null : body.items;
                    if (ssitems == null || ssitems.isEmpty()) {
                        // This null reaches fetchItemsSafe and loadItemsSafe, which turn it into
                        // an empty list.
                        return null;
                    }
                    // Only the first search item's events are read; any later items in the body
                    // are ignored.
                    List<JsonNode> evItems = ssitems.get(0).events;
                    if (evItems != null) {
                        for (JsonNode ev : evItems) {
                            String dataModel = StringUtils.getString(ev, "dataModel");
                            if (dataModel == null) {
                                continue;
                            }

                            // The event-search path accepts only these three data models, even
                            // though createItem knows more.
                            if (!"eventCalendar".equals(dataModel) && !"platformCalendar".equals(dataModel) && !"fisco".equals(dataModel)) {
                                if (BuildConfigReader.debug) {
                                    Log.w(TAG6, "Invalid dataModel. (" + dataModel + ")");
                                }
                                continue;
                            }

                            EventBase item = createItemFromType(dataModel, ev);
                            if (item != null) {
                                // The cap counts only accepted items. Example: with max 3 and one
                                // event excluded by the selected item's source, the loop stops
                                // after the third accepted event, not the third one read.
                                if (selectedDs == null || !selectedDs.equals(item.dataSource)) {
                                    items.add(item);
                                    if (items.size() >= max) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else if (json instanceof JsonSearchResponse) {
                    JsonSearchResponse response = (JsonSearchResponse) json;
                    // The "items.events" array is parsed for any data model createItem recognises.
                    if (response.response.has("items")) {
                        if (response.response.has("recommendType")) {
                            // recommendType and ruleId are adapter fields written from the
                            // background thread during parsing. They are read later by
                            // getItemType and by the outing check in doInBackground.
                            recommendType = StringUtils.getString(response.response, "recommendType");
                            if ("kddi".equals(recommendType)) {
                                setSectionTitle(RecommendListAdapter.this.getContext().getString(R.string.weekend_recommended));
                            }
                        }
                        if (response.response.has("ruleId")) {
                            ruleId = StringUtils.getString(response.response, "ruleId");
                        }

                        JsonNode cs = response.response.get("items");
                        if (cs.has("events")) {
                            for (JsonNode node : cs.get("events")) {
                                String dataModel = StringUtils.getString(node, "dataModel");
                                if (dataModel == null) {
                                    continue;
                                }

                                EventBase item = createItemFromType(dataModel, node);
                                if (item != null) {
                                    if (selectedDs == null || !selectedDs.equals(item.dataSource)) {
                                        items.add(item);

                                        // For the two recommend types named here, outside plist
                                        // mode, the cap is a fixed 5 instead of max. Example: with
                                        // max 1, up to five events are kept.
                                        if (!isPlistMode && ("docomo".equals(recommendType) || "kddi".equals(recommendType))) {
                                            if (items.size() >= 5) {
                                                break;
                                            }
                                        } else if (items.size() >= max) {
                                            break;
                                        }

                                    }
                                }
                            }
                        }
                    } else if (provider != null && provider.equals("fisco")) {
                        //RSS
                        JsonNode channels = json == null ? null : ((JsonSearchResponse) json).response;
                        JsonNode node = channels == null ? null : channels.get("items");
                        if (node != null) {
                            List<JsonNode> targetNodes = new ArrayList<>();
                            if (node.isArray()) {
                                for (int i = 0; i < node.size(); i++) {
                                    targetNodes.add(node.get(i));
                                }
                            } else {
                                targetNodes.add(node);
                            }

                            for (JsonNode targetNode : targetNodes) {
                                EventBase entry = createItem(provider, targetNode, channels);
                                if (entry == null) {
                                    continue;
                                }
                                if (entry.provider != null && provider.equalsIgnoreCase(entry.provider)) {
                                    if (selectedDs == null || !selectedDs.equals(entry.dataSource)) {
                                        items.add(entry);
                                    }
                                }
                            }
                        }
                    } else if ("ponparejp".equals(provider)) {
                        JsonNode channels = json == null ? null : ((JsonSearchResponse) json).response;
                        JsonNode node = channels == null ? null : channels.get("results");
                        node = node == null ? null : node.get("ticket");
                        if (node != null) {
                            // Each element of results.ticket becomes a ticket item. JSON null
                            // elements are skipped, and no cap applies.
                            Iterator<JsonNode> iterator = node.elements();
                            while (iterator.hasNext()) {
                                JsonNode targetNode = iterator.next();
                                if (targetNode == null || targetNode.isNull()) {
                                    continue;
                                }
                                EventBase entry = createItem("ponparejp", targetNode, channels);
                                if (entry == null) {
                                    continue;
                                }
                                if ("ponparejp".equals(entry.provider)) {
                                    if (selectedDs == null || !selectedDs.equals(entry.dataSource)) {
                                        items.add(entry);

                                    }
                                }
                            }
                        }
                    } else if ("rurubucom".equals(provider)) {
                        // The four lists each hold their array under a different key, and the
                        // article array sits one level deeper, under Articles.Article. Every
                        // non-null element becomes an item of the matching class, and none is
                        // capped.
                        JsonNode channels = json == null ? null : ((JsonSearchResponse) json).response;
                        JsonNode rurubucom_event = channels == null ? null : channels.get("EventList");
                        JsonNode rurubucom_museum = channels == null ? null : channels.get("SightList");
                        JsonNode rurubucom_spa = channels == null ? null : channels.get("OnsenList");
                        JsonNode rurubucom_news = channels == null ? null : channels.get("ArticleList");

                        if (rurubucom_event != null && !rurubucom_event.isNull()) {
                            JsonNode node = rurubucom_event.get("Event");
                            if (node != null && node.isArray()) {
                                Iterator<JsonNode> iterator = node.elements();
                                while (iterator.hasNext()) {
                                    JsonNode targetNode = iterator.next();
                                    if (targetNode == null || targetNode.isNull()) {
                                        continue;
                                    }
                                    EventBase entry = new RurubuSimpleEvent(RecommendListAdapter.this.getContext(), targetNode, channels);

                                    if (selectedDs == null || !selectedDs.equals(entry.dataSource)) {
                                        items.add(entry);
                                    }
                                }
                            }
                        }
                        if (rurubucom_museum != null && !rurubucom_museum.isNull()) {
                            JsonNode node = rurubucom_museum.get("Sight");
                            if (node != null && node.isArray()) {
                                Iterator<JsonNode> iterator = node.elements();
                                while (iterator.hasNext()) {
                                    JsonNode targetNode = iterator.next();
                                    if (targetNode == null || targetNode.isNull()) {
                                        continue;
                                    }
                                    EventBase entry = new OpeningHours(RecommendListAdapter.this.getContext(), targetNode, channels);

                                    if (selectedDs == null || !selectedDs.equals(entry.dataSource)) {
                                        items.add(entry);
                                    }
                                }
                            }
                        }
                        if (rurubucom_spa != null && !rurubucom_spa.isNull()) {
                            JsonNode node = rurubucom_spa.get("Onsen");
                            if (node != null && node.isArray()) {
                                Iterator<JsonNode> iterator = node.elements();
                                while (iterator.hasNext()) {
                                    JsonNode targetNode = iterator.next();
                                    if (targetNode == null || targetNode.isNull()) {
                                        continue;
                                    }
                                    EventBase entry = new RurubuIngredientEvent(RecommendListAdapter.this.getContext(), targetNode, channels);

                                    if (selectedDs == null || !selectedDs.equals(entry.dataSource)) {
                                        items.add(entry);
                                    }
                                }
                            }
                        }
                        if (rurubucom_news != null && !rurubucom_news.isNull()) {
                            JsonNode node = rurubucom_news.get("Articles");
                            node = node == null ? null : node.get("Article");
                            if (node != null && node.isArray()) {
                                Iterator<JsonNode> iterator = node.elements();
                                while (iterator.hasNext()) {
                                    JsonNode targetNode = iterator.next();
                                    if (targetNode == null || targetNode.isNull()) {
                                        continue;
                                    }
                                    EventBase entry = new RurubuNewsEvent(RecommendListAdapter.this.getContext(), targetNode, channels);

                                    if (selectedDs == null || !selectedDs.equals(entry.dataSource)) {
                                        items.add(entry);
                                    }
                                }
                            }
                        }

                    }
                }
                return items;
            }

            // Used where the item node carries everything it needs, so no root node is passed.
            private EventBase createItemFromType(String dataModel, JsonNode data) {
                return createItem(dataModel, data, null);
            }

            // A "dataModel" field on the node itself overrides the model passed in. For the last
            // three models the payload is an "original_data" JSON string parsed into a tree, with
            // the wrapper node passed alongside it. Unknown models, a missing original_data and
            // any exception thrown during construction all give null; the exception is logged only
            // in debug builds.
            private EventBase createItem(String dataModel, JsonNode targetNode, JsonNode root) {
                EventBase item = null;
                if (targetNode != null) {//個別のデータモデルが存在する場合はそちらを優先
                    String dm = StringUtils.getString(targetNode, "dataModel");
                    if (!TextUtils.isEmpty(dm)) {
                        dataModel = dm;
                    }
                }
                try {
                    if (dataModel != null) {
                        if (dataModel.equals("eventCalendar")) {
                            //推奨カレンダー
                            item = new CalendarEvent(RecommendListAdapter.this.getContext(), targetNode);
                        } else if (dataModel.equals("platformCalendar")) {
                            //推奨カレンダー
                            item = new RichCalendarEvent(RecommendListAdapter.this.getContext(), targetNode);
                        } else if (dataModel.equals("weathernewsjp")) {
                            //天気予報
                            item = new WeatherNewsEvent(RecommendListAdapter.this.getContext(), targetNode);
                        } else if (dataModel.equals("fisco")) {
                            //RSS
                            item = new RssEntry(RecommendListAdapter.this.getContext(), targetNode, root);
                        } else if (dataModel.equals("ponparejp")) {
                            item = new TicketEvent(RecommendListAdapter.this.getContext(), targetNode, root);
                        } else if (dataModel.equals("rurubucom_event")) {
                            if (targetNode.has("original_data")) {
                                JsonNode eventNode = StringUtils.parseTree(StringUtils.getString(targetNode, "original_data"));
                                item = new RurubuSimpleEvent(RecommendListAdapter.this.getContext(),eventNode,targetNode);
                            }
                        } else if (dataModel.equals("rurubucom_article")) {
                            if (targetNode.has("original_data")) {
                                JsonNode eventNode = StringUtils.parseTree(StringUtils.getString(targetNode, "original_data"));
                                item = new RurubuNewsEvent(RecommendListAdapter.this.getContext(),eventNode,targetNode);
                            }
                        } else if (dataModel.equals("luxa")) {
                            if (targetNode.has("original_data")) {
                                JsonNode eventNode = StringUtils.parseTree(StringUtils.getString(targetNode, "original_data"));
                                item = new CouponEvent(RecommendListAdapter.this.getContext(),eventNode,targetNode);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (BuildConfigReader.debug) {
                        Log.e(TAG6, "Search item parse exception.", e);
                    }
                }
                return item;
            }

            // Builds one item from the whole response body, with the query string used as its data
            // model. The weather feed relies on this.
            private EventBase parseItem(JsonSearchResponse json, String dataModel) {
                JsonNode response = (json == null ? null : json.response);
                if (response != null) {
                    return createItemFromType(dataModel, response);
                } else {
                    return null;
                }
            }

            // The cache is checked first and the network is used only on a miss. The end day is
            // startDays + numOfDays, or startDays alone when numOfDays is null. Example: start 100
            // and 30 days gives 100 to 130. A fetched result is saved to the cache under the same
            // source and count.
            private EventBase fetchSingleItem(SearchClient2 client, SearchClient2.Endpoint endpoint, LegacyContextWrapper cache, EventCache.CacheSource cacheSource, long cacheExpires, Integer startDays, Integer numOfDays, Location location, Float radius, String query, String[] tagIds, String[] genreIds, String[] categories, int count, String[]... cookingTagCategories) throws IOException {
                String tzId = DateTimeUtils.getDefaultZoneId();
                JsonSearchResponse result = cache.loadCachedNode(cacheSource, cacheExpires, count);
                if (result == null) {
                    Integer endDays = (numOfDays != null) ? Integer.valueOf(startDays + numOfDays) : startDays;
                    result = client.fetchNodeByDateRange(endpoint, startDays, endDays, tzId
                            , false, 4
                            , location, radius, query, null, null, null, tagIds, genreIds, categories, count, cookingTagCategories);
                    if (result != null) {
                        cache.saveNode(cacheSource, result, count);
                    }
                }
                return parseItem(result, query);
            }

            // When the fetch throws, the method falls back to cached data allowed to be up to
            // expiresOnError old, so an older copy can still be shown. When expiresOnError is
            // null, the result is null.
            private EventBase fetchSingleItemSafe(SearchClient2 client, SearchClient2.Endpoint endpoint, LegacyContextWrapper cache, EventCache.CacheSource cacheSource, long cacheExpires, Long expiresOnError, int startDays, int numOfDays, Location location, Float radius, String query, String[] tagIds, String[] genreIds, String[] categories, int count, String[]... cookingTagCategories) {
                EventBase entry = null;
                try {
                    entry = fetchSingleItem(client, endpoint, cache, cacheSource, cacheExpires, startDays, numOfDays, location, radius, query, tagIds, genreIds, categories, count, cookingTagCategories);
                } catch (Exception se) {
                    se.printStackTrace();
                    if (expiresOnError != null) {
                        JsonSearchResponse result = cache.loadCachedNode(cacheSource, expiresOnError, count);
                        entry = parseItem(result, query);
                    }
                }
                return entry;
            }

            // The preference value, or the given default when it is unset, decides whether the key
            // is added to or removed from the set.
            private void addCategory(Set<String> categories, String target, boolean defaultValue) {
                boolean selected = GeneralPreferences.getInstance().getBooleanDefault(target, defaultValue);
                if (selected) {
                    categories.add(target);
                } else {
                    categories.remove(target);
                }
            }

            private void publishItem(EventBase event) {
                List<EventBase> items = new ArrayList<>();
                items.add(event);
                publishProgress(items);
            }

            // Stored preference values 1 and 2 map to "1" and "2". Anything else, including the
            // unset default of -1, maps to "3".
            private String getGenderCode() {
                int lastId = GeneralPreferences.getInstance().getIntDefault("recommend_gender", -1);
                switch (lastId) {
                    case 1:
                        return "1";
                    case 2:
                        return "2";
                    default:
                        return "3";
                }
            }

            // Returns the numeric ids of the selected category keys as a comma-separated string,
            // in the map's iteration order, or null when none is selected. Art is mapped from ids
            // 6, 7 and 8, so selecting art adds all three. Example: {weather, art} gives the ids
            // 1, 6, 7 and 8.
            private String buildCategoryParam(Set<String> selectedCategories) {
                if (categoryNames == null) {
                    buildCategoryNames();
                }

                StringBuffer params = new StringBuffer();
                for (Integer categoryId : categoryNames.keySet()) {
                    String categoryKey = categoryNames.get(categoryId);
                    boolean enabled = selectedCategories.contains(categoryKey);
                    if (enabled) {
                        if (params.length() > 0) {
                            params.append(",");
                        }
                        params.append(categoryId);
                    }
                }
                if (params.length() > 0) {
                    return params.toString();
                }
                return null;
            }

            // Never returns null. A disabled feed, a null parse result and any exception all give
            // an empty list. cacheCount is forwarded as the relation level, and queryCount is both
            // the request count and the trim limit. Example: with queryCount 1 and three results,
            // the last two are removed.
            private List<EventBase> loadItemsSafe(boolean enabled, SearchClient2 client, SearchClient2.Endpoint endpoint, SearchResponse.SearchType searchType, LegacyContextWrapper cache, EventCache.CacheSource cacheSource, long cacheExpires, Long expiresOnError, Integer startDays, Integer numOfDays, int cacheCount, Location location, Float radius, String query, String[] tagIds, String[] genreIds, String[] categories, int queryCount, String[]... cookingTagCategories) {
                try {
                    if (enabled) {
                        List<EventBase> items = fetchItemsSafe(client, endpoint, searchType, cache, cacheSource, cacheExpires, expiresOnError, startDays, numOfDays, cacheCount, location, radius, query, tagIds, genreIds, categories, queryCount, cookingTagCategories);
                        if (items != null) {
                            while (items.size() > queryCount) {
                                items.remove(items.size() - 1);
                            }
                            return items;
                        }
                    }
                } catch (Exception se) {
                    se.printStackTrace();
                }
                return new ArrayList<>();
            }

            // Sends no query, tag, genre or category filter. Trimming depends on the mode. In
            // plist mode, or when the recommend type differs from the one checked, the list is cut
            // to queryCount, but only when queryCount is above 0. Otherwise it is capped at 5.
            // Example: the pickup call passes queryCount 0 outside a plist space, so its result is
            // not trimmed.
            @Deprecated
            private List<EventBase> loadItemsLegacy(boolean enabled, SearchClient2 client, SearchClient2.Endpoint endpoint, SearchResponse.SearchType searchType, LegacyContextWrapper cache, EventCache.CacheSource cacheSource, long cacheExpires, Long expiresOnError, Integer startDays, Integer numOfDays, int cacheCount, Location location, Float radius, int queryCount, boolean isPlist) {
                try {
                    if (enabled) {
                        List<EventBase> items = fetchItemsSafe(client, endpoint, searchType, cache, cacheSource, cacheExpires, expiresOnError, startDays, numOfDays, cacheCount, location, radius, null, null, null, null, queryCount);
                        if (items != null) {
                            if (isPlist || !"kddi".equals(recommendType)) {
                                while (items.size() > queryCount && queryCount > 0) {
                                    items.remove(items.size() - 1);
                                }
                            } else {
                                while (items.size() > 5) {
                                    items.remove(items.size() - 1);
                                }
                            }
                            return items;
                        }
                    }
                } catch (Exception se) {
                    se.printStackTrace();
                }
                return new ArrayList<>();
            }

            // With selectedOnly, the feed runs only when the settings match the provider id. A
            // match also turns the feed on even when the caller passed false. The provider id is
            // sent as the tag filter, with relation level 3 in plist mode and 4 otherwise, and the
            // result is sorted by start, then end, then source name.
            private List<EventBase> loadSortedItems(boolean enabled, boolean selectedOnly, SearchClient2 client, SearchClient2.Endpoint endpoint, SearchResponse.SearchType searchType, LegacyContextWrapper cache, EventCache.CacheSource cacheSource, long cacheExpires, long expiresOnError, Integer startDays, Integer numOfDays, Location location, Float radius, String provider, int max) {
                List<EventBase> items = new ArrayList<EventBase>();
                if (selectedOnly) {
                    if (settings == null || !settings.hasMatchingId(provider)) {
                        return items;
                    }
                }
                int queryCount = isPlistMode ? 3 : 4;
                if (settings != null && settings.hasMatchingId(provider)) {
                    enabled = true;
                }

                items = loadItemsSafe(enabled, client, endpoint, searchType, cache, cacheSource, cacheExpires, expiresOnError, startDays, numOfDays, queryCount, location, radius, null, new String[]{provider}, null, null, max);
                Collections.sort(items, new Comparator<EventBase>() {
                    @Override
                    public int compare(EventBase lhs, EventBase rhs) {
                        // Every item in this feed must be a RichCalendarEvent, because the
                        // comparator casts without checking.
                        RichCalendarEvent left = (RichCalendarEvent) lhs;
                        RichCalendarEvent right = (RichCalendarEvent) rhs;
                        // Null times become 0 and null names become an empty string, written back
                        // into the items, so they keep these values after sorting.
                        if (left.startMillis == null) {
                            left.startMillis = 0L;
                        }
                        if (left.endMillis == null) {
                            left.endMillis = 0L;
                        }
                        if (left.sourceName == null) {
                            left.sourceName = "";
                        }
                        if (right.startMillis == null) {
                            right.startMillis = 0L;
                        }
                        if (right.endMillis == null) {
                            right.endMillis = 0L;
                        }
                        if (right.sourceName == null) {
                            right.sourceName = "";
                        }
                        return ComparisonChain.start()
                                .compare(left.startMillis, right.startMillis)
                                .compare(left.endMillis, right.endMillis)
                                .compare(left.sourceName, right.sourceName)
                                .result();
                    }
                });
                return items;
            }

            // Publishes the whole list as one progress step, so its rows are added together and in
            // order.
            private void publishList(List<EventBase> items) {
                publishProgress(items);
            }

            // Creates the heading row that follows the selected item and is shown with the given
            // text.
            private EventBase getSectionItem(String string) {
                return new PlainEvent(RecommendListAdapter.this.getContext(), "section", string);
            }

            // Events use the same cache-first flow as fetchSingleItem. The range end is from + to,
            // or from when to is null. The result is then parsed with the query as the provider
            // key and defaultCount as the maximum.
            private List<EventBase> fetchItems(SearchClient2 client, SearchClient2.Endpoint endpoint, SearchResponse.SearchType searchType, LegacyContextWrapper cache, EventCache.CacheSource cacheSource, long cacheTimes, Integer from, Integer to, int defaultRelationLv, Location location, Float meter, String query, String[] tagIds, String[] genreIds, String[] categories, int defaultCount, String[]... cookingTagCategories) throws IOException {
                String tzId = DateTimeUtils.getDefaultZoneId();
                SearchResponse result = cache.loadCachedEvents(searchType, cacheSource, cacheTimes, defaultCount);
                if (result == null) {
                    Integer relationCount = (to != null ? Integer.valueOf(from + to) : from);
                    result = client.searchByDateRange(endpoint, searchType, from, relationCount, tzId
                            , false, defaultRelationLv
                            , location, meter, query, null, null, null, tagIds, genreIds, categories, defaultCount, cookingTagCategories);
                    if (result != null) {
                        cache.saveEvents(cacheSource, result, defaultCount);
                    }
                }
                return parseItems(result, query, defaultCount);
            }

            // Like fetchSingleItemSafe, but for lists: on an exception it parses cached events up
            // to defaultTimesOn old. It returns null when that fallback is not allowed.
            private List<EventBase> fetchItemsSafe(SearchClient2 client, SearchClient2.Endpoint endpoint, SearchResponse.SearchType searchType, LegacyContextWrapper cache, EventCache.CacheSource cacheSource, long cacheTimes, Long defaultTimesOn, Integer from, Integer to, int defaultRelationLv, Location location, Float meter, String query, String[] tagIds, String[] genreIds, String[] categories, int defaultCount, String[]... cookingTagCategories) {
                List<EventBase> cachedItems = null;
                try {
                    cachedItems = fetchItems(client, endpoint, searchType, cache, cacheSource, cacheTimes, from, to, defaultRelationLv, location, meter, query, tagIds, genreIds, categories, defaultCount, cookingTagCategories);
                } catch (Exception se) {
                    se.printStackTrace();
                    if (defaultTimesOn != null) {
                        SearchResponse parameters = cache.loadCachedEvents(searchType, cacheSource, defaultTimesOn, defaultCount);
                        cachedItems = parseItems(parameters, query, defaultCount);
                    }
                }
                return cachedItems;
            }

            // Runs once per accepted onToggled. It empties the rows, checks the network and
            // preferences, builds the search parameters and then publishes each feed in a fixed
            // order: selected item, weather, annual, plist feeds, pickups, outing.
            @Override
            protected List<EventBase> doInBackground(Void... params) {
                // The class-wide lock is held for the whole fetch, so only one load runs at a time
                // across all instances. The throttle check in onToggled locks only the instance, so
                // a UI-thread call to onToggled does not wait for a running load.
                synchronized (RecommendListAdapter.class) {
                    Context cc = contextRef.get();

                    if (cc != null) {
                        RecommendListAdapter adapter = adapterRef.get();
                        if (adapter == null) {
                            return null;
                        }

                        // The rows are emptied on the main thread, where the list reads them; this
                        // load's rows are posted there after it, so they follow the emptying.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.clear();
                                adapter.notifyDataSetChanged();
                            }
                        });
                        // ネットワークの接続状態の確認
                        if (!app.util.AppUtils.isNetworkConnected(cc)) {
                            return null;
                        }

                        //おすすめ表示タイプ
                        RecommendMode recommendMode = adapter.getRecommendMode();
                        RecommendDisplayMode mode = adapter.getDisplayMode();

                        // Each key's default below applies only when the user has never set that
                        // preference.
                        Set<String> categories = new HashSet<String>();
                        //全部チェック
                        addCategory(categories, "recommend_setting_category_weather", true);
                        addCategory(categories, "recommend_setting_category_today", true);
                        addCategory(categories, "recommend_setting_category_fes_kantou", true);
                        addCategory(categories, "recommend_setting_category_cooking", false);
                        addCategory(categories, "recommend_setting_category_economy", false);
                        addCategory(categories, "recommend_setting_category_sports", true);
                        addCategory(categories, "recommend_setting_category_music", false);
                        addCategory(categories, "recommend_setting_category_other", false);

                        addCategory(categories, "recommend_setting_category_art", true);
                        addCategory(categories, "recommend_setting_category_outing", true);
                        addCategory(categories, "recommend_setting_category_anniversary", false);
                        addCategory(categories, "recommend_setting_category_annual_events", true);
                        addCategory(categories, "recommend_setting_category_food", true);
                        addCategory(categories, "recommend_setting_category_hobby", true);
                        addCategory(categories, "recommend_setting_category_fashion", false);
                        addCategory(categories, "recommend_setting_category_furture_telling", true);

                        addCategory(categories, "recommend_setting_category_traffic_information", false);
                        addCategory(categories, "recommend_setting_category_game", false);
                        addCategory(categories, "recommend_setting_category_anime", false);

                        // The coupon category is added when at least one of these ten categories
                        // is enabled.
                        if (categories.contains("recommend_setting_category_weather")
                                || categories.contains("recommend_setting_category_today")
                                || categories.contains("recommend_setting_category_annual_events")
                                || categories.contains("recommend_setting_category_fes_kantou")
                                || categories.contains("recommend_setting_category_outing")
                                || categories.contains("recommend_setting_category_art")
                                || categories.contains("recommend_setting_category_food")
                                || categories.contains("recommend_setting_category_sports")
                                || categories.contains("recommend_setting_category_economy")
                                || categories.contains("recommend_setting_category_cooking")
                        ) {
                            categories.add("recommend_setting_category_coupon");//クーポン
                        }

                        // A failure to get the id is only printed, and the search goes ahead with
                        // a null uuid.
                        String uuid = null;
                        try{
                            uuid = UuidServiceFactory.create(cc).getUuid(cc);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }

                        String gender = getGenderCode();
                        String categoryParam = buildCategoryParam(categories);
                        // "plist" or "top" is sent as the search space. The pickup feed later
                        // reads it back through client.getSpace().
                        String provider = isPlistMode ? "plist" : "top";

                        // The hide check comes after the categories are built, so a hidden list
                        // returns with the rows already emptied.
                        if (RecommendDisplayMode.HIDE.equals(mode)) {
                            //非表示の場合
                            return null;
                        }

                        if (RecommendMode.SELECTED.equals(recommendMode)) {
                            categories.clear();
                            itemCount = GeneralPreferences.getInstance().getIntDefault("recommend_setting_selected_category_count", 3);
                        } else if (RecommendMode.TODAY.equals(recommendMode) && !TextUtils.isEmpty(null)) {
                            categories.remove(null);
                        }
                        if ((RecommendMode.SELECTED.equals(recommendMode) || RecommendMode.ALl.equals(recommendMode)) && !TextUtils.isEmpty(null)) {
                            categories.add(null);
                        }

                        // When the settings item is active, the category set is emptied, so the
                        // feeds that depend on a category are skipped. categoryParam was built
                        // earlier, so the search parameters still carry the categories.
                        EventBase parent = settings;
                        if (parent != null && parent.active) {//クーポン用
                            categories.clear();
                        }

                        CachedSearchClient client = null;
                        try {
                            client = new CachedSearchClient(cc);
                            client.setSearchParams(uuid, categoryParam, gender, "auto", provider);

                            // Today's Julian day is the start day for every date-range query
                            // below.
                            TzDateTime now = new TzDateTime();
                            now.setNow();
                            final int startDate = now.getJulianDay();

                            //選択項目表示
                            if (selectedItem != null) {
                                publishItem(selectedItem);
                                publishItem(getSectionItem(RecommendListAdapter.this.getContext().getString(R.string.related_info)));
                            }

                            Location location = StampUtils.getLastLocation();
                            if (location != null) {
                                lastLocation = location;
                            } else {
                                location = lastLocation;
                            }

                            LegacyContextWrapper cache = new LegacyContextWrapper(cc);
                            // Normal cache age is 60 s in plist mode and 30 s otherwise. The calls
                            // below also pass a 12-hour age (43,200,000 ms) as the fallback when
                            // the network fails.
                            long maxAge = isPlistMode ? 60 * 1000L : 30 * 1000L;
                            if (isPlistMode) {
                                if (selectedItem != null) {
                                    EventBase parent2 = settings;
                                    if (parent2 == null || (!parent2.hasMatchingId("576ca8f6e4b071ebb9fc9962"))) {
                                        GeneralPreferences.getInstance().getBooleanDefault("hide_premium_ad", false);
                                    }
                                }
                            }

                            //天気
                            if (showWeather && categories.contains("recommend_setting_category_weather")) {
                                if (location != null) {
                                    //現在地検索対応
                                    try {
                                        EventBase entry = fetchSingleItemSafe(client, SearchClient2.Endpoint.GET_SEARCH_V0, cache, EventCache.CacheSource.WEATHER, 600 * 1000, 12 * 60 * 60 * 1000L, startDate, 0, location, null, "weathernewsjp", null, null, null, itemCount);
                                        if (entry != null) {
                                            publishItem(entry);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    EventBase entry = parseItem(cache.loadCachedNode(EventCache.CacheSource.WEATHER, 12 * 60 * 60 * 1000L, itemCount), "weathernewsjp");
                                    if (entry != null) {
                                        publishItem(entry);
                                    }
                                }
                            }

                            // Outside plist mode, annual events are searched for today only (0
                            // extra days), with relation level 4 and up to itemCount results.
                            if (!isPlistMode && categories.contains("recommend_setting_category_annual_events")) {
                                List<EventBase> items = loadItemsSafe(true, client, SearchClient2.Endpoint.GET_SEARCH_V0, SearchResponse.SearchType.EventCalendar, cache, EventCache.CacheSource.ANNUAL_EVENTS, maxAge, 12 * 60 * 60 * 1000L, startDate, 0, 4, location, null, null, new String[]{"56e00e35e4b058970039bf62"}, null, null, itemCount);
                                publishList(items);
                            }

                            // Plist mode adds the today feed and a 31-day annual feed that uses
                            // relation level 3.
                            if (isPlistMode) {
                                String[] todayTagIds = null;
                                String[] annualEventTagIds = null;
                                if (categories.contains("recommend_setting_category_today")) {
                                    todayTagIds = getTodayEventIds();
                                }
                                if (categories.contains("recommend_setting_category_annual_events")) {
                                    annualEventTagIds = getAnnualEventIds();
                                }

                                int cacheCount = 3;

                                if (todayTagIds != null) {
                                    List<EventBase> items = loadItemsSafe(true, client, SearchClient2.Endpoint.GET_SEARCH_V0, SearchResponse.SearchType.EventCalendar, cache, EventCache.CacheSource.TODAY, maxAge, 12 * 60 * 60 * 1000L, startDate, 0, 4, location, null, null, todayTagIds, null, null, itemCount);
                                    publishList(items);
                                }
                                if (annualEventTagIds != null) {
                                    List<EventBase> items = loadItemsSafe(true, client, SearchClient2.Endpoint.GET_SEARCH_V0, SearchResponse.SearchType.EventCalendar, cache, EventCache.CacheSource.ANNUAL_EVENTS, maxAge, 12 * 60 * 60 * 1000L, startDate, 31, cacheCount, location, null, null, annualEventTagIds, null, null, itemCount);
                                    // Annual items are published one at a time in reverse order.
                                    // Example: [a, b, c] are added as c, b, a.
                                    for (int i = 0; i < items.size(); i++) {
                                        publishItem(items.get(items.size() - 1 - i));
                                    }
                                }
                            }

                            //ピックアップ
                            List<EventBase> relationEvents = new ArrayList<>();
                            // Pickups near the current or remembered location come from the v1
                            // endpoint within 200 m over 30 days. They are skipped in TODAY mode
                            // and when no location is known.
                            if (!RecommendMode.TODAY.equals(recommendMode)) {
                                if (location != null) {
                                    Float relationMeter = 200f;
                                    int relationLv = 0;
                                    // In a plist space the relation level becomes itemCount, which
                                    // loadItemsLegacy also uses as its trim limit. Otherwise it
                                    // stays 0 and the list is not trimmed.
                                    if (client.getSpace() != null && client.getSpace().equals("plist")) {
                                        relationLv = itemCount;
                                    }
                                    //EndPoint=1
                                    relationEvents.addAll(loadItemsLegacy(true, client, SearchClient2.Endpoint.GET_SEARCH_V1, SearchResponse.SearchType.Node, cache, EventCache.CacheSource.PICKUP, maxAge, 12 * 60 * 60 * 1000L, startDate, 30, 4, location, relationMeter, relationLv, isPlistMode));
                                    publishList(relationEvents);
                                }
                            }

                            // kddi 以外の plist ではおでかけ情報を表示
                            if (!(recommendType != null && recommendType.equals("kddi")) && isPlistMode) {
                                boolean outing = categories.contains("recommend_setting_category_outing");
                                // The outing feed's provider id is the same fixed id that forces
                                // SMALL rows in getItemType and that setSettings checks against
                                // settings.
                                List<EventBase> stayEvents = loadSortedItems(outing, false, client, SearchClient2.Endpoint.GET_SEARCH_V0, SearchResponse.SearchType.EventCalendar, cache, EventCache.CacheSource.OUTING, maxAge, 12 * 60 * 60 * 1000L, startDate, 0, location, 200f, "576ca8f6e4b071ebb9fc9962", itemCount);
                                publishList(stayEvents);//すぐに反映させる
                            }
                        } finally {
                            if (client != null) {
                                try {
                                    client.releaseResources();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }

                    return null;
                }
            }

            // Runs on the main thread after the background work. It appends the footer in main
            // mode when there are rows, refreshes the list and clears the has-data flag. While
            // isLoading still reports true, it calls stopLoading and onToggled again.
            @Override
            protected void onPostExecute(List<EventBase> items) {
                super.onPostExecute(items);

                boolean enabled = (getRecommendMode() != null);
                RecommendListAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    if (enabled && items != null) {
                        adapter.addAll2(items);
                    }

                    // The footer is added only in main mode, only while recommendations are
                    // enabled and only when at least one row was published.
                    if (isMainMode && enabled) {
                        if (!adapter.isEmpty()) {
                            adapter.addItem(new MoreFooter());
                        }
                    }

                    adapter.notifyDataSetChanged();
                    adapter.clearHasData();

                    if (adapter.isLoading()) {
                        adapter.stopLoading();
                        adapter.onToggled(false);
                    }
                }
                // Secondary lists scroll their header view back to the top and tell the listener
                // the adapter has been attached, so the host can refresh its event set.
                if (!isMainMode) {
                    ListViews.setSelectionFromTop(adapter.getHeaderView(), 0, 0);
                    //イベントセットを更新
                    if (listener != null) {
                        listener.onAdapterAttached((ListAdapter) adapterRef.get());
                    }
                }
            }

            // Runs on the main thread for each publishProgress call, appending each list in order.
            // When recommendations are disabled by then, the batch is dropped, but the list is
            // still refreshed.
            @Override
            protected void onProgressUpdate(List<EventBase>... items) {
                RecommendListAdapter adapter = adapterRef.get();
                boolean enabled = (getRecommendMode() != null);

                if (adapter != null) {
                    if (enabled && items != null) {
                        for (int i = 0; i < items.length; i++) {
                            adapter.addAll2(items[i]);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            // Runs on the calling thread before the background work starts. It clears the has-data
            // flag set just before in onToggled and reports the adapter change to the listener.
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                RecommendListAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    adapter.clearHasData();

                    if (adapter.isLoading()) {
                        adapter.stopLoading();
                        adapter.onToggled(false);
                    }
                }
                if (listener != null) {
                    listener.onAdapterChanged((ListAdapter) adapterRef.get());
                }
            }

            // Maps numeric category ids to preference keys for buildCategoryParam. Ids 3 and 17
            // use keys that doInBackground never adds, so they are never sent.
            private void buildCategoryNames() {
                categoryNames = new HashMap<>();
                categoryNames.put(1, "recommend_setting_category_weather");//天気
                categoryNames.put(2, "recommend_setting_category_traffic_information");//交通
                categoryNames.put(3, "recommend_setting_category_news");//ニュース
                categoryNames.put(4, "recommend_setting_category_annual_events");//毎年イベント
                categoryNames.put(5, "recommend_setting_category_fes_kantou");//祭
                categoryNames.put(6, "recommend_setting_category_art");//観覧
                categoryNames.put(7, "recommend_setting_category_art");//観覧
                categoryNames.put(8, "recommend_setting_category_art");//観覧
                categoryNames.put(9, "recommend_setting_category_sports");//スポーツ
                categoryNames.put(10, "recommend_setting_category_food");//グルメ
                categoryNames.put(11, "recommend_setting_category_outing");//おでかけ
                categoryNames.put(12, "recommend_setting_category_fashion");//ファッション
                categoryNames.put(13, "recommend_setting_category_game");//ゲーム
                categoryNames.put(14, "recommend_setting_category_anime");//アニメ
                categoryNames.put(15, "recommend_setting_category_cooking");//料理
                categoryNames.put(16, "recommend_setting_category_furture_telling");//占い
                categoryNames.put(17, "recommend_setting_category_religion");//宗教
                categoryNames.put(18, "recommend_setting_category_economy");//経済
                categoryNames.put(19, "recommend_setting_category_coupon");//クーポン
            }
        }.execute();

    }

    /**
     * The extra view type is the footer's slot, which getItemViewType returns as
     * getViewTypeCount() - 1.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    /**
     * Returns null when the display-mode preference has never been stored. Otherwise it converts
     * the stored integer value to a mode.
     */
    @Deprecated
    protected RecommendDisplayMode getDisplayMode() {
        if (!GeneralPreferences.getInstance().containsDefault("recommend_setting_display_mode")) {
            return null;
        } else {
            return RecommendDisplayMode.valueOfSelf(GeneralPreferences.getInstance().getIntDefault("recommend_setting_display_mode", RecommendDisplayMode.HIDE.value()));
        }
    }

    /**
     * An unset preference and the TODAY and ALL display modes all give TODAY. Any other mode gives
     * null, which makes onToggled clear the list and skip loading.
     */
    @Deprecated
    protected RecommendMode getRecommendMode() {
        RecommendDisplayMode mode = getDisplayMode();
        if (mode == null) {
            return RecommendMode.TODAY;
        }

        switch (mode) {
            case TODAY:
            case ALL: {
                return RecommendMode.TODAY;
            }
            default:
                break;
        }

        return null;
    }

    public void onShown() {

    }

    public void onHidden() {

    }

    public void onReset() {

    }

    /**
     * Stores the view that onPostExecute later scrolls to the top in non-main mode.
     */
    @Override
    public void onViewReady(View headerView) {
        this.headerView = headerView;
    }

    private void setSelectedItem(EventBase eventBase) {
        this.selectedItem = eventBase;
    }

    public final View getHeaderView() {
        return headerView;
    }

    /**
     * Only TODAY and null come back from getRecommendMode. doInBackground and the pickup feed
     * compare against these constants.
     */
    @Deprecated
    protected enum RecommendMode {
        TODAY, SELECTED, ALl
    }

    /**
     * Marker row detected by instanceof in getView and getItemViewType. onPostExecute appends one
     * after the loaded rows in main mode.
     */
    class MoreFooter {
        public MoreFooter() {
        }
    }
}
