/*
 * Represents one calendar day as a selectable search condition, running from a start instant
 * through the last millisecond before the same clock time on the next day. The day is labelled by
 * formatting the start with a date pattern. It is parcelled after the selection flag written by
 * the parent class, and read back in the same order.
 */
package com.quatefen.open.kobe;

import android.os.Parcel;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateKobeSearchConditionItem extends TabKobeSearchConditionItem {

    public static final Creator<DateKobeSearchConditionItem> CREATOR = new Creator<DateKobeSearchConditionItem>() {
        @Override
        public DateKobeSearchConditionItem createFromParcel(Parcel in) {
            return new DateKobeSearchConditionItem(in);
        }

        @Override
        public DateKobeSearchConditionItem[] newArray(int size) {
            return new DateKobeSearchConditionItem[size];
        }
    };

    /**
     * Start of the day range, in epoch milliseconds. The end is derived from it rather than
     * stored.
     */
    private final long startMillis;

    private final String pattern;

    public DateKobeSearchConditionItem(long startMillis, String pattern) {
        this.startMillis = startMillis;
        this.pattern = pattern;
    }

    /**
     * Both bounds are inclusive, so the start instant and the final millisecond returned by
     * getEndMillis both count as inside the day.
     */
    public boolean containsMillis(long millis) {
        long start = getStartMillis();
        long end = getEndMillis();
        return millis >= start && millis <= end;
    }

    public long getStartMillis() {
        return startMillis;
    }

    /**
     * Adds one calendar day in the default time zone and steps back 1 ms. For example, a midnight
     * start gives 23:59:59.999 of the same day. On a daylight-saving change the span is 23 or 25
     * hours, not a fixed 24.
     */
    public long getEndMillis() {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(startMillis);
        cal.add(Calendar.DATE, 1);
        return cal.getTimeInMillis() - 1;
    }

    @Override
    public CharSequence getLabel() {
        return DateFormat.format(pattern, startMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.startMillis);
        dest.writeString(this.pattern);
    }

    /**
     * Must read in the order writeToParcel writes: the parent's selection byte, then the long,
     * then the string.
     */
    protected DateKobeSearchConditionItem(Parcel in) {
        super(in);
        this.startMillis = in.readLong();
        this.pattern = in.readString();
    }
}
