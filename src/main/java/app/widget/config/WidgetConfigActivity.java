/*
 * Base activity for an app-widget configuration screen. It reads the widget id from saved state or
 * the launch extras, and sets a cancelled result up front so that leaving early reports a cancel.
 * Every finish goes through finishWithResult, which returns the id to the caller. checkConsent
 * shows error dialog type 1 when the consent flag is not set, and dismissing that dialog closes
 * the screen as cancelled. Subclasses supply applyConfig.
 */
package app.widget.config;

import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.quatefen.agenda.R;
import com.quatefen.sdk_ui.dialog.JAlertDialogFragment;

import app.astro.DialogHelper;
import app.base.BaseActivity;
import app.prefs.GeneralPreferences;

public abstract class WidgetConfigActivity extends BaseActivity implements JAlertDialogFragment.DismissListener {
    /**
     * Null means no id was found; getAppWidgetId turns that into INVALID_APPWIDGET_ID.
     */
    private Integer appWidgetId = null;

    protected boolean checkConsent() {
        GeneralPreferences pref = GeneralPreferences.getInstance();
        // The default of false means an unset preference counts as no consent.
        if (!pref.getBooleanDefault("consent_of_user", false)) {
            DialogHelper.showDialog(this, JAlertDialogFragment.newInstance(null, 1,
                    new JAlertDialogFragment.Builder().setTitle(R.string.error).setMessage(R.string.appwidgets__error_not_agree_consents).setPositiveButton(R.string.ok)));
            return false;
        }
        return true;
    }

    public void finishWithResult(int resultCode) {
        Intent intent = new Intent();
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId());
        setResult(resultCode, intent);
        // Calls super.finish because finish() is overridden to call this method, so calling it
        // here would recurse without end.
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = (intent == null) ? null : intent.getExtras();

        // Set before the id is read so that any exit without an explicit RESULT_OK reports a
        // cancel.
        setResult(RESULT_CANCELED);

        if (savedInstanceState != null) {
            // Saved state wins over the intent extras; a missing key leaves the id null.
            this.appWidgetId = savedInstanceState.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) ? savedInstanceState.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) : null;
        } else if (extras != null) {
            this.appWidgetId = extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID) ? extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) : null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Integer widgetId = this.appWidgetId;
        if (widgetId != null) {
            outState.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        }
    }

    public int getAppWidgetId() {
        Integer widgetId = this.appWidgetId;
        return widgetId == null ? AppWidgetManager.INVALID_APPWIDGET_ID : widgetId;
    }

    public abstract void applyConfig();

    @Override
    public void onDialogDismissed(int dialogType, Bundle args, DialogInterface dialog) {
        switch (dialogType) {
            case 1: {
                // Finish activity
                finish();
                break;
            }
        }
    }

    @Override
    public void finish() {
        // Back presses and plain finish() calls report RESULT_CANCELED, still with the widget id
        // attached.
        finishWithResult(RESULT_CANCELED);
    }
}
