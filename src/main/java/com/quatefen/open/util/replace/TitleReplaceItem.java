/*
 * One title rewrite rule read from JSON: type selects the calendars that use it, keyword is
 * searched for in a title, text replaces it, and mark and icon are optional display settings
 * applied when the keyword is found. Unknown JSON keys are ignored. writeToParcel and the Parcel
 * constructor handle the five strings in the same order, so adding a field means changing both.
 */
package com.quatefen.open.util.replace;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class TitleReplaceItem implements Parcelable {
    public String type;
    public String keyword;
    public String text;
    /**
     * Uses the shape|label|color/color/color format that EventReplaceUtil.applyMark parses.
     */
    public String mark;
    public String icon;

    public TitleReplaceItem() {}


    @Override
    @JsonProperty
    public int describeContents() {
        return 0;
    }


    @Override
    @JsonProperty
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, this.type);
        ParcelUtils.writeString(dest, this.keyword);
        ParcelUtils.writeString(dest, this.text);
        ParcelUtils.writeString(dest, this.mark);
        ParcelUtils.writeString(dest, this.icon);
    }


    protected TitleReplaceItem(Parcel in) {
        this.type = ParcelUtils.readString(in);
        this.keyword = ParcelUtils.readString(in);
        this.text = ParcelUtils.readString(in);
        this.mark = ParcelUtils.readString(in);
        this.icon = ParcelUtils.readString(in);
    }


    @JsonProperty
    public static final Parcelable.Creator<TitleReplaceItem> CREATOR = new Parcelable.Creator<TitleReplaceItem>() {
        @Override
        public TitleReplaceItem createFromParcel(Parcel source) {
            return new TitleReplaceItem(source);
        }


        @Override
        public TitleReplaceItem[] newArray(int size) {
            return new TitleReplaceItem[size];
        }
    };
}
