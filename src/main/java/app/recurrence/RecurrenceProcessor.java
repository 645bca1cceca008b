/*
 * Expands a RecurrenceSet into occurrence times and finds the final occurrence. forEachOccurrence
 * takes the iterator from RecurrenceSet.iterate and turns each DateValue into epoch millis with
 * TzDateTime. For full-day items it shifts the dates through workdayTimezone, then converts to the
 * event zone, and passes each result to a TimeFilter until that returns false.
 * findLastOccurrenceUntil either answers straight from the rule's UNTIL date or walks a
 * COUNT-limited iterator to its end.
 */
package app.recurrence;

import android.util.Log;

import com.google.ical.iter.RecurrenceIterator;

import com.google.ical.values.DateTimeValue;
import com.google.ical.values.DateValue;
import com.google.ical.values.RRule;
import com.google.ical.values.TimeValue;

import java.text.ParseException;
import java.util.Iterator;

import com.google.common.base.Objects;

import app.util.TzDateTime;
import com.google.ical.util.TimeUtils;

/**
 * 繰り返し処理を実行する
 */
public class RecurrenceProcessor {
    /**
     * Callback for each occurrence; returning false stops forEachOccurrence.
     */
    public interface TimeFilter {
        boolean accept(long millis);
    }

    /**
     * 各繰り返しに処理を実行する
     * @param millis 開始日
     * @param timezone タイムゾーン ID
     * @param recurrence 繰り返しパターン
     * @param filter 繰り返しのフィルター
     * @param filterUntilMillis この時刻より前の繰り返しを読み飛ばす
     * @param function 処理
     */
    public void forEachOccurrence(long millis, String timezone, RecurrenceSet recurrence, RecurrenceIterator filter, Long filterUntilMillis, TimeFilter function, boolean fullDay, String workdayTimezone) throws ParseException {
        // d and t are scratch values reused on every loop pass; t is fully reassigned for each
        // occurrence.
        final TzDateTime d = new TzDateTime();
        final TzDateTime t = new TzDateTime();
        // For full-day items the start is moved back one day in workdayTimezone before expansion,
        // and each occurrence is moved forward one day again below.
        if (fullDay) {
            t.zoneId = workdayTimezone;
            t.setMillis(millis);
            t.day--;
            millis = t.computeMillis(false);
        }
        Iterator<DateValue> iterator = recurrence.iterate(millis, timezone, filterUntilMillis, filter);
        while(iterator.hasNext()) {
            DateValue occurrence = iterator.next();
            // Occurrence fields are read as UTC, with the month made zero-based; date-only values
            // become midnight.
            t.zoneId = "UTC";
            t.year = occurrence.year();
            t.month = occurrence.month() - 1;
            t.day = occurrence.day();
            if (occurrence instanceof DateTimeValue) {
                TimeValue rc = (DateTimeValue) occurrence;
                t.hour = rc.hour(); t.minute = rc.minute(); t.second = rc.second();
            } else {
                t.hour = 0; t.minute = 0; t.second = 0;
            }
            millis = t.computeMillis(false);

            if (fullDay) {
                t.zoneId = workdayTimezone;
                t.setMillis(millis);
                t.day++;
                millis = t.computeMillis(false);
            }

            // Objects.equal treats two null zone ids as equal; otherwise t is converted to the
            // event's timezone before millis are read.
            if (!Objects.equal(timezone, workdayTimezone)) {
                t.changeZone(timezone);
                millis = t.getMillis(false);
            }

            // d is set from the julian day number of millis, and the callback receives d's millis
            // rather than millis itself.
            d.setTimeOfDay(TzDateTime.getJulianDayOf(millis));
            if (! function.accept(d.getMillis(false))) {
                // 処理が拒否された
                return;
            }
        }
    }
    /**
     * 繰り返しの最終回の開始日時（エポックミリ秒）を返す
     * @param millis 繰り返し開始日
     * @param timezone タイムゾーン ID
     * @param recurrence 繰り返しパターン
     * @return 最終回の開始日時（エポックミリ秒）
     * @throws ParseException
     */
    public Long findLastOccurrence(long millis, String timezone, RecurrenceSet recurrence) throws ParseException {
        return findLastOccurrenceUntil(millis, timezone, null, recurrence);
    }

    /**
     * 繰り返しの最終回の開始日時（エポックミリ秒）を返す
     * @param millis 繰り返し開始日
     * @param timezone タイムゾーン ID
     * @param recurrence 繰り返しパターン
     * @return 最終回の開始日時（エポックミリ秒）
     * @throws ParseException
     */
    public Long findLastOccurrenceUntil(long millis, String timezone, Long filterUntilMillis, RecurrenceSet recurrence) throws ParseException {
        // Unsupported rules keep iterator null and return null. A Gregorian rule with UNTIL
        // returns that date's millis at once; with COUNT > 0 it is iterated to its end; with
        // neither, the result is null.
        Iterator<DateValue> iterator = null;
        if (recurrence.isSupported()) {
            if (! recurrence.isGregorian()) {
                if (Log.isLoggable("RecurrenceProcessor", Log.DEBUG)) {
                    Log.d("RecurrenceProcessor", "Unknown recurrence type: " + recurrence.toString());
                }
                iterator = recurrence.iterate(millis, timezone, filterUntilMillis, null);
            } else {
                RRule rule = recurrence.getRule();
                DateValue iterateUntil = rule.getUntil();
                if (iterateUntil != null) {
                    TzDateTime t = new TzDateTime();
                    t.setDate(iterateUntil.day(), iterateUntil.month() - 1, iterateUntil.year());
                    return t.getMillis(false);
                } else if (rule.getCount() > 0) {
                    iterator = recurrence.iterate(millis, timezone, filterUntilMillis, null);
                }
            }
        }

        DateValue last = null;
        if (iterator != null) {
            while (iterator.hasNext()) {
                last = iterator.next();
            }
        }
        // TimeUtils gives seconds since the epoch, so the result is scaled to milliseconds.
        return last == null ? null : (TimeUtils.secsSinceEpoch(last) * 1000L);
    }
}
