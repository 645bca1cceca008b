/*
 * Extends the photo record with an auth token string and gives it its own Parcel layout: the four
 * inherited strings followed by the token. Its own CREATOR must be used to read it back, because
 * that layout has a fifth string that the base creator does not read.
 */
package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;

/**
 * 認証トークン付きの写真アイテム。
 *
 */
public class PhotoItemWithAuth extends PhotoItem {
	public String authToken;
    
    /**
     * Leaves all five fields null.
     */
    public PhotoItemWithAuth() {
    	
    }
    
    public PhotoItemWithAuth(String photoUri, String thumbnailUri, String sourceName, String sourceUrl, String authToken) {
    	super(photoUri, thumbnailUri, sourceName, sourceUrl);
        this.authToken = authToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	ParcelUtils.writeString(dest, this.photoUri);
    	ParcelUtils.writeString(dest, this.thumbnailUri);
    	ParcelUtils.writeString(dest, this.sourceName);
    	ParcelUtils.writeString(dest, this.sourceUrl);
    	ParcelUtils.writeString(dest, this.authToken);
    }

    /**
     * Implicitly runs PhotoItem's empty constructor, then assigns the inherited fields directly
     * because the base Parcel constructor is private.
     */
    private PhotoItemWithAuth(Parcel source) {
        this.photoUri = ParcelUtils.readString(source);
        this.thumbnailUri = ParcelUtils.readString(source);
        this.sourceName = ParcelUtils.readString(source);
        this.sourceUrl = ParcelUtils.readString(source);
        this.authToken = ParcelUtils.readString(source);
    }

    public static final Parcelable.Creator<PhotoItemWithAuth> CREATOR = new Parcelable.Creator<PhotoItemWithAuth>() {
        @Override
        public PhotoItemWithAuth createFromParcel(Parcel source) {
            return new PhotoItemWithAuth(source);
        }

        @Override
        public PhotoItemWithAuth[] newArray(int size) {
            return new PhotoItemWithAuth[size];
        }
    };
}
