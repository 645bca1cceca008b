package agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.ical.values.RRule;

@RunWith(RobolectricTestRunner.class)
public class RepeatDescriberTest {

	/** A date-only UNTIL gets the event's start minute as a time: 570 minutes is 09:30. */
	@Test
	public void normalizeRuleAddsTimeToUntil() throws Exception {
		RRule rule = new RRule("RRULE:FREQ=WEEKLY;WKST=SU;UNTIL=20260305");
		String ical = RepeatDescriber.normalizeRule(rule, 570);
		assertTrue(ical, ical.contains("UNTIL=20260305T093000"));
		assertTrue(ical, ical.contains("WKST=SU"));
	}

	/** A yearly rule names its day and an UNTIL its end date, through the date patterns; the interval is counted. */
	@Test
	public void yearlyRuleWithUntilNamesItsDates() throws Exception {
		long may5 = java.time.Instant.parse("2026-05-05T12:00:00Z").toEpochMilli();
		String text = RepeatDescriber.describeRepeat(RuntimeEnvironment.getApplication(),
				new RRule("RRULE:FREQ=YEARLY;INTERVAL=2;UNTIL=20300505"), may5, "UTC");
		assertEquals("Every 2 years May 5, (until May 5, 2030)", text);
	}
}
