// Stand-in for Firebase Auth's PhoneMultiFactorInfo (an outside sign-in service that no registry
// serves): a phone number enrolled as the account's second sign-in factor.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

public final class PhoneMultiFactorInfo implements Parcelable {

    private final String uid;
    private final String phoneNumber;

    private PhoneMultiFactorInfo(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
        dest.writeString(phoneNumber);
    }

    public static final Parcelable.Creator<PhoneMultiFactorInfo> CREATOR = new Parcelable.Creator<PhoneMultiFactorInfo>() {
        @Override
        public PhoneMultiFactorInfo createFromParcel(Parcel in) {
            return new PhoneMultiFactorInfo(in.readString(), in.readString());
        }

        @Override
        public PhoneMultiFactorInfo[] newArray(int size) {
            return new PhoneMultiFactorInfo[size];
        }
    };
}
