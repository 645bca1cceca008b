package app.eventlist;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quatefen.open.EventLoader;

import query.EventQuery;

/**
 * Builds EventLoader query builders for the schedule kind, with and without all-day events, and
 * checks the SQL selection each one produces.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {

    /** The event lists load without all-day events: the selection keeps timed ones only. */
    @Test
    public void listQueryDropsAllDayEvents() {
        Context context = RuntimeEnvironment.getApplication();
        EventQuery.QueryBuilder<?> qb = new EventLoader(context).newQueryBuilder();
        qb.setKinds("schedule");
        qb.setIncludeAllDay(false);
        EventQuery.QueryResult qr = qb.build(context);
        // With all-day events excluded, the non-null begin_minute filter is appended last; the
        // selection itself is the failure message.
        assertTrue(qr.selection, qr.selection.endsWith(" AND (events.begin_minute IS NOT NULL)"));

        EventQuery.QueryBuilder<?> all = new EventLoader(context).newQueryBuilder();
        all.setKinds("schedule");
        // Without setIncludeAllDay, the selection never mentions begin_minute.
        assertFalse(all.build(context).selection.contains("begin_minute"));
    }
}
