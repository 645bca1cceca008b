/*
 * Hosts the event search screen by placing a KobeSearchFragment into the common container layout,
 * with the soft keyboard hidden on entry.
 */
package com.quatefen.open.kobe;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.quatefen.agenda.R;

import app.base.BaseActivity;

/**
 * イベント検索画面.
 */
public class KobeSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores it, and adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            if (manager != null) {
                KobeSearchFragment fragment = new KobeSearchFragment.SearchFragmentFactory().newInstance();
                manager.beginTransaction().replace(R.id.container, fragment).commit();
            }
        }
    }
}
