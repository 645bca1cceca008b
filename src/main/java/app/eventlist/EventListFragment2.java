/*
 * Shows one list screen, either a diary list or a task list, chosen by an ItemFilter, with a date
 * page selector above it. onCreateView restores the filter from saved state or from the arguments.
 * It then builds an EventListController, a composite adapter, holding either one diary adapter or
 * an untimed task adapter plus a timeline task adapter, and stores each child in the adapters
 * array at its ListType ordinal. onViewCreated, onRefresh and onDestroyView walk that array to
 * enable, refresh, resume or release the children that match the filter. The controller's
 * callbacks open the event editor, the event detail screen or a notification dialog through this
 * fragment.
 */
package app.eventlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.GestureDetectRelativeLayout;

import agreement.ContentViewBinder;
import agreement.DefaultCalendarHelper;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import app.astro.ViewScaler;
import app.base.BaseFragment2;
import app.calendar.view.CalendarDate;
import app.calendar.view.CalendarItem;
import app.datalist.DataListAdapter;
import app.datalist.SectionedDataListAdapter;
import app.datalist.UnspecifiedTimeAdapter;
import app.dialog.NotificationDetailFragment;
import app.event.recur.EventData;
import app.listing.CompositeAdapter;
import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.ItemActionCallback;
import app.paging2.LifecycleCallback;
import app.paging2.MarketNotificationCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.recommend.DateListAdapter;
import app.settings.ToolbarAction;
import app.theme.ThemeController;
import calendar.model.EventKind;
import app.util.TzDateTime;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import types.ItemFilter;

/**
 * 予定リスト画面2
 */
public class EventListFragment2 extends BaseFragment2 implements View.OnClickListener, AdapterView.OnItemClickListener, GestureDetectRelativeLayout.TouchListener {

    /** ログ用タグ文字列 */
    private static final String TAG = EventListFragment2.class.getSimpleName();

    /** スクロール範囲, 表示範囲 */
    private GestureDetectRelativeLayout gestureContainer;
    /** ページ選択 */
    private JStickyHeaderListView pageSelector;
    /** リスト */
    private JStickyHeaderListView listView;
    /** 戻るボタン */
    private JToolbarButton backButton;

    /** リストタイプ */
    private ItemFilter listType = null;

    /**
     * Indexed by ListType ordinal, with one slot for each enum constant. Slots for list types not
     * built under the current filter stay null, and every loop over the array skips them.
     */
    private ListAdapter[] adapters = new ListAdapter[ListType.values().length];

    /**
     * 各種リストアダプタ生成
     */
    private StickyListHeadersAdapter createListAdapter(final ItemFilter listType) {
        // Called from onCreateView after listView is bound, because the diary and timeline
        // adapters receive it through onViewReady.
        final FragmentActivity context = getActivity();

        EventListController controller = new EventListController(context);
        controller.setFragment(this);
        // A null filter does not equal DIARY, so it builds the two task adapters.
        if (ItemFilter.DIARY.equals(listType)) {
            DiaryListAdapter adapter = new DiaryListAdapter(context);
            adapter.onViewReady(listView);
            adapter.setAdapter(controller);
            // Each child is linked both ways: setAdapter gives it the controller, and addAdapter
            // registers it with the controller.
            controller.addAdapter(adapter);
            adapters[ListType.DIARY.ordinal()] = adapter;
        } else {
            // The untimed task adapter is added to the controller before the timeline adapter.
            TaskListAdapter taskAdapter = new TaskListAdapter(context);
            taskAdapter.setAdapter(controller);
            controller.addAdapter(taskAdapter);
            adapters[ListType.TASK_NO_TIMELINE.ordinal()] = taskAdapter;

            TimelineTaskListAdapter timelineAdapter = new TimelineTaskListAdapter(context);
            timelineAdapter.onViewReady(listView);
            timelineAdapter.setAdapter(controller);
            controller.addAdapter(timelineAdapter);
            adapters[ListType.TASK_TIMELINE.ordinal()] = timelineAdapter;
        }
        return controller;
    }

    /**
     * Constant order sets each adapter's index in adapters, and refreshAdapters pairs values()[i]
     * with adapters[i]. Reordering the constants moves those slots.
     */
    public enum ListType {
        DIARY,
        TASK_NO_TIMELINE,
        TASK_TIMELINE
    }

    /**
     * Maps a child adapter back to its slot. Any class other than the three inner adapters throws,
     * and a null argument fails at getClass because no instanceof test matches null.
     */
    private ListType getListTypeOf(final ListAdapter listAdapter) {
        if (listAdapter instanceof DiaryListAdapter) {
            return ListType.DIARY;
        } else if (listAdapter instanceof TimelineTaskListAdapter) {
            return ListType.TASK_TIMELINE;
        } else if (listAdapter instanceof TaskListAdapter) {
            return ListType.TASK_NO_TIMELINE;
        } else {
            throw new RuntimeException(String.format("Unknown list item. (%s)", listAdapter.getClass().getName()));
        }
    }

    /**
     * DIARY slots are active only for the DIARY filter. Both task slots are active for every other
     * filter, including null; for example, a null filter with TASK_TIMELINE gives true.
     */
    private boolean matchesListType(final ItemFilter listType, final ListType listItemType) {
        if (listItemType == null) return false;

        switch (listItemType) {
            case DIARY:
                return ItemFilter.DIARY.equals(listType);

            case TASK_TIMELINE:
                return !ItemFilter.DIARY.equals(listType);

            case TASK_NO_TIMELINE:
                return !ItemFilter.DIARY.equals(listType);

            default:
                return false;
        }
    }

    /**
     * Holds the owning fragment. Each callback does nothing while the fragment is unset or getActivity()
     * returns null.
     */
    private class EventListController extends CompositeAdapter implements ItemActionCallback, MarketNotificationCallback {
        public EventListController(Context context) {
            super(context);
        }

        /**
         * createListAdapter calls this right after construction. Until then, every callback does
         * nothing.
         */
        public void setFragment(final Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * 呼び出し元Fragmentを返す
         * @return 呼び出し元Fragment
         */
        public final Fragment getFragment() {
            return fragment;
        }

        /** 呼び出し元Fragment */
        private Fragment fragment = null;

        @Override
        public void onItemClicked(int event, EventKind eventKind) {
            final Fragment fragment = getFragment();
            final FragmentActivity context = (fragment == null ? null : fragment.getActivity());
            if (fragment != null && context != null) {
                // Looks for a writable calendar for the event kind. When none is found, or the one
                // found has no number, an error dialog is shown instead of the editor.
                CalendarId calendarId = DefaultCalendarHelper.findWritableCalendar(context, eventKind);
                if ((calendarId == null ? null : calendarId.number) == null) {
                    // 追加可能なカレンダーなし
                    DialogHelper.showDialog(context, JAlertDialogFragment.newInstance(fragment, -1,
                            new JAlertDialogFragment.Builder()
                                    .setTitle(R.string.permissions__error_title)
                                    .setMessage(context.getString(R.string.permissions__error_event_creatable, context.getString(R.string.calendar)))
                                    .setPositiveButton(R.string.ok)
                    ));
                } else {
                    // 追加
                    Intent intent = new Intent(context, NewEditActivity.class);
                    // The int argument is read as a count of minutes and converted to a start time
                    // in milliseconds for the editor.
                    intent.putExtra("begin", DateTimeUtil.newTimeOfMinutes(event).getMillis(false));
                    intent.putExtra("calendar_id", calendarId);
                    // Android returns the request code with the activity result, so 0x04 for the
                    // editor and 0x13 for the detail screen must stay distinct.
                    fragment.startActivityForResult(intent, 0x04); // REQUEST_CODE_EVENT_REGIST
                }
            }
        }

        @Override
        public void onItemAdded(long eventId, String genreId, Long calendarDateTimeNo, Long baseDateTimeNo, EventData data) {
            final Fragment fragment = getFragment();
            final FragmentActivity context = (fragment == null ? null : fragment.getActivity());
            if (fragment != null && context != null) {
                final Intent intent = new Intent(context, EventDetailActivity.class);
                intent.putExtra("service_type", genreId);
                intent.putExtra("id", eventId);
                // selected_date is sent only when a calendar date is known. baseDateTimeNo and
                // data are not passed on.
                if (calendarDateTimeNo != null) {
                    intent.putExtra("selected_date", calendarDateTimeNo);
                }
                fragment.startActivityForResult(intent, 0x13); // REQUEST_CODE_EVENT_DETAIL;
            }
        }

        @Override
        public void showMarketNotification(String s, ViewMarketNotification notification) {
            final Fragment fragment = getFragment();
            final FragmentActivity context = (fragment == null ? null : fragment.getActivity());
            if (fragment != null && context != null) {
                DialogHelper.showDialog(context, NotificationDetailFragment.newInstance(fragment, s, notification));
            }
        }
    }

    /**
     * インスタンス生成.<br>
     * このメソッドで生成したインスタンスはインスタンスステートの保存と復元を保証する
     * @param context コンテキスト
     * @param listType リスト種別
     * @return 画面インスタンス
     */
    public static EventListFragment2 newInstance(final Context context, final ItemFilter listType) {
        Bundle arguments = new Bundle();
        // The title resource follows the filter. The filter itself is stored as its int value so
        // it survives recreation.
        arguments.putInt("title", ItemFilter.DIARY.equals(listType) ? R.string.eventlists__diary : R.string.eventlists__todo);
        // listType must not be null here, because value() is called on it.
        arguments.putInt(KEY_LIST_TYPE, listType.value());

        EventListFragment2 fragment = new EventListFragment2();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** リスト種別 */
    private static final String KEY_LIST_TYPE = "arg_event_list_type";

    /** インスタンスステートの保存 */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // When listType is null the key is omitted. On recreation, onCreateView then reads a null
        // filter from the saved bundle and does not fall back to the arguments.
        if (listType != null) {
            outState.putInt(KEY_LIST_TYPE, listType.value());
        }
    }

    /* (非 Javadoc)
     * @see androidx.fragment.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Builds today's Julian day by passing it through TzDateTime and CalendarDate. The page
        // selector receives it only if its adapter accepts an integer value.
        int now = new CalendarDate(new TzDateTime(DateTimeUtil.getTodayJulianDay())).toJulianDay();
        if (pageSelector != null) {
            // 日付を更新する
            StickyListHeadersAdapter listAdapter = pageSelector.getAdapter();
            if (listAdapter instanceof IntegerCallback) {
                ((IntegerCallback) listAdapter).onValueChanged(now);
            }
            // Reloadable takes priority over Refreshable when an adapter implements both.
            if (listAdapter instanceof Reloadable) {
                ((Reloadable) listAdapter).reload();
            } else if (listAdapter instanceof Refreshable) {
                ((Refreshable) listAdapter).refresh2();
            }
        }
        // The list children are refreshed after the page selector.
        refreshAdapters();
    }

    /** アダプタの更新 */
    private void refreshAdapters() {
        StickyListHeadersAdapter listAdapter = (listView == null ? null : listView.getAdapter());
        // Does nothing unless the list holds the composite controller from createListAdapter.
        if (!(listAdapter instanceof CompositeAdapter)) return;
        ListType[] listTypes = ListType.values();
        for (int i = 0; i < listTypes.length; i++) {
            ListAdapter adapter = adapters[i];
            if (adapter == null) continue;

            // Enables matching slots and disables the rest. With the DIARY filter, only
            // adapters[0] exists and it is enabled.
            boolean enabled = matchesListType(listType, listTypes[i]);
            ((CompositeAdapter) listAdapter).setAdapterEnabled(adapter, enabled);
            // Here the children receive getTodayJulianDay directly, without the CalendarDate
            // conversion used for the page selector.
            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(DateTimeUtil.getTodayJulianDay());
            }
            // Children that implement LifecycleCallback get onStart; only children without it fall
            // back to refresh2.
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onStart();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
        ((CompositeAdapter) listAdapter).notifyDataSetChanged();
    }

    @Override
    public boolean interceptTouch(MotionEvent e) {
        // Returns true for any point whose raw screen position, rounded to whole pixels, lies
        // inside the page selector's visible rectangle. Returns false elsewhere or when no
        // selector is bound.
        if (pageSelector != null) {
            Rect rect = new Rect();
            pageSelector.getGlobalVisibleRect(rect);
            if (rect.contains(Math.round(e.getRawX()), Math.round(e.getRawY()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (pageSelector != null) {
            Rect rect = new Rect();
            pageSelector.getGlobalVisibleRect(rect);
            // Same page-selector hit test as interceptTouch.
            if (rect.contains(Math.round(e.getRawX()), Math.round(e.getRawY()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * None of the remaining gesture callbacks consumes an event.
     */
    @Override
    public void onShowPress(MotionEvent e) {}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {}

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * リスト項目アダプタ.
     */
    private class DiaryListAdapter extends SectionedDataListAdapter {

        /**
         * コンストラクタ
         *
         * @param context   コンテキスト
         */
        public DiaryListAdapter(final Context context) {
            super(context);
        }

        protected boolean isExpandable() {
            return false;
        }

        @Override
        protected EventManager getConfig() {
            return EventManager.getDefault();
        }

        /**
         * All three inner adapters read the default EventManager and anchor on today's Julian day,
         * whatever event is passed in.
         */
        @Override
        protected Integer getTargetDay(EventData data) {
            return DateTimeUtil.getTodayJulianDay();
        }

        @Override
        protected int getNextCaptionRes() { return -1; }

        @Override
        protected int getPrevCaptionRes() { return -1; }
    }

    /**
     * リスト項目アダプタ.
     */
    private class TimelineTaskListAdapter extends DataListAdapter{

        /**
         * コンストラクタ
         *
         * @param context   コンテキスト
         */
        public TimelineTaskListAdapter(final Context context) {
            super(context);
        }

        /**
         * Both task adapters are read-only, and isEnabledAt reports false at every position.
         */
        protected boolean isReadOnly() {
            return true;
        }

        @Override
        public boolean isEnabledAt(int position) {
            return false;
        }

        @Override
        protected EventManager getConfig() {
            return EventManager.getDefault();
        }

        @Override
        protected Integer getTargetDay(EventData data) {
            return DateTimeUtil.getTodayJulianDay();
        }

        @Override
        protected int getNextMessageRes() { return -1; }

        @Override
        protected int getPrevMessageRes() { return -1; }
    }

    /**
     * リスト項目アダプタ.
     */
    private class TaskListAdapter extends UnspecifiedTimeAdapter {

        /**
         * コンストラクタ
         *
         * @param context   コンテキスト
         */
        public TaskListAdapter(final Context context) {
            super(context);
        }

        protected boolean isReadOnly() {
            return true;
        }

        @Override
        public boolean isEnabledAt(int position) {
            return false;
        }

        @Override
        protected EventManager getConfig() {
            return EventManager.getDefault();
        }

        @Override
        protected Integer getTargetDay(EventData data) {
            return DateTimeUtil.getTodayJulianDay();
        }
    }

    @Override
    public void onClick(final View v) {
        // A null view maps to -1, so only a click on the back button finishes the hosting
        // activity.
        if ((v == null ? -1 : v.getId()) == R.id.menu_back) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean isCalendarItem = parent.getItemAtPosition(position) instanceof CalendarItem;
    }

    /**
     * リフレッシュ通知.
     *
     * @param the_info リフレッシュ情報
     * @param settings 画面テーマ
     */
    @Override
    public void onRefresh(RefreshInfo the_info, ThemeController settings) {
        // Unlike refreshAdapters, this does not change enablement. It skips children that do not
        // match the filter and resumes or reloads the others.
        super.onRefresh(the_info, settings);
        for (ListAdapter adapter : adapters) {
            if (adapter == null) continue;
            // getListTypeOf throws for an unknown adapter type, so every object stored in adapters
            // must be one of the three inner classes.
            if (!matchesListType(listType, getListTypeOf(adapter))) {
                continue;
            }

            if (adapter instanceof IntegerCallback) {
                ((IntegerCallback) adapter).onValueChanged(DateTimeUtil.getTodayJulianDay());
            }

            // The order of precedence is onResume, then reload, then refresh2, and only one of
            // them runs for each child.
            if (adapter instanceof LifecycleCallback) {
                ((LifecycleCallback) adapter).onResume();
            } else if (adapter instanceof Reloadable) {
                ((Reloadable) adapter).reload();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable) adapter).refresh2();
            }
        }
    }

    /** アダプタの解放 */
    @Override
    public void onDestroyView() {
        // Releases the page selector first, then each child in turn: onStop, then
        // changeCursor(null), which closes the old cursor, then clear. All of this happens before
        // the superclass call.
        StickyListHeadersAdapter adapter = (pageSelector == null ? null : pageSelector.getAdapter());
        if (adapter instanceof Clearable) {
            ((Clearable) adapter).clear();
        }
        for (int i=0; i<adapters.length; i++) {
            ListAdapter listAdapter = adapters[i];
            if (listAdapter instanceof LifecycleCallback) {
                ((LifecycleCallback) listAdapter).onStop();
            }
            if (listAdapter instanceof CursorAdapter) {
                ((CursorAdapter) listAdapter).changeCursor(null);
            }
            if (listAdapter instanceof Clearable) {
                ((Clearable) listAdapter).clear();
            }
        }
        super.onDestroyView();
    }

    /**
     * The end of a touch needs no handling here.
     */
    @Override
    public void onTouchEnd(MotionEvent e) {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);

        Bundle args = getArguments();

        // リソース取得
        gestureContainer = (GestureDetectRelativeLayout) view.findViewById(R.id.gesture_container);
        pageSelector = (JStickyHeaderListView) view.findViewById(R.id.page_selector);
        listView = (JStickyHeaderListView) view.findViewById(R.id.list);
        backButton = (JToolbarButton) view.findViewById(R.id.menu_back);

        // 内部ステートを復元する。引数は上書きされる
        listType = null;
        // Saved state takes priority over the arguments. A saved bundle without the key yields a
        // null filter even if the arguments hold one.
        if (savedInstanceState != null) {
            listType = savedInstanceState.containsKey(KEY_LIST_TYPE) ? ItemFilter.valueOfSelf(savedInstanceState.getInt(KEY_LIST_TYPE)) : null;
        } else if (args != null) {
            // 引数を復元する
            listType = args.containsKey(KEY_LIST_TYPE) ? ItemFilter.valueOfSelf(args.getInt(KEY_LIST_TYPE)) : null;
        }

        // アダプタの生成
        FragmentActivity context = getActivity();

        // The gesture container, list and page selector are used without null checks, so the
        // layout must contain those ids. Only the back button is checked.
        gestureContainer.setOnGestureListener(this);

        StickyListHeadersAdapter listAdapter = null;

        // リストの設定
        listAdapter = createListAdapter(listType);
        // createListAdapter has just run with listView bound, and it filled adapters as a side
        // effect.
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);

        // ページ選択の設定
        DateListAdapter pageAdapter = new DateListAdapter(context);
        // The date adapter receives the selector view before it is set as that view's adapter.
        pageAdapter.onViewReady(pageSelector);
        pageSelector.setAdapter(pageAdapter);
        // onItemClick handles clicks from both the page selector and the list.
        pageSelector.setOnItemClickListener(this);

        // 戻るボタンの設定
        JToolbarButton[] toolbarButtons = new JToolbarButton[] {
                backButton,
        };
        // toolbarItems is read at the same index as toolbarButtons, so the two arrays must keep
        // the same length and order.
        ToolbarItem[] toolbarItems = new ToolbarItem[] {
                new ToolbarItem(ToolbarAction.BACK, R.string.toolbar_back, R.drawable.ic_toolbar_back),
        };
        ViewScaler viewScaler = new ContentViewBinder();
        for (int i = 0; i<toolbarButtons.length; i++) {
            JToolbarButton button = toolbarButtons[i];
            if (button != null) {
                button.setOnClickListener(this);
                // ボタン背景有効化
                button.setButtonBackground(true);
                ToolbarItem toolbarItem = toolbarItems[i];
                button.setToolbarInfo(toolbarItem);
                // The base size of 11.5 goes through the binder's scaleSize and is then applied as
                // dip.
                button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, viewScaler.scaleSize(11.5f));
                ViewScaler.scaleView(button);
            }
        }

        return view;
    }
}
