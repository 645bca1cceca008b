/*
 * Activity for editing a comment on an event, named either by local calendar and event IDs or by
 * sync IDs, never a mix. It binds to a storage service found by intent resolution and hands the
 * resulting interface to its fragments through StorageServiceProvider. If no service resolves, the
 * activity finishes before showing anything. The service reference is null until the connection
 * callback runs and again after a disconnect, so getStorageService callers must handle null; the
 * binding made in onCreate is released in onDestroy.
 */
package com.quatefen.open.events;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ViewGroup;

import app.base.BaseActivity;
import app.service.StorageServiceProvider;

import app.util.AppUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.seltato.StampUtils;
import com.quatefen.open.service.IStorageService;

import java.util.List;

/**
 * コメントの編集Activity
 *
 */
public class CommentEditActivity extends BaseActivity implements StorageServiceProvider {

    /**
     * 外部ストレージサービスのインスタンス
     */
    private IStorageService storageService = null;

    /**
     * 外部ストレージサービスへのバインドを要求したか否か
     */
    private boolean serviceBound = false;

    /**
     * 同期IDで対象が指定されたか否かを保持します。
     * null の場合は引数が不正なため終了します。
     */
    private Boolean syncMode = null;

    /**
     * 外部ストレージサービスのバインド情報
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays requested after a disconnect, so onDestroy must still unbind.
            storageService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder value) {
            // Turns the raw binder into the interface once bindService connects; until then
            // storageService stays null.
            storageService = IStorageService.StorageServiceStub.asInterface(value);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * バインド
         */
        Intent serviceIntent = createStorageServiceIntent();
        // Binding is requested before the layout is set, so an unresolved service finishes the
        // activity with nothing shown.
        if (serviceIntent != null) {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Recorded so onDestroy unbinds only when bindService was actually called.
            serviceBound = true;
        } else {
            finish();
            return;
        }

        setContentView(R.layout.activity_common);

        // 画面全体に表示
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        /**
         * 画面に格納するフラグメントに渡す引数を構築します。
         */
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        // Each extra is null when its key is absent rather than 0 or empty, which the mode check
        // below relies on.
        Long calendarId = extras != null && extras.containsKey("calendar_id") ? extras.getLong("calendar_id") : null;
        Long eventId = extras != null && extras.containsKey("event_id") ? extras.getLong("event_id") : null;
        String calendarSyncId = extras != null && extras.containsKey("calendar_sync_id") ? extras.getString("calendar_sync_id") : null;
        String eventSyncId = extras != null && extras.containsKey("event_sync_id") ? extras.getString("event_sync_id") : null;
        String accountId = extras != null && extras.containsKey("account_id") ? extras.getString("account_id") : null;
        ViewComment comment = extras != null && extras.containsKey("comment") ? (ViewComment)extras.getParcelable("comment") : null;
        syncMode = null;
        // Example: calendar_id and event_id with no sync IDs give false, both sync IDs with no
        // local IDs give true, and any other mix, such as all four present, leaves null.
        if (calendarId == null && eventId == null && calendarSyncId != null && eventSyncId != null) {
            // カレンダーIDとイベントIDが無く、カレンダーの同期IDとイベントの同期IDがある場合
            syncMode = true;
        } else if (calendarId != null && eventId != null && calendarSyncId == null && eventSyncId == null) {
            // カレンダーIDとイベントIDがある場合で、カレンダーの同期IDとイベントの同期IDが無い場合
            syncMode = false;
        }

        if (syncMode == null) {
            // Invalid arguments finish the activity; the binding already made is released in
            // onDestroy.
            finish();
            return;
        } else if (savedInstanceState == null) {
            // ステートが無い場合のみ画面を構成
            CommentEditFragment fragment = CommentEditFragment.newInstance(calendarId, eventId, calendarSyncId, eventSyncId, accountId, comment);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }

        // When StampUtils is flagged, a touch outside the window no longer closes the activity.
        if (StampUtils.isFlagged()) {
            this.setFinishOnTouchOutside(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public IStorageService getStorageService() {
        return storageService;
    }

    /**
     * {@link com.quatefen.open.service.IStorageService バインド情報}取得用のIntentを生成します。
     * @return 生成されたIntent
     */
    private Intent createStorageServiceIntent() {
        // The interface's class name serves as the action; pickResolveInfo picks one candidate or
        // returns null.
        Intent scanning = new Intent(IStorageService.class.getName());
        List<ResolveInfo> candidates = getPackageManager().queryIntentServices(scanning, PackageManager.GET_SERVICES);
        ResolveInfo chosen = AppUtils.pickResolveInfo(this, candidates);
        if (chosen == null) {
            return null;
        }

        String foundService = chosen.serviceInfo.name;
        // ComponentName(this, name) pairs this app's package with the resolved class name, making
        // the intent explicit.
        scanning.setComponent(new ComponentName(this, foundService));
        return scanning;
    }
}
