package app.recurrence;

import android.text.TextUtils;

import db.CalendarSystem;

import h6.m_2;
import h6.n_2;

import i6.a_2;

import j6.b_2;
import j6.d_2;
import j6.f_2;
import j6.l_2;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import app.util.TzDateTime;

import y3.g_2;

/**
 * タスク繰り返しパターン
 */
public class RecurrenceSet {
    private CalendarSystem scale;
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

    public Iterator<d_2> iterate(long millis, String timezone, Long filterUntilMillis, m_2 filter) throws ParseException {
        // Never returns null: unsupported scales and missing rules both yield an iterator with no
        // elements.
        if (!isGregorian()) {
            // グレゴリオ以外はサポートしない
            return new EmptyIterator();
        }

        l_2 rule = getRule();
        if (rule == null) {
            return new EmptyIterator();
        }

        // タスク開始日
        TzDateTime origin = new TzDateTime(timezone);
        origin.setMillis(millis);
        TimeZone timeZone = TimeZone.getTimeZone(timezone);
        // The start is built from wall-clock fields in the given zone. Months are shifted from
        // 0-based to 1-based.
        b_2 dtstart = new a_2(origin.year, origin.month + 1, origin.day, origin.hour, origin.minute, origin.second).f();
        m_2 ri = n_2.e(rrule, dtstart, timeZone, true);
        if (filter != null) {
            ri = n_2.f(ri, filter);
        }

        // 絞り込み
        if (filterUntilMillis != null && millis < filterUntilMillis) {
            // path is the same object as origin; origin is not read again after this point.
            TzDateTime path = origin;
            path.zoneId = "UTC";
            path.setMillis(filterUntilMillis);
            b_2 until = new a_2(path.year, path.month + 1, path.day, path.hour, path.minute, path.second).f();

            // (1) 年周期、複数月、月末日の場合
            if (rule.p() == f_2.YEARLY && rule.j() != null && rule.j().length > 1 &&
                    rule.l() != null && rule.l()[0] == -1) {
                // Here the first occurrence at or after the cutoff is taken out by hand and put
                // back in front of the remaining ones through a one-shot iterator, instead of
                // using g() as the other branch does. If none reaches the cutoff, the exhausted
                // iterator is returned below.
                while (ri.hasNext()) {
                    d_2 candidate = ri.next();
                    if (until.compareTo(candidate) <= 0) {
                        return n_2.g(ri, new m_2() {
                            // Yields the held occurrence once, then reports empty; remove and g do
                            // nothing.
                            private d_2 pending = candidate;
                            @Override
                            public d_2 next() {
                                d_2 value = pending;
                                pending = null;
                                return value;
                            }
                            @Override
                            public void remove() {}

                            @Override
                            public void g(d_2 date) {}

                            @Override
                            public boolean hasNext() {
                                return pending != null;
                            }
                        });
                    }
                }
            } else {
                // (2) 上記以外
                ri.g(until);
            }
        }

        return ri;
    }

    /**
     * Never has elements; remove is unsupported.
     */
    private class EmptyIterator implements Iterator<d_2> {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public d_2 next() {
            return null;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public boolean hasEndCondition() throws ParseException {
        if (!isGregorian()) {
            // グレゴリオ以外はサポートしない
            return false;
        }

        l_2 rule = getRule();
        int count = rule.o();
        d_2 until = rule.r();
        // True when either value is set.
        return count > 0 || until != null;
    }

    public boolean isSupported() {
        // A null or empty pattern is never supported, whatever the scale.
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
        if (isGregorian()) {
            // グレゴリオ暦
            if (!rrule.startsWith("RRULE:")) {
                // The prefix is written back into the field, so later calls see the prefixed form;
                // getRuleString strips it again.
                rrule = "RRULE:" + rrule;
            }
            // The cast is unchecked; a caller asking for the wrong T fails at its own assignment.
            return (T) new l_2(rrule);
        } else {
            /* TODO:グレゴリオ以外は未実装 */
            return null;
        }
    }

    public String getRuleString() {
        if (TextUtils.isEmpty(rrule)) {
            return null;
        }
        switch (scale) {
            case GREGORIAN:
                if (rrule.startsWith("RRULE:")) {
                    // Drops the 6-character "RRULE:" prefix. Without the prefix the case falls
                    // through and the pattern is returned unchanged.
                    return rrule.substring(6);
                }
            default:
                break;
        }
        return rrule;
    }

    @Override
    public String toString() {
        return g_2.c("RecurrenceSet")
                .c("scale", scale.value())
                .c("recur", rrule)
                .toString();
    }

    public CalendarSystem getScale() {
        return scale;
    }

    public boolean isGregorian() {
        return CalendarSystem.GREGORIAN == scale;
    }
}
