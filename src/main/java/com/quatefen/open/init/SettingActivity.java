/*
 * Hosts the settings list in a window stretched to full height and closes on cancel, completion or
 * a chosen row. Only a chosen row sets RESULT_OK, carrying that row's command key.
 */
package com.quatefen.open.init;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ListView;

import com.quatefen.agenda.R;

import app.action.ActionRequest;
import app.base.BaseActivity;
import app.display.settings.SettingsFragment;
import app.paging2.SettingsAdapter;
import command.CommandEvent;

public class SettingActivity extends BaseActivity implements SettingFragment.SettingListener, CommandEvent.CommandListener,
        ActionRequest.RefillEventListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The new height is applied only when the changed attributes are handed back to the window
        // through setAttributes.
        getWindow().setAttributes(params);
        if(savedInstanceState==null) {
            getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.container, SettingsFragment.newInstance()).
                    commit();
        }
    }

    /** The list's "etc" row: the list shows the other settings in place, as the settings dialog's does. */
    @Override
    public void onActionEvent(ActionRequest request) {
        ListView list = findViewById(R.id.list);
        // Ignores other actions. Checking the adapter type first also skips any list not backed by
        // SettingsAdapter, so the casts below cannot fail.
        if (ActionRequest.RefillAction.EXPAND_SETTING.equals(request.getAction()) && list.getAdapter() instanceof SettingsAdapter) {
            ((SettingsAdapter) list.getAdapter()).setShowExtended(true);
            ((SettingsAdapter) list.getAdapter()).refresh2();
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onComplete() {
        finish();
    }

    /**
     * A settings row: the screen that opened this list runs the row's command, whose key comes back
     * as "extra_command".
     */
    @Override
    public void onCommand(CommandEvent event) {
        // Only a caller that started this activity for a result sees the command key.
        setResult(RESULT_OK, new Intent().putExtra("extra_command", event.key));
        finish();
    }
}
