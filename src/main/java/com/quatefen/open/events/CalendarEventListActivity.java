/*
 * Full-screen activity hosting an EventListFragment for a list type, with optional calendar IDs,
 * taken from the launching intent. A missing or unsupported list type finishes the activity at
 * once. While the activity is resumed, a broadcast receiver refreshes the fragment when events
 * change or a full refresh is requested. The receiver is registered in onResume and removed in
 * onPause, so broadcasts sent while paused are missed.
 */
package com.quatefen.open.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.eventlist.EventListFragment;

import app.util.CompareUtils;

import com.quatefen.agenda.R;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.info.RefreshInfo;

import types.ItemFilter;

import java.util.ArrayList;

/**
 * イベントリスト画面Activity
 */
public class CalendarEventListActivity extends BaseActivity {

    /**
     * Looks up whatever fragment the container holds, so it also finds a fragment restored from
     * saved state.
     */
    protected Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * ブロードキャスト受信設定
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which matches none of the actions below.
            String action = intent == null ? null : intent.getAction();
            Fragment contentFragment = getContentFragment();
            // instanceof is false for null, so broadcasts arriving before the fragment exists are
            // ignored.
            if (contentFragment instanceof EventListFragment) {
                if ("com.quatefen.open.action.EVENT_CHANGED".equals(action)
                        || "com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD".equals(action)
                        || "com.quatefen.open.action.FULL_REFRESH".equals(action)
                        ) {
                    ((EventListFragment)contentFragment).refresh(new RefreshInfo());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // 画面全体に表示
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        // An absent key passes null to valueOfSelf, and the check below rejects a null result.
        ItemFilter listType = ItemFilter.valueOfSelf(extras != null && extras.containsKey("arg_event_list_type") ? extras.getInt("arg_event_list_type") : null);
        ArrayList<CalendarId> calendarIds = extras != null && extras.containsKey("arg_calendar_ids") ? extras.getParcelableArrayList("arg_calendar_ids") : null;

        // Only task, diary, schedule and schedule-and-diary lists are shown; any other filter
        // finishes the activity.
        if (listType != null && CompareUtils.containsValue(listType, ItemFilter.TASK, ItemFilter.DIARY, ItemFilter.SCHEDULE, ItemFilter.SCHEDULE_AND_DIARY)) {
            // リストの種別が有効
            if (savedInstanceState == null) {
                // ステートが無い場合は画面を構成
                EventListFragment fragment = EventListFragment.newInstance(this, listType, calendarIds);
                // Skipped on restore, since the fragment manager recreates the existing fragment
                // itself.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
        } else {
            // リストの種別が無効
            finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quatefen.open.action.FULL_REFRESH");
        filter.addAction("com.quatefen.open.action.EVENT_CHANGED");
        filter.addAction("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
        // Each registration here is undone in onPause, keeping the two balanced across resume and
        // pause cycles.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }
}
