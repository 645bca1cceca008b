/*
 * Identifies a calendar either by a numeric id or by a string. ofId sets only the numeric field
 * and ofName sets only the string field, and hasId and hasName tell which one is present. The
 * class is Parcelable: writeToParcel writes a presence byte, then the long only when present, then
 * the nullable string, and the Parcel constructor reads them back in that same order.
 */
package com.quatefen.sdk_sync.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Calendar identifier holding either a numeric id or a string id.
 */
public class SyncCalendarId implements Parcelable {

    /**
     * Private, so outside code goes through ofId or ofName, which set one field and leave the
     * other null.
     */
    private SyncCalendarId(Long id, String name) {
        this.longId = id;
        this.stringId = name;
    }

    public boolean hasId() {
        return longId != null;
    }

    public boolean hasName() {
        return stringId != null;
    }

    public final Long longId;
    public final String stringId;

    public static SyncCalendarId ofId(long id) {
        return new SyncCalendarId(id, null);
    }
    public static SyncCalendarId ofName(String id) {
        return new SyncCalendarId(null, id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For example, ofId(5) writes byte 1, then long 5, then a null string, while ofName with "x"
     * writes byte 0 and then "x" with no long.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (longId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(longId);
        }
        dest.writeString(stringId);
    }

    /**
     * Must read the fields in exactly the order writeToParcel wrote them; changing one side
     * without the other misreads every value after the change.
     */
    protected SyncCalendarId(Parcel in) {
        if (in.readByte() == 0) {
            longId = null;
        } else {
            longId = in.readLong();
        }
        stringId = in.readString();
    }

    public static final Creator<SyncCalendarId> CREATOR = new Creator<SyncCalendarId>() {
        @Override
        public SyncCalendarId createFromParcel(Parcel in) {
            return new SyncCalendarId(in);
        }

        @Override
        public SyncCalendarId[] newArray(int size) {
            return new SyncCalendarId[size];
        }
    };
}
