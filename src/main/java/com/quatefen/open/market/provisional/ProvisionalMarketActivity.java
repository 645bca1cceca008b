/*
 * Hosts the market screen: it inflates the shared container layout and adds a
 * ProvisionalMarketFragment only on first creation.
 */
package com.quatefen.open.market.provisional;

import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

public class ProvisionalMarketActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        // On recreation the fragment manager restores the existing fragment, so it is kept rather
        // than replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, ProvisionalMarketFragment.newInstance())
                    .commit();
        }
    }
}
