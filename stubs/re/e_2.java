// Stand-in for Joda-Time's DateTimeUtils as the re/*.java copy names it: resolves the chronology to use.
package re;

public final class e_2 {
    /** The chronology given; no default a_2 exists here, so none given stays null (se.c_2 then uses Joda's ISO). */
    public static a_2 c(a_2 chronology) {
        return chronology;
    }
}
