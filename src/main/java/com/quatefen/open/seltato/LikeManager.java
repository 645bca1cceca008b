/*
 * Sends a like for one event through StampUploader, allowing only one at a time. like rejects a
 * call with -9998 while task is set; otherwise fetchRssData and startLike wrap the caller's
 * callback in two layers and start a LikeTask. The task only begins the upload; its outcome comes
 * back later through StampUploader's callback and travels out through the wrappers, and each layer
 * clears task after forwarding. Success reaches the caller as onResult(true), and any upload
 * failure as -9000.
 */
package com.quatefen.open.seltato;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import api.model.Event;

public class LikeManager {

	/**
	 * Volatile because the wrappers clear it on the upload's worker thread.
	 */
	private volatile LikeTask task = null;

	private static LikeManager instance = null;

	private LikeManager() {	}

	/**
	 * singleton
	 * @return the shared LikeManager
	 */
	public static LikeManager getInstance() {
		if (instance == null) {
			instance = new LikeManager();
		}
		return instance;
	}

	/**
	 * A call made while a task runs is skipped with no callback; like guards against this first,
	 * but a direct fetchRssData call can land here.
	 */
	private void startLike(Context context, Event event, final LikeCallback callback) {
		if (task != null){
			Log.e("SeltatoLike", "start() already start. skip");
			return;
		}
		task = new LikeTask(context, event, new LikeCallback() {
			@Override
			public void onSuccess(Context context, LikeResult result) {
				callback.onSuccess(context, result);
				task = null;
			}

			@Override
			public void onError(Context context, int resultCode, String message) {
				callback.onError(context, resultCode, message);
				task = null;
			}
		});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public interface LikeResultCallback {
		void onResult(boolean daysName);
		void onFailure(int resultCode, String errorMessage);
	}

	/**
	 * Failure codes seen here are -9998 for a busy manager and -9000 for a failed upload.
	 */
	public void like(Context context, Event event, final LikeResultCallback callback) {
		if(task != null){
			callback.onFailure(-9998, "error 2");
			return;
		}
		fetchRssData(context, event, new LikeCallback() {
			@Override
			public void onError(Context context, int resultCode, String message) {
				callback.onFailure(resultCode, message);
				task = null;
			}

			@Override
			public void onSuccess(Context context, LikeResult eventResult) {
				callback.onResult(true);
				task = null;
			}
		});
	}

	/**
	 * If the upload has already started it still completes, but the cleared task callback means
	 * nobody is told.
	 */
	public void cancel(Context context) {
		if (task != null){
			task.stopTask();
			task = null;
		}
	}

	public void fetchRssData(Context context, Event event, final LikeCallback callback) {
		startLike(context, event, new LikeCallback() {
			@Override
			public void onError(Context context, int resultCode, String message) {
				Log.e("SeltatoLike", "startGetRssData() get from internet and cache. but failed.");
				// The upload's -9876 code is replaced by -9000 here.
				callback.onError(context, -9000, "cannot get from cache1.");
			}

			@Override
			public void onSuccess(Context context, LikeResult result) {
				Log.e("SeltatoLike", "startGetRssData() get from internet. success.");
				callback.onSuccess(context, result);
			}
		});
	}

	private static class LikeTask extends AsyncTask<Void, Void, LikeResult> {
		private Context context;
		private Event event;
		private LikeCallback callback;

		public LikeTask(Context context, Event event, LikeCallback callback) {
			this.context = context;
			this.callback = callback;
			this.event = event;
		}

		private void clear() {
			this.context = null;
			this.callback = null;
			this.event = null;
		}

		public void stopTask() {
			super.cancel(false);
			clear();
		}

		/**
		 * uploadLike only starts a service bind, so this returns null at once and onPostExecute
		 * runs before the upload finishes; the outcome is delivered by the UploadCallback instead.
		 */
		@Override
		protected LikeResult doInBackground(Void... params) {
			StampUploader.uploadLike(context, event, new StampUploader.UploadCallback() {
				@Override
				public void onUploadSucceeded() {
					// Read into a local so a concurrent stopTask clearing the field cannot cause a
					// null call.
					LikeCallback cb = callback;
					if (cb != null) {
						// No result data exists for a like, so null is passed.
						cb.onSuccess(context, null);
					}
					clear();
				}

				@Override
				public void onUploadFailed() {
					LikeCallback cb = callback;
					if (cb != null) {
						cb.onError(context, -9876, "postLike error");
					}
					clear();
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(LikeResult result) {
		}
	}

	/**
	 * Never instantiated; callbacks always receive null.
	 */
	private static class LikeResult {

	}

	public interface LikeCallback {
		void onSuccess(Context context, LikeResult result);
		void onError(Context context, int resultCode, String message);
	}
}
