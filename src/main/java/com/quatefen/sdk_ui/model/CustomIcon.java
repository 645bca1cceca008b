/*
 * Holds a custom icon's name, category and path as public mutable fields. Icons are ordered by
 * name alone, copied field by field with clone, and written to a Parcel in a fixed order that the
 * private Parcel constructor reads back.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.ParcelUtils;

import icon.IconModel;

/**
 * カスタムアイコン情報のモデルクラス。
 */
public class CustomIcon implements Parcelable, Cloneable, IconModel, Comparable<CustomIcon> {
    public String name;

    public String category;

    public String path;

    @Override
    public int compareTo(CustomIcon another) {
        // A null argument sorts after this icon, because -1 is returned.
        if (another == null) {
            return -1;
        }
        if (this == another) {
            return 0;
        }
        // Only the name decides order. Category and path are ignored, so two icons named "star"
        // with different paths compare as 0.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(another.name)) {
            return name.compareTo(another.name);
        }
        // Empty or null names sort after named ones. If this has "" and another has "star", the
        // result is 1; reversed, the final return gives -1. Two unnamed icons tie.
        if (TextUtils.isEmpty(name)) {
            if (TextUtils.isEmpty(another.name)) {
                return 0;
            } else {
                return 1;
            }
        }

        return -1;
    }

    @Override
    public CustomIcon clone() {
        // The String fields are shared, not copied. Strings are immutable, so the clone and the
        // original cannot change each other's values.
        CustomIcon obj = new CustomIcon();
        obj.name = name;
        obj.category = category;
        obj.path = path;
        return obj;
    }

    public CustomIcon() {
    }

    public CustomIcon(String name) {
        this(name, null, null);
    }

    public CustomIcon(String name, String category, String path) {
        this.name = name;
        this.category = category;
        this.path = path;
    }

    private CustomIcon(Parcel dest) {
        // Reads must follow writeToParcel's order: name, category, path.
        name = ParcelUtils.readString(dest);
        category = ParcelUtils.readString(dest);
        path = ParcelUtils.readString(dest);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, name);
        ParcelUtils.writeString(dest, category);
        ParcelUtils.writeString(dest, path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds this Parcelable through the static CREATOR field, which hands the parcel to
     * the private constructor.
     */
    public static final Creator<CustomIcon> CREATOR = new Creator<CustomIcon>() {
        @Override
        public CustomIcon createFromParcel(Parcel in) {
            return new CustomIcon(in);
        }

        @Override
        public CustomIcon[] newArray(int size) {
            return new CustomIcon[size];
        }
    };
}
