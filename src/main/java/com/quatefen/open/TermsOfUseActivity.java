/*
 * Shows the terms of use in the shared container and passes a startup flag to the fragment. The
 * fragment is added only on first creation. In startup mode, touching outside the window does not
 * close the screen.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;
import app.base.BaseActivity;

public class TermsOfUseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.quatefen.agenda.R.layout.activity_common);
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();

        // True only when the intent carries extra_startup set to true; a null intent or a missing
        // extra gives false.
        boolean needsStartup = (extras != null
                && extras.containsKey("extra_startup") && extras.getBoolean("extra_startup"));
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(com.quatefen.agenda.R.id.container, TermsOfUseFragment.newInstance(needsStartup))
                .commit();
        }
        setFinishOnTouchOutside(!needsStartup);
    }

}
