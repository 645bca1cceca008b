/*
 * Robolectric test of which calendars DefaultCalendarHelper.isSelectableCalendar accepts, using
 * calendars that differ in one field at a time.
 */
package agreement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.quatefen.sdk_db.QuatefenContract;

@RunWith(RobolectricTestRunner.class)
public class DefaultCalendarHelperTest {

	/**
	 * Only type, ownership and open flag are set; every other field keeps the default of a new
	 * Calendar.
	 */
	private static QuatefenContract.Calendar calendar(String type, boolean mine, boolean open) {
		QuatefenContract.Calendar calendar = new QuatefenContract.Calendar();
		calendar.type = type;
		calendar.isMine = mine;
		calendar.isOpen = open;
		return calendar;
	}

	/** Public calendars the user does not own qualify; own or holiday calendars do not. */
	@Test
	public void selectableCalendarIsPublicAndNotOwn() {
		// The accepted case: a calendar of the plain calendars type that is open and not the
		// user's own.
		assertTrue(DefaultCalendarHelper.isSelectableCalendar(calendar("quatefen/calendars", false, true)));
		// Same as the accepted case except owned by the user, which alone makes it rejected.
		assertFalse(DefaultCalendarHelper.isSelectableCalendar(calendar("quatefen/calendars", true, true)));
		// Same as the accepted case except for the holiday type, which alone makes it rejected.
		assertFalse(DefaultCalendarHelper.isSelectableCalendar(calendar("quatefen/holiday", false, true)));
	}
}
