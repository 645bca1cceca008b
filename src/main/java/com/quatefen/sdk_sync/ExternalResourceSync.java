/*
 * Uploads dirty photo contents of calendar events to remote file storage and works through the
 * queue of pending resource deletions, removing both the remote file and the local file. The
 * public entry points (cleanup, syncAllAccounts, syncAccount, syncCalendars, syncCalendar) open a
 * SyncResolver and a FileClient per account, walk calendars through syncCalendarEvents, then call
 * deleteContentResources when the Wi-Fi rule allows. Each upload tries the full-size file first
 * when isPremiumAllowed passes, then a compressed JPEG copy, and writes the new download URL back
 * into the content's JSON. Quota overflows are collected in overflowClasses for the caller, and
 * results are reported to the listener.
 */
package com.quatefen.sdk_sync;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.account.CalendarInfo;
import app.util.BuildConfigReader;
import app.content.QuatefenPhotoItem;
import app.dao.TypedCursor;
import app.files.AuthException;
import app.files.FileClient;
import app.files.TokenStoreContext;
import com.google.api.client.http.HttpResponseException;
import app.cache.ImageUtils;
import json.JsonConverter;
import api.model.Calendar2;
import app.dao.provider.DaoManager;
import app.dao.provider.ResolverExecutor;
import com.google.common.io.Closer;
import lombok.SneakyThrows;
import app.filedownload.FileUtil;
import com.quatefen.sdk_common.http.UserQuotaOverflowException;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_sync.data.SyncCalendarId;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 外部リソースの同期
 *
 */
public class ExternalResourceSync {
    private static final String TAG = "ExtResourceSync";

    /**
     * Used both as the Android Context (system services, cache dir, content resolver) and as the
     * source of account tokens through listTokens; it is also the Context handed to every listener
     * callback.
     */
    private final TokenStoreContext context;
    private final ExternalResourceListener listener;
    /**
     * Grows by one FileClient.class entry for each quota overflow met, so it can hold duplicates;
     * nothing here clears it, so it spans the life of this instance.
     */
    private final List<Class<?>> overflowClasses;
    /**
     * Re-serializes a photo item after upload so the content's value JSON carries the new download
     * URL.
     */
    private final JsonConverter serializer;
    /**
     * Holds the wifiOnly and premiumOnly flags, which isNetworkAllowed and isPremiumAllowed read
     * on every check, so changes to the object take effect on the next check.
     */
    private final SyncConfig config;

    /**
     * All three arguments are required and a null throws IllegalArgumentException, so listener is
     * non-null for the rest of the instance's life.
     */
    public ExternalResourceSync(TokenStoreContext context, ExternalResourceListener listener, SyncConfig config) {
        if (context == null) throw new IllegalArgumentException("context is null");
        if (listener == null) throw new IllegalArgumentException("listener is null");
        if (config == null) throw new IllegalArgumentException("config is null");
        this.context = context;
        this.listener = listener;
        this.config = config;
        this.serializer = new JsonConverter();
        this.overflowClasses = new ArrayList<Class<?>>();
    }

    /**
     * 指定されたアカウントの削除待ち外部リソースを削除する。
     *
     * @param accountInfo アカウント
     */
    @SneakyThrows
    private void syncAll(CalendarInfo accountInfo) {
        // Stays false if the connectivity service or its Wi-Fi NetworkInfo is missing or throws,
        // so with wifiOnly set no deletions are attempted in that case.
        boolean isConnected = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnected = info.isConnected();
        } catch (Throwable t) {
        }

        // Guava's Closer closes the registered store and file client in reverse order when the try
        // block exits, even if deletion throws.
        final Closer scope = Closer.create();
        try {
            // A null accountInfo opens the store and the file client with a null account name;
            // cleanup and syncAllAccounts use this for their final pass.
            SyncResolver resolver = scope.register(openStore(accountInfo == null ? null : accountInfo.account, context));
            FileClient fileClient = scope.register(new FileClient(context, accountInfo == null ? null : accountInfo.account));
            // Only pending deletions are processed here; no content is uploaded.
            if (isNetworkAllowed(isConnected)) deleteContentResources(resolver, fileClient);
        } finally {
            scope.close();
        }
    }

    /**
     * Syncs each listed calendar that this account's store can find, looking it up by numeric row
     * id when the id has one and by sync id string otherwise. Found ids are appended to
     * actualCalendarList, which the caller shares across accounts so that a later account skips
     * them. Ids that are not found are left for the next call.
     */
    @SneakyThrows
    private void syncCalendarList(CalendarInfo accountInfo, List<SyncCalendarId> calendarList, List<SyncCalendarId> actualCalendarList) {
        final Closer scope = Closer.create();
        try {
            SyncResolver resolver = scope.register(openStore(accountInfo == null ? null : accountInfo.account, context));
            FileClient fileClient = scope.register(new FileClient(context, accountInfo == null ? null : accountInfo.account));
            for (SyncCalendarId id : calendarList) {
                CalendarRecord calendarRecord = id.hasId() ? SyncCalendars.findAccountCalendar(resolver, id.longId) : SyncCalendars.findAccountCalendarBySyncId(resolver, id.stringId);
                if (calendarRecord != null) {
                    actualCalendarList.add(id);
                    syncCalendar(resolver, fileClient, calendarRecord);
                }
            }
            // The store is closed and the file client shut down in a nested try/finally, so the
            // shutdown runs even when close throws.
            try {
                resolver.close();
            } finally {
                fileClient.shutdown();
            }
        } catch (Throwable t) {
            // Closer.rethrow keeps this throwable as the primary failure, so errors raised while
            // closing are suppressed instead of replacing it; @SneakyThrows lets checked
            // exceptions leave without a throws clause.
            throw scope.rethrow(t);
        } finally {
            scope.close();
        }
    }

    /**
     * リソースを操作するストアを開く。
     *
     * @param accountName アカウント名
     * @param context コンテキスト
     * @return リソースストア
     */
    protected SyncResolver openStore(String accountName, TokenStoreContext context) {
        // Builds the store on the context's content resolver with the provider authority from
        // build config; it is protected so a subclass can return a different store.
        ResolverExecutor executor = new ResolverExecutor(context.getContentResolver(), BuildConfigReader.providerAuthority);
        return new SyncResolver(accountName, executor);
    }

    /**
     * リソース参照名を取得する。
     *
     * @param calendar カレンダー情報
     * @param event イベント情報
     * @param eventContent コンテント情報
     * @return リソース参照名
     */
    protected String resolveResourceName(QuatefenContract.Calendar calendar, SyncEvent event, SyncEventContent eventContent) {
        // Fallback order is the location's file name, then the event title and altTitle, the calendar name and
        // ownerAccount. Only the location is checked for emptiness; the others are skipped only
        // when null. Example: location "" and title "Trip" gives "Trip".
        return firstNonNull(
                TextUtils.isEmpty(eventContent.localValue)? null : FileUtil.getFileName(eventContent.localValue),
                event.title,
                event.altTitle,
                calendar.name,
                calendar.ownerAccount);
    }

    /**
     * リソース削除項目を処理し、リモートおよびローカルのリソースを削除する。
     *
     * @param resolver リソースリゾルバ
     * @param fileClient ファイルクライアント
     * @param resourceDeletion リソース同期項目
     */
    protected void deleteResource(SyncResolver resolver, FileClient fileClient, QuatefenContract.ExternalResourceDeletion resourceDeletion) {
        // Processes one queued deletion in two independent halves: first the remote file named by
        // resourceId under the storage key deletionKey, then the local file whose URI string is
        // held in resourceType. Each half that succeeds clears its fields in the entity and
        // notifies the listener. A half that fails leaves its fields in place, so the row is
        // retried on a later pass.
        if (BuildConfigReader.debug) Log.d(TAG, String.format(">>>>>> DELETE CONTENT RESOURCE[%d]:\n  %s[%s]\n  %s", resourceDeletion.rowId, resourceDeletion.resourceId, resourceDeletion.deletionKey, resourceDeletion.resourceType));

        if (!TextUtils.isEmpty(resourceDeletion.resourceId)) {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("Has remote resource: %s", resourceDeletion.resourceId));
            if (deleteRemoteFile(fileClient, resourceDeletion)) {
                if (this.listener != null) this.listener.onRemoteResourceDeleted(context, resolver, resourceDeletion.resourceId);
                // Both remote fields are cleared together, so the final check sees the remote half
                // as done.
                resourceDeletion.deletionKey = null;
                resourceDeletion.resourceId = null;
            }
        } else {
            if (BuildConfigReader.debug) Log.d(TAG, "No remote resource");
        }
        if (!TextUtils.isEmpty(resourceDeletion.resourceType)) {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("Has local resource: %s", resourceDeletion.resourceId));
            // Only the path part of the URI is turned into a File; the scheme and authority are
            // ignored.
            Uri uri = Uri.parse(resourceDeletion.resourceType);
            File file = new File(uri.getPath());
            if (deleteLocalFile(resourceDeletion, file)) {
                resourceDeletion.resourceType = null;
                if (this.listener != null) this.listener.onLocalResourceDeleted(context, resolver, file.getAbsolutePath());
            }
        } else {
            if (BuildConfigReader.debug) Log.d(TAG, "No local resource");
        }
        // The row is removed only when both halves are cleared; otherwise the entity, with the
        // finished half nulled, is written back. Example: the remote delete succeeds but the local
        // file can't be deleted, so resourceId becomes null while resourceType remains, and the
        // row is updated for a retry.
        if (resourceDeletion.resourceId == null && resourceDeletion.resourceType == null) {
            ExternalResourceDeletionOps.delete(resolver, resourceDeletion.rowId);
            if (BuildConfigReader.debug) Log.d(TAG, ">> COMPLETE deletion");
        } else {
            ExternalResourceDeletionOps.update(resolver, resourceDeletion.rowId, resourceDeletion);
            if (BuildConfigReader.debug) Log.d(TAG, String.format(">> REMAIN deletion: remote: %s, local: %s", resourceDeletion.resourceId, resourceDeletion.resourceType));
        }
    }

    /**
     * 現在のアカウントの削除リソースを可能な限り削除する。
     *
     * @param resolver リソースリゾルバ
     * @param fileClient ファイルクライアント
     */
    protected void deleteContentResources(SyncResolver resolver, FileClient fileClient) {
        if (BuildConfigReader.debug) Log.d(TAG, ">>>>>>>> DELETE CONTENT RESOURCES");

        // A null cursor means there is nothing to process for this account.
        final TypedCursor<QuatefenContract.ExternalResourceDeletion> resourceDeletions = ExternalResourceDeletionOps.queryByAccount(resolver);
        if (resourceDeletions == null) return;

        if (BuildConfigReader.debug) Log.d(TAG, String.format("Found the resource deletions: %d", resourceDeletions.getCount()));
        try {
            // One entity is reused for every row: bindEntity overwrites its fields before each
            // call, and deleteResource mutates it in place before writing it back.
            final QuatefenContract.ExternalResourceDeletion reusableEntity = new QuatefenContract.ExternalResourceDeletion();
            while (resourceDeletions.moveToNext()) {
                resourceDeletions.bindEntity(reusableEntity);
                deleteResource(resolver, fileClient, reusableEntity);
            }
        } finally {
            // The cursor is closed even when a deletion throws, such as an AuthException rethrown
            // from deleteRemoteFile.
            resourceDeletions.close();
        }
    }

    /**
     * 未実行の外部リソースを可能な限り削除する。
     */
    public void cleanup(boolean isWifiOnly) throws AuthException {
        // Runs deletions for every account token that listTokens returns for the given flag, then
        // one more pass with a null account.
        for (CalendarInfo accountInfo : context.listTokens(isWifiOnly)) {
            syncAll(accountInfo);
        }
        syncAll((CalendarInfo)null);
    }

    /**
     * ローカルリソースファイルを削除する。
     * @param resourceDeletion リソース同期項目
     * @param file ローカルリソースファイル
     * @return true.削除に成功した場合
     */
    protected boolean deleteLocalFile(QuatefenContract.ExternalResourceDeletion resourceDeletion, File file) {
        if (BuildConfigReader.debug) Log.d(TAG, ">>>> DELETING LOCAL RESOURCE");

        // Returns true when the file was deleted or was already absent, and false only when the
        // delete failed and the file still exists, so a missing file still completes the local
        // half.
        boolean result = true;
        if (file.delete()) {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("Successful to local resource[%d]: %s", resourceDeletion.rowId, resourceDeletion.resourceType));
        } else if (file.exists()) {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("Failed to delete local resource[%d]: %s", resourceDeletion.rowId, resourceDeletion.resourceType));
            result = false;
        } else {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("Local resource not found[%d]: %s", resourceDeletion.rowId, resourceDeletion.resourceType));
        }
        return result;
    }

    /**
     * リモートファイルを削除する。
     * @param fileClient ファイルクライアント
     * @param resourceDeletion リソース同期項目
     * @return true.削除に成功した場合
     */
    @SneakyThrows
    protected boolean deleteRemoteFile(FileClient fileClient, QuatefenContract.ExternalResourceDeletion resourceDeletion) {
        if (BuildConfigReader.debug) Log.d(TAG, ">>>> DELETING REMOTE RESOURCE");

        // Only the storage key "jortestorage" is handled; any other key returns false, so the
        // remote half of that row is kept on every pass.
        boolean result = true;
        if ("jortestorage".equals(resourceDeletion.deletionKey)) {
            // The remote file id is the last path segment of the stored resourceId; a null result
            // means the id can't be parsed, and the remote half stays pending.
            String fileId = fileClient.lastPathSegment(resourceDeletion.resourceId);
            if (fileId == null) {
                if (BuildConfigReader.debug) Log.w(TAG, String.format("Acme storage id can't parse: %s - %s", resourceDeletion.resourceType, resourceDeletion.deletionKey));
                result = false;
            } else {
                try {
                    fileClient.deleteFileById(fileId);
                } catch (AuthException e) {
                    // An auth failure is rethrown only when deletedAt is set; with deletedAt empty
                    // it is swallowed and result stays true, which counts as deleted.
                    if (!TextUtils.isEmpty(resourceDeletion.deletedAt)) {
                        throw e;
                    }
                } catch (HttpResponseException e) {
                    // 4xx は削除済みとして扱う
                    int status = e.getStatusCode();
                    // Client errors 400 to 499, such as 404 for a file already gone, keep result
                    // true; statuses below 400 or from 500 up, such as 503, set it to false so the
                    // deletion is retried.
                    if (status < HttpURLConnection.HTTP_BAD_REQUEST || status >= HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        result = false;
                    }
                }
            }
        } else {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("Unknown storage type[%d]: %s", resourceDeletion.rowId, resourceDeletion.deletionKey));
            result = false;
        }
        return result;
    }

    /**
     * NULLでない最初の値を返す。
     * @param values チェック対象の値の配列
     * @param <T> 型
     * @return NULLでない最初の値。すべてNULLの場合はNULL。
     */
    protected <T> T firstNonNull(T... values) {
        // Returns the first non-null argument in order; a null or empty array, or all-null values,
        // give null.
        if (values == null || values.length == 0) return null;
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Writes a JPEG thumbnail scaled to fit 640 by 640 at quality 90 into a new temp file in the
     * context's cache dir, named with the source file's extension or ".tmp". Returns null when the
     * source doesn't exist. On failure the temp file is deleted and the error rethrown; on success
     * the caller owns the returned file and must delete it.
     */
    public File compressToTemp(File file) throws IOException {
        if (!file.exists()) return null;

        File tempFile = null;
        try {
            tempFile = File.createTempFile("content_", FileUtil.getFileExtension(file, true, ".tmp"), context.getCacheDir());
            ImageUtils.saveThumbnail(file, tempFile, 640, 640, Bitmap.CompressFormat.JPEG, 90);
        } catch (Exception e) {
            if (tempFile != null) tempFile.delete();
            throw e;
        }
        return tempFile;
    }

    /**
     * ネットワークに接続できるかをチェックする。
     *
     * @param isConnected ネットワーク接続の有無
     * @return true.ネットワーク接続ができる場合。
     */
    protected boolean isNetworkAllowed(boolean isConnected) {
        // isConnected reports Wi-Fi connectivity from the callers, so this returns false only when
        // wifiOnly is set and Wi-Fi isn't connected; with wifiOnly unset, any connection state
        // passes.
        if (!isConnected && this.config.wifiOnly) {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("not configured as Wi-Fi unconnected. exit."));
            return false;
        }
        return true;
    }

    /**
     * プレミアム機能が使用できるかをチェックする。
     * プレミアムにならない場合、アップロードしない。
     *
     * @param isConnected ネットワーク接続の有無
     * @return true.ネットワーク接続ができる場合。
     */
    protected boolean isPremiumAllowed(boolean isConnected) {
        // A false premiumOnly blocks here, so full-size uploads happen only when that flag is set;
        // the Wi-Fi rule then applies as in isNetworkAllowed.
        if (!this.config.premiumOnly) {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("not configured as acme premium. exit."));
            return false;
        }
        if (!isConnected && this.config.wifiOnly) {
            if (BuildConfigReader.debug) Log.d(TAG, String.format("not configured as Wi-Fi unconnected. exit."));
            return false;
        }
        return true;
    }


    /**
     * カレンダーを保存する。
     *
     * @param resolver リソースリゾルバ
     * @param calendar カレンダー
     * @param accountCalendar アカウントのカレンダー情報
     * @param converter JSONコンバータ
     */
    protected void saveCalendarEntity(SyncResolver resolver, QuatefenContract.Calendar calendar, Calendar2 accountCalendar, JsonConverter converter) {
        // A CalendarRecord is updated in place; any other Calendar is copied into a new record by
        // writing it to ContentValues and merging those values through the Calendar DAO.
        final CalendarRecord record;
        if (calendar instanceof CalendarRecord) {
            record = (CalendarRecord) calendar;
        } else {
            // CalendarRecordへ変換する
            record = new CalendarRecord();
            CalendarDao d = (CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class);
            ContentValues values = new ContentValues();
            d.toValuesInto(calendar, values);
            d.mergeValues(record, values);
        }
        // The account calendar's data is applied to the record after the copy, and then the record
        // is written through SyncCalendars.
        record.fromCalendar(accountCalendar, converter);
        SyncCalendars.updateCalendar(resolver, record);
    }

    /**
     * user/quotaが超過したことを記録する。
     */
    protected boolean recordQuotaOverflow() {
        if (BuildConfigReader.debug) Log.d(TAG, "Put the user quota overflow error");
        // Each call adds another FileClient.class entry, and the result is always true.
        overflowClasses.add(FileClient.class);
        return true;
    }


    /**
     * カレンダーを同期する。
     * リソースのアップロード、削除の同期を行う。
     * 対象はカレンダーに含まれるリソースすべてが対象となる。
     *
     * @param resolver リソースリゾルバ
     * @param fileClient ファイルクライアント
     * @param calendar カレンダー情報
     */
    public void syncCalendar(SyncResolver resolver, FileClient fileClient, CalendarRecord calendar) throws FileNotFoundException, UserQuotaOverflowException {
        if (BuildConfigReader.debug) Log.d(TAG, ">>>>>>>>>> START EXTERNAL RESOURCE SYNC ALL");

        // As in the other entry points, isConnected means Wi-Fi is connected; any failure while
        // reading it leaves false.
        boolean isConnected = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnected = info.isConnected();
        } catch (Throwable t) {
        }

        if (BuildConfigReader.debug) Log.d(TAG, String.format(">>>>>>>> SYNC CALENDAR - (%s) %s", calendar.rowId, calendar.name));
        // Uploads come first, then pending deletions for the store's account run only when the
        // Wi-Fi rule allows; syncCalendarList calls this once per found calendar, so there the
        // deletions run once per calendar.
        syncCalendarEvents(resolver, fileClient, isConnected, calendar);

        if (isNetworkAllowed(isConnected)) deleteContentResources(resolver, fileClient);
    }

    /**
     * アカウントに紐づいたすべてのカレンダーを同期する。
     * リソースのアップロード、削除の同期を行う。
     * 対象はカレンダーに含まれるリソースすべてが対象となる。
     *
     * @param accountInfo アカウント情報
     */
    @SneakyThrows
    public void syncAccount(CalendarInfo accountInfo) {
        // accountInfo must be non-null, since its account is read directly. All calendars of the
        // account are uploaded through one reused CalendarRecord. Pending deletions run once after
        // the last calendar, inside the cursor's try block, so the cursor closes afterwards.
        if (BuildConfigReader.debug) Log.d(TAG, ">>>>>>>>>> START EXTERNAL RESOURCE SYNC ALL");

        boolean isConnected = false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isConnected = info.isConnected();
        } catch (Throwable t) {
        }

        final Closer scope = Closer.create();
        try {
            SyncResolver resolver = scope.register(openStore(accountInfo.account, context));
            FileClient fileClient = scope.register(new FileClient(context, accountInfo.account));
            TypedCursor<CalendarRecord> calendars = SyncCalendars.queryAccountCalendars(resolver);
            if (calendars != null) {
                try {
                    CalendarRecord calendar = new CalendarRecord();
                    while (calendars.moveToNext()) {
                        calendars.bindEntity(calendar);
                        if (BuildConfigReader.debug)
                            Log.d(TAG, String.format(">>>>>>>> SYNC CALENDAR - (%s) %s", calendar.rowId, calendar.name));
                        syncCalendarEvents(resolver, fileClient, isConnected, calendar);
                    }
                    if (isNetworkAllowed(isConnected)) deleteContentResources(resolver, fileClient);
                } finally {
                    calendars.close();
                }
            }
        } catch (Throwable t) {
            throw scope.rethrow(t);
        } finally {
            scope.close();
        }
    }

    /**
     * Syncs a chosen set of calendars across all accounts, each calendar at most once. Each
     * account gets the list minus the ids already found, and any leftovers go to a final
     * null-account pass. Example: for the list [A, B], account 1 finds A; account 2 gets [B] and
     * finds nothing, so the null-account pass gets [B]. With no accounts, the full list goes
     * straight to the null-account pass. The removeAll calls depend on SyncCalendarId equality.
     */
    public void syncCalendars(List<SyncCalendarId> calendarList) throws AuthException, UserQuotaOverflowException {
        if (BuildConfigReader.debug) Log.d(TAG, ">>>>>>>>>> START EXTERNAL RESOURCE SYNC ALL");

        List<SyncCalendarId> actualCalendarList = new ArrayList<SyncCalendarId>();

        List<CalendarInfo> accountInfoList = context.listTokens(false);
        if (accountInfoList != null && accountInfoList.size() > 0) {
            for (CalendarInfo accountInfo : accountInfoList) {
                List<SyncCalendarId> tempCalendarList = new ArrayList<SyncCalendarId>(calendarList);
                tempCalendarList.removeAll(actualCalendarList);
                syncCalendarList(accountInfo, tempCalendarList, actualCalendarList);
            }
            List<SyncCalendarId> tempCalendarList = new ArrayList<SyncCalendarId>(calendarList);
            tempCalendarList.removeAll(actualCalendarList);
            if (tempCalendarList.size() > 0) syncCalendarList(null, tempCalendarList, actualCalendarList);
        } else {
            syncCalendarList(null, calendarList, actualCalendarList);
        }
    }

    /**
     * ローカルに含まれるすべてのアカウントのを同期する。
     * リソースのアップロード、削除の同期を行う。
     * 対象はカレンダーに含まれるリソースすべてが対象となる。
     */
    public void syncAllAccounts(boolean isWifiOnly, boolean isPremiumOnly) throws AuthException, UserQuotaOverflowException {
        // Each account token from listTokens is synced in full, then a null-account pass handles
        // pending deletions only.
        for (CalendarInfo accountInfo : context.listTokens(isWifiOnly)) {
            syncAccount(accountInfo);
        }
        syncAll((CalendarInfo)null);
    }

    /**
     * イベントのリソースをアップロードする。
     *
     * @param resolver リソースリゾルバ
     * @param fileClient ファイルクライアント
     * @param isConnected ネットワーク接続可の場合、true
     * @param calendar カレンダー情報
     */
    protected void uploadCalendarResources(SyncResolver resolver, FileClient fileClient, boolean isConnected, QuatefenContract.Calendar calendar) {
        if (BuildConfigReader.debug) Log.d(TAG, String.format(">>>>>> UPLOAD CONTENT RESOURCES(calendarId=%s)", calendar.rowId));

        // Dirty events of this calendar are queried with the photo content type and uploaded in
        // cursor order; the cursor closes even if an upload throws.
        TypedCursor<SyncEvent> resources = SyncEventAccessor.queryDirtyEvents(resolver, calendar.rowId, QuatefenPhotoItem.TYPE);
        try {
            while (resources.moveToNext()) {
                uploadEventResources(resolver, fileClient, isConnected, calendar, resources.readEntity());
            }
        } finally {
            resources.close();
        }
    }

    /**
     * イベントのリソースをアップロードする。
     *
     * @param resolver リソースリゾルバ
     * @param fileClient ファイルクライアント
     * @param isConnected ネットワーク接続可の場合、true
     * @param syncDirty ダーティ
     * @param calendar カレンダー情報
     */
    protected void uploadEventResources(SyncResolver resolver, FileClient fileClient, boolean isConnected, QuatefenContract.Calendar calendar, SyncEvent syncDirty) {
        if (BuildConfigReader.debug) Log.d(TAG, String.format(">>>> UPLOAD CONTENT RESOURCES(calendarId:%s, eventId:%s)", calendar.rowId, syncDirty.rowId));

        QuatefenContract.EventContent content = new SyncEventContent();
        // A stored status of "507" on a content marks an earlier quota overflow; such contents are
        // skipped on later passes instead of being retried.
        String ERROR_QUOTA_OVERFLOW = String.valueOf(507);
        List<QuatefenContract.EventContent> syncUpdates = new ArrayList<QuatefenContract.EventContent>();
        for (SyncEventContent syncContent : syncDirty.contents) {
            // アップロード済みの場合
            if (!syncContent.localDirty) {
                if (BuildConfigReader.debug) Log.d(TAG, String.format(Locale.ENGLISH, "Content is clean: %s[%d]", syncContent.contentId, syncContent.rowId));
                continue;
            } else if (ERROR_QUOTA_OVERFLOW.equals(syncContent.syncLastStatus)) {
                if (BuildConfigReader.debug) Log.d(TAG, String.format(Locale.ENGLISH, "Content status was quota overflow: %s[%d]", syncContent.contentId, syncContent.rowId));
                continue;
            }
            if (BuildConfigReader.debug) Log.d(TAG, String.format("Event : eventId=%s, contentId=%s, type=%s, value=%s", content.eventRowId, content.contentId, content.type, content.value));

            try {
                boolean uploaded = false;
                // Only photo contents are uploaded; other types leave uploaded false and are
                // neither saved nor reported.
                if (QuatefenPhotoItem.TYPE.equals(syncContent.type)) {
                    uploaded = uploadPhotoResource(resolver, fileClient, isConnected, calendar, syncDirty, syncContent);
                }
                if (uploaded) {
                    // The content is tagged with the store's account before it joins the batch
                    // that is saved after the loop.
                    syncContent.syncAccount = resolver.getAccount();
                    syncUpdates.add(syncContent);
                }
            }  catch (UserQuotaOverflowException e) {
                if (BuildConfigReader.debug) Log.d(TAG, " Failed to upload the content.", e);
                // 容量超過フラグを追加
                recordQuotaOverflow();
                // 同期不可能となるため同期をスキップ
                ExternalResourceDeletionOps.recordSyncFailure(resolver, syncContent.rowId, String.valueOf(507));
                // The loop stops on the first quota overflow, so later dirty contents of this
                // event wait for a later pass, while the failed one is marked 507 and skipped from
                // then on.
                break;
            } catch (Exception e) {
                // Any other failure is only logged; the content stays dirty and is tried again on
                // the next pass.
                if (BuildConfigReader.debug) Log.d(TAG, " Failed to upload the content.", e);
            }
        }
        // Successful contents are saved in one update and reported together, and only when at
        // least one upload succeeded.
        if (syncUpdates.size() > 0) {
            SyncEventAccessor.updateContents(resolver, syncDirty, syncUpdates);
            this.listener.onContentsUploaded(context, resolver, syncDirty.rowId, syncUpdates);
        }
    }

    /**
     * 写真リソースをアップロードする。
     * 通常のアップロードができない場合は圧縮したファイルでアップロードする。
     *
     * @param resolver リソースリゾルバ
     * @param fileClient ファイルクライアント
     * @param isConnected ネットワーク接続可の場合、true
     * @param calendar カレンダー情報
     * @param syncDirty イベント
     * @param syncContent コンテント
     * @return true.アップロードに成功した場合
     * @exception IOException ファイル操作、ネットワークエラーが発生した場合
     */
    protected boolean uploadPhotoResource(SyncResolver resolver, FileClient fileClient, boolean isConnected, QuatefenContract.Calendar calendar, SyncEvent syncDirty, SyncEventContent syncContent) throws IOException {
        if (BuildConfigReader.debug) Log.d(TAG, String.format(">> UPLOAD RESOURCE \"acme/photo\" (calendarId:%s, eventId:%s, contentId:%s)", calendar.rowId, syncDirty.rowId, syncContent.rowId));
        if (syncContent == null) throw new IllegalArgumentException("content is null");
        // value must hold the photo item JSON; an empty value throws, and uploadEventResources
        // catches and logs it.
        if (TextUtils.isEmpty(syncContent.value)) throw new IllegalArgumentException("content.value is empty");

        // needsCompress stays true unless the full-size upload succeeds. allDay and hasAlarm
        // record which path produced the file: a full-size upload leaves them true and false,
        // while the compressed path flips them to false and true; they are later stored as
        // realUpload and jphotoThumb.
        boolean needsCompress = true;
        boolean allDay = true;
        boolean hasAlarm = false;
        String resourceUri = syncContent.localValue;
        String name;
        QuatefenPhotoItem photoItem = FileClient.fromJson(syncContent.value, QuatefenPhotoItem.class);
        // localValue is parsed as a URI, and only its path names the local file.
        File localFile = new File(Uri.parse(resourceUri).getPath());
        name = resolveResourceName(calendar, syncDirty, syncContent);

        // 有効なイベントコンテントのみアップロードを開始する。
        FileClient.FileMetadata metaData = null;
        boolean upload = false;
        if (isPremiumAllowed(isConnected)) {
            try {
                // With no uri yet, a new remote file is inserted; otherwise the existing remote
                // file, found by the last path segment of uri, is updated.
                if (TextUtils.isEmpty(photoItem.uri)) {
                    metaData = fileClient.insertFromFile(localFile, photoItem.mimeType, name, calendar.syncId, syncDirty.syncId, false);
                } else {
                    metaData = fileClient.updateFromFile(localFile, fileClient.lastPathSegment(photoItem.uri), photoItem.mimeType, name, calendar.syncId, syncDirty.syncId, false);
                }
                needsCompress = false;
            } catch (HttpResponseException e) {
                // file is over max.
                if (e.getStatusCode() != HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                    // Only 413 Request Entity Too Large falls through to the compressed upload;
                    // any other HTTP error propagates to uploadEventResources.
                    throw e;
                }
            }
        }
        // The compressed copy is sent when the full-size attempt was skipped by isPremiumAllowed
        // or rejected as too large, provided the Wi-Fi rule allows. Example: premiumOnly false
        // with Wi-Fi connected gives a compressed upload only.
        if (needsCompress && shouldCompress(isConnected) && isNetworkAllowed(isConnected)) {
            File compressFile = compressToTemp(localFile);
            // A missing local file yields no temp file, so the upload is reported as failed.
            if (compressFile == null) return false;
            allDay = false;
            hasAlarm = true;
            // The compressed file is always JPEG, so its MIME type comes from the jpg extension
            // rather than from the photo item.
            String mimeType = FileUtil.getMimeTypeFromExtension("jpg");
            try {
                if (TextUtils.isEmpty(photoItem.uri)) {
                    metaData = fileClient.insertFromFile(compressFile, mimeType, name, calendar.syncId, syncDirty.syncId, true);
                } else {
                    metaData = fileClient.updateFromFile(compressFile, fileClient.lastPathSegment(photoItem.uri), mimeType, name, calendar.syncId, syncDirty.syncId, true);
                }
            } finally {
                // The temp file is removed after the attempt whether or not it succeeded; if the
                // delete fails, it is scheduled for removal at exit.
                if (!compressFile.delete()) compressFile.deleteOnExit();
            }
        }

        // アップロードに成功した場合のみアップロード完了
        if (metaData != null) {
            String tempUri = photoItem.uri;
            // The content now points at the download URL of the uploaded file, is re-serialized,
            // and is marked clean so it won't be uploaded again.
            photoItem.uri = fileClient.getDownloadUrl(metaData);
            syncContent.value = this.serializer.toJson(photoItem);
            syncContent.jphotoThumb = hasAlarm;
            syncContent.realUpload = allDay;
            syncContent.localDirty = false;
            // In debug builds a changed, non-empty previous uri throws; uploadEventResources
            // catches it as a generic exception, so the content is not saved even though these
            // fields were already set in memory.
            if (BuildConfigReader.debug && !TextUtils.isEmpty(tempUri) && !tempUri.equals(photoItem.uri)) {
                Log.w(TAG, String.format("Content uri modified[%s]: %s -> %s", syncContent.contentId, tempUri, photoItem.uri));
                throw new RuntimeException(String.format("Content uri modified[%s]: %s -> %s", syncContent.contentId, tempUri, photoItem.uri));
            }
            upload = true;
        } else {
            if (BuildConfigReader.debug) Log.d(TAG, "Failed to upload acme/photo: " + syncContent.contentId);
        }
        return upload;
    }

    /**
     * 容量超過が発生したクラスの一覧を返す。
     *
     * @return 容量超過が発生したクラス
     */
    public List<Class<?>> getOverflowClasses() {
        // The view is read-only but backed by the live list, so later overflows show up in it.
        return Collections.unmodifiableList(this.overflowClasses);
    }

    /**
     * リソースの圧縮を行うか。
     *
     * @param isConnected ネットワーク接続可の場合、true
     * @return リソースを圧縮する場合、true
     */
    protected boolean shouldCompress(boolean isConnected) {
        // Always true here; a subclass can override it to skip the compressed fallback.
        return true;
    }

    /**
     * イベントを同期する。
     *
     * @param resolver リソースリゾルバ
     * @param fileClient ファイルクライアント
     * @param isConnected ネットワーク接続可の場合、true
     * @param calendar カレンダー情報
     * @exception FileNotFoundException ファイルが見つからない場合
     */
    protected void syncCalendarEvents(SyncResolver resolver, FileClient fileClient, boolean isConnected, QuatefenContract.Calendar calendar) throws FileNotFoundException, UserQuotaOverflowException {
        // Only uploads happen per calendar; the callers run deletions separately.
        uploadCalendarResources(resolver, fileClient, isConnected, calendar);
    }

    /**
     * 同期コンフィグ
     *
     */
    public static class SyncConfig {
        /**
         * Wi-Fi接続時にのみ同期が可能
         */
        public boolean wifiOnly;

        /**
         * プレミアム時にのみ同期が可能
         */
        public boolean premiumOnly;
    }
}
