/*
 * Opens the product detail screen for the id in the product_id extra, placing a
 * MarketProductDetailFragment in the common container on first creation. If the intent, its extras
 * or the key is missing, the id is null, and that null is still passed to the fragment.
 */
package com.quatefen.open.market;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;

import base.BaseSubActivity;
import app.market.ui.MarketProductDetailFragment;

public class MarketProductDetailActivity extends BaseSubActivity {
    @Override
    protected void onCreate(Bundle savedInstanceStat) {
        super.onCreate(savedInstanceStat);
        setContentView(R.layout.activity_common);
        getWindow().setLayout(-1, -1);
        final Intent intent = getIntent();
        final Bundle args = (intent == null ? null : intent.getExtras());
        final String productId = (args != null && args.containsKey("product_id") ? args.getString("product_id") : null);

        if (savedInstanceStat == null) {
            final Fragment fragment = MarketProductDetailFragment.newInstance(productId);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
