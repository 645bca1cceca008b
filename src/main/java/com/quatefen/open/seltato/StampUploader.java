/*
 * Uploads a like or a stamp for an event by binding to a service found through the IStorageService
 * intent and, once connected, calling the calendar API on a new thread. uploadLike and uploadStamp
 * each create a fresh ServiceUploader, so separate uploads share no state. If no service resolves,
 * onUploadFailed is called at once on the calling thread; otherwise performUpload runs on the
 * worker thread, unbinds in its finally block, and the callback fires there before reset clears
 * every field.
 */
package com.quatefen.open.seltato;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.CooperationCredentialStore;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.service.IStorageService;

import java.io.IOException;
import java.util.List;

import api.model.Event;
import app.files.CalendarApiClient;
import app.files.TokenStoreContext;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import http.HttpTransportFactory;
import json.JsonConverter;

public class StampUploader {

	private static final String TAG = "e";

	public interface UploadCallback {
		void onUploadSucceeded();
		void onUploadFailed();
	}

	/**
	 * Returns before the upload runs; the result arrives only through the callback.
	 */
	public static void uploadLike(Context context, Event event, UploadCallback callback){
		new ServiceUploader(context).like(event, callback);
	}

	public static void uploadStamp(Context context, Event event, UploadCallback callback) {
		new ServiceUploader(context).stamp(event, callback);
	}

	/**
	 * IStorageServiceを使用してインテントをやり取り
	 */
	private static class ServiceUploader {
		private Context context;
		private Event event;
		private UploadCallback callback;
		private IStorageService service;
		private ServiceConnection connection;
		/**
		 * Chooses addLike or addStamp and the word used in the debug log.
		 */
		private boolean isLike;

		private class UploadConnection implements ServiceConnection {
			@Override
			public void onServiceConnected(final ComponentName componentName, IBinder iBinder){
				service = IStorageService.StorageServiceStub.asInterface(iBinder);
				Thread thread = new Thread() {
					@Override
					public void run() {
						// The callback runs before finish because reset clears the callback field.
						if (performUpload()) {
							callback.onUploadSucceeded();
							finish();
						} else {
							callback.onUploadFailed();
							finish();
						}
					}
				};
				thread.start();
			}

			/**
			 * Returns true only when the add call returns without throwing; an empty event id
			 * fails before any network call, and the finally block runs on every path.
			 */
			private boolean performUpload() {
				CalendarApiClient api = null;
				try {
					CooperationCredentialStore credentialStore = new CooperationCredentialStore(context,
							HttpTransportFactory.create(), new JsonConverter());

					TokenStoreContext tokenStoreContext = new TokenStoreContext(context, credentialStore);
					String accountId = QuatefenApplication.getInstance().getAccountName();
					api = new CalendarApiClient(tokenStoreContext, accountId);
					String eventId = event.id;
					if (TextUtils.isEmpty("58b66696e4b050c3f7426332")) {
						return false;
					}
					if (TextUtils.isEmpty(eventId)) {
						return false;
					}
					if (isLike) {
						api.addLike("58b66696e4b050c3f7426332", eventId);
					} else {
						api.addStamp("58b66696e4b050c3f7426332", eventId);
					}
					return true;
				} catch (Exception e){
					if(BuildConfigReader.debug){
						Log.e(TAG, String.format("Failed to upload %s.", isLike ? "like" : "stamp"), e);
					}
				} finally {
					if (api != null) {
						try {
							// An IOException while clearing the session is ignored so it cannot
							// hide the upload's own result.
							api.clearSession();
						} catch (IOException e) {

						}
					}
					// Unbinding here releases the connection on every path, including early
					// returns and exceptions.
					context.unbindService(connection);
				}
				return false;
			}

			private void finish(){
				reset();

			}

			@Override
			public void onServiceDisconnected(final ComponentName componentName){
				service = null;
			}
		}

		public ServiceUploader(Context context) {
			this.context = context;
		}

		/**
		 * Clears the connection too, so nothing retains the service link after unbinding.
		 */
		private void reset(){
			this.connection = null;
			this.context = null;
			this.event = null;
			this.callback = null;
			this.service = null;
		}

		/**
		 * Returns null when pickResolveInfo finds no match; the component uses this context's
		 * package with the picked service's class name.
		 */
		private Intent buildServiceIntent(){
			Intent serviceIntent = new Intent(IStorageService.class.getName());
			final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, PackageManager.GET_SERVICES);
			ResolveInfo service = AppUtils.pickResolveInfo(context, services);
			if(service == null){
				return null;
			}
			String serviceName = service.serviceInfo.name;
			serviceIntent.setComponent(new ComponentName(context, serviceName));
			return serviceIntent;
		}

		private void bindService(){
			Intent intent = buildServiceIntent();
			if (intent == null) {
				// Reported synchronously on the calling thread, before bindService returns.
				callback.onUploadFailed();
				reset();
				return;
			}
			connection = new UploadConnection();
			context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}

		/**
		 * event and callback must be set before bindService, since the connection callback and its
		 * worker thread read them.
		 */
		public void like(Event event, UploadCallback callback) {
			this.event = event;
			this.callback = callback;
			this.isLike = true;
			bindService();
		}

		public void stamp(Event event, UploadCallback callback) {
			this.event = event;
			this.callback = callback;
			this.isLike = false;
			bindService();
		}
	}
}
