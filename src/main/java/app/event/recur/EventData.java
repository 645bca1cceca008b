/*
 * Holds one calendar event row and turns a recurring row into dated instances.
 * RecurrenceExpansion.expandInto first hands the master row to an Expander through setEvent. It
 * then feeds RecurrenceProcessor the series start, the rule and an iterator of start times read
 * from cancelled-instance rows and from child rows that point back at this event;
 * RecurrenceProcessor calls Expander.accept with occurrence starts. Each emitted start is cloned
 * from the master, shifted by the master's millisecond and day span, and given fresh day, minute
 * and millisecond fields by resolveTimes before InstanceListener.onInstance receives it.
 * recomputeTimes runs the same day-and-minute derivation on the row itself, and the TzDateTime
 * scratch objects passed around are overwritten on each call.
 */
package app.event.recur;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import app.dao.provider.DaoManager;
import app.recurrence.OccurrenceCursorIterator;
import app.recurrence.RecurrenceProcessor;
import app.recurrence.RecurrenceSet;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventDataDao;

import app.util.BuildConfigReader;
import app.util.TzDateTime;

import com.google.ical.iter.RecurrenceIterator;
import com.google.ical.iter.RecurrenceIteratorFactory;

import com.google.ical.values.DateValue;
import com.google.ical.values.DateTimeValueImpl;

import java.text.ParseException;

import com.fasterxml.jackson.annotation.JsonProperty;

import app.dao.annotation.DaoBinding;

@DaoBinding(daoClass = EventDataDao.class)
public class EventData extends EventTimeRange<EventData> implements Cloneable {
    public Long referenceId;
    public Integer rating;
    public String photoUri;
    public String commentCount;
    public String likeCount;
    public String counterColor;
    public Long counterAgo;
    public String stampCount;
    public String canCreateComments;
    public boolean dirty;
    public boolean deleted;
    public Boolean holiday;
    public String type;
    public String extension;
    public String alternativeUri;
    public String syncId;
    public String creatorAccount;
    public String creatorName;
    public String startTimeZone;
    public String endTimeZone;
    public String creatorAvatar;
    public String creatorAuthnId;
    public String lastModifierAccount;
    public String lastModifierName;
    public String altTitle;
    public String location;
    public String summary;
    /**
     * Minutes after midnight of beginDay; can be 1440 or more when a start after midnight is still
     * counted on the previous day, and null when no start offset applies.
     */
    public Integer beginMinute;
    public Integer endMinute;
    public String calendarScale;
    public Long rruleEnd;
    public Long rrulePid;
    public String ownerName;
    public String ownerAccount;
    public String syncAccount;
    public String ownerAvatar;
    public String ownerAddress;
    public String kind;
    public String geolLon;
    public String calendarType;
    public String calendarSyncId;
    public Long calendarSyncLastModified;
    public Integer priority;
    public Integer settingColor;
    public String calendarName;
    public Integer rrulePBMin;
    public String geolLat;
    public String title;
    public Boolean shared;
    public Boolean complete;
    public Boolean hasReminders;
    public String rrulePBId;
    public String rrulePBTz;
    public Long rrulePB;
    public Integer rrulePBDay;
    public Integer rrulePBOffset;
    /**
     * Start in millis of the first occurrence; isRecurring requires it, and setEvent and
     * expandInto unbox it, so a recurring row must have it.
     */
    public Long repeatStart;
    /**
     * End in millis of the first occurrence; when null, setEvent gives every instance a zero
     * millisecond span and a zero day span.
     */
    public Long repeatUntil;
    public Integer repeatCount;
    /**
     * Minutes added to an instance's end by resolveTimes; ignored unless an end time and an end
     * time zone are also present.
     */
    public Integer endOffset;
    public String recurrenceRule;
    public String colorId;
    public String iconId;
    public String colorArgb;
    public String markKind;
    public String markName;
    public String markColorRed;
    public String markColorGreen;
    public String markColorBlue;
    public Boolean markColorEnabled;
    public String markColorCode;
    public String stamp;
    public String like;
    public Boolean hasContents;
    /** Row id of the event this instance belongs to (column event_id). */
    public Long id;
    public Long calendarId;
    public String ownerAuthnId;
    /** True when the event has neither a begin nor an end minute (set by the DAO). */
    public boolean fixedTime;
    public boolean important;
    public boolean highlighted;
    public String externalId;
    public Integer duration;
    /**
     * Minutes added to each occurrence start by resolveTimes; 1500 lands at 01:00 of the next day
     * but, without a DST change, is still counted on the start day.
     */
    public Integer startOffset;

    /**
     * Copies field by field rather than through Object.clone, so every field that expanded
     * instances should carry must be listed here; Strings and boxed numbers are immutable, so
     * sharing their references between original and copy is harmless.
     */
    @Override
    protected EventData clone() {
        EventData cloned = new EventData();
        cloned.source = this.source;
        cloned.sortKey = this.sortKey;
        cloned.beginMillis = this.beginMillis;
        cloned.beginDay = this.beginDay;
        cloned.endMillis = this.endMillis;
        cloned.endDay = this.endDay;
        cloned.allDay = this.allDay;
        cloned.inclusive = this.inclusive;

        cloned.beginMinute = this.beginMinute;
        cloned.endMinute = this.endMinute;
        cloned.referenceId = this.referenceId;
        cloned.ownerAccount = this.ownerAccount;
        cloned.ownerName = this.ownerName;
        cloned.ownerAvatar = this.ownerAvatar;
        cloned.ownerAddress = this.ownerAddress;
        cloned.kind = this.kind;
        cloned.startTimeZone = this.startTimeZone;
        cloned.duration = this.duration;
        cloned.repeatStart = this.repeatStart;
        cloned.startOffset = this.startOffset;
        cloned.endTimeZone = this.endTimeZone;
        cloned.repeatCount = this.repeatCount;
        cloned.repeatUntil = this.repeatUntil;
        cloned.endOffset = this.endOffset;
        cloned.calendarScale = this.calendarScale;
        cloned.recurrenceRule = this.recurrenceRule;
        cloned.rruleEnd = this.rruleEnd;
        cloned.rrulePid = this.rrulePid;
        cloned.rrulePBId = this.rrulePBId;
        cloned.rrulePBTz = this.rrulePBTz;
        cloned.rrulePBOffset = this.rrulePBOffset;
        cloned.rrulePB = this.rrulePB;
        cloned.rrulePBDay = this.rrulePBDay;
        cloned.rrulePBMin = this.rrulePBMin;
        cloned.title = this.title;
        cloned.altTitle = this.altTitle;
        cloned.location = this.location;
        cloned.summary = this.summary;
        cloned.hasContents = this.hasContents;
        cloned.colorId = this.colorId;
        cloned.colorArgb = this.colorArgb;
        cloned.iconId = this.iconId;
        cloned.markName = this.markName;
        cloned.markKind = this.markKind;
        cloned.markColorCode = this.markColorCode;
        cloned.markColorEnabled = this.markColorEnabled;
        cloned.markColorRed = this.markColorRed;
        cloned.markColorGreen = this.markColorGreen;
        cloned.markColorBlue = this.markColorBlue;
        cloned.photoUri = this.photoUri;
        cloned.counterColor = this.counterColor;
        cloned.counterAgo = this.counterAgo;
        cloned.rating = this.rating;
        cloned.holiday = this.holiday;
        cloned.complete = this.complete;
        cloned.hasReminders = this.hasReminders;
        cloned.type = this.type;
        cloned.extension = this.extension;
        cloned.alternativeUri = this.alternativeUri;
        cloned.syncAccount = this.syncAccount;
        cloned.syncId = this.syncId;
        cloned.creatorAccount = this.creatorAccount;
        cloned.creatorName = this.creatorName;
        cloned.creatorAvatar = this.creatorAvatar;
        cloned.creatorAuthnId = this.creatorAuthnId;
        cloned.lastModifierAccount = this.lastModifierAccount;
        cloned.lastModifierName = this.lastModifierName;
        cloned.shared = this.shared;
        cloned.calendarName = this.calendarName;
        cloned.calendarType = this.calendarType;
        cloned.calendarSyncId = this.calendarSyncId;
        cloned.calendarSyncLastModified = this.calendarSyncLastModified;
        cloned.priority = this.priority;
        cloned.settingColor = this.settingColor;
        cloned.deleted = this.deleted;
        cloned.dirty = this.dirty;
        cloned.commentCount = this.commentCount;
        cloned.likeCount = this.likeCount;
        cloned.stampCount = this.stampCount;
        cloned.canCreateComments = this.canCreateComments;
        cloned.stamp = this.stamp;
        cloned.like = this.like;
        cloned.geolLon = this.geolLon;
        cloned.geolLat = this.geolLat;
        cloned.id = this.id;
        cloned.calendarId = this.calendarId;
        cloned.ownerAuthnId = this.ownerAuthnId;
        cloned.fixedTime = this.fixedTime;
        cloned.important = this.important;
        cloned.highlighted = this.highlighted;
        cloned.externalId = this.externalId;
        return cloned;
    }

    /**
     * Callbacks from Expander.accept: shouldStart and shouldContinue both receive the same
     * occurrence start millis, and onInstance gets a fresh clone for each emitted occurrence.
     */
    public interface InstanceListener {
        boolean shouldStart(long dtstart);
        void onInstance(EventData instance);
        boolean shouldContinue(long dtend);
    }

    /**
     * Fills the instance's day, minute and millis fields from one occurrence; offsetDuration is
     * the day span added to beginDay to get endDay, and baseTime must already hold the series
     * start so its DST state can be compared. Example: start at local midnight of day D,
     * startOffset 1500 and no DST change give beginDay D, beginMinute 1500 and beginMillis at
     * midnight of D plus 1500 minutes.
     */
    private static void resolveTimes(String startTimeZone, Long start, Integer startOffset, TzDateTime startTime, String endTimeZone, Long end, Integer endOffset, TzDateTime endTime, int offsetDuration, TzDateTime baseTime, EventData instance) {
        int beginDay;
        // UTC start without an offset: the Julian day comes straight from the millis and
        // beginMinute stays null.
        if (startOffset == null && "UTC".equalsIgnoreCase(startTimeZone)) {
            beginDay = TzDateTime.getJulianDayOf(start);
        } else if (startOffset != null) {
            startTime.zoneId = startTimeZone;
            startTime.setMillis(start);
            // The offset is applied to the minute field and computeMillis turns it back into
            // millis, so getJulianDay reports the day the shifted time lands on.
            startTime.minute += startOffset.intValue();
            startTime.computeMillis(false);
            beginDay = startTime.getJulianDay();
            // Across a DST change from the series start, the given offset is dropped and
            // beginMinute becomes the shifted time's local hour and minute instead.
            if (baseTime.inDst == startTime.inDst) {
                // 24時以降を表すオフセットは開始日に属する
                if (startOffset.intValue() >= 1440) {
                    beginDay--;
                }
            } else {
                startOffset = startTime.hour * 60 + startTime.minute;
            }
        } else {
            startTime.zoneId = startTimeZone;
            startTime.setMillis(start);
            beginDay = startTime.getJulianDay();
        }
        // Stored before offsetDuration is added, because the same local day then becomes the base
        // for endDay.
        instance.beginDay = Integer.valueOf(beginDay);
        instance.beginMinute = startOffset;
        beginDay += offsetDuration;
        // Without an end offset, end millis or end time zone, endMinute is null and endMillis
        // below is just midnight of endDay.
        if (endOffset == null || end == null || TextUtils.isEmpty(endTimeZone)) {
            endOffset = null;
        } else {
            endTime.zoneId = endTimeZone;
            endTime.setMillis(end);
            endTime.minute += endOffset.intValue();
            endTime.computeMillis(false);
            if (baseTime.inDst != endTime.inDst) {
                endOffset = endTime.hour * 60 + endTime.minute;
            }
        }
        // endDay is beginDay plus the master's day span rather than the day of end, so every
        // instance spans as many days as the master.
        instance.endDay = Integer.valueOf(beginDay);
        instance.endMinute = endOffset;
        if (instance.beginDay != null) {
            // Time.setJulianDay returns midnight of that day in the Time's default zone, and
            // beginMinute is added on top; this replaces the raw start emitInstance stored.
            instance.beginMillis = Long.valueOf(new Time().setJulianDay(instance.beginDay.intValue()));
            if (instance.beginMinute != null) {
                instance.beginMillis = Long.valueOf(instance.beginMillis.longValue() + instance.beginMinute.intValue() * DateUtils.MINUTE_IN_MILLIS);
            }
        }
        if (instance.endDay != null) {
            instance.endMillis = Long.valueOf(new Time().setJulianDay(instance.endDay.intValue()));
            if (instance.endMinute != null) {
                instance.endMillis = Long.valueOf(instance.endMillis.longValue() + instance.endMinute.intValue() * DateUtils.MINUTE_IN_MILLIS);
            }
        }
        // An end before the begin is clamped to the begin; beginMillis is always set by now
        // because beginDay is never null here.
        if (instance.endMillis != null && instance.endMillis.longValue() < instance.beginMillis.longValue()) {
            instance.endMillis = instance.beginMillis;
        }
    }
    /**
     * Bridges RecurrenceProcessor to an InstanceListener; setEvent must be called before the first
     * accept, because emitInstance clones the stored event and reads the spans setEvent computes.
     * The TzDateTime fields are scratch values overwritten on every emission, so one Expander
     * serves one expansion at a time.
     */
    public abstract static class Expander implements RecurrenceProcessor.TimeFilter {
        private final String timeZone;
        private final InstanceListener listener;
        private EventData event;
        /**
         * Master duration in millis, added to each occurrence start to get its raw end.
         */
        private long spanMillis;
        private int spanDays;
        /**
         * These initial values are replaced in the constructor by instances created for the
         * expander's time zone.
         */
        private TzDateTime baseTime = new TzDateTime();
        private TzDateTime startTime = new TzDateTime();
        private TzDateTime endTime = new TzDateTime();

        /**
         * Returns false only when shouldStart rejects the start; a start that passes shouldStart
         * but fails shouldContinue still returns true, just without an instance.
         */
        @Override
        public boolean accept(long timeMillis) {
            if(!listener.shouldStart(timeMillis)){
                return false;
            }
            if (listener.shouldContinue(timeMillis)) {
                emitInstance(event, timeMillis);
            }
            return true;
        }

        /**
         * Preconditions: event and its repeatStart are non-null, and when repeatUntil is set
         * beginDay and endDay must be too, since all are unboxed. Example: repeatStart 10:00 and
         * repeatUntil 11:30 give spanMillis 5,400,000.
         */
        public void setEvent(EventData event) {
            this.event = event;
            spanMillis = event.repeatUntil == null ? 0L : (event.repeatUntil.longValue() - event.repeatStart.longValue());
            // baseTime keeps the series start so resolveTimes can tell whether an occurrence falls
            // in a different DST period.
            baseTime.setMillis(event.repeatStart);
            // A day difference: an event on days 10 to 12 gives 2, which
            // resolveTimes adds to each instance's beginDay.
            spanDays = event.repeatUntil == null ? 0 : (event.endDay.intValue() - event.beginDay.intValue());
        }

        protected Expander(String timeZone, InstanceListener listener) {
            this.timeZone = timeZone;
            this.listener = listener;
            baseTime = new TzDateTime(timeZone);
            startTime = new TzDateTime(timeZone);
            endTime = new TzDateTime(timeZone);
        }

        /**
         * The clone's sortKey is set to the master's rowId, so each instance points back to its
         * master; resolveTimes then overwrites the raw begin and end. Example: begin 10:00 with
         * spanMillis 5,400,000 gives a raw end of 11:30.
         */
        private void emitInstance(EventData origin, long begin) {
            long end = begin + spanMillis;
            EventData event = origin.clone();

            if (origin.rrulePid != null && origin.rrulePB != null) {
                event.rrulePid = origin.rrulePid;
                event.rrulePB = origin.rrulePB;
            }
            event.sortKey = origin.rowId;
            event.beginMillis = begin;
            event.endMillis = end;
            resolveTimes(origin.startTimeZone, begin, origin.startOffset, startTime, origin.endTimeZone, end, origin.endOffset, endTime, spanDays, baseTime, event);
            listener.onInstance(event);
        }
    }

    /**
     * Expands one recurring event; created through createRecurrenceExpansion, which rejects events
     * that are not recurring.
     */
    public static class RecurrenceExpansion {

        private final Context context;
        private final String timeZone;
        private final EventData event;
        private Long limit;

        public RecurrenceExpansion(Context context, String timeZone, EventData event) {
            this.context = context;
            this.timeZone = timeZone;
            this.event = event;
            limit = null;
        }

        /**
         * A ParseException is printed and swallowed, so the listener may get fewer or no instances
         * and the caller is not told.
         */
        public void expand(InstanceListener listener) {
            try {
                expandInto(context, new Expander(timeZone, listener) {});
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        /**
         * setEvent runs before anything else so spans and baseTime are ready on both paths,
         * including the unsupported rule path that calls accept directly.
         */
        protected void expandInto(Context context, Expander emitter) throws ParseException {
            RecurrenceSet recurrenceSet;
            if(BuildConfigReader.debug) Log.v("tag", String.format("Expanding recurrence[%d parent(%s)]: %s - %s", event.sortKey, event.rrulePid, event.title, event.recurrenceRule));
            emitter.setEvent(event);
            recurrenceSet = new RecurrenceSet(event.calendarScale, event.recurrenceRule);
            // Only a rule RecurrenceSet reports as supported is expanded; any other rule yields at
            // most one instance below.
            if(recurrenceSet.isSupported()) {
                // Both queries are keyed by this event's sortKey: cancelled rows by event_id and
                // child event rows by recurring_parent_id, each sorted by its begin column so each
                // iterator yields ascending start times for the join.
                Cursor cRdate = DaoManager.getDao(QuatefenContract.CancelledEvent.class).queryCursorDefault(context, "event_id=" + event.sortKey, null, "recurring_begin");
                Cursor cRecurid = DaoManager.getDao(QuatefenContract.Event.class).queryCursorDefault(context, "recurring_parent_id=" + event.sortKey, null, "recurring_parent_begin");
                try {
                    // One scratch TzDateTime shared by both cursor iterators; each read resets its
                    // zone, UTC offset and millis before use.
                    final TzDateTime startTime = new TzDateTime();
                    // RecurrenceIteratorFactory.join merges the two cursor iterators into one
                    // stream of start times passed to forEachOccurrence.
                    RecurrenceIterator excludes = RecurrenceIteratorFactory.join(
                            new OccurrenceCursorIterator(cRdate) {
                                private final int zoneColumn = cRdate.getColumnIndex("recurring_timezone");
                                private final int offsetColumn = cRdate.getColumnIndex("recurring_begin_offset");
                                private final int beginColumn = cRdate.getColumnIndex("recurring_begin");
                                private final int beginMinuteColumn = cRdate.getColumnIndex("recurring_begin_minute");
                                // Turns one cancelled row into a UTC date-time; a begin minute of
                                // 1440 or more moves the time back one day first, mirroring the
                                // beginDay decrement in resolveTimes, and month gets 1 added
                                // because DateTimeValueImpl takes months 1 to 12.
                                @Override
                                protected DateValue readOccurrence(Cursor c) {
                                    startTime.zoneId = c.getString(zoneColumn);
                                    startTime.utcOffset = c.getInt(offsetColumn);
                                    startTime.setMillis(c.getLong(beginColumn));
                                    Integer beginMinute = c.isNull(beginMinuteColumn) ? null : c.getInt(beginMinuteColumn);
                                    if(beginMinute != null && beginMinute >= 24*60) {
                                        startTime.day--;
                                        startTime.computeMillis(false);
                                    }
                                    startTime.changeZone("UTC");
                                    return new DateTimeValueImpl(startTime.year, startTime.month + 1, startTime.day, startTime.hour, startTime.minute, startTime.second);
                                }
                            },
                            new OccurrenceCursorIterator(cRecurid) {
                                private final int zoneColumn = cRecurid.getColumnIndex("recurring_parent_begin_timezone");
                                private final int offsetColumn = cRecurid.getColumnIndex("recurring_parent_begin_offset");
                                private final int beginColumn = cRecurid.getColumnIndex("recurring_parent_begin");
                                private final int beginMinuteColumn = cRecurid.getColumnIndex("recurring_parent_begin_minute");
                                // Same conversion as for cancelled rows, reading the parent-begin
                                // columns of a child event row.
                                @Override
                                protected DateValue readOccurrence(Cursor c) {
                                    startTime.zoneId = c.getString(zoneColumn);
                                    startTime.utcOffset = c.getInt(offsetColumn);
                                    startTime.setMillis(c.getLong(beginColumn));
                                    Integer beginMinute = c.isNull(beginMinuteColumn) ? null : c.getInt(beginMinuteColumn);
                                    if(beginMinute != null && beginMinute >= 24*60) {
                                        startTime.day--;
                                        startTime.computeMillis(false);
                                    }
                                    startTime.changeZone("UTC");
                                    return new DateTimeValueImpl(startTime.year, startTime.month + 1, startTime.day, startTime.hour, startTime.minute, startTime.second);
                                }
                            }
                    );
                    RecurrenceProcessor proc = new RecurrenceProcessor();
                    // Occurrences start from repeatStart in startTimeZone; the boolean argument is
                    // true only when startOffset is over 1440 minutes.
                    proc.forEachOccurrence(event.repeatStart.longValue(), event.startTimeZone, recurrenceSet, excludes, limit, emitter, event.startOffset != null && event.startOffset.intValue() > 24*60, event.startTimeZone);

                } finally {
                    // Both cursors are closed even when expansion throws.
                    cRecurid.close();
                    cRdate.close();
                }
            } else {
                // サポートしていない繰り返しイベント
                Long dtstart = null;
                // Single emission: the start of beginDay in startTimeZone when beginDay is known,
                // otherwise repeatStart, passed through the same shouldStart and shouldContinue
                // checks as any occurrence.
                if (event.beginDay != null) {
                    final TzDateTime beginTime = new TzDateTime();
                    beginTime.setZoneId(event.startTimeZone);
                    beginTime.setTimeOfDay(event.beginDay.intValue());
                    dtstart = beginTime.getMillis(false);
                } else {
                    dtstart = event.repeatStart;
                }
                emitter.accept(dtstart);
            }
        }
    }
    public EventData() {
        super();
    }

    /**
     * All-day, non-inclusive range over Julian days beginDay to endDay; tzToday goes to the
     * EventTimeRange constructor for the millis conversion.
     */
    public EventData(int beginDay, int endDay, long tzToday) {
        super(beginDay, endDay, false, tzToday);
    }

    /**
     * Callers must check isRecurring first; a non-recurring event throws IllegalStateException
     * here.
     */
    public RecurrenceExpansion createRecurrenceExpansion(Context context, String timeZone) {
        if (!isRecurring()) {
            throw new IllegalStateException("not recurring event");
        }
        return new RecurrenceExpansion(context, timeZone, this);
    }

    /**
     * 繰り返しイベントか？
     */
    public boolean isRecurring() {
        // A null or empty rule counts as not recurring, as does a missing repeatStart.
        return repeatStart != null && !TextUtils.isEmpty(recurrenceRule);
    }

    /**
     * 指定時刻が最初の発生の終わり（終了時刻、または終了日・開始日の翌日0時の直前）より後か
     *
     * @param whenDtstart 判定する時刻
     * @param tempDate 計算用の作業領域
     */
    @JsonProperty
    public boolean hasOccurrenceAfter(long whenDtstart, TzDateTime tempDate) {
        // Three cases pick periodEnd: with endOffset, endMillis itself; with only repeatUntil, the
        // last millisecond of endMillis's day in endTimeZone; with neither, the last millisecond
        // of beginMillis's day in startTimeZone. Example: begin 10:00 on day D with neither field
        // gives midnight of D+1 minus 1 ms, so 00:00 on D+1 returns true. The millis read must be
        // non-null, and tempDate is overwritten.
        long periodEnd;
        if(repeatUntil != null || endOffset != null){
            if(endOffset != null) {
                periodEnd = endMillis;
            } else {
                tempDate.setZoneId(this.endTimeZone);
                tempDate.setMillis(this.endMillis);
                tempDate.setTimeOfDay(tempDate.getJulianDay() + 1);
                periodEnd = tempDate.getMillis(false) - 1;
            }
        } else {
            tempDate.setZoneId(this.startTimeZone);
            tempDate.setMillis(this.beginMillis);
            tempDate.setTimeOfDay(tempDate.getJulianDay() + 1);
            periodEnd = tempDate.getMillis(false) - 1;
        }

        if (whenDtstart > periodEnd) {
            return true;
        }
        return false;
    }
    /**
     * Rebuilds this row's day, minute and millis fields by the rules of resolveTimes, after
     * snapping repeatStart to the start of beginDay in startTimeZone and repeatUntil to the start
     * of endDay in endTimeZone. Only baseTime.inDst is read, so the caller must position baseTime
     * first; startTime and endTime are scratch.
     */
    public void recomputeTimes(TzDateTime baseTime, TzDateTime startTime, TzDateTime endTime) {
        // The day span is read before any field changes: beginDay 100 and endDay 102 give 2, so
        // endDay ends two days after the new beginDay; without both repeatStart and repeatUntil it
        // is 0.
        int dayDuration = this.repeatStart != null && this.repeatUntil != null ? this.endDay.intValue() - this.beginDay.intValue() : 0;
        if (this.repeatStart != null && this.beginDay != null) {
            startTime.setZoneId(this.startTimeZone);
            this.repeatStart = startTime.setTimeOfDay(this.beginDay.intValue());
        }
        if (this.repeatUntil != null && this.endDay != null) {
            endTime.setZoneId(this.endTimeZone);
            this.repeatUntil = endTime.setTimeOfDay(this.endDay.intValue());
        }
        int beginDay ;
        Integer beginMinute = null;
        if (this.startOffset == null && "UTC".equalsIgnoreCase(this.startTimeZone)) {
            beginDay = TzDateTime.getJulianDayOf(this.repeatStart);
        } else if (this.startOffset != null) {
            startTime.zoneId = this.startTimeZone;
            startTime.setMillis(this.repeatStart);
            startTime.minute += this.startOffset.intValue();
            startTime.computeMillis(false);
            beginDay = startTime.getJulianDay();
            beginMinute = this.startOffset;
            // Without a DST change, an offset of 1440 or more counts toward the previous day;
            // across a change, the shifted local time replaces the offset.
            if (baseTime.inDst == startTime.inDst) {
                if (beginMinute.intValue() >= 1440) {
                    beginDay--;
                }
            } else {
                beginMinute = startTime.hour * 60 + startTime.minute;
            }
        } else {
            startTime.zoneId = this.startTimeZone;
            startTime.setMillis(this.repeatStart);
            beginDay = startTime.getJulianDay();
        }
        this.beginDay = Integer.valueOf(beginDay);
        this.beginMinute = beginMinute;
        beginDay += dayDuration;
        Integer endMinute = null;
        // endMinute stays null unless endOffset, repeatUntil and endTimeZone are all present.
        if (!(this.endOffset == null || this.repeatUntil == null || TextUtils.isEmpty(this.endTimeZone))) {
            endTime.zoneId = this.endTimeZone;
            endTime.setMillis(this.repeatUntil);
            endTime.minute += this.endOffset.intValue();
            endTime.computeMillis(false);
            endMinute = this.endOffset;
            if (baseTime.inDst != endTime.inDst) {
                endMinute = endTime.hour * 60 + endTime.minute;
            }
        }
        this.endDay = Integer.valueOf(beginDay);
        this.endMinute = endMinute;
        // beginDay was just set, so beginMillis is always recomputed as midnight of that day in
        // Time's default zone plus beginMinute.
        if (this.beginDay != null) {
            this.beginMillis = Long.valueOf(new Time().setJulianDay(this.beginDay.intValue()));
            if (this.beginMinute != null) {
                this.beginMillis = Long.valueOf(this.beginMillis.longValue() + this.beginMinute.intValue() * DateUtils.MINUTE_IN_MILLIS);
            }
        }
        if (this.endDay != null) {
            this.endMillis = Long.valueOf(new Time().setJulianDay(this.endDay.intValue()));
            if (this.endMinute != null) {
                this.endMillis = Long.valueOf(this.endMillis.longValue() + this.endMinute.intValue() * DateUtils.MINUTE_IN_MILLIS);
            }
        }
        // Clamped as in resolveTimes so an end never precedes the begin.
        if (this.endMillis != null && this.endMillis.longValue() < this.beginMillis.longValue()) {
            this.endMillis = this.beginMillis;
        }
    }
}
