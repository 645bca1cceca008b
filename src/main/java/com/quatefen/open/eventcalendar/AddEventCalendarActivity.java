/*
 * Hosts AddEventCalendarFragment in the container and requires an int extra arg_add_type,
 * finishing at once without it. The fragment is added only on a fresh start; on recreation the
 * FragmentManager restores it. While resumed, a receiver listens for three refresh broadcasts and
 * tells the fragment in the container to refresh. The receiver is registered in onResume and
 * unregistered in onPause, so each registration is paired.
 */
package com.quatefen.open.eventcalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseActivity;

import com.quatefen.agenda.R;
import com.quatefen.open.info.RefreshInfo;

public class AddEventCalendarActivity extends BaseActivity {

	public static final String ARG_ADD_TYPE = "arg_add_type";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Boxed so that null means the extra is absent, while 0 stays a valid add type.
		Integer addType = null;
		Intent i = getIntent();
		Bundle extras = i == null ? null : i.getExtras();
		if (extras != null && extras.containsKey(ARG_ADD_TYPE)) {
			addType = extras.getInt(ARG_ADD_TYPE);
		}
		if (addType == null) {
			finish();
			return;
		}

		// 初回のみフラグメントを配置
		if (savedInstanceState == null) {
			// The add type is handed to the fragment through its Builder, and replace ensures only
			// this fragment sits in the container.
			AddEventCalendarFragment fragment = new AddEventCalendarFragment.Builder()
					.setAddType(addType).build();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.container, fragment);
			ft.commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Balances the registration made in onResume, so the receiver is active only between
		// resume and pause.
		unregisterReceiver(this.refreshReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quatefen.open.action.FULL_REFRESH");
		filter.addAction("com.quatefen.open.action.EVENT_CHANGED");
		filter.addAction("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD");
		registerReceiver(this.refreshReceiver, filter);
	}

	/**
	 * データ更新を受け取るレシーバー
	 */
	private BroadcastReceiver 	refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent gives a null action, which matches none of the three equals checks, so
			// nothing happens.
			String action = intent == null ? null : intent.getAction();
			// Only an AddEventCalendarFragment in the container is refreshed; any other fragment
			// there is ignored.
			Fragment fragment = getCurrentFragment();
			if (fragment instanceof AddEventCalendarFragment) {
				if(
						"com.quatefen.open.action.EVENT_CHANGED".equals(action) ||
								"com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD".equals(action) ||
								"com.quatefen.open.action.FULL_REFRESH".equals(action)){
					((AddEventCalendarFragment)fragment).refresh(new RefreshInfo());
				}
			}
		}
	};

	protected Fragment getCurrentFragment() {
		FragmentManager fm = getSupportFragmentManager();
		return fm.findFragmentById(R.id.container);
	}
}
