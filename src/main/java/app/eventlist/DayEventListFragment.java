/*
 * Shows a day's agenda, tasks, diaries or a search under four tabs over a sticky-header list, and
 * starts editor and detail screens from it. selectTab wraps one new section adapter in a
 * FragmentActionAdapter, keeps the inner adapter in the adapter field, and posts setting the
 * composite on the list followed by refreshListView. That field is the state that refreshListView,
 * onRefresh, the search watcher and onDestroyView all act on. Screens are started with request
 * codes 4 and 19, and onActivityResult reloads the list with the event cache cleared and passes
 * the result code on to the activity.
 */
package app.eventlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.EventEditActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.info.RefreshInfo;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.view.sidemenu.ShortcutType;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;

import java.util.ArrayList;
import java.util.List;

import db.CalendarSystem;
import app.theme.ThemeController;
import types.ItemFilter;
import calendar.model.EventKind;
import calendar.model.EventSource;
import app.dialog.NotificationDetailFragment;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import agreement.DefaultCalendarHelper;
import app.listing.CompositeAdapter;
import app.paging2.AgendaSectionAdapter;
import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.ItemActionCallback;
import app.paging2.LifecycleCallback;
import app.paging2.MarketNotificationCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.base.BaseFragment2;
import app.recommend.DiaryAdapter;
import app.recommend.TaskSectionAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import app.util.PrefUtils;
import app.util.TzDateTime;
import app.event.recur.EventData;

/**
 * イベント一覧
 */
public class DayEventListFragment extends BaseFragment2
	implements View.OnClickListener {

	/**
	 * Told only when the keyboard's visibility flips, not on every layout pass.
	 */
	public interface KeyboardVisibilityListener {
		void onKeyboardVisibilityChanged(boolean visible);
	}

    private static final String TAG = DayEventListFragment.class.getSimpleName();

	private JStickyHeaderListView listView;
    /**
     * The current tab's inner section adapter, not the CompositeAdapter set on the list; each
     * create*Adapter call replaces it.
     */
    private ListAdapter adapter = null;
	private JEditText searchWord;
	private LinearLayout searchLayout;
	/**
	 * Kept up to date by the listener registered in onCreateView; decides whether the close button
	 * hides the keyboard or finishes the activity.
	 */
	private boolean keyboardVisible = false;
	/**
	 * The view and listener added in setKeyboardVisibilityListener, held so that onDestroyView can
	 * remove the listener from that same view.
	 */
	private View keyboardContentView;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
	/**
	 * Recorded by createTodayAdapter when it passes the TODAY selection and its day to the agenda
	 * adapter.
	 */
	private ShortcutType sideMenuItem = null;
	private Integer pickedDay = null;

	private JButton dayTab;
	private JButton taskTab;
	private JButton diaryTab;
	private JButton searchTab;
	private JButton okButton;
	private JButton clearButton;
	private JButton addButton;
	private JButton todayButton;
	private JButton closeButton;
	/**
	 * The four tabs in onCreateView order; selectTab marks only the clicked one as selected.
	 */
	private List<JButton> tabButtons = new ArrayList<JButton>();
	/**
	 * Id of the selected tab; null until the first selectTab call, so the day tab's first
	 * selection is not skipped as a repeat.
	 */
	private Integer selectedTabId;
	private ArrayList<CalendarId> calendarIds;
	private ItemFilter listType;
	/**
	 * Julian day the list opened on, read from the saved state or the arguments; null makes the
	 * add button use today's julian day.
	 */
	private Integer listDay;

    private void closeActivity() {
        FragmentActivity fa = getActivity();
        if(fa!=null) {
            fa.finish();
        }
    }

    /**
     * Wraps one new section adapter for type in a FragmentActionAdapter and stores that adapter in
     * the adapter field; any other type yields a composite with nothing added. The search adapter
     * starts filtered by the current search text, and empty text leaves its query unset.
     */
    private StickyListHeadersAdapter createListAdapter(ItemFilter type, List<CalendarId> calendarIds) {
        final Context context = getActivity();
        FragmentActionAdapter fa = new FragmentActionAdapter(context);
        fa.setFragment(this);
        switch(type) {
	        case TASK: {
	            TaskSectionAdapter adapter = new TaskSectionAdapter(context, 200);
				adapter.setVisible(false);
	            adapter.setAdapter(fa);
				fa.addAdapter(adapter);
				this.adapter = adapter;
				break;
			}
	        case DIARY: {
	            DiaryAdapter adapter = new DiaryAdapter(context, 200);
				adapter.setEnabled(false);
	            adapter.setAdapter(fa);
				fa.addAdapter(adapter);
				this.adapter = adapter;
				break;
			}
	        case SCHEDULE_AND_DIARY: {
				SectionEventAdapter.SectionInfo section = new SectionEventAdapter.SectionInfo();
				if(!TextUtils.isEmpty(searchWord.getText().toString())) {
					section.query = searchWord.getText().toString();
				}
				SectionEventAdapter schedule = new SectionEventAdapter(getContext(), section);
				schedule.setAdapter(fa);
				fa.addAdapter(schedule);
				this.adapter = schedule;
				break;
        	}
	        default:
	        	break;
        }

		return fa;
	}

	/**
	 * Builds the day tab's agenda adapter for day with details shown and hands it listView, which
	 * is already inflated because onCreateView calls selectTab only after findViewById. It also
	 * records the TODAY selection and the day in sideMenuItem and pickedDay.
	 */
	private StickyListHeadersAdapter createTodayAdapter(Integer day) {
		final Context context = getActivity();
		FragmentActionAdapter fa = new FragmentActionAdapter(context);
		fa.setFragment(this);
		AgendaSectionAdapter adapter = new AgendaSectionAdapter(context);
		adapter.setSideMenuSelection(sideMenuItem = ShortcutType.TODAY, pickedDay = day);
		adapter.setShowDetails(true);
		adapter.setFragment(this);
		adapter.onViewReady(listView);
		this.adapter = adapter;
		fa.addAdapter(adapter);

		return fa;
	}

	/**
	 * The today button's action: scrolls the agenda back to today, and does nothing while another
	 * tab's adapter is current.
	 */
	private void refreshTodayAdapter() {
		final ListAdapter adapter = this.adapter;
		if(adapter instanceof AgendaSectionAdapter) {
			((AgendaSectionAdapter) adapter).moveToToday();
		}
	}

	/**
	 * Fills the arguments: a "title" string id chosen by type (task, diary, otherwise schedule)
	 * that BaseFragment2 may show in the activity bar, the type's value, and the day only when one
	 * is given, so a missing "arg_event_list_day" means no day.
	 */
	public static final DayEventListFragment newInstance(Context context, ItemFilter type, Integer listDay)
	{
		Bundle args = new Bundle();

		switch(type) {
			case TASK:
				args.putInt("title", R.string.task);
				break;
			case DIARY:
				args.putInt("title", R.string.diary);
				break;
			default:
				args.putInt("title", R.string.schedule);
				break;
		}
		args.putInt("arg_event_list_type", type.value());
		if (listDay != null) {
			args.putInt("arg_event_list_day", listDay);
		}
		DayEventListFragment fragment = new DayEventListFragment();
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Enables the current inner adapter in the composite the list shows, gives it today's julian
     * day when it takes one, runs its lifecycle or refresh hooks, then notifies the composite.
     * Returns early while the list view is missing or holds no CompositeAdapter.
     */
    private void refreshListView() {
	    final JStickyHeaderListView listView = this.listView;
		StickyListHeadersAdapter listAdapter = listView==null ? null : listView.getAdapter();
		if(!(listAdapter instanceof CompositeAdapter)) {
			return;
		}
	    final ListAdapter adapter = this.adapter;
		if(adapter!=null) {
			((CompositeAdapter) listAdapter).setAdapterEnabled(adapter, true);
			if(adapter instanceof IntegerCallback) {
				((IntegerCallback) adapter).onValueChanged(DateTimeUtil.getTodayJulianDay());
			}
			if(adapter instanceof LifecycleCallback) {
				((LifecycleCallback) adapter).onStart();
			}
			if(adapter instanceof LifecycleCallback) {
				((LifecycleCallback) adapter).onStop();
			} else if(adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh2();
			}
		}
		((CompositeAdapter) listAdapter).notifyDataSetChanged();
	}

	/**
	 * Switches tabs. A click on the selected tab is ignored; otherwise it builds that tab's
	 * adapter, shows the today button only on the day tab and the search bar only on the search
	 * tab, restores and focuses the saved search word on the search tab, and hides a visible
	 * keyboard on any other tab.
	 */
	private void selectTab(View view) {
		if(selectedTabId != null && selectedTabId == view.getId()) {
			return;
		}
		for(JButton tab : tabButtons) {
			tab.setSelected(view==tab);
		}
		selectedTabId = Integer.valueOf(view.getId());

		StickyListHeadersAdapter dataAdapter = null;
		switch(view.getId()) {
			case R.id.tab_day:
				dataAdapter = createTodayAdapter(listDay);
				break;
			case R.id.tab_task:
				dataAdapter = createListAdapter(ItemFilter.TASK, null);
				break;
			case R.id.tab_diary:
				dataAdapter = createListAdapter(ItemFilter.DIARY, null);
				break;
			case R.id.tab_search:
				dataAdapter = createListAdapter(ItemFilter.SCHEDULE_AND_DIARY, null);
				break;
			default:
				break;
		}

		if(todayButton != null) {
			if(view.getId() == R.id.tab_day) {
				todayButton.setVisibility(View.VISIBLE);
			} else {
				todayButton.setVisibility(View.INVISIBLE);
			}
		}
		// Setting the saved word fires the text watcher, which sees the search adapter that
		// createListAdapter has already stored and saves the word back.
		if(selectedTabId==searchTab.getId()) {
			String oldSearch = PrefUtils.getStringPrefOrDefault(getContext(), "com.quatefen.open.daylist_search_word", "");
			if(!TextUtils.isEmpty(oldSearch)) {
				searchWord.setText(oldSearch);
			}
			searchWord.requestFocus();
			searchWord.selectAll();
		} else if(keyboardVisible) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		if(searchLayout != null) {
			if(view.getId() == R.id.tab_search) {
				searchLayout.setVisibility(View.VISIBLE);
			} else {
				searchLayout.setVisibility(View.GONE);
			}
		}

		if(dataAdapter != null) {
			final StickyListHeadersAdapter adapterToSet = dataAdapter;
			// The adapter is set on a later main-thread pass, and refreshListView then runs
			// against the newly set composite.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					listView.setAdapter(adapterToSet);
					refreshListView();
				}
			});
		}
	}

	/**
	 * Saves the type, calendar ids and day under the same keys as the arguments, so onCreateView
	 * reads a recreated fragment's state the same way.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(listType != null) {
			outState.putInt("arg_event_list_type", listType.value());
		}
		if(calendarIds != null) {
			outState.putParcelableArrayList("arg_calendar_ids", calendarIds);
		}
		if(listDay!=null) {
			outState.putInt("arg_event_list_day", listDay);
		}
	}

	/**
	 * Opens an editor for selectedDay in a writable calendar of kind, or shows a permission error
	 * dialog when no such calendar has a number. Adding starts NewEditActivity with a begin time
	 * in millis; otherwise EventEditActivity gets a Gregorian ViewEvent of that kind in the system
	 * zone. Both use request code 4.
	 */
	public void openEventEditor(int selectedDay, EventKind kind, boolean eventAdd) {
		final FragmentActivity context = getActivity();
		if(context==null) {
			return;
		}
		CalendarId calendarId = DefaultCalendarHelper.findWritableCalendar(context, kind);
		if(calendarId == null || calendarId.number == null) {
			DialogHelper.showDialog(context, JAlertDialogFragment.newInstance(this, -1,
					new JAlertDialogFragment.Builder()
							.setTitle(R.string.permissions__error_title)
							.setMessage(context.getString(R.string.permissions__error_event_creatable, context.getString(R.string.calendar)))
							.setPositiveButton(R.string.ok)));
		} else {
			if(eventAdd) {
				Intent intent = new Intent(context, NewEditActivity.class);
				long begin = DateTimeUtil.newTimeOfMinutes(selectedDay).getMillis(false);
				intent.putExtra("begin", begin);
				intent.putExtra("calendar_id", calendarId);
				startActivityForResult(intent, 4);
			} else {
				Intent intent = new Intent(context, EventEditActivity.class);
				TzDateTime selectedTime = new TzDateTime();
				Integer minutes = selectedDay;
				if (minutes != null) {
					selectedTime.setTimeOfDay(minutes);
				} else {
					selectedTime.setNow();
				}
				ViewEvent activity = new ViewEvent();
				activity.calendarId = calendarId.number;
				activity.kind = kind.value();

				if(!EventKind.TASK.equals(kind)) {
					// Tasks carry no begin day; other kinds get the julian day of the selected
					// time at its UTC offset.
					activity.beginDay = TzDateTime.getJulianDayWithOffset(selectedTime.getMillis(false), selectedTime.utcOffset);
				}
				activity.eventStatus = CalendarSystem.GREGORIAN.value();
				activity.type = EventSource.QUATEFEN_EVENTS.value();
				activity.beginTz = TzDateTime.getSystemZoneId();

				intent.putExtra("calendar_id", calendarId);
				intent.putExtra("arg_event_base", activity);
				intent.putExtra("arg_event_kind", kind.value());
				startActivityForResult(intent, 4);
			}
		}
	}

	/**
	 * Adds a global layout listener to the activity's first content child and reports a change
	 * when the height hidden below the visible frame crosses 100 px. For example, a 2000 px root
	 * with a 1200 px visible frame hides 800, which counts as visible; a 1950 px frame hides 50,
	 * which counts as hidden. It reads getActivity(), so the fragment must be attached.
	 */
	public final void setKeyboardVisibilityListener(final KeyboardVisibilityListener listener) {
		final View contentView  = keyboardContentView = ((ViewGroup)getActivity().findViewById(android.R.id.content)).getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect visibleRect = new Rect();
			private boolean wasVisible;

			@Override
			public void onGlobalLayout() {
				contentView.getWindowVisibleDisplayFrame(visibleRect);
				final int hiddenHeight = contentView.getRootView().getHeight() - visibleRect.height();

				final int keyboardHeightThreshold = 100;
				boolean isVisible = hiddenHeight > keyboardHeightThreshold;
				// wasVisible starts false, so a first layout with the keyboard hidden reports
				// nothing.
				if(isVisible == wasVisible) {
					return;
				}
				listener.onKeyboardVisibilityChanged(wasVisible = isVisible);
			}
		});
	}

	/**
	 * Request 4 comes from the editors started here or by item clicks, and 19 from the detail
	 * screen. On the listed result codes the list reloads with the event cache cleared and the
	 * code becomes the activity's own result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case 4: {
				if(resultCode==4) {
					refresh(new RefreshInfo().setClearEventCache(true));
					getActivity().setResult(resultCode);
				}
				break;
			}
			case 19: {
				if (resultCode == 5
						|| resultCode == 6
						|| resultCode == 4) {
					refresh(new RefreshInfo().setClearEventCache(true));
					getActivity().setResult(resultCode);
				}
				break;
			}
		}
	}

	/**
	 * Routes every button through one listener: the tabs switch lists, clear finishes the
	 * activity, today scrolls the agenda, close hides a visible keyboard and finishes the activity
	 * only when none is shown, and add opens the editor that matches the selected tab.
	 */
	@Override
	public void onClick(View v) {
		if(v==dayTab) {
			selectTab(v);
		} else
		if(v==taskTab) {
			selectTab(v);
		} else
		if(v==diaryTab) {
			selectTab(v);
		} else
		if(v==searchTab) {
			selectTab(v);
		} else
		if(v==clearButton) {
			closeList();
		} else
		if(v==todayButton) {
			refreshTodayAdapter();
		} else
		if(v==closeButton) {
			if(keyboardVisible) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				closeActivity();
			}
		} else
		if(v==addButton) {
			// Adds on the opened day, or on today when the list has none. The day and search tabs
			// add a schedule through NewEditActivity; the diary and task tabs open
			// EventEditActivity.
			int day = listDay == null ? DateTimeUtil.getTodayJulianDay() : listDay;
			if(selectedTabId != null) {
				switch(selectedTabId) {
					case R.id.tab_day:
					case R.id.tab_search:
						openEventEditor(day, EventKind.SCHEDULE, true);
						break;
					case R.id.tab_diary:
						openEventEditor(day, EventKind.DIARY, false);
						break;
					case R.id.tab_task:
						openEventEditor(day, EventKind.TASK, false);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The composite set on the list. It answers item callbacks from its inner adapters by starting
	 * screens from the owning fragment, so their results arrive in onActivityResult.
	 */
	private class FragmentActionAdapter extends CompositeAdapter
		implements ItemActionCallback, MarketNotificationCallback
	{
		private Fragment fragment = null;

		public FragmentActionAdapter(Context context) {
			super(context);
		}

		/**
		 * Shows a notice's detail dialog; skipped while the fragment is unset or detached.
		 */
		@Override
		public void showMarketNotification(String noticeId, ViewMarketNotification notice) {
			final Fragment fragment = getFragment();
			final FragmentActivity activity = fragment == null ? null : fragment.getActivity();
			if (fragment == null || activity == null) {
				return;
			}
			DialogHelper.showDialog(activity, NotificationDetailFragment.newInstance(fragment, noticeId, notice));
		}

		/**
		 * Runs the same calendar check as openEventEditor, then starts NewEditActivity for the
		 * clicked day with request code 4.
		 */
		@Override
		public void onItemClicked(int selectedDay, EventKind kind) {
			final Fragment fragment = getFragment();
			final FragmentActivity context = fragment == null ? null : fragment.getActivity();
			if(fragment == null || context == null) {
				return;
			}
			CalendarId calendarId = DefaultCalendarHelper.findWritableCalendar(context, kind);
			if(calendarId == null || calendarId.number == null) {
				DialogHelper.showDialog(context, JAlertDialogFragment.newInstance(fragment, -1,
						new JAlertDialogFragment.Builder()
								.setTitle(R.string.permissions__error_title)
								.setMessage(context.getString(R.string.permissions__error_event_creatable, context.getString(R.string.calendar)))
								.setPositiveButton(R.string.ok)));
			} else {
				Intent intent = new Intent(context, NewEditActivity.class);
				long begin = DateTimeUtil.newTimeOfMinutes(selectedDay).getMillis(false);
				intent.putExtra("begin", begin);
				intent.putExtra("calendar_id", calendarId);
				fragment.startActivityForResult(intent, 4);
			}
		}

		/**
		 * Opens an event's detail by id and service type, adding the selected day when given, with
		 * request code 19 so that a change refreshes the list.
		 */
		@Override
		public void onItemAdded(long eventId, String serviceType, Long selectedDay, Long intanceId, EventData eventData) {
			final Fragment fragment = getFragment();
			final Activity context = fragment==null ? null : fragment.getActivity();
			if(fragment==null || context==null) {
				return;
			}
			Intent intent = new Intent(context, EventDetailActivity.class);
			intent.putExtra("service_type", serviceType);
			intent.putExtra("id", eventId);

			if(selectedDay != null) {
				intent.putExtra("selected_date", selectedDay);
			}
			fragment.startActivityForResult(intent, 19);
		}

		/**
		 * Before notifying, resets the current inner adapter's section scroll to 0 when it indexes
		 * sections, and asks it for its count.
		 */
		@Override
		public void notifyDataSetChanged() {
			final ListAdapter adapter = DayEventListFragment.this.adapter;
			if(adapter!=null) {
				if (adapter instanceof ScrollableSectionIndexer) {
					((ScrollableSectionIndexer)adapter).onSectionScrolled(0);
				}
				adapter.getCount();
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
	 * Inflates the layout and registers the keyboard listener. It reads the type, calendar ids and
	 * day from the saved state when present, otherwise from the arguments, wires the buttons and
	 * the search box, then selects the day tab, which builds the first adapter.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_list_dialog, container, false);
		setKeyboardVisibilityListener(new KeyboardVisibilityListener() {
			@Override
			public void onKeyboardVisibilityChanged(boolean visible) {
				keyboardVisible = visible;
			}
		});

		final Bundle args = getArguments();

		dayTab = (JButton) view.findViewById(R.id.tab_day);
		taskTab = (JButton) view.findViewById(R.id.tab_task);
		diaryTab = (JButton) view.findViewById(R.id.tab_diary);
		searchTab = (JButton) view.findViewById(R.id.tab_search);
		okButton = (JButton) view.findViewById(R.id.ok);
		clearButton = (JButton) view.findViewById(R.id.clear);
		addButton = (JButton) view.findViewById(R.id.add);
		todayButton = (JButton) view.findViewById(R.id.today);
		closeButton = (JButton) view.findViewById(R.id.close);
		searchWord = (JEditText) view.findViewById(R.id.search_word);
		searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);

		listView = (JStickyHeaderListView) view.findViewById(R.id.list);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}
		// Reset on each view creation so values from an earlier view do not carry over; listDay is
		// overwritten only when its key is present.
		listType = null;
		calendarIds = null;
		if (savedInstanceState != null) {
			listType = savedInstanceState.containsKey("arg_event_list_type") ? ItemFilter.valueOfSelf(savedInstanceState.getInt("arg_event_list_type")) : null;
			if (savedInstanceState.containsKey("arg_calendar_ids")) {
				calendarIds = savedInstanceState.getParcelableArrayList("arg_calendar_ids");
			}
			if (savedInstanceState.containsKey("arg_event_list_day")) {
				listDay = savedInstanceState.getInt("arg_event_list_day");
			}
		} else if (args != null) {
			listType = args.containsKey("arg_event_list_type") ? ItemFilter.valueOfSelf(args.getInt("arg_event_list_type")) : null;
			if (args.containsKey("arg_calendar_ids")) {
				calendarIds = args.getParcelableArrayList("arg_calendar_ids");
			}
			if (args.containsKey("arg_event_list_day")) {
				listDay = args.getInt("arg_event_list_day");
			}
		}

		dayTab.setOnClickListener(this);
		taskTab.setOnClickListener(this);
		diaryTab.setOnClickListener(this);
		searchTab.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		todayButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		if(searchWord != null) {
			// On each edit while the search adapter is current, puts the text into its section
			// query, saves it as the remembered search word, and refreshes the list.
			searchWord.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					if(adapter instanceof SectionEventAdapter) {
						SectionEventAdapter.SectionInfo info = ((SectionEventAdapter) adapter).getSection();
						if(info == null) {
							info = new SectionEventAdapter.SectionInfo();
						}
						info.query = editable.toString();
						PrefUtils.putStringPref(getContext(), "com.quatefen.open.daylist_search_word", info.query);
						refreshListView();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}
			});
			// Shows the keyboard once focus is gained, posted so it runs after the focus change
			// has been handled.
			searchWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus) {
						searchWord.post(new Runnable() {
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(searchWord, InputMethodManager.SHOW_IMPLICIT);
							}
						});
					}
				}
			});
		}

		tabButtons.clear();
		tabButtons.add(dayTab);
		tabButtons.add(taskTab);
		tabButtons.add(diaryTab);
		tabButtons.add(searchTab);
		// Cleared so that selectTab does not treat the day tab as already selected.
		selectedTabId = null;
		selectTab(dayTab);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Releases the current adapter's cursor and data, then removes the keyboard listener from the
	 * view it was added to, before the view goes away.
	 */
	@Override
	public void onDestroyView()
	{
		if(listView!=null) {
			if(adapter instanceof CursorAdapter) {
				((CursorAdapter)adapter).changeCursor(null);
			}
			if(adapter instanceof Clearable) {
				((Clearable)adapter).clear();
			}
		}
		if(keyboardLayoutListener != null && keyboardContentView != null) {
			keyboardContentView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
		}
		keyboardLayoutListener = null;
		keyboardContentView = null;
		super.onDestroyView();
	}

	/**
	 * Gives the current adapter today's julian day, then resumes it as a lifecycle callback, or
	 * else reloads or refreshes it, choosing the first interface it implements.
	 */
	@Override
	public void onRefresh(RefreshInfo info, ThemeController tm)
	{
		super.onRefresh(info, tm);

		if(adapter != null) {
			if(adapter instanceof IntegerCallback) {
				((IntegerCallback) adapter).onValueChanged(DateTimeUtil.getTodayJulianDay());
			}
			if(adapter instanceof LifecycleCallback) {
				((LifecycleCallback) adapter).onResume();
			} else if(adapter instanceof Reloadable) {
				((Reloadable) adapter).reload();
			} else if(adapter instanceof Refreshable) {
				((Refreshable) adapter).refresh2();
			}
		}
	}

    /**
     * The clear button's action: finishes the activity, as the close button does when no keyboard
     * is shown.
     */
    private void closeList() {
		closeActivity();
    }
}
