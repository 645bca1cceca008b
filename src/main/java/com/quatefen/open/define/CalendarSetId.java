/*
 * Identifies a calendar set by a primary id, a secondary id and a set name, for use as a key in
 * equality checks, hashes and Parcels. The text form joins the two ids' strings and the name with
 * "@@", and hashCode uses that text so it stays in step with equals. Parceling writes primary,
 * secondary and name in that order, and the private constructor reads them back in the same order.
 */
package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.CompareUtils;
import app.util.ParcelUtils;

/**
 * カレンダーセットを一意に特定できるキーのラッパー。
 */
public class CalendarSetId implements Parcelable {
    public final CalendarId primary;
    public final CalendarId secondary;
    public final String setName;

    @Override
    public boolean equals(Object o) {
        if(!(o instanceof CalendarSetId)) {
            return super.equals(o);
        }

        CalendarSetId c = (CalendarSetId)o;
        return CompareUtils.objectsEqual(this.primary, c.primary)
            && CompareUtils.objectsEqual(this.secondary, c.secondary)
            && CompareUtils.equalsOrBothEmpty(this.setName, c.setName)
            || super.equals(o);
    }

    public CalendarSetId(CalendarId primary, CalendarId secondary, String setName) {
        this.primary = primary;
        this.secondary = secondary;
        this.setName = setName;
    }

    private CalendarSetId(Parcel source) {
        // Both ids are read with CalendarId's class loader so the nested Parcelables can be
        // recreated.
        this.primary = (CalendarId) ParcelUtils.readParcelable(source, CalendarId.class.getClassLoader());
        this.secondary = (CalendarId) ParcelUtils.readParcelable(source, CalendarId.class.getClassLoader());
        this.setName = ParcelUtils.readString(source);
    }

    @Override
    public int hashCode() {
        // Hash comes from the same text as toString, with a null name treated as empty so it
        // agrees with equals.
        return join(setName == null ? "" : setName).hashCode();
    }

    @Override
    public String toString() {
        // Unlike the hash, a null name prints as "null"; for a primary ROKUYO@1, no secondary and
        // name "A" this yields "ROKUYO@1@@null@@A".
        return join(setName==null?"null":setName);
    }

    private String join(String name) {
        return "" + (primary==null?"null":primary.toString()) + "@@" + (secondary==null?"null":secondary.toString()) + "@@" + name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeParcelableDefault(dest, primary);
        ParcelUtils.writeParcelableDefault(dest, secondary);
        ParcelUtils.writeString(dest, setName);
    }

    public static final Parcelable.Creator<CalendarSetId> CREATOR = new Parcelable.Creator<CalendarSetId>() {
        @Override
        public CalendarSetId createFromParcel(Parcel source) {
            return new CalendarSetId(source);
        }

        @Override
        public CalendarSetId[] newArray(int size) {
            return new CalendarSetId[size];
        }
    };
}
