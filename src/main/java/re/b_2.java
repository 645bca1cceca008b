package re;

import org.joda.time.Chronology;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;

/**
 * Final, and i returns this very instance.
 */
public final class b_2 extends BaseDateTime {
    public b_2() {
    }

    public b_2(long instant, Chronology chronology) {
        super(instant, chronology);
    }

    /**
     * Returns this when DateTimeUtils resolves the argument (null: ISO in the default zone) to
     * the same object getChronology() returns. Otherwise builds a new b_2 from getMillis().
     */
    public b_2 V(a_2 chronology) {
        Chronology resolved = DateTimeUtils.getChronology(chronology);
        if (resolved == getChronology()) {
            return this;
        }
        return new b_2(getMillis(), resolved);
    }

    public b_2(long instant, DateTimeZone zone) {
        super(instant, zone);
    }

    /**
     * Millis default to 0.
     */
    public b_2(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second, 0);
    }

    public b_2(int year, int month, int day, int hour, int minute, int second, int millis, a_2 chronology) {
        super(year, month, day, hour, minute, second, millis, chronology);
    }

    /**
     * Returns this instance itself, not a copy.
     */
    public b_2 i() {
        return this;
    }
}
