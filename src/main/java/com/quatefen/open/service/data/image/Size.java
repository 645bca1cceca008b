/*
 * Holds a width and a height, either of which may be null, and moves them across a Parcel in
 * width-then-height order. Converts to and from Size2; toSize yields null unless both values are
 * present.
 */
package com.quatefen.open.service.data.image;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;
import app.util.Size2;

/**
 * サイズ情報を保持する
 */
public class Size implements Parcelable, Cloneable {
    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };

    public Integer width;
    public Integer height;

    /**
     * Reads must follow the same order as writeToParcel, width first.
     */
    private Size(Parcel in) {
        width = ParcelUtils.readIntegerObject(in);
        height = ParcelUtils.readIntegerObject(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeIntegerObject(dest, width);
        ParcelUtils.writeIntegerObject(dest, height);
    }

    /**
     * A shallow copy is enough because Integer values are immutable.
     */
    @Override
    public Size clone() {
        Size copy = new Size();
        copy.width = this.width;
        copy.height = this.height;
        return copy;
    }

    public Size() {
    }

    public void setFromSize(Size2 size) {
        this.width = size.getWidth();
        this.height = size.getHeight();
    }

    public Size2 toSize() {
        // Both values are needed; width 100 with height null gives null rather than a partial
        // Size2.
        return width != null && height != null ? new Size2(width, height) : null;
    }
}
