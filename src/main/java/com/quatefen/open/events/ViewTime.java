/*
 * Holds a calendar date as separate year, month and day Integers, plus optional minutes and a
 * timezone ID. It can be built from explicit values, from another ViewTime, or from a timeOfDay
 * value converted through TzDateTime. Constructors that get no timezone take the default ID from
 * AuthManager. isDateSet and hasMinutes report which parts are present, isSameDateAs relies on
 * them, and the fields pass through a Parcel in a fixed order.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.sdk_ui.model.AbstractViewValue;

import app.util.AuthManager;
import app.util.ParcelUtils;
import app.util.TzDateTime;

/**
 * 日時モデルクラス
 */
public class ViewTime extends AbstractViewValue {
    public Integer year;
    public Integer month;
    public Integer day;
    public Integer minutes;
    public String timezone;

    @Override
    protected StringBuilder buildContent() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(toIntegerString(year));
        strBuf.append(toIntegerString(month));
        strBuf.append(toIntegerString(day));
        strBuf.append(toIntegerString(minutes));
        strBuf.append(nullToEmpty(timezone));
        return strBuf;
    }

    @Override
    protected String toLogString() {
        String str = "year=" + year;
        str += ", month=" + month;
        str += ", day=" + day;
        str += ", minutes=" + minutes;
        str += ", timezone=" + timezone;
        return str;
    }

    /**
     * 指定されたViewTimeと同一日付か否かを返す。
     * @param other
     * @return
     */
    public boolean isSameDateAs(ViewTime other) {
        // Both sides need all three date parts set. Then year, month and day must match by value,
        // and the timezones must be equal or both null; matching dates where only one side has a
        // null timezone give false.
        if(other == null) {
            return false;
        }
        if(this.isDateSet() && other.isDateSet() && this.year.equals(other.year) && this.month.equals(other.month) && this.day.equals(other.day)) {
            if((this.timezone == null && other.timezone == null) || (this.timezone != null && this.timezone.equals(other.timezone))) {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeIntegerObject(dest, this.year);
        ParcelUtils.writeIntegerObject(dest, this.month);
        ParcelUtils.writeIntegerObject(dest, this.day);
        ParcelUtils.writeIntegerObject(dest, this.minutes);
        ParcelUtils.writeString(dest, this.timezone);
    }

    /**
     * Constructor.
     */
    public ViewTime() {
        super();
    }

    /**
     * Constructor.
     * @param year
     * @param month
     * @param day
     * @param minutes
     * @param timezone
     */
    public ViewTime(int year, int month, int day, Integer minutes, String timezone) {
        super();
        this.year = year;
        this.month = month;
        this.day = day;
        this.minutes = minutes;
        this.timezone = timezone;
    }

    /**
     * Constructor.
     * @param year
     * @param month
     * @param day
     * @param minutes
     */
    public ViewTime(int year, int month, int day, Integer minutes) {
        // Needs the AuthManager singleton to be available, because the default timezone ID is read
        // from it during construction.
        this(year, month, day, minutes, AuthManager.getInstance().getDefaultTimeZoneId());
    }

    /**
     * Constructor.
     * @param year
     * @param month
     * @param day
     */
    public ViewTime(int year, int month, int day) {
        this(year, month, day, (Integer)null);
    }

    /**
     * Constructor.
     * @param source
     */
    public ViewTime(ViewTime source) {
        // The source must have year, month and day set, because each is unboxed with intValue.
        // minutes and timezone are copied as they are, including null.
        this(source.year.intValue(), source.month.intValue(), source.day.intValue(), source.minutes, source.timezone);
    }

    /**
     * Constructor.<br />
     * timeOfDayがnullの場合は年月日を0とし、それ以外は指定タイムゾーンで年月日に変換する。
     * @param timeOfDay
     * @param minutes
     * @param timezone 空の場合は既定のタイムゾーン
     */
    public ViewTime(Integer timeOfDay, Integer minutes, String timezone) {
        // A null timeOfDay sets the date parts to 0 and skips the timezone fallback, so in that
        // case an empty timezone is stored unchanged.
        if (timeOfDay == null) {
            this.year = 0;
            this.month = 0;
            this.day = 0;
        } else {
            if (TextUtils.isEmpty(timezone)) {
                // The default ID replaces the parameter, so it is used for the conversion and also
                // stored in this.timezone.
                timezone = AuthManager.getInstance().getDefaultTimeZoneId();
            }
            TzDateTime tzTime = new TzDateTime(timezone);
            tzTime.setTimeOfDay(timeOfDay);

            this.year = tzTime.year;
            // The stored month is the month of TzDateTime plus one, so a tzTime.month of 0 is
            // stored as 1; year and day are copied as they are.
            this.month = tzTime.month + 1;
            this.day = tzTime.day;
        }
        this.minutes  = minutes;
        this.timezone = timezone;
    }

    /**
     * Constructor for Parcelable.
     * @param src
     */
    private ViewTime(Parcel src) {
        // The read order year, month, day, minutes, timezone must match writeToParcel.
        this.year = ParcelUtils.readIntegerObject(src);
        this.month = ParcelUtils.readIntegerObject(src);
        this.day = ParcelUtils.readIntegerObject(src);
        this.minutes = ParcelUtils.readIntegerObject(src);
        this.timezone = ParcelUtils.readString(src);
    }

    /**
     * 年月日がすべて設定されているか否かを返す。
     * @return 年月日が利用可能ならtrue
     */
    public boolean isDateSet() {
        return this.year != null && this.month != null && this.day != null;
    }

    /**
     * 時刻（分）が設定されているか否かを返す。
     * @return 時刻が利用可能ならtrue
     */
    public boolean hasMinutes() {
        return this.minutes != null;
    }

    /**
     * Parcelable.Creator implementation.
     */
    public static final Parcelable.Creator<ViewTime> CREATOR = new Parcelable.Creator<ViewTime>() {
        @Override
        public ViewTime createFromParcel(Parcel source) {
            return new ViewTime(source);
        }

        @Override
        public ViewTime[] newArray(int size) {
            return new ViewTime[size];
        }
    };
}
