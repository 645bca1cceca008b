/*
 * Holds a calendar-system value and an RRULE string and turns them into google-rfc-2445 recurrence
 * iterators. Only the Gregorian system is handled: other systems get an empty iterator, a null
 * rule or a false answer. iterate builds DTSTART from the start millis in the given zone,
 * optionally removes the filter's dates, and skips ahead to filterUntilMillis. getRule rewrites
 * the stored string with an "RRULE:" prefix, which getRuleString strips again.
 */
package app.recurrence;

import android.text.TextUtils;

import db.CalendarSystem;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;

import com.google.ical.util.DTBuilder;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateValue;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import app.util.TzDateTime;

import com.google.common.base.MoreObjects;

/**
 * タスク繰り返しパターン
 */
public class RecurrenceSet {
    private CalendarSystem scale;
    /**
     * May be stored with or without the "RRULE:" prefix; getRule adds the prefix to this field on
     * first use.
     */
    private String rrule;

    /**
     * コンストラクタ
     * @param scale 暦体系
     * @param rrule 繰り返しパターン
     */
    public RecurrenceSet(String scale, String rrule) {
        this.scale = CalendarSystem.valueOfSelf(scale);
        this.rrule = rrule;
    }

    /**
     * Returns an empty iterator for non-Gregorian scales or a null rule; otherwise the iterator
     * starts at millis in timezone, minus the filter's dates, optionally skipped forward.
     */
    public Iterator<DateValue> iterate(long millis, String timezone, Long filterUntilMillis, RecurrenceIterator filter) throws ParseException {
        if (!isGregorian()) {
            // グレゴリオ以外はサポートしない
            return new EmptyIterator();
        }

        RRule rule = getRule();
        if (rule == null) {
            return new EmptyIterator();
        }

        // タスク開始日
        TzDateTime origin = new TzDateTime(timezone);
        origin.setMillis(millis);
        TimeZone timeZone = TimeZone.getTimeZone(timezone);
        // TzDateTime months are zero-based, so 1 is added for DTBuilder.
        DateTimeValue dtstart = new DTBuilder(origin.year, origin.month + 1, origin.day, origin.hour, origin.minute, origin.second).toDateTime();
        RecurrenceIterator ri = RecurrenceIteratorFactory.createRecurrenceIterator(rrule, dtstart, timeZone, true);
        if (filter != null) {
            // except drops every date that the filter iterator produces.
            ri = RecurrenceIteratorFactory.except(ri, filter);
        }

        // 絞り込み
        if (filterUntilMillis != null && millis < filterUntilMillis) {
            // path is the same object as origin, so origin's fields are overwritten; until is
            // built from the cutoff read in UTC.
            TzDateTime path = origin;
            path.zoneId = "UTC";
            path.setMillis(filterUntilMillis);
            DateTimeValue until = new DTBuilder(path.year, path.month + 1, path.day, path.hour, path.minute, path.second).toDateTime();

            // (1) 年周期、複数月、月末日の場合
            if (rule.getFreq() == Frequency.YEARLY && rule.getByMonth() != null && rule.getByMonth().length > 1 &&
                    rule.getBySetPos() != null && rule.getBySetPos()[0] == -1) {
                while (ri.hasNext()) {
                    DateValue candidate = ri.next();
                    if (until.compareTo(candidate) <= 0) {
                        return RecurrenceIteratorFactory.join(ri, new RecurrenceIterator() {
                            // Yields the held occurrence once, then reports empty; remove and advanceTo do
                            // nothing.
                            private DateValue pending = candidate;
                            @Override
                            public DateValue next() {
                                DateValue value = pending;
                                pending = null;
                                return value;
                            }
                            @Override
                            public void remove() {}

                            @Override
                            public void advanceTo(DateValue date) {}

                            @Override
                            public boolean hasNext() {
                                return pending != null;
                            }
                        });
                    }
                }
            } else {
                // (2) 上記以外
                ri.advanceTo(until);
            }
        }

        return ri;
    }

    /**
     * next returns null instead of throwing, so callers must check hasNext.
     */
    private class EmptyIterator implements Iterator<DateValue> {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public DateValue next() {
            return null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * True when the rule sets COUNT > 0 or an UNTIL date; the early return avoids calling getRule
     * on scales that have no rule.
     */
    public boolean hasEndCondition() throws ParseException {
        if (!isGregorian()) {
            // グレゴリオ以外はサポートしない
            return false;
        }

        RRule rule = getRule();
        int count = rule.getCount();
        DateValue until = rule.getUntil();
        return count > 0 || until != null;
    }

    /**
     * Requires a non-empty rule string and a Gregorian scale.
     */
    public boolean isSupported() {
        if (TextUtils.isEmpty(rrule)) {
            return false;
        }
        final List<CalendarSystem> supported = Arrays.asList(CalendarSystem.GREGORIAN);
        return supported.contains(scale);
    }

    /**
     * 繰り返しパターンを返す
     * @param <T> 暦体系ごとの実クラス
     * @return 繰り返しパターン
     * @throws ParseException
     */
    public <T> T getRule() throws ParseException {
        // The cast to T is unchecked and must match the caller's type; RRule parsing failures
        // surface as ParseException.
        if (isGregorian()) {
            // グレゴリオ暦
            if (!rrule.startsWith("RRULE:")) {
                rrule = "RRULE:" + rrule;
            }
            return (T) new RRule(rrule);
        } else {
            /* TODO:グレゴリオ以外は未実装 */
            return null;
        }
    }

    /**
     * Returns null for an empty rule; for Gregorian it strips the six-character "RRULE:" prefix,
     * and an unprefixed string falls through to the default case and is returned as stored.
     */
    public String getRuleString() {
        if (TextUtils.isEmpty(rrule)) {
            return null;
        }
        switch (scale) {
            case GREGORIAN:
                if (rrule.startsWith("RRULE:")) {
                    return rrule.substring(6);
                }
            default:
                break;
        }
        return rrule;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("RecurrenceSet")
                .add("scale", scale.value())
                .add("recur", rrule)
                .toString();
    }

    public CalendarSystem getScale() {
        return scale;
    }

    public boolean isGregorian() {
        return CalendarSystem.GREGORIAN == scale;
    }
}
