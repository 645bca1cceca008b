/*
 * Sticky-header list that passes clear and lifecycle events to its adapter by capability. A
 * LifecycleCallback adapter handles start, resume and stop itself; otherwise resume tries
 * Reloadable before Refreshable, and start and stop fall back to Refreshable. The adapter is
 * cleared on detach, and the list refreshes when its width changes between two positive values.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.util.AttributeSet;

import app.paging2.Clearable;
import app.paging2.LifecycleCallback;
import app.paging2.Refreshable;
import app.paging2.Reloadable;

import com.quatefen.open.widget.JStickyHeaderListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TimeviewListView extends JStickyHeaderListView implements Clearable, LifecycleCallback {

	public TimeviewListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeviewListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void clear() {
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
		// For adapters that are not LifecycleCallback, resume prefers reload over refresh2.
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
		// Ignores the first sizing pass, where oldw is 0, and changes that keep the width, such as
		// 480x800 to 480x600.
		if(w>0 && oldw>0 && w!=oldw) {
			this.refresh();
		}
	}
}
