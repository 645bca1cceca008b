/*
 * Boxes two epoch-millisecond longs into a DateRange, start first.
 */
package range;

/**
 * Creates DateRange values.
 */
public class DateRanges {
    public static DateRange create(long beginMillis, long endMillis) {
        return new DateRange(beginMillis, endMillis);
    }
}
