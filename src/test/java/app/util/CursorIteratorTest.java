/*
 * Checks that an OccurrenceCursorIterator feeding cancelled occurrences into RecurrenceSet.iterate
 * keeps those days out of the series. The cursor rows are turned into date-time values by the
 * subclass, and the recurrence yields the remaining days from a later first shown day.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.google.ical.values.DateTimeValueImpl;
import com.google.ical.values.DateValue;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.recurrence.OccurrenceCursorIterator;
import app.recurrence.RecurrenceSet;
import db.CalendarSystem;

@RunWith(RobolectricTestRunner.class)
public class CursorIteratorTest {

	/**
	 * Epoch milliseconds of 09:00 UTC on the given day of the test's month. Every instant in the
	 * test shares this time of day, so cancelled rows and occurrences match exactly.
	 */
	private static long utc(int day) {
		return ZonedDateTime.of(2026, 3, day, 9, 0, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli();
	}

	/**
	 * A daily series from 2 March with its 3 and 5 March occurrences cancelled, read from the 4th on
	 * as a view does: the cancelled rows are read through the cursor and the 5th stays out.
	 */
	@Test
	public void cancelledOccurrencesAfterTheFirstDayShownStayOut() throws Exception {
		MatrixCursor cancelled = new MatrixCursor(new String[] {"recurring_begin"});
		cancelled.addRow(new Object[] {utc(3)});
		cancelled.addRow(new Object[] {utc(5)});
		// The anonymous subclass supplies only readOccurrence, turning column 0's epoch
		// milliseconds into a date-time value built from UTC fields.
		OccurrenceCursorIterator excludes = new OccurrenceCursorIterator(cancelled) {
			@Override
			protected DateValue readOccurrence(Cursor c) {
				ZonedDateTime begin = java.time.Instant.ofEpochMilli(c.getLong(0)).atZone(ZoneOffset.UTC);
				return new DateTimeValueImpl(begin.getYear(), begin.getMonthValue(), begin.getDayOfMonth(), begin.getHour(), begin.getMinute(), begin.getSecond());
			}
		};
		// Six daily occurrences from the 2nd cover days 2 to 7. Starting at the 4th drops days 2
		// and 3, and the cancelled 5th is excluded, leaving 4, 6 and 7. The cancelled 3rd already
		// falls before the start.
		Iterator<DateValue> days = new RecurrenceSet(CalendarSystem.GREGORIAN.value(), "FREQ=DAILY;COUNT=6")
				.iterate(utc(2), "UTC", utc(4), excludes);
		List<Integer> shown = new ArrayList<>();
		while (days.hasNext()) {
			shown.add(days.next().day());
		}
		assertEquals(List.of(4, 6, 7), shown);
	}
}
