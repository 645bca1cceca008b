/*
 * Opens the rating screen for the product named by the product_id extra, adding a
 * MarketRatingFragment to the container only on first creation. If the intent, its extras or the
 * key is missing, the fragment receives a null id.
 */
package com.quatefen.open.market;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quatefen.agenda.R;

import app.base.BaseActivity;
import app.market.ui.MarketRatingFragment;

/**
 * Jorteマーケット：評価
 */
public class MarketRatingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        final Intent intent = getIntent();
        final Bundle args = (intent == null ? null : intent.getExtras());
        final String productId = (args != null && args.containsKey("product_id") ? args.getString("product_id") : null);

        if (savedInstanceState == null) {
            final Fragment fragment = MarketRatingFragment.newInstance(productId);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
