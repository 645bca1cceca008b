package agreement;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
