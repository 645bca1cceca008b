package com.quatefen.open.alerts;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quatefen.agenda.R;
import com.quatefen.open.NotificationChannels;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_provider.InstanceManager;

import app.dao.TypedCursor;
import app.event.recur.AlertEventData;
import app.prefs.GeneralPreferences;
import app.util.BuildConfigReader;
import dao.AlertDao;

/**
 * Receives the reminder alarm set by {@link AlertHelper}. Every scheduled alert due by the alarm
 * time is shown as a notification (unless its calendar's notifications are off) and marked fired;
 * then the alerts are rebuilt, which sets the alarm for the next one. After a boot or a change of
 * clock or time zone, the provider checks the zone (recomputing the events' times when it changed)
 * and sets the next alarm again.
 */
public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BuildConfigReader.actionEventReminder.equals(intent.getAction())) {
            context.getContentResolver().call(QuatefenContract.contentUri, "TIMEZONE_CHANGED", null, null);
            return;
        }
        long alarmTime = intent.getLongExtra("alarmTime", System.currentTimeMillis());
        showDueAlerts(context, alarmTime);
        AlertDao.markFired(context, alarmTime);
        new InstanceManager(context).reschedule();
    }

    /**
     * Posts one notification per scheduled alert whose alarm time is not after alarmTime, except
     * for calendars whose notifications are switched off.
     * @return number of notifications posted
     */
    static int showDueAlerts(Context context, long alarmTime) {
        String channelId = NotificationChannels.ensureReminderChannel(context);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        int count = 0;
        TypedCursor<AlertEventData> cursor = AlertDao.queryDue(context, alarmTime);
        try {
            while (cursor.moveToNext()) {
                AlertEventData alert = cursor.readEntity();
                if (alert.calendarId != null && !GeneralPreferences.getInstance().isCalendarNotificationEnabled(alert.calendarId)) {
                    continue;
                }
                long begin = alert.beginMillis == null ? alarmTime : alert.beginMillis;
                long eventId = alert.id == null ? 0L : alert.id;
                Intent open = AlertHelper.createEventIntent(context, eventId, begin);
                PendingIntent contentIntent = PendingIntent.getActivity(context, (int) eventId, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = NotificationChannels.NotificationHolder.createBuilder(context, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(alert.title)
                        .setContentText(AlertHelper.formatAlertText(context, begin, alert.fixedTime, alert.location))
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setWhen(begin);
                int id = alert.rowId == null ? (int) begin : alert.rowId.intValue();
                manager.notify(id, builder.build());
                count++;
            }
        } finally {
            cursor.close();
        }
        return count;
    }
}
