/*
 * Represents an event reminder as a method string and a minutes count, with conversions to and
 * from the EventReminder database record and a Parcel. A shared DEFAULT instance, set up in a
 * static block, is the reference that isDefaultList compares against. The comparison uses the
 * overridden equals, which looks only at method and minutes.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;

import calendar.model.NotificationSource;
import app.util.CompareUtils;
import app.util.ExifConfig;
import app.util.ParcelUtils;

import java.util.List;

/**
 * リマインダモデルクラス
 */
public class ViewReminder extends AbstractViewValue implements Cloneable {
    /**
     * A shared instance with public mutable fields. Its method and minutes are assigned in the
     * static block that follows, before any other code can read it.
     */
    public static final ViewReminder DEFAULT = new ViewReminder();
    static {
        DEFAULT.method = NotificationSource.NOTIFICATION.value();
        DEFAULT.minutes = ExifConfig.ten;
    }

    /**
     * リスト全体がデフォルトリマインダのみで構成されるか否かを返す。
     * @param reminders
     * @return
     */
    public static boolean isDefaultList(List<ViewReminder> reminders) {
        // A null or empty list gives false. Otherwise every element must equal DEFAULT: two
        // default reminders give 2 == 2 and true, while one default plus one with other minutes
        // gives 1 != 2 and false.
        boolean result = false;
        if (reminders != null && !reminders.isEmpty()) {
            int defaultCount = 0;
            for (ViewReminder reminder : reminders) {
                if (DEFAULT.equals(reminder)) {
                    ++defaultCount;
                }
            }
            result = defaultCount > 0 && reminders.size() == defaultCount;
        }
        return result;
    }

    public Long rowId;

    public String method;
    public Integer minutes;

    @Override
    protected StringBuilder buildContent() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(toLongString(rowId));
        strBuf.append(nullToEmpty(method));
        strBuf.append(toIntegerString(minutes));
        return strBuf;
    }

    @Override
    protected String toLogString() {
        String str ="_id=" + rowId;
        str += ", method=" + method;
        str += ", minutes=" + minutes;
        return str;
    }

    /**
     * rowId is ignored, so a stored reminder with rowId 7 equals DEFAULT when its method and
     * minutes match. equalsOrBothEmpty lets a null method match an empty one, and any other case
     * falls back to super.equals.
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof ViewReminder) {
            ViewReminder o = (ViewReminder)other;
            if(CompareUtils.equalsOrBothEmpty(method, o.method) &&
                    CompareUtils.objectsEqual(minutes, o.minutes)) {
                return true;
            }
        }
        return super.equals(other);
    }

    @Override
    public ViewReminder clone() {
        ViewReminder clone = new ViewReminder();
        clone.rowId = this.rowId;
        clone.method = this.method;
        clone.minutes = this.minutes;
        return clone;
    }

    /**
     * Loads values from database record.
     * @param reminder
     */
    public void loadFrom(QuatefenContract.EventReminder reminder) {
        this.rowId = reminder.rowId;
        this.method = reminder.method;
        this.minutes = reminder.minutes;
    }

    /**
     * イベントリマインダレコードに変換する
     * @param eventRowId イベントレコードID
     * @return イベントリマインダレコード
     */
    public QuatefenContract.EventReminder toEventReminder(Long eventRowId) {
        // rowId is copied unchanged, so a reminder loaded from a record maps back to the same row
        // ID; eventRowId comes from the caller.
        QuatefenContract.EventReminder eventReminder = new QuatefenContract.EventReminder();
        eventReminder.rowId = this.rowId;
        eventReminder.eventRowId = eventRowId;
        eventReminder.method = this.method;
        eventReminder.minutes = this.minutes;
        return eventReminder;
    }

    /**
     * Returns string representation.
     * @return
     */
    @Override
    public String toString() {
        // Joins rowId, method and minutes with "@@" and prints null for a missing value: rowId 3,
        // method m and minutes 10 give "3@@m@@10".
        String row = rowId == null ? "null" : rowId.toString();
        String method = this.method == null ? "null" : this.method;
        String minutes = this.minutes == null ? "null" : this.minutes.toString();

        return row + "@@" + method + "@@" + minutes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Derived from minutes only, so it stays consistent with equals, which ignores rowId.
        return minutes == null ? 0 : minutes.hashCode();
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
        // The order rowId, method, minutes must match the private Parcel constructor.
        ParcelUtils.writeLongObject(dest, this.rowId);
        ParcelUtils.writeString(dest, this.method);
        ParcelUtils.writeIntegerObject(dest, this.minutes);
    }

    /**
     * Constructor.
     */
    public ViewReminder() {
        super();
    }

    /**
     * Constructor for Parcelable.
     * @param src
     */
    private ViewReminder(Parcel src) {
        this.rowId = ParcelUtils.readLongObject(src);
        this.method = ParcelUtils.readString(src);
        this.minutes = ParcelUtils.readIntegerObject(src);
    }

    /**
     * Parcelable.Creator implementation.
     */
    public static final Parcelable.Creator<ViewReminder> CREATOR = new Parcelable.Creator<ViewReminder>() {
        @Override
        public ViewReminder createFromParcel(Parcel source) {
            return new ViewReminder(source);
        }

        @Override
        public ViewReminder[] newArray(int size) {
            return new ViewReminder[size];
        }
    };
}
