/*
 * Extends the base external-resource sync so that, after a calendar's events are synced, its
 * locally changed image resources are uploaded to the server. syncCalendarEvents runs the
 * inherited event sync and ignores a quota overflow from it. It then builds a resolver for the
 * calendar's sync account and a CalendarResourceUploader, and passes both to
 * syncCalendarResources. That method uploads each dirty icon, cover or background file, saves the
 * returned server calendar, evicts the cached images for its style URLs and writes the resource's
 * local_dirty column. A quota overflow during upload is recorded and stops the remaining uploads.
 */
package app.calendarsync;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.quatefen.open.db.InternalContract;
import com.quatefen.sdk_common.http.UserQuotaOverflowException;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_sync.ExternalResourceListener;
import com.quatefen.sdk_sync.ExternalResourceSync;
import com.quatefen.sdk_sync.SyncResolver;

import api.model.Calendar2;

import app.cache.FileBitmapCache;
import app.cache.ImageSource;
import app.calendar.query.CalendarResourceManager;
import app.dao.provider.DaoManager;
import app.dao.provider.ResolverExecutor;
import db.CalendarStoreType;
import app.files.FileClient;
import app.files.TokenStoreContext;
import json.JsonConverter;
import com.fasterxml.jackson.databind.JsonNode;
import util.CollectionUtils;
import app.db.args.SqlUtils;
import com.google.api.client.http.HttpResponseException;

import app.util.BuildConfigReader;

import types.ImageType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

public class CalendarResourceSync extends ExternalResourceSync {
    /** ログ識別子 */
    private static final String TAG = "PrivateExtResourceSync";

    private final TokenStoreContext context;
    /**
     * One converter is shared by every saveCalendarEntity call this instance makes.
     */
    private final JsonConverter collector;

    /**
     * コンストラクタ。
     *
     * @param context 本クラスの振る舞いや各種サービスにアクセスするためのコンテキスト
     * @param syncListener 同期状態通知用インタフェース
     */
    public CalendarResourceSync(TokenStoreContext context, final ExternalResourceListener syncListener, SyncConfig config) {
        super(context, syncListener, config);
        this.context = context;
        collector = new JsonConverter();
    }

    /**
     * Uploads each dirty resource according to its image type. Null entries and entries with an
     * empty resourceEmail are skipped. resourceEmail holds a URI string whose path names the local
     * file to send.
     */
    private void syncCalendarResources(SyncResolver resolver,
                                       CalendarResourceUploader client,
                                       QuatefenContract.Calendar calendar) throws FileNotFoundException {
        // カレンダーリソース同期
        Map<ImageType, InternalContract.CalendarResource> resources = CalendarResourceManager.getDirtyResourcesByType(context, calendar.rowId);
        for(ImageType type : resources.keySet()) {
            InternalContract.CalendarResource resource = resources.get(type);
            if(resource == null || TextUtils.isEmpty(resource.resourceEmail)){
                continue;
            }
            Uri uri = Uri.parse(resource.resourceEmail);
            // Only the path part of the URI is used. The uploader opens the file, and a missing
            // file throws FileNotFoundException out of this method.
            File file = new File(uri.getPath());
            String fileName = resource.resourceName;
            Calendar2 serverCalendar = null;
            try {
                // アップロード
                switch (type) {
                    case ICON:
                        serverCalendar = client.uploadIcon(calendar.syncId, fileName, file);
                        break;
                    case COVER_IMAGE:
                        serverCalendar = client.uploadCover(calendar.syncId, fileName, file);
                        break;
                    case BACKGROUND:
                        serverCalendar = client.uploadBackground(calendar.syncId, fileName, file);
                        break;
                    // Any other image type is skipped with a debug warning and no server call.
                    default:
                        if(BuildConfigReader.debug){
                            Log.w(TAG, String.format("Unknown calendar resource type: %s", type.name()));
                        }
                        continue;
                }
            } catch (UserQuotaOverflowException e) {
                if(BuildConfigReader.debug){
                    Log.d(TAG, " Failed to upload the content.", e);
                }
                // Quota overflow ends the whole loop, and the resources not yet handled keep their
                // dirty flag.
                recordQuotaOverflow();
                return;
            } catch (HttpResponseException e) {
                e.getStatusCode();
                // Any other HTTP error skips only this resource and leaves its dirty flag set.
                continue;
            }

            // カレンダーリソース更新のためにカレンダーを更新する
            saveCalendarEntity(resolver, calendar, serverCalendar, this.collector);
            if (BuildConfigReader.debug) Log.d(TAG, "SUCCESSFUL to update calendar");

            // 保存も成功したので、キャッシュ削除しておく
            clearImageCache(context, serverCalendar);

            // カレンダーリソースのDIRTYを取り除く
            resource.available = false;
            // Only the local_dirty column is written, filtered by row id, after available is set
            // to false on the entity.
            DaoManager.getDao(InternalContract.CalendarResource.class).updateEntityFiltered(
                    context,
                    resource,
                    CollectionUtils.toSet(new String[]{"local_dirty"}),
                    "_id=?", SqlUtils.toStringArgs(resource.rowId)
            );
            if (BuildConfigReader.debug) Log.d(TAG, String.format("SUCCESSFUL to update calendar resource[%d].", resource.rowId));
        }
    }

    /**
     * カレンダーのキャッシュを削除する。
     */
    private void clearImageCache(Context context, Calendar2 calendar) {
        if(calendar == null) return;

        // Only calendars of one store type have their style URLs evicted; for any other type
        // nothing is removed.
        CalendarStoreType type = CalendarStoreType.valueOfSelf(calendar.type);
        switch (type) {
            case QUATEFEN_CALENDARS:
                if(calendar.extension == null) break;

                // The style object under extension may hold icon, coverImage and backgroundImage
                // URL strings. Each one that is present and not null is evicted from the online
                // bitmap cache.
                JsonNode style = calendar.extension.get("style");
                if(style == null || style.isNull()) break;

                JsonNode[] nss = new JsonNode[] {
                        style.get("icon")
                        , style.get("coverImage")
                        , style.get("backgroundImage")
                };
                for(JsonNode node : nss){
                    if(node != null && !node.isNull()){
                        // A failed eviction is swallowed, so one bad URL stops neither the other
                        // evictions nor the sync.
                        try{
                            if(BuildConfigReader.debug) Log.d(TAG, String.format("Clear bitmap cache. (%s)", node.asText()));
                            FileBitmapCache.getInstance().removeCache(context, ImageSource.ONLINE, new ImageSource.FileImageItem(Uri.parse(node.asText())));
                        }catch (Exception e){
                            // NOP
                        }
                    }
                }
                break;
        }
    }

    /**
     * Event sync runs first. A quota overflow from it is ignored so that the resource uploads
     * still run.
     */
    @Override
    protected void syncCalendarEvents(SyncResolver resolver, FileClient client, boolean receive, QuatefenContract.Calendar calendar) throws FileNotFoundException {
        try {
            // 通常のイベントを同期
            super.syncCalendarEvents(resolver, client, receive, calendar);
        } catch (UserQuotaOverflowException e) {
            // 無視する。
        }

        // 同期用リゾルバの作成
        String syncAccount = calendar.syncAccount;
        // Uploads save through a separate resolver bound to the calendar's syncAccount and the
        // provider authority, not through the resolver passed in.
        final ResolverExecutor rex = new ResolverExecutor(this.context.getContentResolver(), QuatefenContract.authority);
        final SyncResolver uploadResolver = new SyncResolver(syncAccount, rex);

        // カレンダーリソースのアップロード
        CalendarResourceUploader uploader = new CalendarResourceUploader(this.context, syncAccount);
        try {
            syncCalendarResources(uploadResolver, uploader, calendar);
        } finally {
            // The uploader session is cleared even when an upload throws; a failure to clear it is
            // ignored so it cannot replace the upload's own outcome.
            try {
                uploader.clearSession();
            } catch (IOException e) {
                // nop
            }
        }
    }
}
