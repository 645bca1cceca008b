/*
 * Settings screen for one list widget. It closes at once without a valid widget id, shows the list
 * config fragment on first creation once consent is confirmed, and applyConfig schedules MyService
 * to redraw just that widget.
 */
package com.quatefen.open.appwidget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

import app.widget.config.WidgetConfigActivity;
import app.widget.config.WidgetListConfigFragment;

import com.quatefen.agenda.R;
import com.quatefen.open.AppPermissionsAndIds.IntentAction;

import app.util.JobCompat;

public class WidgetListConfigActivity extends WidgetConfigActivity {
	@Override
	public void applyConfig() {
		int id = getAppWidgetId();
		if(id == AppWidgetManager.INVALID_APPWIDGET_ID) {
			return;
		}
		// The job carries only this id, so other list widgets keep their current views.
		JobCompat.newBuilder(this, QuatefenWidgetListProvider.MyService.class, IntentAction.WIDGET_LIST_UPDATE.id)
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
        // A new fragment is added only on first creation; after recreation the restored one is
        // kept.
        if (savedInstanceState == null) {
			if(checkConsent()) {
				WidgetListConfigFragment fragment = WidgetListConfigFragment.newInstance(getAppWidgetId());
				getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
			}
        }
    }
}
