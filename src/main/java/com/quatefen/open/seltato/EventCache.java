/*
 * Loads calendar events once on a background AsyncTask and keeps the first successful result for
 * all later callers. load answers at once from cachedResult when it is set; otherwise startLoad
 * queues the caller and starts a single LoadTask, and callers arriving during a run only join the
 * queue. When the task ends, onPostExecute maps its result to onSuccess or onError on the wrapper
 * built in startLoad, which clears loadTask and replays that outcome to every queued callback in
 * arrival order. release cancels a running task and drops the queue but keeps any cached result.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;

import java.util.ArrayList;
import java.util.List;

import api.model.Event;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.paging.PageIterator;
import http.HttpTransportFactory;
import json.JsonConverter;

public class EventCache {

	/**
	 * Non-null only while a load is running, so it doubles as the "load in progress" flag that
	 * startLoad checks.
	 */
	private LoadTask loadTask = null;

	/**
	 * Callbacks still waiting for the running task; startLoad adds to it and the task's wrapper
	 * copies and empties it.
	 */
	private final List<LoadCallback> waitingCallbacks = new ArrayList<>();

	private static EventCache instance = null;

	/**
	 * Set only on success; once set, load never starts another task, and release does not clear
	 * it.
	 */
	private EventResult cachedResult = null;

	private EventCache() {	}

	/**
	 * cancel(false) lets doInBackground finish, but a cancelled AsyncTask skips onPostExecute and
	 * reset clears its callback, so queued callers are dropped without being answered.
	 */
	private void cancelLoad(Context context) {
		if (loadTask != null){
			loadTask.cancelTask();
			loadTask = null;
			waitingCallbacks.clear();
		}
	}

	/**
	 * singleton
	 * @return the shared EventCache
	 */
	public static EventCache getInstance() {
		if (instance == null) {
			instance = new EventCache();
		}
		return instance;
	}

	private void startLoad(Context context, LoadCallback callback) {
		// The caller that starts the task is queued first, so it is answered first. A second load
		// while one is running waits for that task and is answered with its result.
		waitingCallbacks.add(callback);
		if (loadTask != null){
			Log.e("SeltatoEvCal", "start() already start. wait");
			return;
		}
		loadTask = new LoadTask(context, new LoadCallback() {
			@Override
			public void onError(Context context, int resultCode, String message) {
				// Clearing the field before the callback lets the next load start a new task.
				loadTask = null;
				// Copying and clearing before the loop means a callback that calls load again gets
				// a fresh queue and a new task instead of changing the list being iterated.
				List<LoadCallback> waiting = new ArrayList<>(waitingCallbacks);
				waitingCallbacks.clear();
				for (LoadCallback other : waiting) {
					if (other != null) {
						other.onError(context, resultCode, message);
					}
				}
			}

			@Override
			public void onSuccess(Context context, EventResult result) {
				loadTask = null;
				List<LoadCallback> waiting = new ArrayList<>(waitingCallbacks);
				waitingCallbacks.clear();
				for (LoadCallback other : waiting) {
					if (other != null) {
						other.onSuccess(context, result);
					}
				}
			}
		});
		// The pool executor keeps this load from waiting behind other AsyncTasks on the default
		// serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * On a cache hit the callback runs synchronously inside this call, before load returns.
	 */
	public void load(Context context, final LoadCallback callback) {
		if (cachedResult != null) {
			callback.onSuccess(context, cachedResult);
			return;
		}
		startLoad(context, new LoadCallback() {
			@Override
			public void onError(Context context, int resultCode, String message) {
				// Every failure code from the task (-1, -9998, -9999) reaches the caller as -9000
				// with one fixed message.
				callback.onError(context, -9000, "cannot get from cache1.");
			}

			@Override
			public void onSuccess(Context context, EventResult result) {
				// キャッシュする
				cachedResult = result;
				callback.onSuccess(context, result);
			}
		});
	}

	public void release(Context context) {
		cancelLoad(context);
	}

	/**
	 * Holds the Context and callback only until reset, so a finished or cancelled task keeps
	 * neither alive.
	 */
	private static class LoadTask extends AsyncTask<Void, Void, EventResult> {
		private Context context;
		private LoadCallback callback;

		public LoadTask(Context context, LoadCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		private void reset() {
			this.context = null;
			this.callback = null;
		}

		/**
		 * Returns null on any exception, so a partly read list is never reported.
		 */
		private List<Event> loadEvents() {
			List<Event> events = new ArrayList<>();

			PageIterator<Event> iterator;
			try {
				CooperationCredentialStore credentialStore = new CooperationCredentialStore(context,
						HttpTransportFactory.create(), new JsonConverter());

				TokenStoreContext tokenStoreContext = new TokenStoreContext(context, credentialStore);
				String accountId = QuatefenApplication.getInstance().getAccountName();
				CalendarApiClient api = new CalendarApiClient(tokenStoreContext, accountId);
				// The trailing 1000L makes the span arithmetic long: 60*60*24*60 is 5,184,000, and
				// times 1000 gives 5,184,000,000 ms, which would overflow an int.
				long now = System.currentTimeMillis();
				// events from one day ago up to sixty days ahead
				iterator = api.listEventsByDatetime("5897e941e4b012ceb8bfeb86",
						now - 60 * 60 * 24 * 1000L, now + 60 * 60 * 24 * 60 * 1000L, false);
				// A null iterator leaves the list empty rather than null, which onPostExecute
				// later reports as -9998.
				if (iterator != null) {
					while (iterator.hasNext()) {
						events.add(iterator.next());
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				events = null;
			}
			return events;
		}

		public void cancelTask() {
			super.cancel(false);
			reset();
		}

		@Override
		protected EventResult doInBackground(Void... params) {
			EventResult result = new EventResult();
			result.events = loadEvents();
			if (result.events != null) {
				result.code = 0;
				result.message = "OK";
			} else {
				result.code = -1;
				result.message = "cannot get calendar events.";
			}
			return result;
		}

		@Override
		protected void onPostExecute(EventResult eventResult) {
			if (callback != null) {
				if (eventResult == null) {
					callback.onError(context, -9999, "critical error");
				} else if (eventResult.code != 0){
					callback.onError(context, eventResult.code, eventResult.message);
				} else {
					if (eventResult.events == null || eventResult.events.isEmpty()) {
						callback.onError(context, -9998, "item size is zero");
					} else {
						callback.onSuccess(context, eventResult);
					}
				}
			}
			// Clearing after delivery drops the Context reference once the outcome has been
			// reported.
			reset();
		}
	}

	public static class EventResult {
		public int code;
		public String message;
		public List<Event> events;
	}

	public interface LoadCallback {
		/**
		 * Called with the same EventResult that is cached, so changes to its list affect later
		 * callers.
		 */
		void onSuccess(Context context, EventResult result);
		void onError(Context context, int resultCode, String message);
	}
}
