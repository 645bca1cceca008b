package re;

/**
 * Final, and i returns this very instance.
 */
public final class b_2 extends se.c_2 {
    public b_2() {
    }

    public b_2(long instant, a_2 chronology) {
        super(instant, chronology);
    }

    /**
     * Returns this when e_2.c resolves the argument to the same object A() returns. Otherwise
     * builds a new b_2 from d().
     */
    public b_2 V(a_2 chronology) {
        a_2 resolved = e_2.c(chronology);
        if (resolved == A()) {
            return this;
        }
        return new b_2(d(), resolved);
    }

    public b_2(long instant, f_2 zone) {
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
    @Override
    public b_2 i() {
        return this;
    }
}
