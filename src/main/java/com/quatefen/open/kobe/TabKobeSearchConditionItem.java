/*
 * Base for items with a selected flag, which it writes as one byte before any subclass data. The
 * flag is stored as -1 or 0, and any nonzero byte is read back as selected.
 */
package com.quatefen.open.kobe;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class TabKobeSearchConditionItem implements KobeSearchConditionItem, Parcelable {

    private boolean selected;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(isSelected() ? (byte) -1 : (byte) 0);
    }

    protected TabKobeSearchConditionItem(Parcel in) {
        setSelected(in.readByte() != 0);
    }

    public TabKobeSearchConditionItem() {
    }
}
