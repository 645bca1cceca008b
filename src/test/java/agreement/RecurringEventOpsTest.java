package agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quatefen.open.MainScreenJoinsTest;

/** Changes to a repeating event of the device's Google calendar, made from one of its occurrences. */
@RunWith(RobolectricTestRunner.class)
public class RecurringEventOpsTest {

	/** Monday 2 March 2026, 09:00 UTC: the first day of the daily "Standup" (event 7 of "Work"). */
	private static final long FIRST = ZonedDateTime.of(2026, 3, 2, 9, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
	/** Its occurrence three days later, the one chosen. */
	private static final long THURSDAY = FIRST + 3 * 86400000L;

	/** The device's provider holds the daily "Standup" from FIRST and its occurrence on THURSDAY. */
	private static void dailyStandup() {
		MainScreenJoinsTest.DeviceCalendars.startWithWork();
		ContentValues standup = new ContentValues();
		standup.put("_id", 7);
		standup.put("calendar_id", 3);
		standup.put("title", "Standup");
		standup.put("eventTimezone", "UTC");
		standup.put("allDay", 0);
		standup.put("dtstart", FIRST);
		standup.put("duration", "PT1H");
		standup.put("rrule", "FREQ=DAILY");
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, standup);
		ContentValues thursday = new ContentValues();
		thursday.put("event_id", 7);
		thursday.put("begin", THURSDAY);
		thursday.put("end", THURSDAY + 3600000L);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, thursday);
	}

	/** The named column of the events the selection names, one value a line. */
	private static String events(String column, String selection) {
		StringBuilder values = new StringBuilder();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI, new String[] {column}, selection, null, null)) {
			while (c.moveToNext()) {
				values.append(c.getString(0)).append('\n');
			}
		}
		return values.toString();
	}

	/** "This and following" ends the series just before the chosen occurrence and goes on from it in a new one. */
	@Test
	public void changingTheFollowingOccurrencesKeepsTheEarlierOnes() throws Exception {
		dailyStandup();
		RecurringEventOps.updateRepeatSchedule(RuntimeEnvironment.getApplication(), 7L, THURSDAY, false, RecurringEventOps.RepeatMode.FOLLOWING);
		assertTrue(events("rrule", "_id=7"), events("rrule", "_id=7").contains("UNTIL=20260305T085959Z"));
		assertEquals(THURSDAY + "\n", events("dtstart", "_id<>7"));
	}

	/** "This occurrence only" makes the exception for the chosen occurrence, not the first one. */
	@Test
	public void changingOneOccurrenceMakesItsException() throws Exception {
		dailyStandup();
		RecurringEventOps.updateRepeatSchedule(RuntimeEnvironment.getApplication(), 7L, THURSDAY, false, RecurringEventOps.RepeatMode.SELECTED);
		assertEquals(THURSDAY + "\n", events("originalInstanceTime", "_id<>7"));
		assertEquals(THURSDAY + "\n", events("dtstart", "_id<>7"));
	}
}
