/*
 * Activity showing one event's details. It picks the fragment by service type: a dedicated
 * fragment for "google", and for any other type the general detail fragment, which also gets mode
 * info and filter. It binds to a storage service found by intent resolution, finishes at once if
 * none resolves, and hands the possibly-null interface to fragments through StorageServiceProvider
 * until onDestroy unbinds it. The id and service_type extras are required; missing either throws
 * IllegalStateException.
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
import android.text.TextUtils;
import android.view.ViewGroup;

import app.base.BaseActivity;
import app.base.BaseFragment2;
import app.service.StorageServiceProvider;

import app.util.AppUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.mode.data.ModeInfo;
import com.quatefen.open.service.IStorageService;

import java.util.List;

/**
 * イベント詳細画面Activity
 *
 */
public class EventDetailActivity extends BaseActivity implements StorageServiceProvider {

    /**
     * 外部ストレージサービスのインスタンス
     */
    private IStorageService storageService = null;

    /**
     * 外部ストレージサービスへのバインドを要求したかどうか
     */
    private boolean serviceBound = false;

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
            // Until this callback runs, getStorageService returns null.
            storageService = IStorageService.StorageServiceStub.asInterface(value);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * バインド
         */
        Intent serviceIntent = createStorageServiceIntent();
        // Binding comes before the extras are checked, so an unresolved service finishes the
        // activity without validating them.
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
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        /**
         * 画面に格納するフラグメントに渡す引数を構築します。
         */
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        Long id = extras != null && extras.containsKey("id") ? extras.getLong("id") : null;
        // selected_date is optional and stays null when absent; it is passed on to either fragment
        // as is.
        Long date = extras != null && extras.containsKey("selected_date") ? extras.getLong("selected_date") : null;
        String serviceType = extras != null && extras.containsKey("service_type") ? extras.getString("service_type") : null;
        // Read straight from the intent; null when the extra is absent.
        ModeInfo modeInfo = intent == null ? null : (ModeInfo) intent.getParcelableExtra("mode_info");
        ModeInfo.ModeFilter modeFilter = intent == null ? null : (ModeInfo.ModeFilter) intent.getParcelableExtra("mode_filter");

        // An empty service_type counts as missing, like an absent one.
        if (id == null || TextUtils.isEmpty(serviceType)) {
            throw new IllegalStateException(String.format("You must specify the %s and %s.", "id", "service_type"));
        }

        if (savedInstanceState == null) {
            // ステートが無い場合のみ画面を構成
            BaseFragment2 fragment = null;
            // Only the exact string "google" picks the Google fragment, which receives no mode
            // info or filter.
            if ("google".equals(serviceType)) {
                fragment = GoogleEventDetailFragment.newInstance(id, date); // GoogleAPI連携に対応
            } else {
                fragment = EventDetailFragment.newInstance(id, date, modeInfo, modeFilter);
            }
            // Skipped on restore, since the fragment manager recreates the existing fragment
            // itself.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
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
    public IStorageService getStorageService() {
        return storageService;
    }

    /**
     * {@link IStorageService バインド情報}取得用のIntentを生成します。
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
