/*
 * Holds a recurrence rule string with an until time, a count, an interval and three integer check
 * values, and parses the rule string into an RRule on request. The fields go through a Parcel with
 * until nested as a ViewTime, and buildContent and toLogString concatenate them in field order.
 */
package com.quatefen.open.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_ui.model.AbstractViewValue;

import app.util.ParcelUtils;

import java.text.ParseException;
import com.google.ical.values.RRule;

/**
 * 繰り返し日時モデルクラス
 */
public class ViewRecurrence extends AbstractViewValue {
    public String rule;
    /**
     * Nested end time, which may be null. It is written with writeParcelableDefault and read back
     * with the class loader of ViewTime.
     */
    public ViewTime until;
    public Integer count;
    public Integer interval;

    public Integer byCheck;
    public Integer endCheck;
    public Integer endDescCheck;

    /**
     * until may be null; nothing is appended for it in that case.
     */
    @Override
    protected StringBuilder buildContent() {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(nullToEmpty(rule));
        if (until != null) {
            strBuf.append(until.buildContent());
        }
        strBuf.append(toIntegerString(count));
        strBuf.append(toIntegerString(interval));
        strBuf.append(toIntegerString(byCheck));
        strBuf.append(toIntegerString(endCheck));
        strBuf.append(toIntegerString(endDescCheck));
        return strBuf;
    }

    @Override
    protected String toLogString() {
        // The labels are joined with no separators between entries. until, count and interval are
        // dereferenced directly, so all three must be non-null when this is called.
        String str ="rRule=" + rule;
        str += "Until=" + until.toLogString();
        str += "Count=" + count.toString();
        str += "Interval" + interval.toString();
        str += "ByCheckbtn=" + byCheck;
        str += "EndCheckBtn=" + endCheck;
        str += "EndDescCheckBtn=" + endDescCheck;
        return str;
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
        // The write order here and the read order in the private constructor must stay identical:
        // rule, until, count, interval, byCheck, endCheck, endDescCheck.
        ParcelUtils.writeString(dest, this.rule);
        ParcelUtils.writeParcelableDefault(dest, this.until);
        ParcelUtils.writeIntegerObject(dest, this.count);
        ParcelUtils.writeIntegerObject(dest, this.interval);
        ParcelUtils.writeIntegerObject(dest, this.byCheck);
        ParcelUtils.writeIntegerObject(dest, this.endCheck);
        ParcelUtils.writeIntegerObject(dest, this.endDescCheck);
    }

    /**
     * Constructor.
     */
    public ViewRecurrence() {
        // The cast picks the String constructor over the private Parcel one, which a bare null
        // could also match.
        this((String)null);
    }

    /**
     * Constructor.
     * @param rule
     */
    public ViewRecurrence(String rule) {
        super();
        this.rule = rule;
    }

    /**
     * Constructor for Parcelable.
     * @param src
     */
    private ViewRecurrence(Parcel src) {
        this.rule = ParcelUtils.readString(src);
        this.until = (ViewTime) ParcelUtils.readParcelable(src, ViewTime.class.getClassLoader());
        this.count = ParcelUtils.readIntegerObject(src);
        this.interval = ParcelUtils.readIntegerObject(src);
        this.byCheck = ParcelUtils.readIntegerObject(src);
        this.endCheck = ParcelUtils.readIntegerObject(src);
        this.endDescCheck = ParcelUtils.readIntegerObject(src);
    }

    /**
     * Parcelable.Creator implementation.
     */
    public static final Parcelable.Creator<ViewRecurrence> CREATOR = new Parcelable.Creator<ViewRecurrence>() {
        @Override
        public ViewRecurrence createFromParcel(Parcel source) {
            return new ViewRecurrence(source);
        }

        @Override
        public ViewRecurrence[] newArray(int size) {
            return new ViewRecurrence[size];
        }
    };

    /**
     * 繰り返しを表す繰り返しルールオブジェクトに変換する。<br />
     * 現在保持している値の変更は行わない。
     * @return 繰り返しルールオブジェクト
     * @throws ParseException 変換に失敗
     */
    public RRule toRule() throws ParseException {
        // Builds a new RRule from the rule string on each call and leaves the fields of this
        // object unchanged. A rule the RRule parser rejects surfaces as the declared
        // ParseException.
        return new RRule(this.rule);
    }

    /**
     * 保持している繰り返しを表す繰り返しルールオブジェクトに変換する。<br />
     * 現在保持している値の変更は行わない。
     * @return 繰り返しルールオブジェクト
     * @throws ParseException 変換に失敗
     */
    public RRule parseRule() throws ParseException {
        // Same construction as toRule; each call returns an independent RRule.
        return new RRule(this.rule);
    }
}
