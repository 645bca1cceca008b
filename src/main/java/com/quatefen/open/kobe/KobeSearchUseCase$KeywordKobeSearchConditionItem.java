package com.quatefen.open.kobe;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Free-text search term. Unlike tab items it has no selected state, so only the keyword is
 * parceled.
 */
public class KobeSearchUseCase$KeywordKobeSearchConditionItem implements KobeSearchUseCase$KobeSearchConditionItem, Parcelable {

    public static final Creator<KobeSearchUseCase$KeywordKobeSearchConditionItem> CREATOR = new Creator<KobeSearchUseCase$KeywordKobeSearchConditionItem>() {
        @Override
        public KobeSearchUseCase$KeywordKobeSearchConditionItem createFromParcel(Parcel in) {
            return new KobeSearchUseCase$KeywordKobeSearchConditionItem(in);
        }

        @Override
        public KobeSearchUseCase$KeywordKobeSearchConditionItem[] newArray(int size) {
            return new KobeSearchUseCase$KeywordKobeSearchConditionItem[size];
        }
    };

    private String keyword;

    public KobeSearchUseCase$KeywordKobeSearchConditionItem(String keyword) {
        this.keyword = keyword;
    }

    protected KobeSearchUseCase$KeywordKobeSearchConditionItem(Parcel in) {
        this.keyword = in.readString();
    }

    public String getKeyword() {
        return keyword;
    }

    /**
     * Mutable so that the one keyword item kept per type can be edited in place instead of being
     * replaced.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public CharSequence getLabel() {
        // The label is the raw keyword, which may be empty, as with the default item.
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
