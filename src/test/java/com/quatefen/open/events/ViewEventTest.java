/*
 * Robolectric tests of ViewEvent, the editable form of an event. They cover its title length
 * check, its conversion to and from the QuatefenContract.Event record, and its round trip through
 * a Parcel. Each test builds its own ViewEvent, so none depends on another.
 */
package com.quatefen.open.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import com.quatefen.sdk_db.QuatefenContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewEventTest {

    /**
     * Builds a string of n copies of c, so the title test can sit exactly on the limit and one
     * character past it.
     */
    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(c);
        return sb.toString();
    }

    /** The edit form refuses titles over 200 characters and accepts 200. */
    @Test
    public void titleLimitIs200() {
        Context context = RuntimeEnvironment.getApplication();
        ViewEvent event = new ViewEvent();
        event.title = repeat('a', 200);
        // A null result means no error: 200 characters pass, while 201 gets a non-null message
        // back.
        assertNull(event.validateTitle(context));
        event.title = repeat('a', 201);
        assertNotNull(event.validateTitle(context));
    }

    /** An edited event is written back to the record under the same columns it was read from. */
    @Test
    public void toEventKeepsTimesAndRule() {
        ViewEvent event = new ViewEvent();
        event.eventId = 3L;
        event.kind = "schedule";
        event.beginDay = 2460000;
        event.beginMin = 600;
        event.beginTz = "Asia/Tokyo";
        event.endDay = 2460000;
        event.endMin = 660;
        event.endTz = "Asia/Tokyo";
        event.rrule = "FREQ=WEEKLY";
        event.title = "Standup";

        // toEvent maps the form's short field names onto the record's columns, for example eventId
        // to rowId, beginMin to beginMinute and rrule to recurrence.
        QuatefenContract.Event record = event.toEvent();

        assertEquals(Long.valueOf(3L), record.rowId);
        assertEquals(Integer.valueOf(600), record.beginMinute);
        assertEquals(Integer.valueOf(660), record.endMinute);
        assertEquals("Asia/Tokyo", record.beginTimezone);
        assertEquals("FREQ=WEEKLY", record.recurrence);
        assertEquals("Standup", record.title);

        ViewEvent back = new ViewEvent();
        // copyFromEvent is the reverse mapping, so reading the same values back shows the two
        // mappings stay in step.
        back.copyFromEvent(record);
        assertEquals(Integer.valueOf(600), back.beginMin);
        assertEquals("FREQ=WEEKLY", back.rrule);
    }

    /** An exception of a series passed to the editor in a Parcel is saved with its series' sync id. */
    @Test
    public void parcelKeepsTheSeriesSyncIdOfAnException() {
        ViewEvent event = new ViewEvent();
        event.rrulePid = 7L;
        event.rrulePBId = "series-1";
        event.rrulePBTz = "Asia/Tokyo";
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds the Parcel before reading; without this, createFromParcel would start reading
        // after the written data.
        parcel.setDataPosition(0);
        ViewEvent back = ViewEvent.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The rrulePBId written to the Parcel must come back and reach the record as
        // syncRecurringParentId.
        assertEquals("series-1", back.toEvent().syncRecurringParentId);
        assertEquals("Asia/Tokyo", back.rrulePBTz);
    }
}
