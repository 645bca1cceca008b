/*
 * Combines five section adapters (day list, events, diary, tasks and notices) into one composite
 * list. View, lifecycle and setting calls are forwarded to whichever sections implement the
 * matching callback interface. The constructor creates the adapters once and stores each at its
 * SectionType ordinal. setSideMenuSelection must come before onStart, onResume and onStop, which
 * use the stored selection to decide which section is enabled, resumed, reloaded or stopped. Item
 * clicks become activity starts or dialogs through the fragment given to setFragment; without a
 * fragment that has an attached activity, those calls do nothing.
 */
package app.paging2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import access.permission.CalendarPermission;
import agreement.AppUtils;
import app.astro.DateTimeUtil;
import app.astro.DialogHelper;
import app.calendar.query.CalendarQuery;
import app.datalist.CompositeAgendaAdapter;
import app.datalist.DatalistAdapter;
import app.datalist.EmptyNoticeAdapter;
import app.datalist.SectionListAdapter;
import app.datalist.SectionedDataListAdapter;
import app.dialog.NotificationDetailFragment;
import app.event.recur.EventData;
import app.gcal.CalendarQueries;
import app.listing.CompositeAdapter;
import app.prefs.GeneralPreferences;
import app.util.BuildConfigReader;
import calendar.model.EventKind;
import calendarsync.CalendarEventUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.events.EventDetailActivity;
import com.quatefen.open.events.NewEditActivity;
import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.open.market.ViewMarketNotification;
import com.quatefen.open.view.sidemenu.ShortcutType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

public class AgendaSectionAdapter extends CompositeAdapter implements Clearable, RefreshCheckable, ViewCallback, LifecycleCallback, ItemActionCallback, MarketNotificationCallback {

	/**
	 * セクション区分
	 */
	public static enum SectionType {
		/** イベント */
		EVENT,
		/** 日記 */
		DIARY,
		/** タスク */
		TASK,
		/** 通知 */
		NOTIFICATION,
		/** 日付一覧 */
		SCROLL_DAYS,
	}

	// サイドメニューの選択項目
	private ShortcutType selectedMenuItem = null;
	// サイドメニューで選択された項目ID
	private Integer menuItemId = null;

	/**
	 * One slot per SectionType, indexed by ordinal. Slots stay null until createAdapters fills
	 * them, which is why the loops test for null or rely on instanceof.
	 */
	private ListAdapter[] sectionAdapters = new ListAdapter[SectionType.values().length];

	private EventManager dataSource = null;

    private Fragment fragment = null;

	private View headerView = null;

    @Override
    public void showMarketNotification(final String title, final ViewMarketNotification marketNotification) {
		final Fragment fragment = getFragment();
		final FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		// Needs both the fragment and the activity from getActivity; otherwise no dialog is shown.
		if (fragment != null && activity != null) {
			DialogHelper.showDialog(activity, NotificationDetailFragment
					.newInstance(fragment, title, marketNotification));
		}
    }

    @Override
    public void onItemClicked(final int minutes, final EventKind item) {
		final androidx.fragment.app.Fragment fragment = getFragment();
        final FragmentActivity activity = fragment == null ? null : fragment.getActivity();
        if (fragment == null || activity == null) {
            return;
        }

		// New items go to the main calendar from preferences. With no calendar set, or one without
		// a number, the click is ignored.
		final CalendarId calendarId = GeneralPreferences.getInstance().getMainCalendarId();
		Long calendarNumber = calendarId == null ? null : calendarId.number;
		if (calendarNumber == null) {
			return;
		}

		String ownerAccount = null;
		// Starts as invalid, so any path that fails to prove write access ends at the error
		// dialog.
		boolean accountInvalid = true;
		{
			boolean isGoogleCalendar = false;
			// The Google calendar is queried only when both read and write calendar permissions
			// are granted.
			boolean hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
			if (hasPermission) {
				if (CalendarEventUtils.isGoogleCalendar(calendarId)) {
					isGoogleCalendar = true;
					GcalContract.Calendar calendar = CalendarQueries.getCalendar(activity, calendarId.number);
					// A missing Google calendar row still yields a label for the error message:
					// the generic Google Calendar string.
					ownerAccount = calendar == null ? activity.getString(R.string.google_calendar) : calendar.displayName;
					accountInvalid = !CalendarEventUtils.canWriteGoogleCalendar(calendar);
				}
			}
			// Fallback path, taken without permission or when the main calendar is not a Google
			// one. The app's own calendar row decides, through the canCreate result of its
			// permission object.
			if (!hasPermission || !isGoogleCalendar) {
				QuatefenContract.Calendar calendar = CalendarQuery.getCalendarById(activity, calendarNumber);
				CalendarPermission permission = AppUtils.createCalendarTaskNoEvent(activity, calendar);
				ownerAccount = calendar == null ? activity.getString(R.string.calendar) : ViewCalendar.resolveDisplayNameOf(activity, calendar);
				accountInvalid = !permission.canCreate();
			}
		}
		if (accountInvalid) {
			// The error dialog names the calendar resolved above, so the user sees which calendar
			// cannot take new events.
			DialogHelper.showDialog(activity, JAlertDialogFragment.newInstance(fragment, -1, new JAlertDialogFragment.Builder()
					.setTitle(R.string.permissions__error_title)
					.setMessage(activity.getString(R.string.permissions__error_event_creatable, ownerAccount))
					.setPositiveButton(R.string.ok)));
		} else {
			Intent intent = new Intent(activity, NewEditActivity.class);
			// The clicked minutes become a time that is passed as milliseconds under "begin".
			// Request code 4 lets the fragment tell this result apart.
			intent.putExtra("begin", DateTimeUtil.newTimeOfMinutes(minutes).getMillis(false));
			intent.putExtra("calendar_id", calendarId);
			fragment.startActivityForResult(intent, 4);
		}
    }

    /**
     * 日付リストを指定日までスクロールする
     * @param julianDay
     * @return 常に true
     */
    public boolean scrollToDay(int julianDay) {
		// 最初に見つかった日付リストのみスクロール対応
		SectionListAdapter listAdapter = null;
		// Slots are searched in ordinal order, and the first SectionListAdapter found is used. If
		// none is found, nothing scrolls.
		for (int i = 0; i < SectionType.values().length; i++) {
			if (sectionAdapters[i] instanceof SectionListAdapter) {
				listAdapter = (SectionListAdapter) sectionAdapters[i];
				break;
			}
		}
		if (listAdapter != null) {
			listAdapter.jumpToDay(julianDay);
		}
        return true;
    }

	public AgendaSectionAdapter(Context context) {
		super(context);
		initDataSource(context);

		// リスト項目(Adapter)作成
		initAdapters();
	}

	private void setSectionAdapter(ListAdapter adapter, SectionType section) {
		// Stores the adapter at its section's ordinal before handing it to the composite. Adapters
		// that are AdapterHolders receive this composite as their owner.
		sectionAdapters[section.ordinal()] = adapter;
		addAdapter(sectionAdapters[section.ordinal()]);
		if (adapter instanceof AdapterHolder) {
			((AdapterHolder)adapter).setAdapter(this);
		}
	}

	/**
	 * Creates one adapter per SectionType and returns true unconditionally.
	 */
	private boolean createAdapters() {
		Context context = getContext();
		// 日付リスト
		setSectionAdapter(new SectionListAdapter(context), SectionType.SCROLL_DAYS);
		// イベント
		setSectionAdapter(new DatalistAdapter(context), SectionType.EVENT);
		// 日記
		setSectionAdapter(new SectionedDataListAdapter(context), SectionType.DIARY);
		// タスク
		setSectionAdapter(new CompositeAgendaAdapter(context), SectionType.TASK);
		// 通知
		setSectionAdapter(new EmptyNoticeAdapter(context), SectionType.NOTIFICATION);
		return true;
	}

	/**
	 * Maps an adapter back to its section by concrete type. EmptyNoticeAdapter and
	 * SectionListAdapter are tested first, so a class extending several of the listed types
	 * resolves to the earliest match. Any other type throws, and onResume and onStop call this for
	 * every non-null slot.
	 */
	private SectionType sectionOf(ListAdapter adapter) {
		if (adapter instanceof EmptyNoticeAdapter) {
			return SectionType.NOTIFICATION;
		} else if (adapter instanceof SectionListAdapter) {
			return SectionType.SCROLL_DAYS;
		} else if (adapter instanceof DatalistAdapter) {
			return SectionType.EVENT;
		} else if (adapter instanceof SectionedDataListAdapter) {
			return SectionType.DIARY;
		} else if (adapter instanceof CompositeAgendaAdapter) {
			return SectionType.TASK;
		}

		throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
	}

	/**
	 * リストエントリ(Adapter)初期化。
	 */
	private void initAdapters() {
		// リスト項目(Adapter)作成
		if (!createAdapters()) {
			if (BuildConfigReader.debug) {
				Log.d(getClass().getSimpleName(), "Failed to create contents.");
			}
		}
	}

	/**
	 * 指定されたセクションが選択されているかを判定します。
	 * @param type セクション
	 * @return セクションが選択中の場合 true, そうでない場合は false
	 */
	private boolean isSectionSelected(ShortcutType selectedType, SectionType type) {
		if (type == null) {
			return false;
		}
		switch (type) {
		case SCROLL_DAYS:
			// メイン画面
			return ShortcutType.TODAY.equals(selectedType);
		case EVENT:
			// イベント
			return ShortcutType.EVENT.equals(selectedType);
		case DIARY:
			// 日記
			return ShortcutType.DIARY.equals(selectedType);
		case TASK:
			// タスク
			return ShortcutType.TODO.equals(selectedType);
		case NOTIFICATION:
			// お知らせ
			return ShortcutType.NOTIFICATION.equals(selectedType);
		}
		return false;
	}

	/** 各セクションの有効状態を設定 */
	public void setShowDetails(boolean toShow) {
		// Only adapters implementing EnabledCallback receive the flag; the others are unaffected.
		for (ListAdapter adapter : sectionAdapters) {
			if (adapter != null) {
				if (adapter instanceof EnabledCallback) {
					((EnabledCallback) adapter).setEnabledState(toShow);
				}
			}
		}
	}

	/** Adapterが保持するリソースの解放 */
	@Override
	public void clear() {
		// Cursor adapters first drop their cursor through changeCursor(null), which also closes
		// the old one. Clearable adapters then release their own resources, and one adapter can
		// receive both calls.
		for (int i = 0; i < sectionAdapters.length; i++) {
			if (sectionAdapters[i] instanceof CursorAdapter) {
				((CursorAdapter) sectionAdapters[i]).changeCursor(null);
			}
			if (sectionAdapters[i] instanceof Clearable) {
				((Clearable) sectionAdapters[i]).clear();
			}
		}
	}

	/**
	 * 完了済みのタスクを表示するかどうかをセット
	 * @param isChecked　表示する場合TRUE
	 */
	public void setShowCompletedTasks(boolean isChecked) {
		CompositeAgendaAdapter taskAdapter = null;
		// The flag reaches the task list through setShowTimeline. With no CompositeAgendaAdapter
		// in any slot, the call has no effect.
		for (int i = 0; i < SectionType.values().length; i++) {
			if (sectionAdapters[i] instanceof CompositeAgendaAdapter) {
				taskAdapter = (CompositeAgendaAdapter) sectionAdapters[i];
				break;
			}
		}

		if (taskAdapter != null) {
			taskAdapter.setShowTimeline(isChecked);;
		}
	}

	/** サイドメニューの選択項目とIDを設定 */
	public void setSideMenuSelection(ShortcutType selectedType, Integer selectId) {
		// The selection is only stored here; it takes effect at the next onStart, onResume or
		// onStop.
		this.selectedMenuItem = selectedType;
		this.menuItemId = selectId;
	}

	@Override
	public void onViewReady(View view) {
		// The view is kept and also passed on to every section that implements ViewCallback.
		headerView = view;
		for (ListAdapter adapter : sectionAdapters) {
			if (adapter instanceof ViewCallback) {
				((ViewCallback)adapter).onViewReady(view);
			}
		}
	}

	@Override
	public void onStart() {
		// サイドメニューの選択に応じて各セクションを有効化
		for (int i = 0; i < SectionType.values().length; i++) {
			if (sectionAdapters[i] != null) {
				// Every section is enabled or disabled by the current selection, so at most one
				// section, the one tied to the selected shortcut, ends up enabled. Sections
				// implementing IntegerCallback also receive the menu item id, which may be null.
				setAdapterEnabled(sectionAdapters[i], isSectionSelected(selectedMenuItem, SectionType.values()[i]));
				// IDを設定
				if (sectionAdapters[i] instanceof IntegerCallback) {
					((IntegerCallback)sectionAdapters[i]).onValueChanged(menuItemId);
				}
				if (sectionAdapters[i] instanceof LifecycleCallback) {
					((LifecycleCallback)sectionAdapters[i]).onStart();
				}
			}
		}
	}

	@Override
	public void onResume() {
		for (ListAdapter adapter : sectionAdapters) {
			if (adapter != null) {
				// Unselected sections are left alone. A selected section that implements
				// LifecycleCallback is resumed. Otherwise it is reloaded if Reloadable or
				// refreshed if Refreshable, and reload wins when both apply.
				final boolean selected = isSectionSelected(selectedMenuItem, sectionOf(adapter));
				if (selected) {
					final boolean isDataSetChangeable = adapter instanceof LifecycleCallback;
					if (isDataSetChangeable) {
						// データセット変更可能な場合はResume実行
						((LifecycleCallback)adapter).onResume();
					} else {
						// 定型データセットの場合はデータセット再読み込み用コールバックでの初回読み込み実行
						final boolean isReloadable = adapter instanceof Reloadable;
						final boolean isRefreshable = adapter instanceof Refreshable;
						if (isReloadable) {
							((Reloadable) adapter).reload();
						} else if(isRefreshable) {
							((Refreshable) adapter).refresh2();
						}
					}
				}
			}
		}
	}

	@Override
	public void onItemAdded(long eventId, String eventType, Long begin, Long end, EventData eventData) {
		final androidx.fragment.app.Fragment fragment = getFragment();
		final FragmentActivity activity = fragment == null ? null : fragment.getActivity();
		// Ignored unless both the fragment and its activity from getActivity are present.
		if (fragment != null && activity != null) {
			// Opens the detail screen for the added item with request code 19. selected_date is
			// set only when a begin time is known.
			Intent intent = new Intent(activity, EventDetailActivity.class)
					.putExtra("service_type", eventType)
					.putExtra("id", eventId);
			if (begin != null) {
				intent.putExtra("selected_date", begin);
			}
			fragment.startActivityForResult(intent, 19);
		}
	}

	@Override
	public void onStop() {
		for (ListAdapter adapter : sectionAdapters) {
			if (adapter != null) {
				// Mirrors onResume for the selected section only. It first receives the menu id
				// again, then is stopped if it implements LifecycleCallback, or refreshed
				// otherwise if it is Refreshable.
				final boolean selected = isSectionSelected(selectedMenuItem, sectionOf(adapter));
				if (selected) {
					if (adapter instanceof IntegerCallback) {
						((IntegerCallback) adapter).onValueChanged(menuItemId);
					}
					if (adapter instanceof LifecycleCallback) {
						((LifecycleCallback) adapter).onStop();
					} else if (adapter instanceof Refreshable) {
						((Refreshable) adapter).refresh2();
					}
				}
			}
		}
	}

	private void initDataSource(Context context) {
		this.dataSource = EventManager.getInstance(EventManager.ManagerType.DATALIST);
	}

	/**
	 * 親Fragmentを取得する
	 * @return
	 */
	public final Fragment getFragment() {
		return this.fragment;
	}

	/**
	 * 親Fragmentを設定する
	 * @param fragment
	 */
	public void setFragment(Fragment fragment) {
		// The click handlers read this through getFragment, so it must be set before items can be
		// clicked.
		this.fragment = fragment;
	}

	@Override
	public boolean moveToToday() {
		// Scrolls the day list to today and always reports true.
		return scrollToDay(DateTimeUtil.getTodayJulianDay());
	}
}
