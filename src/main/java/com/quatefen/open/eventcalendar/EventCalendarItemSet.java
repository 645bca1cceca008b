/*
 * Wraps the catalogue list and its last-modified time. The object is parsed from JSON through one
 * shared converter and passed around as a Parcelable. filterById narrows the list to a given set
 * of ids.
 */
package com.quatefen.open.eventcalendar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import app.util.ParcelUtils;

import json.JsonConverter;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventCalendarItemSet implements android.os.Parcelable {

    public List<EventCalendarItem> list;

    public Long lastModified;

    @JsonIgnore
    private static JsonConverter jsonParser = new JsonConverter();

    public EventCalendarItemSet() {
    }

    @JsonIgnore
    public static EventCalendarItemSet fromJson(String json) {
        try {
            return jsonParser.readValue(json, EventCalendarItemSet.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @JsonIgnore
    public List<EventCalendarItem> filterById(Context context, Set<String> addedIds) {
        List<EventCalendarItem> items = new ArrayList<>();
        if(this.list != null) {
            for(EventCalendarItem item : this.list) {
                if(addedIds != null && addedIds.size() > 0 && !addedIds.contains(item.id)) {
                    continue;
                }
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // lastModified is written before the list, and the Parcel constructor must read them in
        // that same order.
        ParcelUtils.writeLongObject(dest, lastModified);
        ParcelUtils.writeParcelableList(dest, list, 0);
    }

    public static final Parcelable.Creator<EventCalendarItemSet> CREATOR = new Parcelable.Creator<EventCalendarItemSet>() {
        public EventCalendarItemSet createFromParcel(Parcel source) {
            return new EventCalendarItemSet(source);
        }
        public EventCalendarItemSet[] newArray(int size) {
            return new EventCalendarItemSet[size];
        }
    };

    protected EventCalendarItemSet(Parcel in) {
        // This class loader is passed when reading the list so its EventCalendarItem entries can
        // be recreated.
        ClassLoader loader = getClass().getClassLoader();
        this.lastModified = ParcelUtils.readLongObject(in);
        this.list = ParcelUtils.readParcelableList(in, loader);
    }
}
