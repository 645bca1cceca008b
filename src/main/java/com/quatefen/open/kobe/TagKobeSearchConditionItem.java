/*
 * Represents one subject or person tag as a selectable search condition whose label is the tag
 * text. It is parcelled after the parent's selection byte. The same class serves both tag types;
 * KobeSearchCondition decides which type list holds it.
 */
package com.quatefen.open.kobe;

import android.os.Parcel;

public class TagKobeSearchConditionItem extends TabKobeSearchConditionItem {

    public static final Creator<TagKobeSearchConditionItem> CREATOR = new Creator<TagKobeSearchConditionItem>() {
        @Override
        public TagKobeSearchConditionItem createFromParcel(Parcel in) {
            return new TagKobeSearchConditionItem(in);
        }

        @Override
        public TagKobeSearchConditionItem[] newArray(int size) {
            return new TagKobeSearchConditionItem[size];
        }
    };

    private String tag;

    public TagKobeSearchConditionItem(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public CharSequence getLabel() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.tag);
    }

    /**
     * Reads the selection byte through super before the tag, matching the order writeToParcel
     * writes them.
     */
    protected TagKobeSearchConditionItem(Parcel in) {
        super(in);
        this.tag = in.readString();
    }
}
