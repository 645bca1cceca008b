/*
 * Refreshes every placed widget of both kinds. enqueueRefreshAll schedules a job whose id maps to
 * WIDGET_REFRESH_ALL, and handleJob turns it into refreshAllWidgets. That method applies the main
 * calendar state, then schedules each provider's own render job with the ids of its placed
 * widgets.
 */
package com.quatefen.open.appwidget;

import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import app.job.LooperJobService;

import com.quatefen.open.AppPermissionsAndIds.IntentAction;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;

import app.prefs.GeneralPreferences;

import app.util.AppUtils;
import app.util.BuildConfigReader;
import app.util.JobCompat;

public class QuatefenWidgetService extends LooperJobService {

    private final static String TAG = QuatefenWidgetService.class.getSimpleName();
    private static final String ACTION_PREFIX = QuatefenWidgetService.class.getSimpleName() + ".action.";
    private static final String EXTRA_PREFIX = QuatefenWidgetService.class.getSimpleName() + ".extra.";

    public static final String ACTION_REFRESH_ALL_WIDGET = ACTION_PREFIX + "ACTION_REFRESH_ALL_WIDGET";

    public QuatefenWidgetService() {
        super("QuatefenWidgetService", Process.THREAD_PRIORITY_BACKGROUND);
    }

    private void refreshAllWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The three arrays are read by the same index: provider i is refreshed by service i under
        // action i, so they must keep the same length and order.
        Class<?>[] widgetProviders = {QuatefenWidgetCalendarProvider.class, QuatefenWidgetListProvider.class};
        Class<?>[] widgetServices = {QuatefenWidgetCalendarProvider.MyService.class, QuatefenWidgetListProvider.MyService.class};
        IntentAction[] widgetActions = {IntentAction.WIDGET_CALENDAR_UPDATE, IntentAction.WIDGET_LIST_UPDATE};
        {
            // The main calendar state is applied before any render job is scheduled.
            CalendarId calendarId = GeneralPreferences.getInstance().getMainCalendarId();
            QuatefenApplication.getInstance().applyCalendarState(calendarId);
        }
        for (int i=0; i<widgetProviders.length; i++) {
            Class<?> widgetProvider = widgetProviders[i];
            Class<?> widgetService = widgetServices[i];
            IntentAction widgetAction = widgetActions[i];

            ComponentName componentName = new ComponentName(this, widgetProvider);
            int[] ids = appWidgetManager.getAppWidgetIds(componentName);
            // A provider with no placed widgets gets no job.
            if (ids != null && ids.length > 0) {
                JobCompat.newBuilder(this, widgetService, widgetAction.id)
                        .putIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                        .scheduleImmediately(this);
            }
        }
    }

    /**
     * Entry point for other code to request a refresh of all widgets.
     */
    public static void enqueueRefreshAll(Context context) {
        JobCompat.newBuilder(context, QuatefenWidgetService.class, IntentAction.WIDGET_REFRESH_ALL.id).scheduleImmediately(context);
    }

    @Override
    protected boolean handleJob(final JobParameters jobParameters, JobHandle handle) {
        // The job id is the only input; actions other than WIDGET_REFRESH_ALL are logged in debug
        // builds and dropped.
        IntentAction action = IntentAction.fromId(jobParameters.getJobId());

        switch(action) {
            case WIDGET_REFRESH_ALL:
                refreshAllWidgets();
                break;
            default:
                if(BuildConfigReader.debug)
                    Log.d(TAG, String.format("Unknown intent action (%s)", action.name()));
                break;
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.installCurrentThreadHandler(this);
    }
}
