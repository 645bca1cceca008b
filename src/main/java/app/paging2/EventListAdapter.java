/*
 * Shows an in-memory list of EventItem entries. For each entry it picks a CellRenderer by the
 * event type to create and bind the view, giving each renderer a range of view type numbers.
 * Placeholder items go to the selection callbacks of the holder adapter set through setAdapter,
 * and real events go to its edit or add callbacks. ListItemCallback is checked before
 * ItemActionCallback. Two VisibilityMode preferences decide whether calendar names and attachments
 * show. ItemLoadTask loads a set of items in the background and replaces the list contents. It
 * then calls refresh2 if a rebind was pending.
 */
package app.paging2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_ui.widget.ListBaseAdapter;

import agreement.CalendarPresence;
import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import app.astro.EventDisplayUtils;
import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import app.icon.SelectorIconDrawable;
import app.prefs.GeneralPreferences;
import app.theme.ThemeManager;
import calendar.model.EventKind;
import calendar2.CellRenderer;
import calendar2.RendererRegistry;
import types.VisibilityMode;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class EventListAdapter extends ListBaseAdapter<EventItem>
		implements SectionIndexer, AdapterHolder, View.OnClickListener, View.OnLongClickListener {
	private boolean refreshPending = false;
	private boolean rebindPending = false;
	/**
	 * Created in the constructor and cleared on every notifyDataSetChanged.
	 */
	protected CalendarPresence painter = null;
	private BaseAdapter adapter = null;
	private final RendererRegistry typeRegistry;
	/**
	 * First view type number for each renderer; a renderer's local types are added to it.
	 */
	private final Map<CellRenderer, Integer> positionByType = new HashMap<CellRenderer, Integer>();
	/** Sum of the renderers' view type counts, added up with the bases in the constructor. */
	private final int viewTypeCount;
	/**
	 * Shared by every getView; only TARGET_DAY changes from row to row.
	 */
	private final Bundle extras;
	/**
	 * getConfig, showsDate and showsMonth run inside this constructor, before any subclass fields
	 * are assigned.
	 */
	public EventListAdapter(Context context) {
		super(context);
		this.typeRegistry = getConfig().getPluginSet();
		int position = 0;
		for(CellRenderer type : typeRegistry.getRenderers()) {
			positionByType.put(type, position);
			position += type.getViewTypeCount();
		}
		this.viewTypeCount = position;
		this.extras = new Bundle();
		this.extras.putString(CellRenderer.CellAttribute.MONTH_CHAR.name(), context.getString(R.string.month_char));
		this.extras.putString(CellRenderer.CellAttribute.DAY_CHAR.name(), context.getString(R.string.day_char));
		this.extras.putString(CellRenderer.CellAttribute.EMPTY_TITLE.name(), context.getString(R.string.no_title));
		this.extras.putBoolean(CellRenderer.CellAttribute.DARK_BG_COLOR.name(), false);
		this.extras.putBoolean(CellRenderer.CellAttribute.WITH_DATE.name(), showsDate());
		this.extras.putBoolean(CellRenderer.CellAttribute.WITH_MONTH.name(), showsMonth());
		this.painter = new CalendarPresence(context);
	}

	public boolean isCalendarNameVisible(VisibilityMode setting) {
		Context context = getContext();
		EventManager eventManager = getConfig();
		// With null or AUTO, names show only when the manager reports at least four events, so
		// three events hide them; otherwise only SHOW makes them visible.
		if(setting == null || (VisibilityMode.AUTO.equals(setting))) {
			return (eventManager.getEvents(context).size() >= 4);
		} else {
			return VisibilityMode.SHOW.equals(setting);
		}
	}

	public boolean isAttachVisible(EventItem item, VisibilityMode visible) {
		if(visible == null || VisibilityMode.AUTO.equals(visible)) {
			// With null or AUTO, the attachment shows only when the event's shared flag is true; a
			// null item, event or flag counts as hidden.
			return (item!=null && item.event!=null && item.event.shared!=null && item.event.shared);
		}
		return VisibilityMode.SHOW.equals(visible);
	}
	@Override
	public int getItemViewType(int position) {
		final EventItem type = getItem(position);
		final String title = type.event.type;
		CellRenderer renderer = typeRegistry.findRenderer(title);
		// The renderer must be one listed by getRenderers, or unboxing the null base throws.
		int base = positionByType.get(renderer);
		return base + renderer.getItemViewType(type.event);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventItem item = getItem(position);
		CellRenderer renderer = typeRegistry.findRenderer(item.event.type);
		Integer id = getTargetDay(item.event);
		// A null day removes TARGET_DAY; a non-null day is written only when it differs from the
		// stored value, with -1 meaning none stored.
		if(id == null) {
			extras.remove(CellRenderer.CellAttribute.TARGET_DAY.name());
		} else if(id != null && extras.getInt(CellRenderer.CellAttribute.TARGET_DAY.name(), -1) != id) {
			extras.putInt(CellRenderer.CellAttribute.TARGET_DAY.name(), id);
		}

		// A recycled view comes back only for the same view type, so it was built by this same
		// renderer.
		if(convertView == null) {
			convertView = renderer.createView(getContext(), getInflater(), item.event, parent);
		}
		ContentViewBinder.scaleView(convertView);
		renderer.bindView(getContext(), getInflater(), extras, item.event, convertView, ThemeManager.getInstance().getTheme(), null);
		// reset listener to ensure separation
		convertView.setOnClickListener(null);
		convertView.setOnLongClickListener(null);
		convertView.setOnClickListener(this);
		convertView.setOnLongClickListener(this);
		convertView.setTag(R.id.vtag_item, item);

		Drawable backgroundDrawable = convertView.getBackground();
		// A background that is already a StateListDrawable is kept; any other non-null background
		// is logged and replaced, as is a missing one.
		if(backgroundDrawable == null || !(backgroundDrawable instanceof StateListDrawable)) {
			if(backgroundDrawable != null)
				Log.i(EventListAdapter.class.getSimpleName(), backgroundDrawable.toString());
			convertView.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
		}
		return convertView;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Also clears the painter and invalidates the renderer registry after observers are
		// notified.
		painter.clear();
		typeRegistry.invalidate();
	}

	@Override
	public void onClick(View v) {
		EventItem add_ = (EventItem)v.getTag(R.id.vtag_item);
		BaseAdapter adapter = getAdapter();
		// ListItemCallback is tested first, so a holder implementing both interfaces only receives
		// ListItemCallback calls.
		if(adapter instanceof ListItemCallback) {
			ListItemCallback callback = (ListItemCallback) adapter;
			// A placeholder chooses its kind from the item, task first, then diary, else schedule,
			// and passes its event's begin day.
			if(add_.placeholder) {
				if(add_.isTask()) {
					callback.onItemSelected(this, add_.event.beginDay, EventKind.TASK);
				} else if(add_.isDiary()) {
					callback.onItemSelected(this, add_.event.beginDay, EventKind.DIARY);
				} else {
					callback.onItemSelected(this, add_.event.beginDay, EventKind.SCHEDULE);
				}
			} else {
				callback.onItemEdited(this, add_.event.id, add_.event.source, add_.event.beginMillis, add_.event.endMillis, add_.event);
			}
		} else if(adapter instanceof ItemActionCallback) {
			ItemActionCallback callback = (ItemActionCallback)adapter;
			if(add_.placeholder) {
				if(add_.isTask()) {
					callback.onItemClicked(add_.event.beginDay, EventKind.TASK);
				} else if(add_.isDiary()) {
					callback.onItemClicked(add_.event.beginDay, EventKind.DIARY);
				} else {
					callback.onItemClicked(add_.event.beginDay, EventKind.SCHEDULE);
				}
			} else {
				callback.onItemAdded(add_.event.id, add_.event.source, add_.event.beginMillis, add_.event.endMillis, add_.event);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		EventItem add = (EventItem) v.getTag(R.id.vtag_item);
		BaseAdapter adapter = getAdapter();
		if(adapter instanceof CalendarChangeListener) {
			CalendarChangeListener callback = (CalendarChangeListener)adapter;
			// Placeholders are not consumed, so the default long click handling applies to them.
			if(add.placeholder) {
				return false;
			}
			if("google".equals(add.event.source)) {
				callback.onCalendarChanged(new CalendarId(db.CalendarType.GOOGLE_CALENDARS, add.event.calendarId));
				return true;
			}
			callback.onCalendarChanged(new CalendarId(add.event.calendarType, add.event.calendarId));
			return true;
		}
		return false;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so the same id names a different item once the list changes.
		return position;
	}
	@Override
	public int getViewTypeCount() {
		return viewTypeCount;
	}
	protected void clearRefreshPending() {
		refreshPending = false;
	}
	protected void clearRebindPending() {
		rebindPending = false;
	}
	protected void setRefreshPending() {
		refreshPending = true;
	}
	protected void setRebindPending() {
		rebindPending = true;
	}
	public VisibilityMode getCalendarNameSetting() {
		// Converts the stored integer preference into a VisibilityMode.
		return VisibilityMode.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_eventlist_attach_calendar_name"));
	}

	public VisibilityMode getEditorSetting() {
		return VisibilityMode.valueOfSelf(GeneralPreferences.getInstance().getLegacyInteger("display_setting_eventlist_attach_editor"));
	}
	@Override
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public int getPositionForSection(int section) {
		// There is a single section, holding this adapter, and every position maps to section 0.
		return 0;
	}
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	@Override
	public Object[] getSections() {
		return new Object[]{this};
	}
	protected abstract EventManager getConfig();
	public final BaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * Day given to renderers as TARGET_DAY; null removes it.
	 */
	protected Integer getTargetDay(EventData event) {
		return EventDisplayUtils.getSortPosition(event);
	}
	protected boolean isRefreshPending() {
		return refreshPending;
	}
	protected boolean isRebindPending() {
		return rebindPending;
	}
	protected boolean showsDate() {
		return false;
	}
	protected boolean showsMonth() {
		return false;
	}
	/**
	 * ListViewに表示するItemを非同期でロードするタスククラスです。
	 */
	public abstract class ItemLoadTask extends ParallelAsyncTask<Void, Void, Set<EventItem>> {
		private final WeakReference<Context> contextRef;
		private final WeakReference<EventListAdapter> ownerRef;
		public ItemLoadTask(Context context, EventListAdapter owner) {
			this.contextRef = new WeakReference<Context>(context);
			this.ownerRef = new WeakReference<EventListAdapter>(owner);
		}
		/** The context given at construction, or null once it has been collected. */
		protected Context getHostContext() {
			return contextRef.get();
		}
		@Override
		protected void onCancelled() {
			// On cancel the refresh flag is cleared; a pending rebind is cleared and then served
			// through refresh2 when the owner is Refreshable.
			super.onCancelled();
			EventListAdapter owner = getOwner();
			if(owner != null) {
				owner.clearRefreshPending();
				if(owner.isRebindPending()) {
					owner.clearRebindPending();
					if(owner instanceof Refreshable) {
						((Refreshable)owner).refresh2();
					}
				}
			}
		}

		@Override
		protected Set<EventItem> doInBackground(Void... params) {
			// Tasks that share the lock object load one at a time; a collected context gives a
			// null result.
			synchronized (getLock()) {
				Context context = getContext();
				if (context == null) {
					return null;
				}
				return loadItems(context);
			}
		}
		@Override
		protected void onResult(Set<EventItem> result) {
			super.onResult(result);
			EventListAdapter owner = getOwner();
			if (owner != null) {
				// The list is cleared even for a null result, so a load whose context was
				// collected leaves the owner empty; a collected owner drops the result.
				owner.clear();
				if(result != null) {
					owner.addAll2(result);
				}
				owner.notifyDataSetChanged();
				owner.clearRefreshPending();
				if(owner.isRebindPending()) {
					owner.clearRebindPending();
					if(owner instanceof Refreshable) {
						((Refreshable)owner).refresh2();
					}
				}
			}
		}
		protected EventListAdapter getOwner() {
			return ownerRef.get();
		}
		protected Context getContext() {
			return contextRef.get();
		}
		/**
		 * Runs on the background thread under getLock; a null return leaves the list empty.
		 */
		protected abstract Set<EventItem> loadItems(Context context);
		protected abstract Object getLock();
	}
}
