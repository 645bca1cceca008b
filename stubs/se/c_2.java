// Stand-in for Joda-Time's BaseDateTime as the re/*.java copy names it (base of re.b_2): an instant and its chronology.
package se;

import re.a_2;
import re.e_2;
import re.f_2;

public abstract class c_2 {
    private final long millis;
    private final a_2 chronology;

    public c_2() {
        this(System.currentTimeMillis(), (a_2) null);
    }

    public c_2(long millis, a_2 chronology) {
        this.chronology = e_2.c(chronology);
        this.millis = millis;
    }

    /** The instant does not depend on the zone; no a_2 is had for it here, so no chronology is kept. */
    public c_2(long millis, f_2 zone) {
        this(millis, (a_2) null);
    }

    public c_2(int year, int month, int day, int hour, int minute, int second, int millis) {
        this(year, month, day, hour, minute, second, millis, null);
    }

    /** With a chronology its k(...) gives the instant; without one, Joda's ISO chronology in the default zone. */
    public c_2(int year, int month, int day, int hour, int minute, int second, int millis, a_2 chronology) {
        this.chronology = e_2.c(chronology);
        this.millis = this.chronology != null
                ? this.chronology.k(year, month, day, hour, minute, second, millis)
                : new org.joda.time.DateTime(year, month, day, hour, minute, second, millis).getMillis();
    }

    public long d() {
        return millis;
    }

    public a_2 A() {
        return chronology;
    }

    public abstract c_2 i();
}
