/*
 * Opens the share member list for the calendar whose id comes in the intent extra "id", and
 * finishes at once when that extra is missing.
 */
package com.quatefen.open.share;

import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

public class ShareMemberListActivity extends BaseActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_common);

		Intent intent = getIntent();
		Bundle args = intent == null ? null : intent.getExtras();
		// Boxed as Long so a missing extra becomes null; an extra of 42 opens the list for
		// calendar 42.
		Long calendarId = args != null && args.containsKey("id") ? args.getLong("id") : null;
		if(calendarId == null) {
			finish();
			return;
		}

		// Added only on first creation, since the fragment manager restores the fragment after
		// recreation.
		if(savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, ShareMemberListFragment.newInstance(calendarId))
				.commit();
		}
	}
}
