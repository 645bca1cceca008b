/*
 * Wraps the parsed location rule resource: a lastModified value and the list of rules. parse binds
 * JSON text through a shared JsonConverter and returns null when it throws an IOException, so
 * callers must handle null rather than an empty set. writeToParcel writes lastModified and then
 * the list, and the Parcel constructor reads them back in that same order.
 */
package com.quatefen.open.util.replace;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import json.JsonConverter;

import app.util.ParcelUtils;

@JsonIgnoreProperties(ignoreUnknown=true)
public class LocationReplaceItemSet implements Parcelable {
    public Long lastModified;
    public List<LocationReplaceItem> list;


    public LocationReplaceItemSet() {
    }


    public int describeContents() {
        return 0;
    }


    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeLongObject(dest, this.lastModified);
        ParcelUtils.writeParcelableList(dest, this.list, 0);
    }


    protected LocationReplaceItemSet(Parcel in) {
        // Class loader used to recreate the LocationReplaceItem elements of the list.
        ClassLoader cl = getClass().getClassLoader();
        this.lastModified = ParcelUtils.readLongObject(in);
        this.list = ParcelUtils.readParcelableList(in, cl);
    }


    public static final Parcelable.Creator<LocationReplaceItemSet> CREATOR = new Parcelable.Creator<LocationReplaceItemSet>() {
        @Override
        public LocationReplaceItemSet createFromParcel(Parcel source) {
            return new LocationReplaceItemSet(source);
        }


        @Override
        public LocationReplaceItemSet[] newArray(int size) {
            return new LocationReplaceItemSet[size];
        }
    };

    @JsonProperty
    public static LocationReplaceItemSet parse(String json) {
        try {
            return mapper.fromJson(json, LocationReplaceItemSet.class);
        }catch(IOException e){e.printStackTrace();}
        return null;
    }
    /**
     * Created once when the class initialises and shared by every parse call.
     */
    @JsonProperty
    private static JsonConverter mapper = new JsonConverter();
}
