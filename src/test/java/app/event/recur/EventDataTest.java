package app.event.recur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.quatefen.sdk_db.event.EventDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Tests EventData against its DAO and its recurrence expanders. A MatrixCursor built on
 * EventDataDao's projection holds one query row, which eventRowHandler reads into an entity and
 * fillRowValues writes back; col finds each column's index so the row can be filled by name. Two
 * tests expand a series through a listener that accepts every occurrence: one calls an Expander
 * directly, the other goes through createRecurrenceExpansion with a device zone unlike the series'
 * start zone.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDataTest {

    private static int col(String name) {
        // A name missing from the projection gives -1, and the array writes below would then
        // throw.
        return Arrays.asList(EventDataDao.eventProjection).indexOf(name);
    }

    /** A row of event_instances joined with events lands in the fields named after its columns. */
    @Test
    public void readRowPutsEachColumnInItsField() {
        // Columns not set stay null in the row.
        Object[] row = new Object[EventDataDao.eventProjection.length];
        row[col("_id")] = 7L;
        row[col("event_id")] = 42L;
        row[col("expand_begin_day")] = 2460000;
        row[col("title")] = "Dentist";
        row[col("location")] = "Main St";
        row[col("kind")] = "schedule";
        row[col("type")] = "quatefen_events";
        row[col("important")] = 1;
        row[col("recurrence")] = "FREQ=DAILY";
        row[col("begin")] = 1000L;
        MatrixCursor cursor = new MatrixCursor(EventDataDao.eventProjection);
        cursor.addRow(row);
        cursor.moveToFirst();

        EventData event = new EventData();
        // The cursor must already be on the row, hence moveToFirst above.
        EventDataDao.eventRowHandler.readRow(cursor, event);

        assertEquals(Long.valueOf(7L), event.rowId);
        assertEquals(Long.valueOf(42L), event.id);
        // The series row orders stored instances as it orders expanded ones.
        assertEquals(Long.valueOf(42L), event.sortKey);
        assertEquals(Integer.valueOf(2460000), event.beginDay);
        assertEquals("Dentist", event.title);
        assertEquals("Main St", event.location);
        assertEquals("schedule", event.kind);
        assertEquals("quatefen_events", event.type);
        assertTrue(event.important);
        assertTrue(event.isRecurring());
        // Neither begin nor end minute: the event has no fixed time of day.
        assertTrue(event.fixedTime);

        // Writing the entity back gives the same values at the same positions.
        Object[] out = EventDataDao.eventRowHandler == null ? null : new EventDataDao().fillRowValues(event, new Object[row.length]);
        assertEquals("Dentist", out[col("title")]);
        assertEquals("Main St", out[col("location")]);
        assertEquals(42L, out[col("event_id")]);
    }

    /** Each accepted occurrence becomes a clone that keeps the series' length in days. */
    @Test
    public void expanderEmitsInstancesWithTheSeriesLength() {
        // With the default zone at UTC, multiples of day fall on midnight, and day counts come out
        // whole.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        final long day = 24L * 60 * 60 * 1000;
        EventData series = new EventData();
        series.rowId = 5L;
        series.title = "Trip";
        series.startTimeZone = "UTC";
        series.endTimeZone = "UTC";
        // The series runs from day 20000 to day 20002 after the epoch, two days, matching endDay
        // minus beginDay.
        series.repeatStart = 20000 * day;
        series.repeatUntil = 20002 * day;
        series.beginDay = 2460000;
        series.endDay = 2460002;

        final List<EventData> instances = new ArrayList<>();
        EventData.Expander expander = new EventData.Expander("UTC", new EventData.InstanceListener() {
            @Override
            public boolean shouldStart(long dtstart) {
                return true;
            }
            @Override
            public void onInstance(EventData instance) {
                instances.add(instance);
            }
            @Override
            public boolean shouldContinue(long dtend) {
                return true;
            }
        }) {};
        expander.setEvent(series);
        // One accepted occurrence at day 20007 must emit exactly one clone, whose end is its begin
        // plus two days.
        assertTrue(expander.accept(20007 * day));

        assertEquals(1, instances.size());
        EventData first = instances.get(0);
        assertEquals("Trip", first.title);
        // The clone's sort key is the series' row id 5.
        assertEquals(Long.valueOf(5L), first.sortKey);
        assertEquals(2, first.endDay - first.beginDay);
        assertEquals(Long.valueOf(first.beginMillis + 2 * day), first.endMillis);
        assertNull(first.beginMinute);
    }

    /** An unsupported rule emits the series' own day, read in its start zone, not the device's. */
    @Test
    public void unsupportedRuleKeepsTheBeginDayOfTheStartZone() {
        TimeZone device = TimeZone.getDefault();
        // The device zone and the start zone differ, so the test shows which zone decides the
        // begin day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            EventData series = new EventData();
            series.rowId = 5L;
            series.startTimeZone = "America/New_York";
            series.endTimeZone = "America/New_York";
            // A Chinese calendar scale with a yearly rule is the unsupported case that emits the
            // series' own occurrence.
            series.calendarScale = "chinese";
            series.recurrenceRule = "FREQ=YEARLY";
            series.beginDay = 2460000;
            series.endDay = 2460000;
            // (2460000 - 2440588) days after the epoch is UTC midnight of Julian day 2460000; five
            // hours later is 05:00 UTC, which is 00:00 or 01:00 on that same day in New York.
            series.repeatStart = (2460000L - 2440588L) * 24L * 60 * 60 * 1000 + 5L * 60 * 60 * 1000;

            final List<EventData> instances = new ArrayList<>();
            series.createRecurrenceExpansion(RuntimeEnvironment.getApplication(), "Asia/Tokyo").expand(new EventData.InstanceListener() {
                @Override
                public boolean shouldStart(long dtstart) {
                    return true;
                }
                @Override
                public void onInstance(EventData instance) {
                    instances.add(instance);
                }
                @Override
                public boolean shouldContinue(long dtend) {
                    return true;
                }
            });

            assertEquals(1, instances.size());
            assertEquals(Integer.valueOf(2460000), instances.get(0).beginDay);
        } finally {
            // Restores the device's zone so later tests run under it.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void eventWithoutRuleIsNotRecurring() {
        EventData event = new EventData();
        // A repeat start with no rule does not make the event recurring.
        event.repeatStart = 1L;
        assertFalse(event.isRecurring());
    }
}
