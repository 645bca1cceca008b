package app.eventlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quatefen.open.google.calendar.GcalContract;

import java.util.Collections;

import app.event.recur.EventData;
import app.prefs.GeneralPreferences;

@RunWith(RobolectricTestRunner.class)
public class GoogleEventViewTest {

    @Before
    public void setUp() {
        // The app's start does this before any screen is built.
        GeneralPreferences.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static GcalContract.InstanceEvent instance(int allDay) {
        GcalContract.InstanceEvent e = new GcalContract.InstanceEvent();
        e.rowId = 7L;
        e.calendarId = 3L;
        e.title = "Trip [!/C]";
        e.eventLocation = "Kyoto";
        e.description = "Bring tickets";
        e.eventColor = 0xFF0000;
        e.allDay = allDay;
        e.eventTimezone = "UTC";
        e.instanceBegin = 0L;
        e.instanceEnd = 86400000L;
        e.instanceStartDay = 2440588;
        // As GcalInstanceDao fills them: START_MINUTE in instanceEndDay, END_DAY in instanceStartMinute.
        e.instanceEndDay = 0;
        e.instanceStartMinute = 2440589;
        e.instanceEndMinute = 0;
        return e;
    }

    /** The detail row of a Google event carries its own title, marks, place and notes. */
    @Test
    public void setEventShowsTheInstance() {
        Context context = RuntimeEnvironment.getApplication();
        GoogleEventView view = new GoogleEventView(context);
        view.setEvent(null, instance(0), Collections.<GcalContract.Reminder>emptyList());

        EventData row = view.getItem(0);
        assertEquals("Trip", row.title);
        assertTrue(row.important);
        assertTrue(row.complete);
        assertEquals("Kyoto", row.location);
        assertEquals("Bring tickets", row.summary);
        assertEquals(Long.valueOf(3L), row.calendarId);
        assertFalse(row.allDay);
        assertEquals(Integer.valueOf(2440589), row.endDay);
        assertEquals(Integer.valueOf(0), row.beginMinute);
    }

    /** An all-day instance has no minutes and ends on its own day, not on the next midnight. */
    @Test
    public void allDayEndsADayEarlier() {
        GoogleEventView view = new GoogleEventView(RuntimeEnvironment.getApplication());
        view.setEvent(null, instance(1), null);

        EventData row = view.getItem(0);
        assertTrue(row.allDay);
        assertNull(row.beginMinute);
        assertNull(row.endMinute);
        assertEquals(Long.valueOf(0L), row.endMillis);
    }
}
