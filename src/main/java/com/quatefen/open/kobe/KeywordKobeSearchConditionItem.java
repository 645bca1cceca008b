/*
 * Holds the free-text keyword condition as a mutable, parcelable item whose label is the keyword
 * itself. Unlike date and tag items, it has no selection state and does not extend the tab item
 * base class. The parcel holds only the keyword string.
 */
package com.quatefen.open.kobe;

import android.os.Parcel;
import android.os.Parcelable;

public class KeywordKobeSearchConditionItem implements KobeSearchConditionItem, Parcelable {

    public static final Creator<KeywordKobeSearchConditionItem> CREATOR = new Creator<KeywordKobeSearchConditionItem>() {
        @Override
        public KeywordKobeSearchConditionItem createFromParcel(Parcel in) {
            return new KeywordKobeSearchConditionItem(in);
        }

        @Override
        public KeywordKobeSearchConditionItem[] newArray(int size) {
            return new KeywordKobeSearchConditionItem[size];
        }
    };

    /**
     * Mutable, so the one keyword item kept per type by KobeSearchCondition can be updated in
     * place as the user types.
     */
    private String keyword;

    public KeywordKobeSearchConditionItem(String keyword) {
        this.keyword = keyword;
    }

    protected KeywordKobeSearchConditionItem(Parcel in) {
        this.keyword = in.readString();
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public CharSequence getLabel() {
        return keyword;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.keyword);
    }
}
