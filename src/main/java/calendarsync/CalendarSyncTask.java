/*
 * Resolves which calendar to use in the background, applies it, and notifies the agenda. When
 * logged in, it clears the stored Google and main calendar ids and then reads the main id back.
 * Otherwise, with both calendar permissions, it takes the provider's first calendar. Without those
 * permissions it returns without applying or broadcasting.
 */
package calendarsync;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import app.gcal.CalendarQueries;
import app.prefs.GeneralPreferences;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.google.calendar.GcalContract;
import androidx.core.content.ContextCompat;

/**
 * カレンダー設定を更新するタスク
 */
public class CalendarSyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        CalendarId calendarId = null;
        if(CalendarEventUtils.isLoggedIn()) {
            GeneralPreferences.getInstance().setGoogleCalendarId(null);

            GeneralPreferences.getInstance().setMainCalendarId(null);

            calendarId = GeneralPreferences.getInstance().getMainCalendarId();

        } else if(ContextCompat.checkSelfPermission(QuatefenApplication.getInstance(), Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(QuatefenApplication.getInstance(), Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            GcalContract.Calendar calendar = CalendarQueries.getFirstCalendar(QuatefenApplication.getInstance());
            // A calendar without a row id gives null, and that null is still applied.
            calendarId = (calendar != null && calendar.rowId != null) ? new CalendarId(calendar) : null;
        } else {
            return null;
        }
        // The state is applied before the broadcast, so receivers that rebuild the agenda see the
        // new calendar.
        QuatefenApplication.getInstance().applyCalendarState(calendarId);

        // 変更を通知
        QuatefenApplication.getInstance().broadcastToAgenda(new Intent("com.quatefen.open.action.EVENT_CHANGED_AND_THEME_REBUILD"));

        return null;
    }
}
