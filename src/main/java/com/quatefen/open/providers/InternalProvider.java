/*
 * Content provider that adds design-setting rows and an attachment index on top of
 * BaseCacheProvider. addUris registers codes 101–105 for designsettings get, put and del paths.
 * queryRows, insert, update and delete send those codes to the DesignSettingsTable helper and pass
 * every other code to the parent. call() with ATTACHMENTRESOURCE_INITIALIZE checks the caller,
 * then starts a background thread that records attachment event contents in the storage resource
 * table inside one database transaction. The matcher and the initialized flag are static, so every
 * instance in the process shares them.
 */
package com.quatefen.open.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import app.cache.provider.BaseCacheProvider;
import app.content.AttachmentItem;
import app.content.ContentType;
import app.dao.BaseModel;
import app.dao.TableDao;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.util.AppUtils;
import app.util.BuildConfigReader;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentDao;
import settings.DesignSettingsTable;
import json.JsonConverter;

import java.io.IOException;

/**
 * 内部データベースデータを取得・更新するためのプロバイダ
 */
public class InternalProvider extends BaseCacheProvider {
	/** URIマッチャー */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/** 初期化済みフラグ */
	private static boolean initialized;

	/**
	 * Created in onCreate and used by every design-setting branch; onCreate returns false if
	 * building it throws.
	 */
	private DesignSettingsTable helper = null;

	@Override
	public boolean onCreate() {
		super.onCreate();
		try {
            return createHelper();
        } catch (Exception e) {
            return false;
        }
	}
	private boolean createHelper() {
    	helper = new DesignSettingsTable();
        return true;
    }

	@Override
	protected void onInit() {
		// The flag is static, so once any instance has run onInit, isInitialized reports true for
		// all of them.
		if(!initialized) {
			synchronized (this) {
				initialized = true;
			}
		}
	}

	@Override
	protected boolean isInitialized() {
		return initialized;
	}

	@Override
	protected UriMatcher buildUriMatcher() {
		return uriMatcher;
	}

	@Override
	protected <T extends TableDao<E>, E extends BaseModel<E>> T getTable(Class<E> tableClass) {
		return DaoManager.getDao(tableClass);
	}

	@Override
	protected boolean isNotifiable(Uri uri) {
		// The listed codes are reported as not notifiable; every other code, including an
		// unmatched URI, returns true.
		switch (matchUri(uri)) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
			case 11:
			case 12:
				return false;
		}
		return true;
	}

	@Override
	protected void addUris(UriMatcher matcher) {
		String authority = getAuthority();

		// Parent patterns are registered before the design-setting ones. A get path with three
		// wildcard segments, such as designsettings/get/a/b/c, matches 101, and one with two, such
		// as designsettings/get/a/b, matches 102. Put has only the three-segment form.
		super.addUris(matcher);

		// URI取得処理
		matcher.addURI(authority, "designsettings/get/*/*/*", 101);
		matcher.addURI(authority, "designsettings/get/*/*", 102);

		// URI編集処理
		matcher.addURI(authority, "designsettings/put/*/*/*", 103);

		// URI削除処理
		matcher.addURI(authority, "designsettings/del/*/*/*", 104);
		matcher.addURI(authority, "designsettings/del/*/*", 105);
	}

	@Override
	protected void notifyChanged(boolean syncToNetwork) {
		Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(BaseCacheProvider.authority).build();
		getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
	}


	@Override
	public Cursor queryRows(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c;

		switch(uriMatcher.match(uri)){
		/* ▼▼▼ デザイン設定関連 ▼▼▼ */
		case 101:
			c = helper.queryByMainSecondaryAndKey(dbHelper, uri, projection, selection, selectionArgs, sortOrder);
			// Registering the request URI lets the cursor's observers hear notifyChange calls made
			// for that same URI.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		case 102:
			c = helper.queryByMainAndSecondary(dbHelper, uri, projection, selection, selectionArgs, sortOrder);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			break;
		// 上記以外は親に処理を委譲する
		default:
			c = super.queryRows(uri, projection, selection, selectionArgs, sortOrder);
			break;
		}

		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri row;

		switch(uriMatcher.match(uri)) {
		case 103:
			long rowId = helper.insertSetting(dbHelper, uri, values);
			if(rowId < 0) {
				row = null;
			} else {
		        row = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(BaseCacheProvider.authority)
		        		.appendPath(String.valueOf(rowId)).build();
			}
			break;
		// 上記以外は親に処理を委譲する
		default:
			row = super.insert(uri, values);
			break;
		}

		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;

		switch(uriMatcher.match(uri)) {
		/* ▼▼▼ デザイン設定関連 ▼▼▼ */
		case 103:
			// The put code 103 is also served by insert; here observers are notified only when the
			// helper reports at least one changed row.
			count = helper.updateOrInsertSetting(dbHelper, uri, values, selection, selectionArgs);
			if(count > 0)getContext().getContentResolver().notifyChange(uri, null);
			break;
		// 上記以外は親に処理を委譲する
		default:
			count = super.update(uri, values, selection, selectionArgs);
			break;
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;

		switch(uriMatcher.match(uri)) {
		/* ▼▼▼ デザイン設定関連 ▼▼▼ */
		case 104:
			// Code 104 (three segments) and code 105 (two segments) use separate helper deletes,
			// and each notifies only when rows were removed.
			count = helper.deleteByMainSecondaryAndKey(dbHelper, uri, selection, selectionArgs);
			if(count > 0)getContext().getContentResolver().notifyChange(uri, null);
			break;
		case 105:
			count = helper.deleteByMainAndSecondary(dbHelper, uri, selection, selectionArgs);
			if(count > 0)getContext().getContentResolver().notifyChange(uri, null);
			break;
		// 上記以外は親に処理を委譲する
		default:
			count = super.delete(uri, selection, selectionArgs);
			break;
		}

		return count;
	}

	/* ▼▼▼ 添付ファイル初期化関連 ▼▼▼ */

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (Log.isLoggable(tag, Log.DEBUG)) {
			Log.d(tag, "call() : method=" + method + " , arg=" + arg + " , extras=" + extras);
		}
		// Other method names skip this block; every method name, this one included, still reaches
		// super.call.
		if ("ATTACHMENTRESOURCE_INITIALIZE".equals(method)) {
			final Context context = getContext();
			// Without a context the call returns null, and super.call is not reached.
			if(context == null){
				return null;
			}
			// Calls from this process pass straight through. For another process, the name of the
			// calling process is looked up from its pid and must equal the calendar package
			// string, or a SecurityException is thrown.
			if (Process.myPid() != Binder.getCallingPid()) {
				// カレンダーアプリ（com.quatefen.agenda）以外からの呼び出しは許可しない
				String packageName = AppUtils.getProcessName(context, Binder.getCallingPid());
				if ("com.quatefen.agenda".equals(packageName)) {
					// go
				} else {
					// NG
					throw new SecurityException();
				}
			}
			// Here this always returns false, so every permitted call starts a new thread; a
			// subclass can override it to stop that.
			if(!isAttachmentInitialized()) {
			    startInitThread();
			}
		}

		return super.call(method, arg, extras);
	}

	/**
	 * 添付ファイル項目の初期化済みか
	 * @return 初期化済みの場合true
	 */
	protected boolean isAttachmentInitialized() {
		return false;
	}
	/**
	 * スレッドによる初期化処理を起動する
	 */
	private void startInitThread() {
	    InitThread thread = new InitThread();
	    thread.start();
	}
	/**
	 * 初期化スレッド
	 */
    private class InitThread extends Thread {
        /**
         * スレッドメソッド実装
         */
        @Override
        public void run() {
            // Runs at background priority. initAttachmentDependentFields logs exceptions and does
            // not rethrow them, so a failed run leaves the transaction rolled back and the caller
            // is not told.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            initAttachmentDependentFields();
        }
    }

	/**
	 * 添付ファイル項目に依存するフィールドの初期化を行う
	 */
	private void initAttachmentDependentFields() {
		try {
			populateAttachmentResources();
		} catch (Exception e) {
			if (Log.isLoggable(tag, Log.ERROR)) {
				Log.e(tag, "doInitializeAttachmentResourceDependentFields() failed", e);
			}
		}
	}

	/**
	 * 添付ファイルのリソース情報を登録する
	 */
	private void populateAttachmentResources() {
		// All inserts share one transaction, which is marked successful only after the loop
		// finishes, so an exception partway through rolls back every insert of this run.
		db.beginTransaction();
		TypedCursor<QuatefenContract.EventContent> source = null;
		try {
			final EventContentDao eventContentDao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
			// Rows are queried by type through the content resolver, ordered by sequence, and one
			// entity object is refilled for each row.
			source = eventContentDao.queryTypedContext(getContext(), eventContentDao.defaultUri(), "type=?", new String[]{ContentType.QUATEFEN_ATTACHMENT.value()}, "sequence");
			QuatefenContract.EventContent ec = new QuatefenContract.EventContent();
			QuatefenStorageResourceDao resourceDao = (QuatefenStorageResourceDao) DaoManager.getDao(InternalContract.QuatefenStorageResource.class);
			while(source.moveToNext()) {
				source.bindEntity(ec);
				// A second type check against AttachmentItem.TYPE skips any returned row that does
				// not match it.
				if (!AttachmentItem.TYPE.equals(ec.type)) {
					continue;
				}
				String uri;
				try {
					// Only the uri field of the JSON value is kept; a row whose value fails to
					// parse is skipped and logged only in debug builds.
					uri = new JsonConverter().fromJson(ec.value, AttachmentItem.class).uri;
				} catch (IOException e) {
					if(BuildConfigReader.debug) {
						Log.d(tag, String.format("FAILED to parse content value[eventId: %d, contentId: %d] \"%s\" \"%s\"",
								ec.eventRowId, ec.rowId, ec.type, ec.value), e);
					}
					continue;
				}
				// An existing resource with the same event id and content row id is left
				// untouched, so repeated runs add only the missing rows.
				InternalContract.QuatefenStorageResource entity = resourceDao.findFirst(getContext(), "event_id=? AND event_content_id=?", SqlUtils.toStringArgs(ec.eventRowId, ec.rowId), null);
				if(entity == null) {
					entity = new InternalContract.QuatefenStorageResource();
					entity.eventId = ec.eventRowId;
					entity.size = ec.rowId;
					entity.path = uri;
					entity.mimeType = ec.syncAccount;
					// An insert that returns -1 is skipped rather than aborting the run, so the
					// transaction still commits the other rows.
					if(resourceDao.insertEntity(db, entity) == -1) {
						if(BuildConfigReader.debug) {
							Log.d(tag, String.format("FAILED to upsert QuatefenStorageResource: [eventId: %d, contentId: %d]",
									ec.eventRowId, ec.rowId));
						}
						continue;
					}
					if(BuildConfigReader.debug) {
						Log.d(tag, String.format("SUCCESSFUL to insert QuatefenStorageResource: [eventId: %d, contentId: %d]",
								ec.eventRowId, ec.rowId));
					}
				}
			}
			db.setTransactionSuccessful();
		} finally {
			if(source != null) {
				// The cursor is closed before the transaction ends, on success and on failure
				// alike.
				source.close();
			}
			db.endTransaction();
		}
	}

}
