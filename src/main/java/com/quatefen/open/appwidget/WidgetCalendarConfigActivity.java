/*
 * Settings screen for one calendar widget. It closes at once without a valid widget id, shows the
 * config fragment on first creation once consent is confirmed, and applyConfig schedules a redraw
 * of only that widget.
 */
package com.quatefen.open.appwidget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import app.widget.config.WidgetConfigActivity;
import app.widget.config.WidgetConfigFragment;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds.IntentAction;

import app.util.JobCompat;

public class WidgetCalendarConfigActivity extends WidgetConfigActivity {
	@Override
	public void applyConfig() {
		int id = getAppWidgetId();
		if(id == AppWidgetManager.INVALID_APPWIDGET_ID) {
			return;
		}
		// Only this widget's id is sent, so other calendar widgets are not redrawn.
		JobCompat.newBuilder(this, QuatefenWidgetCalendarProvider.MyService.class, IntentAction.WIDGET_CALENDAR_UPDATE.id)
				.putIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id })
				.scheduleImmediately(this);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if(getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
        setContentView(R.layout.activity_common);
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            // During initial setup, plug in the config fragment.
			if(checkConsent()) {
				WidgetConfigFragment fragment = WidgetConfigFragment.newInstance(getAppWidgetId());
				getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
			}
        }
    }
}
