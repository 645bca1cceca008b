/*
 * Converts a remote all-day event with date-only begin and end into a local SyncEvent and back. It
 * checks the zone columns, the absent begin minute, the one-day span, and the same dates going out
 * with no datetime.
 */
package com.quatefen.sdk_sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.model.DateTimeValue;
import api.model.Event;
import json.JsonConverter;

@RunWith(RobolectricTestRunner.class)
public class SyncEventTest {

    private static DateTimeValue date(String day) {
        DateTimeValue value = new DateTimeValue();
        value.timezone = "Asia/Tokyo";
        value.date = day;
        return value;
    }

    /** A cloud all-day event lands in the begin and end columns and goes back out unchanged. */
    @Test
    public void allDayEventRoundTripsThroughLocalColumns() throws Exception {
        JsonConverter converter = new JsonConverter();
        Event remote = new Event();
        remote.id = "ev1";
        remote.title = "Trip";
        remote.begin = date("2024-05-01");
        remote.end = date("2024-05-02");

        // fromEventData turns the two dates into day numbers, so dates one day apart give endDay -
        // beginDay of 1.
        SyncEvent local = new SyncEvent().fromEventData(remote, converter);
        assertEquals("ev1", local.syncId);
        assertEquals("Trip", local.title);
        assertEquals("Asia/Tokyo", local.beginTimezone);
        assertEquals("Asia/Tokyo", local.endTimezone);
        assertNull(local.beginMinute);
        assertEquals(1, local.endDay - local.beginDay);

        Event sent = local.toEventData(new Event(), converter);
        assertEquals("2024-05-01", sent.begin.date);
        assertEquals("2024-05-02", sent.end.date);
        assertNull(sent.begin.datetime);
        assertEquals("Trip", sent.title);
    }
}
