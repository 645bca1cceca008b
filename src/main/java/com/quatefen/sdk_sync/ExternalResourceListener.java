/*
 * Declares the callbacks a sync run reports to: event uploads, downloads, deletions, conflicts,
 * changes, remote id assignment, removal of remote and local resource copies, and completion of an
 * account's sync. Each call receives the Context, and most also receive the SyncResolver of the
 * running store, so the implementation can read or write through that same store. In
 * ExternalResourceSync, onRemoteResourceDeleted and onLocalResourceDeleted follow a successful
 * deletion of a pending resource, and onContentsUploaded follows the saving of a batch of uploaded
 * event contents.
 */
package com.quatefen.sdk_sync;

import android.content.Context;

import app.files.CalendarApiClient;
import com.quatefen.sdk_db.QuatefenContract;

import java.util.List;

/**
 * 外部リソース同期
 *
 */
public interface ExternalResourceListener {
    /**
     * イベントがリモートへアップロードされた。
     */
    public abstract void onEventUploaded(Context context, SyncResolver resolver, CalendarApiClient apiClient, long eventId);

    /**
     * イベントがダウンロードされた。
     */
    public abstract void onResourceDownloaded(Context context, SyncResolver resolver, String localPath);

    /**
     * 外部インタラクションがアップロードされた。
     */
    public abstract void onContentsUploaded(Context context, SyncResolver resolver, long eventId, List<QuatefenContract.EventContent> contentList);

    /**
     * イベントがリモートで削除された。
     */
    public abstract void onEventDeleted(Context context, SyncResolver resolver, long eventId, long remoteId);

    /**
     * イベントがリモートと衝突した。
     */
    public abstract void onEventConflict(Context context, SyncResolver resolver, QuatefenContract.Event event, QuatefenContract.CancelledEvent resolvedEvent, QuatefenContract.CancelledEvent remoteEvent);

    /**
     * イベントがリモートで変更された。
     */
    public abstract void onEventChanged(Context context, SyncResolver resolver, CalendarApiClient apiClient, long localId);

    /**
     * イベントがリモートで更新された。
     */
    public abstract void onEventUpdated(Context context, SyncResolver resolver, QuatefenContract.Event oldEvent, QuatefenContract.Event newEvent);

    /**
     * イベントにリモートIdが設定された。
     */
    public abstract void onEventRemoteIdSet(Context context, SyncResolver resolver, CalendarApiClient apiClient, String remoteId);

    /**
     * リモートリソースアイテムを削除した。
     */
    public abstract void onRemoteResourceDeleted(Context context, SyncResolver resolver, String resourceId);

    /**
     * ローカルリソースを削除した。
     */
    public abstract void onLocalResourceDeleted(Context context, SyncResolver resolver, String resourceId);

    /**
     * アカウントの同期が完了した。
     *
     * @param context コンテキスト
     * @param accountName アカウント名
     * @param accountType アカウントタイプ
     * @param session 同期セッション
     */
    void onAccountSynced(Context context, String accountName, String accountType, ListenerTag session);


    /**
     * Empty marker type handed to onAccountSynced as the session; it declares no members, so any
     * meaning comes from the implementing class and from code that casts it.
     */
    public interface ListenerTag {
    }
}
