/*
 * Manages the image resource rows (icon, cover image, background) kept per calendar in a content
 * provider, together with the local files those rows point to. Each row's resourceEmail holds a
 * file URI string. updateResourcePhotos compares the stored rows with the caller's PhotoItems,
 * copies new images into calendar storage and queues inserts, updates and deletes as one batch.
 * saveResources and deleteResources then delete the files whose rows were dropped, clear their
 * bitmap cache entries and remove any parent directory left empty. The lookup methods read rows
 * into maps keyed by ImageType.
 */
package app.calendar.query;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.cache.ImageUtils;
import app.dao.DataGateway;
import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.filedownload.FileUtil;
import app.util.BuildConfigReader;
import app.util.ExifConfig;
import agreement.CalendarImageFiles;
import types.ImageType;

import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.CalendarResourceDao;
import com.quatefen.open.define.PhotoItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalendarResourceManager {
	private static final String TAG = "c";

	/**
	 * リソース情報を取得し、カレンダーのリソース行を削除する
	 * @param dirtyOnly local_dirty による絞り込みを行うか
	 * @return 削除結果と、削除対象ファイルのパス
	 */
	private static Pair<Boolean, List<String>> queryResourcePaths(Context context, long calendarId, final boolean dirtyOnly) {
		// Keyed by image type, so when several rows share a type, the row read last (the query
		// sorts by type) supplies the path.
		final Map<ImageType, String> paths = new HashMap<>();
		TypedCursor<InternalContract.CalendarResource> cursor = null;
		String filter = null;
		CalendarResourceDao dao = DaoManager.getDao(InternalContract.CalendarResource.class);
		try {
			List<Object> args = new ArrayList<>();
			args.add(calendarId);
			// When true, only rows whose local_dirty equals booleanToInt(false) are read for
			// paths. The delete further down still matches on calendar_id alone, so every row of
			// the calendar is removed either way.
			if (dirtyOnly) {
				filter = "calendar_id=?";
				filter += " AND local_dirty=?";
				args.add(SqlUtils.booleanToInt(false));
			} else {
				filter = "calendar_id=?";
			}
			// One entity is reused for every row through bindEntity; this works because only the
			// resourceEmail string is copied out of it.
			InternalContract.CalendarResource calendarResource = new InternalContract.CalendarResource();
			cursor = dao.queryTypedContext(context, dao.defaultUri(), filter, SqlUtils.toStringArray(args), "type");
			while(cursor != null && cursor.moveToNext()) {
				cursor.bindEntity(calendarResource);
				// Rows whose type valueOfSelf cannot map give null and are skipped, so their files
				// are never returned for deletion.
				ImageType imageType = ImageType.valueOfSelf(calendarResource.resourceType);
				if (imageType != null) {
					paths.put(imageType, calendarResource.resourceEmail);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		DataGateway batch = DaoManager.newBatchBuilder();
		boolean ret = false;
		filter = "calendar_id=?";
		batch.deleteRowsWhere(dao, filter, SqlUtils.toStringArgs(calendarId));
		// True when applyBatch returns non-null; the file paths are returned even when it is
		// false.
		ret = batch.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY) != null;

		List<String> pathsLists = new ArrayList<String>(paths.values());

		return new Pair<Boolean, List<String>>(ret, pathsLists);
	}

	/**
	 * カレンダーリソースを削除
	 */
	public static void deleteResources(Context context, long calendarId, boolean useSafetyCalendar) {
		try {
			// The flag is passed through as dirtyOnly. The rows are already gone before any file
			// is touched.
			Pair<Boolean, List<String>> deletedPathsResult = CalendarResourceManager.queryResourcePaths(context, calendarId, useSafetyCalendar);
			if (deletedPathsResult != null && deletedPathsResult.second != null) {
				Set<String> candidates = new HashSet<>();
				for(String path : deletedPathsResult.second) {
					// ファイルが存在する場合は削除し、失敗しても処理を続ける
					try {
						// Empty paths are skipped; the stored value is a file URI string, and its
						// path part names the local file.
						Uri uri = TextUtils.isEmpty(path) ? null : Uri.parse(path);
						File file = (uri == null) ? null : new File(uri.getPath());
						if (file != null && file.exists()) {
							file.delete();
							// Drops the cached bitmap for the deleted file so that it is not shown
							// again.
							FileBitmapCache.getInstance().removeCache(context, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(file));
							// Parents are collected in a set so that each directory is checked
							// once, after all of its files have been handled.
							candidates.add(file.getParentFile().getAbsolutePath());
						}
					} catch(Throwable e) {
						if(BuildConfigReader.DEBUG) {
							Log.d(TAG, String.format("Failed to resource delete. (%s)", path), e);
						}
					}
				}

				// A directory is deleted only when it is empty, or when list() returns null.
				for(String parent : candidates) {
					try {
						File directory = new File(parent);
						if (directory.exists() && directory.isDirectory()) {
							String[] children = directory.list();
							if(children == null || children.length <= 0) {
								directory.delete();
							}
						}
					} catch(Throwable e) {
						if(BuildConfigReader.DEBUG) {
							Log.d(TAG, String.format("Failed to resource directory delete. (%s)", parent), e);
						}
					}
				}
			}
		} catch (Throwable e) {
			if (BuildConfigReader.DEBUG) {
				Log.d(TAG, "Failed to delete.", e);
			}
			// Errors on single files or directories are caught and logged above, so only failures
			// from the query or the batch reach this point and are thrown again.
			throw e;
		}
	}

	/**
	 * Returns the first row of ICON type for the calendar, or null when there is none; the loop
	 * returns on its first pass, and the finally block still closes the cursor.
	 */
	public static InternalContract.CalendarResource getIconResource(Context context, long calendarId) {
		TypedCursor<InternalContract.CalendarResource> cursor = null;
		CalendarResourceDao dao = DaoManager.getDao(InternalContract.CalendarResource.class);
		try {
			String filter = "calendar_id=?";
			filter += " AND type=?";
			cursor = dao.queryTypedContext(context, dao.defaultUri(), filter, SqlUtils.toStringArgs(calendarId, ImageType.ICON.value()), null);
			while(cursor != null && cursor.moveToNext()) {
				return cursor.readEntity();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 種別ごとのImageTypeのマップを取得する
	 */
	public static Map<ImageType, InternalContract.CalendarResource> getResourcesByType(Context context, long calendarId) {
		Map<ImageType, InternalContract.CalendarResource> resourceMap = new HashMap<>();
		TypedCursor<InternalContract.CalendarResource> cursor = null;
		CalendarResourceDao dao = DaoManager.getDao(InternalContract.CalendarResource.class);
		try {
			String filter = "calendar_id=?";
			// The sort by type means that a later row of the same type replaces an earlier one in
			// putResources.
			cursor = dao.queryTypedContext(context, dao.defaultUri(), filter, SqlUtils.toStringArgs(calendarId), "type");
			putResources(cursor, resourceMap);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resourceMap;
	}

	/**
	 * ダーティデータのみを種別ごとに取得する
	 */
	public static Map<ImageType, InternalContract.CalendarResource> getDirtyResourcesByType(Context context, long calendarId) {
		Map<ImageType, InternalContract.CalendarResource> resourceMap = new HashMap<>();
		TypedCursor<InternalContract.CalendarResource> cursor = null;
		CalendarResourceDao dao = DaoManager.getDao(InternalContract.CalendarResource.class);
		try {
			String filter = "calendar_id=?";
			filter += " AND local_dirty=?";
			// Reads only rows flagged local_dirty, with Boolean.TRUE converted by toStringArgs.
			cursor = dao.queryTypedContext(context, dao.defaultUri(), filter, SqlUtils.toStringArgs(calendarId, Boolean.TRUE), "type");
			putResources(cursor, resourceMap);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resourceMap;
	}

	/**
	 * 種別ごとにカレンダーリソースを保存する
	 */
	public static void saveResources(Context context, long calendarId, PhotoItem iconItem, PhotoItem coverImageItem, PhotoItem backgroundItem) throws IOException {
		try {
			// The list holds only the paths of types being cleared. It is null when nothing
			// changed, and then the file cleanup is skipped.
			Pair<Boolean, List<String>> deletedPathsResult = CalendarResourceManager.updateResourcePhotos(context, calendarId, iconItem, coverImageItem, backgroundItem);
			if (deletedPathsResult != null && deletedPathsResult.second != null) {
				Set<String> candidates = new HashSet<>();
				for(String path : deletedPathsResult.second) {
					// ファイルが存在する場合は削除し、失敗しても処理を続ける
					try {
						Uri uri = TextUtils.isEmpty(path) ? null : Uri.parse(path);
						File file = (uri == null) ? null : new File(uri.getPath());
						if (file != null && file.exists()) {
							file.delete();
							FileBitmapCache.getInstance().removeCache(context, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(file));
							candidates.add(file.getParentFile().getAbsolutePath());
						}
					} catch(Throwable e) {
						if(BuildConfigReader.DEBUG) {
							Log.d(TAG, String.format("Failed to resource delete. (%s)", path), e);
						}
					}
				}

				for(String parent : candidates) {
					try {
						File directory = new File(parent);
						if (directory.exists() && directory.isDirectory()) {
							String[] children = directory.list();
							if(children == null || children.length <= 0) {
								directory.delete();
							}
						}
					} catch(Throwable e) {
						if(BuildConfigReader.DEBUG) {
							Log.d(TAG, String.format("Failed to resource directory delete. (%s)", parent), e);
						}
					}
				}
			}
		} catch (Throwable e) {
			if (BuildConfigReader.DEBUG) {
				Log.d(TAG, "Failed to save.", e);
			}
			throw e;
		}
	}

	/**
	 * ファイルの更新と削除すべきパスの取得
	 */
	public static Pair<Boolean, List<String>> updateResourcePhotos(Context context, long calendarId, PhotoItem iconItem, PhotoItem coverImageItem, PhotoItem backgroundItem) throws IOException {
		// A type goes into at most one of the three maps, since the branches below exclude each
		// other.
		final Map<ImageType, PhotoItem> insertPhotos = new HashMap<>();
		final Map<ImageType, PhotoItem> updatePhotos = new HashMap<>();
		final Map<ImageType, String> deletePhotos = new HashMap<>();
		TypedCursor<InternalContract.CalendarResource> cursor = null;
		String filter = null;
		CalendarResourceDao dao = DaoManager.getDao(InternalContract.CalendarResource.class);
		try {
			InternalContract.CalendarResource calendarResource = new InternalContract.CalendarResource();
			filter = "calendar_id=?";
			cursor = dao.queryTypedContext(context, dao.defaultUri(), filter, SqlUtils.toStringArgs(calendarId), "type");
			String iconPath = null;
			String coverimagePath = null;
			String backgroundPath = null;
			// Only ICON, COVER_IMAGE and BACKGROUND rows are kept; if a type repeats, the last
			// row's path wins.
			while (cursor != null && cursor.moveToNext()) {
				cursor.bindEntity(calendarResource);
				ImageType imageType = ImageType.valueOfSelf(calendarResource.resourceType);
				if (ImageType.ICON.equals(imageType)) {
					iconPath = calendarResource.resourceEmail;
				} else if (ImageType.COVER_IMAGE.equals(imageType)) {
					coverimagePath = calendarResource.resourceEmail;
				} else if (ImageType.BACKGROUND.equals(imageType)) {
					backgroundPath = calendarResource.resourceEmail;
				}
			}

			// 判定
			ImageType[] types = { ImageType.ICON, ImageType.COVER_IMAGE, ImageType.BACKGROUND };
			PhotoItem[] items = { iconItem, coverImageItem, backgroundItem };
			String[] paths  = { iconPath, coverimagePath, backgroundPath };
			for(int i=0; i<types.length; i++) {
				ImageType type = types[i];
				PhotoItem item = items[i];
				String path = paths[i];
				String url = item == null ? null : item.sourceUrl;
				if (TextUtils.isEmpty(url)) {
					if(!TextUtils.isEmpty(path)) {
						deletePhotos.put(type, path);
					}
				} else {
					if(!url.equals(path)) {
						if(TextUtils.isEmpty(path)) {
							insertPhotos.put(type, item);
						} else {
							updatePhotos.put(type, item);
						}
					}
				}
			}
			// Returns TRUE with a null list and no batch; the finally block still closes the
			// cursor.
			if (insertPhotos.isEmpty() && updatePhotos.isEmpty() && deletePhotos.isEmpty()) {
				return new Pair<Boolean, List<String>>(Boolean.TRUE, null);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		boolean ret = false;
		DataGateway batch = DaoManager.newBatchBuilder();
		filter = "calendar_id=? AND type=?";
		ImageType[] types = new ImageType[] { ImageType.ICON, ImageType.COVER_IMAGE, ImageType.BACKGROUND };
		for(ImageType type : types) {
			// The delete for a type is queued in the same batch as any insert or update, so all of
			// the calendar's changes are applied together.
			if (deletePhotos.containsKey(type)) {
				batch.deleteRowsWhere(dao, filter, SqlUtils.toStringArgs(calendarId, type.value()));
			}
			boolean insert = insertPhotos.containsKey(type);
			boolean update = updatePhotos.containsKey(type);
			if (insert || update) {
				PhotoItem photoItem = (insert) ? insertPhotos.get(type) : updatePhotos.get(type);
				// ファイルを移動
				File local = new File(Uri.parse(photoItem.sourceUrl).getPath());
				File destination = CalendarImageFiles.getImageFile(context, calendarId, type);
				// Missing parent directories of the destination are created before the icon is
				// written or the file is copied.
				if (!destination.getParentFile().exists()) {
					destination.getParentFile().mkdirs();
				}
				if (ImageType.ICON.equals(type)) {
					Bitmap iconImage = null;
					try {
						// The icon is scaled down to fit 160 by 160 pixels, saved at quality 90 in
						// a format chosen from thumbnailUri, and given the EXIF tags of the
						// source. The bitmap is recycled in the finally block.
						iconImage = ImageUtils.reduceImageOriented(local.getAbsolutePath(), 160, 160, Bitmap.Config.ARGB_8888);
						ImageUtils.saveBitmap(iconImage, ImageUtils.getCompressFormat(photoItem.thumbnailUri), 90, destination);
						ImageUtils.copyExif(ExifConfig.exifTagsBase, local.getAbsolutePath(), destination.getAbsolutePath());
					} finally {
						if(iconImage != null && !iconImage.isRecycled()) {
							iconImage.recycle();
						}
					}
				} else {
					// Other types are copied byte for byte. A failed copy throws before
					// applyBatch, so no rows change, but files already written for earlier types
					// in this loop stay on disk.
					if (!FileUtil.copyFile(local, destination)) {
						throw new IOException(String.format("Failed to copy image resources. '%s' to '%s'", local.getAbsolutePath(), destination.getAbsolutePath()));
					}
				}
				if (BuildConfigReader.DEBUG) {
					Log.d(TAG, String.format("Moved image resources. '%s' to '%s'", local.getAbsolutePath(), destination.getAbsolutePath()));
				}

				// バインド情報を登録
				InternalContract.CalendarResource bind = new InternalContract.CalendarResource();
				bind.calendarId = calendarId;
				bind.resourceType = type.value();
				bind.resourceName = photoItem.thumbnailUri;
				// Stores the destination URI. A later call whose sourceUrl equals this string is
				// treated as unchanged.
				bind.resourceEmail = Uri.fromFile(destination).toString();
				bind.available = Boolean.TRUE;
				if (insert) {
					batch.insertModel(bind);
				} else {
					// The update matches the same calendar_id and type that the existence check
					// used.
					batch.updateModelWhere(bind, filter, SqlUtils.toStringArgs(calendarId, type.value()));
				}
				// Drops any cached bitmap for the destination, since its contents have just been
				// replaced.
				FileBitmapCache.getInstance().removeCache(context, ImageSource.LOCAL_FILE, new ImageSource.FileImageItem(destination));
			}
		}
		// True when applyBatch returns non-null.
		ret = batch.applyBatch(context.getContentResolver(), InternalContract.AUTHORITY) != null;

		// Only the old paths of deleted types are returned; the destination files of inserts and
		// updates are kept.
		List<String> pathsLists = new ArrayList<>(deletePhotos.values());

		return new Pair<Boolean, List<String>>(ret, pathsLists);
	}

	/**
	 * readEntity gives a separate entity for each row, so the map values do not share state; a
	 * later row of the same type replaces an earlier one.
	 */
	private static void putResources(TypedCursor<InternalContract.CalendarResource> cursor, Map<ImageType, InternalContract.CalendarResource> resourceMap) {
		while (cursor != null && cursor.moveToNext()) {
			InternalContract.CalendarResource resource = cursor.readEntity();
			ImageType imageType = ImageType.valueOfSelf(resource.resourceType);
			if (imageType != null) {
				resourceMap.put(imageType, resource);
			}
		}
	}

	/**
	 * すべてのリソースを削除する。
	 */
	public static void deleteAllResources(Context context, long calendarId) {
		// Passing false reads the paths of every row, with no local_dirty filter, before all rows
		// and their files are removed.
		CalendarResourceManager.deleteResources(context, calendarId, false);
	}
}
