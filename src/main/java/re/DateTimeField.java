/*
 * Declares an abstract field type whose operations take long instants, int values, locales and
 * text, and return longs, ints, strings, flags, DurationFields or a Joda DateTimeFieldType;
 * subclasses supply all of them except y.
 */
package re;

import java.util.Locale;

import org.joda.time.DateTimeFieldType;

public abstract class DateTimeField {
    public abstract long a(long instant, int value);

    public abstract int b(long instant);

    public abstract String c(int value, Locale locale);

    public abstract String d(long instant, Locale locale);

    public abstract String e(int value, Locale locale);

    public abstract String f(long instant, Locale locale);

    public abstract DurationField g();

    public abstract DurationField h();

    public abstract int i(Locale locale);

    public abstract int j();

    public abstract int k();

    public abstract String l();

    public abstract DurationField m();

    public abstract DateTimeFieldType n();

    public abstract boolean o(long instant);

    public abstract boolean p();

    public abstract long q(long instant);

    public abstract long r(long instant);

    public abstract long s(long instant);

    public abstract long t(long instant);

    public abstract long u(long instant);

    public abstract long v(long instant);

    public abstract long w(long instant, int value);

    public abstract long x(long instant, String text, Locale locale);

    /**
     * y has no logic of its own: it passes its arguments unchanged to w, so overriding w changes
     * both, unless a subclass also overrides y.
     */
    public long y(long instant, int value) {
        return w(instant, value);
    }
}
