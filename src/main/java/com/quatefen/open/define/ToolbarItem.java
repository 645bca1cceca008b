/*
 * Describes one toolbar entry by a key, optional icon and label resource ids, and visible and
 * pinned flags, and can be passed through a Parcel. New items start visible and unpinned, and the
 * chaining setters let callers adjust the flags right after construction.
 */
package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import app.settings.ToolbarAction;

import app.util.ParcelUtils;

/**
 * ツールバーアイテム。
 *
 */
public class ToolbarItem implements Parcelable {
	/** アイテムキー */
    public String itemKey;
    /** アイコンリソースID */
    public Integer iconResId;
    /** ラベルリソースID */
    public Integer labelResId;
    /** 表示 */
    public boolean visible;
    /** ピン留め */
    public boolean pinned;

    public ToolbarItem(String itemKey, Integer iconResId, Integer labelResId) {
        this.itemKey = itemKey;
        this.iconResId = iconResId;
        this.labelResId = labelResId;
        this.pinned = false;
        this.visible = true;
    }

    public ToolbarItem(ToolbarAction action, Integer iconResId, Integer labelResId) {
        // Uses the action's value string as the item key.
        this(action.value(), iconResId, labelResId);
    }

    public ToolbarItem(String itemKey) {
        // Leaves both resource ids null, for items known only by their key.
        this(itemKey, null, null);
    }

    public ToolbarItem setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public ToolbarItem setPinned(boolean pinned) {
        this.pinned = pinned;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is key, icon id, label id, visible, pinned; the Parcel constructor reads them by
        // position in the same order.
        ParcelUtils.writeString(dest, this.itemKey);
        ParcelUtils.writeIntegerObject(dest, this.iconResId);
        ParcelUtils.writeIntegerObject(dest, this.labelResId);
        ParcelUtils.writeBooleanObject(dest, this.visible);
        ParcelUtils.writeBooleanObject(dest, this.pinned);
    }

    private ToolbarItem(Parcel source) {
        this.itemKey = ParcelUtils.readString(source);
        this.iconResId = ParcelUtils.readIntegerObject(source);
        this.labelResId = ParcelUtils.readIntegerObject(source);
        // The fallback passed here is the field's current value, which is still false because this
        // constructor does not go through the main one that sets visible to true.
        this.visible = ParcelUtils.readBoolean(source, this.visible);
        this.pinned = ParcelUtils.readBoolean(source, this.pinned);
    }

    public static final Parcelable.Creator<ToolbarItem> CREATOR = new Parcelable.Creator<ToolbarItem>() {
        @Override
        public ToolbarItem createFromParcel(Parcel source) {
            return new ToolbarItem(source);
        }

        @Override
        public ToolbarItem[] newArray(int size) {
            return new ToolbarItem[size];
        }
    };
}
