/*
 * Shows a sticky-header list of calendar items filtered by an item filter and an optional set of
 * calendars. Creation builds one composite host adapter and fills slots in an array indexed by
 * adapter type: a day-paged, day-sectioned event adapter for the schedule and diary filters, or an
 * untimed task adapter plus a day-sectioned task adapter for the task filter. Only adapters whose
 * type matches the current filter are enabled and loaded. Loads run in background tasks that all
 * use one static lock. Clicks are routed back through the host to open the editor or the detail
 * screen.
 */
package app.eventlist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.dialog.NotificationDetailFragment;
import app.event.recur.EventData;
import app.icon.SelectorIconDrawable;
import app.listing.CompositeAdapter;
import app.listing.SectionAdapter;
import app.paging2.ItemActionCallback;
import app.paging2.LifecycleCallback;
import app.paging2.IntegerCallback;
import app.paging2.MarketNotificationCallback;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.EventCursorListAdapter;
import app.paging2.PagingCursorAdapter;
import app.paging2.Refreshable;
import app.paging2.Clearable;
import app.paging2.Reloadable;
import app.theme.ThemeController;

import agreement.ContentViewBinder;
import agreement.DefaultCalendarHelper;
import agreement.SectionViews;

import calendar.model.EventKind;

import app.util.TzDateTime;

import com.quatefen.agenda.R;
import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;

import query.EventQuery;

import calendarfilter.CalendarFilter;

import types.ItemFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventListFragment extends BaseFragment2 {
    private static final String TAG = EventListFragment.class.getSimpleName();
    /**
     * Returned by getLock() of every cursor load task below; it is static, so loads from all
     * instances of this fragment share it.
     */
    private static final Object LOCK = new Object();

    /**
     * Ordinals index the adapters array, so reordering these constants changes which slot each
     * adapter lives in and the order in which ListAdapterHost adds up row offsets.
     */
    public enum AdapterType {
        EVENT
        , TASK_NO_TIMELINE
        , TASK_TIMELINE
    }

    private GestureDetectRelativeLayout gestureContainer;

    private JStickyHeaderListView listView;
    /**
     * One slot per AdapterType ordinal; slots stay null for types that createAdapters did not
     * build for the current filter.
     */
    private ListAdapter[] adapters = new ListAdapter[AdapterType.values().length];

    /**
     * Filter restored from saved state or arguments; it selects which adapters are built in
     * createAdapters and which are enabled in refreshAdapters and onRefresh.
     */
    private ItemFilter listType;
    private ArrayList<CalendarId> calendarIds;

    /**
     * Runs after onCreateView has attached the composite adapter, so refreshAdapters can find it
     * on the list and start the first loads.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshAdapters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View convertView = inflater.inflate(R.layout.fragment_calendar_event_list, container, false);

        final Bundle arg = getArguments();

        gestureContainer = convertView.findViewById(VIEW_ID_GESTURE_CONTAINER);

        listView = convertView.findViewById(VIEW_ID_LIST);

        // Cleared first, so a key missing from both bundles leaves the value null instead of
        // keeping a value from an earlier view.
        this.listType = null;
        this.calendarIds = null;

        // Saved state takes precedence over the fragment arguments; the arguments are read only
        // when there is no saved state.
        if(savedInstanceState!=null) {
            if(savedInstanceState.containsKey(BUNDLE_KEY_EVENT_LIST_TYPE)) {
                listType = ItemFilter.valueOfSelf(Integer.valueOf(savedInstanceState.getInt(BUNDLE_KEY_EVENT_LIST_TYPE)));
            }
            if(savedInstanceState.containsKey(BUNDLE_KEY_CALENDAR_IDS)) {
                calendarIds = savedInstanceState.getParcelableArrayList(BUNDLE_KEY_CALENDAR_IDS);
            }

        } else if(arg!=null) {
            if(arg.containsKey(BUNDLE_KEY_EVENT_LIST_TYPE)) {
                listType = ItemFilter.valueOfSelf(Integer.valueOf(arg.getInt(BUNDLE_KEY_EVENT_LIST_TYPE)));
            }
            if(arg.containsKey(BUNDLE_KEY_CALENDAR_IDS)) {
                calendarIds = arg.getParcelableArrayList(BUNDLE_KEY_CALENDAR_IDS);
            }
        }

        // Fills the adapters array as a side effect; the returned host is the only adapter the
        // list sees.
        final StickyListHeadersAdapter dataAdapter = createAdapters(this.listType, this.calendarIds);
        listView.setAdapter(dataAdapter);
        return convertView;
    }

    /**
     * Detaches each adapter's cursor before the view goes away; CursorAdapter.changeCursor(null)
     * also closes the cursor it held.
     */
    @Override
    public void onDestroyView() {
        int i = 0;
        while (i < adapters.length) {
            if(adapters[i] instanceof CursorAdapter) {
                final CursorAdapter adapter = ((CursorAdapter)adapters[i]);
                adapter.changeCursor(null);
            }
            if(adapters[i] instanceof Clearable) {
                final Clearable adapter = ((Clearable)adapters[i]);
                adapter.clear();
            }
            i++;
        }
        super.onDestroyView();
    }

    /**
     * Runs again for every refresh. Each enabled adapter is first told today's Julian day. It then
     * gets exactly one reload path, checked in a fixed order: onResume for lifecycle adapters,
     * otherwise reload, otherwise refresh2.
     */
    @Override
    public void onRefresh(RefreshInfo info, ThemeController theme) {
        super.onRefresh(info, theme);
        for (ListAdapter listAdapter : adapters) {
            // The null check has to come first, because getAdapterType throws for any adapter it
            // does not recognize.
            if (listAdapter == null || !isAdapterVisible(this.listType, getAdapterType(listAdapter))) {
                continue;
            }
            if (listAdapter instanceof IntegerCallback) {
                ((IntegerCallback) listAdapter).onValueChanged(DateTimeUtil.getTodayJulianDay());
            }
            // TaskAdapter is not a LifecycleCallback as shown, so it falls through to reload(),
            // which does nothing while a rebind is pending.
            if (listAdapter instanceof LifecycleCallback) {
                ((LifecycleCallback) listAdapter).onResume();
            } else if (listAdapter instanceof Reloadable) {
                ((Reloadable) listAdapter).reload();
            } else if (listAdapter instanceof Refreshable) {
                ((Refreshable) listAdapter).refresh2();
            }
        }
    }

    /**
     * Stores the same keys that onCreateView reads. The filter is stored by its int value and
     * mapped back with ItemFilter.valueOfSelf.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.listType!=null) {
            outState.putInt(BUNDLE_KEY_EVENT_LIST_TYPE, listType.value());
        }
        if(this.calendarIds!=null) {
            outState.putParcelableArrayList(BUNDLE_KEY_CALENDAR_IDS, this.calendarIds);
        }
    }

    /**
     * Enables or disables each built adapter in the composite to match the filter, starts its
     * first load, and then recalculates sections through the host's notifyDataSetChanged.
     */
    private void refreshAdapters() {
        final StickyListHeadersListView list = listView;
        final StickyListHeadersAdapter adapter = list == null ? null : listView.getAdapter();
        // Returns early when there is no view yet or when the list holds some other adapter; only
        // the host built by createAdapters is a CompositeAdapter.
        if (!(adapter instanceof CompositeAdapter)) {
            return;
        }

        final AdapterType[] types = AdapterType.values();
        // Relies on slot i of adapters holding the adapter of AdapterType.values()[i];
        // createAdapters keeps this by storing each adapter at its type's ordinal.
        for (int i=0; i<types.length; i++) {
            final ListAdapter a = adapters[i];
            if (a == null) {
                continue;
            }
            final boolean enabled = isAdapterVisible(this.listType, types[i]);
            ((CompositeAdapter) adapter).setAdapterEnabled(a, enabled);

            if (a instanceof IntegerCallback) {
                ((IntegerCallback) a).onValueChanged(DateTimeUtil.getTodayJulianDay());
            }
            // Adapters implementing LifecycleCallback get onStart and then onResume here. Only the
            // others are reloaded through refresh2.
            if (a instanceof LifecycleCallback) {
                ((LifecycleCallback) a).onStart();
                ((LifecycleCallback) a).onResume();
            } else if (a instanceof Refreshable) {
                ((Refreshable) a).refresh2();
            }
        }
        ((CompositeAdapter)adapter).notifyDataSetChanged();
    }

    /**
     * listType must not be null here, because a switch on a null enum reference throws
     * NullPointerException. Each branch adds its adapters to the host and records them in the
     * fragment's array. Example: TASK fills slots 1 and 2 and leaves slot 0 (EVENT) null.
     */
    private StickyListHeadersAdapter createAdapters(ItemFilter listType, List<CalendarId> calendarIds) {
        final Context c = getActivity();
        final ListAdapterHost adapters = new ListAdapterHost(c);
        adapters.setFragment(this);

        // SCHEDULE, and any filter without its own case, falls to the default branch and gets the
        // schedule-only event adapter.
        switch (listType) {
            case TASK: {
                // Use task/timeline
                TaskAdapter taskAdp = new TaskAdapter(c, calendarIds);
                taskAdp.setAdapter(adapters);
                adapters.addAdapter(taskAdp);
                // The task adapter is added to the host before the timeline adapter, matching the
                // ordinal order that ListAdapterHost uses to add up row offsets.
                this.adapters[AdapterType.TASK_NO_TIMELINE.ordinal()] = taskAdp;
                TimelineTaskAdapter timelineAdp = new TimelineTaskAdapter(c, calendarIds);
                // Paging adapters get the list view here before they are added to the host;
                // TaskAdapter is not given it.
                timelineAdp.onViewReady(listView);
                timelineAdp.setAdapter(adapters);
                adapters.addAdapter(timelineAdp);
                this.adapters[AdapterType.TASK_TIMELINE.ordinal()] = timelineAdp;
                break;
            }
            case SCHEDULE_AND_DIARY: {
                // Use event/timeline, note/timeline
                EventAdapter eventAdp = new EventAdapter(c, true, true, calendarIds);
                eventAdp.onViewReady(listView);
                eventAdp.setAdapter(adapters);
                adapters.addAdapter(eventAdp);
                this.adapters[AdapterType.EVENT.ordinal()] = eventAdp;
                break;
            }
            case DIARY: {
                // Use note/timeline
                EventAdapter eventAdp = new EventAdapter(c, false, true, calendarIds);
                eventAdp.onViewReady(listView);
                eventAdp.setAdapter(adapters);
                adapters.addAdapter(eventAdp);
                this.adapters[AdapterType.EVENT.ordinal()] = eventAdp;
                break;
            }
            case SCHEDULE:
            default: {
                // Use event/timeline
                EventAdapter eventAdp = new EventAdapter(c, true, false, calendarIds);
                eventAdp.onViewReady(listView);
                eventAdp.setAdapter(adapters);
                adapters.addAdapter(eventAdp);
                this.adapters[AdapterType.EVENT.ordinal()] = eventAdp;
                break;
            }
        }
        return adapters;
    }

    /**
     * Checks EventAdapter first. TimelineTaskAdapter and EventAdapter are sibling subclasses of
     * SectionedEventAdapter, so neither check matches the other, and TaskAdapter has its own
     * branch.
     */
    private AdapterType getAdapterType(ListAdapter listAdapter) {
        if (listAdapter instanceof EventAdapter) {
            return AdapterType.EVENT;
        } else  if (listAdapter instanceof TimelineTaskAdapter) {
            return AdapterType.TASK_TIMELINE;
        } else {
            if (listAdapter instanceof TaskAdapter) {
                return AdapterType.TASK_NO_TIMELINE;
            } else {
                // Reached for any adapter type that is not one of the three built in
                // createAdapters.
                throw new RuntimeException(String.format("Unknown list item. (%s)", listAdapter.getClass().getName()));
            }
        }
    }

    /**
     * Returns false for a null adapter type. The EVENT adapter shows for the SCHEDULE,
     * SCHEDULE_AND_DIARY and DIARY filters. Both task adapters show only for TASK.
     */
    private boolean isAdapterVisible(ItemFilter listType, AdapterType adapterType) {
        if (adapterType == null) {
            return false;
        }
        boolean show = false;
        switch (adapterType) {
            case EVENT:
                show = ItemFilter.SCHEDULE.equals(listType)
                    || ItemFilter.SCHEDULE_AND_DIARY.equals(listType)
                    || ItemFilter.DIARY.equals(listType);
                break;
            case TASK_TIMELINE:
                show = ItemFilter.TASK.equals(listType);
                break;
            case TASK_NO_TIMELINE:
                show = ItemFilter.TASK.equals(listType);
                break;
        }
        return show;
    }

    /**
     * Builds the argument bundle that onCreateView reads. The title resource uses the key "title",
     * and the calendar list is stored only when it is non-null.
     */
    public static EventListFragment newInstance(Context context, ItemFilter listType, ArrayList<CalendarId> calendarIds) {
        Bundle arg = new Bundle();
        // SCHEDULE_AND_DIARY has no case of its own and gets the schedule title through the
        // default branch.
        switch (listType) {
            case SCHEDULE:
            default:
                arg.putInt("title", R.string.schedule);
                break;
            case DIARY:
                arg.putInt("title", R.string.diary);
                break;
            case TASK:
                arg.putInt("title", R.string.task);
                break;

        }
        // Stored as an int and restored through ItemFilter.valueOfSelf in onCreateView.
        arg.putInt(BUNDLE_KEY_EVENT_LIST_TYPE, listType.value());
        if(calendarIds!=null) {
            arg.putParcelableArrayList(BUNDLE_KEY_CALENDAR_IDS, calendarIds);
        }
        EventListFragment fragment = new EventListFragment();
        fragment.setArguments(arg);
        return fragment;
    }

    private static final int VIEW_ID_GESTURE_CONTAINER = R.id.gesture_container;
    private static final int VIEW_ID_LIST = R.id.list;

    /**
     * Both keys are shared by the arguments and the saved instance state, so onCreateView can read
     * either bundle in the same way.
     */
    private static final String BUNDLE_KEY_EVENT_LIST_TYPE = "arg_event_list_type";
    private static final String BUNDLE_KEY_CALENDAR_IDS = "arg_calendar_ids";

    /**
     * The single adapter set on the list. It combines the child adapters and is the
     * ItemActionCallback and MarketNotificationCallback those children reach through getAdapter().
     * The fragment reference must be set with setFragment before any callback can act.
     */
    private class ListAdapterHost extends CompositeAdapter implements ItemActionCallback, MarketNotificationCallback {
        private Fragment fragment = null;

        public ListAdapterHost(Context context) {
            super(context);
        }

        /**
         * Does nothing unless the host has a fragment that is attached to an activity.
         */
        @Override
        public void showMarketNotification(String id, ViewMarketNotification data) {
            Fragment fragment = getFragment();
            FragmentActivity activity = fragment == null ? null : fragment.getActivity();

            if (fragment != null && activity != null) {
                DialogHelper.showDialog(activity, NotificationDetailFragment.newInstance(fragment, id, data));
            }
        }

        /**
         * Opens the editor for a new item of the given kind, starting at the time derived from
         * day. If no writable calendar with a number exists for that kind, it shows an error
         * dialog instead and starts nothing.
         */
        @Override
        @SuppressWarnings("ConstantConditions")
        public void onItemClicked(int day, EventKind eventKind) {
            // 新規追加処理
            Fragment fragment = getFragment();
            FragmentActivity activity = fragment == null ? null : fragment.getActivity();

            if (fragment != null && activity != null) {
                final CalendarId calendar = DefaultCalendarHelper.findWritableCalendar(activity, eventKind);
                // A calendar without a number cannot be passed to the editor, so it is treated the
                // same as having no writable calendar.
                if (calendar == null || calendar.number == null) {
                    DialogHelper.showDialog(activity,
                        JAlertDialogFragment.newInstance(fragment, -1,
                            new JAlertDialogFragment.Builder()
                                .setTitle(R.string.permissions__error_title)
                                .setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar)))
                                .setPositiveButton(R.string.ok)
                        )
                    );
                    return;
                }

                final Intent intent = new Intent(activity, NewEditActivity.class);
                // getMillis(false) turns the time from DateTimeUtil.newTimeOfMinutes(day) into
                // epoch milliseconds for the "begin" extra.
                intent.putExtra("begin", DateTimeUtil.newTimeOfMinutes(day).getMillis(false));
                intent.putExtra("calendar_id", calendar);
                fragment.startActivityForResult(intent, 4);
            }
        }

        /**
         * Despite its name, this opens the detail screen for an existing item, using its id and
         * service type. selected_date is added only when a begin time is known.
         * TaskAdapter.onClick is one caller.
         */
        @Override
        @SuppressWarnings("ConstantConditions")
        public void onItemAdded(long id, String serviceType, Long beginTime, Long endTime, EventData data) {
            // 参照処理
            Fragment fragment = getFragment();
            FragmentActivity activity = fragment==null ? null : fragment.getActivity();

            if(fragment!=null && activity!=null) {
                final Intent intent = new Intent(activity, EventDetailActivity.class);
                intent.putExtra("service_type", serviceType);
                intent.putExtra("id", id);
                if(beginTime!=null) {
                    intent.putExtra("selected_date", beginTime);
                }
                fragment.startActivityForResult(intent, 19);
            }
        }

        /**
         * Before the composite recounts, gives each section-indexing child the number of rows that
         * come before it, so its section positions are in whole-list coordinates.
         */
        @Override
        public void notifyDataSetChanged() {
            // セクションの更新
            int lastOffset = 0;
            for(ListAdapter adapter : EventListFragment.this.adapters) {
                if(adapter!=null) {
                    if(adapter instanceof ScrollableSectionIndexer) {
                        ((ScrollableSectionIndexer)adapter).onSectionScrolled(lastOffset);
                    }
                    // The offset adds up in array order. Example: in TASK mode slot 0 is null, the
                    // task adapter with 5 rows gets offset 0, and the timeline adapter gets offset
                    // 5.
                    lastOffset += adapter.getCount();
                }
            }
            super.notifyDataSetChanged();
        }

        public final Fragment getFragment() {
            return fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Event list for the schedule and diary filters. Tasks are never included because the tasks
     * flag is always false.
     */
    private class EventAdapter extends SectionedEventAdapter {

        public EventAdapter(Context context, boolean scheduleEvents, boolean freeEvents, List<CalendarId> calendarIds) {
            // Example: SCHEDULE_AND_DIARY passes (true, true) and queries the schedule, topic,
            // event and diary kinds, while DIARY passes (false, true) and queries only the diary
            // kind.
            super(context, scheduleEvents, false, freeEvents, calendarIds);
        }
    }

    /**
     * Day-sectioned task list. It queries only the task kind through the same day-ranged paging as
     * events.
     */
    private class TimelineTaskAdapter extends SectionedEventAdapter {

        public TimelineTaskAdapter(Context context, List<CalendarId> calendarIds) {
            // Only the tasks flag is set, so the kind set is just the task kind.
            super(context, false, true, false, calendarIds);
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View view = super.getHeaderView(position, convertView, parent);

            EventData section = getSectionAt(position);
            TextView title = view == null ? null : (TextView)view.findViewById(R.id.section_title);
            // The superclass leaves the title empty when there is no section or no begin time; for
            // tasks this label is shown instead.
            if (title != null && (section == null || section.beginMillis == null)) {
                // 非タイムラインタスク
                title.setText(R.string.specified_time);
            }
            return view;
        }

        /**
         * Every position is enabled, unlike the superclass, which disables position 0 and any list
         * with no sections.
         */
        @Override
        public boolean isEnabledAt(int position) {
            return true;
        }


    }

    /**
     * Lists tasks from the non-timeline URI in one flat block under a single header. It is loaded
     * all at once by refresh2 rather than paged by day.
     */
    private class TaskAdapter extends EventCursorListAdapter implements Refreshable, Reloadable, SectionAdapter, ScrollableSectionIndexer {
        private final String[] taskTypes = new String[] {
            EventKind.TASK.value()
        };
        /**
         * Null means no calendar restriction, and the query then asks for all calendars.
         */
        private final CalendarFilter[] calendarFilters;

        public TaskAdapter(Context context, List<CalendarId> calendarIds) {
            super(context);

            // A null or empty calendar list leaves the filters null, which means all calendars
            // rather than none.
            if(calendarIds==null || calendarIds.isEmpty()) {
                this.calendarFilters = null;
            } else {
                // The HashSet drops calendar filters that are equal under CalendarFilter's equals,
                // so repeated ids become one filter.
                Set<CalendarFilter> filters = new HashSet<>();
                for(CalendarId calendarId : calendarIds) {
                    filters.add(new CalendarFilter(calendarId.type.value(), calendarId.number));
                }
                this.calendarFilters = filters.isEmpty() ? null : filters.toArray(new CalendarFilter[filters.size()]);
            }
        }

        /**
         * When a rebind is already in progress, this only marks a follow-up refresh and returns.
         * Otherwise it marks the rebind and starts a background load of all matching tasks.
         */
        @Override
        public void refresh2() {
            // Stops a second load from overlapping the one in flight while still recording that
            // fresh data was requested.
            if (isRebindPending()) {
                setRefreshPending();
                return;
            } else {
                setRebindPending();
            }

            // Copied into locals so the anonymous load task captures final values.
            final String[] types = taskTypes;
            final CalendarFilter[] filters = calendarFilters;
            new EventCursorListAdapter.CursorLoadTask(getContext(), this) {
                @Override
                protected Cursor loadCursor(Context context) {
                    final EventLoader loader = new EventLoader(context);
                    final EventQuery.QueryBuilder<?> qb = loader.newQueryBuilder();

                    if (filters != null) {
                        qb.setCalendars(filters);
                    } else {
                        qb.setAllCalendars(true);
                    }
                    qb.setKinds(types);
                    // Only non-all-day items are requested, the same as in the sectioned adapters.
                    qb.setIncludeAllDay(false);
                    EventQuery.QueryResult qr = qb.build(context);

                    final EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
                    // Rows come from the non-timeline URI and are ordered by title and then by id,
                    // so equal titles keep a stable order.
                    return dao.queryTypedContext(context, dao.notTimelineUri(),
                        qr.selection, qr.selectionArgs, "events.title,events._id");
                }

                @Override
                protected Object getLock() {
                    return LOCK;
                }
            }.execute();
        }

        /**
         * Every row shares one header with the "unspecified time" label; getHeaderId returns one
         * value for all positions, so it never changes while scrolling.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            final View view = convertView == null ? getInflater().inflate(SectionViews.getLayoutResId(), null, false) : convertView;
            final TextView title = (TextView)view.findViewById(R.id.section_title);
            if(title!=null) {
                title.setText(R.string.unspecified_time);
            }
            ContentViewBinder.scaleView(view);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);

            // Only TypedCursor rows can give an entity. Rows that are not EventData keep the
            // superclass binding and get no click handling.
            final Object entity = cursor instanceof TypedCursor ? ((TypedCursor) cursor).readEntity() : null;
            if(!(entity instanceof EventData)) {
                return;
            }
            // The entity is stored on the row view so that onClick can read it back without the
            // cursor, which may have moved on by then.
            view.setTag(R.id.vtag_item, entity);
            view.setOnClickListener(null);
            view.setOnClickListener(this);
            view.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
        }

        @Override
        protected EventManager getConfig() {
            return EventManager.getInstance(EventManager.ManagerType.DATALIST);
        }

        /**
         * Returns the adapter's own hash code for every position, which puts all task rows under
         * one sticky header.
         */
        @Override
        public long getHeaderId(int position) {
            return hashCode();
        }

        @Override
        protected Integer getTargetDay(EventData event) {
            return DateTimeUtil.getTodayJulianDay();
        }

        @Override
        public boolean isEnabledAt(int position) {
            return true;
        }

        /**
         * Unlike refresh2, this drops the request entirely while a rebind is pending instead of
         * marking a follow-up refresh.
         */
        @Override
        public void reload() {
            if (isRebindPending()) {
                return;
            }
            refresh2();
        }

        @Override
        public SectionAdapter.ItemKind getItemKind(int position) {
            return SectionAdapter.ItemKind.CAPTION;
        }

        /**
         * Reads the entity stored by bindView and hands it to the host's onItemAdded, which opens
         * the detail screen. Views without an EventData tag are ignored.
         */
        @Override
        public void onClick(View v) {
            final Object tag = v.getTag(R.id.vtag_item);
            final EventData entity = tag instanceof EventData ? (EventData)tag : null;
            if(entity == null) {
                return;
            }
            // getAdapter() is expected to be the host set in createAdapters; any other adapter
            // type makes the click do nothing.
            final BaseAdapter adapter = this.getAdapter();
            if(adapter instanceof ItemActionCallback) {
                ((ItemActionCallback)adapter).onItemAdded(
                    entity.id, entity.source, entity.beginMillis, entity.endMillis, entity
                );
            }
        }

        /**
         * Left empty, so the row offset passed by the host is not used; this adapter keeps no
         * section positions.
         */
        @Override
        public void onSectionScrolled(int topSectionPosition) {
        }

        @Override
        protected boolean showsDate() {
            return true;
        }

    }

    /**
     * Day-paged cursor adapter that groups rows into sections by begin day. sectionPositions and
     * sections are parallel arrays that onSectionScrolled rebuilds after each data change, and
     * every section lookup below reads them.
     */
    private class SectionedEventAdapter extends PagingCursorAdapter implements ScrollableSectionIndexer {
        /**
         * Ascending start rows of each day section, in whole-list positions; sections[i] is the
         * entity for sectionPositions[i].
         */
        private int[] sectionPositions = null;
        private EventData[] sections = null;

        private final String[] eventTypes;
        private final CalendarFilter[] calendarFilters;

        /**
         * Turns the three flags into a set of kind strings. The set is never empty: if all flags
         * are false it falls back to the schedule kind.
         */
        public SectionedEventAdapter(Context context, boolean scheduleEvents, boolean tasks, boolean freeEvents, List<CalendarId> calendarIds) {
            super(context);

            Set<String> types = new HashSet<>();
            if (scheduleEvents) {
                types.add(EventKind.SCHEDULE.value());
                types.add(EventKind.TOPIC.value());
                types.add(EventKind.EVENT.value());
            }
            if (tasks) {
                types.add(EventKind.TASK.value());
            }
            if (freeEvents) {
                types.add(EventKind.DIARY.value());
            }
            // Example: flags (false, false, false) give {SCHEDULE}, so a load never runs with no
            // kinds.
            if (types.isEmpty()) {
                types.add(EventKind.SCHEDULE.value());
            }
            this.eventTypes = types.toArray(new String[types.size()]);

            if(calendarIds==null || calendarIds.isEmpty()) {
                this.calendarFilters = null;
            } else {
                Set<CalendarFilter> filters = new HashSet<>();
                for(CalendarId calendarId : calendarIds) {
                    filters.add(new CalendarFilter(calendarId.type.value(), calendarId.number));
                }
                this.calendarFilters = filters.isEmpty() ? null : filters.toArray(new CalendarFilter[filters.size()]);
            }
        }

        /**
         * Extends the loaded day range toward one side and queries the whole new range again. It
         * does nothing while a rebind or a navigation is already running.
         */
        private void loadPageAround(Direction direction, Integer targetDay) {
            if(isRebindPending()) {
                return;
            }
            if (isNavigating()) {
                return;
            }
            setDirection(direction);

            final String[] types = eventTypes;
            final CalendarFilter[] filters = calendarFilters;
            // The current first and last loaded days are captured now, so the side that is not
            // moving keeps its bound.
            final int prevLastJDay = getFirstDay();
            final int nextLastJDay = getLastDay();
            new LoadTask(getContext(), this, direction, targetDay) {
                private int prevLast;
                private int nextLast;

                @Override
                protected Cursor loadCursor(Context context, Direction direction, int targetDay) {
                    // Example: with days 100 to 130 loaded, loadNext(140) queries 100 to 170, and
                    // loadPrev(90) queries 60 to 130.
                    this.prevLast = Direction.PREV.equals(direction) ? targetDay - 30 : prevLastJDay;
                    this.nextLast = Direction.PREV.equals(direction) ? nextLastJDay : targetDay + 30;

                    final EventLoader loader = new EventLoader(context);
                    final EventQuery.QueryBuilder<?> qb = loader.newQueryBuilder();

                    if (filters != null) {
                        qb.setCalendars(filters);
                    } else {
                        qb.setAllCalendars(true);
                    }
                    qb.setKinds(types);
                    qb.setIncludeAllDay(false);
                    EventQuery.QueryResult qr = qb.build(context);

                    final EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
                    return dao.queryTypedContext(context, dao.eventInstanceWhenByDayUri(
                        this.prevLast, this.nextLast), qr.selection, qr.selectionArgs, "expand_begin,begin,events.title,events._id");
                }

                @Override
                protected void onNextLoaded(Cursor cursor) {
                    // Only the side that was loaded gets its bound moved to the new edge; the
                    // other bound stays as it was.
                    PagingCursorAdapter adapter = getAdapter();
                    if(adapter!=null) {
                        adapter.updateLastItem(this.nextLast, false);
                    }
                }

                @Override
                protected void onPrevLoaded(Cursor cursor) {
                    PagingCursorAdapter adapter = getAdapter();
                    if(adapter!=null) {
                        adapter.updateFirstItem(this.prevLast, false);
                    }
                }

                @Override
                protected Object getLock() {
                    return LOCK;
                }
            }.execute();
        }

        @Override
        protected void loadPrev(int targetDay) {
            loadPageAround(Direction.PREV, targetDay);
        }

        @Override
        protected void loadNext(int targetDay) {
            loadPageAround(Direction.NEXT, targetDay);
        }

        /**
         * 開始行とセクション情報をセットする。
         *
         * @param positions 開始行
         * @param sections 開始行に一致するセクション情報
         */
        private void setSections(List<Integer> positions, List<EventData> sections) {
            // Lists of different sizes clear both arrays. Lookups then act as if there were no
            // sections: getSectionAt gives null and getPositionForSection gives 0.
            if (positions.size() != sections.size()) {
                this.sectionPositions = null;
                this.sections = null;
                return;
            }
            final int size = positions.size();
            this.sectionPositions = new int[size];
            this.sections = new EventData[size];
            for (int i=0; i<size; i++) {
                this.sectionPositions[i] = positions.get(i);
                this.sections[i] = sections.get(i);
            }
        }

        /**
         * Resets the list to a window of about 15 days on each side of today. While a rebind is
         * pending it only marks a follow-up refresh.
         */
        @Override
        public void refresh2() {
            if (isRebindPending()) {
                setRefreshPending();
                return;
            } else {
                setRebindPending();
            }

            final String[] types = eventTypes;
            final CalendarFilter[] filters = calendarFilters;
            new PagingRange(getContext(), this) {
                private int prevLast;
                private int nextLast;

                @Override
                protected Cursor loadCursor(Context context) {
                    // now is used only for its UTC offset, which converts the two epoch times into
                    // Julian days.
                    TzDateTime now = new TzDateTime();
                    now.setNow();

                    Calendar last = Calendar.getInstance();
                    last.setTimeInMillis(System.currentTimeMillis());
                    // Steps back 15 days from now and then forward 30, so the window runs from now
                    // minus 15 days to now plus 15 days, both turned into Julian days with the
                    // offset.
                    last.add(Calendar.DAY_OF_MONTH, -15);
                    this.prevLast = TzDateTime.getJulianDayWithOffset(last.getTimeInMillis(), now.utcOffset);
                    last.add(Calendar.DAY_OF_MONTH, 30);
                    this.nextLast = TzDateTime.getJulianDayWithOffset(last.getTimeInMillis(), now.utcOffset);

                    final EventLoader loader = new EventLoader(context);
                    final EventQuery.QueryBuilder<?> qb = loader.newQueryBuilder();

                    if (filters != null) {
                        qb.setCalendars(filters);
                    } else {
                        qb.setAllCalendars(true);
                    }
                    qb.setKinds(types);
                    qb.setIncludeAllDay(false);
                    EventQuery.QueryResult qr = qb.build(context);

                    final EventDataDao dao = (EventDataDao) DaoManager.getDao(EventData.class);
                    return dao.queryTypedContext(context, dao.eventInstanceWhenByDayUri(
                        this.prevLast, this.nextLast), qr.selection, qr.selectionArgs, "expand_begin,begin,events.title,events._id");
                }

                // After the base class has handled the cursor, it records the window bounds as the
                // first and last loaded days, which later paging calls read through getFirstDay
                // and getLastDay.
                @Override
                protected void onPostExecute(Cursor cursor) {
                    super.onPostExecute(cursor);
                    EventCursorListAdapter adapter = getOwner();
                    if(adapter instanceof PagingCursorAdapter) {
                        ((PagingCursorAdapter)adapter).updateFirstItem(this.prevLast, false);
                        ((PagingCursorAdapter)adapter).updateLastItem(this.nextLast, false);
                    }
                }

                @Override
                protected Object getLock() {
                    return LOCK;
                }
            }.execute();
        }

        /**
         * Builds a day header: a formatted date title, a relative-day note, and colors that depend
         * on calendar visibility. The day is stored as the view's tag so that a late visibility
         * result can check the view still shows that day.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            final View view = convertView == null ? getInflater().inflate(SectionViews.getLayoutResId(), null, false) : convertView;
            EventData section = getSectionAt(position);
            TextView title = (TextView)view.findViewById(R.id.section_title);
            if (title != null) {
                // The title is shown only when the section has a begin time, but it is formatted
                // from beginDay.
                if(section!=null && section.beginMillis != null) {
                    title.setText(DateTimeUtil.formatJulianDay(view.getContext(), section.beginDay));
                } else {
                    title.setText("");
                }
            }
            TextView note = (TextView)view.findViewById(R.id.section_note);
            if(section!=null && section.beginDay!=null) {
                note.setText(DateTimeUtil.getRelativeDayLabel(getContext(), section.beginDay));
            } else {
                note.setText("");
            }
            ContentViewBinder.scaleView(view);
            // Colors are applied now with the current visibility. The Runnable applies them again
            // if isCalendarVisible reports later.
            if(section!=null && section.beginDay!=null) {
                final int sectionTag = section.beginDay;
                // The weak reference keeps a pending callback from holding a recycled or detached
                // header view.
                final WeakReference<View> viewRef = new WeakReference<View>(view);
                view.setTag(R.id.vtag_item, sectionTag);
                SectionViews.applySectionColors(view, sectionTag,
                    getConfig().isCalendarVisible(sectionTag, new Runnable() {
                        @Override
                        public final void run() {
                            final View target = viewRef.get();
                            final Object vtag = target == null ? null : target.getTag(R.id.vtag_item);
                            // The tag check skips views that have since been rebound to another
                            // day, or cleared to null, before the callback ran.
                            if(vtag instanceof Integer && vtag.equals(sectionTag)) {
                                final boolean visible = getConfig().isCalendarVisible(sectionTag, null);
                                SectionViews.applySectionColors(target, sectionTag, visible);
                            }
                        }
                    })
                );
            } else {
                view.setTag(R.id.vtag_item, null);
            }
            return view;
        }

        /**
         * Position 0 is never enabled, and nothing is enabled until at least one section has been
         * recorded.
         */
        @Override
        public boolean isEnabledAt(int position) {
            if(position>0 && sectionPositions!=null && sectionPositions.length > 0) {
                return true;
            }
            return false;
        }

        /**
         * Maps a list position to the entity of its day section. It returns null when there are no
         * sections or when the position comes before the first section start, which gives index
         * -1.
         */
        public EventData getSectionAt(int position) {
            final int section = getSectionForPosition(position);
            if(sections==null) {
                return null;
            }
            if(section<0 || section>=sections.length) {
                return null;
            }
            return sections[section];
        }

        /**
         * Clamps the index into range and returns 0 when there are no sections. Example: with
         * positions [0, 3, 7], index 5 gives 7 and index -2 gives 0.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            if(sectionPositions==null || sectionPositions.length==0) {
                return 0;
            }
            if(sectionIndex>=sectionPositions.length) {
                sectionIndex = sectionPositions.length - 1;
            } else if(sectionIndex<0) {
                sectionIndex = 0;
            }
            return sectionPositions[sectionIndex];
        }

        /**
         * Returns the index of the last section whose start is at or before position, using a
         * linear scan. Example: with [0, 3, 7], position 5 stops at i=2 and returns 1, and
         * position 9 returns 2.
         */
        @Override
        public int getSectionForPosition(int position) {
            if(sectionPositions==null) {
                return 0;
            }
            // A position before the first start returns -1, and getSectionAt turns that into null.
            for(int i=0; i<sectionPositions.length; i++) {
                if(position < sectionPositions[i]) {
                    return i - 1;
                }
            }
            return sectionPositions.length - 1;
        }

        /**
         * Walks all rows, skipping terminus rows, and starts a new section at each row whose
         * non-null beginDay differs from the previous section's day. Example: days D, D, D+1 with
         * offset 4 give positions [4, 6].
         */
        @Override
        public void onSectionScrolled(int topSectionPosition) {
            // 画面位置からセクション位置を更新
            int count = getCount();
            List<Integer> positions = new ArrayList<Integer>();
            List<EventData> sections = new ArrayList<EventData>();
            // One entity is reused to read rows that do not start a section, and is replaced only
            // after it has been stored, so stored sections are never overwritten by later rows.
            EventData prev = new EventData();
            Integer prevDay = null;
            for(int i=0; i<count; i++) {
                Cursor cursor = getItem(i);
                if(TerminusCursor.isTerminus(cursor)==false) {
                    EventDataDao.eventRowHandler.readRow(cursor, prev);
                    // Rows with a null beginDay start no section and leave prevDay unchanged, so
                    // they join the section before them.
                    if(prevDay == null || prevDay.equals(prev.beginDay) == false) {
                        if(prev.beginDay!=null) {
                            positions.add(i + topSectionPosition);
                            sections.add(prev);
                            prevDay = prev.beginDay;
                            prev = new EventData();
                        }
                    }
                }
            }
            setSections(positions, sections);
        }

        @Override
        protected boolean showsDate() {
            return true;
        }

        /**
         * Rows in the same section return the same object's hash code, which keeps them under one
         * sticky header; 0 is used when there is no section.
         */
        @Override
        public long getHeaderId(int position) {
            EventData item = getSectionAt(position);
            return item==null ? 0 : item.hashCode();
        }

        @Override
        public SectionAdapter.ItemKind getItemKind(int position) {
            return SectionAdapter.ItemKind.CAPTION_AND_NOTE;
        }

        @Override
        protected EventManager getConfig() {
            return EventManager.getInstance(EventManager.ManagerType.DATALIST);
        }

        @Override
        protected int getPrevMessageRes() {
            return R.string.datalists__view_before_events;
        }

        @Override
        protected int getNextMessageRes() {
            return R.string.datalists__view_after_events;
        }

        @Override
        protected Integer getTargetDay(EventData event) {
            return DateTimeUtil.getTodayJulianDay();
        }

        /**
         * Returns the live sections array, not a copy, or an empty array when no sections have
         * been built.
         */
        @Override
        public Object[] getSections() {
            return sections==null ? new Object[0] : sections;
        }
    }

}
