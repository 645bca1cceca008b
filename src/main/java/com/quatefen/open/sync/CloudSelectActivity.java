/*
 * Shows a CalendarSelectFragment in the common container layout, adding it only when the activity
 * is first created.
 */
package com.quatefen.open.sync;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quatefen.agenda.R;
import com.quatefen.sdk_db.QuatefenContract;

import app.base.BaseActivity;
import com.google.common.eventbus.Subscribe;
import app.calendarsync.CalendarSelectFragment;
import app.astro.ConfigProvider;

public class CloudSelectActivity extends BaseActivity {
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle extras = null;
        if(intent != null){
            extras = intent.getExtras();
        }
        // This is skipped when restoring state, because the fragment manager brings the existing
        // fragment back itself. No back stack entry is added, so Back finishes the activity
        // instead of first removing the fragment.
        if(savedInstanceState == null){
        	FragmentManager fm = getSupportFragmentManager();
        	CalendarSelectFragment fragment = CalendarSelectFragment.newInstance();
        	FragmentTransaction transaction = fm.beginTransaction();
        	transaction.replace(R.id.container, fragment);
        	transaction.commit();
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

    private ConfigProvider.EventListener eventListener = new ConfigProvider.EventListener() {
        @Subscribe
        public void sub(QuatefenContract.Event e) {

        }
    };

}
