/*
 * Shows the license list: it fills the shared container layout and, on first creation only, adds a
 * LicenseListFragment. After recreation the fragment manager restores the fragment that is already
 * there.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;
import app.base.BaseActivity;

public class LicensesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.quatefen.agenda.R.layout.activity_common);
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(com.quatefen.agenda.R.id.container, LicenseListFragment.newInstance())
                .commit();
        }
    }

}
