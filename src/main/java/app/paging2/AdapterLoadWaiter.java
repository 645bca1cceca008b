/*
 * Waits on a background thread until each adapter passed to the constructor has reported once
 * through onAdapterChanged or onAdapterAttached, or until three minutes pass, then posts the
 * result callback to the given Handler. Each adapter's flag in adapterStates flips from false to
 * true at most once and counts the latch down, so with distinct adapters the latch reaches zero
 * once all flags are true. On timeout onAdapterDetached marks the rest and sets timedOut.
 * Subclasses hook onAllLoaded, which runs after every single mark, and onFinished, which runs on
 * the worker thread.
 */
package app.paging2;

import android.os.Handler;
import android.util.Log;
import android.widget.ListAdapter;

import agreement.AppUtils;
import app.util.BuildConfigReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AdapterLoadWaiter implements ListAdapterListener {
	private static final String TAG = "z0";

	public interface ResultCallback {
		void onResult(boolean timeout);
	}

	private final Handler handler;
	/**
	 * With an empty adapter list the count is zero, so await returns at once and the callback
	 * receives false.
	 */
	private final CountDownLatch latch;
	private final Map<ListAdapter, Boolean> adapterStates = new HashMap<>();
	/**
	 * Set only by onAdapterDetached; read once by the worker thread after the wait and handed to
	 * the callback.
	 */
	private boolean timedOut = false;

	public AdapterLoadWaiter(Handler handler, List<ListAdapter> adapters) {
		this.handler = handler;
		this.latch = new CountDownLatch(adapters.size());
		for(ListAdapter adapter : adapters) {
			adapterStates.put(adapter, false);
		}
	}

	public final void awaitThenCallback(final ResultCallback callback) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Wait up to three minutes; on timeout the remaining adapters are marked as done
					if(!latch.await(180000L, TimeUnit.MILLISECONDS)) {
						onAdapterDetached();
					}
					// Copied to a final local so the posted Runnable captures the value as it
					// stood right after the wait.
					final boolean timedOut = AdapterLoadWaiter.this.timedOut;
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(timedOut);
						}
					});
					// Runs on the worker thread right after posting, so it may complete before the
					// callback runs on the handler's thread.
					onFinished(false);
				} catch (InterruptedException e) {
					if (BuildConfigReader.debug) {
						Log.e(TAG, "Failed to wait on callback.", e);
					}
					// An interrupted wait is reported to the callback as a timeout.
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(true);
						}
					});
					onFinished(true);
				} catch (Throwable e) {
					// Any other failure skips the callback; onFinished(true) runs and the error is
					// rethrown on the worker thread.
					onFinished(true);
					throw e;
				}
			}
		});
		app.util.AppUtils.installHandler(thread);
		thread.start();
	}

	protected void onFinished(boolean error) {
	}

	protected void onAllLoaded(Map<ListAdapter, Boolean> states) {
	}

	@Override
	public final void onAdapterChanged(ListAdapter adapter) {
		// The unlocked check skips the lock for unknown or already marked adapters; it is repeated
		// inside the lock so two threads reporting the same adapter count down only once.
		if(adapterStates.containsKey(adapter) && !adapterStates.get(adapter)) {
			synchronized (this) {
				if (adapterStates.containsKey(adapter) && !adapterStates.get(adapter)) {
					adapterStates.put(adapter, true);
					latch.countDown();
					// onAllLoaded runs directly when already on the main thread, otherwise through
					// the handler, and receives the live map after each individual mark.
					if (AppUtils.isMainThread()) {
						onAllLoaded(adapterStates);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onAllLoaded(adapterStates);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public final void onAdapterAttached(ListAdapter adapter) {
		if(adapterStates.containsKey(adapter) && !adapterStates.get(adapter)) {
			synchronized (this) {
				if (adapterStates.containsKey(adapter) && !adapterStates.get(adapter)) {
					adapterStates.put(adapter, true);
					latch.countDown();
					if (AppUtils.isMainThread()) {
						onAllLoaded(adapterStates);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								onAllLoaded(adapterStates);
							}
						});
					}
				}
			}
		}
	}

	@Override
	public void onAdapterDetached() {
		timedOut = true;
		synchronized (this) {
			for(Map.Entry<ListAdapter, Boolean> entry : adapterStates.entrySet()) {
				if(!entry.getValue()) {
					// Replacing the value of an existing HashMap key is not a structural change,
					// so marking entries here while iterating keeps the loop valid; the lock is
					// reentrant, so the nested synchronized block proceeds.
					onAdapterChanged(entry.getKey());
				}
			}
		}
	}

}
