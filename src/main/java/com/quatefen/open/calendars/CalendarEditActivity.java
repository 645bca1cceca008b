/*
 * Hosts the calendar edit fragment and closes itself once a calendar event reaches its listener,
 * which is registered only while the activity is resumed. On that event it schedules a delayed
 * sync when the application has an account, and clears the in-memory bitmap cache before
 * finishing.
 */
package com.quatefen.open.calendars;

import android.os.Bundle;

import com.quatefen.agenda.R;

import app.astro.ConfigProvider;
import app.cache.MemoryBitmapCache;
import app.base.BaseActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.sync.QuatefenSyncLauncher;
import com.quatefen.sdk_db.QuatefenContract;

/**
 * カレンダー編集画面
 */
public class CalendarEditActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // Without an "id" extra the fragment is created with a null id.
        Long id = null;
        Bundle extras = getIntent() == null ? null : getIntent().getExtras();
        if(extras != null && extras.containsKey("id")) {
            id = extras.getLong("id");
        }

        // Added only on first creation; after recreation the fragment manager restores the
        // existing one.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, CalendarEditFragment.newInstance(id)).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerEventListener(this.listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterEventListener(this.listener);
    }

    /**
     * Called for each QuatefenContract.Calendar posted while this activity is resumed; the sync is
     * scheduled 3000 ms later.
     */
    private ConfigProvider.EventListener listener = new ConfigProvider.EventListener() {
        @com.google.common.eventbus.Subscribe
        public void sub(QuatefenContract.Calendar calendar) {
            // 同期登録
            QuatefenApplication application = (QuatefenApplication)(getApplication());
            if (application.hasAccount()) {
            	QuatefenSyncLauncher.syncAllDelayed(CalendarEditActivity.this, 3000);
            }

            // アイコン更新
            MemoryBitmapCache.getInstance().clearAll();

            // 閉じる
            finish();
        }
    };
}
