/*
 * Carries a photo's full and thumbnail URIs plus a source name and URL as mutable public fields,
 * and moves them through a Parcel as four strings.
 */
package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;

/**
 * 写真アイテム。
 *
 */
public class PhotoItem implements Parcelable {
    public String photoUri;
    public String thumbnailUri;
    public String sourceName;
    public String sourceUrl;
    
    /**
     * Leaves every field null for callers that fill them in afterwards.
     */
    public PhotoItem() {
    	
    }
    
    public PhotoItem(String photoUri, String thumbnailUri, String sourceName, String sourceUrl) {
        this.photoUri = photoUri;
        this.thumbnailUri = thumbnailUri;
        this.sourceName = sourceName;
        this.sourceUrl = sourceUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// Field order here must match the Parcel constructor below, since the strings are read
    	// back by position.
    	ParcelUtils.writeString(dest, this.photoUri);
    	ParcelUtils.writeString(dest, this.thumbnailUri);
    	ParcelUtils.writeString(dest, this.sourceName);
    	ParcelUtils.writeString(dest, this.sourceUrl);
    }

    private PhotoItem(Parcel source) {
        this.photoUri = ParcelUtils.readString(source);
        this.thumbnailUri = ParcelUtils.readString(source);
        this.sourceName = ParcelUtils.readString(source);
        this.sourceUrl = ParcelUtils.readString(source);
    }

    /**
     * Android uses this creator to rebuild a PhotoItem from a Parcel; it restores only the four
     * base fields.
     */
    public static final Parcelable.Creator<PhotoItem> CREATOR = new Parcelable.Creator<PhotoItem>() {
        @Override
        public PhotoItem createFromParcel(Parcel source) {
            return new PhotoItem(source);
        }

        @Override
        public PhotoItem[] newArray(int size) {
            return new PhotoItem[size];
        }
    };
}
