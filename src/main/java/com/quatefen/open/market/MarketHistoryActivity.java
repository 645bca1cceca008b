/*
 * Shows the purchase history by placing a MarketHistoryFragment in the shared container layout.
 * This happens only on first creation, because a restored activity already has its fragment back.
 */
package com.quatefen.open.market;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;

import base.BaseSubActivity;
import app.market.ui.MarketHistoryFragment;

/**
 * Jorteマーケット：ご購入履歴
 */
public class MarketHistoryActivity extends BaseSubActivity {

    @Override
    protected void onCreate(Bundle savedInstanceStat) {
        super.onCreate(savedInstanceStat);
        setContentView(R.layout.activity_common);

        if (savedInstanceStat == null) {
            final Fragment fragment = MarketHistoryFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
