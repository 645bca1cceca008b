/*
 * Builds one list adapter from three sub-adapters (a spacer, the calendar TimeViewAdapter and
 * another spacer), each stored in the adapters array at its Slot's ordinal and handed to the
 * parent composite. The constructor fills the slots. Later lifecycle calls fan out to every stored
 * sub-adapter that implements the matching interface. The selected id is kept here and pushed to
 * each IntegerCallback before a refresh or reload. Calendar calls are forwarded only while the
 * CALENDAR slot holds a TimeViewAdapter; otherwise they do nothing or return false or null.
 */
package app.recommend;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.quatefen.sdk_ui.widget.JCalendar;

import java.util.concurrent.ExecutorService;

import app.astro.DateTimeUtil;
import app.util.BuildConfigReader;
import app.paging2.AdapterHolder;
import app.paging2.Clearable;
import app.paging2.IntegerCallback;
import app.paging2.LifecycleCallback;
import app.paging2.RefreshCheckable;
import app.paging2.Refreshable;
import app.paging2.Reloadable;
import app.paging2.ScrollableSectionIndexer;
import app.paging2.SpacerAdapter;
import app.paging2.ViewCallback;

public class CompositeAdapter extends app.listing.CompositeAdapter implements Refreshable, Reloadable, RefreshCheckable, Clearable, ViewCallback, IntegerCallback {
	/**
	 * 表示位置。
	 */
	public enum Slot {
		/**
		 * Each constant's ordinal is its index in the adapters array, and createContents registers
		 * the adapters in this same order.
		 */
		DUMMY_1, CALENDAR, DUMMY_2
	}

	/** サブアダプタへ渡す値 */
	private Integer selectedId = null;
	/** サブアダプタ */
	private ListAdapter[] adapters = new ListAdapter[Slot.values().length];
	private View view = null;

	public CompositeAdapter(final Context context) {
		super(context);
		// Runs in the constructor so the slots are filled before any forwarding method is called.
		initContents();
	}

	/**
	 * アダプタを構成します。
	 */
	private boolean createContents() {
		final Context context = getContext();

		registerAdapter(new SpacerAdapter(context), Slot.DUMMY_1);
		registerAdapter(new TimeViewAdapter(context), Slot.CALENDAR);
		registerAdapter(new SpacerAdapter(context), Slot.DUMMY_2);

		return true;
	}

	/**
	 * アダプタにマッピングされている位置を取得します。
	 * @param adapter アダプタ
	 * @return 表示位置
	 * @throws RuntimeException 未登録かサポート外のアダプタの場合
	 */
	private Slot slotOf(ListAdapter adapter) {
		// The calendar is told apart by type alone, but both spacers share one type, so they are
		// matched by equals against the stored slot entries.
		if (adapter instanceof TimeViewAdapter) {
			return Slot.CALENDAR;
		} else if (adapter instanceof SpacerAdapter) {
			if (adapter.equals(adapters[Slot.DUMMY_1.ordinal()])) {
				return Slot.DUMMY_1;
			} else if (adapter.equals(adapters[Slot.DUMMY_2.ordinal()])) {
				return Slot.DUMMY_2;
			}
		}
		// Reached for any other type, or for a SpacerAdapter not stored in either dummy slot;
		// refresh2 and reload call this for each non-null entry.
		throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
	}

	/**
	 * コンテンツを構成します。
	 */
	private void initContents() {
		if (!createContents()) {
			if (BuildConfigReader.debug) {
				Log.d(getClass().getSimpleName(), "Failed to create contents.");
			}
		}
	}

	public TimeViewAdapter getCalendarAdapter() {
		ListAdapter adapter = adapters[Slot.CALENDAR.ordinal()];
		return (adapter instanceof TimeViewAdapter) ? (TimeViewAdapter)adapter : null;
	}

	public Integer getSelectedId() {
		return selectedId;
	}

	/**
	 * 指定した日付を選択します。
	 * @param day 日
	 * @param selected 選択状態
	 * @return 選択に成功した場合は {@literal true}
	 */
	public boolean selectCalendarDay(final int day, final boolean selected) {
		ListAdapter adapter = adapters[Slot.CALENDAR.ordinal()];
		// Returns false when the calendar slot is empty; otherwise returns selectDate's own
		// result.
		return (adapter instanceof TimeViewAdapter) ? ((TimeViewAdapter)adapter).selectDate(day, selected) : false;
	}

	/**
	 * 指定した日付を選択します。
	 * @param inJulianDay 儒略日
	 * @return 選択に成功した場合は {@literal true}
	 */
	public boolean selectDay(final int inJulianDay) {
		// Passes the Julian day as the day argument, with selected set to true.
		return selectCalendarDay(inJulianDay, true);
	}

	public void setExecutor(ExecutorService executor) {
		ListAdapter adapter = adapters[Slot.CALENDAR.ordinal()];
		if (adapter instanceof TimeViewAdapter) {
			((TimeViewAdapter)adapter).setExecutor(executor);
		}
	}

	@Override
	public boolean moveToToday() {
		return selectDay(DateTimeUtil.getTodayJulianDay());
	}

	@Override
	public void refresh2() {
		for (final ListAdapter adapter : adapters) {
			if (adapter != null && isActive(slotOf(adapter))) {
				// The current id is sent first so that the following refresh sees it; a
				// LifecycleCallback gets onStop instead of refresh2, never both.
				if (adapter instanceof IntegerCallback) ((IntegerCallback) adapter).onValueChanged(selectedId);
				if (adapter instanceof LifecycleCallback) ((LifecycleCallback) adapter).onStop();
				else if (adapter instanceof Refreshable) ((Refreshable) adapter).refresh2();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		for (int i = 0; i < adapters.length; i++) {
			// Cursor adapters get a null cursor; an adapter that is also Clearable then receives
			// clear as well.
			if (adapters[i] instanceof CursorAdapter) ((CursorAdapter)adapters[i]).changeCursor(null);
			if (adapters[i] instanceof Clearable) ((Clearable)adapters[i]).clear();
		}
	}

	public void setOnDateChangeListener(JCalendar.CalendarSelectionListener listener) {
		ListAdapter adapter = adapters[Slot.CALENDAR.ordinal()];
		if (adapter instanceof TimeViewAdapter) {
			((TimeViewAdapter)adapter).setCalendarListener(listener);
		}
	}

	@Override
	public void onViewReady (View view) {
		this.view = view;
		// Empty slots fail the instanceof check and are skipped.
		for (final ListAdapter adapter : adapters) {
			if (adapter instanceof ViewCallback) {
				((ViewCallback)adapter).onViewReady(view);
			}
		}
	}

	@Override
	public void reload() {
		for (final ListAdapter adapter : adapters) {
			if (adapter != null && isActive(slotOf(adapter))) {
				if (adapter instanceof IntegerCallback) ((IntegerCallback) adapter).onValueChanged(selectedId);
				// Only the first matching call runs, in this priority: onResume, then reload, then
				// refresh2.
				if (adapter instanceof LifecycleCallback) ((LifecycleCallback) adapter).onResume();
				else if (adapter instanceof Reloadable) ((Reloadable) adapter).reload();
				else if (adapter instanceof Refreshable) ((Refreshable) adapter).refresh2();
			}
		}
	}

	@Override
	public void onValueChanged(Integer value) {
		selectedId = value;
		for (final ListAdapter adapter : adapters) {
			if (adapter != null && adapter instanceof IntegerCallback) {
				((IntegerCallback) adapter).onValueChanged(value);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Running row count of the slots before the current one. For example, if DUMMY_1 holds 1
		// row and CALENDAR is an indexer, the calendar receives 1 as its starting row.
		int num = 0;
		for (final ListAdapter adapter : adapters) {
			if (adapter != null) {
				if (adapter instanceof ScrollableSectionIndexer) {
					((ScrollableSectionIndexer)adapter).onSectionScrolled(num);
				}
				num += adapter.getCount();
			}
		}
		// Called after every indexer has its offset.
		super.notifyDataSetChanged();
	}

	/**
	 * アダプタを表示位置に登録します。
	 * @param adapter アダプタ
	 * @param slot 表示位置
	 */
	private void registerAdapter(ListAdapter adapter, Slot slot) {
		// Filled before addAdapter, so slotOf can already match this adapter; an AdapterHolder
		// also gets this composite as its parent.
		adapters[slot.ordinal()] = adapter;
		addAdapter(adapters[slot.ordinal()]);
		if (adapter instanceof AdapterHolder) {
			((AdapterHolder)adapter).setAdapter(this);
		}
	}

	/**
	 * 表示位置がアクティブな状態の場合は {@literal true}
	 * @param slot 表示位置
	 * @return アクティブな状態の場合は {@literal true}
	 */
	private boolean isActive(Slot slot) {
		// Each declared slot counts as active; only a null slot returns false.
		if (null == slot) return false;
		switch (slot) {
			case CALENDAR:
			case DUMMY_1:
			case DUMMY_2:
				return true;
			default:
				return false;
		}
	}
}
