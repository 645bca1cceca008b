/*
 * Abstract extension of Joda-Time's Chronology that adds its own abstract accessors. Their return
 * types are field, duration field, zone and chronology values, plus one long-returning method k,
 * and a concrete subclass must implement all of them.
 */
package re;

import org.joda.time.DateTimeZone;

/**
 * A concrete subclass owes these methods on top of the abstract ones Joda-Time's Chronology
 * already declares.
 */
public abstract class Chronology extends org.joda.time.Chronology {
    public abstract DateTimeField A();

    public abstract DurationField B();

    public abstract DateTimeField C();

    public abstract DurationField D();

    public abstract DateTimeField E();

    public abstract DateTimeField F();

    public abstract DurationField G();

    public abstract Chronology H();

    public abstract Chronology I(DateTimeZone zone);

    public abstract DateTimeField J();

    public abstract DateTimeField K();

    public abstract DateTimeField L();

    public abstract DurationField M();

    public abstract DurationField a();

    public abstract DateTimeField b();

    public abstract DateTimeField c();

    public abstract DateTimeField d();

    public abstract DateTimeField e();

    public abstract DateTimeField f();

    public abstract DateTimeField g();

    public abstract DurationField h();

    public abstract DateTimeField i();

    public abstract DurationField j();

    /**
     * k is the only method here that returns a plain long. It takes the date and time components,
     * year through millis, as separate ints.
     */
    public abstract long k(int year, int month, int day, int hour, int minute, int second, int millis);

    public abstract DateTimeZone l();

    public abstract DateTimeField m();

    public abstract DurationField n();

    public abstract DateTimeField o();

    public abstract DateTimeField p();

    public abstract DurationField q();

    public abstract DurationField r();

    public abstract DateTimeField s();

    public abstract DateTimeField t();

    /**
     * Redeclaring toString as abstract forces each concrete subclass to supply its own text
     * instead of inheriting Object's.
     */
    @Override // java.lang.Object
    public abstract String toString();

    public abstract DateTimeField u();

    public abstract DateTimeField v();

    public abstract DurationField w();

    public abstract DateTimeField x();

    public abstract DurationField y();

    public abstract DateTimeField z();
}
