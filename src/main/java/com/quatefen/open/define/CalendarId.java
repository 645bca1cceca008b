/*
 * Wraps a calendar type and row number as a key that can be compared, hashed, printed and passed
 * through a Parcel. The constructors take the raw pair, a type name string, a filter pair, or rows
 * from the app's own or Google calendar contracts, and all of them fill the same two final fields.
 * Equality and hashCode both rest on type and number, so ids that compare equal land in the same
 * hash bucket. The Parcel form writes the type's value string and then the number, and the private
 * Parcel constructor reads them back in that order.
 */
package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.open.google.calendar.GcalContract;
import com.quatefen.sdk_db.QuatefenContract;

import db.CalendarType;

import calendarfilter.CalendarFilter;

import app.util.CompareUtils;
import app.util.ParcelUtils;

/**
 * カレンダーを一意に特定できるキーのラッパー。
 */
public class CalendarId implements Parcelable {
    public final CalendarType type;
    public final Long number;

    /**
     * Fixed ids for built-in calendars; each uses number 1, so they differ only by type.
     */
    public static final CalendarId rokuyoCalendarId = new CalendarId(CalendarType.ROKUYO, 1L);
    public static final CalendarId oldCalendarId = new CalendarId(CalendarType.OLDCAL, 1L);
    public static final CalendarId islamicCalendarId = new CalendarId(CalendarType.ISLAMICCAL, 1L);
    public static final CalendarId weekNumCalendarId = new CalendarId(CalendarType.WEEKNUM, 1L);
    public static final CalendarId moonAgeCalendarId = new CalendarId(CalendarType.MOONAGE, 1L);

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof CalendarId)) {
            return super.equals(o);
        }

        CalendarId c = (CalendarId)o;
        return CompareUtils.objectsEqual(this.type, c.type) && CompareUtils.objectsEqual(this.number, c.number) || super.equals(o);
    }

    public CalendarId(CalendarType type, Long number) {
        this.type = type;
        this.number = number;
    }

    public CalendarId(String type, Long number) {
        this.type = CalendarType.valueOfSelf(type);
        this.number = number;
    }

    public CalendarId(CalendarFilter calendarFilter) {
        this(calendarFilter.first, calendarFilter.second);
    }

    public CalendarId(QuatefenContract.Calendar calendar) {
        this(calendar.type, calendar.rowId);
    }

    public CalendarId(GcalContract.Calendar calendar) {
        this(CalendarType.GOOGLE_CALENDARS, calendar.rowId);
    }

    private CalendarId(Parcel source) {
        // Reads in the same order writeToParcel writes: the type's value string first, then the
        // nullable Long.
        this.type = CalendarType.valueOfSelf(ParcelUtils.readString(source));
        this.number = ParcelUtils.readLongObject(source);
    }

    /**
     * A null type matches none of the three types, so an id with no type is not local.
     */
    public boolean isLocalCalendar() {
        return CalendarType.QUATEFEN_CALENDARS.equals(this.type)
                || CalendarType.CALENDARS.equals(this.type)
                || CalendarType.NATIONAL_HOLIDAY.equals(this.type);
    }

    /** True when the calendar number is known. */
    public boolean hasId() {
        return this.number != null;
    }

    /** True when both the calendar type and the number are known. */
    public boolean isValid() {
        return this.type != null && this.number != null;
    }

    public boolean isGoogleCalendar() {
        return CalendarType.GOOGLE_CALENDARS.equals(this.type);
    }

    public CalendarFilter toKeyPair() {
        // The filter carries the type's value string, not its enum name, and a null type stays
        // null.
        return new CalendarFilter(type==null?null:type.value(), number);
    }

    public String toKeyString() {
        return "" +(type==null?"null":type.name()) + "@" + (number==null?"null":number);
    }

    @Override
    public int hashCode() {
        // Hashing the text form keeps hashCode in step with equals, since ids with the same type
        // and number print identically; for example ROKUYO with 1 gives "ROKUYO@1".
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "" +(type==null?"null":type.name()) + "@" + (number==null?"null":number);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, type==null?null:type.value());
        ParcelUtils.writeLongObject(dest, number);
    }

    public static final Parcelable.Creator<CalendarId> CREATOR = new Parcelable.Creator<CalendarId>() {
        @Override
        public CalendarId createFromParcel(Parcel source) {
            return new CalendarId(source);
        }

        @Override
        public CalendarId[] newArray(int size) {
            return new CalendarId[size];
        }
    };
}
