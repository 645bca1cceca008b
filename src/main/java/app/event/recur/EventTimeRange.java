/*
 * Models a time range with millisecond bounds, Julian day bounds, an all-day flag, an inclusive
 * flag, a source name and sort keys. instanceOrder, which compareTo also uses, sorts by start day,
 * longer day spans first, all-day before timed, then times, source rank and ids. startOrder looks
 * only at start day, inclusiveness, all-day and start millis. ofMin and ofMax build sentinel
 * ranges that sort before or after real ranges at a given time or day.
 */
package app.event.recur;

import app.dao.BaseModel;

import app.util.DateTimeUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import com.google.common.collect.ComparisonChain;

import com.google.common.base.MoreObjects;

public class EventTimeRange<T> extends BaseModel<T> implements Comparable<EventTimeRange<T>>, Serializable {
    /**
     * Ranks for tie-breaking, quatefen 0 and google 1; sourceOrder treats unknown or null sources
     * as 0, so subtracting these small ranks cannot overflow.
     */
    private static final Map<String, Integer> SOURCE_RANK;
    private static final Comparator<String> sourceOrder = new Comparator<String>() {

        @Override
        public int compare(String a, String b) {
            Integer aRank = SOURCE_RANK.get(a);
            if(aRank == null) {
                aRank = 0;
            }
            Integer bRank = SOURCE_RANK.get(b);
            if(bRank == null) {
                bRank = 0;
            }
            return aRank - bRank;
        }
    };
    public static final Comparator<EventTimeRange<?>> instanceOrder = new InstanceOrder();
    public static final Comparator<EventTimeRange<?>> startOrder = new ByStartOrder();
    public String source;
    public Long sortKey;
    public Long beginMillis;
    public Integer beginDay;
    public Long endMillis;
    public Integer endDay;
    public boolean allDay;
    public boolean inclusive;

    /**
     * Sentinel sorting before real ranges at the same point: longest span, minimum source rank and minimum ids.
     */
    public static EventTimeRange ofMin(long time, boolean timeIsDay, long tzToday) {
        // With timeIsDay, time is a Julian day and the all-day constructor is used; endDay
        // Integer.MAX_VALUE then gives the widest span, which DESCENDING_DAY sorts first.
        EventTimeRange minimum = timeIsDay ? new EventTimeRange((int) time, (int) time, true, tzToday) : new EventTimeRange(time, time, true, tzToday);
        minimum.source = "quatefen";
        minimum.endDay = Integer.MAX_VALUE;
        minimum.rowId = Long.MIN_VALUE;
        minimum.sortKey = Long.MIN_VALUE;
        return minimum;
    }

    /**
     * For a day, the range is the last millisecond of that day as a timed range with zero span, so
     * it follows all-day ranges of that day; google rank and maximal ids put it last on remaining
     * ties.
     */
    public static EventTimeRange ofMax(long time, boolean timeIsDay, long tzToday) {
        EventTimeRange maximum = timeIsDay ? new EventTimeRange(DateTimeUtils.julianToMillis((int) time + 1, tzToday) - 1, DateTimeUtils.julianToMillis((int) time + 1, tzToday) - 1, false, tzToday) : new EventTimeRange(time, time, false, tzToday);
        maximum.source = "google";
        maximum.rowId = Long.MAX_VALUE;
        maximum.sortKey = Long.MAX_VALUE;
        return maximum;
    }

    public String toString() {
        return MoreObjects.toStringHelper(this).addValue(this.source).addValue(this.rowId).addValue(this.sortKey).addValue(this.allDay).addValue(String.format("%1$tFT%1$tT", new Object[]{this.beginMillis})).addValue(String.format("%1$tFT%1$tT", new Object[]{this.endMillis})).addValue(this.beginDay).addValue(this.endDay).addValue(this.inclusive).toString();
    }

    /**
     * endMillis is one second before the start of the day after endDay: beginDay and endDay both D
     * give midnight of D+1 minus 1000 ms.
     */
    public EventTimeRange(int beginDay, int endDay, boolean inclusive, long tzToday) {
        this.source = "quatefen";
        this.allDay = true;
        this.beginDay = Integer.valueOf(beginDay);
        this.endDay = Integer.valueOf(endDay);
        this.inclusive = inclusive;
        this.beginMillis = Long.valueOf(DateTimeUtils.julianToMillis(beginDay, tzToday));
        this.endMillis = Long.valueOf(DateTimeUtils.julianToMillis(endDay + 1, tzToday) - 1000);
    }

    /**
     * The Julian days are derived from the millis with DateTimeUtils.toJulianDay and tzToday.
     */
    public EventTimeRange(long beginMillis, long endMillis, boolean inclusive, long tzToday) {
        this.source = "quatefen";
        this.allDay = false;
        this.beginMillis = Long.valueOf(beginMillis);
        this.endMillis = Long.valueOf(endMillis);
        this.inclusive = inclusive;
        this.beginDay = DateTimeUtils.toJulianDay(beginMillis, tzToday);
        this.endDay = DateTimeUtils.toJulianDay(endMillis, tzToday);
    }

    static {
        SOURCE_RANK = new HashMap<>();
        SOURCE_RANK.put("quatefen", Integer.valueOf(0));
        SOURCE_RANK.put("google", Integer.valueOf(1));
    }

    public EventTimeRange() {
    }

    public int compareTo(EventTimeRange<T> another) {
        return instanceOrder.compare(this, another);
    }
    private static class InstanceOrder implements Comparator<EventTimeRange<?>>, Serializable {
        /**
         * Reverses integer order so longer day spans sort first.
         */
        private static final Comparator<Integer> DESCENDING_DAY = new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                return i2 - i1;
            }
        };

        @Override // java.util.Comparator
        public int compare(EventTimeRange<?> x, EventTimeRange<?> y) {
            // beginDay and endDay are unboxed, so both must be non-null; each later key is
            // compared only on a tie in all earlier ones, and Guava calls compareTo on it, so a
            // null key reached there throws.
            return ComparisonChain.start().compare(x.beginDay, y.beginDay).compare(x.endDay.intValue() - x.beginDay.intValue(), y.endDay.intValue() - y.beginDay.intValue(), DESCENDING_DAY).compareFalseFirst(!x.allDay, !y.allDay).compare(x.beginMillis, y.beginMillis).compare(x.endDay, y.endDay).compare(x.endMillis, y.endMillis).compare(x.source, y.source, sourceOrder).compare(x.sortKey, y.sortKey).compare(x.rowId, y.rowId).result();
        }
    }


    private static class ByStartOrder implements Comparator<EventTimeRange<?>>, Serializable {
        private ByStartOrder() {
        }

        @Override // java.util.Comparator
        public int compare(EventTimeRange<?> x, EventTimeRange<?> y) {
            // Non-inclusive ranges precede inclusive ones on the same start day, then all-day
            // precede timed; ranges equal on all four keys compare as 0.
            return ComparisonChain.start().compare(x.beginDay, y.beginDay).compareFalseFirst(x.inclusive, y.inclusive).compareFalseFirst(!x.allDay, !y.allDay).compare(x.beginMillis, y.beginMillis).result();
        }
    }

}
