/*
 * A list view that takes over its own scroll events and replaces smooth scrolling to a position
 * with a stepped scroll driven from a background thread. Outside scroll listeners are stored in a
 * view tag and called back from onScroll and onScrollStateChanged, so the view stays registered as
 * its own listener. The worker thread posts each step to the UI thread and waits on a semaphore.
 * That semaphore is released when scrolling goes idle or when the user touches the list. A
 * class-wide lock guards the smoothScrolling flag, so only one stepped scroll runs at a time.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import calendar2.TagKeys;

import com.quatefen.sdk_ui.widget.JListView;

import app.theme.ThemeManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import app.util.AppUtils;

public class ScrollableListView extends JListView implements AbsListView.OnScrollListener {
	private boolean smoothScrolling = false;
	/**
	 * Starts at zero permits, and each release wakes the worker for one step. The worker drains it
	 * before stepping, so releases left over from earlier scrolls cannot end a wait early.
	 */
	private Semaphore scrollPermits;
	
	public ScrollableListView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		this.scrollPermits = new Semaphore(0);
		// Registered through super because the overridden setOnScrollListener only stores the
		// listener in a tag.
		super.setOnScrollListener(this);
	}
	
	@Override
	public int getSolidColor() {
		// The fading edge takes the current theme's header background color.
		return ThemeManager.getInstance().getTheme().header_back_color;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Forwards to the listener that setOnScrollListener stored; without one, nothing is
		// called.
		Object listener = super.getTag(TagKeys.scrollListener);
		if (listener != null && listener instanceof OnScrollListener) {
			((OnScrollListener)listener).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		Object listener = super.getTag(TagKeys.scrollListener);
		if (listener != null && listener instanceof OnScrollListener) {
			((OnScrollListener)listener).onScrollStateChanged(view, scrollState);
		}
		
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// スクロールが完了したらPermitsを解放
			if (this.smoothScrolling) {
				// Releases only while a stepped scroll is running, which lets the worker compute
				// its next step.
				this.scrollPermits.release();
			}
			break;
        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            // ユーザ操作開始を検出
			if (this.smoothScrolling) {
				// スクロールを中止する為Permitsを解放
				this.smoothScrolling = false;
				// The flag is cleared before the release, so the woken worker skips further steps
				// and only posts the final smoothScrollToPositionFromTop.
				this.scrollPermits.release();
			}
            break;
        case OnScrollListener.SCROLL_STATE_FLING:
            // スクロール時
            break;
		default:break;
		}
	}
	
	@Override
	public void smoothScrollToPosition(final int position) {
		// The check and the set happen under one lock shared by every instance, so a call made
		// while a scroll runs returns at once.
		synchronized (ScrollableListView.class) {
			if (this.smoothScrolling) return;
			this.smoothScrolling = true;
		}
		final WeakReference<ListView> viewRef = new WeakReference<ListView>(this);
		// Each step is one view height, signed by direction: with height 800 and first visible 10,
		// position 50 gives +800 and position 3 gives -800.
		int scrollBy = (position >= this.getFirstVisiblePosition()) ? this.getHeight() : -this.getHeight();
		final int offset = scrollBy;
		Thread scrollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (ScrollableListView.class) {
					// If a touch cleared the flag before the thread ran, it does nothing.
					if (!smoothScrolling) return;
				}
				try {
					ListView view = viewRef == null ? null : viewRef.get();
					if (view == null) return;
					
					scrollPermits.drainPermits();
					while (true) {
						if (smoothScrolling) {
							// 小刻みにスクロール
							int dest = 0;
							if (offset < 0) {
								// Here position is at least the first visible index, so the loop's
								// first check sets dest to 0.
								if (position >= view.getFirstVisiblePosition()) {
									// positionに達したら0、子ビューが無ければそこまでの高さを使う
									for (int i=view.getFirstVisiblePosition(); ; i--) {
										if (i <= position) {
											dest = 0;
											break;
										}
										View v = view.getChildAt(i);
										if (v == null) {
											break;
										}
										dest -= v.getHeight();
									}
								} else {
									dest = offset;
								}
								// 先頭に到達していたらdestを0にする
								dest = view.getFirstVisiblePosition() <= 0 ? 0 : dest;
							} else {
								// Sums the heights of the children above the target, for example
								// first visible 10, target 12 and heights 100 and 120 give 220; a
								// missing child keeps the partial sum.
								if (position <= view.getLastVisiblePosition()) {
									// positionに達したら0、子ビューが無ければそこまでの高さを使う
									for (int i=view.getFirstVisiblePosition(); ; i++) {
										if (i >= position) {
											dest = 0;
											break;
										}
										View v = view.getChildAt(i - view.getFirstVisiblePosition());
										if (v == null) {
											break;
										}
										dest += v.getHeight();
									}
								} else {
									// Target lies past the last visible item, so the list moves a
									// full page.
									dest = offset;
								}
								// 最後に到達していたらdestを0にする
								dest = (view.getLastVisiblePosition() >= (view.getCount() - 1)) ? 0 : dest;
							}
							
							// A non-zero step is posted to the UI thread, then the loop waits for
							// idle or touch and recomputes from the new positions.
							if (dest != 0) {
								final int scrollBy = dest;
								Handler handler = view.getHandler();
								// A detached view has no handler; returning here still runs
								// finally, which clears the flag.
								if (handler == null) return;
								handler.post(new Runnable() {
									public void run() {
										ListView view = viewRef == null ? null : viewRef.get();
										if (view != null) {
											view.smoothScrollBy(scrollBy, 0);
										}
									}
								});
								// スクロール完了待機
								try {
									scrollPermits.acquire();
								} catch (InterruptedException e) {}
								continue;
							}
						}
						// positionまでnearScroll
						Handler handler = view.getHandler();
						if (handler == null) return;
						handler.post(new Runnable() {
							public void run() {
								ListView view = viewRef == null ? null : viewRef.get();
								if (view != null) {
									view.smoothScrollToPositionFromTop(position, 0);
								}
							}
						});
						break;
					}
				} finally {
					// Runs on every exit path, so the next smoothScrollToPosition call can start.
					synchronized (ScrollableListView.class) {
						// 終了
						smoothScrolling = false;
					}
				}
			}
		});
		AppUtils.installUncaughtHandler(this.getContext(), scrollThread);
		scrollThread.start();
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// A null listener is stored as null and skipped by the forwarding checks.
		super.setTag(TagKeys.scrollListener, listener);
	}

}
