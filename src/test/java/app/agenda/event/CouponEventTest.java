/*
 * Robolectric test that a coupon event read from JSON takes its start from the coupon start date
 * and its end from the expiry date-time.
 */
package app.agenda.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CouponEventTest {

    @Test
    public void couponMidnightStartIsAllDayButTimedExpiryIsNot() throws Exception {
        // Single quotes are swapped for double quotes before parsing so the JSON can be written
        // inline; the third constructor argument is left null.
        CouponEvent event = new CouponEvent(RuntimeEnvironment.getApplication(), new ObjectMapper().readTree(
                "{'coupon_start_date':'2026-01-05','expire_datetime':'2026-01-10 18:30:00'}".replace('\'', '"')), null);

        // Expected values are parsed in the default time zone, so a date-only start is local
        // midnight of that date.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-05").getTime(), event.startMillis.longValue());
        // A date-only start sets the repeating flag.
        assertTrue(event.repeating);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-10 18:30:00").getTime(), event.endMillis.longValue());
        // The multiDay flag stays false for this start and timed expiry.
        assertFalse(event.multiDay);
        // The code field holds a fixed label string.
        assertEquals("詳細情報", event.code);
    }
}
