/*
 * Shows LanmeNiaConfigFragment as the single back stack entry, and the activity finishes itself
 * once Back pops that entry and the stack is empty.
 */
package com.quatefen.open.support.legacy;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.quatefen.agenda.R;

import app.base.BaseActivity;
import lanmenia.LanmeNiaConfigFragment;

/**
 * Hosts LanmeNiaConfigFragment as a back stack entry and closes itself once that stack is
 * empty.
 */
public class LanmeNiaActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        FragmentManager fm = getSupportFragmentManager();
		fm.addOnBackStackChangedListener(this);

        // This runs only on a fresh start, because on recreation the fragment manager restores
        // both the fragment and its back stack entry.
        if(null == savedInstanceState){
            LanmeNiaConfigFragment fragment = LanmeNiaConfigFragment.newInstance(this);
        	fm.beginTransaction()
        		.replace(R.id.container, fragment)
        		.addToBackStack(null)
        		.commit();
        };
	}

	@Override
	public void onBackStackChanged() {
		// The count is 1 right after the initial commit, so the activity only finishes after that
		// entry is popped.
		if(getSupportFragmentManager().getBackStackEntryCount() == 0){
			finish();
		}
	}
}
