/*
 * An abstract type comparable to other DurationFields; every member is abstract, and because
 * compareTo is not declared here, concrete subclasses must implement it.
 */
package re;

import org.joda.time.DurationFieldType;

public abstract class DurationField implements Comparable<DurationField> {
    public abstract long a(long instant, int value);

    public abstract long f(long instant, long value);

    public abstract DurationFieldType h();

    public abstract long j();

    public abstract boolean l();

    public abstract boolean m();
}
