/*
 * Wraps a preset icon, a custom icon, both, or neither, and defines ordering and equality over
 * them. Preset icons decide first; custom icons are looked at only when neither side has a preset,
 * and equals is true exactly when compareTo returns 0. clone copies both parts deeply, and a
 * Parcel carries the preset then the custom icon through the ParcelUtils parcelable helpers.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.ParcelUtils;

/**
 * イベントアイコン情報のモデルクラス。
 */
public class EventIcon implements Parcelable, Cloneable, Comparable<EventIcon> {
    /**
     * プリセットアイコン
     */
    public PresetIcon presetIcon;
    /**
     * カスタムアイコン
     */
    public CustomIcon customIcon;

    @Override
    public int compareTo(EventIcon another) {
        // Null sorts before this icon here (the result is 1), the opposite of CustomIcon.compareTo
        // and PresetIcon.compareTo, which return -1 for null.
        if (another == null) {
            return 1;
        }
        if (this == another) {
            return 0;
        }
        // When both sides have a preset, the custom icons are never examined. Two EventIcons with
        // preset "a" and different custom icons compare 0 and are equal.
        if (presetIcon != null && another.presetIcon != null) {
            return presetIcon.compareTo(another.presetIcon);
        }
        // An icon with a preset sorts before one without, whatever custom icon either has.
        if (presetIcon != null) {
            return -1;
        } else if (another.presetIcon != null) {
            return 1;
        }
        if (customIcon != null && another.customIcon != null) {
            return customIcon.compareTo(another.customIcon);
        }
        if (customIcon != null) {
            return -1;
        } else if (another.customIcon != null) {
            return 1;
        }

        // Two icons with neither a preset nor a custom icon compare equal.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof EventIcon)) {
            return false;
        }

        // Because equality follows compareTo, it ignores PresetIcon.resourceId and CustomIcon's
        // category and path.
        return compareTo((EventIcon) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Only which icon is present is hashed, so icons that compare as 0 always share a hash.
        if (presetIcon != null) {
            return 1;
        }
        return customIcon != null ? 2 : 0;
    }

    @Override
    public EventIcon clone() {
        EventIcon obj = new EventIcon();
        // Nested icons are cloned rather than shared, so editing the copy's icon fields does not
        // reach this object.
        obj.presetIcon = presetIcon != null ? presetIcon.clone() : null;
        obj.customIcon = customIcon != null ? customIcon.clone() : null;
        return obj;
    }

    /**
     * プリセットアイコン
     * @param presetIcon  プリセットアイコン
     */
    public EventIcon(PresetIcon presetIcon) {
        this.presetIcon = presetIcon;
        this.customIcon = null;
    }

    /**
     * カスタムアイコン
     * @param customIcon  カスタムアイコン
     */
    public EventIcon(CustomIcon customIcon) {
        this.presetIcon = null;
        this.customIcon = customIcon;
    }

    public EventIcon() {
    }

    /**
     * プリセットアイコン
     * @param name        プリセットアイコン名
     * @param resourceId  プリセットアイコンリソースID
     */
    public EventIcon(String name, int resourceId) {
        // Builds a preset-only icon; customIcon stays null through the delegated constructor.
        this(new PresetIcon(name, resourceId));
    }

    /**
     * カスタムアイコン
     * Constructor
     * @param name        カスタムアイコン名
     */
    public EventIcon(String name) {
        this(new CustomIcon(name));
    }

    private EventIcon(Parcel dest) {
        // The read order must match writeToParcel: preset first, then custom, each with its own
        // class's loader.
        presetIcon = (PresetIcon) ParcelUtils.readParcelable(dest, PresetIcon.class.getClassLoader());
        customIcon = (CustomIcon) ParcelUtils.readParcelable(dest, CustomIcon.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeParcelableDefault(dest, presetIcon);
        ParcelUtils.writeParcelableDefault(dest, customIcon);
    }

    public static final Creator<EventIcon> CREATOR = new Creator<EventIcon>() {
        @Override
        public EventIcon createFromParcel(Parcel in) {
            return new EventIcon(in);
        }

        @Override
        public EventIcon[] newArray(int size) {
            return new EventIcon[size];
        }
    };
}
