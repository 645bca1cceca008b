/*
 * Describes one entry in the event calendar catalogue. It is filled from JSON, ignoring unknown
 * keys, and passed between components as a Parcelable. buildDescription turns the title, provider
 * and description into display text. The downloaded flag is runtime-only: it is neither serialized
 * to JSON nor written to the parcel.
 */
package com.quatefen.open.eventcalendar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.agenda.R;

import app.util.ParcelUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventCalendarItem implements android.os.Parcelable {
    public interface AddCalendarListener {
    }

    @JsonProperty("id")
    public String id;
    @JsonProperty("type")
    public String type;
    @JsonProperty("category")
    public String category;
    @JsonProperty("title")
    public String title;
    @JsonProperty("provider")
    public String provider;
    @JsonProperty("description")
    public String description;
    @JsonProperty("keyword")
    public String keyword;
    @JsonProperty("icon")
    public String icon;

    /**
     * Set by the interactor's loader when a list is built; because it is not parceled, an item
     * recreated from a Parcel always starts with false.
     */
    @JsonIgnore
    public boolean downloaded;

    public EventCalendarItem() {
    }

    @JsonIgnore
    public String buildDescription(Context context) {
        // Each part is added only when non-empty. With title "Holidays" and provider "X" but no
        // description, the result is "「Holidays」\n" followed by the provider label, ":X\n"; it is
        // an empty string when all three are empty.
        String des = TextUtils.isEmpty(title) ? "" : "「" + title + "」\n";
        if(!TextUtils.isEmpty(provider)) {
            des = des + context.getString(R.string.calendar_provider) + ":" + provider + "\n";
        }
        if(!TextUtils.isEmpty(description)) {
            des = des + context.getString(R.string.calendar_description) + ":" + description + "\n";
        }
        return des;
    }

    @JsonIgnore
    @Override
    public int describeContents() {
        return 0;
    }

    @JsonIgnore
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (id, type, title, category, provider, description, keyword, icon) must
        // match the read order in the Parcel constructor; note that title comes before category
        // here.
        ParcelUtils.writeString(dest, id);
        ParcelUtils.writeString(dest, type);
        ParcelUtils.writeString(dest, title);
        ParcelUtils.writeString(dest, category);
        ParcelUtils.writeString(dest, provider);
        ParcelUtils.writeString(dest, description);
        ParcelUtils.writeString(dest, keyword);
        ParcelUtils.writeString(dest, icon);
    }

    @JsonIgnore
    public static final Parcelable.Creator<EventCalendarItem> CREATOR = new Parcelable.Creator<EventCalendarItem>() {
        public EventCalendarItem createFromParcel(Parcel source) {
            return new EventCalendarItem(source);
        }
        public EventCalendarItem[] newArray(int size) {
            return new EventCalendarItem[size];
        }
    };

    /**
     * Used only by CREATOR; it reads the fields in the same order writeToParcel wrote them.
     */
    protected EventCalendarItem(Parcel in) {
        this.id       = ParcelUtils.readString(in);
        this.type     = ParcelUtils.readString(in);
        this.title    = ParcelUtils.readString(in);
        this.category = ParcelUtils.readString(in);
        this.provider = ParcelUtils.readString(in);
        this.description = ParcelUtils.readString(in);
        this.keyword  = ParcelUtils.readString(in);
        this.icon     = ParcelUtils.readString(in);
    }
}
