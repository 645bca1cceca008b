/*
 * Adapts a database cursor of event rows to list cells. For each row it picks a CellRenderer by
 * the event's type, and that renderer creates and binds the view. The constructor gives each
 * renderer a contiguous range of view type numbers and fills one shared Bundle of display
 * attributes that every bind reuses. Clicks and long clicks go to the BaseAdapter stored through
 * setAdapter, but only when it implements the matching callback interface. CursorLoadTask loads a
 * replacement cursor in the background and swaps it in. It then reruns refresh2 if a refresh was
 * requested while the load ran.
 */
package app.paging2;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import com.quatefen.agenda.R;
import com.quatefen.open.EventManager;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_ui.widget.WeakContextCursorAdapter;

import agreement.ContentViewBinder;
import agreement.ParallelAsyncTask;
import app.astro.EventDisplayUtils;
import app.event.recur.EventData;
import app.icon.SelectorIconDrawable;
import app.theme.CalendarColorSet;
import app.theme.ThemeController;
import app.theme.ThemeManager;
import calendar2.CellRenderer;
import calendar2.RendererRegistry;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public abstract class EventCursorListAdapter extends WeakContextCursorAdapter
		implements SectionIndexer, AdapterHolder, View.OnClickListener, View.OnLongClickListener {
	/**
	 * Set when a refresh is asked for during a load; the load task clears it and calls refresh2
	 * once that load ends or is cancelled.
	 */
	private boolean refreshPending = false;
	/**
	 * Cleared by the load task whenever a load finishes or is cancelled.
	 */
	private boolean rebindPending = false;
    private Boolean firstFlagCache = null;
    private Boolean secondFlagCache = null;
    private Boolean thirdFlagCache = null;
    private Boolean fourthFlagCache = null;
    private Boolean fifthFlagCache = null;
	private BaseAdapter adapter = null;
	private final RendererRegistry typeRegistry;
	/**
	 * Maps each renderer to the first view type number of its range; getItemViewType adds the
	 * renderer's local type to it.
	 */
	private final Map<CellRenderer, Integer> positionByType = new HashMap<CellRenderer, Integer>();
	/** Sum of the renderers' view type counts, added up with the bases in the constructor. */
	private final int viewTypeCount;
	/**
	 * Shared by every bind: the constructor fills the fixed strings and flags, and bindView
	 * changes only TARGET_DAY from row to row.
	 */
	private final Bundle extras;

	/**
	 * getConfig, showsDate and showsMonth are called from this constructor, so subclass overrides
	 * run before the subclass's own fields are assigned.
	 */
	public EventCursorListAdapter(Context context) {
		super(context);
		this.typeRegistry = getConfig().getPluginSet();
		int position = 0;
		// Example: renderers with 2 and 3 view types get bases 0 and 2, and viewTypeCount ends as
		// 5.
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
	}
	/**
	 * Builds a color set from the current theme, with the palette's back color, for the selector
	 * background of each row.
	 */
	private CalendarColorSet createBackground() {
		ThemeController themeController = ThemeManager.getInstance().getController();
		CalendarColorSet theme = new CalendarColorSet(getContext(), themeController.getTheme());
		theme.back_color = themeController.getPalette().getBackColor();
		return theme;
	}

    /**
     * Resets the five flags to null; runs on every notifyDataSetChanged.
     */
    protected synchronized void clearCaches() {
        firstFlagCache = null;
        secondFlagCache = null;
        thirdFlagCache = null;
        fourthFlagCache = null;
        fifthFlagCache = null;
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Each bind reads the row into a fresh EventData, so the event tagged on a view belongs to
		// that view alone.
		EventData event = new EventData();
		EventDataDao.eventRowHandler.readRow(cursor, event);
		CellRenderer renderer = typeRegistry.findRenderer(event.type);
		Integer id = getTargetDay(event);
		// A null day removes TARGET_DAY so the renderer does not see the previous row's day; a
		// non-null day is written only when it differs from the stored one, with -1 standing for
		// none stored.
		if(id == null) {
			extras.remove(CellRenderer.CellAttribute.TARGET_DAY.name());
		} else if(id != null && extras.getInt(CellRenderer.CellAttribute.TARGET_DAY.name(), -1) != id) {
			extras.putInt(CellRenderer.CellAttribute.TARGET_DAY.name(), id);
		}
		ContentViewBinder.scaleView(view);
		renderer.bindView(getContext(), getInflater(), extras, event, view, ThemeManager.getInstance().getTheme(), null);
		// A new selector drawable is created on every bind, so recycled views pick up the current
		// theme.
		view.setBackgroundDrawable(new SelectorIconDrawable(getContext(), createBackground()));

		// Clearing first drops any listener the renderer attached, leaving this adapter as the
		// sole handler; the handlers read the event back from the vtag_item tag.
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		view.setTag(R.id.vtag_item, event);
}

	@Override
	public int getItemViewType(int position) {
		final EventData type = new EventData();
		// The renderer found must be one listed by getRenderers, or the base lookup gives null and
		// unboxing throws. Example: with bases 0 and 2, local type 1 of the second renderer gives
		// 3, which must stay below getViewTypeCount.
		EventDataDao.eventRowHandler.readRow(getItem(position), type);
		final String title = type.type;
		CellRenderer renderer = typeRegistry.findRenderer(title);
		int base = positionByType.get(renderer);
		return base + renderer.getItemViewType(type);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		EventData type = new EventData();
		EventDataDao.eventRowHandler.readRow(cursor, type);
		// newView uses the same renderer choice as getItemViewType, so recycled views always come
		// from the renderer that binds them.
		return typeRegistry.findRenderer(type.type).createView(getContext(), getInflater(), type, parent);
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
        // The flag caches and the renderer registry are reset after observers are notified.
        clearCaches();
		// clear cache
		typeRegistry.invalidate();
	}

	@Override
	public void onClick(View v) {
		EventData add = (EventData) v.getTag(R.id.vtag_item);
		BaseAdapter adapter = getAdapter();
		// A click is ignored unless the holder adapter implements ItemActionCallback.
		if(adapter instanceof ItemActionCallback) {
			((ItemActionCallback)adapter).onItemAdded(add.id, add.source, add.beginMillis, add.endMillis, add);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		EventData add = (EventData) v.getTag(R.id.vtag_item);
		BaseAdapter adapter = getAdapter();
		// Returns true only when the holder handles calendar changes; otherwise the long click is
		// left unconsumed.
		if(adapter instanceof CalendarChangeListener) {
			CalendarChangeListener callback = (CalendarChangeListener)adapter;
			// Events from Google are identified by calendar type; all others by url.
			if("google".equals(add.source)) {
				callback.onCalendarChanged(new CalendarId(db.CalendarType.GOOGLE_CALENDARS, add.calendarId));
				return true;
			}
			callback.onCalendarChanged(new CalendarId(add.calendarType, add.calendarId));
			return true;
		}
		return false;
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
	@Override
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public int getPositionForSection(int section) {
		// There is a single section, holding this adapter, and every position maps to section 0
		// and back.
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
	/**
	 * Supplies the renderer set; it is read once, in the constructor.
	 */
	protected abstract EventManager getConfig();
	public final BaseAdapter getAdapter() {
		return adapter;
	}

	/**
	 * The day handed to renderers as TARGET_DAY; a null result clears it for that row.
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
	/**
	 * Read only once, in the constructor, into the WITH_DATE flag; WITH_MONTH comes from
	 * showsMonth the same way.
	 */
	protected boolean showsDate() {
		return false;
	}
	protected boolean showsMonth() {
		return false;
	}
    /**
     * ListViewに表示するItemを非同期でロードするタスククラスです。
     */
    public abstract class CursorLoadTask extends ParallelAsyncTask<Void, Void, Cursor> {
        /**
         * Weak references let the context and adapter be collected while a load is still running;
         * the getters then return null.
         */
        private final WeakReference<Context> contextRef;
        private final WeakReference<EventCursorListAdapter> ownerRef;
        public CursorLoadTask(Context context, EventCursorListAdapter owner) {
            this.contextRef = new WeakReference<>(context);
            this.ownerRef = new WeakReference<>(owner);
        }
        @Override
        protected void onCancelled() {
            // A cancelled load follows the same flag steps as onResult, but leaves the current
            // cursor in place.
            super.onCancelled();
            EventCursorListAdapter owner = getOwner();
            if(owner != null) {
                owner.clearRebindPending();
                if(owner.isRefreshPending()) {
                    owner.clearRefreshPending();
                    if(owner instanceof Refreshable) {
                        ((Refreshable)owner).refresh2();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Cursor result) {
            if (result != null) {
                result.close();
            }
            super.onPostExecute(result);
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // Loads from tasks that share one lock object run one at a time; a collected context
            // gives a null cursor.
            synchronized (getLock()) {
                Context context = getContext();
                if (context == null) {
                    return null;
                }
                return loadCursor(context);
            }
        }
        @Override
        protected void onResult(Cursor result) {
            super.onResult(result);
            EventCursorListAdapter owner = getOwner();
            if (owner != null) {
                // changeCursor comes before notifyDataSetChanged so rebinding sees the new rows.
                owner.changeCursor(result);
                owner.notifyDataSetChanged();
                owner.clearRebindPending();
                // A refresh requested during this load has its flag cleared first, then runs
                // through refresh2 when the owner is Refreshable.
                if(owner.isRefreshPending()) {
                    owner.clearRefreshPending();
                    if(owner instanceof Refreshable) {
                        ((Refreshable)owner).refresh2();
                    }
                }
            } else if (result != null) {
                // If the owner has been collected, nothing will take the cursor, so it is closed
                // here.
                result.close();
            }
        }
        protected EventCursorListAdapter getOwner() {
            return ownerRef.get();
        }
        protected Context getContext() {
            return contextRef.get();
        }
        /**
         * Runs on the background thread while holding getLock; the cursor it returns becomes the
         * adapter's cursor.
         */
        protected abstract Cursor loadCursor(Context context);
        protected abstract Object getLock();
    }
}
