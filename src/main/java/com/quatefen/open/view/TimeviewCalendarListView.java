/*
 * Sticky-header list that forwards clear and lifecycle calls to its adapter, using the first
 * capability the adapter has: LifecycleCallback first, then Reloadable on resume only, then
 * Refreshable. Detaching from the window clears the adapter. When the width changes between two
 * positive values, the list refreshes and then, in a task posted to its handler, reselects the
 * CompositeAdapter's selected day.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.util.AttributeSet;

import app.recommend.CompositeAdapter;
import app.paging2.Clearable;
import app.paging2.LifecycleCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;

import com.quatefen.open.widget.JStickyHeaderListView;

import java.lang.ref.WeakReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TimeviewCalendarListView extends JStickyHeaderListView implements Clearable, LifecycleCallback {

	public TimeviewCalendarListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public TimeviewCalendarListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
	}

	@Override
	public void clear() {
		// Adapters that do not implement Clearable are left untouched.
		StickyListHeadersAdapter adapter = getAdapter();
		if(adapter instanceof Clearable) {
			((Clearable)adapter).clear();
		}
	}

	@Override
	public void onStart() {
		StickyListHeadersAdapter adapter = getAdapter();
		if(adapter instanceof LifecycleCallback) {
			((LifecycleCallback)adapter).onStart();
		} else if(adapter instanceof Refreshable) {
			((Refreshable)adapter).refresh2();
		}
	}

	@Override
	public void onResume() {
		StickyListHeadersAdapter adapter = getAdapter();
		if(adapter instanceof LifecycleCallback) {
			((LifecycleCallback)adapter).onResume();
		} else if(adapter instanceof Reloadable) {
			((Reloadable)adapter).reload();
		} else if(adapter instanceof Refreshable) {
			((Refreshable)adapter).refresh2();
		}
	}

	@Override
	public void onStop() {
		StickyListHeadersAdapter adapter = getAdapter();
		// Even on stop, an adapter without lifecycle support but with Refreshable is refreshed.
		if(adapter instanceof LifecycleCallback) {
			((LifecycleCallback)adapter).onStop();
		} else if(adapter instanceof Refreshable) {
			((Refreshable)adapter).refresh2();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		this.clear();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips the first sizing pass (oldw 0), zero widths and changes that keep the width; for
		// example 720 to 1280 wide refreshes, while 0 to 720 does not.
		if(w<=0 || oldw<=0 || w==oldw) {
			return;
		}
		refresh();
		// The posted task holds the list only through a weak reference and does nothing if the
		// list has been collected. It runs after the current message, so after refresh() has
		// returned.
		final WeakReference<TimeviewCalendarListView> listRef = new WeakReference<>(this);
		this.getHandler().post(new Runnable() {
			@Override
			public void run() {
				StickyListHeadersListView list = listRef.get();
				if(list==null) {
					return;
				}
				StickyListHeadersAdapter adapter = list.getAdapter();
				if(adapter instanceof CompositeAdapter) {
					CompositeAdapter ca = (CompositeAdapter) adapter;
					Integer selectedId = ca.getSelectedId();
					// Only an existing selection is restored; the true flag is passed on to
					// selectCalendarDay.
					if(selectedId!=null) {
						ca.selectCalendarDay(selectedId, true);
					}
				}
			}
		});
	}
}
