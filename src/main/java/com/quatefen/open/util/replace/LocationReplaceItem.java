/*
 * One location rewrite rule read from JSON: a calendar type that selects which calendars use it, a
 * keyword searched for in an event location, and the text put in its place. Unknown JSON keys are
 * ignored when binding. The Parcel constructor reads the three strings in the order writeToParcel
 * writes them, so the two must change together.
 */
package com.quatefen.open.util.replace;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class LocationReplaceItem implements Parcelable {
    public String type;
    public String keyword;
    public String text;

    /**
     * No-argument constructor needed for JSON binding into the public fields.
     */
    public LocationReplaceItem() {}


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
    }


    protected LocationReplaceItem(Parcel in) {
        this.type = ParcelUtils.readString(in);
        this.keyword = ParcelUtils.readString(in);
        this.text = ParcelUtils.readString(in);
    }


    @JsonProperty
    public static final Parcelable.Creator<LocationReplaceItem> CREATOR = new Parcelable.Creator<LocationReplaceItem>() {
        @Override
        public LocationReplaceItem createFromParcel(Parcel source) {
            return new LocationReplaceItem(source);
        }


        @Override
        public LocationReplaceItem[] newArray(int size) {
            return new LocationReplaceItem[size];
        }
    };
}
