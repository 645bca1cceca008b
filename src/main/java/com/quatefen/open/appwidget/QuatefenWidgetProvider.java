/*
 * Base class for the app's widget providers. It builds the PendingIntent that opens the main
 * activity, measures the display, and deletes each widget's stored settings through the content
 * provider when the widget is removed. The other overrides only delegate to AppWidgetProvider.
 */
package com.quatefen.open.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.quatefen.open.MainActivity;
import com.quatefen.open.appwidget.provider.QuatefenWidgetDataProvider;

import app.util.BuildConfigReader;

public abstract class QuatefenWidgetProvider extends AppWidgetProvider {
	/**
	 * The widget id is the request code, so each widget gets its own PendingIntent.
	 */
	protected static PendingIntent createActivityPendingIntent(Context context, int appWidgetId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setPackage(context.getPackageName());
		return PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Returns the full display size in pixels, or null when the window service is missing or the
	 * display cannot be read.
	 */
	protected static Point getDisplaySize(Context context) {
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		if(manager == null) {
			return null;
		}
		try {
			Display display = manager.getDefaultDisplay();
			try {
				Point point = new Point();
				// getRealSize, called by reflection, includes the system bars. If the call fails,
				// the narrower getWidth and getHeight are used instead.
				Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
				return point;
			} catch(Throwable e) {
				return new Point(display.getWidth(), display.getHeight());
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		if(appWidgetIds != null) {
			for (int appWidgetId : appWidgetIds) {
				try {
					// Settings are deleted per id. A failure is logged only in debug builds, and
					// the loop goes on to the remaining ids.
					Uri uri = QuatefenWidgetDataProvider.buildWidgetSettingsUri(
							QuatefenWidgetDataProvider.SettingsAction.DELETE, appWidgetId, null);
					context.getContentResolver().delete(uri, null, null);
				} catch (Exception e) {
					if(BuildConfigReader.debug)
						Log.e(getClass().getSimpleName(), "Failed to delete widget settings. (appWidgetId=" + appWidgetId + ")");
				}
			}
		}
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

	@Override
	public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
		super.onRestored(context, oldWidgetIds, newWidgetIds);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                             int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
