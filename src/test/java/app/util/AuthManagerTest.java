/*
 * Robolectric tests of AuthManager's time-zone lookups and of TzDateTime formatting. Each test
 * first sets the JVM default zone, because the expected default and fallback zones depend on it.
 * The After method then restores the zone captured when the test object was built, so later tests
 * see the original default.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    /**
     * Read when JUnit builds the instance, which happens anew for each test method, so it holds
     * the default zone from before any test body changes it.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void defaultZoneIsTheDeviceZoneAndIsListed() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        AuthManager auth = AuthManager.getInstance();
        assertEquals("Asia/Tokyo", auth.getDefaultTimeZoneId());
        assertTrue(auth.getAvailableTimeZoneIds().contains("Asia/Tokyo"));
        // The raw "Etc/GMT" aliases are not offered.
        assertTrue(!auth.getAvailableTimeZoneIds().contains("Etc/GMT+1"));
    }

    @Test
    public void unknownIdFallsBackToAZoneWithTheGivenOffset() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        AuthManager auth = AuthManager.getInstance();
        // A known id is expected to win even though the offset passed is 0.
        assertEquals("America/New_York", auth.getTimeZone("America/New_York", 0).getID());
        // An unknown id is expected to fall back to a zone with the given raw offset: 9 × 3600000
        // = 32400000 ms.
        assertEquals(9 * 3600000, auth.getTimeZone("Not/AZone", 9 * 3600000).getRawOffset());
        // A null id and a null offset are expected to give the default zone set above.
        assertEquals("Europe/Berlin", auth.getTimeZone(null, null).getID());
        assertEquals("UTC", auth.getTimeZone("", 0).getID());
    }

    @Test
    public void tzDateTimeFormatsInItsZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TzDateTime time = new TzDateTime("UTC");
        time.setMillis(0L);
        // Epoch millisecond 0 read in UTC is midnight at the start of the epoch day, which is the
        // text this percent-style pattern must produce.
        assertEquals("1970-01-01T00:00:00", time.formatWithPattern("%Y-%m-%dT%H:%M:%S"));
        assertEquals("GMT+09:00", AuthManager.getInstance().getOffsetText("Asia/Tokyo"));
    }
}
