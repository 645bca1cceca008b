package com.quatefen.open.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

import agreement.DefaultCalendarHelper;
import app.astro.DialogHelper;
import app.dialog.NotificationSettingFragment;
import app.prefs.GeneralPreferences;
import app.calendar.query.EventPersistence;
import app.util.TzDateTime;
import calendar.model.EventKind;
import com.quatefen.agenda.R;
import com.quatefen.open.events.ViewEvent;
import com.quatefen.open.sync.ScreenSteps;
import com.quatefen.open.events.ViewReminder;
import com.quatefen.sdk_provider.FreshProvider;

@RunWith(RobolectricTestRunner.class)
public class AlertReceiverTest {

    /**
     * Saves "Call the bank" two hours ahead with a 10-minute reminder, on a fresh provider once its own
     * start-up work (which sets the alarm too) is done; returns its begin.
     */
    private static long saveEventWithReminder(Context context) throws Exception {
        return saveEventWithReminder(context, 120L);
    }

    /** As above, the given minutes ahead. */
    private static long saveEventWithReminder(Context context, long minutesAhead) throws Exception {
        FreshProvider.start();
        long begin = (System.currentTimeMillis() / 60000L + minutesAhead) * 60000L;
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
        shadowOf(Looper.getMainLooper()).idle();
        FreshProvider.awaitTimezoneUpdate();
        return begin;
    }

    /** A saved event with a 10-minute reminder sets the alarm 10 minutes ahead; when it fires, the reminder is posted. */
    @Test
    public void reminderOfSavedEventIsScheduledAndPosted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long begin = saveEventWithReminder(context);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(begin - 600000L, alarm.getTriggerAtMs());
        // The host delivers the alarm's broadcast to the receiver that the manifest declares.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Call the bank", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }

    /** A reminder more than a day ahead: one alarm, which each update replaces, is set at the end of the day's window, when the alerts are written again. */
    @Test
    public void reminderMoreThanADayAheadSetsTheAlarmAtTheWindowsEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long begin = saveEventWithReminder(context, 30L * 60L);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // One alarm: the save replaced the one the provider's start-up set.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        long windowEnd = shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs();
        // Six hours before the begin, within the minute the begin was rounded to.
        assertTrue(Math.abs(begin - 6L * 3600000L - windowEnd) < 120000L);
    }

    /** Family's notifications switched off in the notification settings: its due reminder is not posted. */
    @Test
    public void reminderOfCalendarWithNotificationsOffIsNotPosted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        saveEventWithReminder(context);
        long calendarId = DefaultCalendarHelper.findWritableCalendar(context, EventKind.SCHEDULE).number;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        NotificationSettingFragment settings = NotificationSettingFragment.newInstance(null);
        DialogHelper.showDialog(activity, settings);
        ScreenSteps.waitFor(() -> settings.getView() != null && ((ListView) settings.getView().findViewById(R.id.list)).getCount() > 0);
        ListView calendars = settings.getView().findViewById(R.id.list);
        for (int i = 0; i < calendars.getCount(); i++) {
            if (calendars.getItemIdAtPosition(i) == calendarId) {
                calendars.performItemClick(null, i, calendarId);
            }
        }

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        GeneralPreferences.getInstance().setCalendarNotificationEnabled(calendarId, true);
    }

    /** A reboot drops the alarms; the boot broadcast makes the provider set the next one again. */
    @Test
    public void bootSetsTheReminderAlarmAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long begin = saveEventWithReminder(context);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(shadowOf(alarms).peekNextScheduledAlarm().operation);

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        FreshProvider.awaitTimezoneUpdate();
        assertEquals(begin - 600000L, shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }
}
