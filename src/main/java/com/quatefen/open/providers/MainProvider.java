/*
 * Extends the SDK content provider with an attachment import for the URI file/quatefen-photo/
 * (code 301). getType and the access hook reject callers whose uid has no package in
 * allowedPackages. An update to this URI selects event content rows and, for the first row, copies
 * the file named by the "path" value into per-event resource storage. It then stores the copy's
 * file URI in that row's local value, and, depending on URI query flags, deletes the source file
 * and sets the event's deco photo URI.
 */
package com.quatefen.open.providers;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import app.db.args.SqlUtils;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.filedownload.FileUtil;
import agreement.ContentStorage;
import app.util.BuildConfigReader;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import com.quatefen.sdk_provider.QuatefenContentProvider;
import util.CollectionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainProvider extends QuatefenContentProvider {
	/** 複製処理を許可するパッケージ */
	private static final List<String> allowedPackages = new ArrayList<String>();

	@Override
	protected void onAccessChecked(Uri uri, int pid, int matchedId) {
		// Only code 301 is checked, and every other code passes. A caller is allowed if any one of
		// its uid's packages is listed, and denied when the package list is null.
		switch(matchedId) {
			case 301:
				String[] rpackages = getContext().getPackageManager().getPackagesForUid(Binder.getCallingUid());
				boolean allowed = false;
				if(rpackages != null) {
					for(String rpackage : rpackages) {
						if(allowedPackages.contains(rpackage)) allowed = true;
					}
				}
				if(!allowed) {
					throw new SecurityException(uri.toString());
				}
		}
	}
	private void initAllowedPackages() {
		allowedPackages.addAll(Arrays.asList("com.quatefen.agenda"));
		allowedUriParameters.add("deleteSuccessful");
	}
	@Override
	public boolean onCreate() {
		try {
			// When the parent fails, the allow list is not filled and false is returned; any
			// exception here also yields false.
			if(!super.onCreate()) return false;
			this.initAllowedPackages();
		} catch (Exception e) {
			if(BuildConfigReader.debug)Log.e("MainProvider", "Failed to ", e);
			return false;
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// アクセス権チェック
		if(matchUri(uri) == 301) {
			// checkAccess, overridden below, forwards to onAccessChecked with the matched code.
			checkAccess(uri, Binder.getCallingPid());
		}
		return super.getType(uri);
	}

	@Override
	protected void checkAccess(Uri uri, int pid) {
		onAccessChecked(uri, pid, matchUri(uri));
	}

	@Override
	protected int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean isSyncAdapter) {
		int count = 0;
		switch(matchUri(uri)) {
			case 301:
				final EventContentDao eventContentDao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
				// The selection picks the event content rows, and the cursor is closed even if the
				// import throws.
				final TypedCursor<QuatefenContract.EventContent> cursor = eventContentDao.queryTypedDefault(getContext(), selection, selectionArgs, null);
				try {
					count = this.importAttachmentFiles(uri, cursor, values, selection, selectionArgs);
				} finally {
					cursor.close();
				}
				break;
			default:
				count = super.updateInternal(uri, values, selection, selectionArgs, isSyncAdapter);
		}
		return count;
	}

	private void validateEventContent(QuatefenContract.EventContent eventContent, ContentValues values) {
		// All four keys must be present, and path must be non-empty and name an existing file;
		// otherwise the IllegalArgumentException reaches the caller of update.
		if(!values.containsKey("calendar_id")) {
			throw new IllegalArgumentException("Require value: calendar_id");
		}
		if(!values.containsKey("event_id")) {
			throw new IllegalArgumentException("Require value: event_id");
		}
		if(!values.containsKey("content_id")) {
			throw new IllegalArgumentException("Require value: content_id");
		}
		if(!values.containsKey("path")) {
			throw new IllegalArgumentException("Require value: path");
		}
		String sourcePathStr = values.getAsString("path");
		if(TextUtils.isEmpty(sourcePathStr)) {
			throw new IllegalArgumentException("Require value: path");
		}
		File sourceFile = new File(sourcePathStr);
		if(!sourceFile.exists()) {
			throw new IllegalArgumentException("File not found", new FileNotFoundException(sourcePathStr));
		}
	}

	private int importAttachmentFiles(Uri uri, TypedCursor<QuatefenContract.EventContent> target, ContentValues values, String selection, String[] selectionArgs) {
		// getBooleanQueryParameter gives false for an absent parameter or for "false" or "0", and
		// true for any other value, so ...?deleteSuccessful=1&fst=true turns both flags on.
		boolean deleteWorkingFile = getBooleanParameter(uri, "deleteSuccessful");
		boolean firstContent = getBooleanParameter(uri, "fst");
		int count = 0;
		QuatefenContract.EventContent ec = new QuatefenContract.EventContent();
		// Only the first matching row is used; with no match nothing is validated or copied, and 0
		// is returned.
		if(target.moveToNext()) {
			target.bindEntity(ec);
			// Validation gets a copy of the values, so it cannot change the values read below.
			this.validateEventContent(ec, new ContentValues(values));
			String sourcePathStr = values.getAsString("path");
			File sourceFile = new File(sourcePathStr);
			long eventCalendarId = values.getAsLong("calendar_id");
			long eventId = values.getAsLong("event_id");
			String contentId = values.getAsString("content_id");
			File toFile = ContentStorage.getEventResourceFile(getContext(), eventCalendarId, eventId, contentId);
			File contentDir = toFile.getParentFile();
			// A failed mkdirs is only logged, and the copy is still attempted.
			if(!contentDir.exists()) {
				if(BuildConfigReader.debug)Log.d("MainProvider", "content dir not found. create: " + toFile.getPath());
				if(!contentDir.mkdirs()) {
					// ここでfalseでも例外にしない
					Log.e("MainProvider", new FileNotFoundException("Failed to create dir: " + toFile.getPath()).getMessage());
				}
			}
			// The file is copied before any database write, so an exception after this point
			// leaves the copy in place.
			FileUtil.copyFile(sourceFile, toFile);
			int changedCount = this.updateEventContent(eventId, contentId, Uri.fromFile(toFile).toString());
			count += changedCount;
			// updateEventContent throws unless exactly one row changed, so here the count is 1.
			// The source is deleted only when deleteSuccessful is set, and a failed delete is only
			// logged.
			if(changedCount == 1) {
				if(deleteWorkingFile) {
					if(BuildConfigReader.debug)Log.d("MainProvider", "Deleting working file: " + sourcePathStr);
					if(sourceFile.delete()) {
						if(BuildConfigReader.debug)Log.d("MainProvider", ">>> successful: " + sourcePathStr);
					} else {
						if(BuildConfigReader.debug)Log.d("MainProvider", ">>> failed: " + sourcePathStr);
					}
				}
			}
			// With fst set, the copy's file URI also becomes the event's deco_photo_uri; a missing
			// event gives 0 rows and an IllegalStateException.
			if(firstContent) {
				ContentValues tmpValues = new ContentValues();
				tmpValues.put("deco_photo_uri", Uri.fromFile(toFile).toString());
				int updatedEventRows = this.updateEventValues(eventId, tmpValues);
				if(updatedEventRows != 1) {
					throw new IllegalStateException("Failed to update events#deco_photo_uri: " + eventId);
				}
			}
		}
		return count;
	}

	private boolean getBooleanParameter(Uri uri, String parameterName) {
		return uri.getBooleanQueryParameter(parameterName, false);
	}

	private int updateEventValues(long eventId, ContentValues changes) {
		int updatedEventRows;
		EventDao eventDao = (EventDao) DaoManager.getDao(QuatefenContract.Event.class);
		// The event is loaded, merged with the changes and rewritten by _id; a missing event
		// returns 0 without any write.
		QuatefenContract.Event event = eventDao.findById(getContext(), eventId);
		if(event != null) {
			eventDao.mergeValues(event, changes);
			updatedEventRows = eventDao.updateEntity(getContext(), event, "_id=?", SqlUtils.toStringArgs(eventId));
		} else {
			updatedEventRows = 0;
		}
		return updatedEventRows;
	}
	private int updateEventContent(long eventId, String contentId, String dataUriStr) {
		String[] selectionArgs = SqlUtils.toStringArgs(eventId, contentId);
		EventContentDao eventContentDao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
		QuatefenContract.EventContent eventContent = eventContentDao.findFirst(getContext(), "event_id=? AND content_id=?", selectionArgs, null);
		eventContent.localValue = dataUriStr;
		eventContent.localDirty = Boolean.TRUE;
		// Only local_value and local_dirty are written, matched by event_id and content_id; any
		// count other than 1 throws.
		int updatedEventContentRows = eventContentDao.updateEntityFiltered(getContext(), eventContent, CollectionUtils.toSet(new String[]{"local_value", "local_dirty"}), "event_id=? AND content_id=?", selectionArgs);
		if(updatedEventContentRows != 1) {
			throw new IllegalStateException("Failed to update eventcontent: " + eventId + "-" + contentId + "[" + dataUriStr + "]");
		}
		return updatedEventContentRows;
	}

	@Override
	protected void addUriPatterns(UriMatcher matcher) {
		String authority = getAuthority();

		// Parent patterns come first, then the photo import path as 301.
		super.addUriPatterns(matcher);
		matcher.addURI(authority, "file/quatefen-photo/", 301);
	}
}
