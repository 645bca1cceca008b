package com.quatefen.open;

import android.os.Bundle;

import app.base.BaseActivity;

import com.quatefen.agenda.R;

/**
 * コマンド選択: hosts CommandSelectFragment with this activity's "title" extra and all its extras
 * ("command_ids", "commands", "summaries" ...); the fragment sets the result ("select_command_id").
 */
public class CommandSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        // On recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, CommandSelectFragment.newInstance(getIntent().getStringExtra("title"), extras))
                    .commit();
        }
    }
}
