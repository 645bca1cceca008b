package re;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.base.BaseDateTime;

/**
 * Final, and i returns this very instance.
 */
public final class DateTime extends BaseDateTime {
    public DateTime() {
    }

    public DateTime(long instant, org.joda.time.Chronology chronology) {
        super(instant, chronology);
    }

    /**
     * Returns this when DateTimeUtils resolves the argument (null: ISO in the default zone) to
     * the same object getChronology() returns. Otherwise builds a new DateTime from getMillis().
     */
    public DateTime withChronology(Chronology chronology) {
        org.joda.time.Chronology resolved = DateTimeUtils.getChronology(chronology);
        if (resolved == getChronology()) {
            return this;
        }
        return new DateTime(getMillis(), resolved);
    }

    public DateTime(long instant, DateTimeZone zone) {
        super(instant, zone);
    }

    /**
     * Millis default to 0.
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second, 0);
    }

    public DateTime(int year, int month, int day, int hour, int minute, int second, int millis, Chronology chronology) {
        super(year, month, day, hour, minute, second, millis, chronology);
    }

    /**
     * Returns this instance itself, not a copy.
     */
    public DateTime i() {
        return this;
    }
}
