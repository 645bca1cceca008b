/*
 * Shows the GDPR agreement screen in the shared container and returns its outcome as an activity
 * result. The result starts as 3 and becomes 2 once the fragment reports a step. A launch in
 * startup mode cannot be closed by touching outside the window.
 */
package com.quatefen.open;

import android.content.Intent;
import android.os.Bundle;
import app.base.BaseActivity;

public class PrivacyPolicyActivity extends BaseActivity implements GdprFragment.OnAgreementListener {

    @Override
    public void onStepSelected(int yesOrNo) {
        // Any reported step, whatever its value, closes the screen with result 2.
        setResult(2);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.quatefen.agenda.R.layout.activity_common);
        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();

        // Startup mode needs the extra to be present and true; a null intent or a missing extra
        // gives false.
        boolean needsStartup = (extras != null
                && extras.containsKey("extra_startup") && extras.getBoolean("extra_startup"));
        // Set before the fragment exists, so closing the screen any way other than onStepSelected
        // leaves result 3.
        setResult(3);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                .replace(com.quatefen.agenda.R.id.container, GdprFragment.builder().setStartup(needsStartup).build())
                .commit();
        }
        setFinishOnTouchOutside(!needsStartup);
    }

}
