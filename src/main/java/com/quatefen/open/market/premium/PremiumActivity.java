/*
 * Hosts the premium screen in a shared container layout and passes an optional integer "mode"
 * extra from the launching intent to a new PremiumFragment.
 */
package com.quatefen.open.market.premium;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.agenda.R;

import app.base.BaseAppActivity;

public class PremiumActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle extras = (intent == null ? null : intent.getExtras());
        // mode stays null when the extra is absent, so newInstance can leave the argument out.
        Integer mode = (extras != null && extras.containsKey("mode") ? extras.getInt("mode") : null);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, PremiumFragment.newInstance(mode)).commit();
        }
    }
}
