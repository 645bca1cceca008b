package range;

import android.util.Pair;

/**
 * A span of time: first is its start, second its end, both in epoch milliseconds.
 */
public class DateRange extends Pair<Long, Long> {
    public DateRange(Long beginMillis, Long endMillis) {
        super(beginMillis, endMillis);
    }
}
