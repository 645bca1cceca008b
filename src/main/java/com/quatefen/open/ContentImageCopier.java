/*
 * Handles a finished download. When the fetch result reports an update and the URL's authority
 * equals the configured storage API host, it looks up every storage-resource row for that URL. For
 * each row whose event and event content both exist, it copies the downloaded temp file into that
 * event's local resource file and writes the file URI into the content's local_value column. URLs
 * whose last path segment is thumbnails return before any database work.
 */
package com.quatefen.open;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.dao.TypedCursor;
import app.dao.provider.DaoManager;
import app.db.args.SqlUtils;
import app.download.InterruptListener;
import app.filedownload.FetchResult;
import app.filedownload.FileUtil;
import agreement.ContentStorage;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.QuatefenStorageResourceDao;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.EventContentDao;
import com.quatefen.sdk_db.dao.EventDao;
import app.util.BuildConfigReader;

import java.io.File;
import util.CollectionUtils;

/**
 * 外部連携サービス（ストレージサービス）からダウンロードしたファイルを内部領域にコピーします。
 *
 */
public class ContentImageCopier implements InterruptListener {

    /**
     * Tag for the debug-only log lines below.
     */
    private static final String TAG = "k0";

    @Override
    public void onInterrupted(Context context, String url, FetchResult result) {
        // Nothing to copy unless the fetch reports that the file changed.
        if(!result.updated) return;
        Uri uri = Uri.parse(url);
        // Authority as returned by Uri.getAuthority, so it includes a port if one is present. It
        // is compared as an exact string to the configured host.
        String authority = uri.getAuthority();
        if(BuildConfigReader.quatefenStorageApiHost.equals(authority)) {
            if("thumbnails".equals(uri.getLastPathSegment())) {
                return;
            }

            // Declared outside try so the finally block can close it even when a DAO call throws.
            TypedCursor<InternalContract.QuatefenStorageResource> cursor = null;
            try {
                // 予定画像をコピー
                EventDao eventDao = (EventDao) DaoManager.getDao(QuatefenContract.Event.class);
                EventContentDao eventContentDao = (EventContentDao) DaoManager.getDao(QuatefenContract.EventContent.class);
                QuatefenStorageResourceDao quatefenStorageResourceDao = (QuatefenStorageResourceDao) DaoManager.getDao(InternalContract.QuatefenStorageResource.class);
                // One entity is reused for every row, and bindEntity refills it on each pass of
                // the loop.
                InternalContract.QuatefenStorageResource quatefenStorageResource = new InternalContract.QuatefenStorageResource();

                // URLに該当するリソースを取得し、予定の細目に記録
                cursor = quatefenStorageResourceDao.queryTypedContext(context,
                        quatefenStorageResourceDao.defaultUri(), "url=?", SqlUtils.toStringArgs(url), "account");
                // Several rows can match one URL. The same temp file is then copied to each row's
                // target, and a null cursor simply skips the loop.
                while(cursor != null && cursor.moveToNext()) {
                    cursor.bindEntity(quatefenStorageResource);

                    QuatefenContract.Event event = eventDao.findById(context, quatefenStorageResource.eventId);
                    QuatefenContract.EventContent eventContent = eventContentDao.findById(context, quatefenStorageResource.size);

                    if(event != null && eventContent != null) {
                        // コンテンツの存在確認OK
                        File source = result.tempFile;
                        File target = ContentStorage.getEventResourceFile(context, event.calendarId, event.rowId, eventContent.contentId);
                        // Creates any missing parent directories before the copy.
                        if(!target.getParentFile().exists()) {
                            target.getParentFile().mkdirs();
                        }
                        if(FileUtil.copyFile(source, target)) {
                            // Stores the copied file as a file URI string. The update writes only
                            // the local_value column of the matching content row.
                            eventContent.localValue = Uri.fromFile(target).toString();
                            eventContentDao.updateEntityFiltered(context, eventContent,
                                    CollectionUtils.toSet(new String[]{"local_value"}), "content_id=?",
                                    SqlUtils.toStringArgs(quatefenStorageResource.size));
                        } else {
                            // A failed copy is only logged, and only in debug builds. The loop
                            // then moves on to the next row without retrying.
                            if(BuildConfigReader.debug) Log.d(TAG, String.format("Failed to copy image resources. '%s' to '%s'", source.getAbsolutePath(), target.getAbsolutePath()));
                        }
                    } else {
                        if(BuildConfigReader.debug) Log.d(TAG, String.format("URL that does not lead to content. (%s)", url));
                    }
                }
            } finally {
                // Always closes the cursor, including when a lookup or copy throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if(BuildConfigReader.quatefenContentApiHost.equals(authority)) {

        }
    }
}
