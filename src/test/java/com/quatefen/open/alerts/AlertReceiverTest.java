package com.quatefen.open.alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

import agreement.DefaultCalendarHelper;
import app.calendar.query.EventPersistence;
import app.util.TzDateTime;
import calendar.model.EventKind;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.events.ViewReminder;

@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {

    /** A saved event with a 10-minute reminder sets the alarm 10 minutes ahead; when it fires, the reminder is posted. */
    @Test
    public void reminderOfSavedEventIsScheduledAndPosted() {
        Context context = RuntimeEnvironment.getApplication();
        long begin = (System.currentTimeMillis() / 60000L + 120L) * 60000L;
        ViewEvent event = new ViewEvent();
        event.calendarId = DefaultCalendarHelper.findWritableCalendar(context, EventKind.SCHEDULE).number;
        event.kind = EventKind.SCHEDULE.value();
        event.title = "Call the bank";
        event.beginTz = event.endTz = "UTC";
        event.beginDay = event.endDay = TzDateTime.getJulianDayWithOffset(begin, 0);
        event.beginMin = (int) (begin % 86400000L / 60000L);
        event.endMin = event.beginMin;
        ViewReminder reminder = ViewReminder.DEFAULT.clone();
        reminder.minutes = 10;
        event.reminders = new ArrayList<>();
        event.reminders.add(reminder);
        EventPersistence.saveEvent(context, null, event.toEvent(), event.toTags(), event.toContents(), event.toReminders());

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(begin - 600000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new AlertReceiver().onReceive(context, fired);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Call the bank", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }
}
