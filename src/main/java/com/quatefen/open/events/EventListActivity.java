/*
 * Full-window activity that shows one item list. onCreate reads the required list type from the
 * arg_event_list_type extra and closes the screen for a missing or unsupported type; otherwise it
 * puts an EventListFragment2 into the container. While resumed, a broadcast receiver listens for
 * three change actions and asks the current list fragment to refresh.
 */
package com.quatefen.open.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.eventlist.EventListFragment2;
import app.util.CompareUtils;
import com.quatefen.agenda.R;
import com.quatefen.open.info.RefreshInfo;
import types.ItemFilter;

/**
 * イベントリストを表示するアクティビティ
 */
public class EventListActivity extends BaseActivity {

	/**
	 * Refreshes the list on any of the three change actions, but only while the container holds an
	 * EventListFragment2. Other fragments and actions are ignored.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent == null ? null : intent.getAction();
			Fragment fragment = EventListActivity.this.getCurrentFragment();
			if(fragment instanceof EventListFragment2){
				if("com.quatefen.open.action.EVENT_CHANGED".equals(action) || "com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD".equals(action)
					|| "com.quatefen.open.action.FULL_REFRESH".equals(action)){
					((EventListFragment2)fragment).refresh(new RefreshInfo());
				}
			}
		}
	};

	/**
	 * Returns whatever fragment occupies the container, which may be null or a fragment of another
	 * type.
	 */
	protected Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_common);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		// 必須パラメータとして一覧種別を受け取る
		Intent intent = getIntent();
		Bundle args = intent == null? null : intent.getExtras();
		// An absent extra gives null here, and valueOfSelf decides what that maps to. Only TASK,
		// DIARY, SCHEDULE and SCHEDULE_AND_DIARY are accepted.
		Integer typeId = args != null && args.containsKey("arg_event_list_type")? args.getInt("arg_event_list_type") : null;
		ItemFilter type = ItemFilter.valueOfSelf(typeId);
		if(type==null || !CompareUtils.containsValue(type, new ItemFilter[]{ItemFilter.TASK, ItemFilter.DIARY, ItemFilter.SCHEDULE, ItemFilter.SCHEDULE_AND_DIARY})){
			// Calling finish() from onCreate sends the activity straight to destruction, so
			// onResume and onPause, and the receiver registration they pair, do not run.
			finish();
			return;
		}

		// On recreation the restored fragment is kept rather than replaced.
		if(savedInstanceState==null){
			EventListFragment2 fragment = EventListFragment2.newInstance(this, type);
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, fragment)
				.commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration in onResume; because the receiver is registered only while
		// resumed, broadcasts sent while paused are missed.
		this.unregisterReceiver(refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quatefen.open.action.FULL_REFRESH");
		filter.addAction("com.quatefen.open.action.EVENT_CHANGED");
		filter.addAction("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
		this.registerReceiver(refreshReceiver, filter);
	}
}
