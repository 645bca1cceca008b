/*
 * Shows one list, either important events or tasks, inside a sticky-header list whose composite
 * adapter wraps one sub-adapter chosen from the list type in the saved state or the fragment
 * arguments. onCreateView picks that type, builds the composite, and stores the sub-adapter in the
 * adapters array at its ListKind ordinal. onViewCreated then enables that sub-adapter and starts
 * or refreshes it, and onRefresh later reloads only the selected kind. The composite also turns
 * item callbacks into the new-event screen, the detail screen or a market notification dialog.
 * onDestroyView releases cursors and clears the sub-adapters before the view is torn down.
 */
package app.eventlist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import app.base.BaseFragment2;
import app.dialog.NotificationDetailFragment;
import app.listing.CompositeAdapter;
import app.paging2.EventCursorListAdapter;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.MarketNotificationCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.MoreEventListAdapter;
import app.recommend.TaskCursorAdapter;
import app.event.recur.EventData;
import app.theme.ThemeController;
import agreement.DefaultCalendarHelper;
import calendar.model.EventKind;
import types.ItemFilter;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 予定/タスク一覧を表示するフラグメントです。
 */
public class TimeviewEventListFragment extends BaseFragment2 {
    private static final String TAG = TimeviewEventListFragment.class.getSimpleName();

    private JStickyHeaderListView listView;
    private GestureDetectRelativeLayout gestureContainer;
    /**
     * One slot per ListKind, indexed by ordinal (IMPORTANT is 0, TASK is 1); createAdapter fills
     * at most one slot, so the loops below skip null entries.
     */
    private ListAdapter[] adapters = new ListAdapter[app.eventlist.TimeviewEventListFragment.ListKind.values().length];
    /**
     * Restored in onCreateView from the saved state first, then from the arguments; it stays null
     * when neither holds the key.
     */
    private ItemFilter listType;

    /**
     * CompositeAdapterのタイプを表す列挙型です。
     */
    public enum ListKind {
        /** 重要な予定リスト */
        IMPORTANT,
        /** タスクリスト */
        TASK
    }

    /**
     * 各機能がCompositeAdapterに登録できるようにするためにアダプタを生成します。
     * @param eventListType リスト種別
     * @return 生成したアダプタ
     */
    private StickyListHeadersAdapter createAdapter(final ItemFilter eventListType) {
        // The sub-adapter and the composite share this activity as their context; if the fragment
        // is not attached, it is null here.
        final FragmentActivity activity = getActivity();
        // The composite is built first so that each sub-adapter can be pointed back at it through
        // setAdapter before it is added.
        final EventListAdapter eventListAdapter = new EventListAdapter(activity);
        eventListAdapter.setFragment(this);
        // Only TASK and IMPORTANT build a sub-adapter; any other filter value returns an empty
        // composite and leaves adapters untouched.
        switch (eventListType) {
            case TASK:{
                final EventCursorListAdapter adapter = new TaskAdapter(activity);
                adapter.setAdapter(eventListAdapter);
                eventListAdapter.addAdapter(adapter);
                // The slot index must match the ListKind ordinal, because refreshAdapters pairs
                // adapters[i] with ListKind.values()[i].
                adapters[ListKind.TASK.ordinal()] = adapter;
                break;
            }
            case IMPORTANT:{
                final MoreEventListAdapter adapter = new ImportantAdapter(activity);
                adapter.setAdapter(eventListAdapter);
                eventListAdapter.addAdapter(adapter);
                adapters[ListKind.IMPORTANT.ordinal()] = adapter;
                break;
            }
        }
        // Returned as a StickyListHeadersAdapter so it can be passed straight to the sticky list
        // view.
        return eventListAdapter;
    }

    /**
     * CompositeAdapterから利用するアダプタを区別する列挙型を取得します。
     * @param adapter 対象のアダプタ
     * @return 列挙体
     */
    private ListKind getAdapterKind(ListAdapter adapter) {
        // TaskAdapter below extends TaskCursorAdapter, so the task sub-adapter lands here.
        if (adapter instanceof TaskCursorAdapter) {
            return ListKind.TASK;
        }
        // Checked by its full name because the inner ImportantAdapter shadows it; the inner class
        // is a subclass, so it matches.
        if (adapter instanceof app.recommend.ImportantAdapter) {
            return ListKind.IMPORTANT;
        }
        // Only reached for an adapter outside both families; onRefresh calls this for every
        // non-null slot, so such an adapter would fail the refresh.
        throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
    }

    /**
     * Maps a ListKind to the ItemFilter of the same meaning; a null kind or a null filter gives
     * false.
     */
    private boolean isKindSelected(ItemFilter itemFilter, ListKind listKind) {
        if (listKind == null) {
            return false;
        }
        switch (listKind) {
            case TASK:{
                return ItemFilter.TASK.equals(itemFilter);
            }
            case IMPORTANT:{
                return ItemFilter.IMPORTANT.equals(itemFilter);
            }
        }
        return false;
    }

    /**
     * リスト種別を設定して、本フラグメントのインスタンスを生成します。
     */
    public static TimeviewEventListFragment newInstance(Context context, ItemFilter eventListType) {
        // The title is stored as a string resource id, and the list type as its int value, which
        // onCreateView turns back with ItemFilter.valueOfSelf.
        Bundle args = new Bundle();
        switch (eventListType) {
            case TASK:{
                args.putInt("title", R.string.task);
                break;
            }
            case IMPORTANT:{
                args.putInt("title", R.string.important);
                break;
            }
        }
        args.putInt("arg_event_list_type", eventListType.value());

        TimeviewEventListFragment fragment = new TimeviewEventListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * アダプタをリフレッシュします。。
     */
    private void refreshAdapters() {
        // The adapter is read from the list view, so this does nothing before onCreateView has set
        // it.
        StickyListHeadersAdapter compositeAdapter =
                (listView == null? null: listView.getAdapter());
        if (!(compositeAdapter instanceof CompositeAdapter)) {
            return;
        }
        ListKind[] adapterKinds = ListKind.values();
        // Walks ListKind order so that i indexes both adapters and adapterKinds.
        for (int i=0; i<adapterKinds.length; i++) {
            ListAdapter adapter = adapters[i];
            if (adapter == null) {
                continue;
            }

            // Only the slot whose kind matches listType is shown; for a TASK list, the IMPORTANT
            // slot (if any) would be disabled.
            boolean selected = isKindSelected(listType, adapterKinds[i]);
            ((CompositeAdapter) compositeAdapter).setAdapterEnabled(adapter, selected);
            // Gives value-driven adapters today's Julian day before they load.
            if (adapter instanceof app.paging2.IntegerCallback) {
                ((app.paging2.IntegerCallback) adapter).onValueChanged(DateTimeUtil.getTodayJulianDay());
            }
            // Lifecycle adapters get onStart then onResume here, while onRefresh later only
            // resumes them; other adapters fall back to refresh2.
            if (adapter instanceof app.paging2.LifecycleCallback) {
                ((app.paging2.LifecycleCallback) adapter).onStart();
                ((app.paging2.LifecycleCallback) adapter).onResume();
            } else if (adapter instanceof app.paging2.Refreshable) {
                ((app.paging2.Refreshable) adapter).refresh2();
            }
        }
        ((CompositeAdapter) compositeAdapter).notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key as the argument, so a recreated view reads the current type
        // without consulting the arguments.
        if (listType != null) {
            outState.putInt("arg_event_list_type", listType.value());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has attached the composite, which refreshAdapters needs in order
        // to do any work.
        refreshAdapters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_timeview_event_list, container, false);
        final Bundle arguments = getArguments();
        gestureContainer = (GestureDetectRelativeLayout) root.findViewById(R.id.gesture_container);

        listView = (JStickyHeaderListView) root.findViewById(R.id.list);
        // Reset first so a recreated view never keeps the type from an earlier view.
        listType = null;
        // Saved state wins over the arguments, matching the key written in onSaveInstanceState.
        if (savedInstanceState != null) {
            listType = (savedInstanceState.containsKey("arg_event_list_type")
                            ? ItemFilter.valueOfSelf(savedInstanceState.getInt("arg_event_list_type"))
                            : null);
        } else if (arguments != null) {
            listType = (arguments.containsKey("arg_event_list_type")
                            ? ItemFilter.valueOfSelf(arguments.getInt("arg_event_list_type"))
                            : null);
        }
        // Rebuilt on every onCreateView, which overwrites the matching adapters slot with a fresh
        // sub-adapter.
        StickyListHeadersAdapter adapter = createAdapter(listType);

        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView so sub-adapters release their data while the fragment
        // still holds them.
        for (int i=0; i<adapters.length; i++){
            // Swapping in a null cursor makes CursorAdapter close the cursor it held.
            if (adapters[i] instanceof CursorAdapter){
                ((CursorAdapter) adapters[i]).changeCursor(null);
            }
            if (adapters[i] instanceof app.paging2.Clearable) {
                ((app.paging2.Clearable) adapters[i]).clear();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onRefresh(RefreshInfo refreshInfo, ThemeController themeController) {
        super.onRefresh(refreshInfo, themeController);
        // Unlike refreshAdapters, this skips unselected kinds entirely instead of disabling them,
        // and does not call notifyDataSetChanged itself.
        for (ListAdapter adapter : adapters) {
            if (adapter == null) {
                continue;
            }
            // Throws for an adapter outside the two known families, as getAdapterKind explains.
            ListKind adapterKind = getAdapterKind(adapter);
            if (!isKindSelected(listType, adapterKind)) {
                continue;
            }
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(DateTimeUtil.getTodayJulianDay());
            }
            // Only one of resume, reload or refresh2 runs, in that order of preference, so an
            // adapter implementing several is resumed.
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onResume();
            } else if (adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
    }

    /**
     *  リスト表示用アダプタです。
     * アダプタのグループ化やクリックイベントを処理を行います。
     */
    private class EventListAdapter extends app.listing.CompositeAdapter
            implements app.paging2.ItemActionCallback, MarketNotificationCallback {
        /**
         * Set by createAdapter to the owning fragment; every callback below returns early while it
         * or its activity is null.
         */
        private Fragment fragment = null;

        public EventListAdapter(Context context) {
            super(context);
        }

        @Override
        public void showMarketNotification(final String sourceUri, final ViewMarketNotification notification) {
            // The dialog is hosted by the fragment's activity, so nothing is shown once the
            // fragment is detached.
            Fragment fragment = getFragment();
            FragmentActivity activity = (fragment == null? null: fragment.getActivity());
            if (fragment == null || activity == null) {
                return;
            }
            NotificationDetailFragment frag = NotificationDetailFragment.newInstance(fragment, sourceUri, notification);
            DialogHelper.showDialog(activity, frag);
        }

        @Override
        public void onItemClicked(int dayOfYear, EventKind eventKind) {
            Fragment fragment = getFragment();
            FragmentActivity activity = (fragment == null? null: fragment.getActivity());
            if (fragment == null || activity == null) {
                return;
            }
            // A writable calendar for the event kind is looked up first; without one, the
            // new-event screen is not opened.
            CalendarId calendarId = DefaultCalendarHelper.findWritableCalendar(activity, eventKind);
            Long calendarLId = (calendarId == null? null: calendarId.number);
            // A null calendar id, or a null number within it, leads to the permission error
            // dialog.
            if (calendarLId == null) {
                DialogHelper.showDialog(activity,
                        JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
                                .setTitle(R.string.permissions__error_title)
                                .setMessage(activity.getString(R.string.permissions__error_event_creatable, activity.getString(R.string.calendar)))
                                .setPositiveButton(R.string.ok)));
                return;
            }
            // Opened for a result with request code 4, carrying the start time in milliseconds and
            // the chosen calendar id.
            Intent intent = new Intent(activity, NewEditActivity.class);
            intent.putExtra("begin", DateTimeUtil.newTimeOfMinutes(dayOfYear).getMillis(false));
            intent.putExtra("calendar_id", calendarId);
            fragment.startActivityForResult(intent, 4);
        }

        @Override
        public void onItemAdded(long entityId, String serviceType, Long begin, Long end, EventData data) {
            Fragment fragment = getFragment();
            FragmentActivity activity = (fragment == null? null: fragment.getActivity());
            if (fragment == null || activity == null) {
                return;
            }
            // Opens the detail screen for an existing entity with request code 19; selected_date
            // is only added when begin is known.
            Intent intent = new Intent(activity, EventDetailActivity.class);
            intent.putExtra("service_type", serviceType);
            intent.putExtra("id", entityId);
            if (begin != null) {
                intent.putExtra("selected_date", begin);
            }
            fragment.startActivityForResult(intent, 19);
        }

        @Override
        public void notifyDataSetChanged() {
            // pos is the running start row of each sub-adapter within the composite: for example,
            // if slot 0 held 5 rows, an indexer in slot 1 would receive 5.
            int pos = 0;
            for (ListAdapter adapter : adapters) {
                if (adapter == null) {
                    continue;
                }
                if (adapter instanceof app.paging2.ScrollableSectionIndexer) {
                    ((app.paging2.ScrollableSectionIndexer) adapter).onSectionScrolled(pos);
                }
                // Adds this adapter's rows after notifying it, so each indexer gets the count of
                // the rows before it, not including its own.
                pos += adapter.getCount();
            }
            // Indexers are updated before the composite notifies its observers, so their offsets
            // are current when the list redraws.
            super.notifyDataSetChanged();
        }

        public final Fragment getFragment() {
            return this.fragment;
        }

        public void setFragment(Fragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * タスクアダプタです。<br>
     */
    private class TaskAdapter extends TaskCursorAdapter {
        public TaskAdapter(Context context) {
            super(context, false);
        }

        /**
         * Returning false for every position makes the task rows non-clickable in this list.
         */
        @Override
        public boolean isEnabledAt(int position) {
            return false;
        }
    }

    /**
     * 重要/まわりの出来事アダプタです。<br>
     */
    private class ImportantAdapter extends app.recommend.ImportantAdapter {
        public ImportantAdapter(Context context) {
            super(context, false);
        }

        /**
         * Returning false for every position makes the important rows non-clickable as well.
         */
        @Override
        public boolean isEnabledAt(int position) {
            return false;
        }
    }
}
