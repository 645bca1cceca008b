package com.quatefen.open.kobe;

import android.os.Parcel;

/**
 * Selectable tag item. The same class serves subject and person tags, which differ only by the
 * type key they are stored under.
 */
public class KobeSearchUseCase$TagKobeSearchConditionItem extends KobeSearchUseCase$TabKobeSearchConditionItem {

    public static final Creator<KobeSearchUseCase$TagKobeSearchConditionItem> CREATOR = new Creator<KobeSearchUseCase$TagKobeSearchConditionItem>() {
        @Override
        public KobeSearchUseCase$TagKobeSearchConditionItem createFromParcel(Parcel in) {
            return new KobeSearchUseCase$TagKobeSearchConditionItem(in);
        }

        @Override
        public KobeSearchUseCase$TagKobeSearchConditionItem[] newArray(int size) {
            return new KobeSearchUseCase$TagKobeSearchConditionItem[size];
        }
    };

    private String tag;

    public KobeSearchUseCase$TagKobeSearchConditionItem(String tag) {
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
        // The selected flag comes before the tag string, and the Parcel constructor reads them in
        // that order.
        super.writeToParcel(dest, flags);
        dest.writeString(this.tag);
    }

    protected KobeSearchUseCase$TagKobeSearchConditionItem(Parcel in) {
        super(in);
        this.tag = in.readString();
    }
}
