package com.quatefen.open.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import app.util.BuildConfigReader;

@RunWith(RobolectricTestRunner.class)
public class AlertHelperTest {

    /** The reminder alarm wakes the device at the given time and hands that time to AlertReceiver. */
    @Test
    public void scheduleAlertSetsWakeupAlarmForAlertReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = System.currentTimeMillis() + 60_000L;

        AlertHelper.scheduleAlert(context, manager, when);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(manager).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(when, alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BuildConfigReader.actionEventReminder, intent.getAction());
        assertEquals(AlertReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(when, intent.getLongExtra("alarmTime", -1L));
    }

    /** Scheduling the same time again replaces the alarm instead of adding a second one. */
    @Test
    public void sameTimeIsScheduledOnce() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long when = System.currentTimeMillis() + 120_000L;

        AlertHelper.scheduleAlert(context, manager, when);
        AlertHelper.scheduleAlert(context, manager, when);

        // Counted by time: a thread left by an earlier test may set the app's other alarms here meanwhile.
        assertEquals(1, shadowOf(manager).getScheduledAlarms().stream().filter(alarm -> alarm.getTriggerAtMs() == when).count());
    }
}
