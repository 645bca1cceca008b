/*
 * Extends the item list with a trailing "more" row, a "+" blank cell for events whose rowId is -2,
 * and a typed placeholder for today. The more row has its own extra view type and stays last,
 * because bulk additions at the end are inserted in front of it. MoreItemLoadTask fills the list
 * first. It then appends the more row and the placeholder, depending on its flags and abstract
 * checks.
 */
package app.paging2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatefen.agenda.R;
import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_ui.widget.JTextView;

import app.astro.CalendarColors;
import app.astro.DateTimeUtil;
import app.calendar.view2.EventItem;
import app.event.recur.EventData;
import app.icon.SelectorIconDrawable;
import app.settings.ToolbarAction;
import app.theme.ThemeManager;
import agreement.ContentViewBinder;
import calendar.model.EventKind;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Set;

public abstract class MoreEventListAdapter extends EventListAdapter {
	public MoreEventListAdapter(Context context) {
		super(context);
	}

	protected int getMoreLayout() {
		return R.layout.item_list_more;
	}
	public void addMore() {
		// Does nothing when a more row is already last, so repeated calls leave only one.
		if(!isMoreLast()) {
			appendItem(new MoreItem());
		}
	}
	public void addMoreCounted(int count) {
		if(!isMoreLast()) {
			appendItem(new MoreItem(count));
		}
	}
	public void addTypedItem(EventKind type) {
		// The placeholder is dated to today's Julian day and tagged with the given kind;
		// appendItem adds it even after a more row.
		EventItem add = EventItem.createSpecialTwo(DateTimeUtil.getTodayJulianDay());
		add.event.kind = type.value();
		appendItem(add);
	}
	protected boolean isMoreLast() {
		int count = getCount();
		// An empty list counts as not ending in a more row.
		EventItem lastItem = (count <= 0) ? null : getItem(count-1);
		return (lastItem instanceof MoreItem);
	}

	@Override
	public int getViewTypeCount() {
		// The extra number, equal to the inherited count, is reserved for more rows; for example,
		// 5 renderer types become 6, with more rows as type 5.
		return super.getViewTypeCount()+1;
	}
	@Override
	public int getItemViewType(int position) {
		if(getItem(position) instanceof MoreItem) {
			return getViewTypeCount()-1;
		}
		return super.getItemViewType(position);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventItem add = getItem(position);
		// Events with rowId -2 get a blank "+" cell with only a click listener, which reaches the
		// inherited onClick through the tag.
		if(add.event != null && add.event.rowId != null && add.event.rowId == -2) {
			// Fill blank item
			if(convertView == null) {
				convertView = getInflater().inflate(R.layout.item_list_blank, null, false);
			}
			TextView text = (TextView)convertView.findViewById(R.id.text);
			text.setText("+");
			ContentViewBinder.scaleView(convertView);
			convertView.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
			text.setTextColor(CalendarColors.withAlpha(ThemeManager.getInstance().getTheme().title_color, 128));
			convertView.setTag(R.id.vtag_item, add);
			convertView.setOnClickListener(null);
			convertView.setOnClickListener(this);
			return convertView;
		}
		if(!(add instanceof MoreItem)) {
			return super.getView(position, convertView, parent);
		}
		MoreItem more = (MoreItem)add;
		if(convertView == null) {
			convertView = getInflater().inflate(getMoreLayout(), null, false);
		}
		// The listeners hold the adapter weakly, so a view kept elsewhere does not keep it alive;
		// a click after collection does nothing.
		final WeakReference<MoreEventListAdapter> adapterRef = new WeakReference<MoreEventListAdapter>(this);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreEventListAdapter adapter = adapterRef.get();
				if(adapter != null) {
					adapter.onMoreClicked();
				}
			}
		});
		JTextView moreText = (JTextView)convertView.findViewById(R.id.more);
		if(moreText != null) {
			// A count above 0 is shown in the text; 0, the default from the no-argument MoreItem,
			// shows the plain label.
			if(more.count > 0) {
				moreText.setText(getContext().getString(R.string.view_more_count, more.count));
			} else {
				moreText.setText(R.string.view_more);
			}
		}
		JToolbarButton moreButton = (JToolbarButton)convertView.findViewById(R.id.setting);
		if(moreButton != null) {
			moreButton.setToolbarInfo(new ToolbarItem(ToolbarAction.PREFERENCES, R.string.toolbar_select, R.drawable.ic_toolbar_settings).setVisible(false).setPinned(true));
			moreButton.setPadding((int) ThemeManager.getInstance().getLayout().dpToPx(4.0F));
			moreButton.setIconColor(ThemeManager.getInstance().getPalette().getIconColor());
			moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MoreEventListAdapter adapter = adapterRef.get();
					if(adapter != null) {
						adapter.onSettingClicked();
					}
				}
			});
		}
		ContentViewBinder.scaleView(convertView);
		convertView.setBackgroundDrawable(new SelectorIconDrawable(getContext()));
		convertView.setTag(R.id.vtag_item, more);
		return convertView;
	}
	protected abstract void onMoreClicked();
	protected abstract void onSettingClicked();

	@Override
	public boolean addAllAt(int position, Collection<? extends EventItem> src) {
		try {
			// Example: with four items and a more row last, position 4 inserts at 3 so the more
			// row stays last. onItemsAdded runs in finally, even when the insert throws.
			int count = getCount();
			if(position == count && isMoreLast()) {
				return addItemsAt(count - 1, src);
			}
			return addItemsAt(position, src);
		} finally {
			onItemsAdded();
		}
	}
	@Override
	public boolean addAll2(Collection<? extends EventItem> src) {
		return addAllAt(getCount(), src);
	}
	@Override
	public void clear() {
		// Routed through refreshBase, which calls the base clear directly.
		refreshBase();
	}

	protected abstract void onItemsAdded();

	/**
	 * These helpers call the base class directly and bypass the overrides here, so addItemsAt does
	 * not re-enter addAllAt.
	 */
	protected boolean appendItem(EventItem item) {
		return super.addItem(item);
	}
	protected boolean addItemsAt(int position, Collection<? extends EventItem> collection) {
		return super.addAllAt(position, collection);
	}
	protected void refreshBase() {
		super.clear();
	}

	protected class MoreItem extends EventItem {
        /**
         * Number shown on the more row; 0 means no count is shown.
         */
        public int count = 0;

        public MoreItem() {
            super(new EventData());
        }

        public MoreItem(int count) {
            super(new EventData());
            this.count = count;
        }
    }

	public abstract class MoreItemLoadTask extends ItemLoadTask {
		private final boolean withCount;
		private final boolean moreEnabled;

		public MoreItemLoadTask(Context context, MoreEventListAdapter adapter, boolean enableMore, boolean withCount) {
			super(context, adapter);
			this.moreEnabled = enableMore;
			this.withCount = withCount;
		}

		@Override
		protected void onResult(Set<EventItem> result) {
			EventListAdapter adapter = getOwner();
			// For a MoreEventListAdapter owner, the items go in first. Then one more row is added,
			// counted when withCount is set, else plain when more is enabled, but only when
			// isNonEmpty. Then the placeholder is added if isSettingRequired. Any other owner gets
			// the ItemLoadTask handling.
			if(adapter instanceof MoreEventListAdapter) {
				adapter.clear();
				if(result != null) {
					adapter.addAll2(result);
				}
				if(withCount && isNonEmpty()) {
					((MoreEventListAdapter)adapter).addMoreCounted(getMoreCount());
				}else if(moreEnabled && isNonEmpty()) {
					((MoreEventListAdapter)adapter).addMore();
				}
				if(isSettingRequired()) {
					((MoreEventListAdapter)adapter).addTypedItem(getSettingType());
				}
				// Notifying and the pending-flag steps match ItemLoadTask: the refresh flag is
				// cleared, and a pending rebind leads to refresh2.
				adapter.notifyDataSetChanged();
				adapter.clearRefreshPending();
				if(adapter.isRebindPending()) {
					adapter.clearRebindPending();
					if(adapter instanceof Refreshable) {
						((Refreshable)adapter).refresh2();
					}
				}
			} else {
				super.onResult(result);
			}
		}
		protected abstract boolean isSettingRequired();
		protected abstract EventKind getSettingType();
		protected abstract boolean isNonEmpty();
		protected abstract int getMoreCount();
		protected boolean isMoreEnabled() {
			return moreEnabled;
		}
	}
}
