/*
 * Hosts the invitation list in the common single-container layout, adding the list fragment only
 * on first creation; after recreation the fragment manager restores the existing one, so no
 * duplicate is stacked.
 */
package com.quatefen.open.share;

import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

/**
 * 招待リスト画面を表示します。
 */
public class InvitationListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
            .replace(R.id.container, InvitationListFragment.newInstance())
            .commit();
        }
    }
}
