/*
 * Fetches events from one fixed calendar on a plain Thread, either every event (fetchAll) or a
 * single one by id (fetchOne), and counts those whose stamp is "true". Only one FetchThread runs
 * at a time: while thread is set, startFetch ignores a new request and its callback is never
 * called. run builds a FetchResult, deliver maps it to onError or onSuccess on a wrapper, and the
 * wrapper forwards to the caller and then clears thread so the next fetch can start. Callbacks run
 * on the fetch thread, and nothing is cached between fetches.
 */
package com.quatefen.open.seltato;

import android.content.Context;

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

public class EventLoader {

	/**
	 * Volatile because the wrappers clear it on the fetch thread while callers read it on their
	 * own thread.
	 */
	private volatile FetchThread thread = null;

	private static EventLoader instance = null;

	private EventLoader() {	}

	/**
	 * The interrupt is not checked by loadEvents; the fetch runs on, and deliver finds the
	 * callback cleared and reports nothing.
	 */
	private void cancelFetch(Context context) {
		if (thread != null){
			thread.cancelFetch();
			thread = null;
		}
	}

	/**
	 * singleton
	 * @return the shared EventLoader
	 */
	public static EventLoader getInstance() {
		if (instance == null) {
			instance = new EventLoader();
		}
		return instance;
	}

	/**
	 * A request made while a thread exists is dropped silently, with no error callback.
	 */
	private void startFetch(Context context, String eventId, FetchCallback callback) {
		if (thread == null) {
			// スレッド未起動
			thread = new FetchThread(context, eventId, callback);
			thread.start();
		}
	}

	/**
	 * A null event id makes the thread list every event instead of fetching one.
	 */
	public void fetchAll(Context context, final FetchCallback callback) {
		startFetch(context, null, new FetchCallback() {
			@Override
			public void onError(Context context, int resultCode, String message) {
				callback.onError(context, resultCode, message);
				// Cleared only after the caller's callback returns, so a new fetch started from
				// inside that callback is ignored.
				thread = null;
			}

			@Override
			public void onSuccess(Context context, FetchResult result) {
				callback.onSuccess(context, result);
				thread = null;
			}
		});
	}

	/**
	 * If getEvent returns null the list stays empty, so the caller gets -9998 rather than a
	 * not-found code.
	 */
	public void fetchOne(Context context, final String eventId, final FetchCallback callback) {
		startFetch(context, eventId, new FetchCallback() {
			@Override
			public void onError(Context context, int resultCode, String message) {
				callback.onError(context, resultCode, message);
				thread = null;
			}

			@Override
			public void onSuccess(Context context, FetchResult result) {
				callback.onSuccess(context, result);
				thread = null;
			}
		});
	}

	public void stop(Context context) {
		cancelFetch(context);
	}

	private static class FetchThread extends Thread {
		private Context context;
		private FetchCallback callback;
		private String eventId;

		public FetchThread(Context context, String eventId, FetchCallback callback) {
			this.context = context;
			this.callback = callback;
			this.eventId = eventId;
		}

		/**
		 * Returns null on any exception.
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
				// The same calendar id is used by StampUploader for likes and stamps.
				String calendarId = "58b66696e4b050c3f7426332";
				if (this.eventId == null) {
					iterator = api.listEvents(calendarId, null);
					if (iterator != null) {
						while (iterator.hasNext()) {
							events.add(iterator.next());
						}
					}
				} else {
					Event event = api.getEvent(calendarId, this.eventId);
					if (event != null) {
						events.add(event);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				// Any exception discards events already read, so a partial page set is never
				// delivered.
				return null;
			}
			return events;
		}

		public void cancelFetch() {
			super.interrupt();
			reset();
		}

		public void reset() {
			this.context = null;
			this.callback = null;
			this.eventId = null;
		}

		/**
		 * Fields are copied to locals so a cancelFetch from another thread between the null check
		 * and the call cannot turn them null mid-delivery.
		 */
		protected void deliver(FetchResult result) {
			FetchCallback callback = this.callback;
			Context context = this.context;
			if (callback != null) {
				if (result == null) {
					// Mapping matches EventCache: null gives -9999, a non-zero code is passed on,
					// an empty list gives -9998.
					callback.onError(context, -9999, "critical error");
				} else if (result.code != 0){
					// 異常あり
					callback.onError(context, result.code, result.message);
				} else {
					if (result.events == null || result.events.isEmpty()){
						callback.onError(context, -9998, "item size is zero");
					} else {
						callback.onSuccess(context, result);
					}
				}
			}
			reset();
		}

		@Override
		public void run() {
			// stampedCount is only computed for a non-null list; for events with stamp "true",
			// null and "false" it ends at 1, and the match is case-sensitive.
			FetchResult result = new FetchResult();

			result.events = loadEvents();
			if (result.events != null) {
				result.code = 0;
				result.message = "OK";
				result.stampedCount = 0;
				if (!result.events.isEmpty()) {
					for(Event ev: result.events) {
						if (ev.stamp != null && ev.stamp.equals("true")) {
							result.stampedCount++;
						}
					}
				}
			} else {
				// On failure stampedCount keeps its default of 0.
				result.code = -1;
				result.message = "cannot get events.";
			}
			deliver(result);
		}
	}

	public static class FetchResult {
		public int code;
		public String message;
		public List<Event> events;
		/**
		 * Number of fetched events whose stamp field equals "true".
		 */
		public int stampedCount;
	}

	public interface FetchCallback {
		void onSuccess(Context context, FetchResult result);
		void onError(Context context, int resultCode, String message);
	}
}
