/*
 * Holds a preset icon's name and resource id. Icons are ordered by name only, cloned field by
 * field, and parcelled name first, then id. matchesName tests a search word against the name.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.util.ParcelUtils;

import icon.IconModel;

/**
 * プリセットアイコン情報のモデルクラス。
 */
public class PresetIcon implements Parcelable, Cloneable, IconModel, Comparable<PresetIcon> {
    public String name;
    public int resourceId;

    @Override
    public int compareTo(PresetIcon another) {
        if (another == null) {
            // A null argument sorts after this icon, because -1 is returned.
            return -1;
        }
        if (this == another) {
            return 0;
        }
        // resourceId never affects ordering. Two presets with the same name but different ids
        // compare 0, which EventIcon then treats as equal.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(another.name)) {
            return name.compareTo(another.name);
        }
        // Empty or null names sort after named ones, and two unnamed presets tie.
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
    public PresetIcon clone() {
        PresetIcon obj = new PresetIcon();
        obj.name = name;
        obj.resourceId = resourceId;
        return obj;
    }

    public PresetIcon() {
    }

    public PresetIcon(String name, int resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    private PresetIcon(Parcel dest) {
        name = ParcelUtils.readString(dest);
        // The read order matches writeToParcel: name, then the id, read with 0 passed as the
        // default.
        resourceId = ParcelUtils.readIntOrDefault(dest, 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeString(dest, name);
        // The int resourceId is autoboxed to Integer for writeIntegerObject.
        ParcelUtils.writeIntegerObject(dest, resourceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PresetIcon> CREATOR = new Creator<PresetIcon>() {
        @Override
        public PresetIcon createFromParcel(Parcel in) {
            return new PresetIcon(in);
        }

        @Override
        public PresetIcon[] newArray(int size) {
            return new PresetIcon[size];
        }
    };

    /**
     * The match is exact and case-sensitive: "Star" does not match a name of "star". A null icon
     * or an empty or null searchWord gives false. A null name never matches, because equals(null)
     * is false.
     */
    public static boolean matchesName(PresetIcon icon, String searchWord) {
        if (icon == null) {
            return false;
        } else if (TextUtils.isEmpty(searchWord)) {
            return false;
        }

        if (searchWord.equals(icon.name)) {
            return true;
        } else {
            return false;
        }
    }
}
